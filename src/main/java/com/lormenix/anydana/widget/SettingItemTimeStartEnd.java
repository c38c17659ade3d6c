/*
 * Shows a setting row with a title, a start–end time range and an on/off switch, and can expand a
 * section below it with separate start and end time labels. Start and end are kept as hour and
 * minute fields in two Calendars. Every setter writes its field, redraws the range text and the
 * matching label, then reports all four 24-hour values to the listener. Tapping a time label opens
 * one shared time picker seeded with that time, and its callback routes back through
 * updateStartTime or updateEndTime. The section opens and closes by animating the root's height,
 * driven by the switch and, while the switch is on, by taps on the row.
 */
package com.lormenix.anydana.widget;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.android.datetimepicker.time.RadialPickerLayout;
import com.android.datetimepicker.time.TimePickerDialog;
import com.lormenix.anydana.ResourceIds;
import com.lormenix.anydana.chain.R;

import app.password.ClickHandler;
import app.theme.GlucoseUtils;
import app.theme.HeightAnimation;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import util.DrawableUtils;

public class SettingItemTimeStartEnd extends FrameLayout implements CustomSwitch.OnValueChangedListener, View.OnClickListener {
    /**
     * Kept for reading styled attributes, theming the picker and reaching the fragment manager;
     * onClick casts it to Activity, so the widget must be created with an Activity context.
     */
    private Context context = null;
    private OnTimeAndSwitchChangeListener listener = null;

    private View itemRoot = null;
    private View bgLayout = null;
    private TextView titleView = null;
    private TextView timeRangeView = null;
    private CustomSwitch switchView = null;
    private TextView startTimeView = null;
    private TextView endTimeView = null;
    /**
     * Created on the first tap and reused for both start and end; each show re-initializes it with
     * the matching callback and time.
     */
    private TimePickerDialog timePicker;

    private View timeLayout = null;

    /**
     * Only hour and minute matter here, because initView resets both calendars to epoch 0 before
     * any field is set.
     */
    private Calendar startCalendar = Calendar.getInstance();
    private Calendar endCalendar = Calendar.getInstance();
    /**
     * True from the start of an open until the start of a close; onValueChanged uses it to skip
     * collapsing a section that is not shown.
     */
    private boolean bottomShow = false;
    private boolean expandable = true;

    /**
     * Formats as AM/PM marker, then the 12-hour hour and minutes, so 14:05 prints as "PM 02:05" in
     * an English locale; it follows the default locale and time zone.
     */
    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("aa hh:mm");

    /**
     * Two separate callbacks let the single shared picker write to the start time or the end time,
     * depending on which label opened it.
     */
    private TimePickerDialog.OnTimeSetListener startListener = (view, hour, minute) -> onStartTimeSet(view, hour, minute);
    private TimePickerDialog.OnTimeSetListener endListener = (view, hour, minute) -> onEndTimeSet(view, hour, minute);

