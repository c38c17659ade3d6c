/*
 * Combines a SeekBar with a row of minus and a row of plus step buttons into one value picker. The
 * value is kept in the progress field in value units, and the bar position is that value divided
 * by multiplier. Every change, whether from a setter, a step button or a drag, runs through
 * setProgress or setProgressAnimated. Both rebuild the button rows, clamp the value to min and
 * max, and move the bar only when its position differs. Below Android O the bar has no minimum, so
 * positions are offset by min. A value given to setPendingProgress becomes the new maximum on the
 * next click or bar change.
 */
package com.lormenix.anydana.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lormenix.anydana.chain.R;
import com.lormenix.anydana.ResourceIds;

import util.PrefsHelper;

/**
 * Acts as its own SeekBar listener and as the click listener of the plus row container; each step
 * button gets its own lambda instead.
 */
public class w_Progressbar_renewal extends FrameLayout implements SeekBar.OnSeekBarChangeListener, View.OnClickListener {
    public static final String TAG = "w_Progressbar_renewal";

    /**
     * Step sizes before multiplying, ordered smallest to largest so the rebuild loops can stop at
     * the first step that exceeds the range.
     */
    private final int[] defaultSteps = {1, 10, 100};
    private final int[] smallSteps = {1, 2, 10 };
    private final int[] largeSteps = {1, 5, 10 };

    /**
     * With altSteps set, multipliers 50 and 100 get their own tables; e.g. multiplier 50 gives
     * steps of 50, 100 and 500. Any other combination uses 1, 10 and 100 times the multiplier.
     */
    private int[] getStepArray() {
        if (altSteps && multiplier == 50) {
            return smallSteps;
        } else if (altSteps && multiplier == 100) {
            return largeSteps;
        } else {
            return defaultSteps;
        }
    }

    /**
     * Only affects the button rows: steps above max / scale are dropped, and below 1 the labels
     * are shown divided by 100.
     */
    private double scale = 1;
    private Context context;
    private SeekBar seekBar;
    private LinearLayout minusButtons;
    private LinearLayout plusButtons;
    private int max = 100;
    private int min = 0;
    private int progress = 0;
    // the seek bar position is the progress divided by this value
    private int multiplier = 1;
    /**
     * Set by each rebuild to 1 or 3; the click handlers use it to turn a button tag back into a
     * step index, so it must match the buttons on screen.
     */
    private int buttonCount = 3;
    private int progressDrawableId = -1;
    private boolean tracking = false;
    private ProgressListener onProgressListener = null;
    private boolean singleStepOnly;
    private boolean altSteps;
    /**
     * -1 means none. A positive value is applied as the new maximum, not as progress, by the next
     * step click or bar change, and is then cleared.
     */
    private int pendingProgress = -1;

    public void setPendingProgress(int pendingProgress) {
        this.pendingProgress = pendingProgress;
    }

    /**
     * Minus buttons carry tags from buttonCount down to 1, so buttonCount - tag maps them back to
     * step indices 0 upward; with three buttons, tag 3 is the smallest step. Clicks are ignored
     * while disabled, because the buttons themselves are never disabled.
     */
    private void onMinusClick(View view) {
        if (!isEnabled()) {
            return;
        }
        if (pendingProgress > 0) {
            setMax(pendingProgress);
            pendingProgress = -1;
        }

        int tag = Integer.parseInt(view.getTag().toString());
        // This may go below min; setProgressAnimated clamps it before the listener sees the value.
        progress -= multiplier * getStepArray()[buttonCount - tag];
        setProgressAnimated(progress, false);
        // If the bar moved, onProgressChanged has already notified the listener, so one click can
        // reach it twice with the same value.
        if (onProgressListener != null) {
            onProgressListener.onProgressChanged2(progress);
        }

    }

    /**
     * Plus button tags equal their step index, so no mapping is needed.
     */
    private void onPlusClick(View view) {
        if (!isEnabled()) {
            return;
        }
        if (pendingProgress > 0) {
            setMax(pendingProgress);
            pendingProgress = -1;
        }

        int tag = Integer.parseInt(view.getTag().toString());
        // This may go above max; setProgressAnimated clamps it.
        progress += multiplier * getStepArray()[tag];
        setProgressAnimated(progress, false);
        if (onProgressListener != null) {
            onProgressListener.onProgressChanged2(progress);
        }

    }

