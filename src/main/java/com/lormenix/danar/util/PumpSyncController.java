/*
 * Drives a single history sync with an insulin pump as a state machine whose current step is held
 * in `state`. `advanceState` sends the command for the current step through `PumpManager` and
 * registers `pumpListener`. The listener then posts each reply to the UI handler, picks the next
 * state and calls `advanceState` again. The run migrates stored history, reads a time-change value
 * and the pump clock, and switches the pump into upload mode. It then downloads either one
 * combined history stream or ten typed history streams in a fixed order, switches the pump back
 * with a one-byte command and reports through `SyncCallback`. Progress runs on a 10 ms ticker, and
 * each received record re-arms a 3 second timeout.
 */
package com.lormenix.danar.util;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.view.View;

import com.lormenix.anydana.chain.R;

import codec.tags.TaggedCodec;
import util.PrefsHelper;
import device.protocol.AlarmHistoryMessage;
import device.protocol.BasalHistoryMessage;
import device.protocol.BloodGlucoseHistoryMessage;
import device.protocol.SuspendHistoryMessage;
import device.protocol.BolusHistoryMessage;
import device.protocol.CarbohydrateHistoryMessage;
import device.protocol.DailyHistoryMessage;
import device.protocol.DeviceSettingsMessage;
import device.protocol.HistoryRequestMessage;
import device.protocol.OneByteCommand;
import device.protocol.PrimeHistoryMessage;
import device.protocol.RefillHistoryMessage;
import device.protocol.SingleValueMessage;
import device.protocol.StatusMessage;
import device.protocol.TemporaryHistoryMessage;
import pump.packet.ClockExtPacket;
import pump.packet.ClockPacket;
import app.storage.HistoryDbAdapter;
import app.password.ViewActionListener;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Process-wide singleton; every sync shares the one set of fields below, so only one sync can run
 * at a time.
 */
public class PumpSyncController {
    /**
     * Created by the first `getInstance` call and kept, together with that first `Context`, for
     * the life of the process.
     */
    private static PumpSyncController instance = null;
    private View anchorView;
    private Context context;
    private Handler handler;

    /**
     * Receives overlay, progress and result messages; set when the constructing or a later
     * `getInstance` context implements `ViewActionListener`.
     */
    private ViewActionListener display;
    /**
     * Current step of the sync; `NONE` means idle, and `startSync` only begins a new run from
     * `NONE`.
     */
    private SyncState state;
    /**
     * Listener for the running sync; cleared whenever the machine passes through `NONE`, `SUCCESS`
     * or `FAIL`.
     */
    private SyncCallback callback;
    /**
     * Pump clock time in milliseconds, read in `GET_PUMP_TIME`; it is stored per device address as
     * the next sync's start date and is passed to every result callback.
     */
    private long lastHistoryTime;
    /**
     * Value returned by the `SingleValueMessage` query; a value above zero makes the history
     * requests start from the year 2000 and adds the `CLEAR_TIME_CHANGE_FLAG` step before success.
     */
    private int pumpTimeOffset;
    /**
     * Extra value taken from a `ClockExtPacket`; it stays 0 for a plain `ClockPacket` and is only
     * forwarded to the callback.
     */
    private int uploadMode;
    /**
     * Counts history record packets received in the current run, shown through `setProgressCount`
     * on each tick and reset to 0 when the run ends.
     */
    private int retryCount;
    /**
     * Set when `timeoutTask` fires, so a run that still reaches `SET_NORMAL_MODE` reports
     * `success` as false.
     */
    private boolean timedOut;
    /**
     * Upper bound for the progress ticker; each step raises it to the percentage its stage may
     * reach.
     */
    private int progressMax;
    /**
     * Lower bound the ticker clamps `progress` up to.
     */
    private int progressMin;
    private int progress;

    /**
     * Builds the idle controller; `new Handler()` binds to the looper of the calling thread, so
     * every posted runnable and state change below runs on that thread.
     */
    private PumpSyncController(Context ctx) {
        handler = new Handler();
        display = null;
        state = SyncState.NONE;
        callback = null;

        pumpTimeOffset = 0;
        lastHistoryTime = 0L;
        uploadMode = 0;
        retryCount = 0;
        timedOut = false;

        progressMax = 100;
        progressMin = 0;
        progress = 0;
        context = ctx;
        if (ctx instanceof ViewActionListener) {
            setDisplay((ViewActionListener) ctx);
        }
    }

