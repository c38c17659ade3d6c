/*
 * Hosts one root screen for sensor settings in screenContainer and manages a shared
 * ProgressOverlay used for loading, progress and result messages. onCreate makes the screen cache
 * and a hidden overlay, adds the overlay over the content, and posts the first navigateTo so the
 * root screen attaches after onCreate finishes. navigateTo reuses a cached screen or builds a
 * ScreenNavigator for the sensor setting screen with CgmSettingsView state, keeping the outgoing
 * screen in the container for its exit transition. Back, key, lifecycle, configuration and
 * activity-result events go to currentScreen. showAnimated and hideViewAnimated share
 * currentAnimator, so a new animation cancels the one running.
 */
package com.lormenix.anydana;

import android.animation.Animator;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.belvivo.progress_circle.ProgressOverlay;

import app.password.AppPasswordView;
import app.password.PairingKeyView;
import app.password.PasswordView;
import app.screen.ScreenNavigator;
import app.settings.CgmSettingsView;
import util.AnimatorUtils;
import util.BitmapUtils;
import util.LruCache;

public class POCTachSettingActivity extends BaseActivity{
    BaseScreen spareScreen = null;
    BaseScreen currentScreen = null;
    private long startTime = 0;
    /**
     * Route for the first posted navigation and the one onBackPressed switches on; navigateTo
     * updates it only when a page is found.
     */
    private AppResources.RootScreen currentPage = AppResources.RootScreen.v_RootView;
    /**
     * Screen handed to ScreenNavigator when the root page is built.
     */
    private AppResources.Screen currentGraph = AppResources.Screen.v_Setting_Sensor;

    /**
     * State object passed alongside currentGraph to each newly built ScreenNavigator.
     */
    private Object sensorConfig = new CgmSettingsView.SensorScreenState(true);

    private ProgressOverlay progressCircle = null;
    /**
     * Holds whichever animation showAnimated or hideViewAnimated started last; each cancels a
     * running one first.
     */
    private Animator currentAnimator;

    /**
     * Made in onCreate with capacity 10 and read by navigateTo.
     */
    LruCache<String, BaseScreen> cache;

    /**
     * Dismisses the overlay and then runs action. With the overlay showing, a 350 ms alpha
     * animation from 1.0 to 1.0 keeps it fully opaque as a delay before hideOverlay and the
     * action; otherwise the action runs immediately.
     */
    private void showAnimated(final ActivityAction action) {
        if (currentAnimator != null && currentAnimator.isStarted()) {
            currentAnimator.cancel();
        }

        if (isOverlayShowing()) {
            currentAnimator = AnimatorUtils.alphaAnimator(progressCircle, 350L, 1.0f, 1.0f);
            currentAnimator.addListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator animation) {

                }

                // Whichever of end or cancel fires first sets this. Because a cancelled Animator
                // also reports onAnimationEnd, the flag keeps hideOverlay and action to a single
                // run.
                private boolean finished = false;

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (finished) return;
                    finished = true;
                    hideOverlay();
                    if(action != null) {
                        action.run();
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    // A later showAnimated or hideViewAnimated cancelling this animator still
                    // leads to the overlay being hidden and the action run.
                    if (finished) return;
                    finished = true;
                    hideOverlay();
                    if(action != null) {
                        action.run();
                    }
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            currentAnimator.start();

        } else {
            if (action != null) action.run();
        }
    }

    @Override
    public void setProgressRate(int progress) {
        if(progressCircle == null) return;
        // Clamped to 0..100 and scaled to 0..1: 250 gives 1.0f, -3 gives 0.0f, 75 gives 0.75f.
        if(progress > 100) {
            progress = 100;
        }else if(progress < 0) {
            progress = 0;
        }

        progressCircle.setRate(progress / 100f);
    }