    /**
     * Builds the row from scratch each time. Buttons are inserted at position 0, so the smallest
     * step ends up rightmost and the largest leftmost. When min equals max, the existing buttons
     * are left as they are.
     */
    private void rebuildMinusButtons() {
        if (min == max) {
            return;
        }

        if (minusButtons.getChildCount() > 0) {
            minusButtons.removeAllViews();
        }

        TextView buttonTextView;
        LinearLayout.LayoutParams buttonLayoutParams;
        String buttonName;

        // Refreshed here so the count matches the buttons about to be built.
        buttonCount = singleStepOnly ? 1 : 3;
        for (int i = buttonCount; i > 0; i--) {
            // skip steps larger than the scaled range
            if (multiplier * getStepArray()[buttonCount - i] > (max / scale)) {
                break;
            }

            if (singleStepOnly) {
                buttonName = "-";
            } else if (scale >= 1) {
                buttonName = String.format("-%d", multiplier * getStepArray()[buttonCount - i] > max ? max : multiplier * getStepArray()[buttonCount - i]);
            } else {
                // A step of 50 reads -0.50 and a step of 100 reads -1.
                int step = multiplier * getStepArray()[buttonCount - i];
                if (step % 100 > 0) {
                    buttonName = String.format("-%.2f", (double) step / 100.);
                } else {
                    buttonName = String.format("-%d", step / 100);
                }
            }

            // Zero width with weight 1 shares the row evenly among the buttons; -1 is MATCH_PARENT
            // height.
            buttonLayoutParams = new LinearLayout.LayoutParams(0, -1, 1.0f);

            buttonTextView = new TextView(context);
            buttonTextView.setLayoutParams(buttonLayoutParams);
            // onMinusClick reads this tag back to find the step.
            buttonTextView.setTag(i);
            buttonTextView.setText(buttonName);
            buttonTextView.setGravity(Gravity.CENTER);
            buttonTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.xxh_48pixels));
            buttonTextView.setTextColor(Color.parseColor("#FFCC5B5B"));
            buttonTextView.setBackgroundColor(Color.parseColor("#00ffffff"));
            buttonTextView.setOnClickListener((v) -> onMinusClick(v));
            minusButtons.addView(buttonTextView, 0);

