/*
 * Foreground service that keeps one ongoing notification in step with a Bluetooth CGM link.
 * onCreate registers a receiver for Bluetooth adapter state changes and connection, calibration,
 * raw-count and glucose listeners on the shared CgmBleManager. It also schedules a 60-second
 * refresh loop, and each of these paths leads to updateNotification, which rebuilds the
 * notification and calls startForeground. Notification taps are PendingIntents back to this
 * service that carry an action string, and onStartCommand turns each action into an activity
 * launch, a refresh or a stop. The static start and stop helpers send an intent only if the
 * service is not already in the wanted state.
 */
package com.lormenix.anydana.service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.lormenix.anydana.POCTachChartActivity;
import com.lormenix.anydana.POCTachSettingActivity;
import com.lormenix.anydana.POCTechReqRefBGActivity;
import com.lormenix.anydana.chain.R;

import app.theme.DateUtil;
import app.theme.GlucoseUtils;

import cgm.ble.CgmBleManager;

import record.CalDataRecord;

import util.Logger;
import util.PrefsHelper;

public class POCTechService extends Service {
    private Logger logger;
    private final static String TAG = "POCTechService";
    private Context context;
    private PrefsHelper prefs;
    private CgmBleManager cgmManager;
    private Handler handler = new Handler();

