package app.review;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.lormenix.anydana.AppResources;
import com.lormenix.anydana.BaseScreen;
import com.lormenix.anydana.MainActivity;
import com.lormenix.anydana.chain.R;
import com.lormenix.danar.util.PumpManager;

import app.screen.ScreenNavigator;
import app.storage.HistoryDbAdapter;
import app.theme.CryptoHelper;
import app.theme.PreferencesHelper;
import codec.tags.TaggedCodec;
import device.protocol.TripleValueMessage;
import device.protocol.ValueGroupMessage;
import util.PrefsHelper;

@RunWith(RobolectricTestRunner.class)
public class ReviewScreensTest {
    private static final String MAC = "00:11:22:33:44:55";
    private MainActivity activity;
    private ScreenNavigator navigator;

    @Before
    public void start() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(0);
        Field current = MainActivity.class.getDeclaredField("currentScreen");
        current.setAccessible(true);
        navigator = (ScreenNavigator) current.get(activity);
        PreferencesHelper prefs = PreferencesHelper.getInstance(activity);
        prefs.putValue("PREF_KEY_SECRET_SALT", CryptoHelper.generateShortToken());
        prefs.putValue("PREF_KEY_AES_SECRET_KEY", CryptoHelper.generateToken());
        PrefsHelper.getInstance(activity).put("PREF_KEY_CONNECT_DEVICE_ADDRESS", MAC);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void store(int... record) {
        byte[] bytes = new byte[record.length];
        for (int i = 0; i < record.length; i++) {
            bytes[i] = (byte) record[i];
        }
        new HistoryDbAdapter(activity).saveRawData(MAC, bytes);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private BaseScreen open(AppResources.Screen screen, Object data) {
        navigator.showScreenWithData(screen, data, null, BaseScreen.Direction.NONE, null);
        idle(500);
        return navigator.getVisibleView();
    }

    /** The day's pump totals head the list; the stored days follow, basal / total each. */
    @Test
    public void dailyTotalShowsPumpTotalsThenStoredDays() {
        store(3, 24, 3, 5, 0x04, 0xD2, 0, 0, 0x09, 0xC4);
        new HistoryDbAdapter(activity).flushTempHistory();
        TripleValueMessage today = new TripleValueMessage();
        today.setFirst(3050);
        today.setSecond(1520);

        BaseScreen screen = open(AppResources.Screen.v_Review_DailyTotal, new DailyTotalView.DailyTotalArgs(today, 0, 0));
        assertTrue(screen instanceof DailyTotalView);
        ListAdapter adapter = ((ListView) screen.findViewById(R.id.listview)).getAdapter();
        assertEquals(2, adapter.getCount());
        View header = adapter.getView(0, null, null);
        assertEquals("15.2", text(header, R.id.txt_basal));
        assertEquals("30.5", text(header, R.id.txt_total));
        View day = adapter.getView(1, null, null);
        assertEquals("05", text(day, R.id.txt_date));
        assertEquals("12.3", text(day, R.id.txt_basal));
        assertEquals("25.0", text(day, R.id.txt_total));
    }

    @Test
    public void bolusAverageShowsTheFiveAveragesOfThePump() {
        ValueGroupMessage averages = new ValueGroupMessage();
        averages.setValueOne(1234);
        averages.setValueFive(99);

        BaseScreen screen = open(AppResources.Screen.v_Review_BolusAverage, new BolusAverageReviewView.AverageData(averages));
        ListAdapter adapter = ((ListView) screen.findViewById(R.id.listview)).getAdapter();
        assertEquals(5, adapter.getCount());
        assertEquals("12.3U", text(adapter.getView(0, null, null), R.id.txt_amount));
        assertEquals("28 days", text(adapter.getView(4, null, null), R.id.txt_title));
        assertEquals("0.9U", text(adapter.getView(4, null, null), R.id.txt_amount));
    }

    /** The review menu's export: the pump answers its three requests, then the .xls is shared. */
    @Test
    public void fullExportHasOneSheetPerHistoryTypeAndIsShared() throws Exception {
        store(2, 24, 3, 5, 10, 30, 45, 0x82, 0x01, 0x2C);
        store(3, 24, 3, 5, 0x04, 0xD2, 0, 0, 0x09, 0xC4);
        store(9, 24, 3, 6, 8, 0, 0, 'O', 0, 0);
        new HistoryDbAdapter(activity).flushTempHistory();

        BaseScreen review = open(AppResources.Screen.v_Review, new ReviewView.ReviewConfig(0, 0));
        review.findViewById(R.id.img_titlebase_right).performClick();
        ValueGroupMessage averages = new ValueGroupMessage();
        averages.setValueOne(500);
        averages.reset();
        TripleValueMessage today = new TripleValueMessage();
        today.setFirst(3050);
        today.setSecond(1520);
        today.reset();
        byte[] status = new byte[22];
        status[0] = (byte) 0xB2;
        status[1] = 0x72;
        for (TaggedCodec reply : new TaggedCodec[]{averages, today, TaggedCodec.create(status)}) {
            Method notify = PumpManager.class.getDeclaredMethod("notifyMessageReceived", TaggedCodec.class);
            notify.setAccessible(true);
            notify.invoke(PumpManager.getInstance(activity), reply);
            idle(100);
        }

        Intent chooser = null;
        for (int i = 0; i < 100 && chooser == null; i++) {
            Thread.sleep(50);
            idle(50);
            Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
            if (started != null && Intent.ACTION_CHOOSER.equals(started.getAction())) {
                chooser = started;
            }
        }
        assertNotNull(chooser);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.lormenix.anydana.chain", uri.getAuthority());

        File[] files = new File(activity.getExternalFilesDir(null), "review").listFiles();
        assertEquals(1, files.length);
        try (HSSFWorkbook book = new HSSFWorkbook(new FileInputStream(files[0]))) {
            assertEquals(11, book.getNumberOfSheets());
            assertEquals("Bolus", book.getSheetName(0));
            assertEquals("Basal", book.getSheetName(10));
            Sheet bolus = book.getSheetAt(0);
            assertEquals("3.00u", bolus.getRow(1).getCell(2).getStringCellValue());
            assertEquals("02:45", bolus.getRow(1).getCell(3).getStringCellValue());
            assertEquals("S", bolus.getRow(1).getCell(4).getStringCellValue());
            assertEquals("5.0u", book.getSheetAt(1).getRow(1).getCell(1).getStringCellValue());
            Sheet daily = book.getSheetAt(2);
            assertEquals("15.2 / 30.5u", daily.getRow(1).getCell(1).getStringCellValue());
            assertEquals("12.3 / 25.0u", daily.getRow(2).getCell(1).getStringCellValue());
            assertEquals("On", book.getSheetAt(8).getRow(1).getCell(2).getStringCellValue());
            assertEquals(1, book.getSheetAt(3).getPhysicalNumberOfRows());
        }
    }
}
