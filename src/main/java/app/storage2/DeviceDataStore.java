/*
 * Stores registered devices, measurement cycles, raw sensor readings, reference BG values and
 * calculation results in one SQLite database, and reads them back as record objects. Cycles tie
 * the data together: a device's open cycle is its newest TBL_CYCLE row whose END_TIME is still
 * empty, and many readers and writers call getOpenCycle first to find it before they touch raw or
 * calculated rows. Each public method that touches the database takes a handle from the shared
 * helper, works inside a transaction, and closes the helper at the end. For that reason, methods
 * that nest another public call make that call before they open their own handle. Exceptions are
 * caught inside each method and show up only as null, an empty collection or false.
 */
package app.storage2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;

import app.theme.DateUtil;

import record.BgRecord;
import record.CalDataRecord;
import record.CycleRecord;
import record.DataRecord;
import record.DeviceRecord;

import model.CalParams;

import protocol.StatusPacket;

/**
 * Holds only the context and one helper. No cursor, database handle or cached record is kept
 * between calls, so every result reflects the tables at call time.
 */
public class DeviceDataStore {
  private final Context context;
  /**
   * Shared by every method. Each public method closes it when done, and the next
   * getReadableDatabase call reopens it, so a handle taken before a nested public call would be
   * closed by that call.
   */
  private DbHelper dbHelper = null;

  /**
   * The helper is built here, but the database file is only opened when a method first calls
   * getReadableDatabase.
   */
  public DeviceDataStore(Context context) {
    this.context = context;
    dbHelper = new DbHelper(this.context);
  }

  /**
   * Creates the schema at version 1. SQLiteOpenHelper calls onCreate only when the database file
   * does not exist yet, so editing these statements changes only newly created databases.
   */
  private class DbHelper extends SQLiteOpenHelper {

    DbHelper(Context context) {
      super(context, "POCTechCGMSDB", null, 1);
    }

    @Override public void onCreate(SQLiteDatabase db) {
      // MACADDRESS is UNIQUE, so each address has at most one device row; getDevice and both
      // update methods match on it. LAST_CONNECTED_TIME holds text produced by
      // DateUtil.formatTimestamp.
      final String deviceCreateQuery = "create table TBL_DEVICE (ID INTEGER PRIMARY KEY AUTOINCREMENT, "
          + "MACADDRESS TEXT UNIQUE NOT NULL, "
          + "SERIALNUMBER TEXT NOT NULL, "
          + "LAST_CONNECTED_TIME TEXT NOT NULL, "
          + "MEMO TEXT NOT NULL DEFAULT ''  );";
      db.execSQL(deviceCreateQuery);

      // END_TIME defaults to the empty string, and getOpenCycle treats exactly that value as still
      // open. Inserting a cycle without END_TIME therefore opens it, and startCycle closes it by
      // writing a formatted time.
      final String cycleCreateQuery = "create table TBL_CYCLE (ID INTEGER PRIMARY KEY "
          + "AUTOINCREMENT, "
          + "DEVICE_ID INTEGER, "
          + "DEVICE_MACADDRESS TEXT NOT NULL, "
          + "START_TIME TEXT NOT NULL, "
          + "END_TIME TEXT NOT NULL DEFAULT '', "
          + "MEMO TEXT NOT NULL DEFAULT '', "
          + " FOREIGN KEY(DEVICE_ID) REFERENCES TBL_DEVICE(ID) "
          + " );";
      db.execSQL(cycleCreateQuery);

      // One row per received reading, tied to a cycle. DATA_NO is the reading's sequence number;
      // it drives the first and latest lookups and the DATA_NO > n window in getRawDataAfterCal.
      final String rawdataCreateQuery = "create table TBL_RAWDATA (ID INTEGER PRIMARY KEY "
          + "AUTOINCREMENT, "
          + "CYCLE_ID INTEGER, "
          + "DEVICE_MACADDRESS TEXT NOT NULL, "
          + "DATA_NO INTERGER NOT NULL, "
          + "TIME TEXT NOT NULL, "
          + "WORKING_CURRENT REAL NOT NULL, "
          + "BLANK_CURRENT REAL NOT NULL, "
          + "TEMPERATURE REAL NOT NULL, "
          + "BATTERY INTERGER NOT NULL, "
          + "MEMO TEXT NOT NULL DEFAULT '', "
          + " FOREIGN KEY(CYCLE_ID) REFERENCES TBL_CYCLE(ID) "
          + " );";
      db.execSQL(rawdataCreateQuery);

      // One row per calculation result. Each row links a raw reading (id, number, time) and the
      // reference BG used. The remaining columns are filled from CalParams fields in saveCalData
      // and read back by the four CalData getters in the same constructor order.
      final String calCreateQuery = "create table TBL_CALDATA (ID INTEGER PRIMARY KEY "
          + "AUTOINCREMENT, "
          + "CYCLE_ID INTEGER, "
          + "RAWDATA_ID INTEGER, "
          + "RAWDATA_DATA_NO INTEGER, "
          + "RAWDATA_TIME TEXT NOT NULL, "
          + "REFBGDATA_ID INTEGER, "
          + "REFBGDATA_TIME TEXT NOT NULL, "
          + "OPERATING_CURRENT REAL, "
          + "BLANK_CURRENT REAL, "
          + "TEMPERATURE REAL, "
          + "SG_NOISE_REMOVE REAL, "
          + "USER_BG REAL, "
          + "INDEX_OF_BG INTEGER, "
          + "TEM_GLU REAL, "
          + "SENSOR_STATE INTEGER, "
          + "K0 REAL, "
          + "TB_DELTA REAL, "
          + "IW_TEMP REAL, "
          + "IB_TEMP REAL, "
          + "TEMP_0 REAL, "
          + "IW_TEMP_LAST REAL, "
          + "IB_TEMP_LAST REAL, "
          + "IW_DELTA_LAST REAL, "
          + "IB_DELTA_LAST REAL, "
          + "IB_IIR REAL, "
          + "B REAL, "
          + "IW_BI REAL, "
          + "K1 REAL, "
          + "K REAL, "
          + "IW_IIR REAL, "
          + "IW_COUNT REAL, "
          + "SG_T REAL, "
          + "SG_NOISE_REMOVE_T_MINUS_ONE REAL, "
          + "SG_T_MINUS_ONE REAL, "
          + "IW_DELTA REAL, "
          + "IB_DELTA REAL, "
          + "IB_IIR_3 REAL, "
          + "IB_AVERAGER REAL, "
          + "K2 REAL "
          + " );";
      db.execSQL(calCreateQuery);

      // Reference BG entries, each with a time. getRefBgAt picks the newest one at or before a
      // timestamp, and saveCalData stores the chosen entry's id and time.
      final String refCreateQuery = "create table TBL_REFBGDATA (ID INTEGER PRIMARY KEY "
          + "AUTOINCREMENT, "
          + "BG REAL NOT NULL, "
          + "TIME TEXT NOT NULL, "
          + "MEMO TEXT NOT NULL DEFAULT '' "
          + " );";
      db.execSQL(refCreateQuery);

      // Key/value table keyed by name, with a required modifytime text column.
      final String settingCreateQuery = "create table TBL_SETTING (name TEXT primary key not null, "
          + "value TEXT default '', "
          + "modifytime TEXT not null "
          + " );";
      db.execSQL(settingCreateQuery);
    }

    /**
     * The version passed to the helper is fixed at 1, so a database created by this helper is
     * never upgraded through here.
     */
    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
  }