    /**
     * Scans the running services for this class's name, with Integer.MAX_VALUE asking for the
     * whole list; returns false if no ActivityManager is available.
     */
    public static boolean isServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices((Integer.MAX_VALUE))) {
                if (POCTechService.class.getName().equals(service.service.getClassName()))
                    return true;
            }
        }

        return false;
    }
    /**
     * Each connection change rebuilds the notification.
     */
    private CgmBleManager.ConnectionListener connectionListener = (connected, device) -> onBluetoothChanged(connected, device);
    /**
     * Refreshes the notification and re-posts itself, so it runs about every 60 000 ms until
     * onDestroy removes it. Removing first keeps at most one pending copy.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            updateNotification();
            handler.removeCallbacks(refreshRunnable);
            handler.postDelayed(refreshRunnable, 60000);
        }
    };
    private void onBluetoothChanged(boolean connected, BluetoothDevice device) {
        updateNotification();
    }

    /**
     * A skipped calibration posts a separate notification with id 10002, so it does not replace
     * the ongoing one (10001). Tapping it sends REQ_REFBG_SHOW back to this service, which cancels
     * it before opening the activity.
     */
    private CgmBleManager.CalibrationListener refBgListener = new CgmBleManager.CalibrationListener() {
        @Override
        public void onCalibrationSkipped() {
            Intent intent = new Intent(context, POCTechService.class);
            intent.setAction("REQ_REFBG_SHOW");
            PendingIntent pIntent  = PendingIntent.getService(context, 0, intent, 0);
            Notification n  = new Notification.Builder(context)
                    .setContentTitle(getString(R.string.str_700))
                    .setContentText(getString(R.string.str_701))
                    .setContentIntent(pIntent)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .build();

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            if(notificationManager != null) {
                notificationManager.notify(10002, n);
            }
        }
    };

    private CgmBleManager.RawCountListener sessionListener = new CgmBleManager.RawCountListener() {
        @Override
        public void onRawCountChanged(int time) {
            onSessionValue(time);
        }
    };

    /**
     * Only a positive time triggers a refresh; 0 or a negative value is ignored.
     */
    private void onSessionValue(int time) {
        if(time > 0) {
            updateNotification();
        }
    }

    /**
     * Only a positive raw value triggers a refresh.
     */
    private CgmBleManager.GlucoseListener valueListener = (rawValue, timeSlot, value) -> onSampleValue(rawValue, timeSlot, value);

    private void onSampleValue(int rawValue, long timeStamp, float glucoseValue) {
        if(rawValue > 0) {
            updateNotification();
        }
    }

    /**
     * A null context is ignored. The START action makes onStartCommand build the first
     * notification and bring the service to the foreground.
     */
    public static void startService(Context context) {
        if(context == null)
            return;

        if(!isServiceRunning(context)) {
            Intent intent = new Intent(context, POCTechService.class);
            intent.setAction("START");
            context.startService(intent);
        }
    }
    /**
     * context.stopService destroys the service without calling onStartCommand, so all cleanup
     * happens in onDestroy.
     */
    public static void stopService(Context context) {
        if(context == null)
            return;

        if(isServiceRunning(context)) {
            Intent intent = new Intent(context, POCTechService.class);
            intent.setAction("STOP");
            context.stopService(intent);
        }
    }
    /**
     * Picks the first matching state in order: feature off, Bluetooth off, no stored device, stale
     * calibration while syncing, fresh positive reading, status 20 or lower, then a generic
     * fallback. The result replaces the ongoing notification.
     */
    private void updateNotification() {
        // With the feature preference off, the service stops itself and posts nothing.
        if(!prefs.getBoolean("PREF_KEY_CGM_POCTECH_USE")) {
            stopService(context);
            return;
        }

        Notification n = null;

        // Bluetooth being off takes priority over every other state; its tap action asks the
        // system to enable Bluetooth.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        //체크 : 블루투스 켜있나 여부
        if (!bluetoothAdapter.isEnabled()) {
            Intent intent = new Intent(context, POCTechService.class);
            intent.setAction("BT_SETTING_SHOW");
            // Every PendingIntent here uses request code 0 and flags 0; they stay distinct because
            // their actions differ, and intent matching compares actions.
            PendingIntent pIntent  = PendingIntent.getService(context, 0, intent, 0);
            n  = new Notification.Builder(this)
                    .setContentTitle(getString(R.string.str_700))
                    .setContentText(getString(R.string.str_702))
                    .setContentIntent(pIntent)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .build();
        }

        if(n == null) {
            String deviceAddress = prefs.getString("PREF_KEY_CGM_POCTECH_DEVICE_ADDRESS");

            // A null or empty stored address sends the user to settings with str_703.
            if (deviceAddress == null || deviceAddress.equals("")) {
                //페어링 되지 않았을 경우
                Intent intent = new Intent(context, POCTechService.class);
                intent.setAction("SETTING_SHOW");
                PendingIntent pIntent  = PendingIntent.getService(context, 0, intent, 0);
                n  = new Notification.Builder(this)
                        .setContentTitle(getString(R.string.str_700))
                        .setContentText(getString(R.string.str_703))
                        .setContentIntent(pIntent)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .build();
            } else {
                // Starts a connection when the manager reports state 0; the notification built
                // below still uses whatever calibration is already stored.
                if (cgmManager.getConnectionState() == 0) {
                    cgmManager.connect(deviceAddress);
                }

                CalDataRecord calData = cgmManager.getLatestCalibration();
                if (calData != null) {
                    // 6 × 3 600 000 = 21 600 000 ms, so a calibration stamped six or more hours
                    // ago is stale. Stale data builds str_707 only while the state is 2 and a sync
                    // is running; otherwise n stays null and the fallback is used.
                    if (calData.getTimestamp() + (6 * 3600000L) <= System.currentTimeMillis()) {
                        //6시간 동안 캘린데이션 값이 갱신되지 않을 경우
                        if(cgmManager.getConnectionState() == 2) {
                            if(cgmManager.isSyncing()) {
                                Intent intent = new Intent(context, POCTechService.class);
                                intent.setAction("SETTING_SHOW");
                                PendingIntent pIntent = PendingIntent.getService(context, 0, intent, 0);
                                n = new Notification.Builder(this)
                                        .setContentTitle(getString(R.string.str_700))
                                        .setContentText(getString(R.string.str_707))
                                        .setContentIntent(pIntent)
                                        .setSmallIcon(R.drawable.ic_launcher)
                                        .build();
                            }
                        }
                    } else {
                        // A fresh calibration with a positive value gets the custom layout.
                        if(calData.getValue() > 0) {
                            //최신 글루코스 데이터 존재 할 경우
                            Intent intentChart = new Intent(context, POCTechService.class);
                            intentChart.setAction("CHART_SHOW");
                            PendingIntent pIntentChart  = PendingIntent.getService(context, 0, intentChart, 0);
                            // Two targets: tapping the notification body opens the chart, while
                            // the settings button inside the layout opens settings.
                            Intent intentSetting = new Intent(context, POCTechService.class);
                            intentSetting.setAction("SETTING_SHOW");
                            PendingIntent pIntentSetting  = PendingIntent.getService(context, 0, intentSetting, 0);

                            int trendArwResid = 0;
                            // A trend needs a previous calibration with a positive value;
                            // otherwise trendArwResid stays 0 and the arrow is hidden.
                            CalDataRecord lastCalibration = cgmManager.getPreviousCalibration();
                            if(lastCalibration != null && lastCalibration.getValue() > 0) {
                                double glucoseSlop = GlucoseUtils.slope(calData.getValue(), calData.getTimestamp(), lastCalibration.getValue(), lastCalibration.getTimestamp());
                                // The slope is scaled by 60000 before being mapped to an icon
                                // resource; a result of 0 means no arrow.
                                trendArwResid = GlucoseUtils.trendIcon(glucoseSlop * 60000);
                            }

                            // Multiplies by 18 and truncates: 5.5 gives (int)99.0, shown as
                            // "99mg/dL", and 5.56 gives (int)100.08, shown as "100mg/dL".
                            String lastValue = (int)(calData.getValue() * 18.0f) + "mg/dL";

                            String lastDateStr = DateUtil.getRelativeTime(context, calData.getTimestamp());

                            RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.noti_poctech_cgm);
                            remoteViews.setTextViewText(R.id.txt_cgm_noti_value, lastValue);
                            remoteViews.setTextViewText(R.id.txt_cgm_noti_date, "(" + lastDateStr + ")");

                            if(trendArwResid == 0) {
                                remoteViews.setViewVisibility(R.id.img_cgm_noti_arw, View.GONE);
                            } else {
                                remoteViews.setViewVisibility(R.id.img_cgm_noti_arw, View.VISIBLE);
                                remoteViews.setImageViewResource(R.id.img_cgm_noti_arw, trendArwResid);
                            }

                            remoteViews.setOnClickPendingIntent(R.id.btn_cgm_noti_setting, pIntentSetting);

                            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
                            notificationBuilder.setSmallIcon(R.drawable.ic_launcher);
                            notificationBuilder.setContent(remoteViews);
                            notificationBuilder.setContentIntent(pIntentChart);

                            n = notificationBuilder.build();
                        } else if(calData.getStatus() <= 20) {
                            Intent intent = new Intent(context, POCTechService.class);
                            intent.setAction("SETTING_SHOW");
                            PendingIntent pIntent  = PendingIntent.getService(context, 0, intent, 0);

                            n  = new Notification.Builder(this)
                                    .setContentTitle(getString(R.string.str_700))
                                    .setContentText(getString(R.string.str_706))
                                    .setContentIntent(pIntent)
                                    .setSmallIcon(R.drawable.ic_launcher)
                                    .build();
                        }
                    }
                }
            }
        }

        // Reached when no branch above built a notification, for example stale data while not
        // syncing, no stored calibration, or a non-positive value with status above 20.
        if(n == null) {
            Intent intent = new Intent(context, POCTechService.class);
            intent.setAction("SETTING_SHOW");
            PendingIntent pIntent  = PendingIntent.getService(context, 0, intent, 0);

            n  = new Notification.Builder(this)
                    .setContentTitle(getString(R.string.str_700))
                    .setContentText(getString(R.string.str_704))
                    .setContentIntent(pIntent)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .build();
        }

        // Reusing id 10001 replaces the ongoing notification in place and keeps the service in the
        // foreground.
        startForeground(10001, n);
    }

    public POCTechService() {
    }

    /**
     * Start-only service; binding is not supported and returns null.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        context = this;
        logger = Logger.getInstance(context);
        prefs = PrefsHelper.getInstance(context);
        cgmManager = CgmBleManager.getInstance(context);

        // A registration failure is swallowed, and adapter state changes then trigger no refresh.
        try {
            registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        } catch (Exception e) {

        }

        // The same four listeners are removed in onDestroy.
        cgmManager.addConnectionListener(connectionListener);
        cgmManager.addCalibrationListener(refBgListener);
        cgmManager.addRawCountListener(sessionListener);
        cgmManager.addGlucoseListener(valueListener);

        // The first scheduled refresh is 60 s away; the initial notification comes from the START
        // command.
        handler.removeCallbacks(refreshRunnable);
        handler.postDelayed(refreshRunnable, 60000);
    }

    @Override
    public void onDestroy() {
        // The loop and listeners are detached first so that no callback rebuilds the notification
        // while the service shuts down.
        handler.removeCallbacks(refreshRunnable);
        cgmManager.removeConnectionListener(connectionListener);
        cgmManager.removeCalibrationListener(refBgListener);
        cgmManager.removeRawCountListener(sessionListener);
        cgmManager.removeGlucoseListener(valueListener);

        // Throws if registration failed in onCreate; the exception is caught.
        try {
            unregisterReceiver(bluetoothReceiver);
        } catch (Exception e) {

        }

        // Disconnects only when the state is not 0; stopForeground(true) also removes the ongoing
        // notification.
        if(cgmManager.getConnectionState() != 0)
            cgmManager.disconnect();
        stopForeground(true);

        super.onDestroy();
    }
    /**
     * Actions come from notification taps and from startService. SINGLE_TOP reuses an instance
     * that is already on top instead of stacking a new one.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null && intent.getAction() != null) {
            String action = intent.getAction();
            logger.logError(TAG, "onStartCommand = " + action);
            switch (action) {
                case "CHART_SHOW": {
                    Intent gotoMainIntent = new Intent(context, POCTachChartActivity.class);
                    gotoMainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    context.startActivity(gotoMainIntent);
                }
                break;
                // The calibration prompt is cleared before its activity opens.
                case "REQ_REFBG_SHOW": {
                    NotificationManager notificationManager =
                            (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

                    if(notificationManager != null) {
                        notificationManager.cancel(10002);
                    }

                    Intent gotoMainIntent = new Intent(context, POCTechReqRefBGActivity.class);
                    gotoMainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    context.startActivity(gotoMainIntent);
                }
                break;
                case "SETTING_SHOW": {
                    Intent gotoMainIntent = new Intent(context, POCTachSettingActivity.class);
                    gotoMainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    context.startActivity(gotoMainIntent);
                    break;
                }
                case "BT_SETTING_SHOW": {
                    Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    // started from a service, so a new task is required
                    enableIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(enableIntent);
                }
                break;
                // Both actions rebuild the notification and keep the service in the foreground.
                case "START":
                case "NOTI_UPDATE": {
                    updateNotification();
                }
                break;
                case "STOP": {
                    // stopSelf ends in onDestroy, which does the cleanup.
                    stopSelf();
                }
                break;
            }
        } else {
            // A null intent arrives when the system recreates this sticky service after killing
            // it.
            logger.logError(TAG, "onStartCommand no action");
        }
        // START_STICKY asks the system to recreate the service after it is killed, delivering a
        // null intent.
        return Service.START_STICKY;
    }

    /**
     * Adapter on/off changes rebuild the notification so that the Bluetooth-off message appears or
     * clears.
     */
    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if(BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                updateNotification();
            }
        }
    };
}
