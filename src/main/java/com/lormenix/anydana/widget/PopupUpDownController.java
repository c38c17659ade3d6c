package com.lormenix.anydana.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lormenix.anydana.chain.R;
import com.lormenix.anydana.ResourceIds;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Up/down picker whose value is the seek bar progress. It is displayed as a label from valueLabels
 * or as progress times formatInc.
 */
public class PopupUpDownController extends FrameLayout {
    private final String tag = this.getClass().getSimpleName();

    private w_Progressbar_renewal seekBar;
    private TextView titleText = null;
    private TextView valueText = null;
    private TextView valueUnitText = null;

    private ArrayList<String> valueLabels     = new ArrayList<String>();

    private DecimalFormat formatter           = null;
    private double       formatInc            = 1.0;
    private ValueChangeListener valueChangeListener = null;

    /**
    * Interfaces
    */
    public interface ValueChangeListener {
        /**
         * tracking is the seek bar's tracking state at the moment of notification.
         */
        void onValueChanged(PopupUpDownController source, int value, boolean tracking);
    }

    private void onProgressChanged(int progress) {
        // The text updates at once, but the listener is debounced.
        updateValueText();

        // Rapid progress changes collapse into one notification, posted 5 ms after the last
        // change.
        removeCallbacks(updateRunnable);
        postDelayed(updateRunnable, 5);
    }

    private Runnable updateRunnable = () -> {
        notifyValueChanged();
    };
    private void notifyValueChanged() {
        if ( valueChangeListener != null ) {
            valueChangeListener.onValueChanged(this, getValue(), isTracking());
        }
    }

    /**
    * Update value text label
    */
    private void updateValueText() {
        if ( valueLabels.size() > 0 ) {
            // Progress is used directly as the label index. setStringViewArray sets the range to
            // 0..size-1 so it stays in bounds.
            valueText.setText( valueLabels.get(seekBar.getProgress()) );
        } else if ( formatter != null ) {
            // Example: progress 25, formatInc 0.1 and pattern "0.0" show "2.5".
            double newVal = (double) seekBar.getProgress() * formatInc;
            String formatted = formatter.format(newVal);
            valueText.setText( String.format("%s", formatted ));
        } else {
            // Without a formatter the raw double is shown. Progress 3 with formatInc 1.0 shows
            // "3.0".
            valueText.setText( String.format("%s", (double) seekBar.getProgress() * formatInc) );
        }
    }

    /**
    * Inflates the layout and applies the XML attributes.
    */
    public void initView(Context context, AttributeSet attrs) {
        View parentView = inflate(context, R.layout.widget_popup_updown, null);
        addView(parentView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        titleText = (TextView) parentView.findViewById(R.id.txt_updown_title);
        valueText = (TextView) parentView.findViewById(R.id.txt_updown_value);
        valueUnitText = (TextView) parentView.findViewById(R.id.txt_updown_value_unit);

        seekBar = (w_Progressbar_renewal) parentView.findViewById(R.id.seekbar);

        seekBar.setOnProgressListener((progress) -> {
            onProgressChanged(progress);
        });

        if (attrs != null) {
            // The indexes are positions in ResourceIds.popupUpDownControllerAttrs and must follow
            // its order.
            TypedArray typedArray = context.obtainStyledAttributes(attrs, ResourceIds.popupUpDownControllerAttrs);
            setTitle(typedArray.getString(7));
            setValueUnit(typedArray.getString(9));
            setFormatter(typedArray.getString(0));
            // The format and scale are set before the value, so the first updateValueText after
            // setValue uses them.
            setFormatInc(typedArray.getFloat(1, 1.0f));
            setInc(typedArray.getInteger(2, 1));
            // The defaults give a range of 0..100 in steps of 1, and the range is set before the
            // initial value is applied.
            setMax(typedArray.getInteger(5, 100));
            setMin(typedArray.getInteger(6, 0));
            setValue(typedArray.getInteger(8, 0));
            // This sets the seek bar's alternate steps.
            setIsBolus(typedArray.getBoolean(3, false));
            typedArray.recycle();
        }
        setSoundEffectsEnabled(false);
    }

    /**
    * Constructor.
    */
    public PopupUpDownController(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Initialize view
        initView(context, attrs);
    }

	/**
	* Returns whether the progress bar is tracking.
	*/
    public boolean isTracking() {
        return seekBar.isTracking();
    }

	/**
	* Method for obtaining the value of the control.
	*/
    public int getValue() {
        return seekBar.getProgress();
    }

	/**
	* Sets the maximum allowed modified value.
	*/
    public void setChangeMax(int maxToSet) {
        seekBar.setPendingProgress(maxToSet);
    }

	/**
	* Enables or disables the control and shows or hides the progress bar.
	*/
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        seekBar.setEnabled(enabled);
        // Disabling removes the bar from the layout with GONE, so its space collapses as well.
        seekBar.setVisibility( enabled ? View.VISIBLE : View.GONE);
    }