  /**
   * Returns the reading with the highest DATA_NO in the given cycle, or null when the cycle has no
   * readings or the query throws. It uses the caller's db and neither opens nor closes the helper.
   * This lets startCycle call it inside its own transaction without losing its handle.
   */
  private DataRecord queryLatestRawData(SQLiteDatabase db, int cycleID) {
    DataRecord dataRecord = null;

    try {
      Cursor cursor;
      String selection;
      String groupby;
      String having;
      String orderby;
      // cycleID is an int, so the WHERE text is a plain number, e.g. CYCLE_ID = 5.
      selection = new String("CYCLE_ID = " + cycleID);
      groupby = new String("");
      having = new String("");
      orderby = new String("DATA_NO DESC");

      // groupby is empty, so the sort argument is just DATA_NO DESC. For readings numbered 0 to 7,
      // number 7 comes first.
      cursor = db.query("TBL_RAWDATA",                  // The table to query
          null,                                         // The array of columns to return (pass null to get all)
          selection,                                    // The columns for the WHERE clause
          null,                                         // The values for the WHERE clause
          groupby,                                      // don't group the rows
          having,                                       // don't filter by row groups
          groupby + orderby);                           // The sort order

      // On an empty result moveToFirst leaves the cursor after the last row, so the loop body is
      // skipped and null is returned.
      if( cursor != null ) cursor.moveToFirst();

      // The loop runs at most once: it reads the first row and breaks, so only the top of the sort
      // order is used.
      while( !cursor.isAfterLast() ) {
        int id                = cursor.getInt(cursor.getColumnIndex("ID"));
        String deviceMAC      = cursor.getString(cursor.getColumnIndex("DEVICE_MACADDRESS"));
        int dataNo            = cursor.getInt(cursor.getColumnIndex("DATA_NO"));
        long timestamp        = DateUtil.parseTimestampSafe(cursor.getString(cursor.getColumnIndex("TIME")));
        float workingCurrent  = cursor.getFloat(cursor.getColumnIndex("WORKING_CURRENT"));
        float blankCurrent    = cursor.getFloat(cursor.getColumnIndex("BLANK_CURRENT"));
        float blankTemperature= cursor.getFloat(cursor.getColumnIndex("TEMPERATURE"));
        int battery           = cursor.getInt(cursor.getColumnIndex("BATTERY"));
        String memo           = cursor.getString(cursor.getColumnIndex("MEMO"));
        // The cycle id comes from the argument rather than the CYCLE_ID column; the WHERE clause
        // makes them equal.
        dataRecord = new DataRecord(id, cycleID, deviceMAC, dataNo, timestamp, workingCurrent, blankCurrent, blankTemperature, battery, memo);

        break;
      }

      cursor.close();
    } catch( Exception e ) {
    }
    return dataRecord;
  }

  /**
   * Same query as queryLatestRawData, but sorted ascending, so it returns the lowest-numbered
   * reading of the cycle. getFirstRawData wraps it, and addRawData uses that result to decide
   * whether a reading numbered 0 starts a new cycle.
   */
  private DataRecord queryFirstRawData(SQLiteDatabase db, int cycleID) {
    DataRecord dataRecord = null;

    try {
      Cursor cursor;
      String selection;
      String groupby;
      String having;
      String orderby;
      selection = new String("CYCLE_ID = " + cycleID);
      groupby = new String("");
      having = new String("");
      orderby = new String("DATA_NO ASC");

      cursor = db.query("TBL_RAWDATA",                  // The table to query
          null,                                         // The array of columns to return (pass null to get all)
          selection,                                    // The columns for the WHERE clause
          null,                                         // The values for the WHERE clause
          groupby,                                      // don't group the rows
          having,                                       // don't filter by row groups
          groupby + orderby);                           // The sort order

      // With no readings the cursor lands after the last row and null is returned.
      if( cursor != null ) cursor.moveToFirst();

      while( !cursor.isAfterLast() ) {
        int id                = cursor.getInt(cursor.getColumnIndex("ID"));
        String deviceMAC      = cursor.getString(cursor.getColumnIndex("DEVICE_MACADDRESS"));
        int dataNo            = cursor.getInt(cursor.getColumnIndex("DATA_NO"));
        long timestamp        = DateUtil.parseTimestampSafe(cursor.getString(cursor.getColumnIndex("TIME")));
        float workingCurrent  = cursor.getFloat(cursor.getColumnIndex("WORKING_CURRENT"));
        float blankCurrent    = cursor.getFloat(cursor.getColumnIndex("BLANK_CURRENT"));
        float blankTemperature= cursor.getFloat(cursor.getColumnIndex("TEMPERATURE"));
        int battery           = cursor.getInt(cursor.getColumnIndex("BATTERY"));
        String memo           = cursor.getString(cursor.getColumnIndex("MEMO"));
        dataRecord = new DataRecord(id, cycleID, deviceMAC, dataNo, timestamp, workingCurrent, blankCurrent, blankTemperature, battery, memo);

        break;
      }

      cursor.close();
    } catch( Exception e ) {
    }
    return dataRecord;
  }

  /**
   * Counts, per reference BG id, how many calculation rows in the device's open cycle have
   * SG_NOISE_REMOVE above zero. Example: REFBGDATA_ID 4 with rows valued 5.1, 0 and 6.2, plus
   * REFBGDATA_ID 7 with one row valued 0, gives {4=2}. Id 7 is absent because WHERE removes its
   * only row before grouping. With no open cycle the map is empty.
   */
  public HashMap<Integer, Integer> getRefBgCounts(String strMAC) {
    HashMap<Integer, Integer> results = new HashMap<Integer, Integer>();

    // 가장 최신 Cycle 의 CalData 검색
    CycleRecord cycleRecord = getOpenCycle(strMAC);
    // getOpenCycle runs before this method takes its own handle, because it ends by closing the
    // shared helper.
    if( cycleRecord == null ) return results;

    SQLiteDatabase db = dbHelper.getReadableDatabase();

    // The transaction wraps reads only and is ended without setTransactionSuccessful. Nothing is
    // written, so ending it discards no changes.
    db.beginTransaction();
    try {
      Cursor cursor;
      String selection;
      selection = "";
      selection += " SELECT";
      selection += "    REFBGDATA_ID";
      // The alias refbgdataCount is the column name read back from the cursor below.
      selection += "    , COUNT(REFBGDATA_ID) as refbgdataCount";
      selection += " FROM";
      selection += "    TBL_CALDATA";
      selection += " WHERE";
      selection += "    CYCLE_ID = " + cycleRecord.getId();
      // SG_NOISE_REMOVE holds calParams.result as stored by saveCalData, so only rows whose result
      // is positive are counted.
      selection += "    AND SG_NOISE_REMOVE > 0";
      selection += " GROUP BY";
      selection += "    REFBGDATA_ID";

      cursor = db.rawQuery(selection, null);
      if( cursor != null ) cursor.moveToFirst();

      // Unlike the single-row readers, this loop advances with moveToNext and keeps one map entry
      // per group.
      while( !cursor.isAfterLast() ) {
        int refbgdata_id    = cursor.getInt(cursor.getColumnIndex("REFBGDATA_ID"));
        int refbgdataCount  = cursor.getInt(cursor.getColumnIndex("refbgdataCount"));
        results.put(refbgdata_id, refbgdataCount);

        cursor.moveToNext();
      }
      cursor.close();
    } catch( Exception e ) {
    }

    // endTransaction and close run after the catch, so they happen whether or not the query threw.
    db.endTransaction();
    dbHelper.close();

    return results;
  }

