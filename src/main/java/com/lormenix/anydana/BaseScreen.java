/*
 * Gives every screen shared references (activity, logger, preferences) and a set of empty
 * lifecycle hooks. It also provides the slide and fade transitions a navigator plays when screens
 * come and go. createTransition brings this screen in over previous, while
 * createTransitionWithSpec and createDefaultTransition take it away over a target. Both paths end
 * in startTransition, which plays the animators together; at their end it hides the outgoing view,
 * resets transforms and reports the result. setData stores the opener's data and listener before
 * onShow, so the screen can read them there.
 */
package com.lormenix.anydana;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;
import android.widget.FrameLayout;

import util.AnimatorUtils;
import util.Logger;
import util.PrefsHelper;

import java.util.ArrayList;

/**
 * Base of every screen. A navigator calls setData and onShow, starts a transition, then onShown
 * when the transition ends; the other hooks are forwarded while the screen is the visible one.
 * Every hook has an empty default.
 */
public abstract class BaseScreen extends FrameLayout {

    /**
     * Result of a transition: 0 when it finished, 1 when it was cancelled.
     */
    public interface ResultCallback {
        void onResult(int result);
    }

    /**
     * Data a screen hands back to the screen that opened it.
     */
    public interface ResultListener {
        void onResult(Object data);
    }

    /**
     * How a screen comes in: IN_LEFT slides it in from the right over the previous one, the _SYNC
     * kinds move the previous one out at the same time (IN_RIGHT_SYNC is the way back), IN_UP
     * slides it up from the bottom and IN_FIDE fades it in.
     */
    public enum Direction { NONE, IN_LEFT, IN_LEFT_SYNC, IN_RIGHT_SYNC, IN_UP, IN_FIDE }

    /**
     * How a screen leaves: NONE at once, OUT_DOWN sliding down.
     */
    public enum TransitionSpec { NONE, OUT_DOWN }

    /**
     * Length of every animated transition; the default case uses 0 instead, so it ends at once.
     */
    private static final long TRANSITION_MS = 300;

    protected BaseActivity activity;
    protected Context context;
    protected Logger logger;
    /**
     * The runtime class's simple name, so each subclass gets its own.
     */
    protected final String tag = getClass().getSimpleName();
    protected PrefsHelper prefs;
    /**
     * Whatever the opener passed to setData, such as the setting objects the settings pages pass;
     * its type is agreed between the two screens.
     */
    protected Object data;
    protected ResultListener resultListener;

    public BaseScreen(BaseActivity activity) {
        super(activity);
        this.activity = activity;
        this.context = activity;
        this.logger = Logger.getInstance(activity);
        this.prefs = PrefsHelper.getInstance(activity);
    }

    public void setData(Object data, ResultListener listener) {
        this.data = data;
        this.resultListener = listener;
    }

    /**
     * Runs after setData, before the show transition.
     */
    public void onShow() {
    }

    /**
     * Runs when the show transition has ended, and again when the screen is uncovered.
     */
    public void onShown() {
    }

    /**
     * Runs when a completed show transition has covered another screen.
     */
    public void onChildChanged(BaseScreen covered) {
    }

    @Override
    public void onAnimationStart() {
        super.onAnimationStart();
    }

