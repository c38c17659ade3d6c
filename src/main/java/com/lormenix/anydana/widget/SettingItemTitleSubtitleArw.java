/*
 * Shows a setting row whose subtitle is either one fixed string or an entry from a string array,
 * chosen at inflation from a single resource id attribute. In array mode the row background is
 * clickable, and each tap moves to the next entry, wrapping to the first. In fixed mode the row is
 * made unclickable. subtitleIndex doubles as the mode flag: -1 means fixed text or nothing loaded.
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

/**
 * A setting title item with subtitle and arrow
 */
public class SettingItemTitleSubtitleArw extends FrameLayout {
    public interface OnSubtitleChangeListener {
    }

    private Context context = null;
    private TextView titleView = null;
    private TextView subtitleView = null;
    private ImageView arrowView = null;
    private String[] subtitles = null;
    /**
     * -1 means no array is in use; cycleSubtitle and getSubtitleIndex rely on this.
     */
    private int subtitleIndex = -1;

    public SettingItemTitleSubtitleArw(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    /**
     * Field initializers run before the constructor body, so this listener already exists when
     * initView calls setSubtitleArray.
     */
    private View.OnClickListener clickListener = v -> cycleSubtitle(v);

    private void cycleSubtitle(View v) {
        if (subtitles != null && subtitleIndex != -1) {
            ++subtitleIndex;
            // Example: with three entries, a tap at index 2 wraps to index 0.
            if (subtitleIndex >= subtitles.length) subtitleIndex = 0;
            subtitleView.setText(subtitles[subtitleIndex]);
        }
    }

    public void initView(Context context, AttributeSet attrs) {
        this.context = context;

        View v = View.inflate(context, R.layout.widget_setting_item_title_subtitle_arw, null);
        addView(v, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        titleView = (TextView)v.findViewById(R.id.txt_title);
        subtitleView = (TextView)v.findViewById(R.id.txt_subtitle);
        arrowView = (ImageView)v.findViewById(R.id.img_arw);

        if (null != attrs) {
            TypedArray a = this.context.obtainStyledAttributes(attrs, ResourceIds.settingItemTitleSubtitleArwAttrs);
            if (null != a) {
                setTitle(a.getString(3));
                int subtitlesId = a.getResourceId(1, -1);
                if (subtitlesId != -1) {
                    try {
                        // The id is tried as a string array first; if that throws, it is read as a
                        // single string, and if that also fails, the subtitle becomes empty.
                        String[] subtitles = getResources().getStringArray(subtitlesId);
                        setSubtitleArray(subtitles);
                    } catch (Exception e1) {
                        try {
                            setSubtitle(getResources().getString(subtitlesId));
                        } catch (Exception e) {
                            setSubtitle("");
                        }
                    }
                }
                // Applied after the subtitle is loaded; the setter clamps the index into range and
                // ignores it in fixed mode.
                setSubtitleIndex(a.getInteger(2, 0));
                setArrowShow(a.getBoolean(0, true));

                a.recycle();
            }
        }
        DrawableUtils.applyPressedBackground(findViewById(R.id.lay_bg));
    }

    //For interface
    public void setTitle(String title) {
            titleView.setText(title);
    }

    public void setSubtitle(String subtitle) {
            subtitleView.setText(subtitle);
            this.subtitles = null;
            this.subtitleIndex = -1;

            // Switching to fixed text detaches any cycling listener that an earlier array set.
            findViewById(R.id.lay_bg).setOnClickListener(null);
            findViewById(R.id.lay_bg).setClickable(false);
    }

    public void setSubtitleArray(String[] subtitles) {
        if (subtitles != null) {
            this.subtitles = subtitles;
            // Shows entry 0 first; a later setSubtitleIndex can move it.
            this.subtitleIndex = 0;
            subtitleView.setText(subtitles[subtitleIndex]);

            findViewById(R.id.lay_bg).setOnClickListener(clickListener);
        }
    }

    public String getSubtitle() {
        return subtitleView.getText().toString();
    }

    public int getSubtitleIndex() {
        return subtitleIndex;
    }

    public void setSubtitleIndex(int index) {
        if (subtitles != null) {
            this.subtitleIndex = index;
            // Out-of-range indexes are clamped: with three entries, -5 becomes 0 and 7 becomes 2.
            if (subtitleIndex < 0) subtitleIndex = 0;
            else if (subtitleIndex >= subtitles.length) subtitleIndex = subtitles.length-1;

            subtitleView.setText(subtitles[subtitleIndex]);
        }
    }

    public void setArrowShow(boolean show) {
        arrowView.setVisibility(show ? VISIBLE : INVISIBLE);
    }

    public void setOnSubtitleChangeListener(OnSubtitleChangeListener listener) {
    }

    public void setTheme(int primary) {
        subtitleView.setTextColor(primary);
    }
}
