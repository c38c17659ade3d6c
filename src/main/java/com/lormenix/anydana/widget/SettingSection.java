/*
 * A settings section header whose title comes from XML attribute index 0 or from a setter that
 * takes text or a string resource id.
 */
package com.lormenix.anydana.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lormenix.anydana.chain.R;
import com.lormenix.anydana.ResourceIds;

public class SettingSection extends FrameLayout {

	private Context context   = null;

	private FrameLayout rootLayout = null;
    
	private TextView titleView = null;
	private TextView contentView = null;
	
	public SettingSection(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		init(context, attrs);
	}

	public void init(Context context, AttributeSet attrs)
	{
		this.context     = context;

		View view = inflate(context, R.layout.widget_setting_section, null);
		addView(view, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		
		rootLayout = (FrameLayout)view.findViewById(R.id.lay_root);
		titleView = (TextView)view.findViewById(R.id.txt_title);
		contentView = (TextView)view.findViewById(R.id.txt_content);
		
		if (attrs != null) {

			TypedArray a = this.context.obtainStyledAttributes(attrs, ResourceIds.SETTING_SECTION_ATTRS);
			if (a != null) {	
				
				setTitle(a.getString(0));	

				a.recycle();
			}
		}
	}

    public void setTitle(String text)
    {
    	this.titleView.setText(text);
    }

    /**
     * Takes a string resource id; the String overload sets literal text.
     */
    public void setTitle(int stringId)
    {
    	this.titleView.setText(stringId);
    }
}
