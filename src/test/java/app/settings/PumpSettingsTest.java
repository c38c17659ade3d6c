/*
 * Checks the settings kept in the pump, driving the app through AppDriver and asserting on the
 * fields of a PumpStandIn that each test installs and can preset. A test opens a page from the
 * settings list, changes one control, saves through the title button and its dialog, and then
 * reads the bytes or values the pump received. The static helpers await, plus and save are shared
 * with AppSettingsTest. await is what orders the steps: it waits until the page shows and the
 * pump's reply has cleared the overlay before anything is read or tapped.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.lormenix.anydana.AppDriver;
import com.lormenix.anydana.chain.R;

import app.screen.MainScreen;
import standin.PumpStandIn;

/** The settings kept in the pump, from the main screen's settings button, against the pump stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PumpSettingsTest {
    /**
     * JUnit builds a new test instance for each test, so each test gets its own pump, installed
     * before launch and free to be preset first.
     */
    private final PumpStandIn pump = PumpStandIn.install();

    private AppDriver settings() throws Exception {
        // Connects this test's pump, so presets such as the model or clock are in place before the
        // app reads them.
        return AppDriver.launch().toConnectPage("start12345").connectPump(pump).settings();
    }

    /** Waits until the screen shows and the pump has answered. */
    static void await(AppDriver app, Class<?> screen) throws InterruptedException {
        // The overlay stays up while a pump request runs, so its absence marks the answer as
        // applied.
        app.runUntil(() -> screen.isInstance(app.screen()) && !app.activity.isOverlayShowing());
        // Extra time for the page to fill in the answer before the test reads it.
        app.wait(500);
    }

    /** Opens a slider and taps its first plus key. */
    static void plus(View slider) {
        // The slider's plus keys only show once its background has been clicked open.
        slider.findViewById(R.id.lay_bg).performClick();
        ((ViewGroup) slider.findViewById(R.id.lay_plus_buttons)).getChildAt(0).performClick();
    }

    /** Saves with the title's check button and the dialog's first button. */
    static void save(AppDriver app) throws InterruptedException {
        // The check button asks for confirmation; the dialog must exist before its first button,
        // btn_left, can be clicked.
        app.screen().findViewById(R.id.img_titlebase_right).performClick();
        app.runUntil(() -> app.activity.getCurrentView() != null);
        app.activity.getCurrentView().findViewById(R.id.btn_left).performClick();
    }

    /**
     * Reads the 16-bit little-endian value at position index, meaning bytes 2*index and 2*index+1.
     * For example, bytes 0x90 and 0x01 give 0x90 | 0x01 << 8 = 400.
     */
    private static int word(byte[] data, int index) {
        return (data[2 * index] & 0xFF) | (data[2 * index + 1] & 0xFF) << 8;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void theSettingsListOpensFromTheMainScreenAndCloses() throws Exception {
        AppDriver app = settings();
        // The two texts follow one another in tree order, so this checks the first two items of
        // the list together.
        assertTrue(app.describe().contains("Basal profiles\n  Set the pump clock"));
        app.screen().findViewById(R.id.img_titlebase_left).performClick();
        app.runUntil(() -> app.screen() instanceof MainScreen);
    }

    @Test
    public void bolusOptionsAndMissedBolusAlarmsAreSavedInThePump() throws Exception {
        AppDriver app = settings().tap("Bolus options and missed-bolus alarms");
        await(app, BolusSettingPage.class);
        // The pump's preset second alarm window must be on show before anything is changed.
        assertTrue(app.describe().contains("Missed bolus alarm 2\n  PM 12:00 – PM 02:00"));
        app.tap("Extended bolus");
        app.screen().findViewById(R.id.cw_missed_bolus_2).findViewById(R.id.switch_onoff).performClick();
        save(app);
        await(app, SettingPage.class);
        // Asserts on the option bytes as the pump received them after the save.
        assertEquals(1, pump.bolusOptions[0]);
        assertEquals(2, pump.bolusOptions[2]);
    }

    @Test
    public void bolusSpeedsAreSavedInThePump() throws Exception {
        AppDriver app = settings().tap("Bolus options and missed-bolus alarms");
        await(app, BolusSettingPage.class);
        app.screen().findViewById(R.id.cw_bolus_rate).performClick();
        await(app, BolusRateSettingView.class);
        plus(app.screen().findViewById(R.id.slideritem_rate1));
        save(app);
        await(app, BolusSettingPage.class);
        // The second speed value, at word 1, must have risen by exactly one bolus step from 400.
        assertEquals(400 + pump.bolusStep, word(pump.mealBolus, 1));
    }

    @Test
    public void cirAndCfOfTheFourPeriodsAreSavedInThePump() throws Exception {
        AppDriver app = settings().tap("Bolus options and missed-bolus alarms");
        await(app, BolusSettingPage.class);
        app.screen().findViewById(R.id.cw_cir_cf).performClick();
        await(app, BolusCfSettingView.class);
        // The afternoon CF shown must match what the pump holds before the edit.
        assertEquals("45", text(app.screen().findViewById(R.id.afternoon_cf), R.id.txt_subtitle));
        plus(app.screen().findViewById(R.id.morning_cir));
        save(app);
        await(app, BolusSettingPage.class);
        // Word 0 holds the morning CIR, which the one plus key raised.
        assertEquals(11, word(pump.cirCf, 0));
    }

    @Test
    public void hourlyCirOfTheModelIIsSavedInThePump() throws Exception {
        // Model 7 opens the hourly CIR editor, and the device information page names it "model I".
        pump.model = 7;
        AppDriver app = settings().tap("Bolus options and missed-bolus alarms");
        await(app, BolusSettingPage.class);
        app.screen().findViewById(R.id.cw_cir_cf).performClick();
        // On this model the CIR/CF item opens a popup to choose between CIR and CF, rather than
        // going straight to a page.
        app.runUntil(() -> app.activity.getCurrentView() != null);
        app.tap("CIR");
        await(app, CircfSettingView.class);
        assertTrue(app.describe().contains("06:00 - 07:00\n  10"));
        // The slider for the 06:00–07:00 hour is found by its resource name at run time.
        plus(app.screen().findViewById(app.activity.getResources().getIdentifier("slider0607", "id", app.activity.getPackageName())));
        save(app);
        await(app, BolusSettingPage.class);
        // The hourly table keeps one word per hour, so hour 6 sits at word index 6.
        assertEquals(11, word(pump.cirCf24, 6));
    }

    @Test
    public void userOptionsAreSavedInThePump() throws Exception {
        AppDriver app = settings().tap("Pump display, sound and limits");
        await(app, UserOptionSettingView.class);
        app.tap("24 h").tap("Beep");
        // Going back with changes made brings up a save prompt, so the popup must appear before
        // "Save" is tapped there.
        app.activity.onBackPressed();
        app.runUntil(() -> app.activity.getCurrentView() != null);
        app.tap("Save");
        await(app, SettingPage.class);
        assertEquals(0, pump.options[0]);
        assertEquals(1, pump.options[2]);
    }

    @Test
    public void thePumpClockIsSetToThePhoneTime() throws Exception {
        // Presets a clock far from the phone's time, so the assertions below prove it was
        // replaced.
        pump.setClock(3, 15);
        AppDriver app = settings().tap("Set the pump clock");
        await(app, DeviceTimeView.class);
        assertEquals("03 : 15", text(app.screen(), R.id.txt_time));
        // The first "Save" is on the page and the second is in the confirmation popup that then
        // shows.
        app.tap("Use phone time").tap("Save").tap("Save");
        await(app, SettingPage.class);
        // Allows a minute of drift, since the pump takes the phone time some while before this
        // check runs.
        assertTrue(Math.abs(pump.clock().getTimeInMillis() - System.currentTimeMillis()) < 60000);
        assertTrue(pump.timeChanged);
    }

    private static void press(View button) {
        // Sends down at time 0 and up at 10 ms on point (1,1), for a button that reacts to touches
        // rather than to performClick.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    private static View profile(AppDriver app, int index) {
        // index counts rows in the basal list from 0, so 2 is the third profile.
        return ((ViewGroup) app.screen().findViewById(R.id.lay_basal_list)).getChildAt(index);
    }

    @Test
    public void aBasalProfileShowsAndItsEditedHoursAndLabelAreSaved() throws Exception {
        // Changes one hour of the third profile before launch, so the total shown must come from
        // the pump's values.
        pump.profiles[2][5] = 120;
        AppDriver app = settings().tap("Basal profiles");
        await(app, BasalSettingsView.class);
        assertEquals("19.60", text(profile(app, 2), R.id.txt_tatalbasal_value));
        profile(app, 2).findViewById(R.id.txt_edit).performClick();
        await(app, BasalEditView.class);
        // Moves the selection one hour to the right, onto hour 1, which press then raises.
        app.screen().findViewById(R.id.img_time_right).performClick();
        press(app.screen().findViewById(R.id.img_basalrate_plus));
        ((EditText) app.screen().findViewById(R.id.etxt_label)).setText("Sports");
        save(app);
        await(app, BasalSettingsView.class);
        // One plus press must store hour 1 as 81; the total below must move by one step too, from
        // 19.60 to 19.61.
        assertEquals(81, pump.profiles[2][1]);
        assertEquals("Sports", text(profile(app, 2), R.id.txt_item_title));
        assertEquals("19.61", text(profile(app, 2), R.id.txt_tatalbasal_value));
    }

    @Test
    public void deviceInformationNamesThePumpModel() throws Exception {
        pump.model = 7;
        AppDriver app = settings().tap("Device information");
        await(app, DeviceInfoPage.class);
        assertEquals("Insulin pump, model I", text(app.screen(), R.id.txt_model_name));
    }
}
