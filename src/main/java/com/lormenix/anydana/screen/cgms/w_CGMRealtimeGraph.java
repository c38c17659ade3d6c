/*
 * Draws a scrollable glucose chart as an Android view: readings from two lists, an hourly basal
 * profile with percentage segments, bolus markers placed on the interpolated glucose curve, a time
 * grid, a value axis with a target band, a legend and a fixed cursor that reports the time under
 * it. onDraw pulls data from a GraphListener through fillData, sorts it and rescales the axes.
 * Drawing goes into five offscreen bitmaps, two of them three view widths wide, so a sideways drag
 * only shifts those two until the finger lifts or a range end is reached. viewStartTime is the
 * shared state the time-based layers map from; showTime, setGraphScale, touch release and a
 * ten-second refresh task keep it between minViewStart and maxViewStart, which trail the current
 * clock. Taps are hit-tested during the next chart pass and reported through onItemSelected, and a
 * press on the top-left icon goes to onTimeIconClick.
 */
package com.lormenix.anydana.screen.cgms;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import com.lormenix.anydana.AppResources;
import com.lormenix.anydana.chain.R;

import app.theme.ThemeColors;

public class w_CGMRealtimeGraph extends FrameLayout {

    /**
     * Kept from loadResources for string lookups in drawChart and for theme colors in
     * applyThemeColor.
     */
    private Context context;
    private Resources resources;

    /**
     * Formats bolus units after division by 100, so a stored 250 is shown as 2.50.
     */
    private DecimalFormat valueFormat;
    /**
     * Pixel sizes for layout. The constructor gives them fallback values, and loadResources then
     * overwrites each one with a dimension resource, so the literals only matter until that call
     * returns.
     */
    private int linePixels, chartTop, tickLongLength, tickShortLength,
            axisTextSize, topBandHeight, legendTopOffset, timeLabelTextSize,
            legendBitmapWidth, carbLegendWidth, bolusIconSize, basalIconWidth,
            basalIconHeight, cgmIconWidth, cgmIconHeight, bgIconSize,
            legendTextGap, legendIconTextGap, legendItemSpacing,
            legendSeparator, markerRadius, axisWidth, axisLabelMargin,
            legendTextSize, arrowWidth, arrowHeight, cursorDotRadius,
            timeIconInset, timeIconSize, currentTimeGap, currentTimeTextSize,
            basalHatchLength, basalHatchGap, valueLabelTextSize,
            basalLabelMargin, carbIconWidth, carbIconHeight, carbTextSize,
            labelGap, readingRadius, secondaryReadingRadius, chartBottomOffset;

    /**
     * Paints for text and bitmaps are built once in loadResources. fillPaint, secondaryPaint and
     * basalShadePaint below are instead reset and recolored inside each draw method, so no draw
     * method may rely on the color another one left behind.
     */
    private Paint bitmapPaint;
    private Paint axisTextPaint;
    private Paint legendTextPaint;
    private Paint axisLabelPaint;
    private Paint currentTimePaint;
    private Paint basalPercentPaint;
    private Paint carbLabelPaint;
    private Paint carbValuePaint;

    /**
     * Cached size and time scale. msPerPixel is the number of milliseconds one layer pixel covers;
     * gridIntervalMs and gridStepPixels are the spacing of the time ticks in time and in pixels.
     * All three are recomputed in onDraw whenever the size, data or scale changes.
     */
    private int viewWidth, viewHeight, msPerPixel, gridIntervalMs, gridStepPixels;

    // grid and chart layers are three view widths wide so they can be dragged sideways
    private Bitmap gridBitmap;
    private Canvas gridCanvas = null;

    private Bitmap headerBitmap;
    private Canvas headerCanvas = null;

    private Bitmap basalBitmap;
    private Canvas basalCanvas = null;

    private Bitmap axisBitmap;
    private Canvas axisCanvas = null;

    private Bitmap cursorBitmap;
    private Canvas cursorCanvas = null;
    /**
     * Set when fillData reported new data that changed maxValue or maxBasal; forces onDraw to
     * rebuild every layer, including the header and axis, which otherwise are drawn only once per
     * size.
     */
    private boolean dataChanged;
    /**
     * The time under the cursor line, recomputed by drawCursor on every draw. setGraphScale relies
     * on it, through showTime, to keep the same moment under the cursor after the zoom changes.
     */
    private long visibleTime;
    /**
     * Set by setGraphScale and cleared once onDraw has rebuilt the layers for the new scale.
     */
    private boolean scaleChanged;

    private String bolusLabel, carbsLabel, basalLabel, cgmLabel, bgLabel;
    private String amLabel, pmLabel;
    private Bitmap bolusIcon, carbsIcon, basalIcon, cgmIcon, bgIcon;
    private Bitmap timeChangeIcon;
    private Bitmap waterDropIcon;

    /**
     * Glucose values from lowThreshold to highThreshold inclusive are drawn in the in-range color
     * and bound the target band. Both are private, and nothing in this class changes them after
     * construction.
     */
    private int highThreshold;
    private int lowThreshold;
    /**
     * Top of the glucose axis. It starts at 280, only grows in updateScale, and stays a multiple
     * of 40 because axis labels and grid rows step by 40.
     */
    private int maxValue;
    /**
     * The largest hourly basal height in the data, used to scale basal bars so the tallest one
     * reaches the full basal height. It is 0 until updateScale finds at least one BasalHour.
     */
    private int maxBasal;
    /**
     * The clock time passed to fillData, refreshed by showTime and by each run of refreshTask.
     */
    private long lastUpdateTime;
    /**
     * Time at the left edge of the wide layers, which are drawn shifted left by one view width.
     * The visible left edge therefore shows viewStartTime plus one view width of time.
     */
    private long viewStartTime;
    /**
     * Latest allowed viewStartTime: it puts the current time under the cursor. minViewStart is
     * seven days (604800000 ms) before now. Both are recomputed from the clock by showTime and
     * refreshTask.
     */
    private long maxViewStart;
    private long minViewStart;

    private Calendar calendar = null;
    private Rect tempRect = null;
    private RectF tempRectF = null;
    private Paint fillPaint = null;
    private Paint secondaryPaint = null;
    private Paint basalShadePaint = null;
    private Path arrowPath = null;
    private DecimalFormat twoDigitFormat = null;
    /**
     * Hours shown across one view width. onDraw sets grid spacing only for 3, 6, 12 and 24; any
     * other value keeps whatever interval was set before.
     */
    private int scaleHours;
    private int timeMarkerColor;
    private int accentColor;

