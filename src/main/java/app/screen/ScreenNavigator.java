/*
 * Keeps the app's screens as a stack of child views in one content frame, and the last child is
 * the visible screen. getOrCreateScreen builds or reuses a screen for each AppResources.Screen
 * value. showViewWithData pushes a screen with an animated transition, removeVisibleView pops back
 * to the screen beneath, goToConnectView unwinds to a PumpConnectPage held at index 1, and
 * replaceVisibleView resets the stack to one view with no animation. The transitioning flag makes
 * pushes, pops and unwinds return false until a finish handler clears it, and popupShowing lets
 * only one popup show or hide run at a time. Activity lifecycle, key, theme and result events are
 * passed on to the screen on top.
 */
package app.screen;

import android.animation.Animator;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.lormenix.anydana.AppResources;
import com.lormenix.anydana.BaseActivity;
import com.lormenix.anydana.BaseScreen;
import com.lormenix.anydana.PopupView;
import com.lormenix.anydana.chain.R;
import com.lormenix.anydana.screen.cgms.CgmsScreen;

import app.review.BasalReviewView;
import app.review.BolusAverageReviewView;
import app.review.DailyTotalView;
import app.review.DateTimeAmountReviewView;
import app.review.RefillHistoryView;
import app.review.ReviewAlarmCodeView;
import app.review.ReviewAmountPage;
import app.review.ReviewBolusPage;
import app.review.ReviewListView;
import app.review.ReviewPage;
import app.review.ReviewTempBasalPage;
import app.review.ReviewView;
import app.review.ReviewView2;

import app.settings.BasalEditView;
import app.settings.BasalSettingsView;
import app.settings.BioAuthSettingsView;
import app.settings.BolusCfSettingView;
import app.settings.BolusRateSettingView;
import app.settings.BolusSettingPage;
import app.settings.CarbohydrateMaxView;
import app.settings.CgmSettingsView;
import app.settings.CircfSettingView;
import app.settings.DeviceInfoPage;
import app.settings.DeviceScanView;
import app.settings.DeviceTimeView;
import app.settings.EasyOptionView;
import app.settings.ManufacturerInfoScreen;
import app.settings.NoticeListScreen;
import app.settings.PrivacyPolicyView;
import app.settings.SettingPage;
import app.settings.ThemePage;
import app.settings.UserOptionSettingView;
import app.settings.XdripSettingsScreen;

import app.theme.ThemeColors;

import util.LruCache;
import util.BitmapUtils;

/**
 * It is itself a BaseScreen, so the activity hosts it like any screen while it passes events down
 * to the screen on top of its stack.
 */
public class ScreenNavigator extends BaseScreen {
    public interface OnVisibleViewChangeListener {
    }

    /**
     * markSwitchTime sets this field, and because it is static every navigator in the process
     * shares one value.
     */
    private static long lastSwitchTime = 0;

    /**
     * Holds the Animator returned by the last transition call; the end of the transition is
     * reported through the lambda passed to that call, not through this field.
     */
    private Animator animator = null;
    /**
     * True from the start of a push, pop or unwind until its finish handler runs. While it is set,
     * those calls return false and back presses are consumed.
     */
    private boolean transitioning = false;
    /**
     * The baseFrameLayout from the root layout. Its children form the screen stack in the order
     * they were added, with the bottom screen at index 0.
     */
    FrameLayout contentFrame = null;

    /**
     * Set while a popup show or hide is running. showPopup and finishCurrentView re-post
     * themselves every 100 ms until it clears, so their popup animations never overlap.
     */
    private boolean popupShowing = false;

    /**
     * Screens already built, keyed by the AppResources.Screen class name, so going back to a
     * screen reuses the same instance and its state.
     */
    LruCache<String, BaseScreen> screenCache = null;

    /**
     * The screen and data that onShow displays first. Both stay null with the one-argument
     * constructor, which makes onShow start on the intro screen; applyTheme also reads
     * initialScreen to decide whether to set the activity colours.
     */
    private AppResources.Screen initialScreen = null;
    private Object initialData = null;
    /**
     * Only stored and returned by its accessors in this class.
     */
    private boolean bolusBlock;


