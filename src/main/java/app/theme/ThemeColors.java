/*
 * Holds one shared set of colour strings that screens read directly as public fields. getInstance
 * builds it on first use, and load fills every field from the stored theme index. The main colour
 * comes from the table, and the other shades are blends of it with white or black through blend.
 * Callers must call load again after the index changes, because the fields are plain strings set
 * at load time. getBitmap is a separate lookup of a drawable by name.
 */
package app.theme;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import util.BitmapUtils;
import util.PrefsHelper;

/**
 * The colours of the theme chosen on the theme page (PREF_KEY_THEME_INDEX, 0..5 in the order of
 * AppResources.ThemeColor). One instance is shared; load() reads the preference again after it
 * changes. Every colour is a "#RRGGBB" string for Color.parseColor.
 */
public class ThemeColors {

    /**
     * Main colour of each theme, in the order of AppResources.ThemeColor.
     */
    private static final String[] MAIN_COLORS = {"#00A0E9", "#00B4C8", "#4CB848", "#E6B800", "#F08300", "#E9558F"};

    /**
     * Created on the first getInstance call and kept from then on; later calls ignore their
     * context argument.
     */
    private static ThemeColors instance = null;

    /**
     * The application context, so the shared instance keeps no activity alive.
     */
    private Context context = null;

    /** Title, buttons, backgrounds and emphasised text. */
    public String mainColor;
    /** Second, lighter shade: the fill of the menu tiles' icon circle. */
    public String secondaryColor;
    /** Darker shade: the outline of the menu tiles. */
    public String strokeColor;
    /** Light tint behind the selected row of a popup. */
    public String selectedColor;
    /** Secondary text (subtitles, labels). */
    public String subTextColor = "#8C8C8C";
    /** Text on buttons laid over the theme colour. */
    public String buttonTextColor = "#FFFFFF";
    /** The bubble that shows the running bolus value, and its text. */
    public String valueBackgroundColor;
    public String valueTextColor;

    /** Icon circle stroke (Start), icon fill (End) and tile outline (Stroke) of the four basal tiles. */
    public String dayFirstStart, dayFirstEnd, dayFirstStroke;
    public String daySecondStart, daySecondEnd, daySecondStroke;
    public String nightFirstStart, nightFirstEnd, nightFirstStroke;
    public String nightSecondStart, nightSecondEnd, nightSecondStroke;

    private ThemeColors(Context context) {
        this.context = context.getApplicationContext();
        load();
    }

    public static ThemeColors getInstance(Context context) {
        if (instance == null) {
            instance = new ThemeColors(context);
        }
        return instance;
    }

    /**
     * Reads the chosen theme from the preferences and sets every colour from it. An index outside
     * 0..5 gives the first theme.
     */
    public void load() {
        // Without a stored index, the first theme is used.
        int index = PrefsHelper.getInstance(context).getIntWithDefault("PREF_KEY_THEME_INDEX", 0);
        if (index < 0 || index >= MAIN_COLORS.length) {
            index = 0;
        }

        mainColor = MAIN_COLORS[index];
        // Only the int form is blended. subTextColor and buttonTextColor are never touched here,
        // so they stay fixed whatever the theme.
        int main = Color.parseColor(mainColor);
        secondaryColor = blend(main, Color.WHITE, 0.6f);
        strokeColor = blend(main, Color.BLACK, 0.8f);
        selectedColor = blend(main, Color.WHITE, 0.15f);
        // The value bubble shares the selected tint and the main colour, so it follows the theme.
        valueBackgroundColor = selectedColor;
        valueTextColor = mainColor;

        // Day tiles use the main colour and white blends; night tiles use the dark stroke shade
        // and black blends.
        dayFirstStart = mainColor;
        dayFirstEnd = blend(main, Color.WHITE, 0.3f);
        dayFirstStroke = mainColor;
        daySecondStart = mainColor;
        daySecondEnd = secondaryColor;
        daySecondStroke = mainColor;
        nightFirstStart = strokeColor;
        nightFirstEnd = blend(main, Color.BLACK, 0.6f);
        nightFirstStroke = strokeColor;
        nightSecondStart = strokeColor;
        nightSecondEnd = blend(main, Color.BLACK, 0.4f);
        nightSecondStroke = strokeColor;
    }

    /**
     * The drawable of that name as a bitmap, or null when there is none.
     */
    public Bitmap getBitmap(String name) {
        // getIdentifier returns 0 when this package has no drawable of that name, so an unknown
        // name gives null without a decode attempt.
        int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        if (id == 0) {
            return null;
        }
        return BitmapFactory.decodeResource(context.getResources(), id);
    }

    private static String blend(int color, int with, float amount) {
        // Masking with 0xFFFFFF drops the alpha byte, and %06X pads to six upper-case hex digits,
        // so 0xFF0000FF becomes "#0000FF", the form parseColor expects.
        return String.format("#%06X", BitmapUtils.blendColors(color, with, amount) & 0xFFFFFF);
    }
}
