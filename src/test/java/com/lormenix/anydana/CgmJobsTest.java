package com.lormenix.anydana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import com.lormenix.anydana.chain.R;
import com.lormenix.anydana.screen.cgms.CgmsScreen;
import com.lormenix.anydana.screen.cgms.w_CGMRealtimeGraph;
import com.lormenix.anydana.service.POCTechService;
import com.lormenix.anydana.widget.PopupUpDownController;

import app.screen.MainScreen;
import app.settings.CgmSettingsView;
import app.settings.XdripSettingsScreen;
import app.storage.HistoryDbAdapter;
import app.storage2.DeviceDataStore;
import cgm.ble.CgmBleManager;
import record.DataRecord;
import standin.CgmSensorStandIn;
import standin.PumpStandIn;
import standin.XdripStandIn;
import util.PrefsHelper;

/**
 * The CGM jobs from the start, with the sensor, pump and xDrip stand-ins: the sensor found and connected from the CGM
 * settings, its records downloaded, a reference BG and the calibrated values, the sensor change, the service's
 * notifications and the activities they open, the graph screen and its pump actions, the main screen's CGM value at
 * app start, and the xDrip connection. The service that MainActivity starts is run as the system would run it.
 */
@RunWith(RobolectricTestRunner.class)
public class CgmJobsTest {
    private final Application application = RuntimeEnvironment.getApplication();
    private AppDriver app;
    private POCTechService service;
    // Whether the phone has forgotten the sensor's name, as after a restart before any scan.
    private boolean nameless;

    // Launched, with the service that MainActivity starts running, and the pump (in easy mode or not) connected.
    private CgmSensorStandIn connected(boolean easyMode) throws Exception {
        app = AppDriver.launch();
        service = Robolectric.buildService(POCTechService.class, shadowOf(application).getNextStartedService()).create()
                .startCommand(0, 1).get();
        app.toConnectPage("start12345");
        PumpStandIn pump = PumpStandIn.install();
        pump.easyMode = easyMode;
        app.connectPump(pump);
        return CgmSensorStandIn.install();
    }

    // From the main screen: the settings, then the CGM or xDrip entry (once the pump has answered).
    private void settings(int menu, Class<?> screen) throws InterruptedException {
        app.settings().screen().findViewById(menu).performClick();
        app.runUntil(() -> screen.isInstance(app.screen()) && !app.activity.isOverlayShowing());
        app.wait(500);
    }

    // The CGM switched on and the sensor picked from the scan: the app connects and downloads.
    private void connectSensor(CgmSensorStandIn sensor) throws InterruptedException {
        settings(R.id.menu_cgm, CgmSettingsView.class);
        app.screen().findViewById(R.id.cw_use).performClick();
        pick(sensor.name);
        app.runUntil(() -> CgmBleManager.getInstance(application).getConnectionState() == 2 && !sensor.requested.isEmpty()
                && sensor.requested.get(sensor.requested.size() - 1) == sensor.records.size());
        app.wait(500);
    }

    // Taps Device and then the scanned device of that name, as the only one listed.
    private void pick(String name) throws InterruptedException {
        app.screen().findViewById(R.id.cw_device).performClick();
        app.runUntil(() -> app.screen().findViewById(R.id.listview) != null);
        ListView list = app.screen().findViewById(R.id.listview);
        app.runUntil(() -> list.getAdapter().getCount() > 0);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(name, ((TextView) row.findViewById(R.id.txt_title)).getText().toString());
        row.performClick();
        app.wait(1000);
    }