    public SettingItemTimeStartEnd(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    /**
     * Row taps toggle the section only while the switch is on; with the switch off they do
     * nothing.
     */
    private void onBgClick(View v) {
        if (switchView.isChecked()) {
                animateSwitchSection(timeLayout.getVisibility() != View.VISIBLE);
        }
    }

    private void onStartTimeSet(RadialPickerLayout view, int hour, int minute) {
        updateStartTime(hour, minute);
    }

    private void onEndTimeSet(RadialPickerLayout view, int hour, int minute) {
        updateEndTime(hour, minute);
    }

    private void notifyTimeChanged() {
        if (listener != null) {
            // HOUR_OF_DAY gives 0–23, so a 10 PM start is reported as 22 even though the labels
            // show 12-hour text.
            int startMin = startCalendar.get(Calendar.MINUTE);
            int startHour = startCalendar.get(Calendar.HOUR_OF_DAY);
            int endMin = endCalendar.get(Calendar.MINUTE);
            int endHour = endCalendar.get(Calendar.HOUR_OF_DAY);
            listener.onTimeChanged(startHour, startMin, endHour, endMin);
        }
    }

    //For switch section
    private void animateSwitchSection(boolean open) {
        animateSection(open, true);
    }

    /**
     * The expanded height is the unit height plus the section height; only an open notifies the
     * listener through handleClick.
     */
    private void animateSection(boolean open, boolean animate) {
        int unitHeight = getResources().getDimensionPixelSize(R.dimen.xxh_156pixels);
        int sectionHeight = getResources().getDimensionPixelSize(R.dimen.xxh_258pixels);


        if (animate) {
            if (open) {
                bottomShow = true;
                timeLayout.setVisibility(View.VISIBLE);

                Animation a = new HeightAnimation(itemRoot, 250, unitHeight, unitHeight + sectionHeight);
                itemRoot.startAnimation(a);

                if (listener != null) listener.handleClick(this);
            } else {
                bottomShow = false;
                // Left visible during the shrink so the time labels stay drawn; onAnimationEnd
                // hides it.
                timeLayout.setVisibility(View.VISIBLE);

                Animation a = new HeightAnimation(itemRoot, 250, unitHeight + sectionHeight, unitHeight);
                a.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        timeLayout.setVisibility(View.GONE);
                    }
                });

                itemRoot.startAnimation(a);
            }
        } else {
            if (open) {
                bottomShow = true;
                timeLayout.setVisibility(View.VISIBLE);

                // The non-animated path writes the final height into the layout params and
                // requests layout.
                ViewGroup.LayoutParams lp = itemRoot.getLayoutParams();
                lp.height = unitHeight + sectionHeight;
                itemRoot.requestLayout();

                if (listener != null) listener.handleClick(this);
            } else {
                bottomShow = false;
                timeLayout.setVisibility(View.GONE);

                ViewGroup.LayoutParams lp = itemRoot.getLayoutParams();
                lp.height = unitHeight;
                itemRoot.requestLayout();
            }
        }
    }

    @Override
    public void onValueChanged(boolean isToggled) {
        // Turning the switch on always opens the section; turning it off collapses it only if it
        // was shown, so a closed section is not animated down from the expanded height.
        if (isToggled || bottomShow) {
            animateSwitchSection(isToggled);
        }

        // The listener hears every switch change, whether or not the section moved.
        if (listener != null) listener.onSwitchChanged(isToggled);
    }

    public void collapseSection(boolean animate) {
        animateSection(false, animate);
    }

    //Init
    public void initView(Context context, AttributeSet attrs) {
        this.context = context;

        View v = View.inflate(context, R.layout.widget_setting_item_time_start_end, null);
        addView(v, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        itemRoot = v.findViewById(R.id.lay_item_root);
        bgLayout = v.findViewById(R.id.lay_bg);
        bgLayout.setOnClickListener(v1 -> onBgClick(v1));

        titleView = (TextView) v.findViewById(R.id.txt_title);
        timeRangeView = (TextView) v.findViewById(R.id.txt_time_start_end);
        switchView = (CustomSwitch) v.findViewById(R.id.switch_onoff);
        startTimeView = (TextView) v.findViewById(R.id.txt_time_start);
        endTimeView = (TextView) v.findViewById(R.id.txt_time_end);
        timeLayout = v.findViewById(R.id.lay_time_start_end);

        startTimeView.setOnClickListener(this);
        endTimeView.setOnClickListener(this);
        // Resetting to epoch 0 fixes the date part, so the two calendars differ only in the hour
        // and minute set afterwards.
        startCalendar.setTimeInMillis(0);
        endCalendar.setTimeInMillis(0);

        DrawableUtils.applyPressedBackground(bgLayout);
        DrawableUtils.applyPressedBackground(startTimeView);
        DrawableUtils.applyPressedBackground(endTimeView);

        if (null != attrs) {
            // Each XML attribute goes through a public setter, which also draws the labels; the
            // listener is still null here, so notifyTimeChanged does nothing during inflation.
            TypedArray a = this.context.obtainStyledAttributes(attrs, ResourceIds.settingItemTimeStartEndAttrs);
            setTitle(a.getString(5));
            setStartTimeHour(a.getInteger(3, 0));
            setStartTimeMin(a.getInteger(4, 0));
            setEndTimeHour(a.getInteger(0, 0));
            setEndTimeMin(a.getInteger(1, 0));
            a.recycle();
        }
    }

    //For interface
    public void setTitle(String title) {
        titleView.setText(title);
    }

    public int getStartTimeHour() {
        return startCalendar.get(Calendar.HOUR_OF_DAY);
    }

    public void setStartTimeHour(int hour) {
        startCalendar.set(Calendar.HOUR_OF_DAY, hour);
        // Example: a start of 22:00 and an end of 06:30 put "PM 10:00" and "AM 06:30" into the
        // str_168 template.
        timeRangeView.setText(getResources().getString(R.string.str_168, TIME_FORMAT.format(startCalendar.getTime()), TIME_FORMAT.format(endCalendar.getTime())));
        startTimeView.setText(TIME_FORMAT.format(startCalendar.getTime()));
        notifyTimeChanged();
    }

    public int getStartTimeMin() {
        return startCalendar.get(Calendar.MINUTE);
    }

    public void setStartTimeMin(int min) {
        startCalendar.set(Calendar.MINUTE, min);
        timeRangeView.setText(getResources().getString(R.string.str_168, TIME_FORMAT.format(startCalendar.getTime()), TIME_FORMAT.format(endCalendar.getTime())));
        startTimeView.setText(TIME_FORMAT.format(startCalendar.getTime()));
        notifyTimeChanged();
    }

    /**
     * Sets hour and minute together, so the listener gets one notification instead of the two that
     * setStartTimeHour plus setStartTimeMin would send.
     */
    public void updateStartTime(int hour, int minute) {
        startCalendar.set(Calendar.HOUR_OF_DAY, hour);
        startCalendar.set(Calendar.MINUTE, minute);
        timeRangeView.setText(getResources().getString(R.string.str_168, TIME_FORMAT.format(startCalendar.getTime()), TIME_FORMAT.format(endCalendar.getTime())));
        startTimeView.setText(TIME_FORMAT.format(startCalendar.getTime()));
        notifyTimeChanged();
    }

    public int getEndTimeHour() {
        return endCalendar.get(Calendar.HOUR_OF_DAY);
    }

    public void setEndTimeHour(int hour) {
        endCalendar.set(Calendar.HOUR_OF_DAY, hour);
        timeRangeView.setText(getResources().getString(R.string.str_168, TIME_FORMAT.format(startCalendar.getTime()), TIME_FORMAT.format(endCalendar.getTime())));
        endTimeView.setText(TIME_FORMAT.format(endCalendar.getTime()));
        notifyTimeChanged();
    }

    public int getEndTimeMin() {
        return endCalendar.get(Calendar.MINUTE);
    }

    public void setEndTimeMin(int min) {
        endCalendar.set(Calendar.MINUTE, min);
        timeRangeView.setText(getResources().getString(R.string.str_168, TIME_FORMAT.format(startCalendar.getTime()), TIME_FORMAT.format(endCalendar.getTime())));
        endTimeView.setText(TIME_FORMAT.format(endCalendar.getTime()));
        notifyTimeChanged();
    }

    /**
     * End-time counterpart of updateStartTime; the picker's end callback lands here.
     */
    public void updateEndTime(int hour, int minute) {
        endCalendar.set(Calendar.HOUR_OF_DAY, hour);
        endCalendar.set(Calendar.MINUTE, minute);
        timeRangeView.setText(getResources().getString(R.string.str_168, TIME_FORMAT.format(startCalendar.getTime()), TIME_FORMAT.format(endCalendar.getTime())));
        endTimeView.setText(TIME_FORMAT.format(endCalendar.getTime()));
        notifyTimeChanged();
    }

    //For switch
    public void initSwitch(boolean checked) {
        switchView.setChecked(checked, false);

        // Always starts a collapse animation from the expanded height down to the unit height,
        // whatever the checked state, and leaves bottomShow false.
        animateSwitchSection(false);
        // The listener is attached after setChecked, so on the first call that setChecked cannot reach
        // onValueChanged here.
        switchView.setOnValueChangedListener(this);
    }

    public void setChecked(boolean checked) {
        switchView.setChecked(checked, true);
    }

    public boolean isSwitchOn() {
        return switchView.isChecked();
    }

    public Boolean getBottomShow() {
        return bottomShow;
    }

    public void setOnTimeAndSwitchChangeListener(OnTimeAndSwitchChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        DialogFragment selected = null;

        switch (v.getId()) {
            case R.id.txt_time_start:
                if (timePicker == null) {
                    timePicker = new TimePickerDialog();
                }

                // Re-initialized with the start callback and the current start time, so the single
                // instance shows the right values on every show.
                timePicker.initialize(startListener, getStartTimeHour(), getStartTimeMin(), false);
                GlucoseUtils.applyTimePickerTheme(context, timePicker);
                selected = timePicker;
                // The fragment tag names which time is being edited; the cast requires an Activity
                // context.
                selected.show(((Activity) context).getFragmentManager(), "START_TIME");
                break;

            case R.id.txt_time_end:
                if (timePicker == null) {
                    timePicker = new TimePickerDialog();
                }

                timePicker.initialize(endListener, getEndTimeHour(), getEndTimeMin(), false);
                GlucoseUtils.applyTimePickerTheme(context, timePicker);
                selected = timePicker;
                selected.show(((Activity) context).getFragmentManager(), "END_TIME");
                break;
        }
    }

    /**
     * One color goes to all three time texts and the switch, while the title keeps its own color.
     */
    public void setTheme(int color) {
        timeRangeView.setTextColor(color);
        startTimeView.setTextColor(color);
        endTimeView.setTextColor(color);

        switchView.setTheme(color);
    }

    /**
     * handleClick, from ClickHandler, receives this widget whenever the section opens;
     * onTimeChanged always carries both times in 24-hour form.
     */
    public interface OnTimeAndSwitchChangeListener extends ClickHandler {
        public void onTimeChanged(int startHour, int startMin, int endHour, int endMin);
        public void onSwitchChanged(boolean isOn);
    }
}
