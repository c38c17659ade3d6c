/*
 * Drives the real activity through AppDriver against a PumpStandIn pump, and checks both what the
 * screens show and what the pump object ends up holding: its bolus and extended arrays, its
 * reservoir and its stored records. Most tests connect at a fixed clock, open a bolus screen
 * through the menus, and tap popup buttons by their text. They then wait with runUntil or wait
 * until the pump changes before asserting. Amounts on the pump side are hundredths of a unit, so
 * 0.20 U is 20.
 */
package app.bolus2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import com.lormenix.anydana.AppDriver;
import com.lormenix.anydana.chain.R;
import com.lormenix.anydana.screen.cgms.CgmsScreen;

import app.bolus.popup.BolusInjectionPopup;
import app.bolus.popup.StopStepBolusPopup;
import standin.PumpStandIn;
import util.PrefsHelper;

/**
 * The standard-mode bolus jobs from the start, through MainActivity with the pump stand-in: the bolus menu and its
 * bolus, the calculators, the step, extended and dual-pattern boluses, the progress screen and its stop, the
 * suspend-off prompt, the pump's refusals, and the popup-driven bolus of the CGM screen.
 */
@RunWith(RobolectricTestRunner.class)
public class BolusJobsTest {
    /**
     * Both fields are set in each test, by connect or by the test's own launch, before any helper
     * uses them.
     */
    private PumpStandIn pump;
    private AppDriver app;

    // A pump whose clock says 8:00 (breakfast: the preset is 4.00 U, CIR 10 g/U, CF 50 mg/dL/U, target 110 mg/dL),
    // connected, on the main menu.
    private void connect() throws Exception {
        app = AppDriver.launch().toConnectPage("start12345");
        pump = PumpStandIn.install();
        pump.setClock(8, 0);
        // The clock is set before connectPump. The calculator test sets it twice, so its records
        // get an earlier time than the connection.
        app.connectPump(pump);
    }

    // The main menu's Bolus, then the bolus menu's item.
    private void bolusMenu(String key) throws Exception {
        app.menu("BOLUS");
        app.wait(1000);
        app.menu(key);
        app.wait(1000);
    }

    private View popup() throws InterruptedException {
        // Waits until the activity has a current view and no overlay is showing, then returns that
        // view; every popup tap and read goes through here.
        app.runUntil(() -> app.activity.getCurrentView() != null && !app.activity.isOverlayShowing());
        return app.activity.getCurrentView();
    }

    private void tap(String text) throws InterruptedException {
        app.tapIn(popup(), text);
    }

    private void tap(int control, String text) throws InterruptedException {
        // Searching inside one control tells apart labels such as +10 that several up-down
        // controls share.
        app.tapIn(popup().findViewById(control), text);
    }

    private String popupText(int id) throws InterruptedException {
        return ((TextView) popup().findViewById(id)).getText().toString();
    }

    private String text(int id) {
        // Reads from app.screen() rather than from the popup.
        return ((TextView) app.screen().findViewById(id)).getText().toString();
    }

    static int value(byte[] record) {
        // Reads bytes 8 and 9 as an unsigned big-endian number; the masks stop sign extension, so
        // bytes 0x01 and 0x90 give 400.
        return (record[8] & 0xFF) << 8 | record[9] & 0xFF;
    }

    static byte[] last(List<byte[]> records) {
        // An empty list throws, so a missing record fails the test.
        return records.get(records.size() - 1);
    }

    private static String message() {
        // The message of the most recent AlertDialog, which is how the pump's refusals are shown.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void aBolusFromTheBolusMenuRunsOnTheProgressScreenToTheEnd() throws Exception {
        connect();
        bolusMenu("Bolus");
        assertEquals("Breakfast", popupText(R.id.txt_subtitle));
        assertEquals("4.00", ((TextView) popup().findViewById(R.id.txt_updown_value)).getText().toString());

        // -5 takes the 4.00 preset down to 0.00, and four +0.05 taps then build 0.20.
        tap("-5");
        for (int i = 0; i < 4; i++) {
            tap("+0.05");
        }
        tap("30 s");
        tap("OK");
        app.runUntil(() -> pump.bolus != null);
        app.wait(1500);
        assertEquals("0.20", text(R.id.txt_bolus));
        assertEquals("30", text(R.id.txt_speed));
        // Checked while the bolus is still running, so some delivery must show before the end.
        assertFalse("0.00".equals(text(R.id.txt_delivered_bolus)));
        app.runUntil(() -> pump.bolus == null);
        app.wait(2000);

        assertEquals(20, value(last(pump.records(2))));
        // The reservoir counts hundredths from 30000, so a 0.20 U bolus leaves 29980.
        assertEquals(29980, pump.reservoir);
        assertEquals("0.20", text(R.id.txt_last_bolus));
        assertTrue(app.menu("BOLUS"));
    }

