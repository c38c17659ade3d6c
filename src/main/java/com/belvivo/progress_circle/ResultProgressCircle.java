/*
 * Result variant: draws a full track ring with the progress arc over it, and on showResult queues
 * the check or close icon for the next draw.
 */
package com.belvivo.progress_circle;

import android.content.Context;
import android.graphics.Canvas;

public class ResultProgressCircle extends ProgressCircleBase {
    public ResultProgressCircle(Context context) {
        super(context);
    }

    @Override
    protected void reset() {
        iconBitmap = null;
    }

    @Override
    public void showResult(boolean result) {
        iconBitmap = result ? checkBitmap : closeBitmap ;

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The icon is painted first, so both rings are drawn over it.
        super.onDraw(canvas);

        canvas.drawArc(bounds, -90, 360, false, trackPaint);

        drawArcSegment(canvas, bounds, false, progressPaint);
    }
}
