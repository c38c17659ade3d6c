/*
 * Shows a setting row with a title, a value subtitle and an arrow, and can expand a slider section
 * below it whose integer progress drives the subtitle text. Tapping the row background opens or
 * shuts the section by changing the root's height between the collapsed unit height and that
 * height plus the slider height. Hiding the arrow pins the section open instead. Each progress
 * change reformats the subtitle from progress times formatInc and reports the id and raw progress
 * to the listener. The listener is also told through handleClick whenever the section opens.
 */
package com.lormenix.anydana.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormenix.anydana.ResourceIds;
import com.lormenix.anydana.chain.R;

import app.password.ClickHandler;
import app.theme.HeightAnimation;
import java.text.DecimalFormat;
import util.DrawableUtils;

public class SettingItemSlider extends FrameLayout implements View.OnClickListener {
    private final String tag = getClass().getSimpleName();

    /**
     * View whose height animateSlider changes between the collapsed size and the expanded size.
     */
    private View itemRoot = null;
    private View bgLayout = null;
    private TextView titleView = null;
    private TextView subtitleView = null;
    private ImageView arrowView = null;
    private w_Progressbar_renewal progressBar;

    private View sliderLayout = null;

    private OnSettingSliderListener listener = null;

    /**
     * Null means the subtitle shows the raw double product in Java's default number-to-string
     * form.
     */
    private DecimalFormat formatter = null;
    /**
     * Factor applied to progress for display only; getValue and onValueChanged still carry the
     * unscaled progress.
     */
    private double formatInc = 1.0;
    private boolean showUnit = false;
    private String unit = "";

    /**
     * True from the moment an open starts until a close starts, so it is already false while a
     * collapse animation is running.
     */
    private boolean bottomShow = false;

    public Boolean getbottomShow() {
        return bottomShow;
    }

    public SettingItemSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    private boolean isArrowShown() {
        return arrowView.getVisibility() == View.VISIBLE;
    }
    /**
     * Example: progress 3, formatInc 0.5, format "0.0" and unit "U" show "1.5 U" with showUnit
     * set, and "1.5" without it; with no formatter the product prints as a double, here "1.5".
     */
    private void updateSubtitle() {
        if (showUnit) subtitleView.setText("" + (formatter != null ? formatter.format(progressBar.getProgress() * formatInc) : (progressBar.getProgress() * formatInc)) + " " + unit);
        else subtitleView.setText("" + (formatter != null ? formatter.format(progressBar.getProgress() * formatInc) : (progressBar.getProgress() * formatInc)));
    }

    private void toggleSlider(boolean open) {
        animateSlider(open, true);
    }

    private void animateSlider(boolean open, boolean animate) {
        // With the arrow hidden, a close request is ignored, so the section opened by
        // setArrowShow(false) stays open.
        if (!isArrowShown() && !open) return;

        int unitHeight = getResources().getDimensionPixelSize(R.dimen.xxh_156pixels);
        int sliderHeight = getResources().getDimensionPixelSize(R.dimen.xxh_375pixels);

        if (animate) {
            if (open) {
                bottomShow = true;
                arrowView.setImageResource(R.drawable.arw_top);
                sliderLayout.setVisibility(View.VISIBLE);

                Animation a = new HeightAnimation(itemRoot, 250, unitHeight, unitHeight + sliderHeight);
                itemRoot.startAnimation(a);

                if (listener != null) listener.handleClick(this);
            } else {

                bottomShow = false;
                arrowView.setImageResource(R.drawable.arw_bottom);
                // Kept visible while the height shrinks so the slider stays drawn during the
                // animation; it is hidden only in onAnimationEnd.
                sliderLayout.setVisibility(View.VISIBLE);

                Animation a = new HeightAnimation(itemRoot, 250, unitHeight + sliderHeight, unitHeight);
                a.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        sliderLayout.setVisibility(View.GONE);
                    }
                });

