package com.lormenix.anydana.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.lormenix.anydana.chain.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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
        toggle.setChecked(false, false);
        toggle.setReadOnly(true);
        toggle.performClick();

        assertFalse(toggle.isChecked());
        assertEquals(List.of(true, false, false), told);
    }

    /** The row reads each attribute at its index of the styleable (title comes from appcompat). */
    @Test
    public void sliderRowReadsItsAttributesFromTheLayout() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.title, "Target glucose")
                .addAttribute(R.attr.format, "0.0")
                .addAttribute(R.attr.formatInc, "0.1")
                .addAttribute(R.attr.max, "300")
                .addAttribute(R.attr.min, "70")
                .addAttribute(R.attr.value, "150")
                .addAttribute(R.attr.isShowArrow, "false")
                .build();
        SettingItemSlider slider = new SettingItemSlider(context, attrs);

        assertEquals("Target glucose", ((TextView) slider.findViewById(R.id.txt_title)).getText().toString());
        assertEquals(150, slider.getValue());
        assertEquals("15.0", ((TextView) slider.findViewById(R.id.txt_subtitle)).getText().toString());
        assertEquals(View.GONE, slider.findViewById(R.id.img_arw).getVisibility());
        assertEquals(View.VISIBLE, slider.findViewById(R.id.lay_slider).getVisibility());
    }
}
