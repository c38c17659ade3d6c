/*
 * Static helpers for glucose values, hex conversion, drawables and dialog theming. Glucose
 * integers are treated as hundredths of the displayed unit: formatGlucose divides by 100, and
 * roundToHundreds and averageRounded drop the last two digits. The mg/dL and mmol/L converters
 * work on plain values instead. Other helpers choose icons from thresholds, build pump clock
 * requests and events, and tint backgrounds and picker dialogs with ThemeColors.
 */
package app.theme;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.view.View;

import com.lormenix.anydana.chain.R;

import java.util.Calendar;

import codec.tags.TaggedCodec;

import com.android.datetimepicker.date.DatePickerDialog;
import com.android.datetimepicker.time.TimePickerDialog;

import pump.packet.ClockExtPacket;
import pump.packet.ClockPacket;

import control.BolusDeliveryStatus;

import util.BitmapUtils;
import util.DrawableUtils;

import com.lormenix.danar.util.PumpManager;

/**
 * Defines utility functions used in the app <br>
 */
public class GlucoseUtils {

    /**
     * Reads a signed byte as 0 to 255, so (byte) 0xF0, which is -16, gives 240.
     */
    public static int toUnsignedInt(byte x) {
        return ((int) x) & 0xff;
    }

    /**
     * Integer mean that truncates toward zero, so {10, 11} gives 10. An empty array throws
     * ArithmeticException from the division, and a sum beyond Integer.MAX_VALUE wraps.
     */
    public static int average (int[] values) {
        int avg = 0;
        for(int i = 0; i < values.length; i++)
            avg += values[i];
        avg = (avg / values.length);
        return  avg;
    }

    /**
     * With removeTail set, the last two digits of the mean are dropped, so 12345 becomes 12300.
     */
    public static int averageRounded (int[] values, boolean removeTail) {
        int avg = average(values);
        return removeTail ? avg - avg%100 : avg;
    }

    public static int[] filledArray(int length, int value) {
        int[] array = new int[length];
        for(int i = 0; i < length; i++)
            array[i] = value;
        return array;
    }

    private final static char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();
    /**
     * Upper-case hex, two characters per byte, high nibble first, so {0x0A, 0xFF} gives 0AFF.
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_CHARS[v >>> 4];
            hexChars[j * 2 + 1] = HEX_CHARS[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * True only for exactly 3000000.
     */
    public static boolean isDefaultValue(int value) {
        return 3000000 == value;
    }

    /**
     * Only values above 1000 are cut down to the hundred below, so 1234 becomes 1200 while 950
     * stays 950.
     */
    public static int roundToHundreds(int value) {
        if(value > 1000 && value % 100 > 0)
            value = value - (value % 100);
        return value;
    }

    /**
     * Whole hundreds print without decimals, so 1200 gives 12. Other values get one decimal,
     * truncated by floor: 1234 gives 12.3 and 1299 gives 12.9. String.format uses the default
     * locale, so the decimal separator may be a comma.
     */
    public static String formatGlucose(int value) {
        if (value % 100 > 0)
            return String.format("%.1f", Math.floor((float)value / 100.0f * 10.0f) / 10.0);
        return String.format("%d", value / 100);
    }

    /**
     * Applies roundToHundreds first, so 1234 shows as 12 while 950 still shows as 9.5.
     */
    public static String formatRoundedGlucose(int value) {
        return formatGlucose(roundToHundreds(value));
    }

    /**
     * Uses Context.getDrawable from Lollipop on and the older Resources call before that. Any
     * failure, including a missing resource, prints the stack trace and returns null.
     */
    public static Drawable getDrawableCompat(Context context, int resId) {
        Drawable drawable = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                drawable = context.getDrawable(resId);
            else
                drawable = context.getResources().getDrawable(resId);

        } catch (Throwable e) {
            e.printStackTrace();
        }

