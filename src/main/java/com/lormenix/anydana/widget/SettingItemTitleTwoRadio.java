/*
 * A two-option selector: plain labels for both sides stay in place, txtBg is shifted left or right
 * by changing its gravity and shows the chosen label, and the "on" labels cross-fade by alpha over
 * 250 ms. The container's LayoutTransition animates txtBg's move when its gravity changes. leftOn
 * holds the current side. setLeftOn updates the views only when the side changes, but it notifies
 * the listener on every call.
 */
package com.lormenix.anydana.widget;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.LayoutTransition;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lormenix.anydana.chain.R;
import com.lormenix.anydana.ResourceIds;

import java.util.ArrayList;

import app.theme.ThemeColors;
import app.theme.GlucoseUtils;

import util.AnimatorUtils;
import util.DrawableUtils;

public class SettingItemTitleTwoRadio extends FrameLayout {

	private Context context = null;

	private TextView  txtTitle = null;
	private TextView  txtLeftOff = null;
	private TextView  txtRightOff = null;
	
	private TextView        txtBg = null;
	private TextView        txtLeftOn = null;
	private TextView        txtRightOn = null;
	
	private boolean         leftOn = true;
	
	private OnLeftOnChangedListener listener = null;

	public SettingItemTitleTwoRadio(Context context, AttributeSet attrs) {
		super(context, attrs);

		init(context, attrs);
	}

	public void init(Context context, AttributeSet attrs) {

		this.context = context;

		View view = inflate(context, R.layout.widget_setting_item_title_two_radio, null);
		addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		ViewGroup bottomRadioBox = (FrameLayout)view.findViewById(R.id.switch_onoff);			
		// getLayoutTransition returns null unless the layout gives this container a transition, so
		// the layout file must provide one. Enabling CHANGING is what animates txtBg's gravity
		// change.
		LayoutTransition transition = bottomRadioBox.getLayoutTransition();
		transition.enableTransitionType(LayoutTransition.CHANGING);
		transition.enableTransitionType(LayoutTransition.CHANGE_APPEARING);
		transition.enableTransitionType(LayoutTransition.APPEARING);
		transition.enableTransitionType(LayoutTransition.DISAPPEARING);
		transition.enableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
		transition.setDuration(250);//animation duration
		bottomRadioBox.setLayoutTransition(transition);
		
		txtTitle  = (TextView)view.findViewById(R.id.txt_title);
		txtBg     = (TextView)view.findViewById(R.id.txt_bg);
		txtLeftOff  = (TextView)view.findViewById(R.id.txt_left);
		txtRightOff = (TextView)view.findViewById(R.id.txt_right);
		txtLeftOn   = (TextView)view.findViewById(R.id.txt_left_on);
		txtRightOn  = (TextView)view.findViewById(R.id.txt_right_on);
		
		if (attrs != null) {			

			TypedArray a = this.context.obtainStyledAttributes(attrs, ResourceIds.SETTING_ITEM_TITLE_TWO_RADIO_ATTRS);
			
			// Attribute index 3 is the title, 1 and 2 the left and right labels, and 0 whether the
			// left side starts on (default true). The labels must be set first, because setLeftOn
			// copies the chosen label's text into txtBg.
			setTitle(a.getString(3));		
			
			setLeftTxt(a.getString(1));		
			setRightTxt(a.getString(2));	
			
			// The field is set to the opposite of the XML value so that setLeftOn sees a change
			// and lays out txtBg and the alphas. For example, XML true makes the field false, and
			// setLeftOn(true) then runs the left branch. Without this, the default true would skip
			// that setup.
			leftOn = !a.getBoolean(0, true);
			setLeftOn(a.getBoolean(0, true));
			
			a.recycle();			
		}
		
		DrawableUtils.applyPressedBackground(findViewById(R.id.lay_bg));
		// A tap on the container toggles the side; taps on either label select that side
		// explicitly.
		setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onContainerClick(v);				
			}
		});
		txtLeftOff.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onLeftClick(v);
			}
		});

		txtRightOff.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onRightClick(v);				
			}
		});
	}
	
	public boolean isLeftOn()
	{
		return leftOn;
	}
	
	/**
	 * During init the listener is still null, so the XML value does not notify anyone.
	 */
	public void setLeftOn(boolean leftOn)
	{
		if(leftOn != this.leftOn)
		{
			if(leftOn)
			{
				// txtBg takes the chosen label's text and moves to that side by gravity; the
				// layout transition animates the move.
				txtBg.setText(txtLeftOff.getText());
				
				FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) txtBg.getLayoutParams();
				params.gravity = Gravity.LEFT;
				txtBg.setLayoutParams(params);
				
				ArrayList<Animator>  animList = new ArrayList<Animator>();
				animList.add(AnimatorUtils.alphaAnimator(txtLeftOn, 250, 0, 1));
				animList.add(AnimatorUtils.alphaAnimator(txtRightOn, 250, 1, 0));
				AnimatorSet animSet = new AnimatorSet();
				animSet.playTogether(animList);
				animSet.start();
			}
			else {
				txtBg.setText(txtRightOff.getText());
				
				FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) txtBg.getLayoutParams();
				params.gravity = Gravity.RIGHT;
				txtBg.setLayoutParams(params);
				
				ArrayList<Animator>  animList = new ArrayList<Animator>();
				animList.add(AnimatorUtils.alphaAnimator(txtLeftOn, 250, 1, 0));
				animList.add(AnimatorUtils.alphaAnimator(txtRightOn, 250, 0, 1));
				AnimatorSet animSet = new AnimatorSet();
				animSet.playTogether(animList);
				animSet.start();			
			}
		}
		
		// This is assigned and the listener called even when the side did not change, so
		// re-selecting the current side still notifies.
		this.leftOn = leftOn;
		
		if(listener != null)
			listener.onLeftOnChanged(this.leftOn);
	}	

	private void onLeftClick(View v)
	{
		setLeftOn(true);	
	}

	private void onRightClick(View v)
	{
		setLeftOn(false);	
	}

	private void onContainerClick(View v)
	{
		setLeftOn(!isLeftOn());
	}

	/**
	 * The plain and "on" label get the same text, so the cross-fade swaps colour only, not
	 * wording.
	 */
	public void setLeftTxt(String text)
	{
		this.txtLeftOff.setText(text);
		this.txtLeftOn.setText(text);
	}

	public void setRightTxt(String text)
	{
		this.txtRightOff.setText(text);
		this.txtRightOn.setText(text);
	}

	public void setOnLeftOnChangedListener(OnLeftOnChangedListener listener) {
		this.listener = listener;
	}

	public void setTheme(int color) {
		// The background is tinted with the main colour from ThemeColors.
		GlucoseUtils.setPressableBackground(txtBg, 
			R.drawable.bg_two_radio_00a0e9, Color.parseColor(ThemeColors.getInstance(context).mainColor));
	}

	public void setTitle(String text) {
		txtTitle.setText(text);
	}

	///////////////////////////////////////////////////////////////
	///OnLeftOnChangedListener
	///////////////////////////////////////////////////////////////
	public interface OnLeftOnChangedListener{
		public abstract void onLeftOnChanged(boolean onLeft);
	}
}
