/*
 * A settings row with a title and a CustomSwitch. Tapping anywhere on the row flips the switch
 * with animation; the XML value is applied without animation, and setTheme recolours the switch's
 * "on" track.
 */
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

public class SettingItemTitleSwitch extends FrameLayout{

	private Context context = null;

	private TextView       txtTitle = null;
	
	private CustomSwitch  switchLabel = null;

	public SettingItemTitleSwitch(Context context, AttributeSet attrs) {
		super(context, attrs);

		init(context, attrs);
	}

	public void init(Context context, AttributeSet attrs) {

		this.context = context;

		View view = inflate(context, R.layout.widget_setting_item_title_switch, null);
		addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		txtTitle = (TextView)view.findViewById(R.id.txt_title);
		switchLabel = (CustomSwitch)view.findViewById(R.id.switch_onoff);
		
		if (attrs != null) {			

			// Attribute index 1 is the title and index 0 the checked state.
			TypedArray a = this.context.obtainStyledAttributes(attrs, ResourceIds.SETTING_ITEM_TITLE_SWITCH_ATTRS);
			
			setTitle(a.getString(1));	
			// XML defaults to checked. The initial state is set without animation, while taps go
			// through setChecked with true.
			setCheckedState(a.getBoolean(0, true), false);
			
			a.recycle();			
		}
		
		DrawableUtils.applyPressedBackground(findViewById(R.id.lay_bg));
		// The click listener is on the whole widget, while the pressed background goes on the
		// inner lay_bg view.
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggle(v);
			}
		});
	}
	
	public boolean isChecked()
	{
		return switchLabel.isChecked();
	}

	/**
	 * Reads the switch's own state, so no separate checked flag is kept here.
	 */
	private void toggle(View v)
	{
		setChecked(!isChecked());
	}

	/**
	 * Always animates; use setCheckedState to choose whether to animate.
	 */
	public void setChecked(boolean checked)
	{
		switchLabel.setChecked(checked, true);
	}

	public void setCheckedState(boolean checked, boolean animate)
	{
		switchLabel.setChecked(checked, animate);
	}
	
	public void setOnValueChangedListener(CustomSwitch.OnValueChangedListener listener)
	{
		this.switchLabel.setOnValueChangedListener(listener);
	}


	public void setTheme(int color) {

		// The cast requires that drawable resource to load as a GradientDrawable. The listed
		// colour replaces its fill before it is set as the track for the "on" state.
		GradientDrawable bgEnable = 
			(GradientDrawable)GlucoseUtils.getDrawableCompat(context, R.drawable.switch_track_on_00a0e9);
		bgEnable.setColor(color);
		
		switchLabel.setTrackOnImageDrawable(bgEnable);		
	}

	public void setTitle(String text) {
		txtTitle.setText(text);
	}

}
