/*
 * Checks that CustomSwitch tells its listener of a tap and of each set from code, even a repeated
 * one, and ignores taps once read-only.
 */
package com.lormenix.anydana.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** A tap toggles it; a set from code is told too (CgmSettingsView counts on that); read-only ignores taps. */
    @Test
    public void switchTellsItsListenerOfTapsAndSetsUnlessReadOnly() {
        CustomSwitch toggle = new CustomSwitch(context, null);
        List<Boolean> told = new ArrayList<>();
        toggle.setOnValueChangedListener(told::add);

        toggle.performClick();
        assertTrue(toggle.isChecked());
        toggle.setChecked(false, false);
        // The second identical set is told again, so told ends as true from the tap followed by
        // one false per set.
        toggle.setChecked(false, false);
        toggle.setReadOnly(true);
        toggle.performClick();

        assertFalse(toggle.isChecked());
        assertEquals(List.of(true, false, false), told);
    }
}
