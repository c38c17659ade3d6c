/*
 * Hosts an AppCompatDelegate inside a plain platform Dialog so that content views, view lookup,
 * titles, window features and menu invalidation all go through the delegate. The delegate is
 * created on first use by getDelegate and shared by every override. The constructor resolves a
 * theme, falling back to the current theme's dialogTheme attribute when given 0, and hands it to
 * both the Dialog and the delegate before starting the delegate. onCreate installs the delegate's
 * view factory before the Dialog's own creation, and onStop and dismiss forward the lifecycle
 * ends. Key events pass through KeyEventDispatcher and reach the Dialog's own dispatch through a
 * small callback.
 */
package dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StyleRes;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.view.ActionMode;
import androidx.core.view.KeyEventDispatcher;

import androidx.appcompat.R;

public class DelegateDialog extends Dialog implements DelegateHost {

  /**
   * Set by the first getDelegate call, which the constructor makes, so every later override works
   * on the same instance.
   */
  private AppCompatDelegate delegate;

  // 构造
  public DelegateDialog(@NonNull final Context context, @StyleRes final int themeId) {
    // The theme id is resolved before super because a constructor argument cannot use instance
    // state; with themeId 0 the theme's dialogTheme attribute supplies the id.
    super(context, resolveThemeResId(context, themeId));

    final AppCompatDelegate dl = getDelegate();
    // The delegate gets the same resolved theme and is created here with no saved state, ahead of
    // the Dialog's own onCreate.
    dl.setTheme(resolveThemeResId(context, themeId));
    dl.onCreate(null);
  }

  // 从当前上下文中找dialogTheme主题Id
  private static int resolveThemeResId(@NonNull final Context context, final int themeId) {
    int dialogThemeId = themeId;
    if (dialogThemeId == 0) { // 指定的themeId为0
      final TypedValue outValue = new TypedValue(); // 尝试获取逻辑主题dialogTheme
      // With resolveRefs true the value follows references to the final style id; if the attribute
      // is absent, resourceId keeps its default of 0.
      context.getTheme().resolveAttribute(R.attr.dialogTheme, outValue, true);
      dialogThemeId = outValue.resourceId;
    }
    return dialogThemeId;
  }

  @NonNull
  public AppCompatDelegate getDelegate() {
    if (delegate == null) {
      // The dialog passes itself both as the window host and as the AppCompatCallback, which it
      // satisfies through DelegateHost.
      delegate = AppCompatDelegate.create(this, this);
    }
    return delegate;
  }

  @Override
  public void addContentView(final View view, final ViewGroup.LayoutParams params) {
    getDelegate().addContentView(view, params);
  }

  @Override
  public <T extends View> T findViewById(final int id) {
    return getDelegate().findViewById(id);
  }

  @Override
  public void invalidateOptionsMenu() {
    getDelegate().invalidateOptionsMenu();
  }

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    // The view factory has to be in place before super.onCreate so that views inflated during
    // creation go through the delegate.
    getDelegate().installViewFactory();
    super.onCreate(savedInstanceState);
    getDelegate().onCreate(savedInstanceState);
  }

  @Override
  protected void onStop() {
    super.onStop();
    getDelegate().onStop();
  }

  @Override
  public void setContentView(@LayoutRes final int layoutResID) {
    getDelegate().setContentView(layoutResID);
  }

  @Override
  public void setContentView(@NonNull final View view) {
    getDelegate().setContentView(view);
  }

  @Override
  public void setContentView(final View view, final ViewGroup.LayoutParams params) {
    getDelegate().setContentView(view, params);
  }

  @Override
  public void setTitle(final int titleId) {
    super.setTitle(titleId);
    // The string is looked up here because the delegate only takes a CharSequence; the window and
    // the delegate end up with the same title text.
    getDelegate().setTitle(getContext().getString(titleId));
  }

  @Override
  public void setTitle(final CharSequence title) {
    super.setTitle(title);
    getDelegate().setTitle(title);
  }

  public boolean requestFeature(final int featureId) {
    return getDelegate().requestWindowFeature(featureId);
  }

  @Override
  public void dismiss() {
    super.dismiss();
    // The delegate is torn down only after the Dialog itself has been dismissed.
    getDelegate().onDestroy();
  }

  // Dialog.dispatchKeyEvent 的替代，先交给 KeyEventDispatcher 处理，
  // 再通过 keyEventCallback 转发到 Dialog 自身的 dispatchKeyEvent。
  @Override
  public boolean dispatchKeyEvent(@NonNull final KeyEvent event) {
    // The decor view and this dialog go to the dispatcher with the event, and it calls back into
    // keyEventCallback to reach the platform dispatch.
    return KeyEventDispatcher.dispatchKeyEvent(keyEventCallback, getWindow().getDecorView(), this, event);
  }

  @NonNull
  private final KeyEventDispatcher.Component keyEventCallback =
      new KeyEventDispatcher.Component() {
        @Override
        public boolean superDispatchKeyEvent(@NonNull final KeyEvent event) {
          return DelegateDialog.this.superDispatchKeyEvent(event);
        }
      };

  /**
   * Package-private bridge that lets the anonymous Component reach Dialog.dispatchKeyEvent, which
   * this class overrides.
   */
  boolean superDispatchKeyEvent(@NonNull final KeyEvent event) {
    return super.dispatchKeyEvent(event);
  }

  @Nullable
  @Override // 为实现override
  public ActionMode onWindowStartingSupportActionMode(final ActionMode.Callback options) {
    return null;
  }

  @Override // 为实现override
  public void onSupportActionModeStarted(@NonNull final ActionMode listener) {
  }

  @Override // 为实现override
  public void onSupportActionModeFinished(@NonNull final ActionMode listener) {
  }
}