    public ScreenNavigator(BaseActivity activity) {
        super(activity);
        // Inflates the root layout with no parent and attaches it to fill the navigator; the
        // screen stack lives inside its baseFrameLayout, not directly in this view.
        View baseLayout = inflate(activity, R.layout._root_layout, null);
        addView(baseLayout, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));
        this.contentFrame = baseLayout.findViewById(R.id.baseFrameLayout);

        // The capacity equals the number of AppResources.Screen values, which gives one slot for
        // each kind of screen.
        this.screenCache = new LruCache<String, BaseScreen>(AppResources.Screen.values().length);
    }

    public ScreenNavigator(BaseActivity activity, AppResources.Screen initialScreen, Object initialData) {
        // Chains to the main constructor and then records what onShow should display first;
        // nothing is shown until onShow runs.
        this(activity);
        this.initialScreen = initialScreen;
        this.initialData = initialData;
    }

    /**
     * The screen on top of the stack and the target of forwarded events; it is null until onShow
     * or the first push.
     */
    BaseScreen visibleView = null;

    /**
     * Runs when a push transition ends. It clears transitioning first so the callback may start
     * another navigation. onChildChanged receives the covered screen only when the result is 0,
     * while onShown and the callback run for any result.
     */
    private void onShowFinished(BaseScreen previousVisibleView, BaseScreen.ResultCallback callback, int result) {
        this.transitioning = false;

        if (result == 0) {
            this.visibleView.onChildChanged(previousVisibleView);
        }

        this.visibleView.onShown();

        if (callback != null) {
            callback.onResult(result);
        }
    }

    /**
     * Ends an unwind started by goToConnectView. With result 0 it removes the old top screen, then
     * drops children from the end until two remain. Example: [Intro, Connect, Main, Setting,
     * Theme] with Theme on top becomes [Intro, Connect, Main, Setting], then [Intro, Connect].
     * visibleView moves to the connect page whatever the result.
     */
    private void onGoConnectFinished(BaseScreen previousVisibleView, BaseScreen.ResultCallback callback, int result) {
        transitioning = false;

        if (result == 0) {
            this.contentFrame.removeView(this.visibleView);
            while (this.contentFrame.getChildCount() > 2) {
                this.contentFrame.removeViewAt(contentFrame.getChildCount() - 1);
            }
        }
        this.visibleView = previousVisibleView;
        this.visibleView.onShown();

        if (callback != null) {
            callback.onResult(result);
        }
    }

    /**
     * Ends a pop. With result 0 the old top screen leaves the frame; with any other result it
     * stays as a child. In both cases visibleView becomes the revealed screen and gets onShown
     * before the callback runs.
     */
    private void onRemoveFinished(BaseScreen previousVisibleView, BaseScreen.ResultCallback callback, int result) {
        transitioning = false;

        if (result == 0) {
            this.contentFrame.removeView(this.visibleView);
        }

        this.visibleView = previousVisibleView;
        this.visibleView.onShown();

        if (callback != null) {
            callback.onResult(result);
        }
    }

    /**
     * Stores the current wall-clock time in milliseconds in the shared static field.
     */
    public static void markSwitchTime() {
        ScreenNavigator.lastSwitchTime = System.currentTimeMillis();
    }

    /**
     * Pushes a screen with no data and no result listener.
     */
    public boolean showView(BaseScreen newView, BaseScreen.Direction direction, BaseScreen.ResultCallback callback) {
        return showViewWithData(newView, null, null, direction, callback);
    }
    /**
     * Pushes newView on top of the stack and starts its entry transition. A true result means the
     * transition started; completion arrives later through the callback.
     */
    public boolean showViewWithData(BaseScreen newView,
                                    Object data,
                                    BaseScreen.ResultListener listener,
                                    BaseScreen.Direction direction,
                                    ResultCallback callback
    ) {
        // A push during a running transition is refused, not queued.
        if (this.transitioning) {
            return false;
        }

        if (newView == null) {
            return false;
        }
        // Showing the screen that is already on top only hands it the new data and calls onShow
        // again. No transition runs, the callback is never called and the result is false.
        if (newView.equals(this.visibleView)) {
            try {
                this.visibleView.setData(data, listener);
                this.visibleView.onShow();
            } catch (Exception e) {e.printStackTrace(); this.transitioning = false; }
            return false;
        }

        try {
            // The flag is set before any view work and is cleared by onShowFinished or by the
            // outer catch. The nested try below detaches a cached screen from its old parent,
            // since addView needs a child with no parent. When the view has no parent, the call on
            // null throws and the empty catch ignores it.
            this.transitioning = true;
            BaseScreen localPreviousVisibleView;

            // make new view ...
            try {
                ((ViewGroup) newView.getParent()).removeView(newView);
            } catch (Throwable t) {
            }
            this.logger.logInfo(tag, "addVisibleView = " + newView.getClass().getSimpleName());
            localPreviousVisibleView = this.visibleView;
            // The previous screen stays in the frame beneath the new one, which is what lets
            // removeVisibleView reveal it later.
            this.contentFrame.addView(newView);
            this.visibleView = newView;

            // show old/new view ...
            this.visibleView.onAnimationStart();
            // onAnimationStart, visibility, setData and onShow all run before the transition is
            // created, so the screen already has its data when it animates in.
            this.visibleView.setVisibility(View.VISIBLE);
            this.visibleView.setData(data, listener);
            this.visibleView.onShow();

            // createTransition receives the previous screen, which is null if nothing was shown
            // yet, along with the finish lambda; the lambda captures that screen so onShowFinished
            // can pass it to onChildChanged.
            this.animator = this.visibleView.createTransition(
                    direction,
                    localPreviousVisibleView,
                    (int result) -> onShowFinished(localPreviousVisibleView, callback, result));
            return true;

        } catch (Exception e) {
            // Any failure resets transitioning so later navigation is not blocked; the new view
            // may already have been added to the frame.
            e.printStackTrace();
            this.transitioning = false;
            return false;
        }
    }

    /**
     * Looks up or builds the screen, then pushes it. An enum value with no case in
     * getOrCreateScreen yields null, and showViewWithData turns that into false.
     */
    public boolean showScreen(AppResources.Screen what, BaseScreen.Direction how, BaseScreen.ResultCallback callback) {
        return this.showView(this.getOrCreateScreen(what), how, callback);
    }
    /**
     * Works like showScreen but hands data and a result listener to the screen.
     */
    public boolean showScreenWithData(AppResources.Screen newMain, Object data, BaseScreen.ResultListener listener, BaseScreen.Direction direction, ResultCallback callback) {
        return this.showViewWithData(this.getOrCreateScreen(newMain), data, listener,direction, callback);
    }

    // Replaces every view in the content frame with the given view, without a transition
    public boolean replaceVisibleView(BaseScreen newView, Object data, ResultListener listener) {
        // Unlike a push, it ignores the transitioning flag and calls onShow and onShown at once,
        // since there is no animation to wait for.
        boolean loadStatus = false;
        if (newView == null) {
            return loadStatus;
        }

        try {
            // make new view ...
            try {
                ((ViewGroup) newView.getParent()).removeView(newView);
            } catch (Throwable t) {
            }
            this.logger.logInfo(tag, "changeVisibleView = " + newView.getClass().getSimpleName());

            // Drops the whole stack, including cached screens that are still attached, so
            // afterwards the frame holds only newView.
            contentFrame.removeAllViews();

            this.contentFrame.addView(newView);
            this.visibleView = newView;

            // show old/new view ...
            this.visibleView.onAnimationStart();
            this.visibleView.setVisibility(View.VISIBLE);
            this.visibleView.setData(data, listener);
            this.visibleView.onShow();
            this.visibleView.onShown();

            loadStatus = true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return loadStatus;
    }

    /**
     * If the activity's current view is a PopupView, this hides it once no other popup show or
     * hide is running and reports the hide result. Otherwise it reports 0 at once. In both paths
     * closePopup follows the callback.
     */
    public void finishCurrentView(final BaseScreen.ResultCallback callback) {
        // Asks the activity which view is current; only a PopupView gets an animated hide.
        View currentView = this.activity.getCurrentView();
        if (currentView instanceof PopupView) {
            this.post(new Runnable() {
                // Kept in a field so the Runnable can re-post itself with postDelayed(this, 100)
                // and still reach the popup.
                final View current = currentView;

                @Override public void run() {
                    if (popupShowing) {
                        postDelayed(this, 100);
                    } else {
                        try {
                            // Set before hide so that a showPopup queued meanwhile waits for this
                            // hide to finish.
                            popupShowing = true;
                            ((PopupView)this.current).hide(getVisibleView(), (int result) -> onHideDone(callback, result));
                        } catch (Exception e) {
                            // If hide throws, the flag is released, but neither the callback nor
                            // closePopup runs.
                            popupShowing = false;
                        }
                    }
                }

                // Clears the flag before calling the callback, so a popup shown from the callback
                // is not delayed, and then has the activity close the popup.
                private void onHideDone(BaseScreen.ResultCallback callback, int result) {
                    popupShowing = false;
                    if (callback != null) {
                        callback.onResult(result);
                    }
                    activity.closePopup();
                }
            });
        } else {
            if (callback != null) {
                callback.onResult(0);
            }
            this.activity.closePopup();
        }
    }

    /**
     * Returns the cached instance for screen if one exists. Otherwise it builds the class named by
     * that screen's case and passes this navigator, so the new screen can navigate.
     */
    public BaseScreen getOrCreateScreen(AppResources.Screen screen) {
        // The lookup key is getClassName, not the enum value itself.
        BaseScreen screenView = (this.screenCache.contains(screen.getClassName()) ? this.screenCache.get(screen.getClassName()) : null);
        if (screenView == null) {
            // A value with no case leaves screenView null, so null is returned and nothing is
            // cached.
            switch(screen) {
                case v_Translucent: {
                    screenView = new TranslucentScreen(this.activity, this);
                    break;
                }
                case v_Intro: {
                    screenView = new IntroView(this.activity, this);
                    break;
                }
                case v_Connect: {
                    screenView = new PumpConnectPage(this.activity, this);
                    break;
                }
                case v_DeviceList: {
                    screenView = new DeviceListView(this.activity, this);
                    break;
                }
                case v_Main: {
                    screenView = new MainScreen(this.activity, this);
                    break;
                }
                case v_Review: {
                    screenView = new ReviewView(this.activity, this);
                    break;
                }
                case v_Review_Bolus: {
                    screenView = new ReviewBolusPage(this.activity, this);
                    break;
                }
                case v_Review_BolusAverage: {
                    screenView = new BolusAverageReviewView(this.activity, this);
                    break;
                }
                case v_Review_DailyTotal: {
                    screenView = new DailyTotalView(this.activity, this);
                    break;
                }
                case v_Review_Refill: {
                    screenView = new RefillHistoryView(this.activity, this);
                    break;
                }
                case v_Review_Prime: {
                    screenView = new ReviewPage(this.activity, this);
                    break;
                }
                case v_Review_Carbohydrate: {
                    screenView = new ReviewView2(this.activity, this);
                    break;
                }
                case v_Review_Glucose: {
                    screenView = new ReviewAmountPage(this.activity, this);
                    break;
                }
                case v_Review_AlarmCode: {
                    screenView = new ReviewAlarmCodeView(this.activity, this);
                    break;
                }
                case v_Review_Suspend: {
                    screenView = new ReviewListView(this.activity, this);
                    break;
                }
                case v_Review_TemporaryBasal: {
                    screenView = new ReviewTempBasalPage(this.activity, this);
                    break;
                }
                case v_Review_Basal: {
                    screenView = new BasalReviewView(this.activity, this);
                    break;
                }
                case v_Setting: {
                    screenView = new SettingPage(this.activity, this);
                    break;
                }
                case v_Setting_Theme: {
                    screenView = new ThemePage(this.activity, this);
                    break;
                }
                case v_Setting_PrivacyPolicy: {
                    screenView = new PrivacyPolicyView(this.activity, this);
                    break;
                }
                case v_Setting_Notice: {
                    screenView = new NoticeListScreen(this.activity, this);
                    break;
                }
                case v_Setting_Bioauth: {
                    screenView = new app.settings.BioAuthSettingsView(this.activity, this);
                    break;
                }
                case v_Setting_ManufacturerAgent: {
                    screenView = new app.settings.ManufacturerInfoScreen(this.activity, this);
                    break;
                }
                case v_Setting_Bolus: {
                    screenView = new BolusSettingPage(this.activity, this);
                    break;
                }
                case v_Setting_BolusRate: {
                    screenView = new BolusRateSettingView(this.activity, this);
                    break;
                }
                case v_Setting_BolusCirCf: {
                    screenView = new BolusCfSettingView(this.activity, this);
                    break;
                }
                case v_Setting_Basal: {
                    screenView = new BasalSettingsView(this.activity, this);
                    break;
                }
                case v_Setting_BasalEdit: {
                    screenView = new BasalEditView(this.activity, this);
                    break;
                }
                case v_Setting_Time: {
                    screenView = new DeviceTimeView(this.activity, this);
                    break;
                }
                case v_Setting_UserOption: {
                    screenView = new UserOptionSettingView(this.activity, this);
                    break;
                }
                case v_Cgms_Graph: {
                    screenView = new CgmsScreen(this.activity, this);
                    break;
                }
                case v_Setting_Sensor: {
                    screenView = new CgmSettingsView(this.activity, this);
                    break;
                }
                case v_Setting_Sensor_DeviceList: {
                    // Fully qualified because the unqualified DeviceListView in this package is
                    // the one built for v_DeviceList.
                    screenView = new app.settings.DeviceListView(this.activity, this);
                    break;
                }
                case v_Review_CGMS: {
                    screenView = new DateTimeAmountReviewView(this.activity, this);
                    break;
                }
                case v_Setting_xDrip: {
                    screenView = new XdripSettingsScreen(this.activity, this);
                    break;
                }
                case v_Setting_xDrip_DeviceList: {
                    screenView = new DeviceScanView(this.activity, this);
                    break;
                }
                case v_Easy_Option: {
                    screenView = new EasyOptionView(this.activity, this);
                    break;
                }
                case v_Easy_DeviceInfo: {
                    screenView = new DeviceInfoPage(this.activity, this);
                    break;
                }
                case v_Setting_BolusCirCf_for_i: {
                    screenView = new CircfSettingView(this.activity, this);
                    break;
                }
                case v_Setting_Option: {
                    screenView = new CarbohydrateMaxView(this.activity, this);
                    break;
                }
            }
        }
        // This also runs on a cache hit, putting the same instance back under its key.
        if (screenView != null) {
            this.screenCache.put(screen.getClassName(), screenView);
        }
        return screenView;
    }

    /**
     * Unwinds the stack to the PumpConnectPage, which must sit at index 1 with at least one screen
     * above it; otherwise nothing happens and false is returned. Example: with [Intro, Connect,
     * Main], the transition runs from Main back to Connect.
     */
    public boolean goToConnectView(BaseScreen.TransitionSpec transitionSpec, BaseScreen.ResultCallback callback) {
        if (transitioning) {
            return false;
        }
        try {
            if (this.contentFrame.getChildCount() > 1) {
                BaseScreen newMain = (BaseScreen)this.contentFrame.getChildAt(1);
                if (newMain instanceof PumpConnectPage) {
                    // With exactly two children the connect page is already on top, so there is
                    // nothing to unwind.
                    if (this.contentFrame.getChildCount() > 2) {
                        this.transitioning = true;

                        // re-show previous view
                        newMain.onAnimationStart();
                        newMain.setVisibility(View.VISIBLE);
                        this.logger.logInfo(tag, "goConnectView" + (null == this.visibleView ? "" : (" = " + this.visibleView.getClass().getSimpleName())));
                        // A given spec chooses the transition; otherwise the visible screen's
                        // default transition is used, with the connect page as the screen it
                        // reveals.
                        if (transitionSpec != null) {
                            this.animator = this.visibleView.createTransitionWithSpec(transitionSpec, newMain, (int result) -> onGoConnectFinished(newMain, callback, result));
                        } else {
                            this.animator = this.visibleView.createDefaultTransition((int result) -> onGoConnectFinished(newMain, callback, result), newMain);
                        }
                        return true;
                    }
                }
            }
        } catch (Exception e) {e.printStackTrace(); this.transitioning = false; }

        return false;
    }

    public boolean isBolusBlock() {
        return bolusBlock;
    }

    public void setBolusBlock(boolean bolusBlock) {
        this.bolusBlock = bolusBlock;
    }

    /**
     * Pops the top screen with the default transition and no callback.
     */
    public boolean removeVisibleView() {
        return this.removeVisibleView(null, null);
    }

    /**
     * Pops the top screen to reveal the one beneath it. It returns false if a transition is
     * running or only one screen is left, so the bottom screen is never removed this way. Example:
     * with [Intro, Main, Setting], Setting animates out and Main becomes visibleView when
     * onRemoveFinished runs.
     */
    public boolean removeVisibleView(TransitionSpec transitionSpec, BaseScreen.ResultCallback callback) {
        if (transitioning) {
            return false;
        }

        try {
            if (this.contentFrame.getChildCount() > 1) {
                this.transitioning = true;
                // The second-to-last child is the screen directly beneath the top one.
                BaseScreen newMainView = (BaseScreen)this.contentFrame.getChildAt(this.contentFrame.getChildCount() - 2);

                if (newMainView != null) {
                    // Made visible before the transition so it is drawn underneath while the top
                    // screen animates out.
                    newMainView.onAnimationStart();
                    newMainView.setVisibility(View.VISIBLE);
                }
                if (this.visibleView != null) {
                    this.logger.logInfo(tag, "removeVisibleView = " + this.visibleView.getClass().getSimpleName());
                }
                if (transitionSpec != null) {
                    this.animator = this.visibleView.createTransitionWithSpec(transitionSpec, newMainView, (int result) -> onRemoveFinished(newMainView, callback, result));
                } else {
                    this.animator = this.visibleView.createDefaultTransition((int result) -> onRemoveFinished(newMainView, callback, result), newMainView);
                }
                return true;
            }
        } catch (Exception e) {e.printStackTrace(); this.transitioning = false; }

        return false;
    }

    public boolean removeVisibleView(BaseScreen.ResultCallback callback) {
        return this.removeVisibleView(null, callback);
    }

    public void showPopup(PopupView popup, Object data, PopupView.PopupActionListener popupActionListener, BaseScreen.ResultCallback callback) {
        // Runs on the view's message queue. While another popup is showing or hiding, it re-posts
        // itself every 100 ms, so popups appear one after another.
        this.post (new Runnable() {
            @Override public void run() {

                if (popupShowing) {
                    postDelayed(this, 100);
                } else {
                    try {
                        if (popup != null) {
                            logger.logInfo(tag, "showPopup = " + popup.getClass().getSimpleName());
                        }
                        // Held until the show animation reports back through onPopupDone, which
                        // also holds back a hide from finishCurrentView until then.
                        popupShowing = true;
                        popup.setData(data);
                        popup.setOnPopupActionListener(popupActionListener);
                        // The activity attaches the popup before onShown and show, and show
                        // animates it over the current visible screen.
                        activity.showPopupView(popup);
                        popup.onShown();
                        popup.show(getVisibleView(), (int result) -> onPopupDone(callback, result));
                    } catch (Exception e) {
                        // A failure releases the flag so queued popups can go ahead; the callback
                        // is not called.
                        popupShowing = false;
                        e.printStackTrace();
                    }
                }
            }

            private void onPopupDone(BaseScreen.ResultCallback callback, int result) {
                popupShowing = false;
                if (callback != null) {
                    callback.onResult(result);
                }
            }
        });
    }


    /**
     * Left empty, so the navigator does nothing when its own child changes.
     */
    @Override
    public void onChildChanged(BaseScreen child) {
    }

    public BaseActivity getBaseActivity() {
        return this.activity;
    }
    /**
     * Returns the same screen as getVisibleView, typed as a plain View.
     */
    public View getNowVisibleView() {
        return this.visibleView;
    }
    public BaseScreen getVisibleView() {
        return this.visibleView;
    }

    @Override
    public void onShow() {
        BaseScreen screen = null;
        Object data = null;
        // initialData is used only together with initialScreen.
        if (this.initialScreen != null) {
            screen = getOrCreateScreen(this.initialScreen);
            data = this.initialData;
        }
        // Fall back to the intro screen when no initial screen is set.
        if (screen == null) {
            screen = this.getOrCreateScreen(AppResources.Screen.v_Intro);
            data = null;
        }
        // replaceVisibleView discards whatever is already in the frame, so calling onShow again
        // restarts the stack at the initial screen.
        this.replaceVisibleView(screen, data, null);
        // Themed after the screen is in place, so the new visible screen also receives applyTheme.
        this.applyTheme();
    }

    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
        // This and the forwarders below reach only the top screen, and only while it is VISIBLE;
        // screens lower in the stack get nothing.
        if (this.visibleView != null && this.visibleView.getVisibility() == View.VISIBLE) {
            this.visibleView.onActivityResult(requestCode, responseCode, intent);
        }

        // Here super runs after the screen, whereas onPause, onResume, onStop and onDestroy call
        // super first.
        super.onActivityResult(requestCode, responseCode, intent);
    }

    @Override public boolean onBackPressed() {
        // Returns true, reporting back as handled, while a transition runs.
        if (this.transitioning) {
            return true;
        }

        // Otherwise the result is false unless the visible screen handles back itself.
        return this.visibleView != null && this.visibleView.getVisibility() == View.VISIBLE &&
                this.visibleView.onBackPressed();
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The screen gets the key first; the BaseScreen default runs only if the screen declines
        // it.
        if (this.visibleView != null && this.visibleView.getVisibility() == View.VISIBLE && this.visibleView.onKeyDown(keyCode, event)) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (this.visibleView != null && this.visibleView.getVisibility() == View.VISIBLE && this.visibleView.onKeyUp(keyCode, event)) {
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override public void onPause() {
        super.onPause();
        if (this.visibleView != null && this.visibleView.getVisibility() == View.VISIBLE) {
            this.visibleView.onPause();
        }
    }

    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (this.visibleView != null && this.visibleView.getVisibility() == View.VISIBLE) {
            this.visibleView.onConfigurationChanged(newConfig);
        }
    }

    @Override public void onResume() {
        super.onResume();
        if (this.visibleView != null && this.visibleView.getVisibility() == View.VISIBLE) {
            this.visibleView.onResume();
        }
    }

    @Override public void onLocationDisabled() {
        if (this.visibleView != null && this.visibleView.getVisibility() == View.VISIBLE) {
            this.visibleView.onLocationDisabled();
        }
    }

    @Override public void onPermissionsGranted() {
        if (this.visibleView != null && this.visibleView.getVisibility() == View.VISIBLE) {
            this.visibleView.onPermissionsGranted();
        }
    }

    @Override public void onStop() {
        super.onStop();
        if (this.visibleView != null && this.visibleView.getVisibility() == View.VISIBLE) {
            this.visibleView.onStop();
        }
    }

    @Override public void onDestroy() {
        super.onDestroy();
        if (this.visibleView != null && this.visibleView.getVisibility() == View.VISIBLE) {
            this.visibleView.onDestroy();
        }
    }

    @Override public void applyTheme() {
        super.applyTheme();

        // the activity colors are left alone when started on the translucent screen
        if (this.initialScreen == null || this.initialScreen != AppResources.Screen.v_Translucent) {
            // The status bar gets mainColor blended with opaque black at 0.2, the same blend
            // TitleBarScreen gives its title bar, and the window background gets the plain colour.
            int color = Color.parseColor(ThemeColors.getInstance(this.context).mainColor);
            this.activity.setStatusBarColor(BitmapUtils.blendColors(color, 0xff000000, 0.2f));
            this.activity.setWindowBackground(color);
        }

        if (this.visibleView != null && this.visibleView.getVisibility() == View.VISIBLE) {
            this.visibleView.applyTheme();
        }
    }

    public void setOnVisibleViewChange(OnVisibleViewChangeListener listener) {
    }
}
