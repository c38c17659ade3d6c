/*
 * Lets the user pick one of three fixed options with buttons labelled 12, 30 and 60, each followed
 * by the str_097 string, and shows a label for the chosen index. Clicks map the button ids to
 * indexes 0, 1 and 2. setValue stores the index and calls updateDisplay, which writes the value
 * text and marks only the matching button selected. setStringViewArray supplies the labels looked
 * up by that index; with no labels the value text shows "12". initView reads the title and unit
 * from styled attributes.
 */
package com.lormenix.anydana.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lormenix.anydana.chain.R;
import com.lormenix.anydana.ResourceIds;

import java.util.ArrayList;

import app.theme.GlucoseUtils;

public class PopupButtonController extends FrameLayout implements View.OnClickListener {
    /**
    * Application/module context.
    */
    private Context context = null;

    /**
    * UI controls
    */
    private TextView titleText = null;
    /**
     * Found through findViewById in initView; every setter assumes initView has already run.
     */
    private TextView valueText = null;
    private TextView valueUnitText = null;
    private TextView button12sec = null;
    private TextView button30sec = null;
    private TextView button60sec = null;

    /**
     * Labels indexed by value; the code keeps this list non-null so updateDisplay can always call
     * size().
     */
    private ArrayList<String> valueLabels   = new ArrayList<String>();
    /**
     * Index of the selected option, 0 to 2 for the three buttons; starting at 0 makes the first
     * updateDisplay select the 12 button.
     */
    private int value                       = 0;

    /**
    * Inflates the layout and applies the XML attributes.
    */
    public void initView(Context context, AttributeSet attrs) {
        // Initialize needed variables
        this.context = context;

        // Instantiate view
        addView(inflate(context, R.layout.widget_popup_button, null), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        // Initialize controls
        titleText = (TextView) findViewById(R.id.txt_title);
        // These lookups use this frame's own findViewById, which searches the child just inflated
        // and added.
        valueText = (TextView) findViewById(R.id.txt_value);
        valueUnitText = (TextView) findViewById(R.id.txt_value_unit);
        button12sec = (TextView) findViewById(R.id.btn_12sec);
        button30sec = (TextView) findViewById(R.id.btn_30sec);
        button60sec = (TextView) findViewById(R.id.btn_60sec);

        // Set default event handlers
        button12sec.setOnClickListener(this);
        button30sec.setOnClickListener(this);
        button60sec.setOnClickListener(this);

        // Retrieve any defined attributes and set defaults
        if (attrs != null) {
            // Read by position: index 0 holds the title and index 1 the unit.
            TypedArray typedArray = this.context.obtainStyledAttributes(attrs, ResourceIds.popupButtonControllerAttrs);
            if (typedArray != null) {
                setTitle(typedArray.getString(0));
                setValueUnit(typedArray.getString(1));
            }
        }

        // Turns off the click sound for this frame.
        setSoundEffectsEnabled(false);
        // Each label is a number, a space and then the str_097 string, so the first button reads
        // "12 " followed by that string.
        button12sec.setText("12 " + this.context.getString(R.string.str_097));
        button30sec.setText("30 " + this.context.getString(R.string.str_097));
        button60sec.setText("60 " + this.context.getString(R.string.str_097));
        // Runs before any labels exist, so the value text starts as "12" with the 12 button
        // selected.
        updateDisplay();
    }

    /**
    * Constructor.
    */
    public PopupButtonController(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Initialize view
        initView(context, attrs);
    }

    /**
    * Gets the item's value.
    */
    public int getValue() {
        return value;
    }

    /**
    * Event callback for click events.
    */
    @Override
    public void onClick(View view) {
        // One listener serves all three buttons, so the handler dispatches on view id and ignores
        // any other id.
        int id = view.getId();
        if (id == R.id.btn_12sec) {
            setValue(0);
        } else if (id == R.id.btn_30sec) {
            setValue(1);
        } else if (id == R.id.btn_60sec) {
            setValue(2);
        }
    }

    /**
    * Accepts a value change listener; the listener is not used.
    */
    public void setOnValueChangeListener(ValueChangeListener listener) {}

    /**
    * Sets a list of values for the control.
    */
    public void setStringViewArray(ArrayList<String> strings) {
        valueLabels = strings;

        // A null list is replaced by an empty one, keeping valueLabels non-null.
        if (valueLabels == null) valueLabels = new ArrayList<String>();
        if (valueLabels.size() > 0) {
            // Re-applies the current index so the new label shows at once; for example, with value
            // 1 and labels A, B, C the text becomes B.
            setValue(value);
        }
    }

    /**
    * Sets the color for the UI controls.
    */
    public void setTheme(int color) {
        titleText.setTextColor(color);
        // Each button gets a selectable background built from bg_main_roundbox with a fixed color
        // and the theme color.
        GlucoseUtils.setSelectableBackground(button12sec, R.drawable.bg_main_roundbox, Color.parseColor("#FFBAC1CD"), color);
        GlucoseUtils.setSelectableBackground(button30sec, R.drawable.bg_main_roundbox, Color.parseColor("#FFBAC1CD"), color);
        GlucoseUtils.setSelectableBackground(button60sec, R.drawable.bg_main_roundbox, Color.parseColor("#FFBAC1CD"), color);
    }

    /**
    * Sets the item's title text.
    */
    public void setTitle(int resId) {
        titleText.setText(resId);
    }

    public void setTitle(String title) {
        titleText.setText(title);
    }

	/**
	* Sets the value for the control.
	*/
    public void setValue(int vals) {
        // Stored as given before redrawing; when labels are set, updateDisplay reads valueLabels
        // at this index, so it must fall within the list.
        value = vals;
        updateDisplay();
    }

	/**
	* Sets the units for the value of the control.
	*/
    public void setValueUnit(int resId) {
        valueUnitText.setText(resId);
    }

    public void setValueUnit(String unit) {
        valueUnitText.setText(unit);
    }

    /**
    * Updates display.
    */
    private void updateDisplay() {
        if (valueLabels.size() > 0) {
            // When labels are set, the label at the selected index replaces the number.
            valueText.setText(valueLabels.get(value));
        } else {
            // With no labels the text is fixed and does not follow value.
            valueText.setText("12");
        }

        // Values 0, 1 and 2 each mark exactly one button selected; any other value leaves the
        // button selection as it was.
        switch (value) {
            case 0:
                button12sec.setSelected(true);
                button30sec.setSelected(false);
                button60sec.setSelected(false);
                break;
            case 1:
                button12sec.setSelected(false);
                button30sec.setSelected(true);
                button60sec.setSelected(false);
                break;
            case 2:
                button12sec.setSelected(false);
                button30sec.setSelected(false);
                button60sec.setSelected(true);
                break;
        }
    }

    /**
    * Interface definitions for frequently used callback functions.
    */
    public interface ValueChangeListener {}

}