    /**
     * Returns the singleton. On later calls the context is ignored except to replace the display
     * when it implements `ViewActionListener`, so the `Context` used for prefs, the database and
     * strings stays the first one passed in.
     */
    public static PumpSyncController getInstance(Context context) {
        if (instance == null) {
            instance = new PumpSyncController(context);
        } else if (context instanceof ViewActionListener) {
            instance.setDisplay((ViewActionListener) context);
        }
        return instance;
    }

    private void setDisplay(ViewActionListener viewActionListener) {
        this.display = viewActionListener;
    }

    /**
     * Performs the entry action of the current `state`. Command steps register `pumpListener`,
     * send one packet and return, leaving the reply handler to choose the next state. `NONE`,
     * `SUCCESS` and `FAIL` break out of the switch instead, so the session fields are reset at the
     * end.
     */
    private void advanceState() {
        switch (state) {
            case NONE:
                // Entering idle stops the ticker and any pending timeout so that neither touches
                // the display after the run.
                retryCount = 0;
                handler.removeCallbacks(progressTicker);
                handler.removeCallbacks(timeoutTask);
                display.hideOverlay();
                break;
            case MIGRATION:
                // Migration happens only when the database holds records for the connected device;
                // the count is checked again on the worker thread before migrating.
                HistoryDbAdapter dbAdapter = new HistoryDbAdapter(context);
                if (dbAdapter.getCountForConnectedDevice() > 0) {
                    display.showBlurredSpinner("Migration...", anchorView);
                    handler.postDelayed(progressTicker, 0L);
                    // Migration runs off the handler thread. Its completion is posted back to the
                    // handler, delayed 100 ms, so the state change happens on the same thread as
                    // the other transitions.
                    new Thread(() -> {
                        if (dbAdapter.getCountForConnectedDevice() > 0) {
                            dbAdapter.migrateConnectedDeviceHistory();
                        }
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                state = SyncState.GET_TIME_CHANGE_FLAG;
                                advanceState();
                            }
                        }, 100L);
                    }).start();
                } else {
                    // With nothing to migrate, the next step is posted instead of called directly,
                    // so it runs after the current `advanceState` has returned.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            state = SyncState.GET_TIME_CHANGE_FLAG;
                            advanceState();
                        }
                    });
                }
                // Returning here, rather than breaking, skips the session reset at the end of the
                // method, which would otherwise clear the callback just set by `startSync`.
                return;
            case GET_TIME_CHANGE_FLAG:
                // The first query owns 0 to 10 percent of the bar; the ticker started 10 ms later
                // climbs one point per tick and stops at 10.
                progressMax = 10;
                progressMin = 0;
                progress = 0;
                display.showBlurredCircle(context.getString(R.string.str_233), anchorView);
                handler.postDelayed(progressTicker, 10L);
                PumpManager.getInstance(context).addConnectionCallback(pumpListener);
                // Asks for the single value that becomes `pumpTimeOffset`; the reply handler moves
                // on to `GET_PUMP_TIME` only when the reply is a `SingleValueMessage`.
                TaggedCodec caption = new SingleValueMessage();
                PumpManager.getInstance(context).sendCommand(caption);
                return;
            case GET_PUMP_TIME:
                progressMax = 15;
                progressMin = 10;
                progress = 10;
                PumpManager.getInstance(context).addConnectionCallback(pumpListener);
                // The extended clock packet is used when `BleCommendUtil` reports that pump model;
                // its reply also carries the upload-mode extra.
                TaggedCodec packet = BleCommendUtil.getInstance().isPumpModelDanaI() ? new ClockExtPacket() : new ClockPacket();
                PumpManager.getInstance(context).sendCommand(packet);
                return;
            case SET_UPLOAD_MODE:
                PumpManager.getInstance(context).addConnectionCallback(pumpListener);
                // Command argument 1 switches the pump into history upload; the reply's secondary
                // byte must be 0 for the sync to continue.
                OneByteCommand oneByteCommand = new OneByteCommand(1);
                PumpManager.getInstance(context).sendCommand(oneByteCommand);
                return;
            case GET_ALL_HISTORY:
                progressMax = 95;
                progressMin = 15;
                progress = 15;
                String address = PrefsHelper.getInstance(this.context).getString("PREF_KEY_CONNECT_DEVICE_ADDRESS");
                // The last stored pump time for this device address is the incremental start
                // point; 0 means no earlier sync has been saved.
                long longWithDefault = PrefsHelper.getInstance(this.context).getLongWithDefault("PREF_KEY_HISTORY_LAST_DATE_" + address, 0L);
                Calendar instance = Calendar.getInstance();
                // A stored date is used only while `pumpTimeOffset` is not positive; otherwise
                // everything from 2000-01-01 is requested.
                if (longWithDefault != 0 && pumpTimeOffset <= 0) {
                    instance.setTimeZone(TimeZone.getTimeZone("UTC"));
                    instance.setTimeInMillis(longWithDefault);
                    // Field 5 is `DAY_OF_MONTH`; starting one day earlier than the stored UTC time
                    // gives an overlap, and the request below sends only the date part.
                    instance.add(5, -1);
                } else {
                    // Calendar fields are 0-based for months, so (2000, 0, 1) is January 1st of
                    // 2000 at midnight.
                    instance.set(2000, 0, 1, 0, 0, 0);
                }
                PumpManager.getInstance(context).addConnectionCallback(pumpListener);
                // Fields 1, 2 and 5 are `YEAR`, `MONTH` and `DAY_OF_MONTH`. The year is sent as an
                // offset from 2000 and the month as 1-based, so year 2000+n and month index 0 are
                // sent as n and 1. The time fields are sent as zeros.
                TaggedCodec allHistory = new HistoryRequestMessage(instance.get(1) - 2000, instance.get(2) + 1, instance.get(5), 0, 0, 0);
                PumpManager.getInstance(context).sendCommand(allHistory);
                return;
            case GET_BOLUS:
            case GET_DAILY:
            case GET_PRIME:
            case GET_REFILL:
            case GET_BLOOD_GLUCOSE:
            case GET_CARBOHYDRATE:
            case GET_TEMPORARY:
            case GET_SUSPEND:
            case GET_ALARM:
            case GET_BASAL:
                String deviceAddress = PrefsHelper.getInstance(this.context).getString("PREF_KEY_CONNECT_DEVICE_ADDRESS");
                long lastDate = PrefsHelper.getInstance(this.context).getLongWithDefault("PREF_KEY_HISTORY_LAST_DATE_" + deviceAddress, 0L);
                Calendar calendar = Calendar.getInstance();
                // Unlike the combined request, the typed requests start exactly at the stored
                // time, in the default time zone, with no one-day overlap.
                if (lastDate != 0 && pumpTimeOffset <= 0) {
                    calendar.setTimeInMillis(lastDate);
                } else {
                    calendar.set(2000, 0, 1, 0, 0, 0);
                }
                // A stored time before 2000 would make the year offset negative, so it is clamped
                // to 2000-01-01.
                if (calendar.get(1) < 2000) {
                    calendar.set(2000, 0, 1, 0, 0, 0);
                }
                PumpManager.getInstance(context).addConnectionCallback(pumpListener);
                // Each typed step sets `progressMax` to its own ceiling, from 30 for bolus to 95
                // for basal, while `progressMin` keeps its earlier value. The bar therefore climbs
                // across all ten requests without resetting.
                DeviceSettingsMessage taggedCodec = null;
                switch (state) {
                    case GET_BOLUS:
                        progressMax = 30;
                        // Fields 11, 12 and 13 are `HOUR_OF_DAY`, `MINUTE` and `SECOND`, so the
                        // typed requests carry the full start time, encoded like the combined
                        // request.
                        taggedCodec = new BolusHistoryMessage(calendar.get(1) - 2000, calendar.get(2) + 1, calendar.get(5), calendar.get(11), calendar.get(12), calendar.get(13));
                        break;
                    case GET_DAILY:
                        progressMax = 35;
                        taggedCodec = new DailyHistoryMessage(calendar.get(1) - 2000, calendar.get(2) + 1, calendar.get(5), calendar.get(11), calendar.get(12), calendar.get(13));
                        break;
                    case GET_PRIME:
                        progressMax = 40;
                        taggedCodec = new PrimeHistoryMessage(calendar.get(1) - 2000, calendar.get(2) + 1, calendar.get(5), calendar.get(11), calendar.get(12), calendar.get(13));
                        break;
                    case GET_REFILL:
                        progressMax = 45;
                        taggedCodec = new RefillHistoryMessage(calendar.get(1) - 2000, calendar.get(2) + 1, calendar.get(5), calendar.get(11), calendar.get(12), calendar.get(13));
                        break;
                    case GET_BLOOD_GLUCOSE:
                        progressMax = 50;
                        taggedCodec = new BloodGlucoseHistoryMessage(calendar.get(1) - 2000, calendar.get(2) + 1, calendar.get(5), calendar.get(11), calendar.get(12), calendar.get(13));
                        break;
                    case GET_CARBOHYDRATE:
                        progressMax = 55;
                        taggedCodec = new CarbohydrateHistoryMessage(calendar.get(1) - 2000, calendar.get(2) + 1, calendar.get(5), calendar.get(11), calendar.get(12), calendar.get(13));
                        break;
                    case GET_TEMPORARY:
                        progressMax = 60;
                        taggedCodec = new TemporaryHistoryMessage(calendar.get(1) - 2000, calendar.get(2) + 1, calendar.get(5), calendar.get(11), calendar.get(12), calendar.get(13));
                        break;
                    case GET_SUSPEND:
                        progressMax = 65;
                        taggedCodec = new SuspendHistoryMessage(calendar.get(1) - 2000, calendar.get(2) + 1, calendar.get(5), calendar.get(11), calendar.get(12), calendar.get(13));
                        break;
                    case GET_ALARM:
                        progressMax = 70;
                        taggedCodec = new AlarmHistoryMessage(calendar.get(1) - 2000, calendar.get(2) + 1, calendar.get(5), calendar.get(11), calendar.get(12), calendar.get(13));
                        break;
                    case GET_BASAL:
                        progressMax = 95;
                        // The basal request alone starts three hours before the stored time, for
                        // example a stored 10:00 is sent as 07:00 on the same day.
                        calendar.add(11, -3);
                        taggedCodec = new BasalHistoryMessage(calendar.get(1) - 2000, calendar.get(2) + 1, calendar.get(5), calendar.get(11), calendar.get(12), calendar.get(13));
                        break;
                }

                // A null request only arises when `state` matches none of the inner cases; the run
                // is then reported as failed and ended.
                if (taggedCodec != null) {
                    PumpManager.getInstance(context).sendCommand(taggedCodec);
                } else {
                    PumpManager.getInstance(context).removeConnectionCallback(pumpListener);
                    SyncCallback originalCallback = callback;  // Store the callback in a local variable
                    if (originalCallback != null) {
                        originalCallback.onSyncResult(false, lastHistoryTime, uploadMode);
                    }
                    state = SyncState.FAIL;
                    advanceState();  // Proceed to FAIL state
                }
                return;

            case SET_NORMAL_MODE:
                // Argument 0 to the one-byte command leaves upload mode; its reply is where the
                // last sync date is saved.
                progressMax = 99;
                progressMin = 95;
                progress = 95;
                PumpManager.getInstance(context).addConnectionCallback(pumpListener);
                packet = new OneByteCommand(0);
                PumpManager.getInstance(context).sendCommand(packet);
                return;

            case SAVE:
                // `SAVE` sends nothing and only relabels the overlay, while the flush thread
                // started by the combined-history handler posts the move to `SET_NORMAL_MODE`.
                progressMax = 99;
                progressMin = 95;
                progress = 95;
                display.setProgressText(context.getString(R.string.str_909));
                return;

            // SUCCESS and FAIL fall back to NONE without calling advanceState again, so hideOverlay
            // is not called on these paths.
            case SUCCESS:
                retryCount = 0;
                handler.removeCallbacks(progressTicker);
                handler.removeCallbacks(timeoutTask);
                display.showCompleteMessage(context.getString(R.string.str_234));
                // Only the state is reset here; the `break` then falls through to the session
                // reset after the switch.
                state = SyncState.NONE;
                break;
            case FAIL:
                retryCount = 0;
                handler.removeCallbacks(progressTicker);
                handler.removeCallbacks(timeoutTask);
                display.showErrorMessage(context.getString(R.string.str_235));
                state = SyncState.NONE;
                break;
            case CLEAR_TIME_CHANGE_FLAG:
                // Runs only when `pumpTimeOffset` was positive; it sends a `StatusMessage` and
                // checks the state in its reply.
                progressMax = 99;
                PumpManager.getInstance(context).addConnectionCallback(pumpListener);
                TaggedCodec statusMessage = new StatusMessage();
                PumpManager.getInstance(context).sendCommand(statusMessage);
                return;
            default:
                return;
        }
        // Idle, success and failure end the session and clear its data
        callback = null;
        pumpTimeOffset = 0;
        lastHistoryTime = 0L;
        uploadMode = 0;
        timedOut = false;
    }

    /**
     * Advances the bar by one point every 10 ms and clamps it into [`progressMin`, `progressMax`].
     * For example, with range 10 to 15 starting at 10, it reaches 15 after five ticks and then
     * holds there until a later step raises the ceiling.
     */
    private Runnable progressTicker = new Runnable() {
        public void run() {
            progress += 1;
            if (progress > progressMax) {
                progress = progressMax;
            } else if (progress < progressMin) {
                progress = progressMin;
            }
            display.setProgressRate(progress);
            display.setProgressCount(retryCount);
            // The ticker reschedules itself indefinitely; only `removeCallbacks` in `NONE`,
            // `SUCCESS`, `FAIL` or `timeoutTask`'s end states stops it.
            handler.postDelayed(this, 10L);
        }
    };

    /**
     * Fires when no history record arrives for 3 seconds after the previous one. It detaches the
     * listener and marks the run as timed out.
     */
    private Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            handler.removeCallbacks(timeoutTask);
            PumpManager.getInstance(context).removeConnectionCallback(pumpListener);
            timedOut = true;

            // When bit value 2 of the connection mode is set, the pump is still switched back to
            // normal mode and the date saved, with `success` reported as false through `timedOut`.
            // Otherwise the run fails at once.
            if ((PumpManager.getInstance(context).getConnectionMode() & 2) == 2) {
                state = SyncState.SET_NORMAL_MODE;
            } else {
                if (callback != null) {
                    callback.onSyncResult(false, lastHistoryTime, uploadMode);
                }
                state = SyncState.FAIL;
            }
            advanceState();
        }
    };

    /**
     * Shared reply handler for every command step. It is registered before each send and removed
     * when a step ends, and it interprets each packet according to the current `state`.
     */
    private PumpManager.ConnectionCallback pumpListener = new PumpManager.ConnectionCallback() {
        @Override
        public void onConnectionChanged(boolean isBonded, boolean isConnected, boolean encryptionStarted, boolean fragState, boolean transportReady, BluetoothDevice device, boolean hasPacketizer, boolean connected) {
        }

        @Override
        public void onResponse(TaggedCodec packet) {
            // Only packets whose `isFromBytes` returns true are handled. The work is posted to the
            // handler so that state changes happen on the handler's thread rather than the
            // Bluetooth callback thread.
            if (packet != null && packet.isFromBytes()) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        String deviceAddress;

                        // A reply of the wrong packet type for the current state is ignored, and
                        // the listener stays registered for the expected packet.
                        switch (state) {
                            case GET_TIME_CHANGE_FLAG:
                                if (packet instanceof SingleValueMessage) {
                                    PumpManager.getInstance(context).removeConnectionCallback(pumpListener);
                                    SingleValueMessage statusResponse = (SingleValueMessage) packet;
                                    // The returned value decides later whether history starts from
                                    // 2000 and whether `CLEAR_TIME_CHANGE_FLAG` runs before
                                    // success.
                                    pumpTimeOffset = statusResponse.getValue();
                                    state = SyncState.GET_PUMP_TIME;
                                    advanceState();
                                }
                                break;
                            case GET_PUMP_TIME:
                                // Unlike the other steps, the listener is removed before the type
                                // check, and the run advances even if neither clock type arrived,
                                // keeping the previous `lastHistoryTime`.
                                PumpManager.getInstance(context).removeConnectionCallback(pumpListener);
                                if (packet instanceof ClockPacket) {
                                    ClockPacket clockPacket = (ClockPacket) packet;
                                    Calendar calendar = Calendar.getInstance();
                                    // The pump reports a year offset from 2000 and a 1-based
                                    // month, so it adds 2000 and subtracts 1 to fill a `Calendar`;
                                    // for example year 24, month 1 becomes 2024 with month index
                                    // 0.
                                    calendar.set(clockPacket.getYear() + 2000, clockPacket.getMonth() - 1, clockPacket.getDay(), clockPacket.getHour(), clockPacket.getMinute(), clockPacket.getSecond());
                                    lastHistoryTime = calendar.getTimeInMillis();
                                } else if (packet instanceof ClockExtPacket) {
                                    ClockExtPacket clockExtPacket = (ClockExtPacket) packet;
                                    Calendar calendar2 = Calendar.getInstance();
                                    calendar2.set(clockExtPacket.getYear() + 2000, clockExtPacket.getMonth() - 1, clockExtPacket.getDay(), clockExtPacket.getHour(), clockExtPacket.getMinute(), clockExtPacket.getSecond());
                                    // The time zone is switched to UTC before the millisecond
                                    // value is read, so the extended clock's milliseconds come
                                    // from a UTC calendar while the plain clock uses the device
                                    // default zone.
                                    calendar2.setTimeZone(TimeZone.getTimeZone("UTC"));
                                    lastHistoryTime = calendar2.getTimeInMillis();
                                    uploadMode = clockExtPacket.getExtra();
                                }
                                state = SyncState.SET_UPLOAD_MODE;
                                advanceState();
                                break;
                            case SET_UPLOAD_MODE:
                                if (packet instanceof OneByteCommand) {
                                    PumpManager.getInstance(context).removeConnectionCallback(pumpListener);
                                    OneByteCommand oneByteCommand = (OneByteCommand) packet;
                                    // Secondary byte 0 means the pump accepted upload mode. Any
                                    // other value reports failure and ends the run.
                                    if (oneByteCommand.getSecondary() == 0) {
                                        // Bit value 2 of the connection mode selects the ten typed
                                        // history requests; without it a single combined history
                                        // request is used.
                                        if ((PumpManager.getInstance(context).getConnectionMode() & 2) == 2) {
                                            state = SyncState.GET_BOLUS;
                                            advanceState();
                                        } else {
                                            state = SyncState.GET_ALL_HISTORY;
                                            advanceState();
                                        }
                                    } else {
                                        if (callback != null) {
                                            callback.onSyncResult(false, lastHistoryTime, uploadMode);
                                        }
                                        state = SyncState.FAIL;
                                        advanceState();
                                    }
                                }
                                break;
                            case GET_ALL_HISTORY:
                                if (packet instanceof HistoryRequestMessage) {
                                    HistoryRequestMessage historyRequestMessage = (HistoryRequestMessage) packet;
                                    if (historyRequestMessage.getStatus() == 0) {
                                        // Status 0 with `isDone` marks the end of the stream; each
                                        // earlier status-0 packet is a record to store.
                                        if (historyRequestMessage.isDone()) {
                                            PumpManager.getInstance(context).removeConnectionCallback(pumpListener);
                                            handler.removeCallbacks(timeoutTask);
                                            PumpManager.getInstance(context).startShortPingTimer();
                                            // `SAVE` is posted first to update the overlay, while
                                            // the temporary history is flushed on a worker thread
                                            // that posts `SET_NORMAL_MODE` only when flushing has
                                            // finished.
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    state = SyncState.SAVE;
                                                    advanceState();
                                                }
                                            });
                                            new Thread() {
                                                @Override
                                                public void run() {
                                                    new HistoryDbAdapter(context).flushTempHistory();
                                                    handler.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            state = SyncState.SET_NORMAL_MODE;
                                                            advanceState();
                                                        }
                                                    });
                                                }
                                            }.start();
                                            return;
                                        } else {
                                            // Each record re-arms the 3 second timeout, so a
                                            // stalled stream ends through `timeoutTask`, and it
                                            // bumps the record count shown on the bar.
                                            handler.removeCallbacks(timeoutTask);
                                            handler.postDelayed(timeoutTask, 3000L);
                                            retryCount += 1;
                                            PumpManager.getInstance(context).startPingTimer();
                                            deviceAddress = PrefsHelper.getInstance(context).getString("PREF_KEY_CONNECT_DEVICE_ADDRESS");
                                            // Records are stored as raw payloads under the
                                            // connected device address; `flushTempHistory` runs
                                            // once the stream is done.
                                            new HistoryDbAdapter(context).saveRawData(deviceAddress, historyRequestMessage.getPayload());
                                            return;
                                        }
                                    } else {
                                        // A non-zero status from the pump ends the run as a
                                        // failure.
                                        PumpManager.getInstance(context).removeConnectionCallback(pumpListener);
                                        if (callback != null) {
                                            callback.onSyncResult(false, lastHistoryTime, uploadMode);
                                        }
                                        state = SyncState.FAIL;
                                        advanceState();
                                        return;
                                    }
                                }
                                break;
                            case GET_BOLUS:
                            case GET_DAILY:
                            case GET_PRIME:
                            case GET_REFILL:
                            case GET_BLOOD_GLUCOSE:
                            case GET_CARBOHYDRATE:
                            case GET_TEMPORARY:
                            case GET_SUSPEND:
                            case GET_ALARM:
                            case GET_BASAL:
                                if (packet instanceof DeviceSettingsMessage) {
                                    DeviceSettingsMessage historyMessage = (DeviceSettingsMessage) packet;
                                    if (historyMessage.getStatus() == 0) {
                                        // When one typed stream finishes, basal, the last type,
                                        // flushes the stored records and then leaves upload mode.
                                        // Each other type re-sends upload-mode command 1 and waits
                                        // for its reply before moving to the next type.
                                        if (historyMessage.isDone()) {
                                            PumpManager.getInstance(context).removeConnectionCallback(pumpListener);
                                            handler.removeCallbacks(timeoutTask);
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (state == SyncState.GET_BASAL) {
                                                        PumpManager.getInstance(context).startShortPingTimer();
                                                        new Thread() {
                                                            @Override
                                                            public void run() {
                                                                new HistoryDbAdapter(context).flushTempHistory();
                                                                handler.post(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        state = SyncState.SET_NORMAL_MODE;
                                                                        advanceState();
                                                                    }
                                                                });
                                                            }
                                                        }.start();
                                                        return;
                                                    }

                                                    // A one-off listener catches the reply to command 1
                                                    // and removes itself. It then advances the chain in
                                                    // the order bolus, daily, prime, refill, blood
                                                    // glucose, carbohydrate, temporary, suspend, alarm,
                                                    // basal.
                                                    PumpManager.getInstance(context).addConnectionCallback(new PumpManager.ConnectionCallback() {
                                                        @Override
                                                        public void onConnectionChanged(boolean isBonded, boolean isConnected, boolean encryptionStarted, boolean fragState, boolean transportReady, BluetoothDevice device, boolean hasPacketizer, boolean connected) {
                                                        }

                                                        @Override
                                                        public void onResponse(TaggedCodec packet) {
                                                            if (packet != null && packet.isFromBytes() && packet instanceof OneByteCommand) {
                                                                PumpManager.getInstance(context).removeConnectionCallback(this);
                                                                handler.post(new Runnable() {
                                                                    public void run() {
                                                                        switch (state) {
                                                                            case GET_BOLUS:
                                                                                state = SyncState.GET_DAILY;
                                                                                break;
                                                                            case GET_DAILY:
                                                                                state = SyncState.GET_PRIME;
                                                                                break;
                                                                            case GET_PRIME:
                                                                                state = SyncState.GET_REFILL;
                                                                                break;
                                                                            case GET_REFILL:
                                                                                state = SyncState.GET_BLOOD_GLUCOSE;
                                                                                break;
                                                                            case GET_BLOOD_GLUCOSE:
                                                                                state = SyncState.GET_CARBOHYDRATE;
                                                                                break;
                                                                            case GET_CARBOHYDRATE:
                                                                                state = SyncState.GET_TEMPORARY;
                                                                                break;
                                                                            case GET_TEMPORARY:
                                                                                state = SyncState.GET_SUSPEND;
                                                                                break;
                                                                            case GET_SUSPEND:
                                                                                state = SyncState.GET_ALARM;
                                                                                break;
                                                                            case GET_ALARM:
                                                                                state = SyncState.GET_BASAL;
                                                                                break;
                                                                            case GET_BASAL:
                                                                                state = SyncState.SET_NORMAL_MODE;
                                                                                break;
                                                                            // Reached only if `state` changed to a non-history
                                                                            // state while the one-byte reply was pending; the
                                                                            // run is then failed.
                                                                            default:
                                                                                PumpManager.getInstance(context).removeConnectionCallback(pumpListener);
                                                                                if (callback != null) {
                                                                                    callback.onSyncResult(false, lastHistoryTime, uploadMode);
                                                                                }
                                                                                state = SyncState.FAIL;
                                                                                break;
                                                                        }
                                                                        advanceState();
                                                                    }
                                                                });
                                                            }
                                                        }
                                                    });
                                                    OneByteCommand oneByteCommand = new OneByteCommand(1);
                                                    PumpManager.getInstance(context).sendCommand(oneByteCommand);
                                                }
                                            });
                                        } else if (historyMessage.getPayload() != null && historyMessage.getPayload().length >= 10) {
                                            handler.removeCallbacks(timeoutTask);
                                            handler.postDelayed(timeoutTask, 3000L);
                                            retryCount += 1;
                                            PumpManager.getInstance(context).startPingTimer();
                                            deviceAddress = PrefsHelper.getInstance(context).getString("PREF_KEY_CONNECT_DEVICE_ADDRESS");
                                            new HistoryDbAdapter(context).saveRawData(deviceAddress, historyMessage.getPayload());
                                        }
                                    } else {
                                        // A non-zero status in any typed history reply ends the
                                        // whole run as a failure.
                                        PumpManager.getInstance(context).removeConnectionCallback(pumpListener);
                                        if (callback != null) {
                                            callback.onSyncResult(false, lastHistoryTime, uploadMode);
                                        }
                                        state = SyncState.FAIL;
                                        advanceState();
                                    }
                                }
                                break;
                            case SET_NORMAL_MODE:
                                if (packet instanceof OneByteCommand) {
                                    PumpManager.getInstance(context).removeConnectionCallback(pumpListener);
                                    deviceAddress = PrefsHelper.getInstance(context).getString("PREF_KEY_CONNECT_DEVICE_ADDRESS");
                                    // The pump clock read at the start is stored as this device's
                                    // last sync date, so the next run's requests start from it.
                                    // This also happens on the timeout path into this state.
                                    PrefsHelper.getInstance(context).put("PREF_KEY_HISTORY_LAST_DATE_" + deviceAddress, lastHistoryTime);
                                    // With a positive time-change value, one more status exchange
                                    // runs before success. Otherwise `success` is true unless the
                                    // timeout fired.
                                    if (pumpTimeOffset > 0) {
                                        state = SyncState.CLEAR_TIME_CHANGE_FLAG;
                                    } else {
                                        if (callback != null) {
                                            callback.onSyncResult(!timedOut, lastHistoryTime, uploadMode);
                                        }
                                        state = SyncState.SUCCESS;
                                    }
                                    advanceState();
                                }
                                break;
                            case CLEAR_TIME_CHANGE_FLAG:
                                if (packet instanceof StatusMessage) {
                                    StatusMessage statusResponse = (StatusMessage) packet;
                                    // A state of 0 in the status reply counts as success; any
                                    // other value reports failure, even though the history is
                                    // already saved.
                                    if (statusResponse.getState() == 0) {
                                        if (callback != null) {
                                            callback.onSyncResult(!timedOut, lastHistoryTime, uploadMode);
                                        }
                                        state = SyncState.SUCCESS;
                                    } else {
                                        if (callback != null) {
                                            callback.onSyncResult(false, lastHistoryTime, uploadMode);
                                        }
                                        state = SyncState.FAIL;
                                    }
                                    advanceState();
                                }
                                break;
                        }
                    }
                });
            }
        }
    };

    public void setAnchorView(View view) {
        this.anchorView = view;
    }

    /**
     * Starts a run only when idle; a call during a run is answered at once with
     * `onSyncResult(false, …)` for the current run's values.
     */
    public void startSync(SyncCallback callback) {
        if (state == SyncState.NONE) {
            // Running `advanceState` in `NONE` first resets the overlay, timers and session
            // fields. The callback is stored only afterwards, because that reset clears
            // `callback`.
            advanceState();
            this.callback = callback;
            if (callback != null) {
                callback.onSyncStart();
            }
            state = SyncState.MIGRATION;
            advanceState();
        } else if (callback != null) {
            callback.onSyncResult(false, lastHistoryTime, uploadMode);
        }
    }

    /**
     * Steps of the sync; their order here does not set the run order, which comes only from the
     * transitions in `advanceState` and `pumpListener`.
     */
    enum SyncState {
        NONE,
        MIGRATION,
        SUCCESS,
        FAIL,
        GET_TIME_CHANGE_FLAG,
        GET_PUMP_TIME,
        SET_UPLOAD_MODE,
        GET_ALL_HISTORY,
        GET_BOLUS,
        GET_DAILY,
        GET_PRIME,
        GET_REFILL,
        GET_BLOOD_GLUCOSE,
        GET_CARBOHYDRATE,
        GET_TEMPORARY,
        GET_SUSPEND,
        GET_ALARM,
        GET_BASAL,
        SAVE,
        SET_NORMAL_MODE,
        CLEAR_TIME_CHANGE_FLAG
    }

    /**
     * Receives the start of a run and its single outcome.
     */
    public interface SyncCallback {
        void onSyncStart();

        /**
         * `success` is false for every failure path and after a timeout. `lastHistoryTime` is the
         * pump clock in milliseconds, or 0 if it was never read, and `uploadMode` is the extended
         * clock's extra value.
         */
        void onSyncResult(boolean success, long lastHistoryTime, int uploadMode);
    }
}
