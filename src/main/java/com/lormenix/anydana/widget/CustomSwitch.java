/*
 * Draws an on/off switch whose state is kept in checked, while position, a float from 0 to 1,
 * drives the drawing. setChecked is the only place the state changes. It sets checked, moves
 * position either at once or through a 200 ms animator, and then calls the listener, so the
 * listener runs before any slide has finished. Taps reach setChecked through onClick with
 * animation on, and onDraw reads position to pick the track and place the thumb.
 */
package com.lormenix.anydana.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * On/off switch: a rounded track with a round thumb that slides to the right when on. A tap
 * toggles it unless it is read-only. Every setChecked, a tap or a call from code, tells the
 * listener the new state.
 */
public class CustomSwitch extends View implements View.OnClickListener {

    private boolean checked = false;
    private boolean readOnly = false;
    /** Thumb position, 0 (off, left) to 1 (on, right). */
    private float position = 0f;
    /**
     * Kept so that a new setChecked can cancel a slide that is still running; otherwise two
     * animators would both write position.
     */
    private ValueAnimator animator = null;
    /**
     * Any Drawable can serve as the on track, but onDraw rounds the corners only of a
     * GradientDrawable.
     */
    private Drawable trackOn = null;
    private GradientDrawable trackOff = null;
    private Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnValueChangedListener listener = null;

    public CustomSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);

        trackOff = new GradientDrawable();
        trackOff.setColor(0xFFC8C8C8);
        GradientDrawable on = new GradientDrawable();
        on.setColor(0xFF00A0E9);
        trackOn = on;
        thumbPaint.setColor(Color.WHITE);
        setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (!readOnly) {
            setChecked(!checked, true);
        }
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked, boolean animate) {
        this.checked = checked;
        // Cancelling leaves position where the old slide stopped, and the new animator starts from
        // there, so a quick second tap reverses the thumb smoothly.
        if (animator != null) {
            animator.cancel();
        }
        float target = checked ? 1f : 0f;
        if (animate) {
            animator = ValueAnimator.ofFloat(position, target);
            animator.setDuration(200);
            animator.addUpdateListener(a -> {
                position = (float) a.getAnimatedValue();
                invalidate();
            });
            animator.start();
        } else {
            position = target;
            invalidate();
        }
        // The listener is called even when checked already had this value.
        if (listener != null) {
            listener.onValueChanged(checked);
        }
    }

    public void setOnValueChangedListener(OnValueChangedListener listener) {
        this.listener = listener;
    }

    public void setTrackOnImageDrawable(Drawable drawable) {
        trackOn = drawable;
        invalidate();
    }

    /**
     * Colours the track of the on state.
     */
    public void setTheme(int color) {
        GradientDrawable on = new GradientDrawable();
        on.setColor(color);
        setTrackOnImageDrawable(on);
    }

    /**
     * A read-only switch ignores taps; setChecked still works.
     */
    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
        // The reduced alpha dims the whole view, both track and thumb.
        setAlpha(readOnly ? 0.5f : 1f);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // Defaults to 52 by 30 dp, which is 104 by 60 px at density 2.0; resolveSize keeps this
        // unless the parent's spec is exact or allows less.
        setMeasuredDimension(resolveSize((int) (52 * density), widthMeasureSpec),
                resolveSize((int) (30 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        float radius = h / 2f;
        // The track changes at the midpoint, so during a slide the colour switches as the thumb
        // passes halfway, not when the slide starts.
        Drawable track = position >= 0.5f ? trackOn : trackOff;
        if (track instanceof GradientDrawable) {
            ((GradientDrawable) track).setCornerRadius(radius);
        }
        track.setBounds(0, 0, w, h);
        track.draw(canvas);

        float inset = h * 0.1f;
        float thumbRadius = radius - inset;
        // The thumb centre runs from radius to w - radius. Example: w 104 and h 60 give radius 30,
        // inset 6 and thumb radius 24, with the centre at 30 when off and 74 when on.
        float cx = radius + position * (w - 2 * radius);
        canvas.drawCircle(cx, radius, thumbRadius, thumbPaint);
    }

    public interface OnValueChangedListener {
        void onValueChanged(boolean value);
    }
}