    // An app whose CGM was set up before (switched on, the sensor chosen, a reference BG of 117 mg/dL entered 40
    // minutes ago), started with the sensor in range; the service that MainActivity starts reads the settings and
    // connects it.
    private CgmSensorStandIn startedWithCgm(boolean reference) throws Exception {
        app = AppDriver.launch();
        CgmSensorStandIn sensor = CgmSensorStandIn.install();
        if (nameless) {
            shadowOf(sensor.device).setName(null);
        }
        PrefsHelper prefs = PrefsHelper.getInstance(application);
        prefs.put("PREF_KEY_CGM_POCTECH_USE", true);
        prefs.put("PREF_KEY_CGM_POCTECH_DEVICE_NAME", sensor.name);
        prefs.put("PREF_KEY_CGM_POCTECH_DEVICE_ADDRESS", sensor.device.getAddress());
        if (reference) {
            long time = System.currentTimeMillis() - 40 * 60000L;
            CgmBleManager.getInstance(application).saveReading(time, 117 / 18f);
            new HistoryDbAdapter(application).insertCgmReference(0, time, 117);
        }
        service = Robolectric.buildService(POCTechService.class, shadowOf(application).getNextStartedService()).create()
                .startCommand(0, 1).get();
        // The download ends, and the calibration pass shows a value or asks for a reference.
        app.runUntil(() -> reference ? String.valueOf(notification(10001)).endsWith("mg/dL") : notification(10002) != null);
        return sensor;
    }

    // The notification's text, or the value on its custom view.
    private String notification(int id) {
        Notification notification = shadowOf(application.getSystemService(NotificationManager.class)).getNotification(id);
        if (notification == null) {
            return null;
        }
        if (notification.contentView == null) {
            return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        }
        View view = notification.contentView.apply(application, new FrameLayout(application));
        return ((TextView) view.findViewById(R.id.txt_cgm_noti_value)).getText().toString();
    }

