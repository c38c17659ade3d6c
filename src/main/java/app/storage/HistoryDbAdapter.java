/*
 * Stores device history records in a local SQLite database and returns them as JSON arrays. Raw
 * byte records are saved as hex into TBL_DANAHISTORYTEMP. flushTempHistory then decodes each one
 * into date, time, code and value fields and writes it to TBL_ENCRYPTION_HISTORY, where most
 * columns are encrypted through CryptoHelper, and empties the temp table. The history queries
 * build a where clause from the quoted device address, a type and formatted date bounds, and
 * decrypt every column except the plain key columns. Other tables hold ratio/duration records and
 * reference glucose values, and most calls close the shared helper before they return.
 */
package app.storage;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.widget.CursorAdapter;

import java.util.ArrayList;
import java.util.Calendar;

import app.theme.CryptoHelper;
import app.theme.DateUtil;
import app.theme.GlucoseUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import util.Logger;
import util.PrefsHelper;

@SuppressLint("NewApi")
public class HistoryDbAdapter {
    // Columns of TBL_SETTING
    public static final String[] SETTING_COLUMNS = {"name", "value", "modifytime"};
    /**
     * Tag passed to Logger in the helper's create and upgrade logs and in the error logs of the
     * write paths.
     */
    private final String tag = HistoryDbAdapter.class.getSimpleName();
    private final Context context;
    private DbHelper dbHelper;
    /**
     * Shared by the read and flush paths for both decrypting and encrypting; getLatestValue and
     * migrateLegacyHistory build a fresh CryptoHelper from the same context instead.
     */
    private CryptoHelper dbCryptoHelper;

    /**
     * The rawdata column of every row that a list's adapter holds. Call it on the list's UI thread,
     * the one thread that moves the adapter's cursor.
     */
    public static String[] readRawRows(CursorAdapter adapter) {
        Cursor cursor = adapter.getCursor();
        // One slot per row the adapter reports; an empty adapter gives an empty array without
        // touching the cursor.
        String[] rows = new String[adapter.getCount()];
        for (int i = 0; i < rows.length; i++) {
            // Moving the adapter's own cursor leaves it on the last row read, so anything that
            // relies on its earlier position has to move it back.
            cursor.moveToPosition(i);
            rows[i] = cursor.getString(cursor.getColumnIndex("rawdata"));
        }
        return rows;
    }