    @Test
    public void theCalculatorLogsCarbsAndGlucoseThenGivesItsDose() throws Exception {
        // A 1.00 U bolus at 7:00, with the meter's 163 mg/dL.
        app = AppDriver.launch().toConnectPage("start12345");
        pump = PumpStandIn.install();
        pump.setClock(7, 0);
        pump.record(2, 0x80, 100);
        pump.record(6, 'G', 163);
        pump.setClock(8, 0);
        app.connectPump(pump);
        bolusMenu("Bolus Calculation");
        assertEquals("163", ((TextView) popup().findViewById(R.id.udc_currentbg).findViewById(R.id.txt_updown_value)).getText().toString());

        tap(R.id.udc_carbohydrate, "+10");
        // (163 - 110) / 50 + 10 / 10 - 0.75 active insulin, down to the pump's 0.05 U step.
        assertEquals("1.06", popupText(R.id.txt_glucose));
        assertEquals("1.00", popupText(R.id.txt_carbohydrate));
        assertEquals("0.75", popupText(R.id.txt_activeinsulin));
        // 1.06 + 1.00 - 0.75 = 1.31, which the 0.05 U step takes down to 1.30.
        assertEquals("1.30", popupText(R.id.txt_bolus));
        // Two OK taps are needed before the pump sees a bolus.
        tap("OK");
        tap("OK");
        app.runUntil(() -> pump.bolus != null);
        app.wait(1000);

        // The carbs and the meter glucose are logged as pump records, as well as the bolus itself.
        assertEquals(10, value(last(pump.records(7))));
        assertEquals(163, value(last(pump.records(6))));
        assertEquals(130, pump.bolus[0]);
        assertEquals("1.30", text(R.id.txt_bolus));
    }

    @Test
    public void theCarbCalculatorOfTheBolusItemLogsTheCarbs() throws Exception {
        connect();
        // Setting bolusOptions[1] to 1 puts the carbohydrate control into the Bolus item's popup;
        // 20 g at 10 g/U gives 2.00 U, sent as 200.
        pump.bolusOptions[1] = 1;
        bolusMenu("Bolus");

        tap(R.id.udc_carbohydrate, "+10");
        tap(R.id.udc_carbohydrate, "+10");
        assertEquals("2.00", popupText(R.id.txt_bolus));
        tap("OK");
        tap("OK");
        app.runUntil(() -> pump.bolus != null);

        assertEquals(20, value(last(pump.records(7))));
        assertEquals(200, pump.bolus[0]);
    }

    // 23 g at 10 g/U is 2.30 U, whose hundredths a floating-point product puts just below 230.
    private void carbs23() throws InterruptedException {
        tap(R.id.udc_carbohydrate, "+10");
        tap(R.id.udc_carbohydrate, "+10");
        for (int i = 0; i < 3; i++) {
            tap(R.id.udc_carbohydrate, "+1");
        }
    }

    @Test
    public void theCalculatorKeepsAnExactDoseWhole() throws Exception {
        app = AppDriver.launch().toConnectPage("start12345");
        pump = PumpStandIn.install();
        pump.setClock(8, 0);
        // Glucose equal to the 110 target adds nothing, so the dose is the carbs' 2.30 alone.
        pump.record(6, 'G', 110);
        app.connectPump(pump);
        bolusMenu("Bolus Calculation");
        carbs23();
        assertEquals("2.30", popupText(R.id.txt_carbohydrate));
        // Flooring 229.99 hundredths to the 0.05 U step would show 2.25, so 2.30 here shows that
        // the exact dose is kept.
        assertEquals("2.30", popupText(R.id.txt_bolus));
    }

    @Test
    public void theCarbCalculatorKeepsAnExactDoseWhole() throws Exception {
        connect();
        pump.bolusOptions[1] = 1;
        bolusMenu("Bolus");
        carbs23();
        assertEquals("2.30", popupText(R.id.txt_bolus));
    }

