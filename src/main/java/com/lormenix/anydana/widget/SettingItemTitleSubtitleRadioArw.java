/*
 * A settings row that shows a title, the current choice as a subtitle and an arrow; tapping the
 * row expands or collapses a grid of option buttons beneath it. Any change to the list, selection,
 * column count or theme does not rebuild at once: it posts updateBlock 50 ms later, so several
 * setters in a row cause one rebuild. That rebuild colours the selected button and copies its text
 * into the subtitle. Expanding and collapsing work out the grid's pixel height from row count,
 * button height and divider width, then either animate itemRoot's height or set it directly.
 */
package com.lormenix.anydana.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lormenix.anydana.chain.R;
import com.lormenix.anydana.ResourceIds;

import app.password.ClickHandler;

import app.theme.HeightAnimation;
import app.theme.ThemeColors;

import util.DrawableUtils;

public class SettingItemTitleSubtitleRadioArw extends FrameLayout implements View.OnClickListener{

	private Context context = null;

	private OnItemChangeListener listener = null;
	
	private LinearLayout  itemRoot = null;
	
	private TextView  txtTitle = null;
	private TextView  txtSubtitle = null;
	
	private ImageView  imgArw = null;
	
	private LinearLayout  subItemRoot = null;
	
	private String[]      itemList = null;

	/**
	 * -1 means nothing is selected. setItemList resets this to 0 for a non-empty list and to -1
	 * for an empty or null one; setSelectItemIndex stores any value without a range check.
	 */
	private int           selectId = -1;
	
	/**
	 * Buttons per row. setListItemShowCount clamps it to at least 1, so the row-count division in
	 * updateBlock and updateBottomLayout never divides by zero.
	 */
	private int           listItemShowCount = 1;
	
	/**
	 * Records the direction of the last updateBottomLayout call; onClick decides expand or
	 * collapse from subItemRoot's visibility, not from this flag.
	 */
	private boolean       bottomShow = false;
	
	public SettingItemTitleSubtitleRadioArw(Context context, AttributeSet attrs) {
		super(context, attrs);

		init(context, attrs);
	}
	
	/**
	 * isByHand is true only for button taps, so programmatic selection never calls the listener.
	 * The index a tap passes comes from an existing button, so itemList[selectId] is in range
	 * there.
	 */
	private void selectItem(boolean isByHand, int index)
	{
		selectId = index;
		
		if(isByHand)
		{
			if(listener != null)
				listener.onItemChanged(itemList[selectId], selectId);
		}
		
		deferUpdateBottom();
	}

	public void init(Context context, AttributeSet attrs) {

		this.context = context;

		View view = inflate(context, R.layout.widget_setting_item_title_subtitle_radio_arw, null);
		addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		itemRoot     = (LinearLayout) view.findViewById(R.id.lay_item_root);
		txtTitle     = (TextView)view.findViewById(R.id.txt_title);
		txtSubtitle  = (TextView)view.findViewById(R.id.txt_subtitle);
		imgArw       = (ImageView)view.findViewById(R.id.img_arw);
		subItemRoot  = (LinearLayout) view.findViewById(R.id.lay_subitem_root);
				
		if (attrs != null) {			

			// Attribute index 3 is the title, 0 a string-array resource, 2 the initial selection
			// (default 0) and 1 the buttons per row (default 1). The selection must be applied
			// after setItemList, because that call resets selectId to 0.
			TypedArray a = this.context.obtainStyledAttributes(attrs, ResourceIds.SETTING_ITEM_TITLE_SUBTITLE_RADIO_ARW_ATTRS);
			
			if(a != null)
			{
				setTitle(a.getString(3));
				
				int  id = a.getResourceId(0, -1);
				if(id != -1)
				{
					// If the id cannot be read as a string array, the exception is dropped and the
					// list stays unset.
					try{
						setItemList(getResources().getStringArray(id));
					}catch(Exception ex)
					{}
				}
				setSelectItemIndex(a.getInteger(2, 0));

				setListItemShowCount(a.getInteger(1, 1));
				
				a.recycle();
			}				
		}		
		
		// Only lay_bg gets the pressed look and the click handler; the option buttons get their
		// own listeners in updateBlock.
		DrawableUtils.applyPressedBackground(findViewById(R.id.lay_bg));
		findViewById(R.id.lay_bg).setOnClickListener(this);
	}
	