    // A tap on the notification (or on its view's button): the service gets the action and opens an activity.
    private <T extends Activity> T open(Intent action, Class<T> type) throws InterruptedException {
        service.onStartCommand(action, 0, 2);
        Intent intent = shadowOf(application).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        app.wait(1000);
        return activity;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    // Answers the popup on the activity with its button or item of that text.
    private void answer(BaseActivity activity, String text) throws InterruptedException {
        app.tapIn(activity.getCurrentView(), text);
        app.wait(700);
    }

    // The graph as it is drawn; it reads its data when it draws.
    private static w_CGMRealtimeGraph draw(View root) {
        w_CGMRealtimeGraph graph = root.findViewById(R.id.cgm_graph);
        graph.layout(0, 0, 1080, 1200);
        graph.draw(new Canvas(Bitmap.createBitmap(1080, 1200, Bitmap.Config.ARGB_8888)));
        return graph;
    }

    // The title and subtitle of a settings row.
    private String row(int id) {
        View row = app.screen().findViewById(id);
        return text(row, R.id.txt_title) + " " + text(row, R.id.txt_subtitle);
    }

    @Test
    public void theSensorIsFoundInTheCgmSettingsAndConnects() throws Exception {
        CgmSensorStandIn sensor = connected(false);

        connectSensor(sensor);

        assertEquals("Device CGM0123456", row(R.id.cw_device));
        assertEquals("Disconnect", text(app.screen().findViewById(R.id.cw_connect), R.id.txt_title));
        assertEquals(sensor.device.getAddress(), PrefsHelper.getInstance(application).getString("PREF_KEY_CGM_POCTECH_DEVICE_ADDRESS"));
    }

    @Test
    public void itsRecordsAreDownloadedAndTheDownloadGoesOnWhereItStopped() throws Exception {
        CgmSensorStandIn sensor = connected(false);
        connectSensor(sensor);
        DeviceDataStore store = new DeviceDataStore(application);
        // The handshake reads record 0, then the download asks for 0 to 5 and gets the end marker for 6.
        assertEquals(Arrays.asList(0, 0, 1, 2, 3, 4, 5, 6), sensor.requested);
        DataRecord last = store.getLatestRawData(sensor.device.getAddress());
        assertEquals(5, last.getDataNo());
        assertEquals(27.5f, last.getWorkingCurrent(), 0.001f);
        assertEquals(5.0f, last.getBlankCurrent(), 0.001f);
        assertEquals(36.5f, last.getTemperature(), 0.001f);
        assertEquals(System.currentTimeMillis() / 60000 * 60000, last.getTime(), 60000);

        // A new record is announced and fetched.
        sensor.measure();
        app.runUntil(() -> sensor.requested.get(sensor.requested.size() - 1) == 7);
        assertEquals(6, store.getLatestRawData(sensor.device.getAddress()).getDataNo());

        // Disconnected, the service connects again at once: record 0 is the stored one, so the latest is checked and
        // the download goes on after it, in the same sensor cycle.
        int cycle = store.getOpenCycle(sensor.device.getAddress()).getId();
        sensor.requested.clear();
        app.screen().findViewById(R.id.cw_connect).performClick();
        app.runUntil(() -> app.activity.getCurrentView() != null);
        app.activity.getCurrentView().findViewById(R.id.btn_left).performClick();
        app.runUntil(() -> sensor.requested.size() == 3);
        assertEquals(Arrays.asList(0, 6, 7), sensor.requested);
        assertEquals(cycle, store.getOpenCycle(sensor.device.getAddress()).getId());
    }

    @Test
    public void aReferenceBgCalibratesTheNextRecords() throws Exception {
        CgmSensorStandIn sensor = connected(false);
        connectSensor(sensor);
        // Without a reference the records are not calibrated: the service asks for one.
        app.runUntil(() -> notification(10002) != null);
        assertEquals(app.activity.getString(R.string.str_701), notification(10002));

        app.screen().findViewById(R.id.cw_refglucose).performClick();
        app.runUntil(() -> app.activity.getCurrentView() != null);
        View dialog = app.activity.getCurrentView();
        PopupUpDownController glucose = dialog.findViewById(R.id.udc_glucose);
        // The dialog holds the value within 40 to 400 mg/dL.
        glucose.setValue(500);
        assertEquals("400", text(glucose, R.id.txt_updown_value));
        glucose.setValue(180);
        dialog.findViewById(R.id.btn_left).performClick();
        app.wait(1000);
        assertTrue(row(R.id.cw_refglucose), row(R.id.cw_refglucose).endsWith(" 180 mg/dL"));

        // The next record is calibrated against it (the first one to the reference itself), and the next one
        // follows the sensor.
        sensor.measure();
        app.runUntil(() -> "180mg/dL".equals(notification(10001)));
        sensor.measure();
        app.runUntil(() -> !"180mg/dL".equals(notification(10001)));
        int next = Integer.parseInt(notification(10001).replace("mg/dL", ""));
        assertTrue(notification(10001), next > 170 && next < 190);
    }

    @Test
    public void aSensorChangeResetsTheSensorAndStartsANewCycle() throws Exception {
        CgmSensorStandIn sensor = connected(false);
        connectSensor(sensor);
        DeviceDataStore store = new DeviceDataStore(application);
        int cycle = store.getOpenCycle(sensor.device.getAddress()).getId();

        app.screen().findViewById(R.id.cw_sensorchange).performClick();
        assertTrue(app.activity.isOverlayShowing());
        app.runUntil(() -> !app.activity.isOverlayShowing());

        // The new sensor's first record is the first one of a new cycle.
        assertTrue(sensor.records.isEmpty());
        assertTrue(store.getOpenCycle(sensor.device.getAddress()).getId() != cycle);
        sensor.requested.clear();
        sensor.measure();
        app.runUntil(() -> sensor.requested.size() == 2);
        assertEquals(Arrays.asList(0, 1), sensor.requested);
        assertEquals(0, store.getLatestRawData(sensor.device.getAddress()).getDataNo());
    }

    @Test
    public void aSensorChangeWithNoSensorConnectedGivesUp() throws Exception {
        connected(false);
        settings(R.id.menu_cgm, CgmSettingsView.class);
        app.screen().findViewById(R.id.cw_use).performClick();

        app.screen().findViewById(R.id.cw_sensorchange).performClick();
        assertTrue(app.activity.isOverlayShowing());
        app.runUntil(() -> !app.activity.isOverlayShowing());
    }

    @Test
    public void theNotificationShowsTheValueAndOpensTheGraphAndTheSettings() throws Exception {
        startedWithCgm(true);
        Notification notification = shadowOf(application.getSystemService(NotificationManager.class)).getNotification(10001);
        assertEquals("123mg/dL", notification(10001));

        POCTachChartActivity chart = open(shadowOf(notification.contentIntent).getSavedIntent(), POCTachChartActivity.class);
        draw(chart.getWindow().getDecorView());
        assertEquals("123", text(chart.getWindow().getDecorView(), R.id.txt_cgms_value));
        chart.onBackPressed();
        assertTrue(chart.isFinishing());

        // The settings button on the notification's view.
        notification.contentView.apply(application, new FrameLayout(application)).findViewById(R.id.btn_cgm_noti_setting).performClick();
        POCTachSettingActivity settings = open(shadowOf(application).getNextStartedService(), POCTachSettingActivity.class);
        View device = settings.getWindow().getDecorView().findViewById(R.id.cw_device);
        assertEquals("CGM0123456", text(device, R.id.txt_subtitle));
        assertEquals("Disconnect", text(settings.getWindow().getDecorView().findViewById(R.id.cw_connect), R.id.txt_title));
    }

    @Test
    public void aSensorWhoseNameThePhoneForgotConnectsUnderItsStoredName() throws Exception {
        nameless = true;
        startedWithCgm(true);
        assertEquals("123mg/dL", notification(10001));
    }

    @Test
    public void theReferenceRequestOpensTheReferenceBgActivity() throws Exception {
        CgmSensorStandIn sensor = startedWithCgm(false);
        Notification request = shadowOf(application.getSystemService(NotificationManager.class)).getNotification(10002);
        assertEquals(app.activity.getString(R.string.str_701), notification(10002));

        POCTechReqRefBGActivity activity = open(shadowOf(request.contentIntent).getSavedIntent(), POCTechReqRefBGActivity.class);
        assertNull(notification(10002));
        PopupUpDownController glucose = activity.findViewById(R.id.udc_glucose);
        glucose.setValue(150);
        activity.findViewById(R.id.btn_left).performClick();
        app.wait(500);

        assertTrue(activity.isFinishing());
        assertEquals(150, PrefsHelper.getInstance(application).getInt("PREF_KEY_CGM_REF_GLUCOSE_VALUE"));
        sensor.measure();
        app.runUntil(() -> "150mg/dL".equals(notification(10001)));
    }

    @Test
    public void theGraphShowsCgmMeterBasalTemporaryBasalBolusAndCarbs() throws Exception {
        startedWithCgm(true);
        // The pump's history: basal hours, a 2 U bolus with 30 g of carbohydrate 75 minutes ago, and a temporary
        // basal of 150 % from 70 to 40 minutes ago, which the app started (and noted).
        PumpStandIn pump = PumpStandIn.install();
        long now = System.currentTimeMillis();
        for (int hours = 3; hours >= 0; hours--) {
            pump.clockOffset = now / 3600000 * 3600000 - hours * 3600000L - now;
            pump.record(11, 0, 80);
        }
        pump.clockOffset = -75 * 60000L;
        pump.record(2, 0x80, 200);
        pump.record(7, 0, 30);
        pump.clockOffset = -70 * 60000L;
        pump.record(8, 'O', 150);
        new HistoryDbAdapter(application).insertTbsetRecord("00:11:22:33:44:55", pump.clock().getTimeInMillis() / 1000 * 1000, 150, 1);
        pump.clockOffset = -40 * 60000L;
        pump.record(8, 'F', 150);
        pump.clockOffset = 0;
        app.toConnectPage("start12345").connectPump(pump);
        // The review reads the pump's history; back on the main menu, the CGMS monitor is added and opened.
        app.menu("REVIEW");
        app.runUntil(() -> app.screen().findViewById(R.id.img_titlebase_left) != null && !app.activity.isOverlayShowing());
        app.screen().findViewById(R.id.img_titlebase_left).performClick();
        app.runUntil(() -> app.screen() instanceof MainScreen);
        app.menu("ADD MENU");
        app.runUntil(() -> app.activity.getCurrentView() != null);
        app.tap(app.activity.getString(R.string.str_268));
        app.menu("CGMS_MONITOR");
        app.runUntil(() -> app.screen() instanceof CgmsScreen);

        w_CGMRealtimeGraph graph = draw(app.screen());
        assertEquals("123", text(app.screen(), R.id.txt_cgms_value));
        List<w_CGMRealtimeGraph.Reading> cgm = ReflectionHelpers.getField(graph, "readings");
        List<w_CGMRealtimeGraph.Reading> meter = ReflectionHelpers.getField(graph, "secondaryReadings");
        List<w_CGMRealtimeGraph.BasalHour> basal = ReflectionHelpers.getField(graph, "basalHours");
        List<w_CGMRealtimeGraph.Bolus> boluses = ReflectionHelpers.getField(graph, "bolusEntries");
        assertEquals(6, cgm.size());
        assertEquals(117, meter.get(0).getValue());
        assertEquals(4, basal.size());
        List<Integer> tempBasal = new ArrayList<>();
        for (w_CGMRealtimeGraph.BasalHour hour : basal) {
            assertEquals(80, hour.getRate());
            for (w_CGMRealtimeGraph.BasalHour.BasalSegment segment : hour.getSegments()) {
                tempBasal.add(segment.getPercent());
            }
        }
        assertTrue(tempBasal.toString(), !tempBasal.isEmpty() && tempBasal.stream().allMatch(percent -> percent == 150));
        assertEquals(200, boluses.get(0).getUnits());
        assertEquals(30, boluses.get(0).getExtraValue());
    }

    @Test
    public void thePumpActionsOnTheGraphScreenReachThePump() throws Exception {
        app = AppDriver.launch().toConnectPage("start12345");
        PumpStandIn pump = PumpStandIn.install();
        pump.easyMode = true;
        // Breakfast time: the bolus preset is 4.00 U.
        pump.setClock(8, 0);
        app.connectPump(pump);
        // The graph screen as the notification opens it; with the pump in easy mode it offers the pump actions.
        POCTachChartActivity chart = Robolectric.buildActivity(POCTachChartActivity.class).setup().get();
        app.wait(1000);
        View root = chart.getWindow().getDecorView();

        root.findViewById(R.id.txt_temporarybasal).performClick();
        app.wait(1000);
        ((PopupUpDownController) chart.getCurrentView().findViewById(R.id.udc_ratio)).setValue(150);
        ((PopupUpDownController) chart.getCurrentView().findViewById(R.id.udc_duration)).setValue(2);
        answer(chart, "OK");
        answer(chart, "Yes");
        assertEquals(150, pump.tempRatio);
        assertEquals(2, pump.tempHours);

        root.findViewById(R.id.txt_temporarybasal).performClick();
        app.wait(1000);
        answer(chart, "Stop");
        answer(chart, "Yes");
        assertEquals(0, pump.tempHours);

        root.findViewById(R.id.txt_suspend).performClick();
        app.wait(1000);
        answer(chart, "Yes");
        assertTrue(pump.suspended);
        root.findViewById(R.id.txt_suspend).performClick();
        app.wait(1000);
        answer(chart, "Yes");
        assertFalse(pump.suspended);

        root.findViewById(R.id.txt_bolus).performClick();
        app.wait(1000);
        answer(chart, chart.getString(R.string.str_014));
        answer(chart, "OK");
        app.wait(2000);
        assertEquals(400, pump.bolus[0]);
        assertTrue(pump.bolus[1] > 0);
    }

    @Test
    public void atTheStartTheServiceConnectsTheSensorAndTheMainScreenShowsItsValue() throws Exception {
        startedWithCgm(true);

        app.toConnectPage("start12345").connectPump(PumpStandIn.install());

        assertEquals(View.VISIBLE, app.screen().findViewById(R.id.txt_cgms_on).getVisibility());
        assertEquals(1f, app.screen().findViewById(R.id.txt_cgms_on).getAlpha(), 0f);
        assertEquals("123", text(app.screen(), R.id.txt_cgms_value));
    }

    @Test
    public void theXdripBridgeConnectsFromItsSettings() throws Exception {
        connected(false);
        XdripStandIn bridge = XdripStandIn.install();
        settings(R.id.menu_xdrip, XdripSettingsScreen.class);
        app.screen().findViewById(R.id.cw_use).performClick();

        pick(bridge.name);

        assertEquals("Device xDrip-1A2B", row(R.id.cw_device));
        assertEquals("Disconnect", text(app.screen().findViewById(R.id.cw_connect), R.id.txt_title));
        app.screen().findViewById(R.id.cw_connect).performClick();
        app.runUntil(() -> app.activity.getCurrentView() != null);
        app.activity.getCurrentView().findViewById(R.id.btn_left).performClick();
        app.wait(1000);
        assertEquals("Connect", text(app.screen().findViewById(R.id.cw_connect), R.id.txt_title));
    }
}
