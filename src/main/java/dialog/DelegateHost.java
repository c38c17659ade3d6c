package dialog;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import delegate.AppDelegate;

/**
 * Callbacks implemented by {@link DelegateDialog}.
 */
public interface DelegateHost {

  /**
   * Implementations may return null instead of a delegate.
   */
  @Nullable
  AppDelegate createDelegate(@NonNull AppDelegate.DelegateOptions options);

  void addListener(@NonNull AppDelegate listener);

  void removeListener(@NonNull AppDelegate listener);
}
