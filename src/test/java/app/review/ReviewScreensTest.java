/*
 * Tests the review feature. Opening "REVIEW" downloads the PumpStandIn history into the app's
 * database, and each item of the review menu lists its records. pumpWithHistory builds the shared
 * history, which ReviewExportTest also uses, by moving the pump clock and writing records. review
 * and toReview reach the review menu, open and back move between the menu and one screen, and rows
 * flattens each list row's visible texts into one line. assertStoredEncrypted reads the history
 * table directly to show that each pump record is stored encrypted exactly once.
 */
package app.review;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.lormenix.anydana.AppDriver;
import com.lormenix.anydana.chain.R;

import app.screen.MainScreen;
import app.storage.HistoryDbAdapter;
import app.storage2.DeviceDataStore;
import app.theme.CryptoHelper;
import app.theme.GlucoseUtils;
import model.CalParams;
import record.BgRecord;
import record.DataRecord;
import standin.PumpStandIn;
import util.PrefsHelper;

/**
 * The history download and the review screens, through MainActivity with the pump stand-in: the main menu's
 * "Review" downloads the pump's history into the database, and each item of the review menu shows its records.
 */
@RunWith(RobolectricTestRunner.class)
public class ReviewScreensTest {

    /** A pump whose history holds each kind of record: yesterday 22:00 a 2 U bolus, then the hours run to 01:00
     * (hourly basal, yesterday's total); today at 8:00 two primes, a refill and an alarm, at 8:30 glucose and
     * carbohydrate, at 9:00 an extended bolus, suspend and temporary basal on, at 9:30 both off. */
    static PumpStandIn pumpWithHistory() {
        PumpStandIn pump = PumpStandIn.install();
        // The history is cleared so that only the records written below exist.
        pump.history.clear();
        pump.setClock(22, 0);
        // Taking a whole day in milliseconds off the offset puts the clock at yesterday 22:00. The
        // later setClock calls bring it back to today, as the dated assertions show.
        pump.clockOffset -= 24 * 3600 * 1000L;
        // The value 200 is listed as 2.00 U.
        pump.record(2, 0x80, 200);
        // The three hours from 22:00 give the hourly basal records at 22:00, 23:00 and 00:00,
        // which the exports list newest first.
        pump.runHours(3);
        pump.setClock(8, 0);
        // The primes of 100 and 30 are listed as 1.0 U and 0.3 U, and the refill of 25000 as 250
        // U.
        pump.prime(100, false);
        pump.prime(30, true);
        pump.refill(25000);
        pump.alarm('O');
        pump.setClock(8, 30);
        pump.record(6, 0, 120);
        pump.record(7, 0, 45);
        pump.setClock(9, 0);
        // This record is listed as 1.50 U with 01:00 after it, newest in the bolus list.
        pump.record(2, 0xC1, 150);
        pump.record(9, 'O', 0);
        pump.record(8, 'O', 150);
        pump.setClock(9, 30);
        pump.record(9, 'F', 0);
        pump.record(8, 'F', 150);
        return pump;
    }

    /** Connects the pump and opens the review menu, which first downloads the pump's history. */
    static AppDriver review(PumpStandIn pump) throws Exception {
        AppDriver app = AppDriver.launch().toConnectPage("start12345").connectPump(pump);
        return toReview(app);
    }

    private static AppDriver toReview(AppDriver app) throws Exception {
        app.menu("REVIEW");
        // Waiting for no overlay as well as for the ReviewView class lets the history download
        // finish before the caller opens an item.
        app.runUntil(() -> app.screen() instanceof ReviewView && !app.activity.isOverlayShowing());
        return app;
    }

    /** Taps the review menu item and waits for its screen to load. */
    static void open(AppDriver app, String key) throws Exception {
        app.menu(key);
        // The screen stops being ReviewView once the item's screen appears, and the extra 500 ms
        // lets its list fill.
        app.runUntil(() -> !(app.screen() instanceof ReviewView));
        app.wait(500);
    }

    private static void back(AppDriver app) throws Exception {
        app.activity.onBackPressed();
        app.runUntil(() -> app.screen() instanceof ReviewView);
    }

    /** The texts of each row of the visible screen's list (the month headers left out). */
    private static List<String> rows(AppDriver app) {
        ListView list = app.screen().findViewById(R.id.listview);
        List<String> rows = new ArrayList<>();
        // A list that is not shown yields no rows, and only the child views laid out so far are
        // read.
        for (int i = 0; list.isShown() && i < list.getChildCount(); i++) {
            StringBuilder row = new StringBuilder();
            texts(list.getChildAt(i), row);
            rows.add(row.toString().trim());
        }
        return rows;
    }

