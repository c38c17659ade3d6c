/*
 * Drives the app's easy-mode screens end to end under Robolectric against a PumpStandIn, then
 * checks both the pump's fields and the texts on screen. Most tests start with connect; the
 * history test sets up its own pump because it must write a record before connecting. Each test
 * then moves through the app by tapping labelled views through AppDriver, with waits between steps
 * so that posted UI work can settle. Values are read back through text, through word, and through
 * BolusJobsTest's value and last. The pump-password keypad comes up after Bolus, Suspend and
 * Resume, so password is called right after the tap that raises it.
 */
package app.bolus2;

import static app.bolus2.BolusJobsTest.last;
import static app.bolus2.BolusJobsTest.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.lormenix.anydana.AppDriver;
import com.lormenix.anydana.chain.R;

import app.review.ReviewBolusPage;
import app.settings.DeviceTimeView;
import app.settings.EasyOptionView;
import easypopup.TimeZonePopup;
import popup.TitleIconDoneDialog;
import standin.PumpStandIn;

/**
 * The easy-mode jobs from the start, through MainActivity with the pump stand-in in easy mode: the easy main
 * screen, its bolus, the meal presets, the day and night basal, the check with its history and preferences, and
 * suspend and resume.
 */
@RunWith(RobolectricTestRunner.class)
public class EasyModeJobsTest {
    private PumpStandIn pump;
    private AppDriver app;

    // A pump in easy mode that gives 0.1 U steps, with a breakfast bolus of 1.00 U, at 8:00; connected.
    private void connect(int model) throws Exception {
        // Every pump field is set before connectPump, and the later assertions expect the app to
        // show these values: for example, the breakfast value of 100 is shown as "1".
        app = AppDriver.launch().toConnectPage("start12345");
        pump = PumpStandIn.install();
        pump.easyMode = true;
        pump.model = model;
        // Steps of 10 make one tap of "−" take the breakfast value from 100 to 90, which the
        // editor shows as 0.9 and the pump records as 90.
        pump.bolusStep = 10;
        pump.basalStep = 10;
        // mealBolus is a byte table read as little-endian words, so bytes 2 and 3 together give 0
        // << 8 | 100 = 100.
        pump.mealBolus[2] = 100;
        pump.mealBolus[3] = 0;
        pump.setClock(8, 0);
        app.connectPump(pump);
    }

    // The pump password (1234) on the keypad.
    private void password() throws InterruptedException {
        // The first wait lets the keypad appear before any key is tapped, and the last one lets
        // the entry's result settle before the caller asserts.
        app.wait(500);
        for (String key : new String[]{"1", "2", "3", "4"}) {
            app.tap(key);
        }
        app.wait(1000);
    }

    /**
     * Tiles are tapped in order as a path, and each tap waits 1.5 s so that the next label is
     * looked up on the newly shown screen.
     */
    private void open(String... tiles) throws InterruptedException {
        for (String tile : tiles) {
            app.tap(tile);
            app.wait(1500);
        }
    }

    /**
     * Popups are the activity's current view, not the screen, so this waits until one exists and
     * searches only inside it for the label.
     */
    private void tapPopup(String text) throws InterruptedException {
        app.runUntil(() -> app.activity.getCurrentView() != null);
        app.tapIn(app.activity.getCurrentView(), text);
    }

    private String text(int id) {
        return ((TextView) app.screen().findViewById(id)).getText().toString();
    }

    /**
     * Reads an unsigned 16-bit little-endian value. Bytes {244, 1} give 1 << 8 | 244 = 500.
     * Masking with 0xFF keeps bytes above 127 from sign-extending into the result.
     */
    private static int word(byte[] data, int offset) {
        return (data[offset + 1] & 0xFF) << 8 | data[offset] & 0xFF;
    }

    @Test
    public void theEasyBolusGivesTheMealPresetAfterThePassword() throws Exception {
        connect(4);
        app.tap("Refill");
        // Refill raises a TitleIconDoneDialog, which is closed with Done before the bolus flow
        // starts.
        assertTrue(app.activity.getCurrentView() instanceof TitleIconDoneDialog);
        tapPopup("Done");

        app.tap("Bolus");
        password();
        assertEquals("Breakfast bolus", text(R.id.txt_title));
        assertEquals("1", text(R.id.txt_value));
        app.tap("−");
        assertEquals("0.9", text(R.id.txt_value));
        app.tap("Start");
        tapPopup("Start");
        // The first wait catches the bolus while it runs, so the delivering text can be checked.
        // The second wait holds until the pump clears it.
        app.runUntil(() -> pump.bolus != null);
        app.wait(1500);
        assertTrue(app.describe().contains("Delivering the Breakfast bolus"));
        app.runUntil(() -> pump.bolus == null);
        app.wait(2000);

        // The newest record of kind 2 holds the reduced amount of 90, and the main screen shows it
        // with two decimals as 0.90.
        assertEquals(90, value(last(pump.records(2))));
        assertEquals("0.90", text(R.id.txt_last_bolus));
        assertTrue(app.describe().contains("Refill"));
    }

