/*
 * An activity that shows one root screen and opens a reference-glucose dialog over it. When the
 * user confirms, it records the value through the BLE manager, saves it to preferences and the
 * history database, and sends a broadcast. The activity finishes whatever the dialog returns.
 * onCreate builds a full-screen progress overlay and posts showScreen to the handler, so the first
 * screen is built after onCreate returns. The overlay's enabled flag is the "showing" state that
 * the overlay methods read. Lifecycle, key and back events go to currentPopup, the screen that
 * showScreen added last.
 */
package com.lormenix.anydana;

import android.animation.Animator;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import dialog.RefGlucoseDialog;
import app.password.AppPasswordView;
import app.password.PairingKeyView;
import app.password.PasswordView;
import app.screen.ScreenNavigator;
import cgm.ble.CgmBleManager;
import com.lormenix.anydana.AppResources.RootScreen;
import com.lormenix.anydana.AppResources.Screen;
import com.belvivo.progress_circle.ProgressOverlay;
import record.BgRecord;
import app.storage.HistoryDbAdapter;
import util.AnimatorUtils;
import util.BitmapUtils;
import util.LruCache;
import util.PrefsHelper;

public class POCTechReqRefBGActivity extends BaseActivity {
    /**
     * Created in onCreate with capacity 10. showScreen looks entries up by page.getClassName() but
     * stores them under view.getClass().getName(), so a hit needs those two strings to match.
     */
    LruCache<String, BaseScreen> popupCache;
    BaseScreen pendingPopup = null;
    /**
     * Set only by showScreen and null until the posted first showScreen call runs; every forwarded
     * lifecycle, key and back event goes to it.
     */
    BaseScreen currentPopup = null;
    private long lastTimestamp = 0;
    private RootScreen rootScreen = RootScreen.v_RootView; // InitialView(root): 첫 화면
    /**
     * Passed with extra to the ScreenNavigator constructor when the root page is built; neither
     * field changes in this class.
     */
    private Screen backgroundStyle = Screen.v_Translucent;
    private Object extra = null;

    private ProgressOverlay progressView = null;
    private Animator animator = null;

    @Override
    public void setProgressRate(int value) {
        // Clamps to 0..100, then scales to 0..1: 150 gives 1.0f, 45 gives 0.45f and -3 gives 0.
        if (progressView != null) {
            int normalizedValue = value;
            if (normalizedValue > 100) normalizedValue = 100;
            else if (normalizedValue < 0) normalizedValue = 0;
            progressView.setRate(normalizedValue / 100f);
        }
    }

    @Override
    protected void hideViewAnimated(final ViewGroup view) {
        try {
            // animator is shared with hideMessage. Cancelling it here runs the earlier listener's
            // cancel branch, so a view that was fading still ends GONE, and a pending hideMessage
            // action still completes.
            if (null != animator && animator.isStarted()) {
                animator.cancel();
            }
            // The listener hides the view, not the fade: both end and cancel set GONE, so the view
            // is hidden whether the animation completes or is interrupted.
            animator = AnimatorUtils.alphaAnimator(view, 350, 1, 0.2f);
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    view.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    view.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            animator.start();
        } catch (Exception e) {
            // If the animator cannot be built or started, the view keeps its visibility.
            e.printStackTrace();
        }
    }

    @Override
    protected void onViewCleared(ViewGroup viewGroup) {
    }

    @Override
    public void showMessage(final String message, final ActivityAction action, final long time) {
    }

    @Override
    public void showPairingKey(boolean busy) {
    }

    @Override
    public void setProgressCount(int value) {
        if (progressView != null) {
            progressView.setCount(value);
        }
    }

    @Override
    public void addPasswordListener(AppPasswordView.Listener listener) {
    }

    @Override
    public void showBlurredBackground(String message, Bitmap bitmap) {
        if (progressView != null) {
            // Four passes, each blurring the previous pass's output; only the last bitmap becomes
            // the drawable behind the spinner.
            Bitmap blurred1 = BitmapUtils.blur(context, bitmap, 25);
            Bitmap blurred2 = BitmapUtils.blur(context, blurred1, 25);
            Bitmap blurred3 = BitmapUtils.blur(context, blurred2, 25);
            Bitmap blurred4 = BitmapUtils.blur(context, blurred3, 25);
            Drawable blurredDrawable = BitmapUtils.createPressedStateDrawable(null, blurred4);
            progressView.showSpinner(Color.LTGRAY, Color.GRAY, blurredDrawable);
            progressView.showLoading(message, 0.85f);
        }
    }