    /**
     * Opens the database file "appdb" at schema version 4; onCreate builds all six tables on a
     * fresh install, while onUpgrade adds only the two tables that use "if not exists".
     */
    private class DbHelper extends SQLiteOpenHelper {
        DbHelper(Context context) {
            super(context, "appdb", null, 4);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Logger.debug(HistoryDbAdapter.this.context, HistoryDbAdapter.this.tag, "DBAdapter = onCreate");
            // The UNIQUE idx column is what lets replace() overwrite a record that arrives again
            // instead of adding a second row, and the autoincrement order_index keeps insertion
            // order.
            db.execSQL("create table if not exists TBL_ENCRYPTION_HISTORY (order_index INTEGER primary key AUTOINCREMENT, idx TEXT UNIQUE not null, btmac TEXT not null, rawdata TEXT not null, datetime TEXT not null, type INTEGER default 0, year TEXT not null, month TEXT not null, date TEXT not null, hour TEXT not null, minute TEXT not null, second TEXT not null, code TEXT not null, value TEXT not null, etc1 TEXT not null, etc2 TEXT not null, modifytime TEXT not null, hidden TEXT not null, memo TEXT not null, _id INTEGER default 0 " + " );");
            db.execSQL("create table TBL_DANATBSETHISTORY (idx INTEGER primary key AUTOINCREMENT, btmac TEXT not null, datetime TEXT not null, ratio INTEGER default 0, duration INTEGER default 0, hidden TEXT not null, memo TEXT not null " + " );");
            db.execSQL("create table TBL_CGMREFGLUCOSEHISTORY (idx INTEGER primary key AUTOINCREMENT, input_type INTEGER default 0, datetime TEXT not null, glucose_type INTEGER default 0, glucose_value INTEGER default 0, hidden TEXT not null, memo TEXT not null " + " );");
            // name is the primary key, so each setting has one row; SETTING_COLUMNS lists these
            // same three columns.
            db.execSQL("create table TBL_SETTING (name TEXT primary key not null, value TEXT default '', modifytime TEXT not null " + " );");
            db.execSQL("create table if not exists TBL_DANAHISTORYTEMP (order_index INTEGER primary key AUTOINCREMENT, idx TEXT UNIQUE not null, btmac TEXT not null, rawdata TEXT not null, _id INTEGER default 0 " + " );");
            db.execSQL("create table TBL_BLOCK (type TEXT not null, value TEXT primary key not null " + " );");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Logger.debug(HistoryDbAdapter.this.context, HistoryDbAdapter.this.tag, "DBAdapter ::: onUpgrade oldVersion = " + oldVersion + " newVersion = " + newVersion);
            // The branch runs when an older file below version 4 is opened at version 4 or later,
            // for example 3 to 4; an upgrade that starts at 4 or above creates nothing.
            if (oldVersion < 4 && newVersion >= 4) {
                Logger.debug(HistoryDbAdapter.this.context, HistoryDbAdapter.this.tag, "DBAdapter = new Version Upgrade");
                db.execSQL("create table if not exists TBL_DANAHISTORYTEMP (order_index INTEGER primary key AUTOINCREMENT, idx TEXT UNIQUE not null, btmac TEXT not null, rawdata TEXT not null, _id INTEGER default 0 " + " );");
                db.execSQL("create table if not exists TBL_ENCRYPTION_HISTORY (order_index INTEGER primary key AUTOINCREMENT, idx TEXT UNIQUE not null, btmac TEXT not null, rawdata TEXT not null, datetime TEXT not null, type INTEGER default 0, year TEXT not null, month TEXT not null, date TEXT not null, hour TEXT not null, minute TEXT not null, second TEXT not null, code TEXT not null, value TEXT not null, etc1 TEXT not null, etc2 TEXT not null, modifytime TEXT not null, hidden TEXT not null, memo TEXT not null, _id INTEGER default 0 " + " );");
            }
        }
    }

    /**
     * SQLiteOpenHelper opens the file lazily, so nothing is created or upgraded until the first
     * getWritableDatabase call.
     */
    public HistoryDbAdapter(Context context) {
        this.context = context;
        this.dbHelper = new DbHelper(context);
        this.dbCryptoHelper = new CryptoHelper(context);
    }

    public void saveRawData(String macAddress, byte[] data) {
        // Only stages the record in the temp table; nothing is decoded or encrypted until
        // flushTempHistory runs.
        updateOrInsertTempHistory(macAddress, data);
    }

    public void flushTempHistory() {
        moveTempToEncrypted();
    }

    public void migrateConnectedDeviceHistory() {
        migrateLegacyHistory(PrefsHelper.getInstance(this.context).getString("PREF_KEY_CONNECT_DEVICE_ADDRESS"));
    }

    public JSONArray getCgmRecords(long start, long end) {
        JSONArray records = new JSONArray();
        String startDate = DateUtil.formatTimestamp(start);
        String endDate = DateUtil.formatTimestamp(end);
        // Both bounds are inclusive and use the same formatTimestamp form that insertCgmReference
        // writes into datetime, so the range test and the sort work on the stored values.
        String where = ("datetime >= " + startDate) + " AND datetime <= " + endDate;
        SQLiteDatabase writableDatabase = this.dbHelper.getWritableDatabase();
        Cursor cursor = writableDatabase.query("TBL_CGMREFGLUCOSEHISTORY", null, where, null, null, null, "datetime");
        if (cursor != null) {
            try {
                // On an empty result moveToFirst leaves the cursor after the last row, so the loop
                // never runs and an empty array is returned.
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    try {
                        JSONObject record = new JSONObject();
                        for (String column : cursor.getColumnNames()) {
                            // Reference rows are stored unencrypted, so every column is copied as
                            // read; readString gives "" only when reading the column throws.
                            record.put(column, readString(cursor, column));
                        }
                        records.put(record);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    cursor.moveToNext();
                }
                cursor.close();
            } catch (Exception e2) {
                e2.printStackTrace();
            } catch (Throwable t) {
                // Any Throwable that is not an Exception closes the database before it propagates;
                // ordinary exceptions fall through to the closes below.
                writableDatabase.close();
                throw t;
            }
        }
        writableDatabase.close();
        this.dbHelper.close();
        return records;
    }

