/*
 * Static, stateless helpers: locale queries on the app's resources, a pump-name check against one
 * pattern, and decimal rounding.
 */
package app.theme;

import android.content.Context;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Language, number and device-name helpers.
 */
public class LocaleUtil {

    /**
     * A pump name: 3 letters, 5 digits and 2 letters.
     */
    private static final Pattern DEVICE_NAME = Pattern.compile("^[a-zA-Z]{3}[0-9]{5}[a-zA-Z]{2}$");

    /**
     * The language code of the app's current locale, for example "fr".
     */
    public static String getLanguage(Context context) {
        // Only the first, highest-priority locale of the configuration is read, here and in
        // isCurrentLocale.
        return context.getResources().getConfiguration().getLocales().get(0).getLanguage();
    }

    /**
     * True while the app's locale is the device's default locale.
     */
    public static boolean isCurrentLocale(Context context) {
        return context.getResources().getConfiguration().getLocales().get(0).equals(Locale.getDefault());
    }

    /**
     * Whether an advertised name is a pump's. An 8-character name counts with "00" after its
     * first three characters, as the connect page stores it; only the first 10 characters are
     * matched, as for bonded pumps.
     */
    public static boolean isDeviceName(String name) {
        if (name == null) return false;
        // Trace: "ABC123XY" has 8 characters and becomes "ABC00123XY", which matches. A
        // 9-character name is neither padded nor cut, so it cannot match the 10-character pattern.
        if (name.length() == 8) name = name.substring(0, 3) + "00" + name.substring(3);
        // Anything after the tenth character is ignored, so "ABC12345XY-1" is checked as
        // "ABC12345XY".
        if (name.length() > 10) name = name.substring(0, 10);
        return DEVICE_NAME.matcher(name).matches();
    }

    /**
     * Rounds half up to the given number of decimal places, for example 1.25 to 1.3 with 1.
     */
    public static double round(double value, int places) {
        // BigDecimal.valueOf goes through Double.toString, so 2.345 rounds from its decimal digits
        // to 2.35 rather than from its binary value. HALF_UP rounds away from zero, so -1.25 gives
        // -1.3.
        return BigDecimal.valueOf(value).setScale(places, RoundingMode.HALF_UP).doubleValue();
    }
}
