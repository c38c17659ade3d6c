/*
 * Shows the pump's clock as an editable date and time, and sends an edited time back to the pump.
 * onShow copies the ClockPacket from data into calendar, and refreshViews draws it. The pickers,
 * the AM/PM toggle and the phone-time button all edit calendar directly. Back and save compare
 * calendar with the pump clock through hasChanged, then either close the screen or show the
 * "SaveConfirm" dialog. Its answer passes through onPopupResult and handleDialogResult to
 * confirmSend and sendTimeToDevice, and connectionListener closes the screen once the pump
 * replies; busy and syncOnSave are shared by these paths.
 */
package app.settings;

import android.bluetooth.BluetoothDevice;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.android.datetimepicker.date.DatePickerDialog;
import com.android.datetimepicker.time.RadialPickerLayout;
import com.android.datetimepicker.time.TimePickerDialog;
import com.lormenix.anydana.BaseActivity;
import com.lormenix.anydana.BaseScreen.ResultCallback;
import com.lormenix.anydana.PopupView;
import com.lormenix.anydana.chain.R;
import com.lormenix.anydana.popup.PopupIdProvider;
import com.lormenix.danar.util.PumpManager;
import com.lormenix.danar.util.PumpManager.ConnectionCallback;

import app.screen.ScreenNavigator;
import app.screen.TitleBarScreen;
import app.theme.GlucoseUtils;
import app.theme.SpeechPlayer;
import app.theme.ThemeColors;
import codec.tags.TaggedCodec;
import popup.ThreeButtonDialog;
import pump.packet.ClockPacket;
import pump.packet.PairingPacket;
import pump.packet.StatusReportPacket;
import util.DrawableUtils;
import util.PrefsHelper;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DeviceTimeView extends TitleBarScreen implements View.OnClickListener {
    /**
     * Stays null when data is not a DeviceTimeArgs; hasChanged then reports no change, so the
     * screen can only be closed.
     */
    private DeviceTimeArgs args = null;
    private ScreenNavigator host;
    /**
     * Phone time captured when the device-time button is tapped; the "SetDeviceTime" dialog branch
     * copies it into calendar again.
     */
    private Calendar deviceCalendar = Calendar.getInstance();
    private View rootView;
    private Button btnDeviceTime;
    private TextView txtDateYear;
    private TextView txtDateMonth;
    private TextView txtDateDay;

    private TextView txtTime;
    private TextView txtAmpmOval;
    private TextView txtSetTime;

    private DatePickerDialog datePicker;

    private TimePickerDialog timePicker;

    /**
     * The time being edited; every view and the packet sent to the pump are built from it.
     */
    private Calendar calendar = Calendar.getInstance();
    private String themeName = null;
    private static final DecimalFormat yearFormat = new DecimalFormat("0000");
    private static final DecimalFormat twoDigitFormat = new DecimalFormat("00");
    /**
     * Decides whether a "No" answer in the save dialog also closes the screen. Save with a change
     * sets it false, so "No" keeps the screen; back or the title button sets it true, so "No"
     * leaves.
     */
    private boolean syncOnSave = true;
    /**
     * True shows hh with an AM/PM label; onShow takes the value from the status report when one is
     * given, and otherwise keeps the previous value.
     */
    private boolean use12HourFormat = true;

    /**
     * Guards the retrying close loops so only one runs at a time; onShow clears it again.
     */
    private boolean busy = false;

    @Override
    public void onShow() {
        // Cleared first so args from an earlier showing is never reused when data is missing or of
        // another type.
        args = null;
        if (data != null && data instanceof  DeviceTimeArgs) {
            args = (DeviceTimeArgs)data;
        }

        applyTheme();
        busy = false;

        if (args == null) {
            // With no args, hasChanged is false, so this goes straight to closing the screen.
            confirmOrExit();
        } else {
            if (args.status != null) {
                use12HourFormat = args.status.isEnabled();
            }

            // The pump sends a year offset from 2000 and a 1-based month, for example year 24 and
            // month 3 become 2024 and Calendar.MARCH (2).
            calendar.set(2000 + args.clock.getYear(), args.clock.getMonth()-1, args.clock.getDay(), args.clock.getHour(), args.clock.getMinute(), args.clock.getSecond());
            refreshViews();
        }
    }

    @Override
    public boolean onBackPressed() {
        confirmOrExit();
        return true;
    }


    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.img_titlebase_left:
                confirmOrExit();
                break;
            case R.id.txt_setdevicetime:
                if (hasChanged()) {
                    syncOnSave = false;
                    // Changed values need a confirmation before anything is sent; the dialog
                    // answer arrives in handleDialogResult.
                    ThreeButtonDialog.showSimple(activity, host, "SaveConfirm", popupListener, context.getString(R.string.str_173), syncOnSave);
                }
                else {
                    syncOnSave = true;
                    confirmOrExit();
                }
                break;

            case R.id.btn_device_time:
                SpeechPlayer.getInstance(context).speakText(activity.getString(R.string.easy_voice_time_sync));
                // Copies the phone's current time, seconds included, into the edited time without
                // sending it.
                deviceCalendar = Calendar.getInstance();
                calendar.setTimeInMillis(deviceCalendar.getTimeInMillis());
                refreshViews();
                break;

            case R.id.txt_date_year:
            case R.id.txt_date_month:
            case R.id.txt_date_day:
                if (datePicker == null) {
                    datePicker = new DatePickerDialog();
                }
                // Both the picker and Calendar use 0-based months, so no conversion is needed
                // here.
                datePicker.initialize(dateSetListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

                GlucoseUtils.applyDatePickerTheme(context, datePicker);
                datePicker.show(activity.getFragmentManager(), "DATE_PICKER");
                break;

            case R.id.txt_time:
                if (timePicker == null) {
                    timePicker = new TimePickerDialog();
                }
                // The last argument selects 24-hour mode, so it is the inverse of use12HourFormat.
                timePicker.initialize(timeSetListener, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), !use12HourFormat);

                GlucoseUtils.applyTimePickerTheme(context, timePicker);
                timePicker.show(activity.getFragmentManager(), "TIME_PICKER");
                break;

            case R.id.txt_ampm_oval:
                // Moving by 12 hours keeps the date: an hour from 12 to 23 minus 12 stays on the
                // same day, for example 14:30 becomes 02:30.
                if (calendar.get(Calendar.HOUR_OF_DAY) >= 12) {
                    calendar.add(Calendar.HOUR_OF_DAY, -12);
                } else {
                    calendar.add(Calendar.HOUR_OF_DAY, 12);
                }
                refreshViews();
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * The picker results are applied to calendar and the views redrawn.
     */
    private DatePickerDialog.OnDateSetListener dateSetListener = (view, year, monthOfYear, dayOfMonth) -> applyDate(view, year, monthOfYear, dayOfMonth);
    private TimePickerDialog.OnTimeSetListener timeSetListener = (view, hourOfDay, minute) -> applyTime(view, hourOfDay, minute);

    /**
     * Carries the pump clock, and optionally the status report, into onShow through data. clock
     * must not be null.
     */
    public static class DeviceTimeArgs {
        private ClockPacket clock;
        private StatusReportPacket status;

        public DeviceTimeArgs(ClockPacket clock, StatusReportPacket status){
            this.clock = clock;
            this.status = status;
        }
    }

    public DeviceTimeView(BaseActivity activity, ScreenNavigator host) {
        super(activity);

        this.host = host;

        View v = View.inflate(activity, R.layout.layout_setting_time, null);
        this.addView(v, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        rootView = v.findViewById(R.id.lay_rootview);
        rootView.setSoundEffectsEnabled(false);

        rootView.setOnClickListener(this);

        PumpManager pm = PumpManager.getInstance(context);
        // The title depends on whether PumpManager reports the pump as synced.
        this.setTitle(pm.isSynced() ? R.string.easy_environment_menu_time : R.string.str_083);
        this.setTitleLeftBtnImage(R.drawable.btn_back);
        this.setOnTitleLeftBtnClick(this);


        btnDeviceTime = (Button) rootView.findViewById(R.id.btn_device_time);
        txtDateYear = (TextView) rootView.findViewById(R.id.txt_date_year);
        txtDateMonth = (TextView) rootView.findViewById(R.id.txt_date_month);
        txtDateDay = (TextView) rootView.findViewById(R.id.txt_date_day);

        txtTime = (TextView) rootView.findViewById(R.id.txt_time);
        txtAmpmOval = (TextView) rootView.findViewById(R.id.txt_ampm_oval);
        txtSetTime = (TextView) rootView.findViewById(R.id.txt_setdevicetime);

        btnDeviceTime.setOnClickListener(this);
        txtDateYear.setOnClickListener(this);
        txtDateMonth.setOnClickListener(this);
        txtDateDay.setOnClickListener(this);

        txtTime.setOnClickListener(this);
        txtAmpmOval.setOnClickListener(this);

        txtSetTime.setOnClickListener(this);
        DrawableUtils.applyPressedBackground(txtSetTime);
    }

    private void confirmOrExit() {
        // Set before the dialog is shown so that a "No" answer closes the screen.
        syncOnSave = true;
        if (hasChanged()) {
            ThreeButtonDialog.showSimple(activity, host, "SaveConfirm", popupListener, context.getString(R.string.str_173), syncOnSave);
        }
        else {
            // busy lets only one close loop run at a time. It stays set until onShow resets it,
            // so repeated taps don't queue more removals.
            if(!busy) {
                busy = true;

                // Retry until the navigator accepts closing this view.
                this.post(new Runnable() {

                    @Override
                    public void run() {
                        // removeVisibleView returns false while the navigator cannot close the
                        // view yet. The loop then tries again every 100 ms, and the callback plays
                        // the back-key voice.
                        if (!host.removeVisibleView(result -> speakBackKey(result))) {
                            postDelayed(this, 100);
                        }
                    }
                    private void speakBackKey(int e) {
                        SpeechPlayer.getInstance(context).speakText(activity.getString(R.string.easy_voice_backkey));
                    }
                });
            }
        }
    }

    private void refreshViews() {
        // The year is padded to four digits. The month is shifted from 0-based, so January (0)
        // shows as "01".
        txtDateYear.setText(yearFormat.format(calendar.get(Calendar.YEAR)));
        txtDateMonth.setText(twoDigitFormat.format(calendar.get(Calendar.MONTH) + 1));
        txtDateDay.setText(twoDigitFormat.format(calendar.get(Calendar.DAY_OF_MONTH)));

        // hh counts 1–12 and HH counts 0–23, for example 14:05 shows as "02 : 05" with the PM
        // label in 12-hour mode.
        DateFormat df = new SimpleDateFormat(use12HourFormat ? "hh : mm" : "HH : mm");
        txtTime.setText(df.format(calendar.getTime()));

        if (use12HourFormat) {
            txtAmpmOval.setVisibility(View.VISIBLE);
            // Hours 0–11 get str_200 and hours 12–23 get str_201.
            txtAmpmOval.setText(calendar.get(Calendar.HOUR_OF_DAY) < 12 ? R.string.str_200 : R.string.str_201);
        }
        else {
            txtAmpmOval.setVisibility(View.GONE);
        }
    }

    // Compares the pump's clock with the edited time at second precision.
    private boolean hasChanged() {
        if (args == null) {
            return false;
        }
        Calendar prev = Calendar.getInstance();
        // Rebuilt exactly as in onShow, so an untouched calendar matches it.
        prev.set(2000 + args.clock.getYear(), args.clock.getMonth()-1, args.clock.getDay(), args.clock.getHour(), args.clock.getMinute(), args.clock.getSecond());
        // Both calendars keep leftover milliseconds from Calendar.getInstance. Dividing by 1000
        // drops them, so only date, hour, minute and second count.
        long a = prev.getTimeInMillis() / 1000;
        long b = calendar.getTimeInMillis() / 1000;
        return b != a;
    }

    private void applyDate(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        // Only the date fields change; the time of day stays as edited.
        calendar.set(Calendar.YEAR    , year);
        calendar.set(Calendar.MONTH   , monthOfYear);
        calendar.set(Calendar.DAY_OF_MONTH   , dayOfMonth);
        refreshViews();
    }

    private void applyTime(RadialPickerLayout view, int hourOfDay, int minute) {
        // Seconds are left as they were, because the picker offers only hour and minute.
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        refreshViews();
    }

    private PopupView.PopupActionListener popupListener = (action, result) -> onPopupResult(action, result);

    private void onPopupResult(int action, Object result) {
        // Only results that carry a popup id are handled; any other result is ignored.
        if(result instanceof PopupIdProvider) {
            PopupIdProvider r = (PopupIdProvider) result;
            String popupId = r.getPopupId2();
            handleDialogResult(action, popupId, r);
        }
    }

    private ConnectionCallback connectionListener = new ConnectionCallback() {
        @Override
        public void onConnectionChanged(boolean disconnected, boolean timeout, boolean scanning, boolean deviceFound, boolean pairing, BluetoothDevice device, boolean navigate, boolean isNewDevice) {
        }

        @Override
        public void onResponse(TaggedCodec response) {
            // Posted so the reply is handled on this view's UI thread.
            post(new Runnable() {
                @Override
                public void run() {
                    // Only decoded PairingPacket replies count. The listener is removed on the
                    // first such reply, so later ones are ignored.
                    if (response != null && response.isFromBytes() && response instanceof PairingPacket) {
                        PumpManager.getInstance(context).removeConnectionCallback(connectionListener);

                        PairingPacket pairing = (PairingPacket) response;
                        // Result 0 clears the stored last-history date for the saved device
                        // address, hides the message and closes the screen with the same retry
                        // loop. Any other result only hides the message and the screen stays open.
                        if (pairing.getResult() == 0) {
                            String lastDeviceAddress = PrefsHelper.getInstance(context).getString("PREF_KEY_CONNECT_DEVICE_ADDRESS");
                            PrefsHelper.getInstance(context).remove("PREF_KEY_HISTORY_LAST_DATE_" + lastDeviceAddress);

                            activity.hideMessage(new BaseActivity.ActivityAction() {
                                @Override
                                public void run() {
                                    if (!busy) {
                                        busy = true;
                                        post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (!host.removeVisibleView()) {
                                                    postDelayed(this, 100);
                                                }
                                            }
                                        });
                                    }
                                }
                            });
                        } else {
                            activity.hideMessage(new BaseActivity.ActivityAction() {
                                @Override
                                public void run() {
                                }
                            });
                        }
                    }
                }
            });
        }
    };

    private void sendTimeToDevice() {
        // The pump takes a two-digit year.
        PairingPacket pairing = new PairingPacket(calendar.get(Calendar.YEAR) % 100, calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));

        // Registered before sending, so any reply to this command reaches connectionListener.
        PumpManager.getInstance(context).addConnectionCallback(connectionListener);
        PumpManager.getInstance(context).sendCommand(pairing);
    }

    private void handleDialogResult(int action, String popupId, PopupIdProvider result) {
        // A null or empty popup id is ignored.
        if (popupId != null && !popupId.equals("")){
            if (popupId.equals("SaveConfirm")) {
                if (!(result instanceof ThreeButtonDialog.ThreeButtonResult)) {
                    return;
                }

                ThreeButtonDialog.ThreeButtonResult tr = (ThreeButtonDialog.ThreeButtonResult)result;
                // Result 1 leaves this chain without returning and reaches confirmSend below.
                if (tr.getResult() == 1) {
                    // Yes. Send new values to the pump.
                }
                else if (tr.getResult() == -1) {
                    SpeechPlayer.getInstance(context).speakText(activity.getString(R.string.easy_no));
                    // With syncOnSave false, from the save button, "No" keeps the screen and its
                    // edits open.
                    if (syncOnSave) {
                        if (!busy) {
                            busy = true;
                            this.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (!host.removeVisibleView(new ResultCallback() {
                                        @Override
                                        public void onResult(int e) {
                                            SpeechPlayer.getInstance(context).speakQueued(activity.getString(R.string.easy_voice_backkey), 1);
                                        }
                                    })) {
                                        postDelayed(this, 100);
                                    }
                                }
                            });
                        }
                    }
                    return;
                }
                else {
                    // Any other answer only plays the cancel voice and leaves the values as they
                    // are.
                    SpeechPlayer.getInstance(context).speakText(activity.getString(R.string.easy_cancel));
                    return;
                }
            }
            else if (popupId.equals("SetDeviceTime")) {
                // Action 1 replaces the edited time with the captured phone time before it is
                // sent.
                if (action == 1) {
                    calendar.setTimeInMillis(deviceCalendar.getTimeInMillis());
                    refreshViews();
                }
                else {
                    return;
                }
            }
            else {
                return;
            }

            // Reached only for "SaveConfirm" result 1 or "SetDeviceTime" action 1.
            confirmSend();
        }
    }

    private void confirmSend() {
        SpeechPlayer.getInstance(context).speakText(activity.getString(R.string.easy_voice_time_save));
        // The message stays without a timeout and sendTimeToDevice is passed as its action. It is
        // hidden later by connectionListener when the pump replies.
        activity.showMessageNoTimeout(context.getString(R.string.str_332), () -> sendTimeToDevice());
    }

    @Override
    public void applyTheme() {
        super.applyTheme();

        // The stored theme name defaults to "Blue". Repainting is skipped when the name matches
        // the last applied one, so the colors change only when the theme does.
        String newThemeName = PrefsHelper.getInstance(context).getStringWithDefault("PREF_KEY_THEME_NAME", "Blue");
        if ((themeName != null) && (themeName.equals(newThemeName))) {
            return;
        }
        rootView.setBackgroundColor(Color.parseColor(ThemeColors.getInstance(context).mainColor));

        // The background and these two texts use the same main theme color.
        int textColor = Color.parseColor(ThemeColors.getInstance(context).mainColor);
        txtSetTime.setTextColor(textColor);
        txtAmpmOval.setTextColor(textColor);
        themeName = newThemeName;

    }
}
