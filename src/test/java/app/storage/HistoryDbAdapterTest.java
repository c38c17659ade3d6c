package app.storage;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.theme.CryptoHelper;
import app.theme.PreferencesHelper;

@RunWith(RobolectricTestRunner.class)
public class HistoryDbAdapterTest {
    private static final String MAC = "00:11:22:33:44:55";
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The keys IntroView creates on first start.
        PreferencesHelper prefs = PreferencesHelper.getInstance(context);
        prefs.putValue("PREF_KEY_SECRET_SALT", CryptoHelper.generateShortToken());
        prefs.putValue("PREF_KEY_AES_SECRET_KEY", CryptoHelper.generateToken());
    }

    private static byte[] record(int type, int hour, int minute, int code, int value) {
        return new byte[]{(byte) type, 24, 3, 5, (byte) hour, (byte) minute, 0, (byte) code, (byte) (value >> 8), (byte) value};
    }

    /** The CGM graph reads each type of a time span (the review screens' path is in app.review's tests). */
    @Test
    public void eachTypeIsReadBackByTypeAndTime() throws Exception {
        HistoryDbAdapter db = new HistoryDbAdapter(context);
        for (int type = 2; type <= 11; type++) {
            db.saveRawData(MAC, record(type, 10, type, 'O', 100 + type));
        }
        db.flushTempHistory();

        Calendar start = Calendar.getInstance();
        start.clear();
        start.set(2024, 2, 5);
        long end = start.getTimeInMillis() + 24 * 3600 * 1000L - 1;
        for (int type = 2; type <= 11; type++) {
            JSONArray rows = db.getRecordsByType(MAC, type, start.getTimeInMillis(), end);
            assertEquals("type " + type, 1, rows.length());
            JSONObject row = rows.getJSONObject(0);
            assertEquals(100 + type, row.getInt("value"));
            assertEquals('O', row.getInt("code"));
            assertEquals(10, row.getInt("hour"));
            assertEquals(type, row.getInt("minute"));
            assertEquals(2, row.getInt("month"));
            assertEquals(MAC, row.getString("btmac"));
        }

        // The bolus calculator's glucose lookup.
        assertEquals(106, db.getLatestValue(MAC));
    }
}