  /**
   * Returns the calculation row of the open cycle with the greatest RAWDATA_TIME, or null when
   * there is no open cycle, no row, or an error. RAWDATA_TIME is a text column, so the ordering
   * follows the string order of the DateUtil.formatTimestamp output. getRawDataAfterCal uses this
   * row to know where calculation stopped.
   */
  public CalDataRecord getLatestCalData(String strMAC) {
    CalDataRecord calDataRecord = null;

    // 가장 최신 Cycle 의 CalData 검색
    CycleRecord cycleRecord = getOpenCycle(strMAC);
    if( cycleRecord != null ) {

      // Taken only after getOpenCycle has returned, since that call closes the helper.
      SQLiteDatabase db = dbHelper.getReadableDatabase();

      db.beginTransaction();
      try {
        Cursor cursor;
        String selection;
        String groupby;
        String having;
        String orderby;
        int cycle_id;
        selection = new String("CYCLE_ID = " + cycleRecord.getId());
        groupby = new String("");
        having = new String("");
        orderby = new String("RAWDATA_TIME DESC");

        cursor = db.query("TBL_CALDATA",                   // The table to query
            null,                                          // The array of columns to return (pass null to get all)
            selection,                                     // The columns for the WHERE clause
            null,                                          // The values for the WHERE clause
            groupby,                                       // don't group the rows
            having,                                        // don't filter by row groups
            groupby + orderby);                                                  // The sort order

        if (cursor != null) cursor.moveToFirst();

        // Reads only the first row of the descending sort, then breaks.
        while (!cursor.isAfterLast()) {
          int id  = cursor.getInt(cursor.getColumnIndex("ID"));
          // Taken from the cycle record; the WHERE clause guarantees it equals the row's CYCLE_ID.
          cycle_id = cycleRecord.getId();
          int rawdata_id  = cursor.getInt(cursor.getColumnIndex("RAWDATA_ID"));
          int rawdata_data_no = cursor.getInt(cursor.getColumnIndex("RAWDATA_DATA_NO"));
          long rawdata_time = DateUtil.parseTimestampSafe(cursor.getString(cursor.getColumnIndex("RAWDATA_TIME")));
          int refbgdata_id  = cursor.getInt(cursor.getColumnIndex("REFBGDATA_ID"));
          long refbgdata_time = DateUtil.parseTimestampSafe(cursor.getString(cursor.getColumnIndex("REFBGDATA_TIME")));
          float operating_current = cursor.getFloat(cursor.getColumnIndex("OPERATING_CURRENT"));
          float blank_current = cursor.getFloat(cursor.getColumnIndex("BLANK_CURRENT"));
          float temperature = cursor.getFloat(cursor.getColumnIndex("TEMPERATURE"));
          float sg_noise_remove = cursor.getFloat(cursor.getColumnIndex("SG_NOISE_REMOVE"));
          float user_bg= cursor.getFloat(cursor.getColumnIndex("USER_BG"));
          int index_of_bg = cursor.getInt(cursor.getColumnIndex("INDEX_OF_BG"));
          float tem_glu = cursor.getFloat(cursor.getColumnIndex("TEM_GLU"));
          int sensor_state = cursor.getInt(cursor.getColumnIndex("SENSOR_STATE"));
          float k0 = cursor.getFloat(cursor.getColumnIndex("K0"));
          float tb_delta = cursor.getFloat(cursor.getColumnIndex("TB_DELTA"));
          float iw_temp = cursor.getFloat(cursor.getColumnIndex("IW_TEMP"));
          float ib_temp = cursor.getFloat(cursor.getColumnIndex("IB_TEMP"));
          float temp_0 = cursor.getFloat(cursor.getColumnIndex("TEMP_0"));
          float iw_temp_last = cursor.getFloat(cursor.getColumnIndex("IW_TEMP_LAST"));
          float ib_temp_last = cursor.getFloat(cursor.getColumnIndex("IB_TEMP_LAST"));
          float iw_delta_last = cursor.getFloat(cursor.getColumnIndex("IW_DELTA_LAST"));
          float ib_delta_last = cursor.getFloat(cursor.getColumnIndex("IB_DELTA_LAST"));
          float ib_iir = cursor.getFloat(cursor.getColumnIndex("IB_IIR"));
          float b = cursor.getFloat(cursor.getColumnIndex("B"));
          float iw_bi = cursor.getFloat(cursor.getColumnIndex("IW_BI"));
          float k1 = cursor.getFloat(cursor.getColumnIndex("K1"));
          float k = cursor.getFloat(cursor.getColumnIndex("K"));
          float iw_iir = cursor.getFloat(cursor.getColumnIndex("IW_IIR"));
          float iw_count = cursor.getFloat(cursor.getColumnIndex("IW_COUNT"));
          float sg_t = cursor.getFloat(cursor.getColumnIndex("SG_T"));
          float sg_noise_remove_t_minus_one = cursor.getFloat(cursor.getColumnIndex("SG_NOISE_REMOVE_T_MINUS_ONE"));
          float sg_t_minus_one = cursor.getFloat(cursor.getColumnIndex("SG_T_MINUS_ONE"));
          float iw_delta = cursor.getFloat(cursor.getColumnIndex("IW_DELTA"));
          float ib_delta = cursor.getFloat(cursor.getColumnIndex("IB_DELTA"));
          float ib_iir_3 = cursor.getFloat(cursor.getColumnIndex("IB_IIR_3"));
          float ib_averager = cursor.getFloat(cursor.getColumnIndex("IB_AVERAGER"));
          float k2 = cursor.getFloat(cursor.getColumnIndex("K2"));

          // The argument order must match the CalDataRecord constructor. The same list appears in
          // all four CalData readers, so a new column has to be added to each of them and to
          // saveCalData.
          calDataRecord = new CalDataRecord(id, cycle_id, rawdata_id, rawdata_data_no, rawdata_time,
              refbgdata_id, refbgdata_time, operating_current, blank_current, temperature, sg_noise_remove,
              user_bg, index_of_bg, tem_glu, sensor_state, k0, tb_delta, iw_temp, ib_temp, temp_0,
              iw_temp_last, ib_temp_last, iw_delta_last, ib_delta_last, ib_iir, b, iw_bi,
              k1, k, iw_iir, iw_count, sg_t, sg_noise_remove_t_minus_one, sg_t_minus_one, iw_delta, ib_delta,
              ib_iir_3, ib_averager, k2);

          break;
        }

        cursor.close();
      } catch (Exception e) {
      }

      db.endTransaction();
      dbHelper.close();
    }

    return calDataRecord;
  }

  /**
   * Runs the same query as getLatestCalData but returns the row after the newest. Example: rows
   * with raw times t3 > t2 > t1 yield the t2 row. With a single row, moveToNext leaves the cursor
   * past the end, the loop is skipped and null is returned.
   */
  public CalDataRecord getSecondLatestCalData(String strMAC) {
    CalDataRecord calDataRecord = null;

    // 가장 최신 Cycle 의 두번째 최신 CalData 검색
    CycleRecord cycleRecord = getOpenCycle(strMAC);
    if( cycleRecord != null ) {
      SQLiteDatabase db = dbHelper.getReadableDatabase();

      db.beginTransaction();
      try {
        Cursor cursor;
        String selection;
        String groupby;
        String having;
        String orderby;
        int cycle_id;
        selection = new String("CYCLE_ID = " + cycleRecord.getId());
        groupby = new String("");
        having = new String("");
        orderby = new String("RAWDATA_TIME DESC");

        cursor = db.query("TBL_CALDATA",                   // The table to query
            null,                                          // The array of columns to return (pass null to get all)
            selection,                                     // The columns for the WHERE clause
            null,                                          // The values for the WHERE clause
            groupby,                                       // don't group the rows
            having,                                        // don't filter by row groups
            groupby + orderby);                                                  // The sort order

        // moveToFirst lands on the newest row, and moveToNext steps to the second newest, which
        // the loop then reads.
        if (cursor != null) {
          cursor.moveToFirst();
          cursor.moveToNext();
        }

        while (!cursor.isAfterLast()) {
          int id  = cursor.getInt(cursor.getColumnIndex("ID"));
          cycle_id = cycleRecord.getId();
          int rawdata_id  = cursor.getInt(cursor.getColumnIndex("RAWDATA_ID"));
          int rawdata_data_no = cursor.getInt(cursor.getColumnIndex("RAWDATA_DATA_NO"));
          long rawdata_time = DateUtil.parseTimestampSafe(cursor.getString(cursor.getColumnIndex("RAWDATA_TIME")));
          int refbgdata_id  = cursor.getInt(cursor.getColumnIndex("REFBGDATA_ID"));
          long refbgdata_time = DateUtil.parseTimestampSafe(cursor.getString(cursor.getColumnIndex("REFBGDATA_TIME")));
          float operating_current = cursor.getFloat(cursor.getColumnIndex("OPERATING_CURRENT"));
          float blank_current = cursor.getFloat(cursor.getColumnIndex("BLANK_CURRENT"));
          float temperature = cursor.getFloat(cursor.getColumnIndex("TEMPERATURE"));
          float sg_noise_remove = cursor.getFloat(cursor.getColumnIndex("SG_NOISE_REMOVE"));
          float user_bg= cursor.getFloat(cursor.getColumnIndex("USER_BG"));
          int index_of_bg = cursor.getInt(cursor.getColumnIndex("INDEX_OF_BG"));
          float tem_glu = cursor.getFloat(cursor.getColumnIndex("TEM_GLU"));
          int sensor_state = cursor.getInt(cursor.getColumnIndex("SENSOR_STATE"));
          float k0 = cursor.getFloat(cursor.getColumnIndex("K0"));
          float tb_delta = cursor.getFloat(cursor.getColumnIndex("TB_DELTA"));
          float iw_temp = cursor.getFloat(cursor.getColumnIndex("IW_TEMP"));
          float ib_temp = cursor.getFloat(cursor.getColumnIndex("IB_TEMP"));
          float temp_0 = cursor.getFloat(cursor.getColumnIndex("TEMP_0"));
          float iw_temp_last = cursor.getFloat(cursor.getColumnIndex("IW_TEMP_LAST"));
          float ib_temp_last = cursor.getFloat(cursor.getColumnIndex("IB_TEMP_LAST"));
          float iw_delta_last = cursor.getFloat(cursor.getColumnIndex("IW_DELTA_LAST"));
          float ib_delta_last = cursor.getFloat(cursor.getColumnIndex("IB_DELTA_LAST"));
          float ib_iir = cursor.getFloat(cursor.getColumnIndex("IB_IIR"));
          float b = cursor.getFloat(cursor.getColumnIndex("B"));
          float iw_bi = cursor.getFloat(cursor.getColumnIndex("IW_BI"));
          float k1 = cursor.getFloat(cursor.getColumnIndex("K1"));
          float k = cursor.getFloat(cursor.getColumnIndex("K"));
          float iw_iir = cursor.getFloat(cursor.getColumnIndex("IW_IIR"));
          float iw_count = cursor.getFloat(cursor.getColumnIndex("IW_COUNT"));
          float sg_t = cursor.getFloat(cursor.getColumnIndex("SG_T"));
          float sg_noise_remove_t_minus_one = cursor.getFloat(cursor.getColumnIndex("SG_NOISE_REMOVE_T_MINUS_ONE"));
          float sg_t_minus_one = cursor.getFloat(cursor.getColumnIndex("SG_T_MINUS_ONE"));
          float iw_delta = cursor.getFloat(cursor.getColumnIndex("IW_DELTA"));
          float ib_delta = cursor.getFloat(cursor.getColumnIndex("IB_DELTA"));
          float ib_iir_3 = cursor.getFloat(cursor.getColumnIndex("IB_IIR_3"));
          float ib_averager = cursor.getFloat(cursor.getColumnIndex("IB_AVERAGER"));
          float k2 = cursor.getFloat(cursor.getColumnIndex("K2"));

          calDataRecord = new CalDataRecord(id, cycle_id, rawdata_id, rawdata_data_no, rawdata_time,
              refbgdata_id, refbgdata_time, operating_current, blank_current, temperature, sg_noise_remove,
              user_bg, index_of_bg, tem_glu, sensor_state, k0, tb_delta, iw_temp, ib_temp, temp_0,
              iw_temp_last, ib_temp_last, iw_delta_last, ib_delta_last, ib_iir, b, iw_bi,
              k1, k, iw_iir, iw_count, sg_t, sg_noise_remove_t_minus_one, sg_t_minus_one, iw_delta, ib_delta,
              ib_iir_3, ib_averager, k2);

          break;
        }

        cursor.close();
      } catch (Exception e) {
      }

      db.endTransaction();
      dbHelper.close();
    }

    return calDataRecord;
  }

