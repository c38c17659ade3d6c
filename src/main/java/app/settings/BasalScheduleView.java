/*
 * Shows one basal schedule as a pager item: a bar chart of per-hour rates, a day total and the sum
 * over a movable hour window, plus an edit button that reports the schedule type to a listener.
 * setBarchartData and setTimeRange store state and call refreshViews, which recomputes both sums
 * from barchartData and redraws the text and the chart. The arrow buttons shift the window one
 * hour and refresh in the same way. initViews runs from the constructor and must finish before any
 * setter, because every method writes to the views it looks up. Rates are kept as integers in
 * hundredths and are divided by 100 only for display.
 */
package app.settings;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lormenix.anydana.chain.R;
import com.lormenix.anydana.widget.BasalBarchart;
import com.lormenix.danar.util.BleCommendUtil;
import com.lormenix.danar.util.PumpManager;

import java.text.DecimalFormat;
import java.util.ArrayList;

import util.DrawableUtils;

public class BasalScheduleView extends LinearLayout implements View.OnClickListener {

    private Context context = null;
    private BasalEditListener titleClickListener = null;
    private TextView titleText = null;
    private TextView totalBasalTitle = null;
    private TextView totalBasalValue = null;
    private TextView basalRateTitle = null;
    private TextView basalRateValue = null;
    private TextView basalUnitText = null;
    private BasalBarchart barchart = null;
    private TextView timeStartText = null;
    private TextView timeEndText = null;
    private TextView editButton = null;

    /**
     * Opaque value handed back unchanged through onEditRequested; it is 0 until setType is called.
     */
    private int scheduleType = 0;
    /**
     * The arrow buttons keep startHour in 0..23 and endHour in 1..24, and sumRateInRange treats
     * endHour as exclusive; setTimeRange stores whatever it is given without checking.
     */
    private int startHour = 0;
    private int endHour = 0;
    /**
     * Holds one rate per list index, which sumRateInRange reads as hour slots; while it is null,
     * both sums come out as 0.
     */
    private ArrayList<Integer> barchartData = null;

    public interface BasalEditListener {
        void onEditRequested(int type);
    }


    public BasalScheduleView(Context context) {
        super(context);
        this.initViews(context);
    }

    /**
     * Shifts both ends back one hour, each with its own wrap, so the window keeps its width across
     * midnight: 0..1 becomes 23..24.
     */
    private void moveWindowBackward() {
        if (--startHour < 0) {
            startHour = 23;
        }
        if (--endHour < 1) {
            endHour = 24;
        }
        this.refreshViews();
    }

    /**
     * Works like moveWindowBackward in the other direction: 23..24 becomes 0..1.
     */
    private void moveWindowForward() {
        if (++endHour > 24) {
            endHour = 1; // 00:00-00:59
        }
        if (++startHour > 23) {
            startHour = 0; // 00:00-00:59
        }
        this.refreshViews();
    }

    /**
     * Sums the slots in [start, end): start 6 and end 9 add indices 6, 7 and 8; start 22 and end 2
     * take the wrapping branch and add 22, 23, 0 and 1; equal bounds add every slot.
     */
    private int sumRateInRange(int start, int end) {
        int sum = 0;
        if (barchartData != null) {
            int count = barchartData.size();
            for (int i=0; i<count; i++) {
                if (start == end) {
                    sum += barchartData.get(i);
                    continue;
                }
                // a range that wraps past midnight
                if (start > end) {
                    if (start <= i || i < end) {
                        sum += barchartData.get(i);
                    }
                } else {
                    if (start <= i && i < end) {
                        sum  += barchartData.get(i);
                    }
                }
            }
        }
        return sum;
    }