	/**
	* Sets the scale for the progress bar.
	*/
    public void setFormatInc(double finc) {
        formatInc = finc;
        seekBar.setScale(formatInc);
        updateValueText();
    }

	/**
	* Sets the value formatter string for the value text.
	*/
    public void setFormatter(String format) {
        // A null or empty pattern falls back to plain double output. An invalid pattern makes
        // DecimalFormat throw IllegalArgumentException.
        if (format != null && format.equals("") == false) {
            formatter = new DecimalFormat(format);
        } else {
            formatter = null;
        }

        updateValueText();
    }

	/**
	* Sets the unit value for each click handled by the progress bar.
	*/
    public void setInc(int val) {
        seekBar.setMultiplier(val);
    }

	/**
	* Sets if the value is a bolus value.
	*/
    public void setIsBolus(boolean val) {
        seekBar.setAltSteps(val);
    }

	/**
	* Sets the maximum value.
	*/
    public void setMax(int val) {
        seekBar.setMax(val);
    }

	/**
	* Sets the minimum value.
	*/
    public void setMin(int val) {
        seekBar.setMin(val);
    }

	/**
	* Sets the listener notified when the value changes.
	*/
    public void setOnValueChangeListener(ValueChangeListener listener) {
        this.valueChangeListener = listener;
    }

	/**
	* Method to change the array of values to represent. If null is specified, the default format will be used.
	*/
    public void setStringViewArray(ArrayList<String> strings) {
        valueLabels = strings;

        // Null becomes an empty list, which restores numeric text but keeps the previous range and
        // step mode.
        if (valueLabels == null) valueLabels = new ArrayList<String>();
        if (valueLabels.size() > 0) {
            // A non-empty list switches to single steps, sets the range to 0..size-1 and resets to
            // the first label. For example, 3 labels give 0..2.
            seekBar.setSingleStepOnly(true);
            setMax(valueLabels.size() - 1);
            setMin(0);
            setValue(0);
        }
    }

	/**
	* Sets the theme color for the control.
	*/
    public void setTheme(int color) {
        titleText.setTextColor(color);
        seekBar.applyTheme(color);
    }

	/**
	* Sets the item's title from a string ID.
	*/
    public void setTitle(int resId) {
        titleText.setText(resId);
    }

	/**
	* Sets the item's title.
	*/
    public void setTitle(String title) {
        titleText.setText(title);
    }

	/**
	* Sets the value for the selection.
	*/
    public void setValue(int val) {
        // The text is refreshed explicitly after the progress is set.
        seekBar.setProgress(val);
        updateValueText();
    }

	/**
	* Sets the item's value text unit label.
	*/
    public void setValueUnit(int resId) {
        valueUnitText.setText(resId);
    }

    public void setValueUnit(String unitText) {
        valueUnitText.setText(unitText);
    }
}
