/*
 * Checks the review exports in .xls form. Each review screen's export button, and the review
 * menu's full export, must start a chooser wrapping an ACTION_SEND with the file's content URI,
 * and the file is read back with POI's HSSFWorkbook. expectedRows maps each review menu key,
 * joined by a space to its file-name prefix, to the rows expected under the title row. Both tests
 * share it, and the full export takes its values in insertion order as the sheet order. The
 * history comes from ReviewScreensTest.pumpWithHistory, so dates are computed relative to today.
 */
package app.review;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.lormenix.anydana.AppDriver;
import com.lormenix.anydana.chain.R;

/**
 * The .xls exports, through MainActivity with the pump stand-in (the history of ReviewScreensTest): each review
 * screen's export and the review menu's full export are written with POI and offered to share; the shared file
 * is read back through its content URI.
 */
@RunWith(RobolectricTestRunner.class)
public class ReviewExportTest {

    /** Each review menu item, its export's file name, and the rows it exports under the titles. */
    private static Map<String, List<String>> expectedRows() {
        // Dates come from the host calendar in yyyy.MM.dd, so the rows match on any day the test
        // runs.
        String today = date(0), yesterday = date(1);
        // Insertion order is kept, and it matches the sheet order of the full export, where basal
        // is index 10.
        Map<String, List<String>> rows = new LinkedHashMap<>();
        rows.put("BOLUS review_bolus_", List.of(today + " | 09:00 AM | 1.50u | 01:00 | E", yesterday + " | 10:00 PM | 2.00u | 00:00 | S"));
        rows.put("BOLUS AVERAGE review_bolus_average_", List.of("3 | 1.1u", "7 | 0.5u", "14 | 0.2u", "21 | 0.1u", "28 | 0.1u"));
        rows.put("DAILY TOTAL review_bolus_daily_total_", List.of(today + " | 7.6 / 9.1u", yesterday + " | 19.2 / 21.2u"));
        rows.put("REFILL review_refill_", List.of(today + " | 08:00 AM | 250u"));
        rows.put("PRIME review_prime_", List.of(today + " | 08:00 AM | 0.3u | C", today + " | 08:00 AM | 1.0u | "));
        rows.put("CARBOHYDRATE review_carbohydrate_", List.of(today + " | 08:30 AM | 45g"));
        rows.put("GLUCOSE review_glucose_", List.of(today + " | 08:30 AM | 120mg/dL"));
        rows.put("ALARM CODE review_alarm_code_", List.of(today + " | 08:00 AM | 250u | O"));
        rows.put("SUSPEND review_suspend_", List.of(today + " | 09:30 AM | Off", today + " | 09:00 AM | On"));
        rows.put("TEMPORARY BASAL review_temporary_basal_", List.of(today + " | 09:30 AM | Off", today + " | 09:00 AM | On"));
        rows.put("BASAL review_basal_", List.of(today + " | 00:00 | 0.80u", yesterday + " | 23:00 | 0.80u", yesterday + " | 22:00 | 0.80u"));
        return rows;
    }

    private static String date(int daysAgo) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -daysAgo);
        return new SimpleDateFormat("yyyy.MM.dd").format(day.getTime());
    }

    /** Waits for the share chooser, checks its send intent, and reads back the file that the shared URI names. */
    private static HSSFWorkbook shared(AppDriver app, String filePrefix) throws Exception {
        // Peeking first only waits for a chooser. getNextStartedActivity then consumes it, so the
        // next loop pass waits for its own chooser.
        app.runUntil(() -> shadowOf(app.activity.getApplication()).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(app.activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/excel", send.getType());
        // The flags must equal exactly the read and write grant flags, with no others.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION, send.getFlags());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.lormenix.anydana.chain", uri.getAuthority());
        // "files" is the provider's name for the app's external files folder.
        assertTrue(uri.getPath(), uri.getPath().matches("/files/review/" + filePrefix + "\\d+\\.xls"));
        // The URI path is mapped back onto getExternalFilesDir by dropping "/files/", so
        // "/files/review/review_bolus_123.xls" becomes review/review_bolus_123.xls under that
        // folder. The stream is closed once POI has read it.
        try (InputStream in = new FileInputStream(new File(app.activity.getExternalFilesDir(null), uri.getPath().replace("/files/", "")))) {
            return new HSSFWorkbook(in);
        }
    }

    /** The rows of a sheet under its titles, their cells joined. */
    private static List<String> rows(Sheet sheet) {
        List<String> rows = new ArrayList<>();
        for (Row row : sheet) {
            List<String> cells = new ArrayList<>();
            for (Cell cell : row) {
                // getStringCellValue in POI fails on a numeric cell, so every exported cell is
                // expected to hold text.
                cells.add(cell.getStringCellValue());
            }
            rows.add(String.join(" | ", cells));
        }
        // The first row is the title row, which is dropped, so every sheet needs at least that
        // row.
        return rows.subList(1, rows.size());
    }

    @Test
    public void eachReviewScreenExportsItsRowsAndSharesTheFile() throws Exception {
        AppDriver app = ReviewScreensTest.review(ReviewScreensTest.pumpWithHistory());

        for (Map.Entry<String, List<String>> screen : expectedRows().entrySet()) {
            // The key ends at the last space, so "BOLUS AVERAGE review_bolus_average_" gives the
            // menu key "BOLUS AVERAGE" and the prefix "review_bolus_average_".
            String key = screen.getKey().substring(0, screen.getKey().lastIndexOf(' '));
            ReviewScreensTest.open(app, key);
            app.screen().findViewById(R.id.img_titlebase_right).performClick();
            try (HSSFWorkbook book = shared(app, screen.getKey().substring(key.length() + 1))) {
                assertEquals(key, screen.getValue(), rows(book.getSheetAt(0)));
            }
            // Returns to ReviewView before the next key is opened.
            app.activity.onBackPressed();
            app.runUntil(() -> app.screen() instanceof ReviewView);
        }
    }

    @Test
    public void theFullExportHasOneSheetPerReviewScreen() throws Exception {
        AppDriver app = ReviewScreensTest.review(ReviewScreensTest.pumpWithHistory());

        // On the review menu itself, the same title-bar button exports every screen into one file.
        app.screen().findViewById(R.id.img_titlebase_right).performClick();

        try (HSSFWorkbook book = shared(app, "review_")) {
            List<String> names = new ArrayList<>();
            List<List<String>> sheets = new ArrayList<>();
            for (Sheet sheet : book) {
                names.add(sheet.getSheetName());
                sheets.add(rows(sheet));
            }
            assertEquals(List.of("Bolus", "Bolus average", "Daily total", "Refill", "Prime", "Carbohydrate", "Glucose",
                    "Alarm code", "Suspend", "Temporary basal", "Basal"), names);
            // The list is copied so that the basal entry at index 10 can be replaced.
            List<List<String>> expected = new ArrayList<>(expectedRows().values());
            // Unlike the basal screen's export, the full export writes the basal hours as the pump's time format does.
            expected.set(10, List.of(date(0) + " | 12:00 AM | 0.80u", date(1) + " | 11:00 PM | 0.80u", date(1) + " | 10:00 PM | 0.80u"));
            assertEquals(expected, sheets);
        }
    }
}
