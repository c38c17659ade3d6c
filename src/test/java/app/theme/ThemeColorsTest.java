package app.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.Color;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import util.PrefsHelper;

@RunWith(RobolectricTestRunner.class)
public class ThemeColorsTest {

    /** As ThemePage saves a theme and then reloads the colours. */
    @Test
    public void loadTakesTheSavedThemeAndEveryColourParses() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ThemeColors colors = ThemeColors.getInstance(context);
        Set<String> mains = new HashSet<>();
        for (int index = 0; index < 6; index++) {
            PrefsHelper.getInstance(context).put("PREF_KEY_THEME_INDEX", index);
            colors.load();
            mains.add(colors.mainColor);
            for (Field field : ThemeColors.class.getFields()) {
                if (field.getType() == String.class) {
                    Color.parseColor((String) field.get(colors));
                }
            }
        }
        assertEquals(6, mains.size());

        PrefsHelper.getInstance(context).put("PREF_KEY_THEME_INDEX", 0);
        colors.load();
        assertEquals("#00A0E9", colors.mainColor);
    }

    @Test
    public void bitmapsAreLookedUpByDrawableName() {
        ThemeColors colors = ThemeColors.getInstance(RuntimeEnvironment.getApplication());
        assertNotNull(colors.getBitmap("icon_radio_on"));
        assertNotNull(colors.getBitmap("review_menu_01"));
        assertNull(colors.getBitmap("no_such_drawable"));
    }
}
