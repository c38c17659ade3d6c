package com.lormenix.anydana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.lormenix.anydana.chain.R;
import com.lormenix.anydana.widget.PopupUpDownController;

import app.bolus.popup.StopStepBolusPopup;
import app.review.ReviewView;
import app.screen.MainScreen;
import app.screen.PumpConnectPage;
import app.settings.BasalEditView;
import app.settings.BasalSettingsView;
import app.storage.HistoryDbAdapter;
import popup.DoneDialog;
import standin.PumpStandIn;

/** The classic (SPP) pump's jobs from the start, through MainActivity with the pump stand-in's classic link. */
@RunWith(RobolectricTestRunner.class)
public class ClassicPumpTest {

    /**
     * Reads a TextView on the driver's current screen; the cast fails if the id names another kind
     * of view.
     */
    private static String text(AppDriver app, int id) {
        return ((TextView) app.screen().findViewById(id)).getText().toString();
    }

    // A classic pump whose clock says 10:30, with a 2 U bolus at 9:30, selected and connected.
    private static AppDriver connected(PumpStandIn pump) throws Exception {
        // The bolus record is stamped with the clock at 9:30 before the clock moves on, so the
        // connected app sees a 2.00 U bolus one hour old.
        pump.setClock(9, 30);
        pump.record(2, 0x80, 200);
        pump.setClock(10, 30);
        return AppDriver.launch().toConnectPage("start12345").connectPump(pump);
    }

    @Test
    public void theDiscoveredPumpConnectsAndTheMainScreenShowsItsStatus() throws Exception {
        PumpStandIn pump = PumpStandIn.installClassic(false);
        // The password set here is expected to reach AppResources.lastMessage as "1234" once the
        // pump connects.
        pump.password = 1234;
        pump.classic.step = 25;
        AppDriver app = connected(pump);

        assertTrue(app.screen() instanceof MainScreen);
        assertEquals("XYZ54321AB", text(app, R.id.txt_connect_device));
        assertEquals("80%", text(app, R.id.txt_battery));
        assertEquals("300U", text(app, R.id.txt_reservoir_rate));
        assertEquals("0.80", text(app, R.id.txt_basal_rate));
        // 10.40 U, shown rounded to the pump's step of 0.25 U.
        assertEquals("10.50", text(app, R.id.txt_daily_delivery_rate));
        // Active insulin is worked out by the app from the 2.00 U bolus an hour earlier, here 1.50
        // U.
        assertEquals("1.50", text(app, R.id.txt_active_insulin_value));
        assertEquals("2.00", text(app, R.id.txt_last_bolus));
        // The pump password of 0x0304, which the easy screens check.
        assertEquals("1234", AppResources.lastMessage);
    }

    @Test
    public void aPumpThatSendsNoStepShowsTheDailyTotalAsItIs() throws Exception {
        PumpStandIn pump = PumpStandIn.installClassic(false);
        // With a step of 0 nothing is rounded, so the daily total of 10.40 U is shown as it is.
        pump.classic.step = 0;
        AppDriver app = connected(pump);

        assertEquals("10.40", text(app, R.id.txt_daily_delivery_rate));
    }

    // The main menu's bolus item, then the bolus menu's "Bolus": 0.50 U given.
    private static void bolus(AppDriver app, PumpStandIn pump) throws Exception {
        // Each menu tap gets a second to show its screen before the next one.
        app.menu("BOLUS");
        app.wait(1000);
        app.menu("Bolus");
        app.wait(1000);
        // The classic pump keeps no calculator option, so the app asks.
        app.tapIn(popup(app), "No");
        // These two taps are expected to leave 0.50 U, which the bolus screen shows as "0.50".
        app.tapIn(popup(app), "-5");
        app.tapIn(popup(app), "+0.50");
        app.tapIn(popup(app), "OK");
        app.runUntil(() -> pump.bolus != null);
    }

    private static View popup(AppDriver app) throws InterruptedException {
        // Each tapIn fetches the popup anew, because each answer can replace the current view with
        // the next popup.
        app.runUntil(() -> app.activity.getCurrentView() != null && !app.activity.isOverlayShowing());
        return app.activity.getCurrentView();
    }

    @Test
    public void aBolusShowsItsProgressToTheEnd() throws Exception {
        PumpStandIn pump = PumpStandIn.installClassic(false);
        AppDriver app = connected(pump);
        bolus(app, pump);
        app.wait(3000);
        assertEquals("0.50", text(app, R.id.txt_bolus));
        // After three seconds some delivery must show, so the progress moves during the bolus.
        assertFalse("0.00".equals(text(app, R.id.txt_delivered_bolus)));

        app.runUntil(() -> pump.bolus == null);
        app.wait(2000);
        // 30000 minus 50 hundredths: the whole 0.50 U was taken from the 300 U reservoir.
        assertEquals(29950, pump.reservoir);
        // A true result from menu("BOLUS") means the main menu is usable again after the bolus.
        assertTrue(app.screen() instanceof MainScreen && app.menu("BOLUS"));
    }

    @Test
    public void aStoppedBolusKeepsWhatWasGiven() throws Exception {
        PumpStandIn pump = PumpStandIn.installClassic(false);
        AppDriver app = connected(pump);
        bolus(app, pump);
        app.wait(3000);

        app.tapIn(app.screen(), "Stop");
        // Stop on the bolus screen opens the stop popup, whose own Stop confirms it.
        assertTrue(popup(app) instanceof StopStepBolusPopup);
        app.tapIn(popup(app), "Stop");
        app.runUntil(() -> pump.bolus == null);
        app.wait(2000);

        byte[] given = pump.records(2).get(pump.records(2).size() - 1);
        // Bytes 8 and 9 of the last bolus record hold the given amount, high byte first: 0x00 and
        // 0x1E would give 30, that is 0.30 U.
        int amount = (given[8] & 0xFF) << 8 | given[9] & 0xFF;
        // Stopped early, the amount lies between nothing and the 50 hundredths asked for, and the
        // reservoir drops by exactly that amount.
        assertTrue(amount > 0 && amount < 50);
        assertEquals(30000 - amount, pump.reservoir);
    }

