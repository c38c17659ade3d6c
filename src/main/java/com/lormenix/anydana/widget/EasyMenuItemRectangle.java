/*
 * Builds a rectangular menu tile with an outlined content area, a round icon slot and a name
 * label. The slot shows either an image or a value text. The constructor calls initView, which
 * inflates widget_easy_menu_rectangle, looks up the child views and reads the styled attributes by
 * index into the setters. setIcon and setValue switch the slot between image and text, so the one
 * called last decides what shows. The color setters change the GradientDrawable backgrounds of the
 * inflated views, so those views need shape drawables in the layout.
 */
package com.lormenix.anydana.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lormenix.anydana.chain.R;
import com.lormenix.anydana.ResourceIds;

public class EasyMenuItemRectangle extends FrameLayout {
    /**
    * Application/module context.
    */
    private Context context = null;

    /**
    * Child controls
    */
    private FrameLayout     rootLayout = null;
    /**
     * Looked up once in initView; every setter dereferences these directly, so initView must run
     * before any of them.
     */
    private LinearLayout    contentLayout = null;
    private FrameLayout     iconLayout = null;
    private ImageView       icon = null;
    private TextView        nameText = null;
    private TextView        valueText = null;

    /**
    * Inflates the layout and applies the XML attributes.
    */
    public void initView(Context context, AttributeSet attrs) {
        // Initialize needed variables
        this.context = context;

        // Instantiate view
        View parentView = inflate(context, R.layout.widget_easy_menu_rectangle, null);
        // Inflating with a null root and adding the view explicitly makes these match-parent
        // params the ones that apply.
        addView(parentView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Initialize child controls
        rootLayout = (FrameLayout) parentView.findViewById(R.id.lay_root);
        contentLayout = (LinearLayout) parentView.findViewById(R.id.lay_content);
        iconLayout = (FrameLayout) parentView.findViewById(R.id.lay_icon);
        icon = (ImageView) parentView.findViewById(R.id.img_icon);
        valueText = (TextView) parentView.findViewById(R.id.txt_value);
        nameText = (TextView) parentView.findViewById(R.id.txt_name);

        // Retrieve any defined attributes and set defaults
        if (attrs != null) {
            // Attributes are read by position in ResourceIds.easyMenuItemRectangleAttrs, so
            // reordering that array changes which value feeds each setter.
            TypedArray typedArray = this.context.obtainStyledAttributes(attrs, ResourceIds.easyMenuItemRectangleAttrs);
            if ( typedArray != null ) {
                // Color.parseColor throws on a null or unknown string, so index 4 must hold a
                // color such as #FF0000 whenever attributes are given.
                setStokeColor(typedArray.getString(4));
                setName(typedArray.getString(3));
                if ( typedArray.hasValue(0) ) {
                    // Only an explicitly given icon switches the slot to image mode.
                    setIcon( typedArray.getResourceId(0, R.drawable.menu_01) );
                }
                // Checked after the icon, so when both are given the value text wins and the icon
                // ends up hidden.
                if ( typedArray.hasValue(5) ) {
                    setValue( typedArray.getString(5) );
                }

                // Index 2 becomes the circle's stroke and index 1 its fill; both must parse as
                // colors.
                setIconColors( typedArray.getString(2), typedArray.getString(1) );
                // No attribute may be read from typedArray after it is recycled.
                typedArray.recycle();
            }
        }
    }

    /**
    * Constructor.
    */
    public EasyMenuItemRectangle(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Initialize view
        initView(context, attrs);
    }

    /**
    * Sets the icon circle's stroke and fill colors. #aarrggbb or #rrggbb
    */
    public void setIconColors(String strokeColor, String fillColor) {
        // Changes the background already attached to iconLayout; the cast needs the layout to give
        // it a shape drawable.
        GradientDrawable icBackground = (GradientDrawable) iconLayout.getBackground();
        icBackground.setStroke(getResources().getDimensionPixelSize(R.dimen.xxh_50pixels), Color.parseColor(strokeColor));
        icBackground.setColor(Color.parseColor(fillColor));
        iconLayout.setBackground(icBackground);
    }

    /**
    * Sets the icon's circle color. #aarrggbb or #rrggbb
    */
    public void setColor(String color) {
        // Works on the icon view's own background, not on iconLayout's circle behind it.
        GradientDrawable icBackground = ((GradientDrawable) icon.getBackground());
        icBackground.setColor(Color.parseColor(color));
    }

    /**
    * Sets the item's icon.
    */
    public void setIcon(int resId) {
        // -1 means no icon and leaves the slot in its current mode.
        if (resId != -1) {
            icon.setVisibility(View.VISIBLE);
            valueText.setVisibility(View.GONE);
            icon.setImageResource(resId);
        }
    }

    /**
    * Sets the item's name string.
    */
    public void setName(int resId) {
        nameText.setText(resId);
    }

    /**
    * Sets the item's name string.
    */
    public void setName(String name) {
        nameText.setText(name);
    }

    /**
    * Sets the outline color.
    */
    public void setStokeColor(int color) {
        // Takes an already resolved color and restrokes the existing drawable in place, unlike the
        // String overload, which parses first and reassigns the background.
        GradientDrawable contentBG = (GradientDrawable) contentLayout.getBackground();
        contentBG.setStroke(getResources().getDimensionPixelSize(R.dimen.xxh_10pixels), color);
    }

    /**
    * Sets the outline color. #aarrggbb or #rrggbb
    */
    public void setStokeColor(String color) {
        GradientDrawable contentBG = (GradientDrawable) contentLayout.getBackground();
        contentBG.setStroke(getResources().getDimensionPixelSize(R.dimen.xxh_10pixels), Color.parseColor(color));
        contentLayout.setBackground(contentBG);
    }

    /**
    * Sets the item's value text, overwriting the icon.
    */
    public void setValue(String val) {
        // Hiding the icon here keeps the icon and the value text from ever showing together.
        icon.setVisibility(View.GONE);
        valueText.setVisibility(View.VISIBLE);
        valueText.setText(val);
    }

}