        return drawable;
    }

    /**
     * Change in value per unit of time, so 100 at time 0 and 130 at time 10 gives 3.0. Equal times
     * return 0 rather than dividing by zero.
     */
    public static double slope(double v1, long t1, double v2, long t2) {
        if(t1 == t2 || v1 == v2)
            return 0;
        return (v2 - v1) / ((double)(t2 - t1));
    }

    /**
     * Thresholds are checked in rising order and the first upper bound that holds wins, so -2.5
     * maps to the low icon and 1.5 to the thanhigh icon. Values above 40.0, or NaN, return 0,
     * meaning no icon.
     */
    public static int glucoseLevelIcon(double value) {
        int icon = 0;

        if(value <= -3.5) icon = R.drawable.icon_cgms_val_level_verylow;
        else if(value <= -2.0) icon = R.drawable.icon_cgms_val_level_low;
        else if(value <= -1.0) icon = R.drawable.icon_cgms_val_level_thanlow;
        else if(value <= 1.0) icon = R.drawable.icon_cgms_val_level_normal;
        else if(value <= 2.0) icon = R.drawable.icon_cgms_val_level_thanhigh;
        else if(value <= 3.5) icon = R.drawable.icon_cgms_val_level_high;
        else if(value <= 40.0) icon = R.drawable.icon_cgms_val_level_veryhigh;

        return icon;
    }

    /**
     * A slope at or below -1 gives the down icon and one above 1 gives the up icon. Anything in
     * between returns 0, meaning no icon.
     */
    public static int trendIcon(double slope) {
        int icon = 0;
        if(slope <= -1) icon = R.drawable.icon_cgm_noti_down;
        else if(slope <= 1) icon = 0;
        else icon = R.drawable.icon_cgm_noti_up;
        return icon;
    }

    /**
     * Converts the hexadecimal string into byte representation
     * @param s - Hexadecimal string
     */
    public static byte[] hexToBytes(String s) {
        // Each pair of characters forms one byte, so "1A" gives 26. An odd length throws
        // StringIndexOutOfBoundsException when reading the last character.
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    /**
     * Divides by 18.0182 and rounds to one decimal, so 100 gives 5.5499... and then 5.5.
     */
    public static double mgdlToMmol(int mg) {
        double mmol = mg;
        mmol /= 18.0182;
        return Math.round(mmol * 10) / 10.0;
    }

    /**
     * Multiplies and rounds to the nearest integer, so 5.5 gives 99.1 and then 99. A round trip
     * starting from 100 therefore returns 99.
     */
    public static int mmolToMgdl(double mmol) {
        return (int) Math.round(mmol * 18.0182);
    }

    /**
     * Creates an event object <br>
     * @param event - The event type
     * @param value - The event value
     */
    public static BolusDeliveryStatus createEvent(Calendar date, int event, int value) {
        // Returns null for a null date, a negative value, or any event other than 6 or 7. Those
        // two events differ only in the third constructor argument.
        if(date == null)
            return null;
        BolusDeliveryStatus e = null;
        if(value < 0) return null;
        if (event == 6) e = new BolusDeliveryStatus(event, date, 71, value);
        else if (event == 7) e = new BolusDeliveryStatus(event, date, 67, value);
        return e;
    }

    /***
     * Returns the clock request matching the pump's protocol setting
     */
    public static TaggedCodec createClockRequest(Context context) {
        // Returns the extended clock packet when PumpManager reports the extended protocol and the
        // plain one otherwise, both typed as TaggedCodec.
        return PumpManager.getInstance(context).isExtendedProtocol() ? new ClockExtPacket() : new ClockPacket();
    }

    /**
     * Builds a two-state background from one shape resource. The normal copy is filled with color,
     * and the pressed copy with that color shifted by -51 through DrawableUtils.shiftColor. The
     * resource must be a GradientDrawable, or the cast throws.
     */
    public static void setPressableBackground(View view, int drawable, int color) {
        if (view == null)
            return;

        GradientDrawable img = (GradientDrawable)getDrawableCompat(view.getContext(), drawable);
        // mutate gives this copy its own state, so setColor does not recolor other drawables
        // loaded from the same resource.
        img.mutate();
        img.setColor(color);
        GradientDrawable pressedImg = (GradientDrawable)getDrawableCompat(view.getContext(), drawable);
        int pcolor = DrawableUtils.shiftColor(color, -51);
        pressedImg.mutate();
        pressedImg.setColor(pcolor);
        StateListDrawable stateList = new StateListDrawable();
        stateList.addState(new int[] { -android.R.attr.state_pressed }, img);
        stateList.addState(new int[] { android.R.attr.state_pressed }, pressedImg);
        view.setBackground(stateList);
    }

    /**
     * Built the same way as setPressableBackground, but keyed on the selected state and given an
     * explicit selected color. There is no null check here, so view must not be null.
     */
    public static void setSelectableBackground(View view, int drawable, int color, int selectedColor) {

        GradientDrawable img = (GradientDrawable)getDrawableCompat(view.getContext(), drawable);
        img.mutate();
        img.setColor(color);
        GradientDrawable selectedImg = (GradientDrawable)getDrawableCompat(view.getContext(), drawable);
        selectedImg.mutate();
        selectedImg.setColor(selectedColor);
        StateListDrawable stateList = new StateListDrawable();
        stateList.addState(new int[] { -android.R.attr.state_selected }, img);
        stateList.addState(new int[] { android.R.attr.state_selected }, selectedImg);
        view.setBackground(stateList);
    }

    /**
     * All three parsed colors come from the same mainColor string. The overlay is that color
     * blended with black at 0.2 by BitmapUtils.blendColors. Color.parseColor throws
     * IllegalArgumentException if mainColor is not a valid color string.
     */
    public static void applyDatePickerTheme(Context context, DatePickerDialog datePicker) {
        if(datePicker == null)
            return;
        ThemeColors themeColors = ThemeColors.getInstance(context);
        int primaryColor = Color.parseColor(themeColors.mainColor);
        int blackOverlayColor = BitmapUtils.blendColors(primaryColor, Color.BLACK, 0.2f);
        int calendarBackgroundColor = Color.parseColor(themeColors.mainColor);
        int selectedDateColor = Color.parseColor(themeColors.mainColor);

        datePicker.s(calendarBackgroundColor, blackOverlayColor);
        datePicker.r(blackOverlayColor, calendarBackgroundColor);
        datePicker.m(primaryColor, calendarBackgroundColor, primaryColor, primaryColor);
        datePicker.n(calendarBackgroundColor);

        datePicker.q(selectedDateColor, primaryColor, primaryColor);
        datePicker.t(selectedDateColor, primaryColor);
    }

    /**
     * Colors are derived the same way as in applyDatePickerTheme. 0xFFE3E9F3 is the only color not
     * taken from the theme.
     */
    public static void applyTimePickerTheme(Context context, TimePickerDialog timePicker) {
        if(timePicker == null)
            return;

        ThemeColors themeColors = ThemeColors.getInstance(context);
        int primaryColor = Color.parseColor(themeColors.mainColor);
        int blackOverlayColor = BitmapUtils.blendColors(primaryColor, Color.BLACK, 0.2f);
        int numbersColor = Color.parseColor(themeColors.mainColor);
        int selectedNumbersColor = Color.parseColor(themeColors.mainColor);

        timePicker.E(blackOverlayColor, numbersColor);

        timePicker.v(primaryColor, 0xFFE3E9F3, primaryColor, primaryColor);
        timePicker.w(numbersColor);

        timePicker.u(numbersColor, primaryColor, selectedNumbersColor);

        timePicker.x(numbersColor, selectedNumbersColor);
        timePicker.y(selectedNumbersColor, selectedNumbersColor);
        timePicker.z(selectedNumbersColor, primaryColor);
    }
}