    /**
     * Runs every ten seconds while the view is shown. It moves the range limits forward with the
     * clock and requests a redraw, which in turn calls fillData. Once the view is hidden it stops
     * rescheduling itself; showTime, setGraphScale and a touch release start it again.
     */
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            if (isShown()) {
                long now = System.currentTimeMillis();
                lastUpdateTime = now;
                // Span from viewStartTime to the cursor: one view width (scaleHours) plus the
                // cursor's share of the next width. With scale 3 and ratio 0.78 that is 3 h + 2.34
                // h = 5.34 h.
                long span = (long) (scaleHours * 3600000 + scaleHours * 3600000 * cursorPosRatio);
                maxViewStart = now - span;
                minViewStart = now - 604800000L;
                invalidate();
                postDelayed(refreshTask, 10000L);
            }
        }
    };

    /**
     * Bounds of the time-change icon, rebuilt on every touch down to match the rectangle drawAxis
     * draws the icon in.
     */
    private Rect touchBounds = null;
    /**
     * True while a gesture began on the time icon. While it is set, the wide layers are not
     * shifted and no scroll is applied.
     */
    private boolean touchOnTimeIcon = false;
    /**
     * True from the first move until release. While it is set, onDraw skips fillData and every
     * layer except the cursor, so dragging only shifts the cached bitmaps.
     */
    private boolean touching = false;
    private float touchDownX = 0.0f;
    /**
     * Horizontal finger travel in view pixels since touchDownX. A positive value, a drag to the
     * right, means earlier times.
     */
    private float scrollOffset = 0.0f;
    /**
     * A touch counts as a tap until the finger moves more than 10 px in either direction. The next
     * drawChart pass hit-tests the stored point and then clears the flag.
     */
    private boolean tapPending = false;
    private float tapDownX = 0.0f;
    private float tapDownY = 0.0f;
    /**
     * Bounds of the selected item in view coordinates, reused across taps and passed to
     * onItemSelected.
     */
    private RectF hitRect = null;
    private GraphItem selectedItem = null;

    /**
     * Share of the plot height that the tallest basal bar (maxBasal) may occupy.
     */
    private float basalScaleFactor;
    /**
     * Horizontal position of the cursor line as a fraction of the view width.
     */
    private float cursorPosRatio;

    /**
     * Filled by the listener's fillData. onDraw sorts each list before use; glucoseAt and
     * updateScale read these lists directly.
     */
    private ArrayList<BasalHour> basalHours = new ArrayList<>();
    private ArrayList<Reading> readings = new ArrayList<>();
    private ArrayList<Reading> secondaryReadings = new ArrayList<>();
    private ArrayList<Bolus> bolusEntries = new ArrayList<>();
    private GraphListener listener = null;

    /**
     * Orders hours by start time. As a side effect it sorts the first argument's segments in place
     * by start.
     */
    private static final Comparator<BasalHour> basalHourComparator = new Comparator<BasalHour>() {
        @Override
        public int compare(BasalHour a, BasalHour b) {
            if (a.getSegments() != null) {
                Collections.sort(a.getSegments(), basalSegmentComparator);
            }
            return (int) (a.getStartTime() - b.getStartTime());
        }
    };
    private static final Comparator<BasalHour.BasalSegment> basalSegmentComparator = new Comparator<BasalHour.BasalSegment>() {
        @Override
        public int compare(BasalHour.BasalSegment a, BasalHour.BasalSegment b) {
            return (int) (a.getStartTime() - b.getStartTime());
        }
    };
    private static final Comparator<Reading> readingComparator = new Comparator<Reading>() {
        @Override
        public int compare(Reading a, Reading b) {
            return (int) (a.getTimestamp() - b.getTimestamp());
        }
    };
    /**
     * If both boluses have a nonzero timestamp, they are ordered by timestamp. Otherwise both are
     * compared by extraTime, so a bolus with timestamp 0 is placed by its extraTime.
     */
    private static final Comparator<Bolus> bolusComparator = new Comparator<Bolus>() {
        @Override
        public int compare(Bolus a, Bolus b) {
            long timeA = a.getTimestamp() != 0 && b.getTimestamp() != 0 ? a.getTimestamp() : a.getExtraTime();
            long timeB = a.getTimestamp() != 0 && b.getTimestamp() != 0 ? b.getTimestamp() : b.getExtraTime();
            return (int) (timeA - timeB);
        }
    };

    /**
     * Fields get fallback values here, then loadResources replaces the sizes with dimension
     * resources, builds the paints and icons, and starts the refresh cycle. cursorPosRatio,
     * basalScaleFactor, the thresholds and maxValue are set only here.
     */
    public w_CGMRealtimeGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.valueFormat = new DecimalFormat("0.00");
        this.context = null;
        this.resources = null;
        this.linePixels = 1;
        this.chartTop = 92;
        this.tickLongLength = 20;
        this.tickShortLength = 12;
        this.axisTextSize = 33;
        this.topBandHeight = 97;
        this.legendTopOffset = 73;
        this.timeLabelTextSize = 33;
        this.legendBitmapWidth = 22;
        this.carbLegendWidth = 23;
        this.bolusIconSize = 32;
        this.basalIconWidth = 33;
        this.basalIconHeight = 17;
        this.cgmIconWidth = 32;
        this.cgmIconHeight = 10;
        this.bgIconSize = 29;
        this.legendTextGap = 21;
        this.legendIconTextGap = 16;
        this.legendItemSpacing = 19;
        this.legendSeparator = 32;
        this.markerRadius = 7;
        this.axisWidth = 104;
        this.axisLabelMargin = 14;
        this.legendTextSize = 30;
        this.arrowWidth = 20;
        this.arrowHeight = 14;
        this.cursorDotRadius = 6;
        this.cursorPosRatio = 0.78f;
        this.timeIconInset = 25;
        this.timeIconSize = 99;
        this.currentTimeGap = 22;
        this.currentTimeTextSize = 38;
        this.basalScaleFactor = 0.24425635f;
        this.basalHatchLength = 4;
        this.basalHatchGap = 2;
        this.valueLabelTextSize = 32;
        this.basalLabelMargin = 8;
        this.carbIconWidth = 62;
        this.carbIconHeight = 88;
        this.carbTextSize = 35;
        this.labelGap = 6;
        this.readingRadius = 5;
        this.secondaryReadingRadius = 20;
        this.chartBottomOffset = 146;
        this.viewWidth = 0;
        this.viewHeight = 0;
        this.msPerPixel = 0;
        this.gridIntervalMs = 0;
        this.gridStepPixels = 0;
        this.gridBitmap = null;
        this.gridCanvas = null;
        this.headerBitmap = null;
        this.headerCanvas = null;
        this.basalBitmap = null;
        this.basalCanvas = null;
        this.axisBitmap = null;
        this.axisCanvas = null;
        this.cursorBitmap = null;
        this.cursorCanvas = null;
        this.dataChanged = true;
        this.visibleTime = 0L;
        this.scaleChanged = false;
        this.bolusLabel = null;
        this.carbsLabel = null;
        this.basalLabel = null;
        this.cgmLabel = null;
        this.bgLabel = null;
        this.bolusIcon = null;
        this.carbsIcon = null;
        this.basalIcon = null;
        this.cgmIcon = null;
        this.bgIcon = null;
        this.timeChangeIcon = null;
        this.waterDropIcon = null;
        this.bitmapPaint = null;
        this.axisTextPaint = null;
        this.legendTextPaint = null;
        this.axisLabelPaint = null;
        this.currentTimePaint = null;
        this.basalPercentPaint = null;
        this.carbLabelPaint = null;
        this.carbValuePaint = null;
        this.highThreshold = 180;
        this.lowThreshold = 80;
        this.maxValue = 280;
        this.maxBasal = 0;
        this.lastUpdateTime = 0L;
        this.viewStartTime = 0L;
        this.maxViewStart = 0L;
        this.minViewStart = 0L;
        this.calendar = null;
        this.amLabel = null;
        this.pmLabel = null;
        this.tempRect = null;
        this.tempRectF = null;
        this.fillPaint = null;
        this.secondaryPaint = null;
        this.basalShadePaint = null;
        this.arrowPath = null;
        this.twoDigitFormat = null;
        this.scaleHours = 3;
        this.timeMarkerColor = -16736023;
        this.accentColor = -16736023;
        this.touchBounds = null;
        this.touchOnTimeIcon = false;
        this.touching = false;
        this.touchDownX = 0.0f;
        this.scrollOffset = 0.0f;
        this.tapPending = false;
        this.tapDownX = 0.0f;
        this.tapDownY = 0.0f;
        this.hitRect = null;
        this.selectedItem = null;
        this.listener = null;
        // Must run last: it overwrites the size fallbacks above and calls showCurrentTime, which
        // needs scaleHours and cursorPosRatio already set.
        loadResources(context);
    }

    /**
     * Collects the basal hours that start between one hour before viewStartTime and the end of the
     * three-width window. Each is keyed by its start truncated to the full hour, so drawChart can
     * look it up with its own hour-aligned calendar. If two entries fall in the same hour, the
     * later one in list order replaces the earlier.
     */
    private HashMap<Long, BasalHour> getBasalHourDisData() {
        HashMap<Long, BasalHour> result = new HashMap<>();
        long start = viewStartTime - 3600000L;
        long end = viewStartTime + scaleHours * 3 * 3600000L;
        Calendar c = Calendar.getInstance();
        int count = basalHours.size();

        for (int i = 0; i < count; i++) {
            BasalHour hour = basalHours.get(i);
            long t = hour.getStartTime();
            if (start <= t && end > t) {
                // Calendar fields 12, 13 and 14 are minute, second and millisecond; zeroing them
                // gives the start of the hour, so 10:37:12 becomes 10:00:00.
                c.setTimeInMillis(t);
                c.set(12, 0);
                c.set(13, 0);
                c.set(14, 0);
                result.put(c.getTimeInMillis(), hour);
            }
        }

        return result;
    }

    /**
     * Returns one shared Rect, so each result must be used before the next call. Many callers pass
     * it to getTextBounds and then read tempRect directly.
     */
    private Rect obtainRect(int left, int top, int right, int bottom) {
        if (tempRect == null) {
            tempRect = new Rect();
        }
        tempRect.set(left, top, right, bottom);
        return tempRect;
    }

    /**
     * Same sharing rule as obtainRect. drawChart also reads tempRectF right after drawing a bolus
     * icon to hit-test a tap against that icon.
     */
    private RectF obtainRectF(float left, float top, float right, float bottom) {
        if (tempRectF == null) {
            tempRectF = new RectF();
        }
        tempRectF.set(left, top, right, bottom);
        return tempRectF;
    }

    /**
     * Builds the cursor label from the 24-hour hour (field 11) and the minute, both zero-padded,
     * followed by amLabel before noon and pmLabel after. For 14:05 it returns "14:05 " plus
     * pmLabel.
     */
    private String formatTime(long timestamp) {
        if (calendar == null) {
            calendar = Calendar.getInstance();
        }
        calendar.setTimeInMillis(timestamp);
        int hour = calendar.get(11);
        int minute = calendar.get(12);
        String suffix = hour < 12 ? amLabel : pmLabel;
        return twoDigitFormat.format(hour) + ":" + twoDigitFormat.format(minute) + " " + suffix;
    }

    // glucose value at the given time, interpolated from readings within ten minutes; 120 if none
    private int glucoseAt(long timestamp) {
        // Only readings within ten minutes on either side are considered. Each bound tightens
        // toward the timestamp as nearer readings are found, so the end values are the closest
        // reading before and the closest at or after.
        long beforeTime = timestamp - 600000L;
        long afterTime = 600000L + timestamp;
        int valueBefore = 0;
        int valueAfter = 0;

        long t;
        for (Reading r : readings) {
            t = r.getTimestamp();
            // A reading exactly at the timestamp counts as the "after" side. Both lists feed the
            // same two bounds, so the nearest reading from either list wins.
            if (t < timestamp) {
                if (beforeTime < t) {
                    beforeTime = t;
                    valueBefore = r.getValue();
                }
            } else if (afterTime > t) {
                afterTime = t;
                valueAfter = r.getValue();
            }
        }

        for (Reading r : secondaryReadings) {
            t = r.getTimestamp();
            if (t < timestamp) {
                if (beforeTime < t) {
                    beforeTime = t;
                    valueBefore = r.getValue();
                }
            } else if (afterTime > t) {
                afterTime = t;
                valueAfter = r.getValue();
            }
        }

        int result;
        // Linear interpolation between the two neighbors: 100 at 10:00 and 140 at 10:10 give 120
        // at 10:05. If only one side is found, its value is used. A reading whose value is 0 is
        // treated as absent.
        if (valueBefore != 0 && valueAfter != 0) {
            float before = valueBefore;
            float beforeTimeF = beforeTime;
            result = (int) (before + (valueAfter - before) * (timestamp - beforeTimeF) / (afterTime - beforeTimeF));
        } else if (valueBefore != 0) {
            result = valueBefore;
        } else if (valueAfter != 0) {
            result = valueAfter;
        } else {
            result = 0;
        }

        if (result == 0) {
            result = 120;
        }

        return result;
    }

    /**
     * Returns a tick label only on full hours and "" otherwise; drawTimeGrid skips empty labels.
     * The hour is shown in 12-hour form only above 12, so 13:00 gives "1 " plus pmLabel, while
     * 12:00 and 0:00 keep 12 and 0.
     */
    private String formatHourLabel(long timestamp) {
        if (calendar == null) {
            calendar = Calendar.getInstance();
        }
        calendar.setTimeInMillis(timestamp);
        int hour = calendar.get(11);
        int minute = calendar.get(12);
        if (minute == 0) {
            String suffix = hour < 12 ? amLabel : pmLabel;
            return (hour > 12 ? hour - 12 : hour) + " " + suffix;
        } else {
            return "";
        }
    }

    /**
     * Reads strings, dimensions, icons and fonts, builds the paints, moves the view to the current
     * time and schedules the first refresh ten seconds later. The typeface file name is passed to
     * AppResources as it stands.
     */
    private void loadResources(Context context) {
        this.context = context;
        this.resources = this.getResources();
        this.amLabel = this.resources.getString(R.string.str_200);
        this.pmLabel = this.resources.getString(R.string.str_201);
        this.linePixels = this.resources.getDimensionPixelSize(R.dimen.xxh_1pixels);
        this.chartTop = this.resources.getDimensionPixelSize(R.dimen.xxh_92pixels);
        this.tickLongLength = this.resources.getDimensionPixelSize(R.dimen.xxh_20pixels);
        this.tickShortLength = this.resources.getDimensionPixelSize(R.dimen.xxh_12pixels);
        this.axisTextSize = this.resources.getDimensionPixelSize(R.dimen.xxh_33pixels);
        this.topBandHeight = this.resources.getDimensionPixelSize(R.dimen.xxh_97pixels);
        this.legendTopOffset = this.resources.getDimensionPixelSize(R.dimen.xxh_73pixels);
        this.timeLabelTextSize = this.resources.getDimensionPixelSize(R.dimen.xxh_33pixels);
        this.legendBitmapWidth = this.resources.getDimensionPixelSize(R.dimen.xxh_22pixels);
        this.carbLegendWidth = this.resources.getDimensionPixelSize(R.dimen.xxh_23pixels);
        this.bolusIconSize = this.resources.getDimensionPixelSize(R.dimen.xxh_32pixels);
        this.basalIconWidth = this.resources.getDimensionPixelSize(R.dimen.xxh_33pixels);
        this.basalIconHeight = this.resources.getDimensionPixelSize(R.dimen.xxh_17pixels);
        this.cgmIconWidth = this.resources.getDimensionPixelSize(R.dimen.xxh_32pixels);
        this.cgmIconHeight = this.resources.getDimensionPixelSize(R.dimen.xxh_10pixels);
        this.bgIconSize = this.resources.getDimensionPixelSize(R.dimen.xxh_29pixels);
        this.legendTextGap = this.resources.getDimensionPixelSize(R.dimen.xxh_21pixels);
        this.legendIconTextGap = this.resources.getDimensionPixelSize(R.dimen.xxh_16pixels);
        this.legendItemSpacing = this.resources.getDimensionPixelSize(R.dimen.xxh_19pixels);
        this.legendSeparator = this.resources.getDimensionPixelSize(R.dimen.xxh_32pixels);
        this.markerRadius = this.resources.getDimensionPixelSize(R.dimen.xxh_7pixels);
        this.axisWidth = this.resources.getDimensionPixelSize(R.dimen.xxh_104pixels);
        this.axisLabelMargin = this.resources.getDimensionPixelSize(R.dimen.xxh_14pixels);
        this.legendTextSize = this.resources.getDimensionPixelSize(R.dimen.xxh_30pixels);
        this.arrowWidth = this.resources.getDimensionPixelSize(R.dimen.xxh_20pixels);
        this.arrowHeight = this.resources.getDimensionPixelSize(R.dimen.xxh_14pixels);
        this.cursorDotRadius = this.resources.getDimensionPixelSize(R.dimen.xxh_6pixels);
        this.timeIconInset = this.resources.getDimensionPixelSize(R.dimen.xxh_25pixels);
        this.timeIconSize = this.resources.getDimensionPixelSize(R.dimen.xxh_99pixels);
        this.currentTimeGap = this.resources.getDimensionPixelSize(R.dimen.xxh_22pixels);
        this.currentTimeTextSize = this.resources.getDimensionPixelSize(R.dimen.xxh_38pixels);
        this.basalHatchLength = this.resources.getDimensionPixelSize(R.dimen.xxh_4pixels);
        this.basalHatchGap = this.resources.getDimensionPixelSize(R.dimen.xxh_2pixels);
        this.valueLabelTextSize = this.resources.getDimensionPixelSize(R.dimen.xxh_32pixels);
        this.basalLabelMargin = this.resources.getDimensionPixelSize(R.dimen.xxh_8pixels);
        this.carbIconWidth = this.resources.getDimensionPixelSize(R.dimen.xxh_62pixels);
        this.carbIconHeight = this.resources.getDimensionPixelSize(R.dimen.xxh_88pixels);
        this.carbTextSize = this.resources.getDimensionPixelSize(R.dimen.xxh_35pixels);
        this.labelGap = this.resources.getDimensionPixelSize(R.dimen.xxh_8pixels);
        this.readingRadius = this.resources.getDimensionPixelSize(R.dimen.xxh_5pixels);
        this.secondaryReadingRadius = this.resources.getDimensionPixelSize(R.dimen.xxh_20pixels);
        this.chartBottomOffset = this.resources.getDimensionPixelSize(R.dimen.xxh_146pixels);
        // Flag 4 is Paint.FILTER_BITMAP_FLAG, which smooths icons scaled into destination
        // rectangles.
        this.bitmapPaint = new Paint(4);
        this.axisTextPaint = new Paint();
        this.axisTextPaint.setColor(-16777216);
        this.axisTextPaint.setTextSize((float) this.axisTextSize);
        this.axisTextPaint.setTypeface(AppResources.loadTypeface(this.context, "ASDG_R.mp3"));
        this.axisTextPaint.setAntiAlias(true);
        this.bolusLabel = this.resources.getString(R.string.str_014);
        this.carbsLabel = this.resources.getString(R.string.str_231);
        this.basalLabel = this.resources.getString(R.string.str_015);
        this.cgmLabel = this.resources.getString(R.string.str_232);
        this.bgLabel = this.resources.getString(R.string.str_011);
        this.bolusIcon = BitmapFactory.decodeResource(this.resources, R.drawable.icon_cgms_legend_bolus);
        this.carbsIcon = BitmapFactory.decodeResource(this.resources, R.drawable.icon_cgms_legend_carbs);
        this.basalIcon = BitmapFactory.decodeResource(this.resources, R.drawable.icon_cgms_legend_basal);
        this.cgmIcon = BitmapFactory.decodeResource(this.resources, R.drawable.icon_cgms_legend_cgm);
        this.bgIcon = BitmapFactory.decodeResource(this.resources, R.drawable.icon_cgms_legend_bg);
        this.legendTextPaint = new Paint();
        this.legendTextPaint.setColor(-16777216);
        this.legendTextPaint.setTextSize((float) this.timeLabelTextSize);
        this.legendTextPaint.setTypeface(AppResources.loadTypeface(this.context, "ASDG_R.mp3"));
        this.legendTextPaint.setAntiAlias(true);
        this.axisLabelPaint = new Paint();
        this.axisLabelPaint.setColor(-8420466);
        this.axisLabelPaint.setTextSize((float) this.legendTextSize);
        this.axisLabelPaint.setTypeface(AppResources.loadTypeface(this.context, "ASDG_R.mp3"));
        this.axisLabelPaint.setAntiAlias(true);
        this.timeChangeIcon = BitmapFactory.decodeResource(this.resources, R.drawable.icon_cgms_timechange);
        this.currentTimePaint = new Paint();
        this.currentTimePaint.setColor(this.accentColor);
        this.currentTimePaint.setAlpha(255);
        this.currentTimePaint.setTextSize((float) this.currentTimeTextSize);
        this.currentTimePaint.setTypeface(AppResources.loadTypeface(this.context, "ASDG_R.mp3"));
        this.currentTimePaint.setAntiAlias(true);
        this.basalPercentPaint = new Paint();
        this.basalPercentPaint.setColor(-16497551);
        this.basalPercentPaint.setTextSize((float) this.valueLabelTextSize);
        this.basalPercentPaint.setTypeface(AppResources.loadTypeface(this.context, "ASDG_R.mp3"));
        this.basalPercentPaint.setAntiAlias(true);
        this.waterDropIcon = BitmapFactory.decodeResource(this.resources, R.drawable.icon_cgms_water_drop);
        this.carbLabelPaint = new Paint();
        this.carbLabelPaint.setColor(-16764703);
        this.carbLabelPaint.setTextSize((float) this.carbTextSize);
        this.carbLabelPaint.setTypeface(AppResources.loadTypeface(this.context, "ASDG_R.mp3"));
        this.carbLabelPaint.setAntiAlias(true);
        this.carbValuePaint = new Paint();
        this.carbValuePaint.setColor(-16777216);
        this.carbValuePaint.setTextSize((float) this.carbTextSize);
        this.carbValuePaint.setTypeface(AppResources.loadTypeface(this.context, "ASDG_R.mp3"));
        this.carbValuePaint.setAntiAlias(true);
        this.fillPaint = new Paint();
        this.secondaryPaint = new Paint();
        this.basalShadePaint = new Paint();
        this.arrowPath = new Path();
        this.twoDigitFormat = new DecimalFormat("00");
        this.showCurrentTime();
        // showCurrentTime has already posted refreshTask for immediate running. It is removed here
        // and re-posted with a ten-second delay.
        this.removeCallbacks(this.refreshTask);
        this.postDelayed(this.refreshTask, 10000L);
    }

    /**
     * Draws the time band across the full three-width layer: a filled strip above chartTop, ticks
     * with hour labels, vertical grid lines, and horizontal value lines every 40 units.
     */
    private void drawTimeGrid(Canvas canvas) {
        this.fillPaint.reset();
        this.fillPaint.setAntiAlias(true);
        this.fillPaint.setColor(-3748650);
        Rect r = this.obtainRect(0, 0, this.viewWidth * 3, this.chartTop);
        canvas.drawRect(r, this.fillPaint);
        this.fillPaint.reset();
        this.fillPaint.setAntiAlias(true);
        this.fillPaint.setColor(2130706432);
        this.fillPaint.setAlpha(127);
        this.secondaryPaint.reset();
        this.secondaryPaint.setAntiAlias(true);
        this.secondaryPaint.setColor(1275068416);
        this.secondaryPaint.setAlpha(76);
        // first grid line at or after the visible start
        long time = this.viewStartTime;
        int interval = this.gridIntervalMs;
        // Rounds up to the next multiple of the grid interval. With a 15-minute interval, 10:07
        // becomes 10:15. The rounding is done on epoch milliseconds, so it aligns to the epoch
        // rather than to local time.
        if (time % interval != 0L) {
            time += interval - time % interval;
        }

        int y = this.chartTop / 2;
        String label = this.formatHourLabel(time);
        this.axisTextPaint.getTextBounds(label, 0, label.length(), this.obtainRect(0, 0, 0, 0));
        // Pixel position of the first tick in layer coordinates. With scale 3 and a 1080 px view,
        // msPerPixel is 10000, so a tick 8 minutes (480000 ms) after the start lands at x 48, and
        // later ticks follow every gridStepPixels (90 px).
        int x = (int) ((time - viewStartTime) / msPerPixel);
        int gridWidth = this.viewWidth * 3;
        int step = this.gridStepPixels;

        while (x < gridWidth) {
            int left = x - linePixels;
            // Ticks on a 30-minute boundary are long and the others short. Labels appear only on
            // full hours because formatHourLabel returns "" otherwise.
            long mod = time % 1800000L;
            int tickLen;
            if (mod == 0L) {
                tickLen = this.tickLongLength;
            } else {
                tickLen = this.tickShortLength;
            }

            r = this.obtainRect(left, this.chartTop - tickLen, linePixels + x, this.chartTop);
            canvas.drawRect(r, this.fillPaint);
            label = this.formatHourLabel(time);
            if (label != null && !label.equals("")) {
                this.axisTextPaint.getTextBounds(label, 0, label.length(), this.obtainRect(0, 0, 0, 0));
                int labelWidth = this.tempRect.right - this.tempRect.left;
                int labelHeight = this.tempRect.bottom - this.tempRect.top;
                canvas.drawText(label, (float) (x - labelWidth / 2), (float) (labelHeight / 2 + y), this.axisTextPaint);
            }

            // Vertical grid lines span only the plot area, between the top band and the bottom
            // margin that holds the legend.
            r = this.obtainRect(x - linePixels, this.chartTop + this.topBandHeight,
                    x + linePixels, this.viewHeight - this.chartBottomOffset);
            canvas.drawRect(r, this.secondaryPaint);
            x += step;
            time += gridIntervalMs;
        }

        int startY = this.chartTop + this.topBandHeight;
        int stopY = this.viewHeight - this.chartBottomOffset;
        // One horizontal line per 40 units of maxValue. With 280 that gives 7 equal rows between
        // startY and stopY, matching the axis labels drawn by drawAxis.
        float lineStep = (float) (stopY - startY) / (float) (this.maxValue / 40);

        float y2;
        for (y2 = (float) startY; y2 <= (float) stopY; y2 += lineStep) {
            canvas.drawRect(this.obtainRectF(0.0f, y2 - (float) linePixels,
                    (float) (this.viewWidth * 3), y2 + (float) linePixels), this.secondaryPaint);
        }

        canvas.drawRect(this.obtainRectF(0.0f, y2 - (float) linePixels,
                (float) (this.viewWidth * 3), y2 + (float) linePixels), this.secondaryPaint);
    }

    /**
     * Draws the data layer over the three-width window: first the basal profile hour by hour, then
     * primary readings as small dots, secondary readings as large dots, then bolus icons with
     * labels. If a tap is pending, it also selects the item under the tap and reports it once.
     */
    private void drawChart(Canvas canvas) {
        this.fillPaint.reset();
        this.fillPaint.setAntiAlias(true);
        this.fillPaint.setColor(-16736023);
        this.fillPaint.setAlpha(255);
        this.secondaryPaint.reset();
        this.secondaryPaint.setAntiAlias(true);
        this.secondaryPaint.setColor(1291886825);
        this.secondaryPaint.setAlpha(77);
        this.basalShadePaint.reset();
        this.basalShadePaint.setAntiAlias(true);
        this.basalShadePaint.setColor(-1715024682);
        this.basalShadePaint.setAlpha(153);
        HashMap<Long, BasalHour> basalHourMap = this.getBasalHourDisData();
        // The loop runs one hour past the window end so the partly visible last hour is drawn;
        // endX clamping cuts it off at the layer edge.
        long maxTime = this.viewStartTime + this.scaleHours * 3 * 3600000L + 3600000L;
        // Basal bars use only a basalScaleFactor share of the plot height, measured up from
        // basalBottom.
        float maxHeight = (float) (this.viewHeight - (this.chartTop + this.topBandHeight + this.chartBottomOffset)) * this.basalScaleFactor;
        int basalBottom = this.viewHeight - this.chartBottomOffset;
        // Starts at the full hour containing viewStartTime so hour boundaries line up with the
        // keys from getBasalHourDisData.
        Calendar hourCalendar = Calendar.getInstance();
        hourCalendar.setTimeInMillis(this.viewStartTime);
        hourCalendar.set(12, 0);
        hourCalendar.set(13, 0);
        hourCalendar.set(14, 0);
        // Rate of the hour drawn last, so a vertical step can be drawn where the next hour begins
        // at a different height. It resets to 0 after an hour with no data.
        int prevBasalRate = 0;

        // basal profile, one hour at a time
        while (hourCalendar.getTimeInMillis() < maxTime) {
            long hourStart = hourCalendar.getTimeInMillis();
            long startTime = this.viewStartTime;
            if (hourStart >= startTime) {
                startTime = hourStart;
            }

            long endTime = hourCalendar.getTimeInMillis() + 3600000L;
            // Maps time to layer pixels: the layer's 3 * viewWidth covers 3 * scaleHours hours.
            // The first hour is clipped to start at viewStartTime, so startX is never left of 0.
            float startX = this.viewWidth * 3 * ((startTime - this.viewStartTime) / (this.scaleHours * 3.0F * 3.6E06F));
            float endX = this.viewWidth * 3 * ((endTime - this.viewStartTime) / (this.scaleHours * 3.0F * 3.6E06F));
            if (startX < 0.0f) {
                startX = 0.0f;
            }

            if (endX > (float) (this.viewWidth * 3)) {
                endX = (float) (this.viewWidth * 3);
            }

            if (basalHourMap.containsKey(hourCalendar.getTimeInMillis())) {
                BasalHour hour = basalHourMap.get(hourCalendar.getTimeInMillis());
                int basalRate = hour.getRate();
                ArrayList<BasalHour.BasalSegment> segments = hour.getSegments();
                float bottom = basalBottom;
                // Starting height of this hour's outline, taken from the previous hour's rate.
                // This is where the step up or down at the hour boundary begins.
                float prevY = bottom - maxHeight * ((float) prevBasalRate / this.maxBasal);
                if (segments != null && segments.size() > 0) {
                    int count = segments.size();
                    float coveredHours = 0.0F;
                    float percentSum = 0.0F;
                    for (int i = 0; i < count; i++) {
                        BasalHour.BasalSegment segment = segments.get(i);
                        long segStart = segment.getStartTime();
                        long segEnd = segment.getEndTime();
                        int percent = segment.getPercent();
                        // First pass: clip each segment to this hour and add up its duration and
                        // its time-weighted percent. hours / 0.01 * percent / 100 reduces to hours
                        // * percent.
                        if (segStart < hourCalendar.getTimeInMillis()) {
                            segStart = hourCalendar.getTimeInMillis();
                        }

                        if (segEnd > endTime) {
                            segEnd = endTime;
                        }

                        long earlier;
                        long later;
                        if (segStart > segEnd) {
                            later = segStart;
                            earlier = segEnd;
                        } else {
                            later = segEnd;
                            earlier = segStart;
                        }

                        float hours = ((float) later - earlier) / 3.6E06F;
                        coveredHours += hours;
                        // Example: one 30-minute segment at 150 % gives coveredHours 0.5 and
                        // percentSum 75. The uncovered half hour below adds 50, for a total of
                        // 125.
                        percentSum += hours / 0.01F * percent / 100.0F;
                    }

                    // the part of the hour without a segment counts at 100 %
                    float uncovered = 1.0F - coveredHours;
                    if (uncovered != 0.0F) {
                        percentSum += uncovered / 0.01F * 100.0F / 100.0F;
                    }

                    // The hour's rate is treated as the average including its segments, so it is
                    // divided back to the plain rate. A rate of 100 with percentSum 125 gives
                    // baseRate 80, and a 150 % segment is then drawn at 120.
                    float baseRate = (int) (basalRate / (percentSum / 100.0F));
                    float baseY = bottom - baseRate / this.maxBasal * maxHeight;
                    float prevX = startX;
                    // Tracks how far segments reach into the hour. If they stop before endTime,
                    // the remainder is drawn at the base rate after the loop.
                    long lastEnd = startTime;
                    for (int i = 0; i < count; i++) {
                        BasalHour.BasalSegment segment = segments.get(i);
                        long segStart = segment.getStartTime();
                        long segEnd = segment.getEndTime();
                        int percent = segment.getPercent();
                        // Segment height is its percent of baseRate, truncated to an int before
                        // scaling, so 150 % of 80 is drawn at 120 on the maxBasal scale.
                        float segY = bottom - maxHeight * ((float) (int) (percent / 100.0F * baseRate) / this.maxBasal);
                        if (segStart < startTime) {
                            segStart = startTime;
                        }

                        if (segEnd > endTime) {
                            segEnd = endTime;
                        }

                        long earlier;
                        long later;
                        if (segStart > segEnd) {
                            later = segStart;
                            earlier = segEnd;
                        } else {
                            later = segEnd;
                            earlier = segStart;
                        }

                        if (lastEnd < later) {
                            lastEnd = later;
                        }

                        float hourWidth = endX - startX;
                        float startTimeF = startTime;
                        float timeSpan = endTime - startTimeF;
                        // Segment edges are mapped within the hour's clipped pixel span, then held
                        // between the end of the previous drawn piece and endX, so overlapping
                        // segments never draw backwards.
                        float segStartX = (earlier - startTimeF) / timeSpan * hourWidth + startX;
                        float segEndX = startX + hourWidth * ((later - startTimeF) / timeSpan);
                        if (segStartX < prevX) {
                            segStartX = prevX;
                        }

                        if (segEndX < prevX) {
                            segEndX = prevX;
                        }

                        if (segStartX > endX) {
                            segStartX = endX;
                        }

                        if (segEndX > endX) {
                            segEndX = endX;
                        }

                        if (segStartX != segEndX) {
                            float segRight;
                            if (segStartX > segEndX) {
                                segRight = segStartX;
                                segStartX = segEndX;
                            } else {
                                segRight = segEndX;
                            }

                            // A gap before the segment is filled at the base rate. The vertical
                            // step, outline and fill are drawn from prevX so the outline stays
                            // continuous.
                            if (prevX != segStartX) {
                                if (prevY != baseY) {
                                    canvas.drawRect(this.obtainRectF(prevX, prevY, prevX + 1.0f, baseY), this.fillPaint);
                                }

                                float top = baseY + 1.0f;
                                canvas.drawRect(this.obtainRectF(prevX, top, segStartX, bottom), this.secondaryPaint);
                                canvas.drawRect(this.obtainRectF(prevX, top, segStartX, baseY), this.fillPaint);
                                prevY = baseY;
                            }

                            if (prevY != segY) {
                                canvas.drawRect(this.obtainRectF(segStartX, prevY, segStartX + 1.0f, segY), this.fillPaint);
                            }

                            float segTop = segY + 1.0f;
                            canvas.drawRect(this.obtainRectF(segStartX, segTop, segRight, bottom), this.secondaryPaint);
                            // Segments above 100 % are shaded over their whole height. Segments at
                            // or below 100 % are shaded only up to the base-rate line, so the
                            // shading ends at the base rate.
                            if (percent > 100) {
                                canvas.drawRect(this.obtainRectF(segStartX, segTop, segRight, bottom), this.basalShadePaint);
                            } else {
                                canvas.drawRect(this.obtainRectF(segStartX, baseY + 1.0f, segRight, bottom), this.basalShadePaint);
                            }

                            canvas.drawRect(this.obtainRectF(segStartX, segTop, segRight, segY), this.fillPaint);
                            // Percent labels are shown only at scales of 3 hours or less and show
                            // the change from 100 %: a 150 % segment is labeled "50%", and an 80 %
                            // segment "-20%".
                            if (this.scaleHours <= 3) {
                                percent -= 100;
                                String percentText = percent + "%";
                                this.basalPercentPaint.getTextBounds(percentText, 0, percentText.length(), this.obtainRect(0, 0, 0, 0));
                                canvas.drawText(percentText,
                                        segStartX + (segRight - segStartX - (this.tempRect.right - this.tempRect.left)) / 2.0F,
                                        bottom - (maxHeight / 2.0F + this.basalLabelMargin), this.basalPercentPaint);
                            }

                            prevX = segRight;
                            prevY = segY;
                        }
                    }

                    // Closes the hour at the base rate when the segments end before the hour does.
                    if (lastEnd != endTime) {
                        if (prevY != baseY) {
                            canvas.drawRect(this.obtainRectF(prevX, prevY, prevX + 1.0f, baseY), this.fillPaint);
                        }

                        float top = baseY + 1.0f;
                        canvas.drawRect(this.obtainRectF(prevX, top, endX, bottom), this.secondaryPaint);
                        canvas.drawRect(this.obtainRectF(prevX, top, endX, baseY), this.fillPaint);
                    }

                    // dashed line at the base rate
                    for (; startX < endX; startX += (float) (this.basalHatchLength + this.basalHatchGap)) {
                        float dashEnd = this.basalHatchLength + startX;
                        if (dashEnd > endX) {
                            dashEnd = endX;
                        }

                        canvas.drawRect(this.obtainRectF(startX, baseY + 1.0f, dashEnd, baseY), this.fillPaint);
                    }
                } else {
                    // An hour without segments is one flat bar at its rate, with a vertical step
                    // from the previous hour's height.
                    float rateY = bottom - maxHeight * ((float) basalRate / this.maxBasal);
                    if (prevY != rateY) {
                        canvas.drawRect(this.obtainRectF(startX, prevY, startX + 1.0f, rateY), this.fillPaint);
                    }

                    float top = rateY + 1.0f;
                    canvas.drawRect(this.obtainRectF(startX, top, endX, bottom), this.secondaryPaint);
                    canvas.drawRect(this.obtainRectF(startX, top, endX, rateY), this.fillPaint);
                }

                prevBasalRate = hour.getRate();
            } else {
                float bottom = basalBottom;
                float prevY = bottom - maxHeight * ((float) prevBasalRate / this.maxBasal);
                if ((int) prevY != basalBottom) {
                    canvas.drawRect(this.obtainRectF(startX, prevY, startX + 1.0F, bottom), this.fillPaint);
                }

                canvas.drawRect(this.obtainRectF(startX, basalBottom + 1, endX, bottom), this.fillPaint);
                prevBasalRate = 0;
            }

            hourCalendar.add(11, 1);
        }

        int startY = this.chartTop + this.topBandHeight;
        int stopY = this.viewHeight - this.chartBottomOffset;
        this.fillPaint.reset();
        this.fillPaint.setAntiAlias(true);
        this.fillPaint.setColor(-10434464);
        this.fillPaint.setAlpha(255);
        this.secondaryPaint.reset();
        this.secondaryPaint.setAntiAlias(true);
        this.secondaryPaint.setColor(-556430);
        this.secondaryPaint.setAlpha(255);
        // A primary reading matches a tap when the tap lies in a square of half-width
        // secondaryReadingRadius + 10 around it. Among matches, the one with the smallest sum of
        // horizontal and vertical distances is chosen.
        float hitRadius = this.secondaryReadingRadius + 10;
        float nearestDistance = hitRadius * 2.0f;

        for (Reading reading : this.readings) {
            long time = reading.getTimestamp();
            int value = reading.getValue();
            long start = this.viewStartTime;
            // Only readings inside the window from viewStartTime to three view widths later are
            // drawn or hit-tested.
            if (time >= start && !(start + this.scaleHours * 3.0F * 3.6E06F < time)) {
                float x = this.viewWidth * 3 * ((time - start) / (this.scaleHours * 3.0F * 3.6E06F));
                float bottom = stopY;
                // Values map linearly from stopY (0) up to startY (maxValue). With stopY 1000,
                // startY 200 and maxValue 280, a value of 140 lands at y 600.
                float y = bottom - (bottom - startY) * ((float) value / this.maxValue);
                if (this.tapPending) {
                    this.obtainRectF(x - hitRadius, y - hitRadius, x + hitRadius, y + hitRadius);
                    // Tap coordinates are in view pixels while this layer is drawn shifted left by
                    // one view width, so the width is added to the tap x. The stored hitRect
                    // subtracts it again to return view coordinates.
                    if (this.tempRectF.contains(this.tapDownX + this.viewWidth, this.tapDownY)) {
                        float dist = Math.abs(this.tapDownX + this.viewWidth - x) + Math.abs(this.tapDownY - y);
                        if (nearestDistance > dist) {
                            if (this.hitRect == null) {
                                this.hitRect = new RectF(0.0F, 0.0F, 0.0F, 0.0F);
                            }

                            this.hitRect.set(x - this.viewWidth - this.readingRadius,
                                    y - this.readingRadius,
                                    x - this.viewWidth + this.readingRadius,
                                    this.readingRadius + y);
                            this.selectedItem = reading;
                            nearestDistance = dist;
                        }
                    }
                }

                Paint target;
                // Values from lowThreshold to highThreshold inclusive use fillPaint; all others
                // use secondaryPaint.
                if (this.highThreshold >= value && value >= this.lowThreshold) {
                    target = this.fillPaint;
                } else {
                    target = this.secondaryPaint;
                }

                canvas.drawCircle(x, y, this.readingRadius, target);
            }
        }

        this.fillPaint.reset();
        this.fillPaint.setAntiAlias(true);
        this.fillPaint.setColor(-16734720);
        this.fillPaint.setAlpha(255);
        this.secondaryPaint.reset();
        this.secondaryPaint.setAntiAlias(true);
        this.secondaryPaint.setColor(-502208);
        this.secondaryPaint.setAlpha(255);
        // Secondary readings keep their own nearest-distance counter, so any secondary match
        // replaces a primary selection made above. A bolus hit below replaces either one.
        float secondaryHitRadius = this.secondaryReadingRadius + 5;
        float secondaryNearestDistance = secondaryHitRadius * 2.0f;

        for (Reading secondaryReading : this.secondaryReadings) {
            long time = secondaryReading.getTimestamp();
            int value = secondaryReading.getValue();
            long start = this.viewStartTime;
            if (time >= start && !(start + this.scaleHours * 3.0F * 3.6E06F < time)) {
                float x = this.viewWidth * 3 * ((time - start) / (this.scaleHours * 3.0F * 3.6E06F));
                float bottom = stopY;
                float y = bottom - (bottom - startY) * ((float) value / this.maxValue);
                if (this.tapPending) {
                    this.obtainRectF(x - secondaryHitRadius, y - secondaryHitRadius,
                            x + secondaryHitRadius, y + secondaryHitRadius);
                    if (this.tempRectF.contains(this.tapDownX + this.viewWidth, this.tapDownY)) {
                        float dist = Math.abs(this.tapDownX + this.viewWidth - x) + Math.abs(this.tapDownY - y);
                        if (secondaryNearestDistance > dist) {
                            if (this.hitRect == null) {
                                this.hitRect = new RectF(0.0F, 0.0F, 0.0F, 0.0F);
                            }

                            this.hitRect.set(x - this.viewWidth - this.secondaryReadingRadius,
                                    y - this.secondaryReadingRadius,
                                    x - this.viewWidth + this.secondaryReadingRadius,
                                    this.secondaryReadingRadius + y);
                            this.selectedItem = secondaryReading;
                            secondaryNearestDistance = dist;
                        }
                    }
                }

                Paint color;
                if (this.highThreshold >= value && value >= this.lowThreshold) {
                    color = this.fillPaint;
                } else {
                    color = this.secondaryPaint;
                }

                canvas.drawCircle(x, y, this.secondaryReadingRadius, color);
            }
        }

        for (Bolus bolus : this.bolusEntries) {
            long time = bolus.getTimestamp();
            int units = bolus.getUnits();
            long extraTime = bolus.getExtraTime();
            int extraValue = bolus.getExtraValue();
            // A bolus has no value of its own, so its icon hangs below the interpolated glucose at
            // its time. It falls back to the height of 120 when no reading lies within ten
            // minutes.
            int glucose = this.glucoseAt(time);
            float chartBottom = stopY;
            float top = chartBottom - (chartBottom - startY) * ((float) glucose / this.maxValue);
            float bottom = this.carbIconHeight + top;
            int width = this.viewWidth;
            float centerX = width * 3 * ((time - this.viewStartTime) / (this.scaleHours * 3.0F * 3.6E06F));
            float left = centerX - this.carbIconWidth / 2.0F;
            // Keeps the icon inside the layer at both ends, shifting it instead of cutting it at
            // the right edge.
            if (left < 0.0F) {
                left = 0.0F;
            }

            float right = this.carbIconWidth + left;

            if (right > width * 3) {
                right = width * 3;
                left = right - this.carbIconWidth;
            }

            canvas.drawBitmap(this.waterDropIcon, null, this.obtainRectF(left, top, right, bottom), this.bitmapPaint);
            // tempRectF still holds the icon rectangle from the drawBitmap call just above, so
            // this tests the tap against the icon. A bolus hit takes the selection with no
            // distance check, and later boluses win over earlier ones.
            if (this.tapPending && this.tempRectF.contains(this.tapDownX + this.viewWidth, this.tapDownY)) {
                if (this.hitRect == null) {
                    this.hitRect = new RectF(0.0F, 0.0F, 0.0F, 0.0F);
                }

                this.hitRect.set(left - this.viewWidth, top, right - this.viewWidth, bottom);
                this.selectedItem = bolus;
            }

            // Labels are skipped when the icon touches the right layer edge and at scales above 3
            // hours. The extra label is shown only when extraTime is nonzero.
            if (right < this.viewWidth * 3 && this.scaleHours <= 3) {
                if (extraTime != 0L) {
                    String text = extraValue + this.context.getString(R.string.str_033);
                    canvas.drawText(text, this.labelGap + right, (bottom - top) / 2.0F - this.labelGap + top, this.carbValuePaint);
                }

                // units holds hundredths, so 125 is shown as 1.25 followed by the unit string.
                String text = this.valueFormat.format(units / 100.0F) + this.context.getString(R.string.str_009);
                this.carbLabelPaint.getTextBounds(text, 0, text.length(), this.obtainRect(0, 0, 0, 0));
                canvas.drawText(text, right + this.labelGap,
                        top + (bottom - top) / 2.0F + this.labelGap + (this.tempRect.bottom - this.tempRect.top),
                        this.carbLabelPaint);
            }
        }

        // The selection is reported once per tap, after all categories had their turn, and then
        // cleared so later chart passes do not report it again.
        if (this.tapPending) {
            if (this.selectedItem != null && this.listener != null) {
                this.listener.onItemSelected(this.hitRect, this.selectedItem);
            }

            this.tapPending = false;
            this.selectedItem = null;
        }
    }

    /**
     * Draws the static overlay: a centered legend row near the bottom of the view and the target
     * band between the thresholds. It is redrawn only when layers are rebuilt or a drag hits a
     * range end.
     */
    private void drawHeader(Canvas canvas) {
        // total legend width, used to center it
        int offset = 0;
        offset += this.legendBitmapWidth + this.legendTextGap;
        this.legendTextPaint.getTextBounds(this.bolusLabel, 0, this.bolusLabel.length(), this.obtainRect(0, 0, 0, 0));
        offset += this.tempRect.right - this.tempRect.left + this.legendSeparator;
        offset += this.carbLegendWidth + this.legendTextGap;
        this.legendTextPaint.getTextBounds(this.carbsLabel, 0, this.carbsLabel.length(), this.obtainRect(0, 0, 0, 0));
        offset += this.tempRect.right - this.tempRect.left + this.legendSeparator;
        offset += this.basalIconWidth + this.legendIconTextGap;
        this.legendTextPaint.getTextBounds(this.basalLabel, 0, this.basalLabel.length(), this.obtainRect(0, 0, 0, 0));
        offset += this.tempRect.right - this.tempRect.left + this.legendSeparator;
        offset += this.cgmIconWidth + this.legendItemSpacing;
        this.legendTextPaint.getTextBounds(this.cgmLabel, 0, this.cgmLabel.length(), this.obtainRect(0, 0, 0, 0));
        offset += this.tempRect.right - this.tempRect.left + this.legendSeparator;
        offset += this.bgIconSize + this.legendItemSpacing;
        this.legendTextPaint.getTextBounds(this.bgLabel, 0, this.bgLabel.length(), this.obtainRect(0, 0, 0, 0));
        offset += this.tempRect.right - this.tempRect.left;
        // Centers the legend within one view width using the total measured above.
        int legendStartX = (this.viewWidth - offset) / 2;
        // Each legend icon is vertically centered on the line legendTopOffset above the view
        // bottom, and its label is centered on the same line using its measured text height.
        Rect r = this.obtainRect(legendStartX, this.viewHeight - this.legendTopOffset - this.bolusIconSize / 2, legendStartX + this.legendBitmapWidth, this.viewHeight - this.legendTopOffset + this.bolusIconSize / 2);
        canvas.drawBitmap(this.bolusIcon, null, r, this.bitmapPaint);
        legendStartX += this.legendBitmapWidth + this.legendTextGap;
        this.legendTextPaint.getTextBounds(this.bolusLabel, 0, this.bolusLabel.length(), this.obtainRect(0, 0, 0, 0));
        canvas.drawText(this.bolusLabel, (float) legendStartX, (float) (this.viewHeight - this.legendTopOffset + this.tempRect.height() / 2), this.legendTextPaint);
        legendStartX += this.tempRect.right - this.tempRect.left + this.legendSeparator;
        r = this.obtainRect(legendStartX, this.viewHeight - this.legendTopOffset - this.bolusIconSize / 2, legendStartX + this.carbLegendWidth, this.viewHeight - this.legendTopOffset + this.bolusIconSize / 2);
        canvas.drawBitmap(this.carbsIcon, null, r, this.bitmapPaint);
        legendStartX += this.carbLegendWidth + this.legendTextGap;
        this.legendTextPaint.getTextBounds(this.carbsLabel, 0, this.carbsLabel.length(), this.obtainRect(0, 0, 0, 0));
        canvas.drawText(this.carbsLabel, (float) legendStartX, (float) (this.viewHeight - this.legendTopOffset + this.tempRect.height() / 2), this.legendTextPaint);
        legendStartX += this.tempRect.right - this.tempRect.left + this.legendSeparator;
        r = this.obtainRect(legendStartX, this.viewHeight - this.legendTopOffset - this.basalIconHeight / 2, legendStartX + this.basalIconWidth, this.viewHeight - this.legendTopOffset + this.basalIconHeight / 2);
        canvas.drawBitmap(this.basalIcon, null, r, this.bitmapPaint);
        legendStartX += this.basalIconWidth + this.legendIconTextGap;
        this.legendTextPaint.getTextBounds(this.basalLabel, 0, this.basalLabel.length(), this.obtainRect(0, 0, 0, 0));
        canvas.drawText(this.basalLabel, (float) legendStartX, (float) (this.viewHeight - this.legendTopOffset + this.tempRect.height() / 2), this.legendTextPaint);
        legendStartX += this.tempRect.right - this.tempRect.left + this.legendSeparator;
        r = this.obtainRect(legendStartX, this.viewHeight - this.legendTopOffset - this.cgmIconHeight / 2, legendStartX + this.cgmIconWidth, this.viewHeight - this.legendTopOffset + this.cgmIconHeight / 2);
        canvas.drawBitmap(this.cgmIcon, null, r, this.bitmapPaint);
        legendStartX += this.cgmIconWidth + this.legendIconTextGap;
        this.legendTextPaint.getTextBounds(this.cgmLabel, 0, this.cgmLabel.length(), this.obtainRect(0, 0, 0, 0));
        canvas.drawText(this.cgmLabel, (float) legendStartX, (float) (this.viewHeight - this.legendTopOffset + this.tempRect.height() / 2), this.legendTextPaint);
        legendStartX += this.tempRect.right - this.tempRect.left + this.legendSeparator;
        r = this.obtainRect(legendStartX, this.viewHeight - this.legendTopOffset - this.bgIconSize / 2, legendStartX + this.bgIconSize, this.viewHeight - this.legendTopOffset + this.bgIconSize / 2);
        canvas.drawBitmap(this.bgIcon, null, r, this.bitmapPaint);
        legendStartX += this.bgIconSize + this.legendItemSpacing;
        this.legendTextPaint.getTextBounds(this.bgLabel, 0, this.bgLabel.length(), this.obtainRect(0, 0, 0, 0));
        canvas.drawText(this.bgLabel, (float) legendStartX, (float) (this.viewHeight - this.legendTopOffset + this.tempRect.height() / 2), this.legendTextPaint);

        // target range band between the low and high thresholds
        float startY = this.chartTop + this.topBandHeight;
        float stopY = this.viewHeight - this.chartBottomOffset;
        int count = this.maxValue;
        // Same row height as the grid and axis: the plot height divided by maxValue / 40 rows.
        float gap = (stopY - startY) / (count / 40);
        int linePosition = 0;
        int found = 0;
        float lowY = 0.0F;
        float highY = 0.0F;

        for (int i = 0; i < count; i += 40) {
            // Locates each threshold's row, then adds its remainder within the row. For low 80
            // that is row 2 exactly. For high 180 it is row 4 plus 20 / 40, so highY is 4.5 rows
            // above stopY.
            if (i <= this.lowThreshold && this.lowThreshold < i + 40) {
                lowY = stopY - (linePosition * gap + this.lowThreshold % 40 / 40.0F * gap);
                found++;
            }

            if (i <= this.highThreshold && this.highThreshold < i + 40) {
                highY = stopY - (linePosition * gap + this.highThreshold % 40 / 40.0F * gap);
                found++;
            }

            // Once both thresholds are found, the band and its two marker lines are drawn and the
            // search stops. If a threshold is at or above maxValue, the band is not drawn.
            if (found < 2) {
                ++linePosition;
            } else {
                this.fillPaint.reset();
                this.fillPaint.setAntiAlias(true);
                this.fillPaint.setColor(134248448);
                this.fillPaint.setAlpha(8);
                canvas.drawRect(this.obtainRectF((float) (this.axisWidth + this.markerRadius), highY,
                        (float) this.viewWidth, lowY), this.fillPaint);
                this.fillPaint.reset();
                this.fillPaint.setAntiAlias(true);
                this.fillPaint.setColor(-713472);
                this.fillPaint.setAlpha(255);
                canvas.drawRect(this.obtainRectF((float) (this.axisWidth + this.markerRadius),
                        lowY - (float) linePixels, (float) this.viewWidth,
                        linePixels + lowY), this.fillPaint);
                canvas.drawCircle((float) (this.axisWidth + this.markerRadius),
                        lowY - (float) linePixels, (float) this.markerRadius, this.fillPaint);
                canvas.drawRect(this.obtainRectF((float) (this.axisWidth + this.markerRadius),
                        highY - (float) linePixels, (float) this.viewWidth,
                        linePixels + highY), this.fillPaint);
                canvas.drawCircle((float) (this.axisWidth + this.markerRadius),
                        highY - (float) linePixels, (float) this.markerRadius, this.fillPaint);
                break;
            }
        }
    }

    /**
     * Draws the fixed value axis and cursor: a white strip behind the labels, labels every 40
     * units, the vertical cursor line with arrowheads at both ends, a theme-colored dot in the top
     * band, and the time-change icon.
     */
    private void drawAxis(Canvas canvas) {
        this.fillPaint.reset();
        this.fillPaint.setAntiAlias(true);
        this.fillPaint.setColor(-1);
        this.fillPaint.setAlpha(255);
        canvas.drawRect(this.obtainRect(0, this.chartTop, this.axisWidth,
                this.viewHeight), this.fillPaint);
        float startY = this.chartTop + this.topBandHeight;
        float stopY = this.viewHeight - this.chartBottomOffset;
        int max = this.maxValue;
        // Label i sits index rows above stopY, matching the grid lines of drawTimeGrid. The label
        // for 0 is skipped.
        float step = (stopY - startY) / (max / 40);
        float endX = this.axisWidth - this.axisLabelMargin;
        int index = 0;

        for (int i = 0; i <= max; i += 40) {
            if (i != 0) {
                String text = "" + i;
                this.axisLabelPaint.getTextBounds(text, 0, text.length(), this.obtainRect(0, 0, 0, 0));
                canvas.drawText(text, endX - (this.tempRect.right - this.tempRect.left),
                        stopY - index * step + (this.tempRect.bottom - this.tempRect.top) / 2,
                        this.axisTextPaint);
            }

            ++index;
        }

        // Cursor x in view coordinates. drawCursor places its time label from the same position.
        float cursorX = (int) (this.viewWidth * this.cursorPosRatio);
        this.fillPaint.reset();
        this.fillPaint.setAntiAlias(true);
        this.fillPaint.setColor(-16777216);
        this.fillPaint.setAlpha(255);
        canvas.drawRect(this.obtainRectF(cursorX - this.linePixels, (float) this.chartTop,
                this.linePixels + cursorX, (float) (this.viewHeight - this.chartBottomOffset)), this.fillPaint);
        this.arrowPath.reset();
        this.arrowPath.moveTo(cursorX - this.arrowWidth / 2, this.chartTop - this.arrowHeight);
        this.arrowPath.lineTo(this.arrowWidth / 2 + cursorX, this.chartTop - this.arrowHeight);
        this.arrowPath.lineTo(cursorX, this.chartTop);
        this.arrowPath.lineTo(cursorX - this.arrowWidth / 2, this.chartTop - this.arrowHeight);
        this.arrowPath.close();
        canvas.drawPath(this.arrowPath, this.fillPaint);
        this.arrowPath.reset();
        this.arrowPath.moveTo(cursorX, this.viewHeight - this.chartBottomOffset);
        this.arrowPath.lineTo(this.arrowWidth / 2 + cursorX, this.viewHeight - this.chartBottomOffset + this.arrowHeight);
        this.arrowPath.lineTo(cursorX - this.arrowWidth / 2, this.viewHeight - this.chartBottomOffset + this.arrowHeight);
        this.arrowPath.lineTo(cursorX, this.viewHeight - this.chartBottomOffset);
        this.arrowPath.close();
        canvas.drawPath(this.arrowPath, this.fillPaint);
        this.fillPaint.reset();
        this.fillPaint.setAntiAlias(true);
        this.fillPaint.setColor(this.timeMarkerColor);
        this.fillPaint.setAlpha(255);
        canvas.drawCircle(cursorX, this.chartTop + this.topBandHeight / 2,
                (float) this.cursorDotRadius, this.fillPaint);
        // Same rectangle onTouchEvent uses to detect a press on this icon.
        canvas.drawBitmap(this.timeChangeIcon, null, this.obtainRect(this.timeIconInset,
                this.timeIconInset, this.timeIconInset + this.timeIconSize,
                this.timeIconSize + this.timeIconInset), this.bitmapPaint);
    }

    /**
     * Works out the time under the cursor, reports it through onTimeChanged and draws it next to
     * the cursor line.
     */
    private void drawCursor(Canvas canvas) {
        // The cursor sits viewWidth * (1 + cursorPosRatio) pixels into the shifted layer. One view
        // width equals scaleHours, so with scale 3 this is 5.34 h after viewStartTime, which
        // matches the span showTime subtracts. The drag offset is subtracted so the time follows
        // the finger live.
        this.visibleTime = (long) ((double) this.viewStartTime - this.scrollOffset * this.msPerPixel
                + (this.viewWidth + this.viewWidth * this.cursorPosRatio) * this.msPerPixel);
        if (this.listener != null) {
            this.listener.onTimeChanged(this.visibleTime);
        }

        String timeText = this.formatTime(this.visibleTime);
        float x = (int) (this.viewWidth * this.cursorPosRatio);
        this.currentTimePaint.getTextBounds(timeText, 0, timeText.length(), this.obtainRect(0, 0, 0, 0));
        canvas.drawText(timeText, x + (float) this.currentTimeGap,
                this.chartTop + this.topBandHeight / 2 + (this.tempRect.bottom - this.tempRect.top) / 2,
                this.currentTimePaint);
    }

    /**
     * Recomputes maxBasal and grows maxValue from the data, and reports whether either changed so
     * onDraw rebuilds the layers.
     */
    private boolean updateScale() {
        int count = basalHours.size();
        boolean changed = false;
        if (count > 0) {
            int basalMax = 0;
            for (BasalHour hour : basalHours) {
                // An hour's peak is its rate times its largest segment percent, which is at least
                // 100. A rate of 80 with a 150 % segment peaks at 120.
                int basalHeight = (int) ((float) hour.getRate()
                        * ((float) hour.getMaxPercent() / 100.0f));
                if (basalHeight > basalMax) {
                    basalMax = basalHeight;
                }
            }

            // maxBasal is replaced whenever it differs, so it can shrink. maxValue below only
            // grows.
            if (maxBasal != basalMax) {
                maxBasal = basalMax;
                changed = true;
            }
        }

        if (readings.size() > 0) {
            for (Reading reading : readings) {
                // Leaves 20 units of headroom above the reading and rounds up to a multiple of 40.
                // A reading of 310 gives 330 and then 360, while 300 gives exactly 320.
                int valueMax = reading.getValue() + 20;
                if (valueMax > maxValue) {
                    maxValue = valueMax;
                    if (valueMax % 40 != 0) {
                        maxValue = valueMax + (40 - valueMax % 40);
                    }

                    if (maxValue < 280) {
                        maxValue = 280;
                    }

                    changed = true;
                }
            }
        }

        if (secondaryReadings.size() > 0) {
            for (Reading secondaryReading : secondaryReadings) {
                int valueMax = secondaryReading.getValue() + 20;
                if (valueMax > maxValue) {
                    maxValue = valueMax;
                    if (valueMax % 40 != 0) {
                        maxValue = valueMax + (40 - valueMax % 40);
                    }

                    if (maxValue < 280) {
                        maxValue = 280;
                    }

                    changed = true;
                }
            }
        }

        return changed;
    }

    public long getVisTime() {
        return this.visibleTime;
    }

    /**
     * The cursor time text changes color at once. The dot color is used on the next drawAxis,
     * which runs when layers are rebuilt.
     */
    public void applyThemeColor() {
        this.timeMarkerColor = Color.parseColor(ThemeColors.getInstance(this.context).mainColor);
        this.accentColor = Color.parseColor(ThemeColors.getInstance(this.context).mainColor);
        this.currentTimePaint.setColor(this.accentColor);
        this.currentTimePaint.setAlpha(255);
    }

    public void showCurrentTime() {
        this.showTime(System.currentTimeMillis());
    }

    /**
     * Rebuilds the cached layers when needed and composes them. The wide grid and data layers are
     * drawn one view width to the left, plus the drag offset, so their middle third is visible.
     * The header, axis and cursor layers are fixed on top.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // During a drag, data is not refetched and no layer but the cursor is redrawn.
        if (!this.touching) {
            // New data is sorted before use because drawChart's basal walk and the bolus labels
            // assume time order.
            if (this.listener != null && this.listener.fillData(this.lastUpdateTime, this.basalHours, this.readings, this.secondaryReadings, this.bolusEntries)) {
                Collections.sort(this.basalHours, basalHourComparator);
                Collections.sort(this.readings, readingComparator);
                Collections.sort(this.secondaryReadings, readingComparator);
                Collections.sort(this.bolusEntries, bolusComparator);
                this.dataChanged = this.updateScale();
            }

            // Layers are rebuilt on a size change, new scale-affecting data, or a scale change.
            // Otherwise only the grid and chart layers are repainted on each draw.
            if (this.getWidth() != this.viewWidth || this.getHeight() != this.viewHeight || this.dataChanged || this.scaleChanged) {
                this.viewWidth = this.getWidth();
                this.viewHeight = this.getHeight();
                // Integer milliseconds per layer pixel: scaleHours * 3 hours across three view
                // widths. With scale 3 and width 1080 this is 10800000 / 1080 = 10000.
                this.msPerPixel = this.scaleHours * 3 * 3600000 / (this.viewWidth * 3);
                // Ticks every 15, 30, 60 or 120 minutes for scales 3, 6, 12 and 24. The pixel step
                // for width 1080 is 90, 90, 90 and 180.
                int scale = this.scaleHours;
                if (scale != 3) {
                    if (scale != 6) {
                        if (scale != 12) {
                            if (scale == 24) {
                                this.gridIntervalMs = 7200000;
                                this.gridStepPixels = 3600000 / this.msPerPixel * 2;
                            }
                        } else {
                            this.gridIntervalMs = 3600000;
                            this.gridStepPixels = 3600000 / this.msPerPixel;
                        }
                    } else {
                        this.gridIntervalMs = 1800000;
                        this.gridStepPixels = 3600000 / this.msPerPixel / 2;
                    }
                } else {
                    this.gridIntervalMs = 900000;
                    this.gridStepPixels = 3600000 / this.msPerPixel / 4;
                }

                // After a scale change, the view is moved so the time that was under the cursor
                // stays there.
                if (this.scaleChanged) {
                    this.showTime(this.visibleTime);
                }

                // Old bitmaps are recycled before new ones are made at the current size.
                this.gridCanvas = null;
                if (this.gridBitmap != null) {
                    this.gridBitmap.recycle();
                    this.gridBitmap = null;
                }

                this.gridBitmap = Bitmap.createBitmap(this.viewWidth * 3, this.viewHeight, Bitmap.Config.ARGB_4444);
                this.gridCanvas = new Canvas(this.gridBitmap);
                this.headerCanvas = null;
                if (this.headerBitmap != null) {
                    this.headerBitmap.recycle();
                    this.headerBitmap = null;
                }

                this.headerBitmap = Bitmap.createBitmap(this.viewWidth, this.viewHeight, Bitmap.Config.ARGB_4444);
                this.headerCanvas = new Canvas(this.headerBitmap);
                this.basalCanvas = null;
                if (this.basalBitmap != null) {
                    this.basalBitmap.recycle();
                    this.basalBitmap = null;
                }

                this.basalBitmap = Bitmap.createBitmap(this.viewWidth * 3, this.viewHeight, Bitmap.Config.ARGB_4444);
                this.basalCanvas = new Canvas(this.basalBitmap);
                this.axisCanvas = null;
                if (this.axisBitmap != null) {
                    this.axisBitmap.recycle();
                    this.axisBitmap = null;
                }

                this.axisBitmap = Bitmap.createBitmap(this.viewWidth, this.viewHeight, Bitmap.Config.ARGB_4444);
                this.axisCanvas = new Canvas(this.axisBitmap);
                this.cursorCanvas = null;
                if (this.cursorBitmap != null) {
                    this.cursorBitmap.recycle();
                    this.cursorBitmap = null;
                }

                this.cursorBitmap = Bitmap.createBitmap(this.viewWidth, this.viewHeight, Bitmap.Config.ARGB_4444);
                this.cursorCanvas = new Canvas(this.cursorBitmap);
                // Header and axis depend only on size and scale, so they are drawn here and not on
                // every frame.
                this.headerBitmap.eraseColor(0);
                this.drawHeader(this.headerCanvas);
                this.axisBitmap.eraseColor(0);
                this.drawAxis(this.axisCanvas);
                this.dataChanged = false;
                this.scaleChanged = false;
            }

            this.gridBitmap.eraseColor(0);
            this.drawTimeGrid(this.gridCanvas);
            this.basalBitmap.eraseColor(0);
            this.drawChart(this.basalCanvas);
        }

        // The cursor layer is redrawn on every frame, even during a drag, so the time label
        // follows the finger.
        this.cursorBitmap.eraseColor(0);
        this.drawCursor(this.cursorCanvas);
        // The wide layers stay put while the gesture started on the time icon.
        canvas.drawBitmap(this.gridBitmap, -this.viewWidth + (this.touchOnTimeIcon ? 0.0F : this.scrollOffset), 0.0F, this.bitmapPaint);
        canvas.drawBitmap(this.headerBitmap, 0.0F, 0.0F, this.bitmapPaint);
        canvas.drawBitmap(this.basalBitmap, -this.viewWidth + (this.touchOnTimeIcon ? 0.0F : this.scrollOffset), 0.0F, this.bitmapPaint);
        canvas.drawBitmap(this.axisBitmap, 0.0F, 0.0F, this.bitmapPaint);
        canvas.drawBitmap(this.cursorBitmap, 0.0F, 0.0F, this.bitmapPaint);
    }

    /**
     * Handles drags that scroll through time, taps that select items, and presses on the time
     * icon. Every event is consumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            this.touchDownX = event.getX(0);
            this.tapDownX = this.touchDownX;
            this.tapDownY = event.getY(0);
            this.tapPending = true;
            // Whether the press started on the time icon decides if this gesture scrolls.
            this.touchBounds = new Rect(this.timeIconInset, this.timeIconInset,
                    this.timeIconInset + this.timeIconSize, this.timeIconSize + this.timeIconInset);
            this.touchOnTimeIcon = this.touchBounds.contains((int) event.getX(0), (int) event.getY(0));
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            this.touching = true;
            this.scrollOffset = event.getX(0) - this.touchDownX;
            // Moving more than 10 px in either direction turns a tap into a drag; until then moves
            // do not redraw.
            if (this.tapPending && (Math.abs(event.getX(0) - this.tapDownX) > 10.0F || Math.abs(event.getY(0) - this.tapDownY) > 10.0F)) {
                this.tapPending = false;
            }

            scroll:
            {
                // Only real drags away from the time icon can run into a range limit.
                if (!this.touchOnTimeIcon && !this.tapPending) {
                    long start = this.viewStartTime;
                    float offset = this.scrollOffset;
                    int perPixel = this.msPerPixel;
                    // dragged past either end: snap to that end and redraw the layers
                    clamp:
                    {
                        long target;
                        // The drag would pass maxViewStart. The view snaps there and the layers
                        // are redrawn for it, and touchDownX is reset so the offset counts from
                        // the finger's current spot. If the view is already at the limit, only the
                        // offset is cleared.
                        if (start - perPixel * offset > this.maxViewStart) {
                            if (start == this.maxViewStart) {
                                break clamp;
                            }
                            this.touchDownX = event.getX(0);
                            target = this.maxViewStart;
                        } else {
                            if (!(start - offset * perPixel < this.minViewStart)) {
                                break scroll;
                            }
                            if (start == this.minViewStart) {
                                break clamp;
                            }
                            this.touchDownX = event.getX(0);
                            target = this.minViewStart;
                        }

                        this.viewStartTime = target;
                        this.gridBitmap.eraseColor(0);
                        this.drawTimeGrid(this.gridCanvas);
                        this.headerBitmap.eraseColor(0);
                        this.drawHeader(this.headerCanvas);
                        this.basalBitmap.eraseColor(0);
                        this.drawChart(this.basalCanvas);
                        this.axisBitmap.eraseColor(0);
                        this.drawAxis(this.axisCanvas);
                    }

                    // Reached after a clamp: the layers now show the limit, so no extra offset is
                    // applied.
                    this.scrollOffset = 0.0F;
                }
            }

            // Moves during a pending tap only update state; the screen changes only once the touch
            // is a drag.
            if (!this.tapPending) {
                this.invalidate();
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            this.touching = false;
            // The icon click fires only if the release is also inside the icon bounds.
            if (this.touchOnTimeIcon) {
                this.touchOnTimeIcon = this.touchBounds.contains((int) event.getX(0), (int) event.getY());
            }

            if (this.touchOnTimeIcon) {
                if (this.listener != null) {
                    this.listener.onTimeIconClick();
                }
            } else if (this.scrollOffset != 0.0F) {
                // Commits the drag: each view pixel moved equals msPerPixel milliseconds, and the
                // result is clamped to the allowed range. Dragging 100 px right at 10000 ms per
                // pixel moves the view 1000000 ms earlier.
                long start = (long) (this.viewStartTime - this.scrollOffset * this.msPerPixel);
                this.viewStartTime = start;
                if (start <= this.maxViewStart) {
                    if (start < this.minViewStart) {
                        this.viewStartTime = this.minViewStart;
                    }
                } else {
                    this.viewStartTime = this.maxViewStart;
                }
            }

            // Posting refreshTask redraws at once with touching cleared, which rebuilds the layers
            // from the new start and runs any pending tap's hit test.
            this.touchDownX = 0.0F;
            this.scrollOffset = 0.0F;
            this.removeCallbacks(this.refreshTask);
            this.post(this.refreshTask);
        }

        return true;
    }

    /**
     * Moves the view so the given time sits under the cursor, limited to the last seven days up to
     * now, and triggers an immediate redraw and refresh cycle.
     */
    public void showTime(long time) {
        this.visibleTime = time;
        long now = System.currentTimeMillis();
        this.lastUpdateTime = now;
        // Same span as in refreshTask: one view width of hours plus the cursor's share of the
        // next, 5.34 h at scale 3.
        long span = (long) (this.scaleHours * 3600000 + this.scaleHours * 3600000 * this.cursorPosRatio);
        this.viewStartTime = time - span;
        this.maxViewStart = now - span;
        this.minViewStart = now - 604800000L;
        // A time later than now is pulled back so now sits under the cursor. A time older than
        // seven days is moved to the oldest allowed start.
        if (this.viewStartTime > this.maxViewStart) {
            this.viewStartTime = this.maxViewStart;
        } else if (this.viewStartTime < this.minViewStart) {
            this.viewStartTime = this.minViewStart;
        }

        this.removeCallbacks(this.refreshTask);
        this.post(this.refreshTask);
    }

    /**
     * Takes effect on the next draw, which recomputes spacing, rebuilds the layers and keeps
     * visibleTime under the cursor.
     */
    public void setGraphScale(int scaleHours) {
        this.scaleHours = scaleHours;
        this.scaleChanged = true;
        this.removeCallbacks(this.refreshTask);
        this.post(this.refreshTask);
    }

    /**
     * Only one listener is kept. Without one, no data is loaded and no events are reported.
     */
    public void setOnCGMGraphListener(GraphListener listener) {
        this.listener = listener;
    }

    /**
     * Common type for items that a tap can select and pass to onItemSelected.
     */
    public interface GraphItem {
    }

    /**
     * Supplies data and receives events. fillData is called from onDraw whenever no drag is in
     * progress.
     */
    public interface GraphListener {
        /**
         * Receives the selected item and its bounds in view coordinates.
         */
        void onItemSelected(RectF rect, GraphItem item);

        /**
         * Called when a touch both starts and ends on the time-change icon.
         */
        void onTimeIconClick();

        /**
         * Called on every draw with the time under the cursor.
         */
        void onTimeChanged(long time);

        // fills the lists with the data to show; returns true when it changed
        boolean fillData(long timestamp, ArrayList<BasalHour> basalHours,
                         ArrayList<Reading> readings, ArrayList<Reading> secondaryReadings,
                         ArrayList<Bolus> bolusEntries);
    }

    /**
     * A bolus marker. units holds hundredths, shown with two decimals. When extraTime is nonzero,
     * extraValue is printed as an extra label, and bolusComparator may order by extraTime.
     */
    public static class Bolus implements GraphItem {
        private long timestamp;
        private int units;
        private long extraTime;
        private int extraValue;

        public Bolus(long timestamp, int units) {
            this.timestamp = timestamp;
            this.units = units;
            this.extraTime = 0L;
            this.extraValue = 0;
        }

        public long getTimestamp() {
            return this.timestamp;
        }

        public int getUnits() {
            return this.units;
        }

        public long getExtraTime() {
            return this.extraTime;
        }

        /**
         * Equality compares the toString forms, which join the fields with no separator.
         */
        @Override
        public boolean equals(Object o) {
            return o == null ? false : this.toString().equals(o.toString());
        }

        public int getExtraValue() {
            return this.extraValue;
        }

        public void setExtraTime(long t) {
            this.extraTime = t;
        }

        public void setExtraValue(int v) {
            this.extraValue = v;
        }

        @Override
        public String toString() {
            return "" + this.timestamp + this.units + this.extraTime + this.extraValue;
        }
    }

    /**
     * A glucose reading. value sets the dot height and color. kind is part of equality but is not
     * used in drawing.
     */
    public static class Reading implements GraphItem {
        private long timestamp;
        private int kind;
        private int value;

        public Reading(long timestamp, int kind, int value) {
            this.timestamp = timestamp;
            this.kind = kind;
            this.value = value;
        }

        public long getTimestamp() {
            return this.timestamp;
        }

        public int getKind() {
            return this.kind;
        }

        public int getValue() {
            return this.value;
        }

        @Override
        public boolean equals(Object o) {
            return o == null ? false : this.toString().equals(o.toString());
        }

        @Override
        public String toString() {
            return "" + this.timestamp + this.kind + this.value;
        }
    }

    /**
     * One hour of basal data. rate is the hour's total, including any segments; drawChart divides
     * it back into a base rate and segment heights.
     */
    public static class BasalHour implements GraphItem {
        private long startTime;
        private int rate;
        private ArrayList<BasalSegment> segments;

        public BasalHour(long startTime, int rate, ArrayList<BasalSegment> segments) {
            this.startTime = startTime;
            this.rate = rate;
            this.segments = segments;
        }

        /**
         * Never below 100, so an hour without segments, or with only lower ones, peaks at its
         * plain rate.
         */
        public int getMaxPercent() {
            int max = 100;
            if (this.segments != null) {
                for (BasalSegment segment : this.segments) {
                    if (max < segment.getPercent()) {
                        max = segment.getPercent();
                    }
                }
            }

            return max;
        }

        public ArrayList<BasalSegment> getSegments() {
            return this.segments;
        }

        public long getStartTime() {
            return this.startTime;
        }

        public int getRate() {
            return this.rate;
        }

        @Override
        public boolean equals(Object o) {
            return o == null ? false : this.toString().equals(o.toString());
        }

        /**
         * Sorts the segment list in place before printing, so two hours holding the same segments
         * in different order compare equal.
         */
        @Override
        public String toString() {
            if (this.segments != null) {
                Collections.sort(this.segments, w_CGMRealtimeGraph.basalSegmentComparator);
            }
            return this.startTime + "" + this.rate + "" + (this.segments != null ? this.segments.toString() : "null");
        }

        /**
         * A part of a basal hour running at percent of the base rate. The default of 100 matches
         * how drawChart counts time not covered by any segment.
         */
        public static class BasalSegment {
            private long startTime = 0L;
            private long endTime = 0L;
            private int percent = 100;

            public long getEndTime() {
                return this.endTime;
            }

            public long getStartTime() {
                return this.startTime;
            }

            public int getPercent() {
                return this.percent;
            }

            public void setEndTime(long t) {
                this.endTime = t;
            }

            @Override
            public boolean equals(Object o) {
                return o == null ? false : this.toString().equals(o.toString());
            }

            public void setStartTime(long t) {
                this.startTime = t;
            }

            public void setPercent(int p) {
                this.percent = p;
            }

            @Override
            public String toString() {
                return "" + this.startTime + this.endTime + this.percent;
            }
        }
    }
}
