/*
 * Builds ObjectAnimators that drive one float property of a View (alpha, scaleX, scaleY,
 * translationX or translationY) through the given values over a duration in milliseconds. Each
 * factory returns the configured animator without starting it, so the caller must call start() or
 * add it to an AnimatorSet. Any exception during setup is swallowed, and the method returns null,
 * so callers should check the result.
 */
package util;

import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

public class AnimatorUtils {

    /**
     * With a single value, ObjectAnimator starts from the view's current alpha and animates to
     * that value; with two or more, it steps through them in order.
     */
    public static ObjectAnimator alphaAnimator(View view, long duration, float... values) {
        ObjectAnimator animator = null;

        try {
            animator = ObjectAnimator.ofFloat(view, "alpha", values);
            animator.setDuration(duration);
        } catch (Exception e) {
            animator = null;
        }

        return animator;
    }

    public static ObjectAnimator scaleXAnimator(View view, long duration, float... values) {
        ObjectAnimator animator = null;

        try {
            animator = ObjectAnimator.ofFloat(view, "scaleX", values);
            animator.setDuration(duration);
        } catch (Exception e) {
            animator = null;
        }

        return animator;
    }

    public static ObjectAnimator scaleYAnimator(View view, long duration, float... values) {
        ObjectAnimator animator = null;

        try {
            animator = ObjectAnimator.ofFloat(view, "scaleY", values);
            animator.setDuration(duration);
        } catch (Exception e) {
            animator = null;
        }

        return animator;
    }

    /**
     * This is the only factory that sets an interpolator, a DecelerateInterpolator, so the slide
     * slows as it reaches the end; the others keep the default interpolator.
     */
    public static ObjectAnimator translationXAnimator(View view, long duration, float... values) {
        ObjectAnimator animator = null;

        try {
            animator = ObjectAnimator.ofFloat(view, "translationX", values);
            animator.setInterpolator(new DecelerateInterpolator());
            animator.setDuration(duration);
        } catch (Exception e) {
            animator = null;
        }

        return animator;
    }

    public static ObjectAnimator translationYAnimator(View view, long duration, float... values) {
        ObjectAnimator animator = null;

        try {
            animator = ObjectAnimator.ofFloat(view, "translationY", values);
            animator.setDuration(duration);
        } catch (Exception e) {
            animator = null;
        }

        return animator;
    }

}
