/*
 * Edits the pump clock's time zone offset while showing a live UTC clock and the same clock
 * shifted by that offset. setData takes a TimeZoneData holding a clock packet and a phone
 * timestamp, builds a UTC Calendar from the packet and starts a Timer. The Timer's task ticks
 * every second on the UI thread. The plus and minus images change the offset within -11 to 13, and
 * the sync text resets the shared calendar to phone time and restarts the timer. The buttons
 * report a TimeZoneResult, and notifyResult is overridden so the timer stops whenever a result is
 * sent.
 */
package easypopup;

import android.animation.LayoutTransition;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.screen.ScreenNavigator;
import app.theme.GlucoseUtils;
import app.theme.LocaleUtil;
import app.theme.ThemeColors;

import com.lormenix.anydana.BaseActivity;
import com.lormenix.anydana.chain.R;
import com.lormenix.anydana.PopupView.PopupActionListener;
import com.lormenix.anydana.popup.PopupIdProvider;
import com.lormenix.anydana.popup.PopupMarker;
import com.lormenix.anydana.popup.DimmedPopupView;

import pump.packet.ClockExtPacket;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class TimeZonePopup extends DimmedPopupView implements View.OnClickListener {

    /**
     * Month-first and day-first patterns. Each use clones one of them and sets the time zone on
     * the copy, so these shared instances keep their defaults.
     */
    private final SimpleDateFormat usFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
    private final SimpleDateFormat frFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
    /**
     * Threshold in milliseconds: a pump clock at least one minute away from the phone timestamp
     * makes the sync text visible.
     */
    private final long syncIntervalMs = 60 * 1000;

    /**
     * Hours added to UTC for the local line. changeOffset keeps it within -11..13, and it is sent
     * back with the confirm result.
     */
    private int offset;
    /**
     * Shared by the timer task, changeOffset and syncTime. It is null until setData receives a
     * TimeZoneData, and every tick advances it by one second.
     */
    private Calendar calendar = null;
    private Timer timer = null;
    /**
     * Becomes true once the user syncs and is reported as the sync request in the confirm result.
     */
    private boolean syncing = false;

    private final TextView offsetText;
    private final TextView syncText;
    private final TextView utcText;
    private final TextView localText;
    private final Button leftButton;

    public TimeZonePopup(BaseActivity activity, ScreenNavigator screenNavigator, String tag) {
        super(activity, screenNavigator, tag);

        View view = View.inflate(activity, R.layout.popup_timezone_setting, null);
        addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        offsetText = (TextView) view.findViewById(R.id.txt_timezone_value);
        syncText = (TextView) view.findViewById(R.id.txt_time_sync);
        utcText = (TextView) view.findViewById(R.id.txt_utc_value);
        localText = (TextView) view.findViewById(R.id.txt_local_value);

        leftButton = (Button) view.findViewById(R.id.btn_left);
        Button rightButton = (Button) view.findViewById(R.id.btn_right);

        // apply click listener
        findViewById(R.id.img_plus).setOnClickListener(this);
        findViewById(R.id.img_minus).setOnClickListener(this);
        leftButton.setOnClickListener(this);
        findViewById(R.id.btn_right).setOnClickListener(this);
        syncText.setOnClickListener(this);

        GlucoseUtils.setPressableBackground(rightButton,
                R.drawable.bg_popup_base_252525_bottom_right,
                0xFF252525);
        ViewGroup lay_root = (FrameLayout)findViewById(R.id.lay_root);
        LayoutTransition layoutTransition = new LayoutTransition();
        layoutTransition.disableTransitionType(LayoutTransition.APPEARING);
        layoutTransition.disableTransitionType(LayoutTransition.CHANGE_APPEARING);
        layoutTransition.disableTransitionType(LayoutTransition.DISAPPEARING);
        layoutTransition.disableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
        layoutTransition.disableTransitionType(LayoutTransition.CHANGING);
        lay_root.setLayoutTransition(layoutTransition);
    }

    /**
     * Cancels the running Timer. When a calendar exists, it moves the calendar to the phone's
     * current time and starts a fresh Timer, since a cancelled java.util.Timer cannot schedule
     * again. With no calendar it returns right after cancelling, so no timer is left running.
     */
    private void syncTime() {
        timer.cancel();

        if (calendar == null) {
            return;
        }

        syncing = true;

        logger.logDebug(tag, "");
        calendar.setTimeInMillis(System.currentTimeMillis());
        logger.logDebug(tag, "" + calendar.getTime());
        startTimer();
    }

    private TimerTask createTimerTask() {
        return new TimerTask() {
            private void tick() {
                // The shift is applied to a clone, so the shared calendar keeps UTC time. For
                // example, with offset 9, the local line shows the calendar's time nine hours
                // later while the UTC line shows it unchanged.
                Calendar c = (Calendar) calendar.clone();
                c.add(Calendar.HOUR, offset);

                SimpleDateFormat format;
                // Language "fr" picks the day-first pattern and every other language gets
                // month-first. Both branches format the UTC line with a UTC zone before building
                // the formatter for the local line.
                if (LocaleUtil.getLanguage(activity).equals("fr")) {
                    format = (SimpleDateFormat) frFormat.clone();
                    format.setTimeZone(TimeZone.getTimeZone("UTC"));
                    utcText.setText(format.format(calendar.getTime()));
                    format = (SimpleDateFormat) frFormat.clone();
                    format.setTimeZone(new SimpleTimeZone(offset, "UTC"));
                } else {
                    format = (SimpleDateFormat) usFormat.clone();
                    format.setTimeZone(TimeZone.getTimeZone("UTC"));
                    utcText.setText(format.format(calendar.getTime()));
                    format = (SimpleDateFormat) usFormat.clone();
                    format.setTimeZone(new SimpleTimeZone(offset, "UTC"));
                }

                localText.setText(format.format(c.getTime()));

                // Advancing after display makes the shown clock count forward from the packet
                // time, one second per tick, without rereading the phone clock.
                calendar.add(Calendar.SECOND, 1);
            }

            @Override
            public void run() {
                // TimerTask runs on the Timer's own thread, so view updates and calendar changes
                // are posted to the UI thread, where clicks also run.
                activity.runOnUiThread(() -> tick());
            }
        };
    }

    private void startTimer() {
        TimerTask task = createTimerTask();
        // A new Timer is created each time; the first tick fires immediately and then every 1000
        // ms.
        timer = new Timer();
        timer.schedule(task, 0L, 1000L);
    }

    /**
     * Steps the offset by one hour and clamps it. For example, plus at 13 gives 14, which is reset
     * to 13, and minus at -11 stays at -11. The local line is redrawn at once instead of waiting
     * for the next tick, which needs setData to have built the calendar.
     */
    private void changeOffset(boolean plus) {
        if (plus) {
            this.offset++;

            if (this.offset > 13) {
                this.offset = 13;
            }
        } else {
            this.offset--;

            if (this.offset < -11) {
                this.offset = -11;
            }
        }

        offsetText.setText(String.format("%d", this.offset));

        Calendar c = (Calendar) calendar.clone();
        c.add(Calendar.HOUR, offset);

        SimpleDateFormat format;
        if (LocaleUtil.getLanguage(activity).equals("fr")) {
            format = (SimpleDateFormat) frFormat.clone();
            format.setTimeZone(new SimpleTimeZone(offset, "UTC"));
        } else {
            format = (SimpleDateFormat) usFormat.clone();
            format.setTimeZone(new SimpleTimeZone(offset, "UTC"));
        }

        localText.setText(format.format(c.getTime()));
    }

    /**
     * The marker is passed through unchanged, so callers build the TimeZoneData themselves.
     */
    public static TimeZonePopup create(BaseActivity activity, ScreenNavigator screenNavigator,
                               String tag, PopupMarker marker, PopupActionListener listener) {
        TimeZonePopup popup = new TimeZonePopup(activity, screenNavigator, tag);
        screenNavigator.showPopup(popup, marker, listener, null);

        return popup;
    }

    @Override
    public void notifyResult(int whichButton, Object result) {
        // Stops the timer after every result, whether it comes from a button or from invalid data
        // in setData, so no ticks run after the popup has reported.
        super.notifyResult(whichButton, result);
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.img_plus) {
            changeOffset(true);
        } else if (v.getId() == R.id.img_minus) {
            changeOffset(false);
        } else if (v.getId() == R.id.txt_time_sync) {
            syncTime();
        } else if (v.getId() == R.id.btn_left) {
            // Confirm sends the current offset and whether a sync was made; cancel sends offset 99
            // with sync left false.
            notifyResult(1, new TimeZoneResult(popupId, offset, syncing));
        } else if (v.getId() == R.id.btn_right) {
            notifyResult(0, new TimeZoneResult(popupId, 99));
        }
    }

    @Override
    public void setData(Object data) {
        super.setData(data);
        if (data instanceof TimeZoneData) {
            TimeZoneData args = (TimeZoneData) data;

            // The starting offset comes from the packet's extra field.
            offset = args.data.getExtra();
            long phoneTimeStamp = args.timestamp;
            logger.logDebug(tag, "phoneTimeStamp = " + phoneTimeStamp);

            offsetText.setText(String.valueOf(offset));

            calendar = Calendar.getInstance();
            calendar.setTimeZone(new SimpleTimeZone(0, "UTC"));
            // The packet's year is added to 2000, and its month is reduced by one because Calendar
            // months start at zero. All fields are set in UTC.
            calendar.set(args.data.getYear() + 2000,
                    args.data.getMonth() - 1,
                    args.data.getDay(),
                    args.data.getHour(),
                    args.data.getMinute(),
                    args.data.getSecond());
            logger.logDebug(tag, "UTCCalender date = " + calendar.getTime());
            logger.logDebug(tag, "diff time = " + Math.abs(calendar.getTimeInMillis() - phoneTimeStamp));

            // The difference is absolute, so a pump clock ahead of or behind the phone counts
            // alike. For example, clocks 90 seconds apart give 90000, which reaches the 60000
            // threshold and shows the sync text.
            long diff = Math.abs(calendar.getTimeInMillis() - phoneTimeStamp);
            if (diff >= syncIntervalMs) {
                syncText.setVisibility(View.VISIBLE);
            } else {
                syncText.setVisibility(View.GONE);
            }

            // Started only after the calendar is built, since the first tick runs at once and
            // clones it.
            startTimer();

            GlucoseUtils.setPressableBackground(leftButton,
                    R.drawable.bg_popup_base_00a0e9_bottom_left,
                    Color.parseColor(ThemeColors.getInstance(activity).mainColor));

            GlucoseUtils.setPressableBackground(syncText, R.drawable.bg_round_24dp, Color.parseColor(ThemeColors.getInstance(activity).mainColor));
        } else {
            // Wrong or null data cancels with offset 99; the notifyResult override then finds no
            // timer to stop.
            notifyResult(0, new TimeZoneResult(popupId, 99));
        }
    }

    public static class TimeZoneData implements PopupMarker {
        /**
         * Clock packet read in setData for the date, the time and the starting offset.
         */
        private ClockExtPacket data;
        /**
         * Phone time in milliseconds, compared with the packet time to decide whether sync is
         * offered.
         */
        private long timestamp;

        public TimeZoneData(ClockExtPacket packet, long ts) {
            this.data = packet;
            this.timestamp = ts;
        }
    }

    public static class TimeZoneResult implements PopupIdProvider {
        private String key;
        private int offset;
        private boolean sync;

        /**
         * The two-argument form leaves sync false; it is the one used for cancels.
         */
        TimeZoneResult(String key, int offset) {
            this.key = key;
            this.offset = offset;
        }

        TimeZoneResult(String key, int offset, boolean sync) {
            this.key = key;
            this.offset = offset;
            this.sync = sync;
        }

        @Override
        public String getPopupId2() {
            return key;
        }

        public boolean getSyncRequested() {
            return sync;
        }

        public int getOffset() {
            return offset;
        }
    }
}