  /**
   * Looks up the calculation row of the open cycle whose raw data number equals dataNo. No sort is
   * given, so if several rows share that number, the first one SQLite returns is used. Returns
   * null if there is no open cycle or no match.
   */
  public CalDataRecord getCalDataByDataNo(String strMAC, int dataNo) {
    CalDataRecord calDataRecord = null;

    // 가장 최신 Cycle 의 CalData 검색
    CycleRecord cycleRecord = getOpenCycle(strMAC);
    if( cycleRecord != null ) {
      SQLiteDatabase db = dbHelper.getReadableDatabase();

      db.beginTransaction();
      try {
        Cursor cursor;
        String selection;
        String groupby;
        String having;
        String orderby;
        int cycle_id;
        // Both values are ints, so no quoting is needed. Cycle 5 and number 12 give CYCLE_ID = 5
        // AND RAWDATA_DATA_NO = 12.
        selection = "CYCLE_ID = " + cycleRecord.getId();
        selection += " AND RAWDATA_DATA_NO = " + dataNo;
        groupby = null;
        having = null;
        orderby = null;

        cursor = db.query("TBL_CALDATA",                   // The table to query
            null,                                          // The array of columns to return (pass null to get all)
            selection,                                     // The columns for the WHERE clause
            null,                                          // The values for the WHERE clause
            groupby,                                       // don't group the rows
            having,                                        // don't filter by row groups
            orderby);                                      // The sort order

        if (cursor != null) cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
          int id  = cursor.getInt(cursor.getColumnIndex("ID"));
          cycle_id = cycleRecord.getId();
          int rawdata_id  = cursor.getInt(cursor.getColumnIndex("RAWDATA_ID"));
          // Taken from the argument; the filter guarantees the stored value is the same.
          int rawdata_data_no = dataNo;
          long rawdata_time = DateUtil.parseTimestampSafe(cursor.getString(cursor.getColumnIndex("RAWDATA_TIME")));
          int refbgdata_id  = cursor.getInt(cursor.getColumnIndex("REFBGDATA_ID"));
          long refbgdata_time = DateUtil.parseTimestampSafe(cursor.getString(cursor.getColumnIndex("REFBGDATA_TIME")));
          float operating_current = cursor.getFloat(cursor.getColumnIndex("OPERATING_CURRENT"));
          float blank_current = cursor.getFloat(cursor.getColumnIndex("BLANK_CURRENT"));
          float temperature = cursor.getFloat(cursor.getColumnIndex("TEMPERATURE"));
          float sg_noise_remove = cursor.getFloat(cursor.getColumnIndex("SG_NOISE_REMOVE"));
          float user_bg= cursor.getFloat(cursor.getColumnIndex("USER_BG"));
          int index_of_bg = cursor.getInt(cursor.getColumnIndex("INDEX_OF_BG"));
          float tem_glu = cursor.getFloat(cursor.getColumnIndex("TEM_GLU"));
          int sensor_state = cursor.getInt(cursor.getColumnIndex("SENSOR_STATE"));
          float k0 = cursor.getFloat(cursor.getColumnIndex("K0"));
          float tb_delta = cursor.getFloat(cursor.getColumnIndex("TB_DELTA"));
          float iw_temp = cursor.getFloat(cursor.getColumnIndex("IW_TEMP"));
          float ib_temp = cursor.getFloat(cursor.getColumnIndex("IB_TEMP"));
          float temp_0 = cursor.getFloat(cursor.getColumnIndex("TEMP_0"));
          float iw_temp_last = cursor.getFloat(cursor.getColumnIndex("IW_TEMP_LAST"));
          float ib_temp_last = cursor.getFloat(cursor.getColumnIndex("IB_TEMP_LAST"));
          float iw_delta_last = cursor.getFloat(cursor.getColumnIndex("IW_DELTA_LAST"));
          float ib_delta_last = cursor.getFloat(cursor.getColumnIndex("IB_DELTA_LAST"));
          float ib_iir = cursor.getFloat(cursor.getColumnIndex("IB_IIR"));
          float b = cursor.getFloat(cursor.getColumnIndex("B"));
          float iw_bi = cursor.getFloat(cursor.getColumnIndex("IW_BI"));
          float k1 = cursor.getFloat(cursor.getColumnIndex("K1"));
          float k = cursor.getFloat(cursor.getColumnIndex("K"));
          float iw_iir = cursor.getFloat(cursor.getColumnIndex("IW_IIR"));
          float iw_count = cursor.getFloat(cursor.getColumnIndex("IW_COUNT"));
          float sg_t = cursor.getFloat(cursor.getColumnIndex("SG_T"));
          float sg_noise_remove_t_minus_one = cursor.getFloat(cursor.getColumnIndex("SG_NOISE_REMOVE_T_MINUS_ONE"));
          float sg_t_minus_one = cursor.getFloat(cursor.getColumnIndex("SG_T_MINUS_ONE"));
          float iw_delta = cursor.getFloat(cursor.getColumnIndex("IW_DELTA"));
          float ib_delta = cursor.getFloat(cursor.getColumnIndex("IB_DELTA"));
          float ib_iir_3 = cursor.getFloat(cursor.getColumnIndex("IB_IIR_3"));
          float ib_averager = cursor.getFloat(cursor.getColumnIndex("IB_AVERAGER"));
          float k2 = cursor.getFloat(cursor.getColumnIndex("K2"));

          calDataRecord = new CalDataRecord(id, cycle_id, rawdata_id, rawdata_data_no, rawdata_time,
              refbgdata_id, refbgdata_time, operating_current, blank_current, temperature, sg_noise_remove,
              user_bg, index_of_bg, tem_glu, sensor_state, k0, tb_delta, iw_temp, ib_temp, temp_0,
              iw_temp_last, ib_temp_last, iw_delta_last, ib_delta_last, ib_iir, b, iw_bi,
              k1, k, iw_iir, iw_count, sg_t, sg_noise_remove_t_minus_one, sg_t_minus_one, iw_delta, ib_delta,
              ib_iir_3, ib_averager, k2);

          break;
        }

        cursor.close();
      } catch (Exception e) {
      }

      db.endTransaction();
      dbHelper.close();
    }

