/*
 * Hosts the app's screen stack and the overlays drawn above it: a progress overlay for loading,
 * completion and error messages, plus password, pairing-key and app-password views held in
 * overlayContainer. navigateTo swaps BaseScreen instances in screenContainer and keeps them in a
 * ten-entry LRU cache. Lifecycle, key, permission and activity-result events are passed on to
 * currentScreen. A broadcast receiver, registered in onResume and unregistered in onPause, reacts
 * to Bluetooth being turned off and to location being disabled, and a PumpManager connection
 * callback sends a ScreenNavigator back to its connect view when the pump link drops. The message
 * methods share currentAnimator and timeoutHandler, so each new show or hide cancels the animation
 * and auto-hide still pending from the previous one.
 */
package com.lormenix.anydana;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.location.LocationManagerCompat;

import app.password.AppPasswordView;
import app.password.PairingKeyView;
import app.password.PasswordView;
import app.screen.ScreenNavigator;
import app.theme.DialogUtil;
import app.theme.PreferencesHelper;
import app.theme.SpeechPlayer;
import app.theme.ThemeColors;
import codec.tags.TaggedCodec;
import com.lormenix.anydana.chain.R;
import com.lormenix.anydana.service.POCTechService;
import com.lormenix.danar.util.PumpManager;
import com.belvivo.progress_circle.ProgressOverlay;
import util.AnimatorUtils;
import util.BitmapUtils;
import util.LruCache;

public class MainActivity extends BaseActivity {