                itemRoot.startAnimation(a);
            }
        } else {
            if (open) {
                bottomShow = true;
                arrowView.setImageResource(R.drawable.arw_top);
                sliderLayout.setVisibility(View.VISIBLE);

                // Without animation, the final height is written straight into the layout params
                // and requestLayout applies it.
                ViewGroup.LayoutParams lp = itemRoot.getLayoutParams();
                lp.height = unitHeight + sliderHeight;
                itemRoot.requestLayout();

                if (listener != null) listener.handleClick(this);
            } else {
                bottomShow = false;
                arrowView.setImageResource(R.drawable.arw_bottom);
                sliderLayout.setVisibility(View.GONE);

                ViewGroup.LayoutParams lp = itemRoot.getLayoutParams();
                lp.height = unitHeight;
                itemRoot.requestLayout();
            }
        }
    }

    public void collapseSlider(boolean animate) {
        animateSlider(false, animate);
    }


    // Init
    public void initView(Context context, AttributeSet attrs) {

        View v = View.inflate(context, R.layout.widget_setting_item_slider, null);
        addView(v, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        itemRoot = v.findViewById(R.id.lay_item_root);
        bgLayout = v.findViewById(R.id.lay_bg);
        titleView = (TextView)v.findViewById(R.id.txt_title);
        subtitleView = (TextView)v.findViewById(R.id.txt_subtitle);
        arrowView = (ImageView) v.findViewById(R.id.img_arw);
        sliderLayout = v.findViewById(R.id.lay_slider);
        // Looked up through this FrameLayout, which already contains the inflated view after
        // addView.
        progressBar = (w_Progressbar_renewal)findViewById(R.id.progressbar);

        bgLayout.setOnClickListener(this);
        DrawableUtils.applyPressedBackground(bgLayout);

        progressBar.setOnProgressListener(new w_Progressbar_renewal.ProgressListener() {
            @Override
            public void onProgressChanged2(int value) {
                updateSubtitle();

                if (listener != null)
                    listener.onValueChanged(getId(), getValue());
            }
        });

        // Without XML attributes the fields keep their defaults: no formatter, factor 1.0 and no
        // unit.
        if (null != attrs) {
            TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.settingItemSliderAttrs);
            setTitle(a.getString(8));
            setArrowShow(a.getBoolean(4, true));
            setShowSubTitle(a.getBoolean(5, true));

            // Formatter and factor are set before setValue, so the subtitle drawn for the initial
            // value already uses them.
            setFormatter(a.getString(0));

            setFormatInc(a.getFloat(1, 1.0f));
            setInc(a.getInteger(2, 1));
            setMax(a.getInteger(6, 100));
            setMin(a.getInteger(7, 0));
            setValue(a.getInteger(9, 0));
            setIsBolus(a.getBoolean(3, false));

            a.recycle();
        }
    }

    // For interface
    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setShowSubTitle(boolean showSubtitle) {
        subtitleView.setVisibility(showSubtitle ? View.VISIBLE : View.GONE);
    }


    public void setShowUnit(boolean isShowUnit) {
        this.showUnit = isShowUnit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public void setArrowShow(boolean showArrow) {
        arrowView.setVisibility(showArrow ? View.VISIBLE : View.GONE);

        // Hiding the arrow turns the row into an always-open slider: click handling is removed and
        // the section is expanded at once without animation.
        if (!showArrow) {
            bgLayout.setOnClickListener(null);
            bgLayout.setClickable(false);

            animateSlider(true, false);
        } else {
            bgLayout.setOnClickListener(this);
        }
    }

    public void setOnSettingSliderListener(OnSettingSliderListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.lay_bg) {
            // Opens when the slider section is GONE and closes when it is visible.
            toggleSlider(sliderLayout.getVisibility() != View.VISIBLE);
        }
    }

    public int getValue() {
        return progressBar.getProgress();
    }

    public void setValue(int value) {
        // Refreshes the subtitle directly instead of relying on the progress listener.
        progressBar.setProgress(value);
        updateSubtitle();
    }

    public void setMax(int max) {
        progressBar.setMax(max);
    }

    public void setMin(int min) {
        progressBar.setMin(min);
    }

    public void setFormatter(String format) {
        if(format == null || format.equals(""))
            formatter = null;
        else
            formatter = new DecimalFormat(format);
        updateSubtitle();
    }

    public void setInc(int value) {
        progressBar.setMultiplier(value);
    }

    public void setFormatInc(double value) {
        // The same factor is passed to the progress bar and also kept locally for updateSubtitle.
        progressBar.setScale(value);
        formatInc = value;
        updateSubtitle();
    }

    public void setIsBolus(boolean value) {
        progressBar.setAltSteps(value);
    }

    public void setTheme(int theme) {
        // The theme value is used directly as a text color int.
        subtitleView.setTextColor(theme);
        progressBar.applyTheme(theme);
    }


    /**
     * handleClick, inherited from ClickHandler, is called with this widget when the slider opens;
     * onValueChanged gets the view id and the unscaled progress.
     */
    public interface OnSettingSliderListener extends ClickHandler {
        public void onValueChanged(int id, int value);
    }

}