    @Test
    public void anExtendedBolusShowsInTheHeaderUntilItIsStopped() throws Exception {
        connect();
        pump.bolusOptions[0] = 1;
        bolusMenu("Bolus");
        app.menu("Extended");
        // 4.00 goes down to 0.00, then two +0.50 taps make 1.00 U, sent as 100.
        tap("-5");
        tap("+0.50");
        tap("+0.50");
        tap(R.id.udc_timeperiod, "+");
        tap("OK");
        app.wait(2000);
        assertArrayEquals(new int[]{100, 2, 0xC0}, pump.extended);
        assertEquals("Extended bolus 1.00 U", text(R.id.txt_extended));

        bolusMenu("Bolus");
        app.menu("Extended");
        assertEquals("1.00", popupText(R.id.txt_remainedbolus_value));
        assertEquals("01:00", popupText(R.id.txt_remainedtime_value));
        // The first Stop opens a confirmation that shows the amount; the second Stop ends the
        // extended bolus.
        tap("Stop");
        assertEquals("1.00", popupText(R.id.txt_bolusamount_value));
        tap("Stop");
        app.wait(2000);

        assertNull(pump.extended);
        // An extended bolus of 1 hour.
        assertEquals(0xC1, last(pump.records(2))[7] & 0xFF);
        assertEquals(View.GONE, app.screen().findViewById(R.id.txt_extended).getVisibility());
    }

    @Test
    public void aStepBolusWhileAnExtendedOneRunsIsAskedForFirst() throws Exception {
        connect();
        pump.bolusOptions[0] = 1;
        bolusMenu("Bolus");
        app.menu("Extended");
        // An extended bolus of the unchanged 4.00 U preset, which is still 400 after the step
        // bolus.
        tap("OK");
        app.wait(2000);

        bolusMenu("Bolus");
        app.menu("Step");
        // The step bolus asks first, with str_106, before its own popup appears.
        assertEquals(app.activity.getString(R.string.str_106), popupText(R.id.txt_title));
        tap("Yes");
        tap("-5");
        tap("+0.50");
        tap("OK");
        app.runUntil(() -> pump.bolus != null);

        assertEquals(50, pump.bolus[0]);
        assertEquals(400, pump.extended[0]);
    }

    @Test
    public void aDualPatternBolusGivesItsStepPartThenRunsTheRest() throws Exception {
        connect();
        pump.bolusOptions[0] = 1;
        bolusMenu("Bolus");
        app.menu("Dual Pattern");
        // The 4.00 U preset, split in two.
        assertEquals("2.00", ((TextView) popup().findViewById(R.id.udc_extend).findViewById(R.id.txt_updown_value)).getText().toString());
        // Three -0.50 taps take the step part from 2.00 to 0.50, sent as 50, while the extended
        // part stays at 2.00.
        tap(R.id.udc_step, "-0.50");
        tap(R.id.udc_step, "-0.50");
        tap(R.id.udc_step, "-0.50");
        tap("OK");
        app.runUntil(() -> pump.bolus != null);
        app.wait(1000);
        assertEquals(app.activity.getString(R.string.str_115), ((TextView) app.screen().findViewById(R.id.txt_top_title)).getText().toString());
        assertEquals("0.50", text(R.id.txt_bolus));
        // The extended part is checked only after the step part has ended.
        app.runUntil(() -> pump.bolus == null);
        app.wait(2000);

        assertEquals(50, value(last(pump.records(2))));
        assertArrayEquals(new int[]{200, 1, 0x90}, pump.extended);
        assertEquals("Dual bolus 2.00 U", text(R.id.txt_extended));
    }

    @Test
    public void stoppingARunningBolusKeepsWhatWasGiven() throws Exception {
        connect();
        bolusMenu("Bolus");
        tap("OK");
        app.runUntil(() -> pump.bolus != null);
        // Three seconds into the 4.00 U delivery, so the stop lands partway through.
        app.wait(3000);

        app.tapIn(app.screen(), "Stop");
        assertTrue(popup() instanceof StopStepBolusPopup);
        tap("Stop");
        app.wait(2000);

        int given = value(last(pump.records(2)));
        // The amount given lies strictly between nothing and the full 400, and the reservoir lost
        // exactly that amount.
        assertTrue(given > 0 && given < 400);
        assertEquals(30000 - given, pump.reservoir);
        assertTrue(app.menu("BOLUS"));
    }

    @Test
    public void aSuspendedPumpIsOfferedToResumeBeforeABolus() throws Exception {
        connect();
        pump.suspended = true;
        bolusMenu("Bolus");
        // The bolus menu opens the str_089 prompt instead of the bolus popup.
        assertEquals(app.activity.getString(R.string.str_089), popupText(R.id.txt_title));

        tap("Yes");
        app.wait(1000);

        assertFalse(pump.suspended);
        assertEquals('F', last(pump.records(9))[7]);
    }

