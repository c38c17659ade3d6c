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

import util.DrawableUtils;

/**
 * Settings row with a title, a subtitle and an arrow. The subtitle is either fixed text or a list
 * that moves to the next entry on each tap of the row.
 */
public class EasyOptionItemTitileSubtitleArw extends FrameLayout {
    private Context context = null;
    private TextView titleText = null;
    private TextView subtitleText = null;
    private ImageView arrowView = null;
    private String[] subtitles = null;
    /**
     * -1 means no subtitle list is set. Otherwise it is a valid index into subtitles.
     */
    private int subtitleIndex = -1;

    /**
    * Interfaces
    */
    public interface SubtitleChangeListener {}

    /**
    * Inflates the layout and applies the XML attributes.
    */
    public void initView(Context context, AttributeSet attrs) {
        // Initialize needed variables
        this.context = context;

        // Instantiate view
        View parentView = inflate(context, R.layout.widget_setting_item_title_subtitle_arw, null);
        addView(parentView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        // Initialize controls
        titleText = (TextView) parentView.findViewById(R.id.txt_title);
        subtitleText = (TextView) parentView.findViewById(R.id.txt_subtitle);
        arrowView = (ImageView) parentView.findViewById(R.id.img_arw);

        // Retrieve any defined attributes and set defaults
        if (attrs != null) {
            // The indexes below are positions in ResourceIds.easyOptionItemTitleSubtitleArwAttrs
            // and must follow its order.
            TypedArray typedArray = this.context.obtainStyledAttributes(attrs, ResourceIds.easyOptionItemTitleSubtitleArwAttrs);
            if ( typedArray != null )
            {
                setTitle(typedArray.getString(3));
                // setSubtitle also clears any list and the row click handling, so a list must be
                // set after this call, not before.
                setSubtitle(typedArray.getString(1));
                // The arrow is shown unless the attribute explicitly turns it off.
                setArrowShow(typedArray.getBoolean(0, true));
                typedArray.recycle();
            }
        }

        DrawableUtils.applyPressedBackground(findViewById(R.id.lay_bg));
    }

    /**
    * Constructor.
    */
    public EasyOptionItemTitileSubtitleArw(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Initialize view
        initView(context, attrs);
    }

    /**
    * Gets the item's title text.
    */
    public String getTitle() {
        return titleText.getText().toString();
    }

    /**
    * Gets the item's subtitle text.
    */
    public String getSubtitle() {
        return subtitleText.getText().toString();
    }

	/**
	* Gets the index of the subtitle.
	*/
    public int getSubtitleIndex() {
        return subtitleIndex;
    }

    /**
    * Sets the item's arrow visible.
    */
    public void setArrowShow(boolean visibility) {
        // INVISIBLE rather than GONE keeps the arrow's space, so the text does not shift when it
        // is hidden.
        arrowView.setVisibility(visibility ? View.VISIBLE : View.INVISIBLE);
    }

	/**
	* Accepts a subtitle change listener; the listener is not used.
	*/
    public void setOnSubtitleChangeListener(SubtitleChangeListener listener) {}

	/**
	* Sets the value of the subtitle.
	*/
    public void setSubtitle(String sval) {
        subtitleText.setText(sval);

        // Clear any list data and event handlers
        subtitles = null;
        subtitleIndex = -1;
        // Android's setOnClickListener makes a view clickable even when given null, so
        // setClickable(false) must come after it.
        findViewById(R.id.lay_bg).setOnClickListener(null);
        findViewById(R.id.lay_bg).setClickable(false);
    }

	/**
	* Sets an array of values to the control.
	*/
    public void setSubtitleArray(String[] sarray) {
        // A null array is ignored. An empty array throws at sarray[0]. The array is kept by
        // reference, not copied.
        if (sarray != null) {
            subtitles = sarray;
            subtitleIndex = 0;
            subtitleText.setText(sarray[0]);
            // Registering the listener also makes the row clickable again after setSubtitle turned
            // it off.
            findViewById(R.id.lay_bg).setOnClickListener(subtitleClickListener);
        }
    }

	/**
	* Sets the selected index for an array of values.
	*/
    public void setSubtitleIndex(int index) {
        if (subtitles != null) {
            // Out-of-range indexes are clamped. With 3 entries, 5 becomes 2 and -4 becomes 0.
            // Without a list nothing happens.
            subtitleIndex = index;
            if (subtitleIndex < 0) {
                subtitleIndex = 0;
            } else if (subtitleIndex >= subtitles.length) {
                subtitleIndex = subtitles.length - 1;
            }
            subtitleText.setText(subtitles[subtitleIndex]);
        }
    }

	/**
	* Sets the theme color for the control.
	*/
    public void setTheme(int color) {
        subtitleText.setTextColor(color);
    }

	/**
	* Sets the item's title.
	*/
    public void setTitle(String sval) {
        titleText.setText(sval);
    }

    /**
    * Event handler for when the control is selected.
    */
    private void advanceSubtitle(View view) {
        if (subtitles != null) {
            if (subtitleIndex != -1) {
                // The index wraps around. With 3 entries, a tap at index 2 goes back to 0.
                subtitleIndex++;
                if (subtitleIndex >= subtitles.length) {
                    subtitleIndex = 0;
                }
                subtitleText.setText(subtitles[subtitleIndex]);
            }
        }
    }

    private OnClickListener subtitleClickListener = (view) -> {
        advanceSubtitle(view);
    };
}