    @Override
    public void showCompleteMessage(final String text) {
        // Acts only while the overlay is showing. The true flag passed to showComplete is the only
        // difference from showErrorMessage.
        if (progressView != null && progressView.isEnabled()) {
            // Fills the progress to full before the completion text appears.
            progressView.setRate(1f);
            progressView.showComplete(true, text, 450);
        }
    }

    @Override
    public void hidePairingKey(boolean visible) {
    }

    /**
     * A null page does nothing. A cached screen is reused; otherwise only v_RootView builds a
     * ScreenNavigator, and any other uncached page returns with no state changed. Then the
     * container is rebuilt with the old screen under the new one, and the new screen either opens
     * the glucose dialog or closes the activity.
     */
    public void showScreen(RootScreen page, BaseScreen.Direction direction, BaseScreen.TransitionSpec spec) {
        if (page == null) {
            return;
        }
        BaseScreen view = null;
        if (popupCache.contains(page.getClassName())) {
            view = popupCache.get(page.getClassName());
        } else {
            switch (page) {
                case v_RootView:
                    view = new ScreenNavigator(context, backgroundStyle, extra);
                    break;
                default:
                    return;
            }
        }
        if (view == null) {
            return;
        }
        // rootScreen is updated only after a view is found, so onBackPressed always sees the page
        // that is actually shown.
        rootScreen = page;
        popupCache.put(view.getClass().getName(), view);
        // remove all views first
        screenContainer.removeAllViews();
        // The old screen is added back under the new one so its exit transition can play with
        // spec. On the first call currentPopup is null and only the new screen is added.
        if (currentPopup != null) {
            screenContainer.addView(currentPopup, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            currentPopup.createTransitionWithSpec(spec, null, null);
        }
        // onShow runs before the view is attached and before its entry transition starts.
        view.onShow();
        screenContainer.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        view.createTransition(direction, null, null);
        currentPopup = view;
        if (currentPopup instanceof ScreenNavigator) {
            // The initial dialog value is the saved reference, or 100 if none was stored. Only
            // result 1 with a RefGlucoseResult payload saves anything; every other result or
            // payload goes straight to finish.
            RefGlucoseDialog.show(context, (ScreenNavigator) currentPopup, "REF GLUCOSE", new PopupView.PopupActionListener() {
                @Override
                public void onPopupAction(int result, Object data) {
                    if (result == 1) {
                        if (data instanceof RefGlucoseDialog.RefGlucoseResult) {
                            int glucoseDialogResult = ((RefGlucoseDialog.RefGlucoseResult) data).getValue();
                            // The preferences take the manager's current reference read back after
                            // recording, not the dialog value itself.
                            CgmBleManager.getInstance(context).recordGlucoseMgdl(glucoseDialogResult);
                            // save referenceglucose (mmol/L -> mg/dL)
                            BgRecord memGlucose = CgmBleManager.getInstance(context).getCurrentReference();
                            // The int cast truncates: a stored reference of 5.55 gives 5.55 × 18 =
                            // 99.9, which is saved as 99.
                            PrefsHelper.getInstance(context).put("PREF_KEY_CGM_REF_GLUCOSE_VALUE", (int) (memGlucose.getBg() * 18.0F));
                            PrefsHelper.getInstance(context).put("PREF_KEY_CGM_REF_GLUCOSE_TIME", memGlucose.getTime());
                            // Reads both values back from preferences and writes them as one
                            // history row with 0 as its first argument, so the database row
                            // matches what was just saved.
                            long saveTime = PrefsHelper.getInstance(context).getLongWithDefault("PREF_KEY_CGM_REF_GLUCOSE_TIME", 0L);
                            int saveGlucose = PrefsHelper.getInstance(context).getIntWithDefault("PREF_KEY_CGM_REF_GLUCOSE_VALUE", 0);
                            new HistoryDbAdapter(context).insertCgmReference(0, saveTime, saveGlucose);

                            // Sent only after preferences and database are written, so receivers
                            // read the new reference.
                            Intent intent = new Intent("com.lormenix.intent.action.SETTING_SENSOR_INFO_CHANGE");
                            context.sendBroadcast(intent);
                        }
                    }
                    // Runs for every dialog outcome, so the activity closes whether the value was
                    // saved or not.
                    finish();
                }
            }, PrefsHelper.getInstance(context).getIntWithDefault("PREF_KEY_CGM_REF_GLUCOSE_VALUE", 100), AppResources.pendingCount);
        } else {
            // Any screen that is not a ScreenNavigator closes the activity right after it is
            // shown.
            finish();
        }
    }

    @Override
    public void addPairingDismissListener(PairingKeyView.DismissListener listener) {
    }

    @Override
    public void showPasswordPrompt(boolean flag, int value) {
    }

    @Override
    public void hideMessage(final ActivityAction action) {
        // Runs on the UI thread. action.run is called exactly once on every path: animation
        // end, cancel, or overlay not showing.
        context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Cancelling here fires the earlier animator's listener first: a previous
                    // hideMessage runs its own action and hides the overlay, and a previous
                    // hideViewAnimated sets its view GONE.
                    if (null != animator && animator.isStarted()) {
                        animator.cancel();
                    }
                    if (isOverlayShowing()) {
                        // Alpha goes from 1 to 1, so the overlay stays fully visible for the
                        // animation and disappears only in hideOverlay.
                        animator = AnimatorUtils.alphaAnimator(progressView, 350, 1, 1);
                        animator.addListener(new Animator.AnimatorListener() {
                                // Android calls onAnimationEnd after onAnimationCancel. Without
                                // this flag a cancelled animation would hide the overlay and run
                                // the action twice.
                                private boolean finished = false;

                                @Override
                                public void onAnimationStart(Animator animation) {
                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    if (finished) {
                                        return;
                                    }
                                    finished = true;
                                    hideOverlay();
                                    if (null != action) {
                                        action.run();
                                    }
                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {
                                    if (finished) {
                                        return;
                                    }
                                    finished = true;
                                    hideOverlay();
                                    if (null != action) {
                                        action.run();
                                    }
                                }

                                @Override
                                public void onAnimationRepeat(Animator animation) {
                                }
                            });
                        animator.start();
                    } else {
                        if (null != action) {
                            action.run();
                        }
                    }
                }
            });
    }

    @Override
    public void setProgressText(String text) {
        if (progressView != null) {
            progressView.setText(text);
        }
    }

    @Override
    public void showBlurredSpinner(String message, View background) {
        if (progressView != null) {
            // The snapshot is taken between enabling and disabling the drawing cache, while the
            // cache holds the view's current image.
            background.setDrawingCacheEnabled(true);
            Bitmap b = Bitmap.createBitmap(background.getDrawingCache());
            background.setDrawingCacheEnabled(false);
            Bitmap blurred1 = BitmapUtils.blur(context, b, 25);
            Bitmap blurred2 = BitmapUtils.blur(context, blurred1, 25);
            Bitmap blurred3 = BitmapUtils.blur(context, blurred2, 25);
            Bitmap blurred4 = BitmapUtils.blur(context, blurred3, 25);
            Drawable blurredDrawable = BitmapUtils.createPressedStateDrawable(null, blurred4);
            progressView.showSpinner(Color.LTGRAY, Color.GRAY, blurredDrawable);
            progressView.showLoading(message, 0.85f);
        }
    }

    @Override
    public boolean isOverlayShowing() {
        if (progressView != null) {
            // Without an overlay nothing counts as showing, so hideMessage runs its action at
            // once.
            return progressView.isEnabled();
        }
        return false;
    }

    @Override
    public boolean isPasswordShowing() {
        return false;
    }

    @Override
    public void showErrorMessage(String text) {
        if (progressView != null && progressView.isEnabled()) {
            progressView.setRate(1f);
            // Same as showCompleteMessage except for the false flag.
            progressView.showComplete(false, text, 450);
        }
    }

    @Override
    public void showLoadingMessage(String text) {
        if (progressView != null) {
            // The same spinner setup onCreate applies, with no blurred background.
            progressView.showSolidSpinner(Color.LTGRAY, Color.GRAY, 0xaf000000);
            progressView.showLoading(text, 0.85f);
        }
    }

    @Override
    public void removePairingDismissListener(PairingKeyView.DismissListener listener) {
    }

    @Override
    public void removePasswordListener(AppPasswordView.Listener listener) {
    }

    @Override
    public void showPasswordView(boolean flag1, boolean flag2) {
    }

    @Override
    public void addPasswordInputListener(PasswordView.PasswordListener listener) {
    }

    @Override
    public void removePasswordInputListener(PasswordView.PasswordListener listener) {
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result goes to whichever screen is current after the default handling.
        currentPopup.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onBackPressed() {
        // The checks run in order: a visible dialog, alert or overlay swallows back; then a popup
        // closes; then the current screen may consume it; then the root page finishes.
        if (dialogContainer.getVisibility() == View.VISIBLE) {
            return;
        }
        if (alertContainer.getVisibility() == View.VISIBLE) {
            return;
        }
        if (isOverlayShowing()) {
            return;
        }
        // popup back button
        if (popupContainer.getVisibility() == View.VISIBLE) {
            try {
                View vv = popupContainer.getChildAt(0);
                // A PopupView is dismissed only when canDismiss() returns false, which is the
                // base-class default. Any other child, or any exception, falls back to closePopup().
                if (vv instanceof PopupView) {
                    if (!((PopupView) vv).canDismiss()) {
                        ((PopupView) vv).dismiss();
                    }
                } else {
                    closePopup();
                }
            } catch (Exception e) {
                // still error, popup close
                closePopup();
            }
            return;
        }
        // original processing in currentScreen onBackPress
        if (currentPopup.onBackPressed()) {
            return;
        }

        // On the root page back closes the activity; any other page gets the default behaviour.
        switch (rootScreen) {
            case v_RootView:
                finish();
                break;
            default:
                super.onBackPressed();
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            // Exceptions are ignored, including when no screen has been shown yet.
            currentPopup.onConfigurationChanged(newConfig);
        } catch (Exception e) {}
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cache must exist before the posted showScreen runs. Posting defers that call until
        // onCreate has returned and the overlay has been added.
        popupCache = new LruCache<String, BaseScreen>(10);
        handler.post(new Runnable() {
                @Override
                public void run() {
                    showScreen(rootScreen, BaseScreen.Direction.NONE, BaseScreen.TransitionSpec.NONE);
                }
            });
        progressView = new ProgressOverlay(context);
        progressView.showSolidSpinner(Color.LTGRAY, Color.GRAY, 0xaf000000);
        progressView.setTextColorLoading(Color.LTGRAY);
        progressView.setTextColorComplete(Color.LTGRAY);
        progressView.setTextColorCount(Color.LTGRAY);
        progressView.hide();
        // Added with addContentView so the overlay sits above the existing content and covers the
        // whole window.
        addContentView(progressView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        progressView.setSoundEffectsEnabled(false); // SoundEffects 출력안함
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key events reach the current screen first; only unconsumed ones get the default
        // handling.
        if (currentPopup.onKeyDown(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (currentPopup.onKeyUp(keyCode, event)) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Like onResume, failures from the screen are ignored so the activity lifecycle
            // continues.
            currentPopup.onPause();
        } catch (Exception e) {}
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            currentPopup.onResume();
        } catch (Exception e) {}
    }


    @Override
    public void showBlurredCircle(String message, View background) {
        if (progressView != null) {
            background.setDrawingCacheEnabled(true);
            Bitmap b = Bitmap.createBitmap(background.getDrawingCache());
            background.setDrawingCacheEnabled(false);
            // Same blurred background as showBlurredSpinner, but shown with a circle and a loading
            // argument of 0.
            Bitmap blurred1 = BitmapUtils.blur(context, b, 25);
            Bitmap blurred2 = BitmapUtils.blur(context, blurred1, 25);
            Bitmap blurred3 = BitmapUtils.blur(context, blurred2, 25);
            Bitmap blurred4 = BitmapUtils.blur(context, blurred3, 25);
            Drawable blurredDrawable = BitmapUtils.createPressedStateDrawable(null, blurred4);
            progressView.showCircle(Color.LTGRAY, Color.GRAY, blurredDrawable);
            progressView.showLoading(message, 0);
        }
    }

    @Override
    public void showMessageNoTimeout(final String message, final ActivityAction action) {
    }

    @Override
    public void hideOverlay() {
        // Guarded by the enabled flag, so calling it when the overlay is already hidden, for
        // example from hideMessage's listener, does nothing.
        if (progressView != null && progressView.isEnabled()) {
            progressView.hide();
        }
    }

}