    @Test
    public void theBolusMenuCapsTheAmountAndShowsWhatThePumpRefuses() throws Exception {
        connect();
        // No amount starts nothing.
        bolusMenu("Bolus");
        tap("-5");
        tap("OK");
        app.wait(1000);
        // An OK at 0.00 leaves no bolus and no popup open.
        assertNull(pump.bolus);
        assertNull(app.activity.getCurrentView());
        // The amount stops at the pump's maximum bolus.
        bolusMenu("Bolus");
        for (int i = 0; i < 4; i++) {
            tap("+5");
        }
        // Four +5 taps from 4.00 would reach 24.00, but the display stops at 20.00.
        assertEquals("20.00", ((TextView) popup().findViewById(R.id.txt_updown_value)).getText().toString());
        // More than the reservoir holds.
        pump.reservoir = 1000;
        // 1000 hundredths is 10.00 U, less than the 20.00 asked for, so OK brings up the str_104
        // message and starts no bolus.
        tap("OK");
        app.wait(2000);
        assertEquals(app.activity.getString(R.string.str_104), message());
        assertNull(pump.bolus);

        // The daily maximum has been reached.
        pump.maxDaily = 100;
        // With maxDaily at 100, the str_087 refusal comes as soon as the bolus menu item is
        // opened.
        bolusMenu("Bolus");
        assertEquals(app.activity.getString(R.string.str_087), message());
    }

    // The CGM screen as the quick menu's CGMS monitor opens it, once the sensor is set up.
    private void cgmScreen() throws Exception {
        // The two preferences are set before the menu steps, which add the str_268 entry and then
        // open CGMS_MONITOR.
        PrefsHelper.getInstance(app.activity).put("PREF_KEY_CGM_POCTECH_USE", true);
        PrefsHelper.getInstance(app.activity).put("PREF_KEY_CGM_POCTECH_DEVICE_ADDRESS", "00:11:22:33:44:66");
        app.menu("ADD MENU");
        tap(app.activity.getString(R.string.str_268));
        app.menu("CGMS_MONITOR");
        app.runUntil(() -> app.screen() instanceof CgmsScreen);
        // Clicking the screen's txt_bolus opens the bolus choices that the CGM tests tap through.
        app.screen().findViewById(R.id.txt_bolus).performClick();
    }

    @Test
    public void theCgmScreensCalculatedBolusEndsWhileItsStopIsAsked() throws Exception {
        connect();
        pump.record(6, 'G', 160);
        cgmScreen();
        tap(app.activity.getString(R.string.str_026));
        tap(R.id.udc_carbohydrate, "+1");
        tap(R.id.udc_carbohydrate, "+1");
        tap("OK");
        tap("OK");
        app.runUntil(() -> pump.bolus != null);
        // (160 - 110) / 50 + 2 / 10.
        assertEquals(120, pump.bolus[0]);
        // 1.00 from glucose plus 0.20 from 2 g makes 1.20 U, sent as 120; the 2 g is logged as
        // well.
        assertEquals(2, value(last(pump.records(7))));
        assertTrue(popup() instanceof BolusInjectionPopup);
        assertEquals("1.20", popupText(R.id.txt_bolus));

        // The stop is asked for, and the bolus ends meanwhile: nothing is left open.
        tap("Stop");
        assertTrue(popup() instanceof StopStepBolusPopup);
        // The bolus ends before the stop is confirmed, so the full 120 is recorded and no popup
        // remains.
        app.runUntil(() -> pump.bolus == null);
        app.wait(1000);

        assertNull(app.activity.getCurrentView());
        assertEquals(120, value(last(pump.records(2))));
    }

    @Test
    public void theCgmScreensDualPatternBolusReachesThePumpInItsOrder() throws Exception {
        connect();
        pump.bolusOptions[0] = 1;
        cgmScreen();
        tap(app.activity.getString(R.string.str_014));
        tap(app.activity.getString(R.string.str_241));
        tap(R.id.udc_step, "-0.50");
        tap(R.id.udc_step, "-0.50");
        tap(R.id.udc_step, "-0.50");
        tap("OK");
        app.runUntil(() -> pump.bolus != null);

        assertEquals(50, pump.bolus[0]);
        // Both the 0.50 step part and the 2.00 extended part are on the pump while the injection
        // popup is still shown.
        assertArrayEquals(new int[]{200, 1, 0x90}, pump.extended);
        assertTrue(popup() instanceof BolusInjectionPopup);
    }
}
