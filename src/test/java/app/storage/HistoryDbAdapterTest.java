package app.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.theme.CryptoHelper;
import app.theme.GlucoseUtils;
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

    /** As the pump sync stores each record and then flushes them. */
    @Test
    public void eachTypeIsStoredEncryptedAndReadBack() throws Exception {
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

        // On disk the values are ciphertext; only the key columns stay plain.
        SQLiteDatabase sql = db.getDbHelper().getReadableDatabase();
        Cursor cursor = sql.query("TBL_ENCRYPTION_HISTORY", null, "type = 2", null, null, null, null);
        cursor.moveToFirst();
        String raw = cursor.getString(cursor.getColumnIndex("rawdata"));
        String hex = GlucoseUtils.bytesToHex(record(2, 10, 2, 'O', 102));
        assertFalse(raw.equals(hex));
        assertEquals(hex, new CryptoHelper(context).decryptWithKey(raw));
        assertFalse(cursor.getString(cursor.getColumnIndex("value")).equals("102"));
        cursor.close();
        sql.close();

        // The basal day view and the glucose lookup read the same rows.
        JSONArray basal = db.getHistoryRecords(MAC, start.getTimeInMillis(), 0);
        assertEquals(1, basal.length());
        assertEquals(111, basal.getJSONObject(0).getInt("value"));
        assertEquals(106, db.getLatestValue(MAC));
    }
}