    /**
     * Idle time after which onResume asks for the app password again; 600000 ms is 10 minutes,
     * compared against the gap since pausedAt.
     */
    private final long passwordTimeoutMs = 600000;  // 10 minutes
    /**
     * Holds up to 10 screens, so a page revisited through navigateTo reuses its existing
     * BaseScreen instead of building a new one.
     */
    LruCache<String, BaseScreen> screenCache;
    BaseScreen pendingScreen = null;
    BaseScreen currentScreen = null;
    /**
     * Time of the last back press on the root page; a second press within 2500 ms of it closes the
     * activity.
     */
    private long lastBackPressTime = 0;
    private AppResources.RootScreen currentPage = AppResources.RootScreen.v_RootView;
    private AppResources.Screen initialGraph = null;
    private Object initialData = null;
    public boolean busy = false;
    private ProgressOverlay progressOverlay = null;
    private PasswordView passwordView = null;
    /**
     * Set in onPause and still 0 before the first pause, which onResume uses to skip the password
     * check on a fresh start.
     */
    private long pausedAt = 0;
    private PairingKeyView pairingKeyView = null;
    private AppPasswordView appPasswordView = null;
    /**
     * Static, so it is shared across instances; markUserActivity updates it, and
     * showDisconnectedDialog reads it to hold back the dialog right after a user action.
     */
    private static long lastInteractionTime = 0L;
    private boolean exitRequested = false;
    /**
     * Registered only while the activity is resumed, because onResume registers it and onPause
     * unregisters it.
     */
    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if("android.bluetooth.adapter.action.STATE_CHANGED".equals(action)) {
                int state = intent.getIntExtra("android.bluetooth.adapter.extra.STATE", -1);
                logger.logDebug(tag, "STATE = " + state);
                // Only the fully off state is acted on; STATE_TURNING_OFF and the other
                // transitional states are ignored.
                if(state == BluetoothAdapter.STATE_OFF){
                    // Ask the user to turn Bluetooth back on
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        // From Android 12 on, launching the enable request needs
                        // BLUETOOTH_CONNECT, so without that permission the broadcast is dropped
                        // silently.
                        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                        startActivity(new Intent(android.bluetooth.BluetoothAdapter.ACTION_REQUEST_ENABLE));
                    }
                    else
                    {
                        startActivity(new Intent(android.bluetooth.BluetoothAdapter.ACTION_REQUEST_ENABLE));
                    }
                }
            }
            else if ("android.location.PROVIDERS_CHANGED".equals(action) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            {
                LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                if (lm != null)
                {
                    if (!LocationManagerCompat.isLocationEnabled(lm))
                    {
                        // Copied to a local before the null check, because navigateTo can replace
                        // currentScreen.
                        BaseScreen screen = MainActivity.this.currentScreen;
                        if (screen != null)
                            screen.onLocationDisabled();
                    }
                }
            }
        }
    };
    /**
     * Reacts only to disconnects; the connected state and the pump responses pass through here
     * with no effect.
     */
    private PumpManager.ConnectionCallback connectionCallback = new PumpManager.ConnectionCallback() {
        private void showDisconnectedDialog()
        {
            BaseScreen screen = currentScreen;
            // Only a ScreenNavigator can return to the connect view, so any other screen gets no
            // dialog or cleanup here.
            if (screen != null && screen instanceof ScreenNavigator) {
                ScreenNavigator screenNavigator = (ScreenNavigator)screen;
                // Everything below runs only if the navigator accepted the move to the connect
                // view.
                if (screenNavigator.goToConnectView(BaseScreen.TransitionSpec.OUT_DOWN, null)) {
                    if (isPopupShowing())
                        closePopup();
                    // Holds the dialog back if the user acted within the last second; for example,
                    // an action at t=10000 and a disconnect handled at t=10500 give 10000 < 9500,
                    // which is false, so no dialog appears, although the screen still switches.
                    if (lastInteractionTime < System.currentTimeMillis() - 1000) {
                        if (passwordView != null)
                            passwordView.hide(true);
                        if (pairingKeyView != null) {
                            pairingKeyView.hide(true);
                        }

                        // The whole overlay container is hidden as well, so the app password view
                        // inside it is hidden too, even though it gets no hide call of its own.
                        overlayContainer.setVisibility(View.GONE);
                        if (isOverlayShowing())
                        {
                            hideOverlay();
                        }

                        DialogUtil.showDialog(context,
                                context.getString(R.string.str_286), context.getString(R.string.str_139),
                                null);
                    }
                }
            }
        }

        @Override
        public void onConnectionChanged(boolean isConnected, boolean isConnecting,
                                        boolean wasOpened, boolean isBonded, boolean isEncrypted, BluetoothDevice mDevice, boolean wasOpened2, boolean isBonded2) {
            if (!isConnected){

                // The link is no longer encrypted once it drops, so the flag is cleared before the
                // UI reacts.
                PumpManager.getInstance(context).setEncrypted(false);
                // Work on views is deferred through handler rather than done inside the callback.
                handler.post(this::showDisconnectedDialog);
            }
        }

        @Override
        public void onResponse(TaggedCodec response) { }
    };


    private Animator currentAnimator = null;
    private Handler timeoutHandler = new Handler();
    /**
     * One shared instance, so that removeCallbacks in showMessageTimed and hideWithCallback can
     * cancel a pending auto-hide.
     */
    private Runnable hideRunnable = this::hideOverlay;

    public MainActivity()
    {
    }

    @Override
    @SuppressLint("InlinedApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Resizes the window for the soft keyboard, so the password entry views stay visible above
        // it.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // The return value is discarded; the call makes the window create its decor before content
        // views are added.
        getWindow().getDecorView();

        screenCache = new LruCache<>(10);

        // Posted rather than called, so the first navigation runs after onCreate and the views
        // added below already exist.
        handler.post(this::showCurrentPage);

        PumpManager.getInstance(context).addConnectionCallback(connectionCallback);

        progressOverlay = new ProgressOverlay(context);

        // Sets the default look (solid spinner on a translucent dark backdrop) that
        // showLoadingMessage restores after the blurred variants.
        progressOverlay.showSolidSpinner(Color.LTGRAY, Color.GRAY, 0xAF000000);
        progressOverlay.setTextColorLoading(Color.LTGRAY);
        progressOverlay.setTextColorComplete(Color.LTGRAY);
        progressOverlay.setTextColorCount(Color.LTGRAY);
        // The overlay starts hidden; isOverlayShowing reports its enabled state, which these show
        // and hide calls are expected to change.
        progressOverlay.hide();
        addContentView(progressOverlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        progressOverlay.setSoundEffectsEnabled(false);

        // The three views are added GONE; the show methods make overlayContainer visible and then
        // reveal one of them.
        passwordView = new PasswordView(context);
        passwordView.setVisibility(View.GONE);
        overlayContainer.addView(passwordView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        pairingKeyView = new PairingKeyView(context);
        pairingKeyView.setVisibility(View.GONE);
        overlayContainer.addView(pairingKeyView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        appPasswordView = new AppPasswordView(context);
        appPasswordView.setVisibility(View.GONE);
        overlayContainer.addView(appPasswordView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The background service is started only when AppResources reports a connection at
        // creation time.
        if (AppResources.isConnected)
            POCTechService.startService(context);
    }

    /**
     * Called from outside to mark user activity; showDisconnectedDialog then waits one second
     * before interrupting.
     */
    public static void markUserActivity()
    {
        lastInteractionTime = System.currentTimeMillis();
    }

    @Override
    public void hideOverlay()
    {
        ProgressOverlay pb = this.progressOverlay;
        // Does nothing when the overlay is already disabled, so the delayed hideRunnable can fire
        // safely after a manual hide.
        if (pb != null && pb.isEnabled()){
            this.progressOverlay.hide();
        }
    }

    /* We normalize 0-100 to a progress rate for ProgressOverlay */
    @Override
    public void setProgressRate(int rate) {
        ProgressOverlay pb = this.progressOverlay;
        if (pb != null){
            // Clamps the value to 0..100 and then divides by 100: for example 150 gives 1.0f, -5
            // gives 0f and 42 gives 0.42f.
            rate = rate > 100 ? 100 : (rate < 0 ? 0 : rate);
            this.progressOverlay.setRate(rate / 100f);
        }
    }

    @Override
    protected void hideViewAnimated(ViewGroup view)
    {
        try {
            // Cancelling fires the old animator's cancel and end callbacks, so whatever that
            // animation was hiding or running completes first.
            if (currentAnimator != null && currentAnimator.isStarted())
                currentAnimator.cancel();
            // Both the cancel and end listeners set GONE, so the view ends up hidden whether the
            // fade finishes or is interrupted.
            currentAnimator = AnimatorUtils.alphaAnimator(view, 350, 1f, 0.2f);
            currentAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationCancel(Animator arg0) {
                    view.setVisibility(View.GONE);
                }
                @Override
                public void onAnimationEnd(Animator arg0) {
                    view.setVisibility(View.GONE);
                }
                @Override
                public void onAnimationRepeat(Animator arg0) { }
                @Override
                public void onAnimationStart(Animator arg0) { }
            });
            currentAnimator.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onViewCleared(ViewGroup view)
    {
    }

    @Override
    public void showMessage(String msg, ActivityAction action, long after_seconds)
    {
        // Callers may be on any thread; the overlay and the animators are touched only on the UI
        // thread.
        context.runOnUiThread(() -> {
            showMessageTimed(msg, action, after_seconds);
        });
    }

    @Override
    public void hideMessage(ActivityAction action)
    {
        context.runOnUiThread(() -> {
            hideWithCallback(action);
        });
    }

    private void hideWithCallback(ActivityAction action)
    {
        // Drops any pending auto-hide, so it cannot fire in the middle of this hide.
        timeoutHandler.removeCallbacks(hideRunnable);
        // A running show animation is cancelled first, which still runs its action through
        // onAnimationEnd before this hide starts.
        if (currentAnimator != null && currentAnimator.isStarted())
            currentAnimator.cancel();

        if (isOverlayShowing()) {
            // Alpha goes from 1 to 1, so nothing visibly fades; the animator only delays the hide
            // and the action until it ends.
            currentAnimator = AnimatorUtils.alphaAnimator(progressOverlay, 350,1f, 1f);
            currentAnimator.addListener(new Animator.AnimatorListener() {
                // A cancel is followed by onAnimationEnd, which alone hides and runs the action.
                @Override
                public void onAnimationCancel(Animator arg0) {
                }
                @Override
                public void onAnimationEnd(Animator arg0) {
                    hideOverlay();
                    if (action != null) {
                        action.run();
                    }
                }
                @Override
                public void onAnimationRepeat(Animator arg0) {
                }
                @Override
                public void onAnimationStart(Animator arg0) {
                }
            });
            currentAnimator.start();
        }
        else {
            // With no overlay showing, the action runs at once, so callers can rely on it running
            // in both branches.
            if (action != null) {
                action.run();
            }
        }
    }
    private void showCurrentPage()
    {
        // Opens the remembered page with no animation; on start this is the root view.
        navigateTo(this.currentPage, BaseScreen.Direction.NONE, BaseScreen.TransitionSpec.NONE);
    }
    private void showMessageTimed(String msg, ActivityAction action, long after_seconds) {
        if (currentAnimator != null && currentAnimator.isStarted())
            currentAnimator.cancel();
        timeoutHandler.removeCallbacks(hideRunnable);

        // Resets the overlay to the solid spinner style before the message is shown.
        showLoadingMessage(msg);
        // Alpha goes from 1 to 1 here too; it acts as a timer so that action runs once the show
        // has finished.
        currentAnimator = AnimatorUtils.alphaAnimator(progressOverlay, 350, 1f, 1f);
        currentAnimator.addListener(new Animator.AnimatorListener() {
            // A cancel is followed by onAnimationEnd, which alone runs the action.
            @Override
            public void onAnimationCancel(Animator animation) {
            }
            @Override
            public void onAnimationEnd(Animator animation) {
                if (action != null)
                    action.run();
            }

            @Override
            public void onAnimationRepeat(Animator arg0) {
            }

            @Override
            public void onAnimationStart(Animator arg0) {
            }
        });
        currentAnimator.start();

        // A positive value schedules hideOverlay; for example 3 seconds posts it 3000 ms later.
        // Zero or negative, as showMessageNoTimeout passes, leaves the overlay up until hidden.
        // The timed hide calls hideOverlay directly, so no action runs then.
        if (after_seconds > 0) {
            timeoutHandler.postDelayed(hideRunnable, after_seconds * 1000);
        }
    }

    @Override
    public void showMessageNoTimeout(String msg, ActivityAction action_on_show) {
        showMessage(msg, action_on_show, -1);
    }

    @Override
    public void showBlurredSpinner(String msg, View underlyingView) {
        if (progressOverlay == null)
            return;

        // create bitmap screen capture
        underlyingView.setDrawingCacheEnabled(true);
        // Copies the drawing cache before the cache is turned off, because the bitmap backing the
        // cache may be released once it is disabled.
        Bitmap bitmap = Bitmap.createBitmap(underlyingView.getDrawingCache());
        underlyingView.setDrawingCacheEnabled(false);

        // Four blur passes with the same argument of 25, each one applied to the result of the
        // previous pass.
        Bitmap overlayBitmap = BitmapUtils.blur(context, bitmap, 25);
        overlayBitmap = BitmapUtils.blur(context, overlayBitmap, 25);
        overlayBitmap = BitmapUtils.blur(context, overlayBitmap, 25);
        overlayBitmap = BitmapUtils.blur(context, overlayBitmap, 25);

        progressOverlay.showSpinner(Color.LTGRAY, Color.GRAY, BitmapUtils.createPressedStateDrawable(null, overlayBitmap));
        // Unlike showBlurredCircle, which passes 0f, this shows the loading text with 0.85f.
        progressOverlay.showLoading(msg, 0.85f);
    }

    @Override
    public void showBlurredCircle(String msg, View underlyingView) {
        if (progressOverlay == null)
            return;

        // create bitmap screen capture
        underlyingView.setDrawingCacheEnabled(true);
        // Same capture and four blur passes as showBlurredSpinner; only the overlay style (circle)
        // and the 0f loading value differ.
        Bitmap bitmap = Bitmap.createBitmap(underlyingView.getDrawingCache());
        underlyingView.setDrawingCacheEnabled(false);

        Bitmap overlayBitmap = BitmapUtils.blur(context, bitmap, 25);
        overlayBitmap = BitmapUtils.blur(context, overlayBitmap, 25);
        overlayBitmap = BitmapUtils.blur(context, overlayBitmap, 25);
        overlayBitmap = BitmapUtils.blur(context, overlayBitmap, 25);

        progressOverlay.showCircle(Color.LTGRAY, Color.GRAY, BitmapUtils.createPressedStateDrawable(null, overlayBitmap));
        progressOverlay.showLoading(msg, 0f);
    }

    @Override
    public void showBlurredBackground(String msg, Bitmap underlyingView) {
        if (progressOverlay == null)
            return;

        // Takes an already captured bitmap instead of reading a view's drawing cache; the blur and
        // display are the same as showBlurredSpinner.
        Bitmap overlayBitmap = BitmapUtils.blur(context, underlyingView, 25);
        overlayBitmap = BitmapUtils.blur(context, overlayBitmap, 25);
        overlayBitmap = BitmapUtils.blur(context, overlayBitmap, 25);
        overlayBitmap = BitmapUtils.blur(context, overlayBitmap, 25);

        progressOverlay.showSpinner(Color.LTGRAY, Color.GRAY, BitmapUtils.createPressedStateDrawable(null, overlayBitmap));
        progressOverlay.showLoading(msg, 0.85f);
    }

    @Override
    public void showLoadingMessage(String msg){
        ProgressOverlay pb = this.progressOverlay;
        if (pb != null){
            this.progressOverlay.showSolidSpinner(Color.LTGRAY, Color.GRAY, 0xAF000000);
            this.progressOverlay.showLoading(msg, 0.85f);
        }
    }

    @Override
    public void setProgressText(String msg)
    {
        ProgressOverlay pb = this.progressOverlay;
        if (pb != null){
            this.progressOverlay.setText(msg);
        }
    }

    @Override
    public void showCompleteMessage(String msg)
    {
        ProgressOverlay pb = this.progressOverlay;
        // Acts only when the overlay is enabled, so a result that arrives after the overlay was
        // hidden does not show it again.
        if (pb != null && pb.isEnabled()){
            this.progressOverlay.setRate(1f);
            // Fills the progress to full before showing the success state; 450 is passed through
            // to showComplete.
            this.progressOverlay.showComplete(true, msg, 450);
        }
    }

    @Override
    public void showErrorMessage(String msg)
    {
        ProgressOverlay pb = this.progressOverlay;
        if (pb != null && pb.isEnabled()){
            this.progressOverlay.setRate(1f);
            // Same as showCompleteMessage except that showComplete receives false, which selects
            // the error state.
            this.progressOverlay.showComplete(false, msg, 450);
        }
    }

    @Override
    public void setProgressCount(int rate)
    {
        ProgressOverlay pb = this.progressOverlay;
        if (pb != null){
            this.progressOverlay.setCount(rate);
        }
    }

    /**
     * Called by the intro screen when it starts; nothing is needed here.
     */
    public void onIntroShown() {
    }

    public void requestExit() {
        // Only sets the flag; no method in this class reads it.
        this.exitRequested = true;
    }

    /**
     * Only the root view can be built from scratch; any other page must already be in screenCache,
     * otherwise the call returns and nothing changes.
     */
    public void navigateTo(AppResources.RootScreen targetPage, BaseScreen.Direction animType, BaseScreen.TransitionSpec evtType)
    {
        if (targetPage == null) {
            return;
        }

        BaseScreen pendingScreen;
        // The lookup uses the page's class name, while the put below uses the screen object's own
        // class name.
        if (screenCache.contains(targetPage.getClassName()))
            pendingScreen = screenCache.get(targetPage.getClassName());
        else if (targetPage == AppResources.RootScreen.v_RootView) {
            pendingScreen = new ScreenNavigator(context, this.initialGraph, this.initialData);
        }
        else {
            return;
        }

        if (pendingScreen == null)
            return;

        // The current page and the cache are updated only once a screen has been found, so an
        // early return leaves the previous page showing.
        this.currentPage = targetPage;
        screenCache.put(pendingScreen.getClass().getName(), pendingScreen);
        screenContainer.removeAllViews();
        // The outgoing screen is re-added after the container is cleared, so that its exit
        // transition can play beside the incoming screen.
        if (this.currentScreen != null) {
            screenContainer.addView(this.currentScreen, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            this.currentScreen.createTransitionWithSpec(evtType, null, null);
        }

        // onShow is called before the screen is attached and its entry transition starts.
        pendingScreen.onShow();
        screenContainer.addView(pendingScreen, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        pendingScreen.createTransition(animType, null, null);

        // currentScreen changes only after both animations have started, so the call above still
        // targets the previous screen.
        this.currentScreen = pendingScreen;
    }

    @Override
    public void addPasswordInputListener(PasswordView.PasswordListener listener)
    {
        passwordView.addListener(listener);
    }

    @Override
    public void removePasswordInputListener(PasswordView.PasswordListener listener)
    {
        passwordView.removeListener(listener);
    }

    @Override
    public void addPairingDismissListener(PairingKeyView.DismissListener listener)
    {
        pairingKeyView.addDismissListener(listener);
    }

    @Override
    public void removePairingDismissListener(PairingKeyView.DismissListener listener)
    {
        pairingKeyView.removeDismissListener(listener);
    }

    @Override
    public void addPasswordListener(AppPasswordView.Listener listener)
    {
        appPasswordView.addListener(listener);
    }

    @Override
    public void removePasswordListener(AppPasswordView.Listener listener){appPasswordView.removeListener(listener);}

    /**
     * Sets the status bar to the theme's main color before the pairing key is revealed over the
     * content.
     */
    @Override
    public void showPairingKey(boolean hasDelay)
    {
        setStatusBarColor(Color.parseColor(ThemeColors.getInstance(context).mainColor));

        overlayContainer.setVisibility(View.VISIBLE);
        pairingKeyView.show3(hasDelay);
    }

    @Override
    public void hidePairingKey(boolean hasDelay)
    {
        // The container is hidden right after the hide call, whatever hasDelay is.
        pairingKeyView.hide(hasDelay);

        overlayContainer.setVisibility(View.GONE);
    }

    @Override
    public void showPasswordView(boolean showPasswordStandby, boolean cancelable) {
        overlayContainer.setVisibility(View.VISIBLE);

        passwordView.showWithMode(showPasswordStandby, cancelable);
    }

    @Override
    public void showPasswordPrompt(boolean cancelable, int mode) {
        overlayContainer.setVisibility(View.VISIBLE);
        appPasswordView.setupAndShow(cancelable, mode);
    }

    /**
     * The overlay's enabled state stands for "showing"; a null overlay counts as not showing.
     */
    @Override
    public boolean isOverlayShowing()
    {
        ProgressOverlay pb = this.progressOverlay;
        if (pb != null){
            return this.progressOverlay.isEnabled();
        }
        return false;
    }

    /**
     * Checks only the app password view, not the pump password view.
     */
    @Override
    public boolean isPasswordShowing()
    {
        return appPasswordView.getVisibility() == View.VISIBLE;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 3001: biometric authentication request
        if (requestCode == 3001 && resultCode == RESULT_OK) {
            if (appPasswordView.getVisibility() == View.VISIBLE) {
                appPasswordView.refreshBioAuth();
            }
        }
        else {
            BaseScreen currentScreen = this.currentScreen;
            if (currentScreen != null) {
                currentScreen.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // When the pump password view is visible but not in auto mode, none of the checks below
        // run, and control falls straight to the root-exit handling at the end.
        if (passwordView != null && passwordView.getVisibility() == View.VISIBLE) {
            if (passwordView.isAutoPassword()) {
                passwordView.hide(true);
                return;
            }
        }
        else {
            // Open dialogs, alerts and the progress overlay all swallow the back press.
            if (dialogContainer.getVisibility() == View.VISIBLE) {
                return;
            }

            if (alertContainer.getVisibility() == View.VISIBLE){
                return;
            }

            if (isOverlayShowing()){
                return;
            }

            if (popupContainer.getVisibility() == View.VISIBLE) {
                try {
                    // Only the first child of the popup container is examined; a child that is not
                    // a PopupView, or any error here, closes the popup directly.
                    View child = popupContainer.getChildAt(0);
                    if (child instanceof PopupView) {
                        if (!((PopupView) child).canDismiss()) {
                            ((PopupView) child).dismiss();
                        }
                    }
                    else {
                        this.closePopup();
                    }
                }
                catch (Exception e) {
                    this.closePopup();
                }

                return;
            }

            // mode 1: password prompt shown when the app opens
            if (appPasswordView.getVisibility() == View.VISIBLE && appPasswordView.getMode() == 1) {
                appPasswordView.hideIfVisible(true);
                overlayContainer.setVisibility(View.GONE);
                return;
            }

            // The current screen may consume the press, for example to step back inside its own
            // navigation.
            if (currentScreen.onBackPressed())
                return;
        }

        if (this.currentPage == AppResources.RootScreen.v_RootView)
        {
            // Double press to exit: a first press at t=0 records the time; a second press at
            // t=2000 gives 0 > -500, which is true, so the activity finishes, while a press at
            // t=3000 gives 0 > 500, which is false, so the toast is shown again.
            if (this.lastBackPressTime > System.currentTimeMillis() - 2500)
            {
                // Speaks a fixed announcement through SpeechPlayer before closing.
                SpeechPlayer.getInstance(context).speakText("앱을 종료합니다.");
                this.finish();
            }
            else {
                this.lastBackPressTime = System.currentTimeMillis();

                Toast toast = Toast.makeText(context, R.string.appexittoast, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Exceptions from the current screen, including a null currentScreen, are ignored here.
        try {
            currentScreen.onConfigurationChanged(newConfig);
        }
        catch (Exception e) {
        }
    }

    @Override
    protected void onDestroy() {
        // Removes the connection callback before disconnecting, so the disconnect does not trigger
        // showDisconnectedDialog on an activity being destroyed.
        PumpManager.getInstance(context).removeConnectionCallback(connectionCallback);
        PumpManager.getInstance(context).disconnectAndReset();

        // The receiver is normally already unregistered in onPause, and unregistering it a second
        // time throws IllegalArgumentException, which the catch absorbs.
        try {
            unregisterReceiver(bluetoothReceiver);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key events go to the current screen first, and the default handling runs only when the
        // screen does not consume them.
        if (currentScreen.onKeyDown(keyCode, event))
            return true;
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (currentScreen.onKeyUp(keyCode, event))
            return true;
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The screen is paused before pausedAt is recorded; an error from the screen does not stop
        // the timestamp or the unregistering.
        try {
            currentScreen.onPause();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        pausedAt = System.currentTimeMillis();

        try {
            unregisterReceiver(bluetoothReceiver);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Request 2001 needs every permission granted; one denial shows a toast and closes the
            // activity. An empty result array leaves granted true, so it counts as granted.
            case 2001: {
                boolean granted = true;
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        granted = false;

                        break;
                    }
                }

                if (!granted) {
                    Toast.makeText(this, getString(R.string.str_725), Toast.LENGTH_SHORT).show();
                    this.finish();
                } else
                    this.currentScreen.onPermissionsGranted();
                return;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // currentScreen can still be null on the first resume, because showCurrentPage is posted
        // from onCreate; the catch absorbs that.
        try {
            currentScreen.onResume();
        }
        catch (Exception e) {
        }

        String password = PreferencesHelper.getInstance(context).getString("PREF_KEY_APP_PASSWORD");

        // Asks again for the app password only if one is stored, the activity has been paused
        // before, and at least passwordTimeoutMs has passed; for example, paused at 1,000,000 and
        // resumed at 1,600,000 gives exactly 600000, which shows the prompt in mode 2 as
        // cancelable.
        if (password.length() > 0 && pausedAt > 0 && passwordTimeoutMs <= System.currentTimeMillis() - pausedAt) {
            if (appPasswordView.getVisibility() != View.VISIBLE)
                showPasswordPrompt(true, 2);
        }

        // The callback is added again on every resume as well as in onCreate; whether repeats are
        // merged depends on PumpManager.
        PumpManager.getInstance(context).addConnectionCallback(connectionCallback);

        // Asks to enable a disabled adapter on each resume; from Android 12 on, this happens only
        // when BLUETOOTH_CONNECT is granted.
        if(!BluetoothAdapter.getDefaultAdapter().isEnabled()){
            logger.logDebug(tag, "ACTION_REQUEST_ENABLE");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                    startActivity(new Intent(android.bluetooth.BluetoothAdapter.ACTION_REQUEST_ENABLE));
                }
            }
            else
            {
               startActivity(new Intent(android.bluetooth.BluetoothAdapter.ACTION_REQUEST_ENABLE));
            }
        }

        // Registration pairs with the unregister in onPause, so the receiver only reports changes
        // while the activity is in the foreground.
        IntentFilter i = new IntentFilter();
        i.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
        i.addAction("android.location.PROVIDERS_CHANGED");
        registerReceiver(bluetoothReceiver, i);
    }
}