    private void initViews(Context context) {
        this.context = context;
        View rootView = View.inflate(context, R.layout.layout_setting_basal_pageritem, null);
        this.addView(rootView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        titleText = rootView.findViewById(R.id.txt_item_title);
        totalBasalTitle = rootView.findViewById(R.id.txt_tatalbasal_title);
        totalBasalValue = rootView.findViewById(R.id.txt_tatalbasal_value);
        basalRateTitle = rootView.findViewById(R.id.txt_basalrate_title);
        basalRateValue = rootView.findViewById(R.id.txt_basalrate_value);
        basalUnitText  = rootView.findViewById(R.id.txt_basalrate_unit);
        barchart = rootView.findViewById(R.id.basal_barchart);
        timeStartText = rootView.findViewById(R.id.txt_time_start);
        timeEndText = rootView.findViewById(R.id.txt_time_end);
        View imgLeft = rootView.findViewById(R.id.img_time_left);
        View imgRight = rootView.findViewById(R.id.img_time_right);
        editButton = rootView.findViewById(R.id.txt_edit);
        imgLeft.setOnClickListener(this);
        imgRight.setOnClickListener(this);
        editButton.setOnClickListener(this);
        DrawableUtils.applyPressedImageView(imgLeft);
        DrawableUtils.applyPressedImageView(imgRight);
        this.setTitle(null);
    }

    /**
     * Recomputes both totals on every call rather than caching them, so it has to run after any
     * change to barchartData or to the window.
     */
    private void refreshViews() {
        DecimalFormat s = new DecimalFormat("0.00");
        DecimalFormat num2 = new DecimalFormat("00");
        // With the flag set, the total is shown as an hourly average; the division by 24 happens
        // in int before the cast, so a total of 2410 becomes 100 and shows as 1.00.
        if(PumpManager.getInstance(context).isExtraFlagSet()){
            totalBasalValue.setText(s.format((double)(getTotalRate()/24)/ 100d));
            basalUnitText.setText(R.string.str_019_1);
        }else{
            totalBasalValue.setText(s.format((double)getTotalRate() / 100d));
            basalUnitText.setText(R.string.str_019);
        }

        // A window sum of 375 shows as 3.75, and hours are padded to two digits, so 9 shows as 09.
        basalRateValue.setText(s.format((double)sumRateInRange(startHour, endHour) / 100d));
        timeStartText.setText(num2.format(startHour));
        timeEndText.setText(num2.format(endHour));
        barchart.setData(barchartData, startHour, endHour);
    }

    private int getTotalRate() {
        int totalRate = 0;
        if (barchartData != null) {
            int length = barchartData.size();
            for (int i=0; i<length; i++) {
                int r = barchartData.get(i);
                totalRate += r;
            }
        }
        return  totalRate;
    }

    public void setTimeRange(int startHour, int endHour) {
        this.startHour = startHour;
        this.endHour = endHour;
        refreshViews();
    }

    /**
     * refreshViews does not call this; the owner calls it to switch the total label between two
     * strings according to the pump model check.
     */
    public void refreshTotalTitle() {
        if(BleCommendUtil.getInstance().isPumpModelDanaI()){
            totalBasalTitle.setText(context.getString(R.string.str_208_1));
        }else {
            totalBasalTitle.setText(context.getString(R.string.str_208));
        }
    }

    /**
     * A null or empty title falls back to the default string; initViews relies on this to set the
     * first title.
     */
    public void setTitle(String title) {
        if (title == null || title.equals("")) {
            titleText.setText(R.string.str_212);
        } else {
            titleText.setText(title);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // When no listener is registered, a tap on edit does nothing.
        if (id == R.id.txt_edit) {
            if (this.titleClickListener != null) {
                this.titleClickListener.onEditRequested(scheduleType);
            }
        } else if (id == R.id.img_time_left) {
            this.moveWindowBackward();
        } else if (id == R.id.img_time_right) {
            this.moveWindowForward();
        }
    }

    public void setBarchartData(ArrayList<Integer> value) {
        this.barchartData = value;
        this.refreshViews();
    }

    public void setOnTitleClickListener(BasalEditListener listener) {
        this.titleClickListener = listener;
    }

    public void setTheme(int mainColor) {
        totalBasalTitle.setTextColor(mainColor);
        basalRateTitle.setTextColor(mainColor);
        barchart.setMainColor(mainColor);
        editButton.setTextColor(mainColor);
    }

    public void setType(int type) {
        this.scheduleType = type;
    }
}
