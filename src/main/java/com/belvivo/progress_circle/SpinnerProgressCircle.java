/*
 * Spinner variant: draws the same track and progress arc as the result view. It also rotates the
 * whole view endlessly, one turn per 1500 ms, using an animator started on the first draw;
 * showResult does nothing.
 */
package com.belvivo.progress_circle;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

public class SpinnerProgressCircle extends ProgressCircleBase {

    private ObjectAnimator spinAnimator;

    public SpinnerProgressCircle(Context context) {
        super(context);

        // Writes the shared static rate; this view's sweepAngle stays 0 until setRate is called.
        rate = 0.98f;
    }

    @Override
    protected void reset() {
        iconBitmap = null;

        // Cancelling stops the rotation where it is, and the view keeps that angle.
        if (spinAnimator != null) {
            spinAnimator.cancel();
        }
    }

    @Override
    public void showResult(boolean success) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Created lazily on the first draw, and only once because of the null check; it animates
        // the View rotation property through setRotation.
        if (spinAnimator == null) {
            // lets rotate the view
            spinAnimator = ObjectAnimator.ofFloat(this, "rotation", 0, 360);
            // rotate at a constant speed
            spinAnimator.setInterpolator(AnimationUtils.loadInterpolator(getContext(), android.R.anim.linear_interpolator));
            // one full rotation every 1500 milliseconds
            spinAnimator.setDuration(1500);
            // loop indefinitely
            spinAnimator.setRepeatCount(Animation.INFINITE);
            // now start the spinning
            spinAnimator.start();
        }

        canvas.drawArc(bounds, -90, 360, false, trackPaint);

        drawArcSegment(canvas, bounds, false, progressPaint);
    }
}
