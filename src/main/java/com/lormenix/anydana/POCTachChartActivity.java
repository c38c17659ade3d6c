/*
 * Hosts one root screen inside screenContainer and drives a shared ProgressOverlay that acts as a
 * modal progress and status layer. onCreate builds the screen cache, creates the overlay hidden
 * and adds it over the content, then posts navigateTo for the root route so the first screen is
 * attached after onCreate returns. navigateTo takes a screen from the cache or builds a
 * ScreenNavigator for the chart graph with CgmsScreen arguments, re-adds the outgoing screen for
 * its exit transition, then adds the new one on top. Lifecycle, key, back, configuration and
 * activity-result calls are forwarded to currentScreen. showAnimated and hideViewAnimated share
 * currentAnimator, so starting one cancels the other.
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

import com.lormenix.anydana.screen.cgms.CgmsScreen;
import com.belvivo.progress_circle.ProgressOverlay;

import app.password.AppPasswordView;
import app.password.PairingKeyView;
import app.password.PasswordView;
import app.screen.ScreenNavigator;
import util.AnimatorUtils;
import util.BitmapUtils;
import util.LruCache;

public class POCTachChartActivity extends BaseActivity{
    BaseScreen spareScreen = null;
    BaseScreen currentScreen = null;
    private long startTime = 0;
    /**
     * Route used for the first posted navigation and checked by onBackPressed; navigateTo changes
     * it only once a page has been found.
     */
    private AppResources.RootScreen currentPage = AppResources.RootScreen.v_RootView;
    /**
     * Graph handed to ScreenNavigator when the root page is built.
     */
    private AppResources.Screen currentGraph = AppResources.Screen.v_Cgms_Graph;

    /**
     * Argument object passed, together with currentGraph, to each newly built ScreenNavigator.
     */
    private Object sensorConfig = new CgmsScreen.ScreenArgs(true);
    private ProgressOverlay progressCircle = null;
    /**
     * Shared by showAnimated and hideViewAnimated; each cancels a running animator before
     * replacing it.
     */
    private Animator currentAnimator;

    /**
     * Created in onCreate with capacity 10 and read by navigateTo, so navigation must not run
     * before onCreate.
     */
    LruCache<String, BaseScreen> cache;

    /**
     * Runs action after dismissing the overlay. When the overlay shows, a 350 ms alpha animation
     * from 1.0 to 1.0 holds it without a visible fade, then hides it and runs the action; with no
     * overlay the action runs at once.
     */
    private void showAnimated(final ActivityAction action) {
        if (currentAnimator != null && currentAnimator.isStarted()) {
            currentAnimator.cancel();
        }

        if (isOverlayShowing()) {
            currentAnimator = AnimatorUtils.alphaAnimator(progressCircle, 350L, 1.0f, 1.0f);
            currentAnimator.addListener(new Animator.AnimatorListener() {
                // Set by whichever of end or cancel fires first; a cancelled Animator also reports
                // onAnimationEnd, and this flag keeps hideOverlay and action from running twice.
                private boolean finished = false;

                @Override
                public void onAnimationStart(Animator animation) {

                }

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
                    // Reached when a later showAnimated or hideViewAnimated cancels this animator;
                    // the overlay is still hidden and the action still runs.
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
        // Clamps to 0..100, then maps to 0..1: 150 becomes 100 and a rate of 1.0f, -5 becomes 0,
        // and 42 becomes 0.42f.
        if(progress > 100) {
            progress = 100;
        }else if(progress < 0) {
            progress = 0;
        }

        progressCircle.setRate(progress / 100f);
    }

    /**
     * Fades group from full alpha to 0.2 over 350 ms, then sets it GONE. GONE is applied on cancel
     * as well, so the group still disappears if another call takes over currentAnimator. Any
     * exception is printed, not thrown.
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
        // Does nothing until onCreate has created the overlay.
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

        // Four blur passes of radius 25, each applied to the previous result, give a stronger blur
        // than one pass. The result becomes the spinner background drawable.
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
        // Shown only over an overlay that is already showing; otherwise ignored. The rate is
        // forced to 1.0f so the circle reads full before showComplete(true, ...).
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
     * Shows the screen for route, using the supplied direction for the incoming page and the
     * transition spec for the outgoing one.
     */
    public void navigateTo(final AppResources.RootScreen route, final BaseScreen.Direction anim, final BaseScreen.TransitionSpec event) {
        if(route == null) return;
        BaseScreen page = null;
        // Cache lookup is keyed by route.getClassName().
        if(cache.contains(route.getClassName())) {
            page = cache.get(route.getClassName());
        }else {
            // Only v_RootView builds a page; any other uncached route leaves page null.
            switch(route) {
                case v_RootView:
                    page = new ScreenNavigator(context, currentGraph, sensorConfig);
                    break;
            }
        }

        // Returning here leaves currentPage, the container and currentScreen unchanged.
        if(page == null) return;
        currentPage = route;

        // Stored under the runtime class name of the page.
        cache.put(page.getClass().getName(), page);

        // After clearing, the outgoing screen is re-added first so the incoming page, added later,
        // is drawn above it in the FrameLayout.
        screenContainer.removeAllViews();

        /* Animate out the old screen */
        if(currentScreen != null) {
            screenContainer.addView(currentScreen, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            currentScreen.createTransitionWithSpec(event, null, null);
        }
        // onShow runs before the page is attached and its transition starts.
        page.onShow();
        screenContainer.addView(page, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        page.createTransition(anim, null, null);
        // Assigned last, so createTransitionWithSpec above still acts on the previous screen.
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
        // showAnimated touches views and animators, so it is posted to the UI thread and callers
        // on other threads can use hideMessage.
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

        // The snapshot is taken while the drawing cache is enabled, and the cache is turned off
        // again right after.
        view.setDrawingCacheEnabled(true);
        Bitmap bgBitmap = Bitmap.createBitmap(view.getDrawingCache());
        view.setDrawingCacheEnabled(false);

        // Same four radius-25 passes as showBlurredBackground, applied to the snapshot of view.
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
        // No password view exists here, so this is false in every case.
        return false;
    }

    @Override
    public boolean isOverlayShowing() {
        // Overlay visibility is read from isEnabled; false before onCreate creates the overlay.
        if(progressCircle != null) {
            return progressCircle.isEnabled();
        }

        return false;
    }

    @Override
    public void showErrorMessage(String text) {
        // Same path as showCompleteMessage but passes false to showComplete.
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
        // Uses a solid spinner over a translucent black ARGB background instead of a blurred
        // snapshot.
        progressCircle.showSolidSpinner(0xFFCCCCCC, 0xFF808080, 0xAF000000);
        progressCircle.showLoading(text, 0.85f);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Assumes the posted navigateTo has already set currentScreen.
        currentScreen.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Checks run in order: dialog, alert, overlay, popup, then the screen, then the page. Each
        // open layer consumes the press.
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
            // Any failure while reading the popup falls back to closePopup. Back is consumed
            // whenever a popup is visible.
            try {
                // Only the first child of popupContainer is inspected.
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

        // The screen gets back first; true means it handled it.
        if (currentScreen.onBackPressed()) return;

        // At the root route back closes the activity; other routes use the default handling.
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
        // Exceptions are swallowed, including the one raised when currentScreen is still null.
        try {
            currentScreen.onConfigurationChanged(newConfig);
        }catch (Exception ex) {

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built before the posted navigation can run, since navigateTo reads it.
        cache = new LruCache<>(10);

        // The first navigation is posted to rootLayout, so it runs after onCreate returns and the
        // overlay created below already exists.
        rootLayout.post(new Runnable() {
            @Override public void run() {
                navigateTo(currentPage, BaseScreen.Direction.NONE, BaseScreen.TransitionSpec.NONE);
            }
        });
        // Overlay is set up with light gray text for its loading, complete and count states.
        progressCircle = new ProgressOverlay(activity);
        progressCircle.showSolidSpinner(0xFFCCCCCC, 0xFF808080, 0xAF000000);
        progressCircle.setTextColorLoading(0xFFCCCCCC);
        progressCircle.setTextColorComplete(0xFFCCCCCC);
        progressCircle.setTextColorCount(0xFFCCCCCC);
        // The overlay starts hidden, so the first back press is not blocked by isOverlayShowing.
        progressCircle.hide();

        // addContentView places the overlay full-screen above the existing content.
        addContentView(progressCircle, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Taps on the overlay make no click sound.
        progressCircle.setSoundEffectsEnabled(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Key events go to the current screen first; a true result consumes them.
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
        // onPause and onResume may run before the posted navigateTo sets currentScreen; the catch
        // absorbs that case.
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

        // Captures the view the same way as showBlurredSpinner.
        view.setDrawingCacheEnabled(true);
        Bitmap bgBitmap = Bitmap.createBitmap(view.getDrawingCache());
        view.setDrawingCacheEnabled(false);

        bgBitmap = BitmapUtils.blur(activity, bgBitmap, 25);
        bgBitmap = BitmapUtils.blur(activity, bgBitmap, 25);
        bgBitmap = BitmapUtils.blur(activity, bgBitmap, 25);
        bgBitmap = BitmapUtils.blur(activity, bgBitmap, 25);

        // Differs from showBlurredSpinner in two ways: it uses showCircle, and it passes 0.0f to
        // showLoading.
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
        // Hides only an overlay that is showing, so repeated calls do nothing.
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