            // i equal to 1 is the last, leftmost button, so no divider goes before it.
            if (i != 1) {
                LinearLayout.LayoutParams dividerLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
                dividerLp.width = getResources().getDimensionPixelSize(R.dimen.xxh_1pixels);
                dividerLp.topMargin = getResources().getDimensionPixelSize(R.dimen.xxh_19pixels);
                dividerLp.bottomMargin = getResources().getDimensionPixelSize(R.dimen.xxh_19pixels);

                View dividerView = new View(context);
                dividerView.setLayoutParams(dividerLp);
                dividerView.setBackgroundColor(Color.parseColor("#ffccd2db"));
                minusButtons.addView(dividerView, 0);
            }
        }
    }

    /**
     * Mirrors rebuildMinusButtons but appends, so steps grow from left to right and the tags equal
     * the step indices.
     */
    private void rebuildPlusButtons() {
        if (min == max) {
            return;
        }

        if (plusButtons.getChildCount() > 0) {
            plusButtons.removeAllViews();
        }

        TextView buttonTextView;
        LinearLayout.LayoutParams buttonLayoutParams;
        String buttonName;

        buttonCount = singleStepOnly ? 1 : 3;
        for (int i = 0; i < buttonCount; i++) {
            // skip steps larger than the scaled range
            if (multiplier * getStepArray()[i] > (max / scale)) {
                break;
            }

            if (singleStepOnly) {
                buttonName = "+";
            } else if (scale >= 1) {
                buttonName = String.format("+%d", multiplier * getStepArray()[i] > max ? max : multiplier * getStepArray()[i]);
            } else {
                int step = multiplier * getStepArray()[i];
                if (step % 100 > 0) {
                    buttonName = String.format("+%.2f", (double) step / 100.);
                } else {
                    buttonName = String.format("+%d", step / 100);
                }
            }

            buttonLayoutParams = new LinearLayout.LayoutParams(0, -1, 1.0f);

            buttonTextView = new TextView(context);
            buttonTextView.setLayoutParams(buttonLayoutParams);
            buttonTextView.setTag(i);
            buttonTextView.setText(buttonName);
            buttonTextView.setGravity(Gravity.CENTER);
            buttonTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.xxh_48pixels));
            buttonTextView.setTextColor(Color.parseColor("#FF3966B3"));
            buttonTextView.setBackgroundColor(Color.parseColor("#00ffffff"));
            buttonTextView.setOnClickListener((v) -> onPlusClick(v));
            plusButtons.addView(buttonTextView);


            // No divider goes after the last button.
            if (i != buttonCount - 1) {
                LinearLayout.LayoutParams dividerLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
                dividerLp.width = getResources().getDimensionPixelSize(R.dimen.xxh_1pixels);
                dividerLp.topMargin = getResources().getDimensionPixelSize(R.dimen.xxh_19pixels);
                dividerLp.bottomMargin = getResources().getDimensionPixelSize(R.dimen.xxh_19pixels);

                View dividerView = new View(context);
                dividerView.setLayoutParams(dividerLp);
                dividerView.setBackgroundColor(Color.parseColor("#ffccd2db"));
                plusButtons.addView(dividerView);
            }
        }
    }

    /**
     * Used for XML inflation; init reads the styled attributes.
     */
    public w_Progressbar_renewal(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public void setScale(double scale) {
        this.scale = scale;
    }

    /**
     * Rescales the bar and moves it to match the kept value; e.g. max 1000, progress 300 and
     * multiplier 50 give a bar of 20 at position 6. The buttons are not rebuilt until the next
     * setProgress or setProgressAnimated. A multiplier of zero throws ArithmeticException.
     */
    public void setMultiplier(int multiplier) {
        this.multiplier = multiplier;
        seekBar.setMax(max / multiplier);
        if (seekBar.getProgress() != progress / multiplier)
            seekBar.setProgress(progress / multiplier);
    }

    /**
     * Must run before any setter, since they all touch seekBar. max is set before min so that
     * setMin uses it. setMin already calls setProgress, which builds the buttons, and altSteps
     * comes last, so it only affects later rebuilds.
     */
    public void init(Context context, AttributeSet attrs) {
        this.context = context;
        View rootView = inflate(context, R.layout.weiget_progress, null);
        addView(rootView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        seekBar = rootView.findViewById(R.id.seekbar);
        minusButtons = rootView.findViewById(R.id.lay_minus_buttons);
        plusButtons = rootView.findViewById(R.id.lay_plus_buttons);
        seekBar.setEnabled(true);
        seekBar.setOnSeekBarChangeListener(this);
        // Taps on the plus row outside its buttons reach onClick.
        plusButtons.setOnClickListener(this);

        if (attrs != null) {
            final TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.progressbarRenewalAttrs);
            setMax(a.getInteger(6, 100));
            setMin(a.getInteger(7, 0));
            setProgress(a.getInteger(8, 0));
            setProgressDrawableId(a.getResourceId(5, -1));
            setAltSteps(a.getBoolean(0, false));
            a.recycle();
        }
    }

    public void setAltSteps(boolean altSteps) {
        this.altSteps = altSteps;
    }


    public boolean isTracking() {
        return tracking;
    }

    /**
     * Changes only the bar range; the stored value is not clamped until the next setProgress.
     */
    public void setMax(int max) {
        this.max = max;
        int prog = max / multiplier;
        seekBar.setMax(prog);
    }

    /**
     * Before Android O the bar keeps a minimum of 0, so only the maximum is set and min is applied
     * as an offset when converting positions. The final setProgress clamps the current value into
     * the new range.
     */
    public void setMin(int min) {
        this.min = min;
        int max2 = max / multiplier;
        int min2 = min / multiplier;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            seekBar.setMax(max2);
            seekBar.setMin(min2);
        }else{
            seekBar.setMax(max2);
        }
        setProgress(progress);
    }

    public void setSingleStepOnly(boolean singleStepOnly) {
        this.singleStepOnly = singleStepOnly;
    }

    /**
     * Only positive ids are applied, so the default -1 leaves the bar drawable unchanged. The
     * stored id also picks the background layer in applyTheme.
     */
    public void setProgressDrawableId(int id) {
        progressDrawableId = id;

        if (progressDrawableId > 0) {
            if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.LOLLIPOP) {
                seekBar.setProgressDrawable(getResources().getDrawable(progressDrawableId, null));
            } else {
                seekBar.setProgressDrawable(getResources().getDrawable(progressDrawableId));
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Steps by a fixed 10 whatever the multiplier. The listener hears of it only through the
        // bar's own change callback.
        progress += 10;
        setProgress(progress);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (pendingProgress > 0) {
            setMax(pendingProgress);
            pendingProgress = -1;
        }

        if (fromUser) {
            setProgress(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? (progress * multiplier) : min + progress * multiplier);
        }

        // The listener gets the clamped stored value, not the raw bar position.
        if (onProgressListener != null) {
            onProgressListener.onProgressChanged2(this.progress);
        }

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        tracking = true;
        Log.e(TAG, "onStartTrackingTouch");
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        tracking = false;
        Log.e(TAG, "onStartTrackingTouch");
        if (onProgressListener != null) {
            onProgressListener.onProgressChanged2(this.progress);
        }

    }

    /**
     * Receives the clamped value in units, from bar changes, step clicks and the end of a drag.
     */
    public interface ProgressListener {
        void onProgressChanged2(int progress);
    }

    /**
     * Picks the bar drawable by the saved theme index 0 to 5. Other indices keep the current
     * drawable, including one set through setProgressDrawableId.
     */
    public void applyTheme(int color) {

        PrefsHelper p_instance_Pref = PrefsHelper.getInstance(context);
        int i_value_theme = p_instance_Pref.getIntWithDefault("PREF_KEY_THEME_INDEX", 0);


        switch (i_value_theme) {
            case 0:
                seekBar.setProgressDrawable(context.getResources().getDrawable(R.drawable.seekbar_progress_blue));
                break;
            case 1:
                seekBar.setProgressDrawable(context.getResources().getDrawable(R.drawable.seekbar_progress_cyan));
                break;
            case 2:
                seekBar.setProgressDrawable(context.getResources().getDrawable(R.drawable.seekbar_progress_green));
                break;
            case 3:
                seekBar.setProgressDrawable(context.getResources().getDrawable(R.drawable.seekbar_progress_yellow));
                break;
            case 4:
                seekBar.setProgressDrawable(context.getResources().getDrawable(R.drawable.seekbar_progress_orange));
                break;
            case 5:
                seekBar.setProgressDrawable(context.getResources().getDrawable(R.drawable.seekbar_progress_pink));
                break;
        }

        // The cast needs a LayerDrawable, because its background layer is swapped: gray when a
        // custom drawable id was set, the plain one otherwise.
        final LayerDrawable progressDrawable = (LayerDrawable) seekBar.getProgressDrawable();

        progressDrawable.setDrawableByLayerId(android.R.id.background, context.getResources().getDrawable(progressDrawableId > 0 ? R.drawable.seekbar_bg_gray : R.drawable.seekbar_bg));

        // SRC_ATOP keeps the thumb's shape and paints it in color.
        seekBar.getThumb().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Returns the clamped value in units, not the bar position.
     */
    public int getProgress() {
        return progress;
    }



    /**
     * Disables the bar directly; the step buttons stay clickable and check isEnabled() themselves.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        seekBar.setEnabled(enabled);
    }

    public void setOnProgressListener(ProgressListener onProgressListener) {
        this.onProgressListener = onProgressListener;
    }

    /**
     * Rebuilds the buttons on every call, even when only the value changed. Out-of-range values
     * are clamped; e.g. 130 with max 100 becomes 100. Moving the bar fires onProgressChanged with
     * fromUser false, which notifies the listener.
     */
    public void setProgress(int progress) {
        this.progress = progress;
        rebuildPlusButtons();
        rebuildMinusButtons();
        if (this.progress > this.max) {
            this.progress = this.max;
        } else if (this.progress < this.min) {
            this.progress = this.min;
        }

        // Skipping an unchanged position stops the fromUser write-back from moving the bar again.
        // Below O, with min 20, value 100 and multiplier 1, the bar sits at 80; positions above 80
        // convert past max and are clamped back here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (this.seekBar.getProgress() != this.progress / multiplier)
                this.seekBar.setProgress(this.progress / multiplier);
        }else{
            // without SeekBar.setMin the minimum is added as an offset
            if (this.seekBar.getProgress() != (this.progress - this.min )/ multiplier)
                this.seekBar.setProgress((this.progress - this.min )/ multiplier);
        }
    }

    /**
     * Same steps as setProgress, but it can animate the bar move.
     */
    public void setProgressAnimated(int progress, boolean animated) {
        this.progress = progress;
        rebuildPlusButtons();
        rebuildMinusButtons();
        if (this.progress > this.max) {
            this.progress = this.max;
        } else if (this.progress < this.min) {
            this.progress = this.min;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (seekBar.getProgress() != this.progress / multiplier)
                seekBar.setProgress(this.progress / multiplier, animated);
        }else{
            if (seekBar.getProgress() != (this.progress - this.min) / multiplier) {
                // SeekBar.setProgress with an animate flag exists only from Android N, so older
                // versions jump to the position.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                    seekBar.setProgress((this.progress - min ) / multiplier, animated);
                } else {
                    seekBar.setProgress((this.progress - min ) / multiplier);
                }
            }
        }
    }
}