    private static void texts(View view, StringBuilder text) {
        // Hidden views and month headers (lay_section_root) are skipped together with their
        // children. Each text is added after a space and the row is trimmed, giving rows such as
        // "09:00 AM 1.50 U 01:00" after the day.
        if (view.getVisibility() != View.VISIBLE || view.getId() == R.id.lay_section_root) {
            return;
        }
        if (view instanceof TextView) {
            text.append(' ').append(((TextView) view).getText());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), text);
        }
    }

    private static List<String> openRows(AppDriver app, String key) throws Exception {
        open(app, key);
        List<String> rows = rows(app);
        back(app);
        return rows;
    }

    private static String text(AppDriver app, int id) {
        return ((TextView) app.screen().findViewById(id)).getText().toString();
    }

    /** The day of the month, daysAgo days back, as the lists show it. */
    static String day(int daysAgo) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -daysAgo);
        return String.format(Locale.US, "%02d", day.get(Calendar.DAY_OF_MONTH));
    }

    // Each stored row decrypts to one record of the pump, and each record of the pump is stored once.
    private static void assertStoredEncrypted(AppDriver app, PumpStandIn pump) throws Exception {
        List<String> pumpRecords = new ArrayList<>();
        for (byte[] record : pump.history) {
            // Each raw pump record is compared as its hex text.
            pumpRecords.add(GlucoseUtils.bytesToHex(record));
        }
        List<String> stored = new ArrayList<>();
        SQLiteDatabase db = new HistoryDbAdapter(app.activity).getDbHelper().getReadableDatabase();
        try (Cursor cursor = db.query("TBL_ENCRYPTION_HISTORY", null, null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                String rawdata = cursor.getString(cursor.getColumnIndex("rawdata"));
                String value = cursor.getString(cursor.getColumnIndex("value"));
                // The stored rawdata must not equal any plain record, and it must decrypt to one.
                // Its value column must decrypt to the number that the record's hex text holds
                // from its 17th character on.
                assertFalse(pumpRecords.contains(rawdata));
                String plain = new CryptoHelper(app.activity).decryptWithKey(rawdata);
                assertTrue(plain, pumpRecords.contains(plain));
                assertEquals(Integer.parseInt(plain.substring(16), 16), Integer.parseInt(new CryptoHelper(app.activity).decryptWithKey(value)));
                stored.add(plain);
            }
        }
        db.close();
        // Sorting both lists makes the comparison independent of order while keeping duplicates,
        // so a record stored twice or one left out fails.
        pumpRecords.sort(null);
        stored.sort(null);
        assertEquals(pumpRecords, stored);
    }

    @Test
    public void theReviewMenuDownloadsThePumpHistoryAndStoresItEncrypted() throws Exception {
        PumpStandIn pump = pumpWithHistory();
        AppDriver app = review(pump);
        assertStoredEncrypted(app, pump);

        // The next visit asks only for the days since the last download; what comes again is not stored twice.
        app.activity.onBackPressed();
        app.runUntil(() -> app.screen() instanceof MainScreen);
        // A new alarm written after the first download must be the only thing the second download
        // adds.
        pump.alarm('B');
        toReview(app);
        assertStoredEncrypted(app, pump);
    }

    @Test
    public void eachReviewScreenShowsItsRecordsNewestFirst() throws Exception {
        AppDriver app = review(pumpWithHistory());
        String today = day(0), yesterday = day(1);

        assertEquals(List.of(today + " 09:00 AM 1.50 U 01:00", yesterday + " 10:00 PM 2.00 U 00:00"), openRows(app, "BOLUS"));
        assertEquals(List.of("03 days 1.1U", "07 days 0.5U", "14 days 0.2U", "21 days 0.1U", "28 days 0.1U"),
                openRows(app, "BOLUS AVERAGE"));
        // The pump's today first, then the days it recorded.
        assertEquals(List.of(today + " 7.6 / 9.1 U", yesterday + " 19.2 / 21.2 U"), openRows(app, "DAILY TOTAL"));
        assertEquals(List.of(today + " 08:00 AM 250 U"), openRows(app, "REFILL"));
        assertEquals(List.of(today + " 08:00 AM 0.3 U", today + " 08:00 AM 1.0 U"), openRows(app, "PRIME"));
        assertEquals(List.of(today + " 08:30 AM 45 g"), openRows(app, "CARBOHYDRATE"));
        assertEquals(List.of(today + " 08:30 AM 120 mg/dL"), openRows(app, "GLUCOSE"));
        assertEquals(List.of(today + " 08:00 AM 250 U"), openRows(app, "ALARM CODE"));
        assertEquals(List.of(today + " 09:30 AM Off", today + " 09:00 AM On"), openRows(app, "SUSPEND"));
        assertEquals(List.of(today + " 09:30 AM Off", today + " 09:00 AM On"), openRows(app, "TEMPORARY BASAL"));

        // Basal: the newest day with hourly records, then the day before.
        open(app, "BASAL");
        // The newest basal day has only its 00:00 record, so the total is 0.80. A date step back
        // shows yesterday, where 22:00 and 23:00 give 0.80 + 0.80 = 1.60. Stepping the time back
        // to 21 finds no record, so it shows 0.00.
        assertEquals("0.80", text(app, R.id.txt_tatalbasal_value));
        assertEquals("00", text(app, R.id.txt_time_start));
        app.screen().findViewById(R.id.img_date_left).performClick();
        assertEquals("1.60", text(app, R.id.txt_tatalbasal_value));
        assertEquals("22", text(app, R.id.txt_time_start));
        app.screen().findViewById(R.id.img_time_left).performClick();
        assertEquals("21", text(app, R.id.txt_time_start));
        assertEquals("0.00", text(app, R.id.txt_basalrate_value));
    }

    @Test
    public void anEmptyHistoryShowsNoRecords() throws Exception {
        PumpStandIn pump = PumpStandIn.install();
        pump.history.clear();
        AppDriver app = review(pump);

        for (String key : new String[]{"BOLUS", "DAILY TOTAL", "REFILL", "PRIME", "CARBOHYDRATE", "GLUCOSE",
                "ALARM CODE", "SUSPEND", "TEMPORARY BASAL"}) {
            open(app, key);
            assertTrue(key, app.screen().findViewById(R.id.lay_nodata).isShown());
            back(app);
        }
        open(app, "BASAL");
        // The basal screen has no lay_nodata check here; with no history its total text stays
        // empty.
        assertEquals("", text(app, R.id.txt_tatalbasal_value));
    }

    /** The model I pump keeps its clock in UTC and sends its time zone: the lists show the local time. */
    @Test
    public void theModelIListsShiftThePumpTimeByItsZone() throws Exception {
        PumpStandIn pump = PumpStandIn.install();
        pump.history.clear();
        // With model 7 and zone 2, the alarm at yesterday 23:00 lists as today 01:00 AM, and the
        // 8:00 records list at 10:00 AM.
        pump.model = 7;
        pump.zone = 2;
        pump.setClock(23, 0);
        pump.clockOffset -= 24 * 3600 * 1000L;
        pump.alarm('O');
        pump.setClock(8, 0);
        pump.record(8, 'O', 150);
        pump.record(6, 0, 120);
        AppDriver app = review(pump);

        assertEquals(List.of(day(0) + " 01:00 AM 300 U"), openRows(app, "ALARM CODE"));
        assertEquals(List.of(day(0) + " 10:00 AM 150%"), openRows(app, "TEMPORARY BASAL"));
        assertEquals(List.of(day(0) + " 10:00 AM 120 mg/dL"), openRows(app, "GLUCOSE"));
    }

    /** With the CGM in use, the menu offers the sensor's calibrated values, oldest first. */
    @Test
    public void theCgmsReviewShowsTheSensorsGlucose() throws Exception {
        AppDriver app = AppDriver.launch().toConnectPage("start12345").connectPump(PumpStandIn.install());
        // These preferences turn the CGM on and set the address that the saved records carry.
        PrefsHelper.getInstance(app.activity).put("PREF_KEY_CGM_POCTECH_USE", true);
        PrefsHelper.getInstance(app.activity).put("PREF_KEY_CGM_POCTECH_DEVICE_ADDRESS", "00:11:22:33:44:66");
        Calendar time = Calendar.getInstance();
        // The two records are yesterday at 00:05 and 00:10, five minutes apart.
        time.add(Calendar.DAY_OF_MONTH, -1);
        time.set(Calendar.HOUR_OF_DAY, 0);
        time.set(Calendar.MINUTE, 5);
        for (float mmol : new float[]{5.5f, 7.0f}) {
            CalParams result = new CalParams();
            result.result = mmol;
            new DeviceDataStore(app.activity).saveCalData(new DataRecord(1, 1, "00:11:22:33:44:66", 1, time.getTimeInMillis(),
                    0, 0, 0, 100, ""), new BgRecord(1, mmol, time.getTimeInMillis(), ""), result);
            time.add(Calendar.MINUTE, 5);
        }
        toReview(app);

        // The results 5.5 and 7.0 are shown as 99 and 126 mg/dL, that is 5.5 × 18 and 7.0 × 18,
        // oldest first and with 24-hour times.
        assertEquals(List.of(day(1) + " 00:05 99 mg/dL", day(1) + " 00:10 126 mg/dL"), openRows(app, "CGMS"));
    }
}