    /**
     * Fades group to 0.2 alpha over 350 ms and then sets it GONE, on end or on cancel, so a fade
     * cut short by a newer animation still hides the group. Exceptions are printed and not
     * rethrown.
     */
    @Override
    protected void hideViewAnimated(final ViewGroup group) {
        try {
            if(currentAnimator != null && currentAnimator.isStarted()) {
                currentAnimator.cancel();
            }

            currentAnimator = AnimatorUtils.alphaAnimator(group, 350L, 1.0f, 0.2f);
            currentAnimator.addListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    group.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    group.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            currentAnimator.start();

        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onViewCleared(ViewGroup group) {

    }

    @Override
    public void showMessage(String text, ActivityAction action, long textDelay) {

    }

    @Override
    public void showPairingKey(boolean reversed) {

    }

    @Override
    public void setProgressCount(int remainingMinutes) {
        if(progressCircle == null) {
            return;
        }
        // Ignored until onCreate creates the overlay.
        progressCircle.setCount(remainingMinutes);
    }

    @Override
    public void addPasswordListener(AppPasswordView.Listener listener) {

    }

    @Override
    public void showBlurredBackground(String text, Bitmap bgBitmap) {
        if(progressCircle == null) {
            return;
        }

        // Blurs the given bitmap four times at radius 25, each pass on the last result, for a
        // heavier blur; the result backs the spinner drawable.
        bgBitmap = BitmapUtils.blur(activity, bgBitmap, 25);
        bgBitmap = BitmapUtils.blur(activity, bgBitmap, 25);
        bgBitmap = BitmapUtils.blur(activity, bgBitmap, 25);
        bgBitmap = BitmapUtils.blur(activity, bgBitmap, 25);

        progressCircle.showSpinner(
                0xFFCCCCCC,
                0xFF808080,
                BitmapUtils.createPressedStateDrawable(null, bgBitmap)
        );
        progressCircle.showLoading(text, 0.85f);

    }

    @Override
    public void showCompleteMessage(String text) {
        // Acts only on an overlay already showing. The rate is set to 1.0f so the circle is full
        // when showComplete(true, ...) runs.
        if(progressCircle == null || !progressCircle.isEnabled()) {
            return;
        }
        progressCircle.setRate(1.0f);
        progressCircle.showComplete(true, text, 450);

    }

    @Override
    public void hidePairingKey(boolean success) {

    }

    /**
     * Shows route's screen, applying anim to the incoming page and event to the outgoing one.
     */
    public void navigateTo(final AppResources.RootScreen route, final BaseScreen.Direction anim, final BaseScreen.TransitionSpec event) {
        if(route == null) return;
        BaseScreen page = null;
        // Looks up the cache by route.getClassName().
        if(cache.contains(route.getClassName())) {
            page = cache.get(route.getClassName());
        }else {
            // A page is built only for v_RootView; other routes not in the cache leave page null.
            switch(route) {
                case v_RootView:
                    page = new ScreenNavigator(context, currentGraph, sensorConfig);
                    break;
            }
        }

        // A missing page leaves currentPage, the container and currentScreen as they were.
        if(page == null) return;
        currentPage = route;

        // Cached under the runtime class name of the page.
        cache.put(page.getClass().getName(), page);

        // The container is cleared, then the outgoing screen goes back in first, so the new page
        // added after it sits on top in the FrameLayout.
        screenContainer.removeAllViews();

        /* Animate out the old screen */
        if(currentScreen != null) {
            screenContainer.addView(currentScreen, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            currentScreen.createTransitionWithSpec(event, null, null);
        }
        // onShow is called before the page is added and its transition starts.
        page.onShow();
        screenContainer.addView(page, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        page.createTransition(anim, null, null);
        // Set last, so createTransitionWithSpec above targets the outgoing screen.
        currentScreen = page;
    }

    @Override
    public void addPairingDismissListener(PairingKeyView.DismissListener listener) {

    }

    @Override
    public void showPasswordPrompt(boolean windowType, int code) {

    }

    @Override
    public void hideMessage(final ActivityAction action) {
        // Views and animators are touched in showAnimated, so the call is posted to the UI thread.
        activity.runOnUiThread(() -> showAnimated(action));
    }

    @Override
    public void setProgressText(String text) {
        if(progressCircle == null) return;
        progressCircle.setText(text);
    }

    @Override
    public void showBlurredSpinner(String text, View view) {
        if(progressCircle == null) {
            return;
        }

        // The drawing cache is enabled only long enough to copy the view's current image.
        view.setDrawingCacheEnabled(true);
        Bitmap bgBitmap = Bitmap.createBitmap(view.getDrawingCache());
        view.setDrawingCacheEnabled(false);

        // Four radius-25 passes, as in showBlurredBackground, over the captured view image.
        bgBitmap = BitmapUtils.blur(activity, bgBitmap, 25);
        bgBitmap = BitmapUtils.blur(activity, bgBitmap, 25);
        bgBitmap = BitmapUtils.blur(activity, bgBitmap, 25);
        bgBitmap = BitmapUtils.blur(activity, bgBitmap, 25);

        progressCircle.showSpinner(
                0xFFCCCCCC,
                0xFF808080,
                BitmapUtils.createPressedStateDrawable(null, bgBitmap)
        );
        progressCircle.showLoading(text, 0.85f);
    }

    @Override
    public boolean isPasswordShowing() {
        // No password view is hosted, so the result is always false.
        return false;
    }

    @Override
    public boolean isOverlayShowing() {
        if(progressCircle != null) {
            // Visibility comes from isEnabled; without an overlay the answer is false.
            return progressCircle.isEnabled();
        }

        return false;
    }

    @Override
    public void showErrorMessage(String text) {
        // Mirrors showCompleteMessage with false passed to showComplete.
        if(progressCircle == null || !progressCircle.isEnabled()) {
            return;
        }
        progressCircle.setRate(1.0f);
        progressCircle.showComplete(false, text, 450);
    }

    @Override
    public void showLoadingMessage(String text) {
        if(progressCircle == null) {
            return;
        }
        // Solid spinner on a translucent black ARGB background, with no blurred snapshot.
        progressCircle.showSolidSpinner(0xFFCCCCCC, 0xFF808080, 0xAF000000);
        progressCircle.showLoading(text, 0.85f);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Expects currentScreen to have been set by the posted navigateTo.
        currentScreen.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {

        // Back is checked against, in order, dialog, alert, overlay and popup, then the screen,
        // then the page; any open layer consumes it.
        if (dialogContainer.getVisibility() == View.VISIBLE) {
            return;
        }

        if (alertContainer.getVisibility() == View.VISIBLE) {
            return;
        }

        // back is ignored while the progress circle is shown
        if (isOverlayShowing()){
            return;
        }


        if (popupContainer.getVisibility() == View.VISIBLE) {
            // If reading the popup throws, closePopup runs instead. A visible popup always consumes
            // back.
            try {
                // Only the popup's first child is examined.
                View view = popupContainer.getChildAt(0);
                if (view instanceof PopupView) {
                    if (!((PopupView) view).canDismiss()) {
                        ((PopupView) view).dismiss();
                    }
                }else {
                    closePopup();
                }
            } catch (Exception ex) {
                closePopup();
            }
            return;
        }

        // The current screen may handle back itself by returning true.
        if (currentScreen.onBackPressed()) return;

        // On the root route back finishes the activity; other routes use the default handling.
        switch (currentPage) {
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
        // Any exception, including one from a still-null currentScreen, is ignored.
        try {
            currentScreen.onConfigurationChanged(newConfig);
        }catch (Exception ex) {

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before the first navigation is posted, since navigateTo uses it.
        cache = new LruCache<>(10);

        // Posting defers the first navigateTo until after onCreate, when the overlay set up below
        // is already in place.
        rootLayout.post(new Runnable() {
            @Override public void run() {
                navigateTo(currentPage, BaseScreen.Direction.NONE, BaseScreen.TransitionSpec.NONE);
            }
        });
        // Overlay uses light gray text for its loading, complete and count states.
        progressCircle = new ProgressOverlay(activity);
        progressCircle.showSolidSpinner(0xFFCCCCCC, 0xFF808080, 0xAF000000);
        progressCircle.setTextColorLoading(0xFFCCCCCC);
        progressCircle.setTextColorComplete(0xFFCCCCCC);
        progressCircle.setTextColorCount(0xFFCCCCCC);
        // Starting hidden means isOverlayShowing is false, so back presses and messages are not
        // held by an empty overlay.
        progressCircle.hide();

        // The overlay covers the full window above the existing content.
        addContentView(progressCircle, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Turns off click sounds for taps on the overlay.
        progressCircle.setSoundEffectsEnabled(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // The current screen sees key events first and can consume them by returning true.
        if (currentScreen.onKeyDown(keyCode, event)) return true;
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event) {
        if (currentScreen.onKeyUp(keyCode, event)) return true;
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Lifecycle calls can arrive before the posted navigateTo sets currentScreen; the catch
        // covers that case.
        try {
            currentScreen.onPause();
        }catch (Exception ex) {

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            currentScreen.onResume();
        }catch (Exception ex) {

        }
    }

    @Override
    public void showBlurredCircle(String text, View view) {
        if(progressCircle == null) {
            return;
        }

        // Captures the view as showBlurredSpinner does.
        view.setDrawingCacheEnabled(true);
        Bitmap bgBitmap = Bitmap.createBitmap(view.getDrawingCache());
        view.setDrawingCacheEnabled(false);

        bgBitmap = BitmapUtils.blur(activity, bgBitmap, 25);
        bgBitmap = BitmapUtils.blur(activity, bgBitmap, 25);
        bgBitmap = BitmapUtils.blur(activity, bgBitmap, 25);
        bgBitmap = BitmapUtils.blur(activity, bgBitmap, 25);

        // Uses showCircle rather than showSpinner and passes 0.0f instead of 0.85f to showLoading.
        progressCircle.showCircle(
                0xFFCCCCCC,
                0xFF808080,
                BitmapUtils.createPressedStateDrawable(null, bgBitmap)
        );

        progressCircle.showLoading(text, 0.0f);
    }

    @Override
    public void showMessageNoTimeout(String text, final ActivityAction action) {

    }

    @Override
    public void hideOverlay() {
        // Only an overlay that is showing gets hidden; repeated calls are no-ops.
        if (progressCircle != null && progressCircle.isEnabled()) {
            progressCircle.hide();
        }
    }

    @Override
    public void removePairingDismissListener(PairingKeyView.DismissListener listener) {

    }

    @Override
    public void removePasswordListener(AppPasswordView.Listener listener) {

    }

    @Override
    public void showPasswordView(boolean one, boolean two) {

    }

    @Override
    public void addPasswordInputListener(PasswordView.PasswordListener listener) {

    }

    @Override
    public void removePasswordInputListener(PasswordView.PasswordListener listener) {

    }
}
