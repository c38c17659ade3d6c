/*
 * Builds lists of menu entries, each a MenuItem2 given an English label, a name string, two string
 * resource ids, a boolean and an identifier key. buildQuickMenu reads two preferences to decide
 * whether the entry from createCgmsMenuItem goes first, then appends 22 fixed entries keyed
 * QUICK_MENU_01 to QUICK_MENU_22; buildMainMenu returns six fixed entries. Both build a new list
 * on every call and return null if anything inside throws, so callers own the list and must handle
 * null.
 */
package app.theme;

import android.content.Context;

import com.lormenix.anydana.chain.R;

import java.util.ArrayList;

import menu.MenuItem2;
import util.PrefsHelper;

public class MenuBuilder {

    /**
     * Called from buildQuickMenu; like the quick-menu entries it passes true, and its key
     * CGMS_MONITOR differs from the QUICK_MENU_ keys.
     */
    public static MenuItem2 createCgmsMenuItem() {
        return new MenuItem2(
                "CGMS Monitor",
                "icon_cgms_monitor",
                R.string.str_268,
                R.string.str_229,
                true,
                "CGMS_MONITOR"
        );
    }

    // 빠른 메뉴 구성
    public static ArrayList<MenuItem2> buildQuickMenu(Context ctx) {
        // A failure anywhere, including a preference read, makes the method return null instead of
        // a partial list.
        try {
            ArrayList<MenuItem2> menuItemList = new ArrayList<>();

            // CGM이 설정되어 있을 때만 CGMS Monitor 추가 (최상단)
            boolean cgmUse = PrefsHelper.getInstance(ctx).getBoolean("PREF_KEY_CGM_POCTECH_USE");
            String cgmAddress = PrefsHelper.getInstance(ctx).getString("PREF_KEY_CGM_POCTECH_DEVICE_ADDRESS");
            // Both the flag and a stored device address are needed: a true flag with a null or
            // empty address leaves the entry out.
            boolean cgmConfigured = cgmUse && cgmAddress != null && !cgmAddress.equals("");
            // When added it sits at index 0, shifting every quick-menu entry down one, so the list
            // has 23 items instead of 22.
            if (cgmConfigured) {
                menuItemList.add(createCgmsMenuItem());
            }

            // The position of each entry depends on the CGMS check above, while its key,
            // QUICK_MENU_01 to QUICK_MENU_22, stays the same either way.
            menuItemList.add(new MenuItem2("Bolus Calculation",    "bolus_menu_02",      R.string.str_043, R.string.str_275, true, "QUICK_MENU_01"));
            menuItemList.add(new MenuItem2("Bolus Setting",        "bolus_menu_03",      R.string.str_044, R.string.str_045, true, "QUICK_MENU_02"));
            menuItemList.add(new MenuItem2("CIR/CF Setting",       "setting_circf",      R.string.str_046, R.string.str_047, true, "QUICK_MENU_03"));
            menuItemList.add(new MenuItem2("Bolus Rate Setting",   "setting_bolus_rate", R.string.str_048, R.string.str_049, true, "QUICK_MENU_04"));
            menuItemList.add(new MenuItem2("Review Bolus",         "review_menu_01",     R.string.str_050, R.string.str_051, true, "QUICK_MENU_05"));
            menuItemList.add(new MenuItem2("Review Bolus Average", "review_menu_02",     R.string.str_052, R.string.str_053, true, "QUICK_MENU_06"));
            menuItemList.add(new MenuItem2("Review Daily Total",   "review_menu_03",     R.string.str_054, R.string.str_055, true, "QUICK_MENU_07"));
            menuItemList.add(new MenuItem2("Review Refill",        "review_menu_04",     R.string.str_056, R.string.str_057, true, "QUICK_MENU_08"));
            menuItemList.add(new MenuItem2("Review Prime",         "review_menu_05",     R.string.str_058, R.string.str_059, true, "QUICK_MENU_09"));
            menuItemList.add(new MenuItem2("Review Carbohydrate",  "review_menu_06",     R.string.str_060, R.string.str_061, true, "QUICK_MENU_10"));
            menuItemList.add(new MenuItem2("Review Glucose",       "review_menu_07",     R.string.str_062, R.string.str_063, true, "QUICK_MENU_11"));
            menuItemList.add(new MenuItem2("Review Alarm Code",    "review_menu_08",     R.string.str_064, R.string.str_065, true, "QUICK_MENU_12"));
            menuItemList.add(new MenuItem2("Review Suspend",       "review_menu_09",     R.string.str_066, R.string.str_067, true, "QUICK_MENU_13"));
            menuItemList.add(new MenuItem2("Review Temporary Basal","review_menu_10",    R.string.str_068, R.string.str_069, true, "QUICK_MENU_14"));
            menuItemList.add(new MenuItem2("Review Basal",         "review_menu_11",     R.string.str_070, R.string.str_071, true, "QUICK_MENU_15"));
            menuItemList.add(new MenuItem2("Type A Select",        "menu_basal_01",      R.string.str_072, R.string.str_073, true, "QUICK_MENU_16"));
            menuItemList.add(new MenuItem2("Type B Select",        "menu_basal_02",      R.string.str_074, R.string.str_075, true, "QUICK_MENU_17"));
            menuItemList.add(new MenuItem2("Type C Select",        "menu_basal_03",      R.string.str_076, R.string.str_077, true, "QUICK_MENU_18"));
            menuItemList.add(new MenuItem2("Type D Select",        "menu_basal_04",      R.string.str_078, R.string.str_079, true, "QUICK_MENU_19"));
            menuItemList.add(new MenuItem2("Select Type Edit",     "setting_basal_rate", R.string.str_080, R.string.str_081, true, "QUICK_MENU_20"));
            menuItemList.add(new MenuItem2("Setting Time",         "setting_time",       R.string.str_082, R.string.str_083, true, "QUICK_MENU_21"));
            menuItemList.add(new MenuItem2("Setting User Option",  "setting_useroption", R.string.str_084, R.string.str_085, true, "QUICK_MENU_22"));

            return menuItemList;
        } catch (Exception e) {
            return null;
        }
    }

    // 메인 메뉴 구성
    public static ArrayList<MenuItem2> buildMainMenu() {
        // Needs no Context since it reads no preferences, and the list contents are the same on
        // every call.
        try {
            ArrayList<MenuItem2> menuItemList = new ArrayList<>();

            // Five of the six entries pass the same resource id in both string slots; only the
            // temporary basal entry uses two different ids.
            menuItemList.add(new MenuItem2("Bolus",           "menu_01",    R.string.str_014, R.string.str_014, false, "BOLUS"));
            menuItemList.add(new MenuItem2("Temporary Basal", "menu_02",    R.string.str_037, R.string.str_038, false, "TEMPORARY BASAL"));
            menuItemList.add(new MenuItem2("Suspend",         "menu_03",    R.string.str_017, R.string.str_017, false, "SUSPEND"));
            menuItemList.add(new MenuItem2("Review",          "menu_04",    R.string.str_039, R.string.str_039, false, "REVIEW"));
            menuItemList.add(new MenuItem2("Basal",           "menu_05",    R.string.str_015, R.string.str_015, false, "BASAL"));
            menuItemList.add(new MenuItem2("Disconnect",      "disconnect", R.string.str_042, R.string.str_042, false, "DISCONNECT"));

            return menuItemList;
        } catch (Exception e) {
            return null;
        }
    }
}
