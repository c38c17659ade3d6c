/*
 * Draws a simple bar chart from the list that setData supplies. Each setData or colour change
 * invalidates the view, so onDraw runs again with the new state. onDraw scales every bar against
 * the largest value and picks each bar's paint by asking inRange about its index.
 */
package com.lormenix.anydana.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

/**
 * Bar chart of the hourly basal rates, one bar per entry, scaled to the highest rate. Hours from
 * start up to, not including, end are drawn in the main colour and the others in grey; the range
 * wraps past midnight when start is after end, and start == end marks the whole day.
 */
public class BasalBarchart extends View {

    private ArrayList<Integer> rates = null;
    private int startHour = 0;
    private int endHour = 0;
    private Paint mainPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint otherPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BasalBarchart(Context context, AttributeSet attrs) {
        super(context, attrs);
        mainPaint.setColor(0xFF00A0E9);
        otherPaint.setColor(0xFFC8C8C8);
    }

    public void setData(ArrayList<Integer> rates, int startHour, int endHour) {
        this.rates = rates;
        this.startHour = startHour;
        this.endHour = endHour;
        invalidate();
    }

    public void setMainColor(int color) {
        mainPaint.setColor(color);
        invalidate();
    }

    /**
     * The list index stands for the hour. Example: start 22 and end 6 give true for 22, 23 and 0
     * to 5, and false for 6 to 21.
     */
    private boolean inRange(int hour) {
        if (startHour == endHour) return true;
        if (startHour > endHour) return startHour <= hour || hour < endHour;
        return startHour <= hour && hour < endHour;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (rates == null || rates.isEmpty()) return;
        // Starting at 1 keeps the divisor above zero when every rate is 0; such rates then draw
        // bars of no height.
        int max = 1;
        for (Integer rate : rates) {
            max = Math.max(max, rate);
        }
        // Every bar gets an equal slot and loses 15% of it on each side. Example: 24 rates on a
        // 480 px view give 20 px slots, 3 px gaps and 14 px bars.
        float slot = (float) getWidth() / rates.size();
        float gap = slot * 0.15f;
        int height = getHeight();
        for (int i = 0; i < rates.size(); i++) {
            // A rate equal to max reaches the top (0), and a rate of half of max starts at
            // mid-height.
            float top = height - (float) height * rates.get(i) / max;
            canvas.drawRect(i * slot + gap, top, (i + 1) * slot - gap, height, inRange(i) ? mainPaint : otherPaint);
        }
    }
}