    public JSONArray getHistoryRecords(String macAddress, long date, int timeOffsetHours) {
        JSONArray records = new JSONArray();
        try {
            String startDate = DateUtil.formatStartOfDay(date, timeOffsetHours);
            String endDate = DateUtil.formatEndOfDay(date, timeOffsetHours);
            // Doubling each single quote keeps the address inside one SQL string literal, so a'b
            // becomes 'a''b'.
            String where = ("btmac = '" + macAddress.replace("'", "''") + "'") + " AND type = 11";
            where = (where + " AND datetime >= " + startDate) + " AND datetime <= " + endDate;
            SQLiteDatabase writableDatabase = this.dbHelper.getWritableDatabase();
            Cursor cursor = writableDatabase.query("TBL_ENCRYPTION_HISTORY", null, where, null, null, null, "datetime DESC");
            if (cursor != null) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    try {
                        JSONObject record = new JSONObject();
                        for (String column : cursor.getColumnNames()) {
                            // These six columns are written in plain text by moveTempToEncrypted
                            // and migrateLegacyHistory, so they are copied as read; every other
                            // column goes through decryption.
                            if (column.equals("order_index") || column.equals("datetime") || column.equals("btmac") || column.equals("type") || column.equals("_id") || column.equals("idx")) {
                                record.put(column, readString(cursor, column));
                            } else {
                                // Null and empty values are kept as they are, since etc1, etc2,
                                // hidden and memo are stored as unencrypted empty strings and have
                                // nothing to decrypt.
                                record.put(column, (readString(cursor, column) == null || readString(cursor, column).equals("")) ? readString(cursor, column) : this.dbCryptoHelper.decryptWithKey(readString(cursor, column)));
                            }
                        }
                        records.put(record);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    cursor.moveToNext();
                }
                cursor.close();
            }
            writableDatabase.close();
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        // Runs even when the query throws, so the helper is closed on both paths.
        this.dbHelper.close();
        return records;
    }