    @Test
    public void aTemporaryBasalStartsAndStops() throws Exception {
        PumpStandIn pump = PumpStandIn.installClassic(false);
        AppDriver app = connected(pump);

        app.menu("TEMPORARY BASAL");
        ((PopupUpDownController) popup(app).findViewById(R.id.udc_ratio)).setValue(150);
        ((PopupUpDownController) popup(app).findViewById(R.id.udc_duration)).setValue(2);
        // OK takes the 150 % for 2 hours, and Yes confirms before anything is sent to the pump.
        app.tapIn(popup(app), "OK");
        app.tapIn(popup(app), "Yes");
        app.wait(2000);
        assertEquals(150, pump.tempRatio);
        assertEquals(2, pump.tempHours);
        assertEquals("150", text(app, R.id.txt_temporary_ratio));

        app.menu("TEMPORARY BASAL");
        // Reopened while the temporary basal runs, the popup shows the current ratio and offers
        // Stop in place of a new setting.
        assertEquals("150%", ((TextView) popup(app).findViewById(R.id.txt_ratio_value)).getText().toString());
        app.tapIn(popup(app), "Stop");
        app.tapIn(popup(app), "Yes");
        app.wait(2000);
        assertEquals(0, pump.tempHours);
    }

    @Test
    public void thePumpIsSuspendedAndResumed() throws Exception {
        PumpStandIn pump = PumpStandIn.installClassic(false);
        AppDriver app = connected(pump);

        app.menu("SUSPEND");
        app.tapIn(popup(app), "Yes");
        app.wait(2000);
        assertTrue(pump.suspended);
        // While suspended, the main screen shows its suspend mark.
        assertEquals(View.VISIBLE, app.screen().findViewById(R.id.txt_suspend).getVisibility());

        app.menu("SUSPEND");
        app.tapIn(popup(app), "Yes");
        app.wait(2000);
        assertFalse(pump.suspended);
    }

    @Test
    public void aBasalRateOfTheProfileInUseIsChanged() throws Exception {
        PumpStandIn pump = PumpStandIn.installClassic(false);
        AppDriver app = connected(pump);

        app.menu("BASAL");
        app.runUntil(() -> app.screen() instanceof BasalSettingsView && !app.activity.isOverlayShowing());
        ((ViewGroup) app.screen().findViewById(R.id.lay_basal_list)).getChildAt(0).findViewById(R.id.txt_edit).performClick();
        // Both waits also require the overlay to be gone, since the basal lists load from the pump
        // behind it.
        app.runUntil(() -> app.screen() instanceof BasalEditView && !app.activity.isOverlayShowing());
        app.screen().findViewById(R.id.img_time_right).performClick();
        View plus = app.screen().findViewById(R.id.img_basalrate_plus);
        // A down and an up touch 10 ms apart make one step of the plus control, from 80 to 81 in
        // the chosen slot.
        plus.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        plus.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
        // The right title button saves, and the popup's left button confirms that the changed
        // profile is sent.
        app.screen().findViewById(R.id.img_titlebase_right).performClick();
        popup(app).findViewById(R.id.btn_left).performClick();
        app.runUntil(() -> app.screen() instanceof BasalSettingsView);

        // First profile, second slot, the one reached with img_time_right: 80 before the edit, 81
        // after it.
        assertEquals(81, pump.profiles[0][1]);
    }

    @Test
    public void theReviewMenuDownloadsEachCategoryOfThePumpHistory() throws Exception {
        PumpStandIn pump = PumpStandIn.installClassic(false);
        // Priming, carbohydrate, alarm and other records are added across categories, and an hour
        // is run, so the review has several kinds of history to download.
        pump.setClock(8, 0);
        pump.prime(30, false);
        pump.record(6, 0, 120);
        pump.record(7, 0, 45);
        pump.record(9, 'O', 0);
        pump.record(8, 'O', 150);
        pump.alarm('O');
        pump.runHours(1);
        AppDriver app = connected(pump);

        app.menu("REVIEW");
        app.runUntil(() -> app.screen() instanceof ReviewView && !app.activity.isOverlayShowing());

        SQLiteDatabase db = new HistoryDbAdapter(app.activity).getDbHelper().getReadableDatabase();
        try (Cursor cursor = db.query("TBL_ENCRYPTION_HISTORY", null, null, null, null, null, null)) {
            assertEquals(pump.history.size(), cursor.getCount());
        }
    }

    @Test
    public void aBusyPumpIsRefusedWithTheBusyMessage() throws Exception {
        PumpStandIn pump = PumpStandIn.installClassic(true);
        pump.classic.busy = true;
        // selectPump only picks the pump on the connect page; the connection is not expected to
        // complete.
        AppDriver app = AppDriver.launch().toConnectPage("start12345").selectPump(pump);

        app.runUntil(() -> app.activity.getCurrentView() instanceof DoneDialog);
        // The wait lets the app's connection failure follow the busy message before the screen is
        // described.
        app.wait(2000);

        // The busy message, under the app's connection failure that follows it.
        assertTrue(app.describe().contains(app.activity.getString(R.string.str_206)));
        assertTrue(app.screen() instanceof PumpConnectPage);
    }
}