    return calDataRecord;
  }

  /**
   * Collects every calculation row whose RAWDATA_TIME lies between the formatted from and to
   * values, inclusive at both ends. CYCLE_ID is read from each row, since the filter is on time
   * alone. No sort is requested, so callers that need time order must sort the list themselves.
   * The list is empty, not null, when nothing matches or the query fails.
   */
  public ArrayList<CalDataRecord> getCalDataBetween(String strMAC, long fromTime, long toTime) {
    ArrayList<CalDataRecord> listData = new ArrayList<CalDataRecord>();
    SQLiteDatabase db = dbHelper.getReadableDatabase();

    db.beginTransaction();
    try {
      Cursor cursor;
      String selection;
      String groupby;
      String having;
      String orderby;
      int cycle_id;
      
      // Both bounds go through the same formatter that saveCalData used for RAWDATA_TIME, so the
      // comparison is between values in one format.
      String from = DateUtil.formatTimestamp(fromTime);
      String to = DateUtil.formatTimestamp(toTime);

      selection = "RAWDATA_TIME >= " + from;
      selection += " AND RAWDATA_TIME <= " + to;

      groupby = null;
      having = null;
      orderby = null;

      cursor = db.query("TBL_CALDATA",                   // The table to query
          null,                                          // The array of columns to return (pass null to get all)
          selection,                                     // The columns for the WHERE clause
          null,                                          // The values for the WHERE clause
          groupby,                                       // don't group the rows
          having,                                        // don't filter by row groups
          orderby);                                      // The sort order

      if (cursor != null) cursor.moveToFirst();

      // Every matching row is kept: the loop advances with moveToNext instead of breaking after
      // the first row.
      while (!cursor.isAfterLast()) {
        int id  = cursor.getInt(cursor.getColumnIndex("ID"));
        cycle_id = cursor.getInt(cursor.getColumnIndex("CYCLE_ID"));
        int rawdata_id  = cursor.getInt(cursor.getColumnIndex("RAWDATA_ID"));
        int rawdata_data_no = cursor.getInt(cursor.getColumnIndex("RAWDATA_DATA_NO"));
        long rawdata_time = DateUtil.parseTimestampSafe(cursor.getString(cursor.getColumnIndex("RAWDATA_TIME")));
        int refbgdata_id  = cursor.getInt(cursor.getColumnIndex("REFBGDATA_ID"));
        long refbgdata_time = DateUtil.parseTimestampSafe(cursor.getString(cursor.getColumnIndex("REFBGDATA_TIME")));
        float operating_current = cursor.getFloat(cursor.getColumnIndex("OPERATING_CURRENT"));
        float blank_current = cursor.getFloat(cursor.getColumnIndex("BLANK_CURRENT"));
        float temperature = cursor.getFloat(cursor.getColumnIndex("TEMPERATURE"));
        float sg_noise_remove = cursor.getFloat(cursor.getColumnIndex("SG_NOISE_REMOVE"));
        float user_bg= cursor.getFloat(cursor.getColumnIndex("USER_BG"));
        int index_of_bg = cursor.getInt(cursor.getColumnIndex("INDEX_OF_BG"));
        float tem_glu = cursor.getFloat(cursor.getColumnIndex("TEM_GLU"));
        int sensor_state = cursor.getInt(cursor.getColumnIndex("SENSOR_STATE"));
        float k0 = cursor.getFloat(cursor.getColumnIndex("K0"));
        float tb_delta = cursor.getFloat(cursor.getColumnIndex("TB_DELTA"));
        float iw_temp = cursor.getFloat(cursor.getColumnIndex("IW_TEMP"));
        float ib_temp = cursor.getFloat(cursor.getColumnIndex("IB_TEMP"));
        float temp_0 = cursor.getFloat(cursor.getColumnIndex("TEMP_0"));
        float iw_temp_last = cursor.getFloat(cursor.getColumnIndex("IW_TEMP_LAST"));
        float ib_temp_last = cursor.getFloat(cursor.getColumnIndex("IB_TEMP_LAST"));
        float iw_delta_last = cursor.getFloat(cursor.getColumnIndex("IW_DELTA_LAST"));
        float ib_delta_last = cursor.getFloat(cursor.getColumnIndex("IB_DELTA_LAST"));
        float ib_iir = cursor.getFloat(cursor.getColumnIndex("IB_IIR"));
        float b = cursor.getFloat(cursor.getColumnIndex("B"));
        float iw_bi = cursor.getFloat(cursor.getColumnIndex("IW_BI"));
        float k1 = cursor.getFloat(cursor.getColumnIndex("K1"));
        float k = cursor.getFloat(cursor.getColumnIndex("K"));
        float iw_iir = cursor.getFloat(cursor.getColumnIndex("IW_IIR"));
        float iw_count = cursor.getFloat(cursor.getColumnIndex("IW_COUNT"));
        float sg_t = cursor.getFloat(cursor.getColumnIndex("SG_T"));
        float sg_noise_remove_t_minus_one = cursor.getFloat(cursor.getColumnIndex("SG_NOISE_REMOVE_T_MINUS_ONE"));
        float sg_t_minus_one = cursor.getFloat(cursor.getColumnIndex("SG_T_MINUS_ONE"));
        float iw_delta = cursor.getFloat(cursor.getColumnIndex("IW_DELTA"));
        float ib_delta = cursor.getFloat(cursor.getColumnIndex("IB_DELTA"));
        float ib_iir_3 = cursor.getFloat(cursor.getColumnIndex("IB_IIR_3"));
        float ib_averager = cursor.getFloat(cursor.getColumnIndex("IB_AVERAGER"));
        float k2 = cursor.getFloat(cursor.getColumnIndex("K2"));

        CalDataRecord calDataRecord = new CalDataRecord(id, cycle_id, rawdata_id, rawdata_data_no, rawdata_time,
            refbgdata_id, refbgdata_time, operating_current, blank_current, temperature, sg_noise_remove,
            user_bg, index_of_bg, tem_glu, sensor_state, k0, tb_delta, iw_temp, ib_temp, temp_0,
            iw_temp_last, ib_temp_last, iw_delta_last, ib_delta_last, ib_iir, b, iw_bi,
            k1, k, iw_iir, iw_count, sg_t, sg_noise_remove_t_minus_one, sg_t_minus_one, iw_delta, ib_delta,
            ib_iir_3, ib_averager, k2);

        listData.add(calDataRecord);
        cursor.moveToNext();
      }

      cursor.close();
    } catch (Exception e) {
    }

    db.endTransaction();
    dbHelper.close();

    return listData;
  }

  /**
   * Returns the device registered under the address, or null. Apostrophes are doubled so the
   * address fits inside the quoted SQL literal: a'b becomes 'a''b'. MACADDRESS is UNIQUE, so at
   * most one row matches. startCycle calls this before taking its own handle.
   */
  public DeviceRecord getDevice(String deviceAddress) {
    DeviceRecord deviceRecord = null;

    // deviceAddress 를 가진 device 가 있는지 검색
    SQLiteDatabase db = dbHelper.getReadableDatabase();

    db.beginTransaction();
    try {
      Cursor cursor;
      String selection;
      String groupby;
      String having;
      String orderby;
      selection = "MACADDRESS = '" + deviceAddress.replace("'", "''") + "'";
      groupby = null;
      having = null;
      orderby = null;

      cursor = db.query("TBL_DEVICE",                    // The table to query
          null,                                          // The array of columns to return (pass null to get all)
          selection,                                     // The columns for the WHERE clause
          null,                                          // The values for the WHERE clause
          groupby,                                       // don't group the rows
          having,                                        // don't filter by row groups
          orderby);                                      // The sort order

      if (cursor != null) cursor.moveToFirst();

      while (!cursor.isAfterLast()) {
        int id  = cursor.getInt(cursor.getColumnIndex("ID"));
        // Uses the argument, which equals the stored MACADDRESS by the WHERE clause.
        String address  = deviceAddress;
        String serialNumber = cursor.getString(cursor.getColumnIndex("SERIALNUMBER"));
        long lastConnectedTime = DateUtil.parseTimestampSafe(cursor.getString(cursor.getColumnIndex("LAST_CONNECTED_TIME")));
        String strMemo  = cursor.getString(cursor.getColumnIndex("MEMO"));

        deviceRecord = new DeviceRecord(id, address, serialNumber, lastConnectedTime, strMemo);

        break;
      }

      cursor.close();
    } catch (Exception e) {
    }

    db.endTransaction();
    dbHelper.close();
    return deviceRecord;
  }

  /**
   * Finds the newest still-open cycle for an address: START_TIME non-empty, END_TIME empty, latest
   * START_TIME first. Many other public methods call it first. Because it closes the shared helper
   * on return, those callers take their own handle only afterwards.
   */
  public CycleRecord getOpenCycle(String deviceAddress) {

    CycleRecord cycleRecord = null;

    // deviceAddress 의 닫히지 않은 Cycle 중 가장 최근에 시작한 것을 검색
    SQLiteDatabase db = dbHelper.getReadableDatabase();

    db.beginTransaction();
    try
    {
      Cursor cursor;
      String selection;
      String groupby;
      String having;
      String orderby;
      // The address is quoted with doubled apostrophes, the same way as in getDevice.
      selection = "DEVICE_MACADDRESS = '" + deviceAddress.replace("'", "''") + "'";
      selection += " AND ";
      selection += "START_TIME <> ''";
      selection += " AND ";
      selection += "END_TIME = ''";
      groupby = new String("");
      having = new String("");
      orderby = new String("START_TIME DESC");

      cursor = db.query("TBL_CYCLE",                      // The table to query
          null,                                           // The array of columns to return (pass null to get all)
          selection,                                      // The columns for the WHERE clause
          null,                                           // The values for the WHERE clause
          groupby,                                        // don't group the rows
          having,                                         // don't filter by row groups
          groupby + orderby);                             // The sort order

      if( cursor != null ) cursor.moveToFirst();

      while( !cursor.isAfterLast() ) {
        int id  = cursor.getInt(cursor.getColumnIndex("ID"));
        int deviceID  = cursor.getInt(cursor.getColumnIndex("DEVICE_ID"));
        String strDeviceAddress  = cursor.getString(cursor.getColumnIndex("DEVICE_MACADDRESS"));
        long startTime  = DateUtil.parseTimestampSafe(cursor.getString(cursor.getColumnIndex("START_TIME")));

        String strEndTime = cursor.getString(cursor.getColumnIndex("END_TIME"));

        long endTime;
        // Only a 17-character string is parsed as an end time; anything else, including the empty
        // END_TIME the WHERE clause requires, gives 0. Every record returned here therefore has
        // end time 0, and startCycle checks for that value before closing the cycle.
        if( strEndTime != null && strEndTime.length() == 17 ) {
          endTime = DateUtil.parseTimestampSafe(strEndTime);
        } else {
          endTime = 0;
        }

        String strMemo  = cursor.getString(cursor.getColumnIndex("MEMO"));

        cycleRecord = new CycleRecord(id, deviceID, strDeviceAddress, startTime, endTime, strMemo);

        break;
      }

      cursor.close();
    } catch( Exception e ) {
    }

    db.endTransaction();
    dbHelper.close();

    return cycleRecord;

  }

  /**
   * Looks up the open cycle first, which closes the helper, then takes a handle and reads through
   * queryLatestRawData. Returns the cycle's highest-numbered reading, or null when there is no
   * open cycle, no reading, or an error.
   */
  public DataRecord getLatestRawData(String deviceAddress) {
    CycleRecord cycleRecord = getOpenCycle(deviceAddress);

    SQLiteDatabase db = dbHelper.getReadableDatabase();

    DataRecord record = null;

    db.beginTransaction();
    try {
      // Throwing jumps to the catch, so the no-cycle case shares the exit that still ends the
      // transaction and closes the helper.
      if( cycleRecord == null ) throw new Exception();

      // 가장 최신 rawdata 를 가져옴
      record = queryLatestRawData(db, cycleRecord.getId());

    } catch( Exception e ) {
    }

    db.endTransaction();
    dbHelper.close();
    return record;
  }

  /**
   * Returns the lowest-numbered reading of the open cycle, or null. addRawData uses it to tell
   * whether a reading numbered 0 repeats the current cycle's first reading.
   */
  public DataRecord getFirstRawData(String deviceAddress) {
    CycleRecord cycleRecord = getOpenCycle(deviceAddress);

    SQLiteDatabase db = dbHelper.getReadableDatabase();

    DataRecord record = null;

    db.beginTransaction();
    try {
      if( cycleRecord == null ) throw new Exception();

      // 가장 처음 rawdata 를 가져옴
      record = queryFirstRawData(db, cycleRecord.getId());

    } catch( Exception e ) {
    }

    db.endTransaction();
    dbHelper.close();
    return record;
  }

  /**
   * Returns, in ascending DATA_NO order, the open cycle's raw readings that come after the newest
   * calculation row. Without any calculation row, the window starts below 0, so the whole open
   * cycle is returned. Example: newest calculation at data number 12 in cycle 5 gives readings 13,
   * 14 and so on of cycle 5. No calculation and open cycle 6 gives all of cycle 6 from number 0.
   * No open cycle gives an empty list.
   */
  public ArrayList<DataRecord> getRawDataAfterCal(String strMAC) {
    ArrayList<DataRecord> listDataRecord = new ArrayList<DataRecord>();

    int cycle_id=-1;  // Rawdata 를 선택할 cycle 의 id
    int data_no=-1;   // Rawdata 의 조회 시작 위치

    // 가장 최신 Cycle 의 CalData 검색
    CalDataRecord calDataRecord = getLatestCalData(strMAC);
    if( calDataRecord != null ) {
      // 가장 최신 calData 가 있다면 그에 해당하는 cycle_id 와 data_no 를 가져옴
      cycle_id = calDataRecord.getCycleId();
      data_no = calDataRecord.getRawDataNo();
    } else {
      // calData 가 존재하지 않는 경우 해당 device 의 가장 최신 cycle_id 를 가져옴
      CycleRecord cycleRecord = getOpenCycle(strMAC);
      if( cycleRecord != null ) {
        cycle_id = cycleRecord.getId();
        data_no = -1;
      }
    }

    // 검색 해야 할 cycle 정보가 없다면 빈 ArrayList 를 반환
    if( cycle_id != -1 ) {

      SQLiteDatabase db = dbHelper.getReadableDatabase();

      db.beginTransaction();
      try {
        Cursor cursor;
        String selection;
        String groupby;
        String having;
        String orderby;
        selection = new String("CYCLE_ID = " + cycle_id);
        selection += " AND ";
        // The comparison is strictly greater, so the reading that was already calculated is left
        // out. With data_no -1, reading 0 is included.
        selection += "DATA_NO > " + data_no;
        groupby = new String("");
        having = new String("");
        orderby = new String("DATA_NO ASC");

        cursor = db.query("TBL_RAWDATA",                  // The table to query
            null,                                         // The array of columns to return (pass null to get all)
            selection,                                    // The columns for the WHERE clause
            null,                                         // The values for the WHERE clause
            groupby,                                      // don't group the rows
            having,                                       // don't filter by row groups
            groupby + orderby);                           // The sort order

        if( cursor != null ) cursor.moveToFirst();

        while( !cursor.isAfterLast() ) {
          int id                = cursor.getInt(cursor.getColumnIndex("ID"));
          String deviceMAC      = cursor.getString(cursor.getColumnIndex("DEVICE_MACADDRESS"));
          int dataNo            = cursor.getInt(cursor.getColumnIndex("DATA_NO"));
          long timestamp        = DateUtil.parseTimestampSafe(cursor.getString(cursor.getColumnIndex("TIME")));
          float workingCurrent  = cursor.getFloat(cursor.getColumnIndex("WORKING_CURRENT"));
          float blankCurrent    = cursor.getFloat(cursor.getColumnIndex("BLANK_CURRENT"));
          float blankTemperature= cursor.getFloat(cursor.getColumnIndex("TEMPERATURE"));
          int battery           = cursor.getInt(cursor.getColumnIndex("BATTERY"));
          String memo           = cursor.getString(cursor.getColumnIndex("MEMO"));
          // The cycle id comes from the local variable; the WHERE clause makes it equal the row's
          // CYCLE_ID.
          DataRecord rec = new DataRecord(id, cycle_id, deviceMAC, dataNo, timestamp, workingCurrent, blankCurrent, blankTemperature, battery, memo);

          listDataRecord.add(rec);

          cursor.moveToNext();
        }

        cursor.close();
      } catch( Exception e ) {
      }

      db.endTransaction();
      dbHelper.close();
    }

    return listDataRecord;
  }

  /**
   * Returns the newest reference BG whose TIME is at or before the formatted timestamp, taking the
   * first row of a descending TIME sort. Returns null when no entry qualifies or the query fails.
   * Unlike most readers, it is not tied to a device or cycle.
   */
  public BgRecord getRefBgAt(long timestamp) {
    String strTimestamp = DateUtil.formatTimestamp(timestamp);

    SQLiteDatabase db = dbHelper.getReadableDatabase();

    db.beginTransaction();

    BgRecord record = null;
    try {
      Cursor cursor;
      String selection;
      String groupby;
      String having;
      String orderby;
      selection = new String("TIME <= " + strTimestamp);
      groupby = new String("");
      having = new String("");
      orderby = new String("TIME DESC");

      cursor = db.query("TBL_REFBGDATA",                // The table to query
          null,                                         // The array of columns to return (pass null to get all)
          selection,                                    // The columns for the WHERE clause
          null,                                         // The values for the WHERE clause
          groupby,                                      // don't group the rows
          having,
          groupby + orderby);

      if( cursor != null ) cursor.moveToFirst();

      // Only the first row is read, then the loop breaks.
      while( !cursor.isAfterLast() ) {
        int id      = cursor.getInt(cursor.getColumnIndex("ID"));
        float bg    = cursor.getFloat(cursor.getColumnIndex("BG"));
        long time   = DateUtil.parseTimestampSafe(cursor.getString(cursor.getColumnIndex("TIME")));
        String memo = cursor.getString(cursor.getColumnIndex("MEMO"));
        record = new BgRecord(id, bg, time, memo);
        break;
      }

      cursor.close();
    } catch( Exception e ) {
    }

    db.endTransaction();
    dbHelper.close();

    return record;
  }

  /**
   * Inserts one calculation row that links the raw reading, the reference BG it used, and every
   * CalParams value. Any null argument returns false without opening the database. Returns true
   * only when insert produced a row id. A newly saved row with the newest raw time becomes what
   * getLatestCalData returns, which moves the window of getRawDataAfterCal forward.
   */
  public boolean saveCalData(DataRecord rawData, BgRecord BgData, CalParams calParams) {
    boolean result = false;

    if( rawData == null
        || BgData == null
        || calParams == null ) return result;

    SQLiteDatabase db = dbHelper.getReadableDatabase();

    ContentValues values = null;

    db.beginTransaction();

    try {
      values = new ContentValues();
      // The cycle id comes from the raw reading, so the row lands in the cycle that reading
      // belongs to. The CalData getters filter on exactly that column.
      values.put("CYCLE_ID", rawData.getCycleId());
      values.put("RAWDATA_ID", rawData.getId());
      values.put("RAWDATA_DATA_NO", rawData.getDataNo());
      // Times are written with DateUtil.formatTimestamp, and the readers reverse them with
      // parseTimestampSafe, so both sides must keep the same format.
      values.put("RAWDATA_TIME", DateUtil.formatTimestamp(rawData.getTime()));
      values.put("REFBGDATA_ID", BgData.getId());
      values.put("REFBGDATA_TIME", DateUtil.formatTimestamp(BgData.getTime()));
      // Column names differ from the CalParams field names. This mapping is the one the readers
      // and queries rely on; for example, SG_NOISE_REMOVE carries result and is what
      // getRefBgCounts tests for > 0.
      values.put("OPERATING_CURRENT", calParams.firstSignal);
      values.put("BLANK_CURRENT", calParams.secondSignal);
      values.put("TEMPERATURE", calParams.referenceValue);
      values.put("SG_NOISE_REMOVE", calParams.result);
      values.put("USER_BG", calParams.scale);
      values.put("INDEX_OF_BG", calParams.mode);
      values.put("TEM_GLU", calParams.rawResult);
      values.put("SENSOR_STATE", calParams.step);
      values.put("K0", calParams.baseWeight);
      values.put("TB_DELTA", calParams.trend);
      values.put("IW_TEMP", calParams.correctedFirst);
      values.put("IB_TEMP", calParams.correctedSecond);
      values.put("TEMP_0", calParams.baselineReference);
      values.put("IW_TEMP_LAST", calParams.lastCorrectedFirst);
      values.put("IB_TEMP_LAST", calParams.lastCorrectedSecond);
      values.put("IW_DELTA_LAST", calParams.lastLimitedFirst);
      values.put("IB_DELTA_LAST", calParams.lastLimitedSecond);
      values.put("IB_IIR", calParams.smoothedSecond);
      values.put("B", calParams.initialOffset);
      values.put("IW_BI", calParams.decayedOffset);
      values.put("K1", calParams.referenceWeight);
      values.put("K", calParams.weight);
      values.put("IW_IIR", calParams.smoothedFirst);
      values.put("IW_COUNT", calParams.netSignal);
      values.put("SG_T", calParams.limitedResult);
      values.put("SG_NOISE_REMOVE_T_MINUS_ONE", calParams.smoothedResult);
      values.put("SG_T_MINUS_ONE", calParams.lastLimitedResult);
      values.put("IW_DELTA", calParams.limitedFirst);
      values.put("IB_DELTA", calParams.limitedSecond);
      values.put("IB_IIR_3", calParams.recentAverage);
      values.put("IB_AVERAGER", calParams.historyAverage);
      values.put("K2", calParams.previousWeight);

      // SQLiteDatabase.insert returns -1 when the row cannot be inserted, which leaves result
      // false.
      if( db.insert("TBL_CALDATA", null, values) != -1 ) {
        result = true;
      }
      db.setTransactionSuccessful();
    } catch( Exception e ) {
    }

    db.endTransaction();
    dbHelper.close();

    return result;
  }

  /**
   * Registers an address with its serial number and the current time as its last connection.
   * MACADDRESS is UNIQUE, so adding the same address a second time makes insert return -1. The
   * method then returns false, and the transaction ends without being marked successful.
   */
  public boolean addDevice(String deviceAddress, String serialNumber) {
    SQLiteDatabase db = dbHelper.getReadableDatabase();

    ContentValues values = null;

    db.beginTransaction();

    boolean result = false;

    try {
      values = new ContentValues();
      values.put("MACADDRESS", deviceAddress);
      values.put("SERIALNUMBER", serialNumber);
      values.put("LAST_CONNECTED_TIME", DateUtil.formatTimestamp(System.currentTimeMillis()));

      long rowID = db.insert("TBL_DEVICE", null, values);

      if( rowID != -1 ) {
        result = true;

        // Marked successful only after a row id came back, so a failed insert commits nothing.
        db.setTransactionSuccessful();
      } else {
        result = false;
      }
    } catch( Exception e ) {
    }

    db.endTransaction();
    dbHelper.close();

    return result;
  }

  /**
   * Stores one reading under the device's open cycle, creating or replacing the cycle when needed.
   * With no open cycle, a new one is started; that requires the device to be registered, since
   * startCycle looks it up. A reading numbered 0 is checked against the cycle's first reading, and
   * when matches reports false, the current cycle is closed and a new one opened. Returns false
   * when no cycle can be obtained, and otherwise reports whether the insert produced a row.
   */
  public boolean addRawData(String deviceAddress, StatusPacket status) {
    // 가장 최근의 Cycle 정보를 가져옴
    CycleRecord cycleRecord = getOpenCycle(deviceAddress);

    // 열린 Cycle 이 없는 경우 새로운 Cycle 을 만듬
    if( cycleRecord == null ) {
      // Passing -1 for both times lets startCycle choose the defaults: the start time is taken
      // from the current clock.
      if( startCycle(deviceAddress, -1, -1) == false ) return false;

      // Looked up again because startCycle returns only a flag, not the new cycle row.
      cycleRecord = getOpenCycle(deviceAddress);
      if( cycleRecord == null ) return false;
    }

    // 만약 rawdata 의 번호가 0 인 경우 현재 Cycle 의 첫 rawdata 와 비교하여
    // 일치하지 않을때만 새 Cycle 을 생성해 준다
    if( status.getDataNo() == 0 ) {
      // Called before this method takes its own handle, because getFirstRawData closes the helper.
      DataRecord record = getFirstRawData(deviceAddress);
      // A null record means the current cycle has no readings yet, so a reading numbered 0 simply
      // goes into it.
      if( record != null
          && record.matches(status) == false ) {

        // 새로운 cycle 생성
        if( startCycle(deviceAddress, -1, -1) == false ) return false;

        // 새로 생성한 cycle 의 정보를 다시 구함
        cycleRecord = getOpenCycle(deviceAddress);
        if( cycleRecord == null ) return false;
      }
    }

    // Opened only after all the nested public calls above, each of which closes the helper when
    // done.
    SQLiteDatabase db = dbHelper.getReadableDatabase();
    ContentValues values = null;
    db.beginTransaction();
    boolean result = false;

    try {
      // 센서 데이터를 Raw Data Table 에 저장
      values = new ContentValues();
      // The cycle id from the possibly renewed cycleRecord, so a reading that just triggered a new
      // cycle is stored in that new cycle.
      values.put("CYCLE_ID", cycleRecord.getId());
      values.put("DEVICE_MACADDRESS", deviceAddress);
      values.put("DATA_NO", status.getDataNo());
      values.put("TIME", DateUtil.formatTimestamp(status.getTimestamp()));
      values.put("WORKING_CURRENT", status.getWorkingCurrent());
      values.put("BLANK_CURRENT", status.getBlankCurrent());
      values.put("TEMPERATURE", status.getTemperature());
      values.put("BATTERY", status.getBattery());

      long rowId = db.insert("TBL_RAWDATA", null, values);
      result = (rowId != -1) ? true : false;

      db.setTransactionSuccessful();
    } catch( Exception e ) {
    }

    db.endTransaction();
    dbHelper.close();

    return result;
  }

  /**
   * Stores a reference BG value with its formatted time. getRefBgAt later selects these rows by
   * time, and saveCalData records the chosen row's id and time.
   */
  public boolean addRefBg(long timestamp, float bg) {
    SQLiteDatabase db = dbHelper.getReadableDatabase();
    ContentValues values = null;
    db.beginTransaction();
    boolean result = false;

    try {
      values = new ContentValues();
      values.put("BG", bg);
      values.put("TIME", DateUtil.formatTimestamp(timestamp));

      long rowId = db.insert("TBL_REFBGDATA", null, values);
      result = (rowId != -1) ? true : false;

      db.setTransactionSuccessful();
    } catch( Exception e ) {
    }

    db.endTransaction();
    dbHelper.close();

    return result;
  }

  /**
   * Closes the device's open cycle, if there is one, and inserts a new open cycle. Both steps run
   * in one transaction, so a failed close leaves no new cycle. The argument order is end time for
   * the old cycle, then start time for the new one, and -1 in either picks a default. Returns
   * false if the device is not registered.
   */
  public boolean startCycle(String deviceAddress, long endTime, long startTime) {
    // Both lookups run before the handle below is taken, since each closes the shared helper.
    DeviceRecord deviceRecord = getDevice(deviceAddress);
    if( deviceRecord == null ) return false;

    // open 되어 있는 CycleRecord 를 검색
    CycleRecord oldCycleRecord = getOpenCycle(deviceAddress);

    SQLiteDatabase db = dbHelper.getReadableDatabase();
    db.beginTransaction();
    boolean result = false;

    try {
      // open CycleRecord 가 있다면 먼저 닫아 줌
      if( oldCycleRecord != null ) {

        // open cycle 의 테이블 EndTime 정보가 0 이면, 즉 닫혀 있지 않다면
        if( oldCycleRecord.getEndTime() == 0 ) {
          long updatedEndTime;

          // 인자로 전달된 endtime 이 -1 (Default값)이면 가장 최근의 Rawdata의 값을 가져다 씀
          if( endTime == -1 ) {
            // Uses the same db and transaction; unlike the public getters, queryLatestRawData does
            // not close the helper.
            DataRecord record = queryLatestRawData(db, oldCycleRecord.getId());
            // A cycle started at t0 with no readings gets END_TIME t0. Otherwise it gets the time
            // of its highest-numbered reading.
            if( record == null ) {
              // 기존 오픈되어 있는 cycle 에 데이터가 없는 경우
              // cycle 의 시작 시간을 기준으로 Cycle EndTime 을 설정해 준다.
              updatedEndTime = oldCycleRecord.getStartTime();
            } else {
              updatedEndTime = record.getTime();
            }
          } else {
            updatedEndTime = endTime;
          }

          ContentValues updatedValues = new ContentValues();
          updatedValues.put("END_TIME", DateUtil.formatTimestamp(updatedEndTime));

          // A zero-row update throws, so the insert is skipped. Without setTransactionSuccessful,
          // the transaction is rolled back.
          if( db.update("TBL_CYCLE", updatedValues,
              "ID = " + oldCycleRecord.getId(), null) <= 0 ) {
            // 만약 Update가 제대로 수행되지 않은 경우 Exception 발생 Cycle을 생성하지 않음
            throw new Exception();
          }
        }
      }

      // 인자로 전달 받은 시작 시간의 값이 -1이면 현재 시간을 넣음
      long updatedStartTime;
      // -1 means now. Any other value is used as given, in the same milliseconds that
      // DateUtil.formatTimestamp receives elsewhere.
      if( startTime == -1 ) {
        updatedStartTime = System.currentTimeMillis();
      } else {
        updatedStartTime = startTime;
      }

      // 새로운 CycleRecord 를 생성
      ContentValues values = new ContentValues();
      values.put("DEVICE_ID", deviceRecord.getId());
      values.put("DEVICE_MACADDRESS", deviceAddress);
      values.put("START_TIME", DateUtil.formatTimestamp(updatedStartTime));

      long rowId = db.insert("TBL_CYCLE", null, values);
      // Only a successful insert commits. A failed insert also rolls back the end time just
      // written to the old cycle.
      if( rowId != -1 ) {
        result = true;
        db.setTransactionSuccessful();
      }
    } catch( Exception e ) {
    }

    db.endTransaction();
    dbHelper.close();

    return result;
  }

  /**
   * Stamps the current time as LAST_CONNECTED_TIME on the device row matching the address. The
   * address is quoted the same way as in getDevice.
   */
  public boolean updateDeviceConnected(String deviceAddress) {
    SQLiteDatabase db = dbHelper.getReadableDatabase();
    db.beginTransaction();
    boolean result = false;

    try {
      // last_connected_time 을 갱신함

      ContentValues values = new ContentValues();
      values.put("LAST_CONNECTED_TIME", DateUtil.formatTimestamp(System.currentTimeMillis()));

      if( db.update("TBL_DEVICE", values, "MACADDRESS = '" + deviceAddress.replace("'", "''") + "'", null) != -1 ) {
        result = true;
        db.setTransactionSuccessful();
      }
    } catch( Exception e ) {
    }

    db.endTransaction();
    dbHelper.close();

    return result;
  }

  /**
   * Replaces the serial number and refreshes the connection time in a single update on the device
   * row matching the address. The address is quoted the same way as in getDevice.
   */
  public boolean updateDeviceSerial(String deviceAddress, String serialNumber) {
    SQLiteDatabase db = dbHelper.getReadableDatabase();
    db.beginTransaction();
    boolean result = false;

    try {
      // serialnumber 와 last_connected_time 을 갱신함

      ContentValues values = new ContentValues();
      values.put("SERIALNUMBER", serialNumber);
      values.put("LAST_CONNECTED_TIME", DateUtil.formatTimestamp(System.currentTimeMillis()));

      if( db.update("TBL_DEVICE", values, "MACADDRESS = '" + deviceAddress.replace("'", "''") + "'", null) != -1 ) {
        result = true;
        db.setTransactionSuccessful();
      }
    } catch( Exception e ) {
    }

    db.endTransaction();
    dbHelper.close();

    return result;
  }
}