    @Test
    public void aMealPresetIsSetInTheOneValueEditor() throws Exception {
        connect(4);
        open("Setting", "Bolus setting", "Breakfast");
        assertEquals("1", text(R.id.txt_value));

        app.tap("+");
        app.tap("Done");
        app.wait(1500);

        // One "+" raises the breakfast word from 100 to 110. The next word stays at 500, which
        // shows that the edit wrote only its own preset.
        assertEquals(110, word(pump.mealBolus, 2));
        assertEquals(500, word(pump.mealBolus, 4));
        assertTrue(app.describe().contains("1.1\n  Breakfast"));
    }

    @Test
    public void theDayAndNightBasalAreSet() throws Exception {
        connect(4);
        open("Setting", "Basal setting", "Day basal");
        app.tap("+");
        app.tap("Done");
        app.wait(1500);
        open("Night basal");
        app.tap("−");
        app.tap("Done");
        app.wait(1500);

        // Day is 8:00 to 19:59, night 20:00 to 7:59.
        assertEquals(70, pump.profiles[0][7]);
        // The hours 8 and 19 are the edges of the day range and hold 90. The hours 7 and 20 are
        // the edges of the night range and hold 70. The screen shows them as 0.9 and 0.7.
        assertEquals(90, pump.profiles[0][8]);
        assertEquals(90, pump.profiles[0][19]);
        assertEquals(70, pump.profiles[0][20]);
        assertTrue(app.describe().contains("0.9\n  Day basal\n  0.7\n  Night basal"));
    }

    @Test
    public void theCheckReadsThePumpHistoryAndShowsItsBoluses() throws Exception {
        app = AppDriver.launch().toConnectPage("start12345");
        pump = PumpStandIn.install();
        pump.easyMode = true;
        pump.setClock(7, 0);
        // This record is written at 7:00, before the clock moves to 8:00 and before connecting, so
        // the history download finds it; its value of 150 is listed as 1.50.
        pump.record(2, 0x80, 150);
        pump.setClock(8, 0);
        app.connectPump(pump);
        open("Setting", "Check", "History");
        // Waits until the history page has loaded its Daily total entry before choosing Bolus.
        app.runUntil(() -> app.describe().contains("Daily total"));

        app.tap("Bolus");
        app.runUntil(() -> app.screen() instanceof ReviewBolusPage);

        assertTrue(app.describe().contains("07:00\n  1.50"));
    }

    @Test
    public void thePreferencesOpenTheOptionsAndThePumpTime() throws Exception {
        connect(4);
        open("Setting", "Check", "Preferences", "Options");
        assertTrue(app.screen() instanceof EasyOptionView);
        // Back returns to Preferences, so that Time can be opened from the same list.
        app.activity.onBackPressed();
        app.wait(1500);

        open("Time");

        assertTrue(app.screen() instanceof DeviceTimeView);
        // The 8:00 clock set in connect shows here as "08 : 00".
        assertTrue(app.describe().contains("08 : 00"));
    }

    @Test
    public void onTheEasyModelTheTimeOpensTheTimeZone() throws Exception {
        // With model 10 instead of 4, Time opens a TimeZonePopup rather than DeviceTimeView.
        connect(10);
        open("Setting", "Check", "Preferences", "Time");
        assertTrue(app.activity.getCurrentView() instanceof TimeZonePopup);

        tapPopup("+");
        tapPopup("OK");
        app.wait(1500);

        // One "+" followed by OK leaves the pump's zone at 1.
        assertEquals(1, pump.zone);
    }

    @Test
    public void suspendAndResumeNeedThePassword() throws Exception {
        connect(4);
        open("Suspend");
        // The suspend confirmation is clicked through its lay_yes view, and the pump-password
        // keypad follows.
        app.screen().findViewById(R.id.lay_yes).performClick();
        password();
        assertTrue(pump.suspended);
        assertTrue(app.describe().contains("Insulin delivery is suspended."));

        app.tap("Resume");
        password();

        assertFalse(pump.suspended);
        // After a resume, the main screen with its Setting tile is shown again.
        assertTrue(app.describe().contains("Setting"));
    }
}