	/**
	 * Removing the pending runnable first means only the last call in a burst survives, and the
	 * rebuild runs 50 ms after it.
	 */
	private void deferUpdateBottom()
	{
		removeCallbacks(updateBlock);
		postDelayed(updateBlock, 50);
	}
	
	private void setListItemShowCount(int cnt)
	{
		listItemShowCount = cnt;

		if(listItemShowCount < 1)
			listItemShowCount = 1;
		
		deferUpdateBottom();
	}
	
	public Boolean getBottomShow() {
		return bottomShow;
	}

	private void setBottomShowAnimated(boolean show) {		
		updateBottomLayout(show, true);
	}	

	public void setItemList(String... valueList)
	{
		if(valueList != null && valueList.length > 0)
		{
			itemList = valueList;
			selectId = 0;
		}
		else {
			itemList = null;
			selectId = -1;
		}

		deferUpdateBottom();		
	}

	/**
	 * Rebuilds the button grid from itemList, listItemShowCount and selectId. Example: 5 items
	 * with 2 per row gives 5/2 = 2 plus 1 for the remainder, so 3 rows, and the last row holds one
	 * button. Buttons have width 0 and weight 1, so they share a row equally and a short last
	 * row's buttons are wider. A vertical divider goes before every button but the first in a row,
	 * and a horizontal divider before every row but the first. If no button matches selectId, the
	 * subtitle keeps its previous text.
	 */
	private Runnable  updateBlock = new Runnable() {
		
		@Override
		public void run() {
			
			synchronized(subItemRoot)
			{
				subItemRoot.removeAllViews();

				if(itemList == null)
					return;

				final int btnHeight = getResources().getDimensionPixelSize(R.dimen.xxh_144pixels);
				final int txtSize   = getResources().getDimensionPixelSize(R.dimen.xxh_47pixels);
				final int lineWidth = getResources().getDimensionPixelSize(R.dimen.xxh_1pixels);
				
				// rows needed to show all items, listItemShowCount per row
				int rowCount = (itemList.length / listItemShowCount) + (((itemList.length % listItemShowCount > 0) ? 1 : 0)); 
				for(int i = 0; i < rowCount; ++i)
				{
					LinearLayout row = new LinearLayout(context);
					
					for(int j = 0; j < listItemShowCount; ++j)
					{
						int index = i*listItemShowCount + j;
						if(index >= itemList.length)
							break;

						String text = itemList[index];
						
						if(j != 0)
						{
							View line = new View(context);
							line.setBackgroundColor(0x332A2B2D);
							row.addView(line, new FrameLayout.LayoutParams(lineWidth, LayoutParams.MATCH_PARENT));
						}
						
						FontTextView btn = new FontTextView(context);
						if(index == selectId)
						{
							btn.setBackgroundColor(Color.parseColor(ThemeColors.getInstance(context).mainColor));
							btn.setTextColor(Color.WHITE);
							
							txtSubtitle.setText(text);
						}
						else {							
							btn.setBackgroundColor(0xFFCCD2DB);
							btn.setTextColor(0x7F252525);
						}
						btn.setText(text);
						btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, txtSize);
						btn.setGravity(Gravity.CENTER);
						
						row.addView(btn, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f));
						
						DrawableUtils.applyPressedBackground(btn);
						btn.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								// index is declared inside the loop, so each listener captures its
								// own button's position.
								selectItem(true, index);
							}
						});
					}
					
					if(i != 0)
					{
						View line = new View(context);
						line.setBackgroundColor(0x332A2B2D);
						subItemRoot.addView(line, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, lineWidth));
					}
					subItemRoot.addView(row, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, btnHeight));
				}	
			}
		}
	};

	/**
	 * Always collapses the grid; it animates only when asked and the list is non-empty.
	 */
	public void refreshBottomLayout(boolean animationEnable) {
		updateBottomLayout(false, animationEnable);
	}	

	/**
	 * Height of the expanded grid: rows × btnHeight plus (rows − 1) × lineWidth, matching the
	 * dividers updateBlock adds. For example, 3 rows gives 3 × btnHeight + 2 × lineWidth. With no
	 * items selectHeight stays 0, so the code always takes the plain collapsed branch and never
	 * expands.
	 */
	private void updateBottomLayout(boolean show, boolean needAnimation)
	{
		final int txtHeight = getResources().getDimensionPixelSize(R.dimen.xxh_156pixels);
		
		final int btnHeight = getResources().getDimensionPixelSize(R.dimen.xxh_144pixels);
		final int lineWidth = getResources().getDimensionPixelSize(R.dimen.xxh_1pixels);
		
		int selectHeight = 0;
		if(itemList != null && itemList.length >= 1)
		{	
			selectHeight = 
					(itemList.length / listItemShowCount) 
					+ (((itemList.length % listItemShowCount > 0) ? 1 : 0)); 
			
			selectHeight = btnHeight*selectHeight + (((selectHeight - 1) > 0) ? ((selectHeight - 1) * lineWidth) : 0);
		}
		
		int fullH  = txtHeight + selectHeight;
		int partH  = txtHeight;
		
		if(selectHeight != 0 && needAnimation)
		{
			if(show)
			{
				bottomShow = true;
				
				imgArw.setImageResource(R.drawable.arw_top);
				subItemRoot.setVisibility(View.VISIBLE);
				
				Animation anim = new HeightAnimation(itemRoot, 250, partH, fullH);
				itemRoot.startAnimation(anim);

				// The listener's handleClick is called only on expanding, never on collapsing.
				if(listener != null)
					listener.handleClick(this);
			}
			else {
				bottomShow = false;
				
				imgArw.setImageResource(R.drawable.arw_bottom);
				// The grid stays visible while the height shrinks and is set to GONE only when the
				// animation ends, so it is not cut off mid-animation.
				subItemRoot.setVisibility(View.VISIBLE);
				
				Animation anim = new HeightAnimation(itemRoot, 250, fullH, partH);
				anim.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
						
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
						
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						subItemRoot.setVisibility(View.GONE);			
					}
				});
				itemRoot.startAnimation(anim);
			}
		}
		else {
			
			if(selectHeight != 0 && show)
			{
				bottomShow = true;
				
				imgArw.setImageResource(R.drawable.arw_top);
				subItemRoot.setVisibility(View.VISIBLE);
				
				// partH + selectHeight equals fullH; setting it directly gives the same end height
				// as the animated path.
				itemRoot.getLayoutParams().height = partH + selectHeight;	
				itemRoot.requestLayout();
				
				if(listener != null)
					listener.handleClick(this);

			} else{

				bottomShow = false;
				
				imgArw.setImageResource(R.drawable.arw_bottom);
				subItemRoot.setVisibility(View.GONE);
				
				itemRoot.getLayoutParams().height = partH;	
				itemRoot.requestLayout();
			}
		}		
	}	

	/**
	 * The row toggles using subItemRoot's visibility as the current state.
	 */
	@Override
	public void onClick(View v) 
	{	
		switch(v.getId())
		{
			case R.id.lay_bg:
				setBottomShowAnimated(subItemRoot.getVisibility() != View.VISIBLE);
				break;
		}
	}

	public void setOnListitemChangeListener(OnItemChangeListener listener) {
		this.listener = listener;
	}

	public int getSelectItemIndex() {
		return selectId;
	}

	public void setSelectItemIndex(int selectId) {
		selectItem(false, selectId);
	}

	public void setTheme(int color) {

		txtSubtitle.setTextColor(color);
		deferUpdateBottom();
	}

	public void setTitle(String text) {
		this.txtTitle.setText(text);
	}

	///////////////////////////////////////////////////////////////
	///OnListitemChangeListener
	///////////////////////////////////////////////////////////////
	public interface OnItemChangeListener extends ClickHandler{
		public abstract void onItemChanged(String  text, int index);
	}
}
