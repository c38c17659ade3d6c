package dialog;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatCallback;

import androidx.appcompat.view.ActionMode;

/**
 * Callbacks implemented by {@link DelegateDialog}.
 */
public interface DelegateHost extends AppCompatCallback {

  /**
   * Implementations may return null instead of an action mode.
   */
  @Nullable
  ActionMode onWindowStartingSupportActionMode(@NonNull ActionMode.Callback options);

  void onSupportActionModeStarted(@NonNull ActionMode listener);

  void onSupportActionModeFinished(@NonNull ActionMode listener);
}
