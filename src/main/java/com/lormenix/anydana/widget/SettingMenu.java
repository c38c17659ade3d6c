/*
 * A settings menu row with an icon, a title and a content line, each filled from XML attributes or
 * from setters that take either text or a string resource id. Attribute index 1 is the icon, 2 the
 * title and 0 the content; a missing icon is read as -1, and setIcon skips it, so the layout's own
 * image stays.
 */
package com.lormenix.anydana.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormenix.anydana.chain.R;
import com.lormenix.anydana.ResourceIds;

public class SettingMenu extends FrameLayout {

	private Context context   = null;

	private FrameLayout rootLayout = null;
    
	private ImageView   iconView = null;
	private TextView titleView = null;
	private TextView contentView = null;
	
	public SettingMenu(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		init(context, attrs);
	}

	public void init(Context context, AttributeSet attrs)
	{
		this.context     = context;

		View view = inflate(context, R.layout.widget_setting_menu, null);
		addView(view, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		
		rootLayout = (FrameLayout)view.findViewById(R.id.lay_root);
		iconView = (ImageView)view.findViewById(R.id.img_icon);
		titleView = (TextView)view.findViewById(R.id.txt_title);
		contentView = (TextView)view.findViewById(R.id.txt_content);
		
		if (attrs != null) {

			TypedArray a = this.context.obtainStyledAttributes(attrs, ResourceIds.SETTING_MENU_ATTRS);
			if (a != null) {	
				
				setIcon(a.getResourceId(1, -1));
				
				setTitle(a.getString(2));		
				
				setContent(a.getString(0));
				
				a.recycle();
			}
		}
	}

    /**
     * Returns the title currently shown, whether it came from XML or a setter.
     */
    public String getTitle()
    {
    	return titleView.getText().toString();
    }

    public void setTitle(String text)
    {
    	this.titleView.setText(text);
    }

    public void setTitle(int stringId)
    {
    	this.titleView.setText(stringId);
    }

    /**
     * Any negative id is ignored, and the current image is kept.
     */
    public void setIcon(int iconId)
    {
    	if(iconId > -1)
    	{
        	this.iconView.setImageResource(iconId);
    	}
    }

    public void setContent(String text)
    {
    	contentView.setText(text);
    }
    
    /**
     * Takes a string resource id rather than literal text.
     */
    public void setContent(int stringId)
    {
    	contentView.setText(stringId);
    }

}