    public long getEdgeDateTime(String macAddress, long date, boolean useMax, int timeOffsetHours) {
        long edgeTime = 0;
        try {
            // With useMax the search looks before the start of the day, otherwise after its end,
            // so it finds the nearest day on either side that holds a record.
            String boundary = useMax ? DateUtil.formatStartOfDay(date, timeOffsetHours) : DateUtil.formatEndOfDay(date, timeOffsetHours);
            // datetime is compared strictly, so records inside the given day never count as the
            // edge.
            String selection = (("btmac = '" + macAddress.replace("'", "''") + "'") + " AND type = 11") + " AND datetime" + (useMax ? " < " : " > ") + boundary;
            SQLiteDatabase writableDatabase = this.dbHelper.getWritableDatabase();
            // The alias max_datetime is used for both MIN and MAX, so one column name serves both
            // cases; an aggregate without grouping always returns a single row.
            Cursor cursor = writableDatabase.query("TBL_ENCRYPTION_HISTORY", new String[]{(useMax ? "MAX" : "MIN") + "(" + "datetime" + ") as max_datetime"}, selection, null, null, null, "datetime DESC");
            if (cursor != null) {
                cursor.moveToFirst();
                try {
                    // If the parse throws, for example because no row matched and the aggregate is
                    // NULL, edgeTime stays 0 and 0 is returned.
                    edgeTime = DateUtil.parseTimestampWithOffset(cursor.getString(cursor.getColumnIndex("max_datetime")), timeOffsetHours);
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(edgeTime);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                cursor.close();
            }
            writableDatabase.close();
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        this.dbHelper.close();
        return edgeTime;
    }

    public int getLatestValue(String macAddress) {
        int latestValue = 0;
        try {
            // Selects type 6 rows only; the newest by datetime comes first.
            String selection = ("btmac = '" + macAddress.replace("'", "''") + "'") + " AND type = 6";
            SQLiteDatabase writableDatabase = this.dbHelper.getWritableDatabase();
            Cursor cursor = writableDatabase.query("TBL_ENCRYPTION_HISTORY", null, selection, null, null, null, "datetime DESC");
            if (cursor != null) {
                cursor.moveToFirst();
            }
            if (!cursor.isAfterLast()) {
                // Takes the first row, which is the newest, decrypts its value column and parses
                // it as an int.
                latestValue = Integer.parseInt(new CryptoHelper(this.context).decryptWithKey(cursor.getString(cursor.getColumnIndex("value"))));
            }
            cursor.close();
        } catch (Exception e) {
        }
        this.dbHelper.close();
        return latestValue;
    }

    public JSONArray getRecordsByType(String macAddress, int type, long start, long end) {
        JSONArray records = new JSONArray();
        try {
            String startDate = DateUtil.formatTimestamp(start);
            String endDate = DateUtil.formatTimestamp(end);
            // type is an int, so it can be concatenated directly; only the address needs quoting.
            String where = ("btmac = '" + macAddress.replace("'", "''") + "'") + " AND type = " + type;
            where = (where + " AND datetime >= " + startDate) + " AND datetime <= " + endDate;
            SQLiteDatabase writableDatabase = this.dbHelper.getWritableDatabase();
            Cursor cursor = writableDatabase.query("TBL_ENCRYPTION_HISTORY", null, where, null, null, null, "datetime");
            if (cursor != null) {
                cursor.moveToFirst();
            }
            while (!cursor.isAfterLast()) {
                try {
                    JSONObject record = new JSONObject();
                    for (String column : cursor.getColumnNames()) {
                        // The same rule as getHistoryRecords: plain columns and empty values are
                        // read as they are, the rest is decrypted. An exception on any column
                        // drops that record without a log and moves on to the next.
                        String value = readString(cursor, column);
                        if (column.equals("order_index") || column.equals("datetime") || column.equals("btmac") || column.equals("type") || column.equals("_id") || column.equals("idx") || value == null || value.equals("")) {
                            record.put(column, value);
                        } else {
                            record.put(column, this.dbCryptoHelper.decryptWithKey(value));
                        }
                    }
                    records.put(record);
                } catch (Exception e) {
                }
                cursor.moveToNext();
            }
            cursor.close();
            writableDatabase.close();
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        this.dbHelper.close();
        return records;
    }

    public JSONArray getTbsetRecords(String macAddress, long start, long end) {
        JSONArray records = new JSONArray();
        try {
            String startDate = DateUtil.formatTimestamp(start);
            String endDate = DateUtil.formatTimestamp(end);
            // These rows are stored unencrypted, so nothing is decrypted; the range is inclusive
            // and the results are oldest first.
            String where = ("btmac = '" + macAddress.replace("'", "''") + "'") + " AND datetime >= " + startDate;
            where = where + " AND datetime <= " + endDate;
            SQLiteDatabase writableDatabase = this.dbHelper.getWritableDatabase();
            Cursor cursor = writableDatabase.query("TBL_DANATBSETHISTORY", null, where, null, null, null, "datetime");
            if (cursor != null) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    try {
                        JSONObject record = new JSONObject();
                        for (String column : cursor.getColumnNames()) {
                            record.put(column, readString(cursor, column));
                        }
                        records.put(record);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    cursor.moveToNext();
                }
                cursor.close();
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        // Runs whether or not the query succeeded.
        this.dbHelper.close();
        return records;
    }

    public int getCountForConnectedDevice() {
        // Counts the rows still left in TBL_DANAHISTORY for the address saved in preferences, the
        // same table that migrateConnectedDeviceHistory empties.
        return countHistory(PrefsHelper.getInstance(this.context).getString("PREF_KEY_CONNECT_DEVICE_ADDRESS"));
    }

    public void insertCgmReference(int inputType, long timestamp, int glucoseValue) {
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(timestamp);
            String date = DateUtil.formatTimestamp(calendar.getTimeInMillis());
            SQLiteDatabase writableDatabase = this.dbHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("input_type", Integer.valueOf(inputType));
            values.put("datetime", date);
            // glucose_type is always 0 here; hidden and memo get empty strings because their
            // columns are declared not null.
            values.put("glucose_type", Integer.valueOf(0));
            values.put("glucose_value", Integer.valueOf(glucoseValue));
            values.put("hidden", "");
            values.put("memo", "");
            // insert reports failure as -1; throwing only sends control to the catch, which logs
            // it, and nothing is returned to the caller.
            if (writableDatabase.insert("TBL_CGMREFGLUCOSEHISTORY", null, values) == -1) {
                throw new Exception();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.dbHelper.close();
    }

    public void insertTbsetRecord(String btmac, long timestamp, int ratio, int duration) {
        try {
            // Invalid input is rejected before the database is opened and is only logged, so the
            // caller cannot tell it was dropped.
            if (btmac == null || btmac.equals("")) {
                throw new Exception();
            } else if (ratio < 0 || 200 < ratio) {
                throw new Exception();
            } else if (duration < 1 || 24 < duration) {
                throw new Exception();
            } else {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(timestamp);
                String date = DateUtil.formatTimestamp(calendar.getTimeInMillis());
                SQLiteDatabase writableDatabase = this.dbHelper.getWritableDatabase();
                ContentValues contentValues = new ContentValues();
                contentValues.put("btmac", btmac);
                contentValues.put("datetime", date);
                contentValues.put("ratio", Integer.valueOf(ratio));
                contentValues.put("duration", Integer.valueOf(duration));
                contentValues.put("hidden", "");
                contentValues.put("memo", "");
                if (writableDatabase.insert("TBL_DANATBSETHISTORY", null, contentValues) == -1) {
                    throw new Exception();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.dbHelper.close();
    }

    // Copies the device's rows from TBL_DANAHISTORY into TBL_ENCRYPTION_HISTORY, encrypting the data columns
    private void migrateLegacyHistory(String macAddress) {
        SQLiteDatabase writableDatabase = this.dbHelper.getWritableDatabase();
        // Every copy and delete happens in one transaction, so an exception anywhere rolls back
        // the whole migration and leaves TBL_DANAHISTORY as it was.
        writableDatabase.beginTransaction();
        try {
            Cursor cursor = writableDatabase.rawQuery("select * from TBL_DANAHISTORY where btmac = '" + macAddress.replace("'", "''") + "'", null);
            if (cursor != null) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    ContentValues values = new ContentValues();
                    for (String column : cursor.getColumnNames()) {
                        // order_index is left out so the target table assigns its own insertion
                        // number.
                        if (!column.equals("order_index")) {
                            String value = readString(cursor, column);
                            // A column that reads as SQL NULL makes readString return null, which
                            // throws here and rolls back the whole migration; empty values are
                            // stored as "" without encryption.
                            if (value.length() > 0) {
                                // These are the same plain columns the read methods skip when
                                // decrypting; everything else is encrypted before it is copied.
                                if (!(column.equals("datetime") || column.equals("btmac") || column.equals("type") || column.equals("_id") || column.equals("idx"))) {
                                    value = new CryptoHelper(this.context).encryptString(value);
                                }
                            } else {
                                value = "";
                            }
                            values.put(column, value);
                        }
                    }
                    // replace() is keyed on the unique idx, so a record that was already moved or
                    // flushed is overwritten rather than added twice.
                    if (writableDatabase.replace("TBL_ENCRYPTION_HISTORY", null, values) == -1) {
                        throw new Exception();
                    }
                    // Each source row is deleted right after its copy; the transaction undoes
                    // these deletes if a later row fails.
                    writableDatabase.delete("TBL_DANAHISTORY", "order_index = " + readString(cursor, "order_index"), null);
                    cursor.moveToNext();
                }
                cursor.close();
                // Only marked successful when the cursor exists and every row has been copied;
                // otherwise endTransaction rolls back.
                writableDatabase.setTransactionSuccessful();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            writableDatabase.endTransaction();
            writableDatabase.close();
        }
    }

    private void updateOrInsertTempHistory(String btmac, byte[] data) {
        try {
            if (btmac == null || btmac.equals("")) {
                Logger.error(this.context, this.tag, "UPDATE_OR_INSERT_DANAHISTORYTEMP Exception ::: btmac null");
                throw new Exception();
            } else if (data == null || data.length < 10) {
                Logger.error(this.context, this.tag, "UPDATE_OR_INSERT_DANAHISTORYTEMP Exception ::: data null or length not match 111");
                throw new Exception();
            } else {
                String rawData = GlucoseUtils.bytesToHex(data);
                SQLiteDatabase writableDatabase = this.dbHelper.getWritableDatabase();
                ContentValues values = new ContentValues();
                // The key joins the address and the hex data, so the same record sent again by the
                // same device gives the same idx.
                values.put("idx", btmac + "_" + rawData);
                values.put("btmac", btmac);
                values.put("rawdata", rawData);
                values.put("_id", Integer.valueOf(0));
                // SQLite's REPLACE deletes the conflicting row and inserts a new one, so a
                // repeated record leaves a single row that gets a new order_index.
                if (writableDatabase.replace("TBL_DANAHISTORYTEMP", null, values) == -1) {
                    Logger.error(this.context, this.tag, "UPDATE_OR_INSERT_DANAHISTORYTEMP Exception ::: Database replace 111");
                    throw new Exception();
                }
                JSONObject date = new JSONObject();
                ArrayList<String> list = new ArrayList(values.keySet());
                for (int i = 0; i < list.size(); i++) {
                    String key = (String) list.get(i);
                    if (!(key == null || key.equals(""))) {
                        date.put(key, values.get(key));
                    }
                }
                writableDatabase.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.dbHelper.close();
    }

    // Decodes the raw records in TBL_DANAHISTORYTEMP and stores them encrypted in TBL_ENCRYPTION_HISTORY
    private void moveTempToEncrypted() {
        SQLiteDatabase writableDatabase = this.dbHelper.getWritableDatabase();
        writableDatabase.beginTransaction();
        try {
            // Newest staged records are processed first.
            Cursor cursor = writableDatabase.query("TBL_DANAHISTORYTEMP", null, null, null, null, null, "order_index DESC");
            if (cursor != null) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    String btmac = cursor.getString(cursor.getColumnIndex("btmac"));
                    String rawdata = cursor.getString(cursor.getColumnIndex("rawdata"));
                    byte[] data = GlucoseUtils.hexToBytes(rawdata);
                    // One bad row aborts the whole flush; the transaction rolls back and the temp
                    // rows stay, because the delete below is never reached.
                    if (btmac == null || btmac.equals("")) {
                        Logger.error(this.context, this.tag, "PUT_DANAHISTORY Exception ::: btmac null");
                        throw new Exception();
                    } else if (data.length < 10) {
                        Logger.error(this.context, this.tag, "PUT_DANAHISTORY Exception ::: data null or length not match");
                        throw new Exception();
                    } else {
                        int type = GlucoseUtils.toUnsignedInt(data[0]);
                        // Byte 1 is a year offset from 2000 and byte 2 a month from 1, turned into
                        // Calendar's month from 0: bytes 24, 3, 15 give year 2024, month index 2
                        // and day 15.
                        int year = 2000 + GlucoseUtils.toUnsignedInt(data[1]);
                        int month = GlucoseUtils.toUnsignedInt(data[2]) - 1;
                        int date = GlucoseUtils.toUnsignedInt(data[3]);
                        int hour = GlucoseUtils.toUnsignedInt(data[4]);
                        int minute = GlucoseUtils.toUnsignedInt(data[5]);
                        int second = GlucoseUtils.toUnsignedInt(data[6]);
                        int code = GlucoseUtils.toUnsignedInt(data[7]);
                        // big-endian 16-bit value in bytes 8..9
                        int value = ((data[8] & 0xff) << 8) + (data[9] & 0xff);
                        Calendar c = Calendar.getInstance();
                        // Clearing drops the current milliseconds, so the same bytes always
                        // produce the same datetime.
                        c.clear();
                        if (type == 11) {
                            // For type 11 the stored datetime is cut to the hour; minute and
                            // second are still kept, encrypted, in their own columns.
                            c.set(year, month, date, hour, 0, 0);
                        } else {
                            c.set(year, month, date, hour, minute, second);
                        }
                        String inputDate = DateUtil.formatTimestamp(c.getTimeInMillis());
                        ContentValues values = new ContentValues();
                        // The same key as in the temp table, so flushing a record twice replaces
                        // its earlier row.
                        values.put("idx", btmac + "_" + rawdata);
                        values.put("btmac", btmac);
                        // datetime, type, btmac and idx stay in plain text so the queries can
                        // filter and sort on them; the decoded fields and the hex itself are
                        // stored encrypted.
                        values.put("rawdata", this.dbCryptoHelper.encryptString(rawdata));
                        values.put("datetime", inputDate);
                        values.put("type", Integer.valueOf(type));
                        values.put("year", this.dbCryptoHelper.encryptInt(year));
                        values.put("month", this.dbCryptoHelper.encryptInt(month));
                        values.put("date", this.dbCryptoHelper.encryptInt(date));
                        values.put("hour", this.dbCryptoHelper.encryptInt(hour));
                        values.put("minute", this.dbCryptoHelper.encryptInt(minute));
                        values.put("second", this.dbCryptoHelper.encryptInt(second));
                        values.put("code", this.dbCryptoHelper.encryptInt(code));
                        values.put("value", this.dbCryptoHelper.encryptInt(value));
                        values.put("etc1", "");
                        values.put("etc2", "");
                        values.put("modifytime", this.dbCryptoHelper.encryptString(DateUtil.formatTimestamp(System.currentTimeMillis())));
                        values.put("hidden", "");
                        values.put("memo", "");
                        values.put("_id", Integer.valueOf(0));
                        if (writableDatabase.replace("TBL_ENCRYPTION_HISTORY", null, values) == -1) {
                            Logger.error(this.context, this.tag, "PUT_DANAHISTORY Exception ::: Database replace");
                            throw new Exception();
                        }
                        // The cursor only advances in the success branch; every failure leaves the
                        // loop through an exception.
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }
            // Empties the temp table only after every row has been stored, inside the same
            // transaction as the inserts.
            writableDatabase.delete("TBL_DANAHISTORYTEMP", null, null);
            writableDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            writableDatabase.endTransaction();
            writableDatabase.close();
            this.dbHelper.close();
            this.dbHelper.close();
        }
    }

    private int countHistory(String macAddress) {
        int count = 0;
        try {
            Cursor cursor = this.dbHelper.getWritableDatabase().rawQuery("select count(*) from TBL_DANAHISTORY where btmac = '" + macAddress.replace("'", "''") + "'", null);
            if (cursor != null) {
                cursor.moveToFirst();
            }
            // SQLite names an unaliased count(*) column exactly "count(*)"; if the query or the
            // parse fails, the count stays 0.
            count = Integer.parseInt(readString(cursor, "count(*)"));
        } catch (Exception e) {
        }
        return count;
    }

    /**
     * Returns "" only when reading the column throws; a SQL NULL comes back as null, which callers
     * must handle.
     */
    private String readString(Cursor cursor, String column) {
        String value = "";
        try {
            return cursor.getString(cursor.getColumnIndex(column));
        } catch (Exception e) {
            e.printStackTrace();
            return value;
        }
    }

    /**
     * Hands out the same helper that most methods here close after each call, so a caller holding
     * it must expect it to be closed under them.
     */
    public SQLiteOpenHelper getDbHelper() {
        return this.dbHelper;
    }
}