    /**
     * Brings this screen in over previous (which may be null) and hides previous at the end.
     */
    public Animator createTransition(Direction direction, BaseScreen previous, ResultCallback callback) {
        // The full screen width is the slide distance. With a width of 1080, for example, IN_LEFT
        // moves this screen from translationX 1080 to 0.
        float width = activity.getScreenWidth();
        ArrayList<Animator> animators = new ArrayList<>();
        // A null direction is treated as NONE.
        switch (direction == null ? Direction.NONE : direction) {
            case IN_LEFT:
                animators.add(AnimatorUtils.translationXAnimator(this, TRANSITION_MS, width, 0));
                break;
            case IN_LEFT_SYNC:
                animators.add(AnimatorUtils.translationXAnimator(this, TRANSITION_MS, width, 0));
                if (previous != null) {
                    animators.add(AnimatorUtils.translationXAnimator(previous, TRANSITION_MS, 0, -width));
                }
                break;
            case IN_RIGHT_SYNC:
                animators.add(AnimatorUtils.translationXAnimator(this, TRANSITION_MS, -width, 0));
                if (previous != null) {
                    // IN_RIGHT_SYNC mirrors IN_LEFT_SYNC: this screen comes in from -width while
                    // previous leaves to +width.
                    animators.add(AnimatorUtils.translationXAnimator(previous, TRANSITION_MS, 0, width));
                }
                break;
            case IN_UP:
                animators.add(AnimatorUtils.translationYAnimator(this, TRANSITION_MS, activity.getScreenHeight(), 0));
                break;
            case IN_FIDE:
                animators.add(AnimatorUtils.alphaAnimator(this, TRANSITION_MS, 0, 1));
                break;
            default:
                // A zero-length alpha animator from 1 to 1: nothing visibly moves, but the end
                // listener still hides previous and reports the result.
                animators.add(AnimatorUtils.alphaAnimator(this, 0, 1, 1));
                break;
        }
        // This screen is the shown view and previous the hidden one, so previous ends GONE
        // whatever the direction.
        return startTransition(animators, this, previous, callback);
    }

    /**
     * Takes this screen away, revealing target (which may be null). A null spec is the default
     * way back: sliding out to the right.
     */
    public Animator createTransitionWithSpec(TransitionSpec spec, BaseScreen target, ResultCallback callback) {
        ArrayList<Animator> animators = new ArrayList<>();
        if (spec == null) {
            animators.add(AnimatorUtils.translationXAnimator(this, TRANSITION_MS, 0, activity.getScreenWidth()));
        } else if (spec == TransitionSpec.OUT_DOWN) {
            animators.add(AnimatorUtils.translationYAnimator(this, TRANSITION_MS, 0, activity.getScreenHeight()));
        } else {
            animators.add(AnimatorUtils.alphaAnimator(this, 0, 1, 1));
        }
        // The roles swap here: target is the shown view and this screen is hidden. Target's
        // visibility is left as it is.
        return startTransition(animators, target, this, callback);
    }

    /**
     * The way back when no spec is given; it goes through createTransitionWithSpec, so a screen's
     * clean-up there runs on every way out.
     */
    public Animator createDefaultTransition(ResultCallback callback, BaseScreen target) {
        return createTransitionWithSpec(null, target, callback);
    }

    /**
     * Plays the animators together. At the end, shown is left in place and hidden is gone, both
     * with their transforms reset; the callback then gets 0, or 1 when cancelled, once.
     */
    private Animator startTransition(ArrayList<Animator> animators, final View shown, final View hidden, final ResultCallback callback) {
        AnimatorSet set = new AnimatorSet();
        set.playTogether(animators);
        set.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled = false;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The identity check keeps a view that is both shown and hidden from ending GONE.
                if (hidden != null && hidden != shown) {
                    hidden.setVisibility(View.GONE);
                    // Without the reset, a hidden previous would keep, for example, translationX
                    // -width from IN_LEFT_SYNC and appear offset when it is shown again.
                    resetTransforms(hidden);
                }
                if (shown != null) {
                    resetTransforms(shown);
                }
                if (callback != null) {
                    // After a cancel, AnimatorSet still calls onAnimationEnd, which is where the 1
                    // is reported.
                    callback.onResult(cancelled ? 1 : 0);
                }
            }
        });
        set.start();
        return set;
    }

    private static void resetTransforms(View view) {
        view.setTranslationX(0);
        view.setTranslationY(0);
        view.setAlpha(1);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Returns true when the screen has handled the back key.
     */
    public boolean onBackPressed() {
        // The default leaves the back key to the caller.
        return false;
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    public void applyTheme() {
    }

    public void onLocationDisabled() {
    }

    public void onPermissionsGranted() {
    }
}
