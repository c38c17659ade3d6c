package com.lormenix.anydana.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lormenix.anydana.chain.R;
import com.lormenix.anydana.ResourceIds;

import app.theme.GlucoseUtils;

import util.DrawableUtils;

/**
 * Settings row with a title and a switch. A tap anywhere on the row toggles the switch.
 */
public class EasyOptionItemTitleSwitch extends FrameLayout {
    /**
    * Application/module context.
    */
    private Context context = null;

    /**
    * Child controls
    */
    private TextView    titleText = null;
    private CustomSwitch     toggleSwitch = null;

    /**
    * Inflates the layout and applies the XML attributes.
    */
    public void initView(Context context, AttributeSet attrs) {
        // Initialize needed variables
        this.context = context;

        // Instantiate view
        View parentView = inflate(context, R.layout.widget_easy_option_item_title_switch, null);
        addView(parentView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        // Initialize child controls
        titleText = (TextView) parentView.findViewById(R.id.txt_title);
        toggleSwitch = (CustomSwitch) parentView.findViewById(R.id.switch_onoff);

        // Retrieve any defined attributes and set defaults
        if (attrs != null) {
            // The indexes are positions in ResourceIds.easyOptionItemTitleSwitchAttrs and must
            // follow its order.
            TypedArray typedArray = this.context.obtainStyledAttributes(attrs, ResourceIds.easyOptionItemTitleSwitchAttrs);
            setTitle(typedArray.getString(1));
            // The switch defaults to on and is set without animation, so the inflated state shows
            // immediately.
            setCheckedState(typedArray.getBoolean(0, true), false);
            typedArray.recycle();
        }

        DrawableUtils.applyPressedBackground(findViewById(R.id.lay_bg));
        // Row taps go through setChecked, so the toggle is animated, unlike the initial state.
        setOnClickListener(this::onRowClicked);
    }

    /**
    * Constructor.
    */
    public EasyOptionItemTitleSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Initialize view
        initView(context, attrs);
    }

	/**
	* Event handler for when the row is clicked.
	*/
    private void onRowClicked(View view) {
        setChecked(!isChecked());
    }

    /**
    * Gets the item's value.
    */
    public boolean isChecked() {
        return toggleSwitch.isChecked();
    }

    /**
    * Sets the item's value, optionally animated.
    */
    public void setCheckedState(boolean vals, boolean showAnimation) {
        // showAnimation is false for initial or programmatic states that should appear without a
        // transition.
        toggleSwitch.setChecked(vals, showAnimation);
    }

    /**
    * Sets the item's value.
    */
    public void setChecked(boolean vals) {
        toggleSwitch.setChecked(vals, true);
    }

    /**
    * Sets the event handler for when the value changes.
    */
    public void setOnValueChangedListener(CustomSwitch.OnValueChangedListener listener) {
        toggleSwitch.setOnValueChangedListener(listener);
    }

    /**
    * Sets the color for the switch.
    */
    public void setTheme(int color) {
        // The on-state track drawable is fetched and recolored on every call, then set as the
        // track for the on state.
        GradientDrawable switchTrack = (GradientDrawable) GlucoseUtils.getDrawableCompat(context, R.drawable.switch_track_on_00a0e9);
        switchTrack.setColor(color);
        toggleSwitch.setTrackOnImageDrawable(switchTrack);
    }

    /**
    * Sets the item's title.
    */
    public void setTitle(String title) {
        titleText.setText(title);
    }

}
