/*
 * Shows a plain setting row with a title and an optional arrow, filled from XML attributes at
 * construction; the arrow defaults to shown and the row background gets a pressed-state drawable.
 */
package com.lormenix.anydana.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormenix.anydana.ResourceIds;
import com.lormenix.anydana.chain.R;

import util.DrawableUtils;

public class SettingItemTitleArw extends FrameLayout {
    private Context context = null;
    private TextView titleView = null;
    private ImageView arrowView = null;

    public SettingItemTitleArw(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public void initView(Context context, AttributeSet attrs) {
        this.context = context;

        View v = View.inflate(context, R.layout.widget_setting_item_title_arw, null);
        // Inflated with no parent, then added at full width and wrapping height.
        addView(v, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        titleView = (TextView)v.findViewById(R.id.txt_title);
        arrowView = (ImageView)v.findViewById(R.id.img_arw);

        if (null != attrs) {
            TypedArray a = this.context.obtainStyledAttributes(attrs, ResourceIds.settingItemTitleArwAttrs);
            if (null != a) {
                setTitle(a.getString(1));
                setArrowShow(a.getBoolean(0, true));

                a.recycle();
            }
        }
        // Applied whether or not attributes were given.
        DrawableUtils.applyPressedBackground(findViewById(R.id.lay_bg));
    }

    //For interface
    public void setTitle(String title) {
            titleView.setText(title);
    }

    public void setArrowShow(boolean show) {
        // INVISIBLE rather than GONE keeps the arrow's space, so the title does not shift.
        arrowView.setVisibility(show ? VISIBLE : INVISIBLE);
    }
}
