/*
 * Base for ring-shaped progress views sized by the decoded check icon. setup derives the stroke
 * width, arc bounds and paints from that icon's width. setRate turns a fraction, kept in a static
 * field shared by every instance, into the sweep angle that drawArcSegment paints clockwise from
 * the top. setup must run before getCanvasWidth or any draw, because the bitmaps, bounds and
 * paints stay null until then.
 */
package com.belvivo.progress_circle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

public abstract class ProgressCircleBase extends View {
    protected Paint progressPaint;
    protected Paint trackPaint;
    protected float sweepAngle;
    /**
     * Static, so setRate on any instance changes the rate all instances see; another instance's
     * sweepAngle is only recomputed when its own setRate runs.
     */
    protected static float rate = 1.0f;
    protected RectF bounds;

    protected Bitmap checkBitmap;
    protected Bitmap closeBitmap;
    protected Bitmap iconBitmap;

    public ProgressCircleBase(Context context) {
        super(context);
    }

    /**
     * Returns a new ARGB_8888 bitmap that keeps each pixel's alpha but takes red, green and blue
     * from color; pixels exactly equal to Color.TRANSPARENT are copied unchanged.
     */
    private Bitmap tint(Bitmap bitmap, int color) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        int [] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);

        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        int pixel;

        for (int i = 0; i<w*h; i++) {
            pixel = pixels[i];

            if (pixel == Color.TRANSPARENT) continue;

            pixel = Color.argb(Color.alpha(pixel), red, green, blue);

            pixels[i] = pixel;
        }

        return Bitmap.createBitmap(pixels, 0, w, w, h, Bitmap.Config.ARGB_8888);
    }

    private void updateSweep() {
        sweepAngle = rate * 360;
        // Only one wrap is applied: rate 1.25 gives 450, then 90 degrees.
        if (sweepAngle > 360) sweepAngle -= 360;

        invalidate();
    }

    public static int getRate() {
        // Returns the raw IEEE 754 bits of rate, not a rounded number; Float.intBitsToFloat
        // recovers the float.
        return Float.floatToIntBits(rate);
    }

    protected void drawArcSegment(Canvas canvas, RectF bounds,
                                  boolean isFill, Paint paint) {

        canvas.drawArc(bounds, -90, sweepAngle, isFill, paint);
    }

    protected abstract void reset();

    protected void setup(int color, int backgroundColor) {
        // Load the check and close icons
        checkBitmap = BitmapFactory.decodeResource(
                getResources(),
                getResources().getIdentifier("icon_check", "drawable", getContext().getPackageName())
        );

        closeBitmap = BitmapFactory.decodeResource(
                getResources(),
                getResources().getIdentifier("icon_close", "drawable", getContext().getPackageName())
        );

        // Calculate progress bar width with image scale
        int vWidth = checkBitmap.getWidth();
        // Integer arithmetic scales the stroke with the icon: a 480 px icon gives 10*480/320 = 15
        // px.
        int strokeWidth = 10 * vWidth / 320;

        // Insetting by half the stroke keeps the whole ring inside the icon-sized square; with
        // stroke 15 the inset is 15/2 = 7, so width 480 gives edges at 7 and 473.
        bounds = new RectF(
                strokeWidth / 2,
                strokeWidth / 2,
                vWidth - strokeWidth / 2,
                vWidth - strokeWidth / 2
        );

        progressPaint = new Paint();
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);
        progressPaint.setColor(color);
        progressPaint.setAntiAlias(true);
        progressPaint.setStrokeCap(Paint.Cap.BUTT);

        trackPaint = new Paint();
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(strokeWidth);
        trackPaint.setColor(backgroundColor);
        trackPaint.setAntiAlias(true);
        trackPaint.setStrokeCap(Paint.Cap.BUTT);

        // The icons are recolored for any color except exactly rgb(80, 80, 80), which keeps the
        // decoded pixels.
        if (color != Color.rgb(80, 80, 80)) {

            checkBitmap = tint(checkBitmap, color);
            closeBitmap = tint(closeBitmap, color);
        }
    }

    protected abstract void showResult(boolean result);

    public int getCanvasWidth() {
        return checkBitmap.getWidth();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The icon is painted in one draw pass and then cleared, so a later redraw without a new
        // setBit or showResult no longer shows it.
        if (iconBitmap != null) {
            canvas.drawBitmap(iconBitmap, 0, 0, null);
            iconBitmap = null;
        }
    }

    protected void setBit(Bitmap bitmap) {
        this.iconBitmap = bitmap;
    }

    public void setRate(float f) {
        rate = f;
        updateSweep();
    }
}
