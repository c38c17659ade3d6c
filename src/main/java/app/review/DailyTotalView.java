/*
 * Shows a list of daily total records for the saved device address, each decoded from an encrypted
 * history row, under a header row built from the totals passed in with the screen data, and can
 * export the same data to an .xls file shared through a chooser. onShow takes the DailyTotalArgs
 * and sets the base calendar, then onShown schedules refreshData, which queries the table,
 * installs the cursor adapter and rebuilds the header row. Each bound row decrypts its rawdata to
 * hex, reads date bytes and two amounts, and shifts the time by offsetHours. A floating section
 * label follows the month of the top visible row, and the screen leaves through closeWhenReady,
 * which retries removal until the host accepts it.
 */
package app.review;

import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CursorAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.lormenix.anydana.BaseActivity;
import com.lormenix.anydana.BaseScreen;
import com.lormenix.anydana.chain.R;
import com.lormenix.danar.util.BleCommendUtil;
import com.lormenix.danar.util.PumpManager;

import app.screen.ScreenNavigator;
import app.screen.TitleBarScreen;
import app.storage.HistoryDbAdapter;
import app.theme.BackgroundTask;
import app.theme.CryptoHelper;
import app.theme.DateUtil;
import app.theme.GlucoseUtils;
import app.theme.SpeechPlayer;
import app.theme.ThemeColors;

import device.protocol.TripleValueMessage;

import util.FileUtils;
import util.Logger;
import util.PrefsHelper;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Fields are filled in stages: views in the constructor, args and calendar in onShow, and adapter,
 * header and dbHelper in refreshData. The scroll listener, the adapter and the export read args,
 * calendar and adapter, so they rely on that order.
 */
public class DailyTotalView
  extends TitleBarScreen implements View.OnClickListener {
  /**
   * Pads day numbers to two digits, so day 5 shows as "05".
   */
  private static final DecimalFormat TWO_DIGIT_FORMAT =
    new DecimalFormat("00");
  /**
   * Applied after Math.floor(x * 0.1) * 0.1, which keeps one decimal of x / 100 and drops the
   * rest: 1234 gives 123.4, floored to 123, times 0.1 prints "12.3".
   */
  private static final DecimalFormat ONE_DECIMAL_FORMAT =
    new DecimalFormat("0.0");
  /**
   * Owner of the screen stack; closeWhenReady asks it to remove the visible view.
   */
  private ScreenNavigator host;

  private LinearLayout topRow;
  /**
   * Floating month label over the list, kept current by scrollListener.
   */
  private View sectionView;
  private TextView sectionText;
  private ListView listView;
  /**
   * Header row now attached to listView, kept so refreshData can remove it before adding a new
   * one; without that each refresh would stack another header.
   */
  private View headerView = null;
  /**
   * Created in refreshData and null until then; the scroll listener and the export survive that
   * case only through their catch blocks.
   */
  private DailyTotalAdapter adapter = null;

  /**
   * Opened in refreshData and closed in createTransitionWithSpec when the screen transitions away.
   */
  private SQLiteOpenHelper dbHelper = null;
  /**
   * Base date of the screen: the header row shows its day, and the section label shows its month
   * while the header is at the top.
   */
  private Calendar calendar;

  /**
   * Taken from the screen data in onShow; null there means no data and closes the screen.
   */
  private DailyTotalArgs args;

  private boolean closePending = false;

  /**
   * Theme name last painted, so applyTheme repaints only on a change; null forces the first paint.
   */
  private String lastTheme = null;

  /**
   * Inflates the layout, wires both title buttons to onClick and sets up the list. The root view
   * gets a click listener with sound off, so taps on blank areas reach onClick, whose id checks
   * ignore them.
   */
  public DailyTotalView(BaseActivity activity, ScreenNavigator host) {
    super(activity);

    this.host = host;

    View root = View.inflate(activity, R.layout.layout_review_dailytotal, null);
    addView(root, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
      FrameLayout.LayoutParams.MATCH_PARENT));
    View rootView = root.findViewById(R.id.lay_rootview);
    rootView.setSoundEffectsEnabled(false);
    rootView.setOnClickListener(this);

    // The title text depends on whether the pump manager reports a synced state.
    if (PumpManager.getInstance(context).isSynced()) {
      setTitle(this.activity.getString(R.string.easy_history_menu_total) +
        this.activity.getString(R.string.easy_confirm_menu_history));
    } else {
      setTitle(R.string.str_055);
    }
    setTitleLeftBtnImage(R.drawable.btn_back);
    setOnTitleLeftBtnClick(this);

    setTitleRightBtnImage(R.drawable.icon_export);
    setOnTitleRightBtnClick(this);

    topRow = (LinearLayout) rootView.findViewById(R.id.lay_toprow);
    sectionView = findViewById(R.id.lay_section);
    sectionText = (TextView) rootView.findViewById(R.id.txt_section);
    listView = (ListView) rootView.findViewById(R.id.listview);
    listView.setOnScrollListener(scrollListener);
    // Dividers and fading edges are removed so rows sit flush against each other.
    listView.setDividerHeight(0);
    listView.setDivider(null);
    listView.setFadingEdgeLength(0);
    // 0xffffff has zero alpha, so the selector is transparent and pressed rows show no highlight.
    listView.setSelector(new ColorDrawable(0xffffff));
    // Shown in place of the list when the adapter reports no rows.
    listView.setEmptyView(findViewById(R.id.lay_nodata));

  }

  /**
   * Keeps the floating label in step with the top visible row: the header row maps to the base
   * calendar's month, any other row to the month of its cursor row's datetime column. The label
   * text is compared first, so setText and the visibility change run only when the month changes.
   */
  private AbsListView.OnScrollListener scrollListener =
    new AbsListView.OnScrollListener() {

      @Override
      public void onScroll(AbsListView view, int firstVisibleItem,
                           int visibleItemCount, int totalItemCount) {
        // Any failure, such as a null adapter before refreshData has run or a datetime value that
        // cannot be parsed, is printed and leaves the label as it was for that scroll event.
        try {
          String dateString;
          if (firstVisibleItem == 0) {
            dateString = DateUtil.formatMonthYear(calendar.getTime());
            if (sectionText.getText().toString().equals(dateString))
              return;
            sectionText.setText(dateString);
            sectionView.setVisibility(VISIBLE);
          } else {
            Cursor cursor = adapter.getCursor();
            // List position 0 is the header, so list position n is cursor row n - 1.
            if (!cursor.moveToPosition(firstVisibleItem - 1))
              return;

            // Get date string
            String timeString = cursor.getString(
              cursor.getColumnIndex("datetime"));
            // The datetime column is parsed into epoch millis here, while the rows themselves take
            // their date from the decrypted rawdata.
            long time = DateUtil.parseTimestamp(timeString);
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(time);
            dateString = DateUtil.formatMonthYear(cal.getTime());
            if (sectionText.getText().toString().equals(dateString))
              return;

            // Update section view
            sectionText.setText(dateString);
            sectionView.setVisibility(VISIBLE);
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }

      @Override
      public void onScrollStateChanged(AbsListView view, int scrollState) {
      }
    };

  ////////////////////////////////////////////////////////////////////////////////////////////////
  // Leave screen
  ////////////////////////////////////////////////////////////////////////////////////////////////
  private void closeWhenReady() {
    // Guards against several back or close requests queuing more than one removal loop. The flag
    // is cleared again only in onShow.
    if (closePending)
      return;
    closePending = true;

    // Runs on this view's message queue. removeVisibleView returning false means the host did not
    // remove the screen yet, so the same Runnable posts itself again every 100 ms until it returns
    // true.
    post(new Runnable() {
      @Override
      public void run() {
        if (host.removeVisibleView() == false) {
          DailyTotalView.this.postDelayed(this, 100);
        }
      }
    });
  }

  ////////////////////////////////////////////////////////////////////////////////////////////////
  // Export to xls
  ////////////////////////////////////////////////////////////////////////////////////////////////
  private void exportToExcel() {
    // onPreExecute shows a message without timeout and gathers rows, doInBackground writes the
    // workbook and returns a content URI or null on any error, and onPostExecute hides the message
    // and opens a share chooser unless the URI is null.
    new BackgroundTask<Void, Uri>() {
      // Encrypted rawdata strings, one per record in the adapter's order. It stays null if reading
      // fails, which makes doInBackground throw, catch and return null.
      private String[] rawRows;

      @Override
      protected void onPreExecute() {
        activity.showMessageNoTimeout(activity.getString(R.string.review_export_ing), null);

        // Rows are read here on the UI thread so the list keeps sole use of its cursor.
        try {
          rawRows = HistoryDbAdapter.readRawRows(adapter);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }

      @Override
      protected Uri doInBackground(Void v) {
        try {
          // HSSFWorkbook writes the binary .xls format, which matches the file extension used
          // below.
          Workbook exporter = new HSSFWorkbook();
          Sheet workbook = exporter.createSheet();
          Row row;

          // Write title
          row = workbook.createRow(0);
          row.createCell(0).setCellValue("Date");
          row.createCell(1).setCellValue("Amount(Basal/Total)");

          // Write base total
          String dateStr = DateUtil.formatDateDots(calendar.getTime());
          int year = calendar.get(Calendar.YEAR) % 100;
          int month = calendar.get(Calendar.MONTH) + 1;
          int day = calendar.get(Calendar.DAY_OF_MONTH);
          // getSecond is the basal figure and getFirst the total, the same pairing the list header
          // uses.
          int basal = args.settings.getSecond();
          int total = args.settings.getFirst();
          row = workbook.createRow(1);
          row.createCell(0).setCellValue(dateStr);
          // Both amounts use the screen's floor-to-tenths rule: basal 805 and total 2519 give "8.0
          // / 25.1u".
          row.createCell(1).setCellValue(ONE_DECIMAL_FORMAT.format(Math.floor(basal * 0.1d) * 0.1d) +
            " / " + ONE_DECIMAL_FORMAT.format(Math.floor(total * 0.1d) * 0.1d) + "u");

          // Write records
          String rawData;
          String dataHexText;
          byte[] data;
          int count = rawRows.length;
          for (int i = 0; i < count; i++) {
            rawData = rawRows[i];
            // A new CryptoHelper per row decrypts rawdata to a hex string, and hexToBytes turns
            // that into the record bytes.
            dataHexText = new CryptoHelper(context).decryptWithKey(rawData);
            data = GlucoseUtils.hexToBytes(dataHexText);

            // Bytes 1 to 5 are read unsigned as year since 2000, month counted from 1, day, hour
            // and minute.
            year = GlucoseUtils.toUnsignedInt(data[1]);
            month = GlucoseUtils.toUnsignedInt(data[2]);
            day = GlucoseUtils.toUnsignedInt(data[3]);
            int hour = GlucoseUtils.toUnsignedInt(data[4]);
            int minute = GlucoseUtils.toUnsignedInt(data[5]);
            // Basal amount is read from bytes 4 and 5
            int basalRate = hour * 256 + minute;
            // Big-endian 16-bit value from bytes 8 and 9: 0x01 and 0x2C give 300, which prints as
            // "3.0".
            int bolus = ((data[8] & 0xFF) << 8) + (data[9] & 0xFF);

            // getInstance starts from the current time in the default zone; set replaces year to
            // minute, and adding offsetHours can roll the record into another day, month or year.
            Calendar cal = Calendar.getInstance();
            cal.set(year + 2000, month - 1, day, hour, minute);
            cal.add(Calendar.HOUR, args.offsetHours);
            dateStr = DateUtil.formatDateDots(cal.getTime());

            row = workbook.createRow(i + 2);
            row.createCell(0).setCellValue(dateStr);
            row.createCell(1).setCellValue(
              ONE_DECIMAL_FORMAT.format(Math.floor(basalRate * 0.1d) * 0.1d) +
                " / " + ONE_DECIMAL_FORMAT.format(Math.floor(bolus * 0.1d) * 0.1d) + "u");
          }

          // Save to file
          File fileDir = new File(FileUtils.getExternalFilesPath(context), "review");
          // The millisecond timestamp keeps each export's name distinct.
          String fileName = "review_bolus_daily_total_" +
            System.currentTimeMillis() + ".xls";
          File file = new File(fileDir, fileName);

          try {
            FileUtils.deleteRecursive(fileDir);
          } catch (Exception e) {
          }
          FileUtils.createDirectory(fileDir.getAbsolutePath());
          FileUtils.createFile(fileDir, file.getAbsolutePath());

          FileOutputStream fos = new FileOutputStream(file);
          exporter.write(fos);

          fos.close();

          // Content URI for sharing
          Uri outputUri = FileProvider.getUriForFile(context, context.getPackageName(), file);
          return outputUri;
        } catch (Exception e) {
          e.printStackTrace();
          return null;
        }
      }

      @Override
      protected void onPostExecute(Uri uri) {
        activity.hideOverlay();

        if (uri == null)
          return;

        // The read and write grant flags let the app the user picks open the content URI.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("application/excel");
        intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
          Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(Intent.EXTRA_STREAM, uri);

        Intent it = Intent.createChooser(intent, context.getString(R.string.str_253));
        context.startActivity(it);
      }
    }.execute((Void) null);
  }

  ////////////////////////////////////////////////////////////////////////////////////////////////
  // Contents
  ////////////////////////////////////////////////////////////////////////////////////////////////
  public void refreshData() {
    // Rows are limited to the saved device address, to type 3 records in the encryption history
    // table whose hidden column is empty, and are sorted with the highest order_index first.
    String btAddress = PrefsHelper.getInstance(context).getStringWithDefault(
      "PREF_KEY_CONNECT_DEVICE_ADDRESS", "");

    dbHelper = new HistoryDbAdapter(context).getDbHelper();
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    Cursor cursor;
    View listItem;

    String query = "";
    String tableName = "";

    query += "hidden = ''";

    // Add bluetooth address

    query += " AND btmac = '" +
      btAddress.replace("'", "''") + "'";

    tableName = "TBL_ENCRYPTION_HISTORY";
    query += " AND type = 3";

    String orderBy = "order_index DESC";

    try {
      // Set list data
      cursor = db.query(tableName, null, query, null, null, null, orderBy);
      // A new adapter with a new cursor replaces the previous one on every call.
      adapter = new DailyTotalAdapter(context, cursor);
      listView.setAdapter(adapter);

      // Set header view
      if (calendar == null)
        calendar = Calendar.getInstance();
      String dateStr;
      int year = calendar.get(Calendar.YEAR) % 100;
      int month = calendar.get(Calendar.MONTH) + 1;
      int day = calendar.get(Calendar.DAY_OF_MONTH);
      int basal = args.settings.getSecond();
      int total = args.settings.getFirst();
      if (headerView != null)
        listView.removeHeaderView(headerView);
      listItem = View.inflate(context,
        R.layout.layout_review_dailytotal_listitem, null);

      TextView dateView = (TextView) listItem.findViewById(R.id.txt_date);
      TextView basalView = (TextView) listItem.findViewById(R.id.txt_basal);
      TextView slashView = (TextView) listItem.findViewById(R.id.txt_slash);
      TextView totalView = (TextView) listItem.findViewById(R.id.txt_total);
      TextView unitView = (TextView) listItem.findViewById(R.id.txt_unit);

      basalView.setTextColor(Color.parseColor(ThemeColors.getInstance(context).mainColor));
      totalView.setTextColor(Color.parseColor(ThemeColors.getInstance(context).mainColor));
      slashView.setTextColor(Color.parseColor(ThemeColors.getInstance(context).mainColor));
      unitView.setTextColor(Color.parseColor(ThemeColors.getInstance(context).mainColor));

      LinearLayout sectionRoot = (LinearLayout) listItem.findViewById(R.id.lay_section_root);
      // The header's section band shows the newest record's month only when it differs from the
      // base calendar's month, the same boundary rule bindView applies below each row.
      cursor = adapter.getCursor();
      // moveToPosition(0) returns false on an empty cursor, which hides the band.
      if (cursor.moveToPosition(0)) {
        // Get first date time
        TextView sectionText = (TextView) listItem.findViewById(R.id.txt_section);
        String rawData = cursor.getString(cursor.getColumnIndex("rawdata"));
        String dataHexText = new CryptoHelper(context).decryptWithKey(rawData);
        byte[] data = GlucoseUtils.hexToBytes(dataHexText);

        int recordYear = GlucoseUtils.toUnsignedInt(data[1]);
        int recordMonth = GlucoseUtils.toUnsignedInt(data[2]);
        int recordDay = GlucoseUtils.toUnsignedInt(data[3]);
        int recordHour = GlucoseUtils.toUnsignedInt(data[4]);
        int recordMinute = GlucoseUtils.toUnsignedInt(data[5]);

        Calendar cal = Calendar.getInstance();
        cal.set(recordYear + 2000, recordMonth - 1, recordDay, recordHour, recordMinute);
        // The same hour offset as the rows, so both sides of the month comparison use shifted
        // times.
        cal.add(Calendar.HOUR, args.offsetHours);

        // Set section view
        if (calendar.get(Calendar.YEAR) != cal.get(Calendar.YEAR) ||
          calendar.get(Calendar.MONTH) != cal.get(Calendar.MONTH)) {
          dateStr = DateUtil.formatMonthYear(cal.getTime());
          sectionText.setText(dateStr);
          sectionRoot.setVisibility(View.VISIBLE);
        } else
          sectionRoot.setVisibility(View.GONE);
      } else
        sectionRoot.setVisibility(View.GONE);

      // Set date
      dateView.setText(TWO_DIGIT_FORMAT.format(day));

      // Basal
      basalView.setText(ONE_DECIMAL_FORMAT.format(Math.floor(basal * 0.1d) * 0.1d));
      totalView.setText(ONE_DECIMAL_FORMAT.format(Math.floor(total * 0.1d) * 0.1d));

      listView.addHeaderView(listItem);
      headerView = listItem;
    } catch (Exception e) {
      e.printStackTrace();
      Logger.error(context, tag, e.getMessage());
      db.close();
    }
  }

  ////////////////////////////////////////////////////////////////////////////////////////////////
  // Screen lifecycle
  ////////////////////////////////////////////////////////////////////////////////////////////////
  @Override
  public void onShow() {
    // Cleared first, so that data missing or of another type never leaves an earlier showing's
    // args in place.
    args = null;
    if (data != null && data instanceof DailyTotalArgs) {
      args = (DailyTotalArgs) data;
    }

    // Set theme
    applyTheme();

    // Reset here so that a screen shown again can close again after an earlier closeWhenReady.
    closePending = false;

    if (args != null) {
      // The base calendar is the current time unless the pump-model check holds; then it is
      // args.baseTime read in UTC and moved by offsetHours. setTimeZone keeps the instant and
      // makes the fields read as UTC.
      calendar = Calendar.getInstance();
      if (BleCommendUtil.getInstance()
        .isPumpModelDanaI()) {
        calendar.setTimeInMillis(args.baseTime);
        calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
        calendar.add(Calendar.HOUR, args.offsetHours);
      }
    } else {
      // No data, move back
      closeWhenReady();
    }
  }

  @Override
  public void onShown() {
    super.onShown();

    // refreshData runs 100 ms after the screen is shown, on a Handler bound to the calling
    // thread's looper.
    new Handler().postDelayed(this::refreshData, 100L);
  }

  @Override
  public boolean onBackPressed() {
    closeWhenReady();
    // Consumes the back key; the screen leaves through closeWhenReady instead.
    return true;
  }

  ////////////////////////////////////////////////////////////////////////////////////////////////
  // OnClickListener
  ////////////////////////////////////////////////////////////////////////////////////////////////
  @Override
  public void onClick(View v) {
    // The left title button speaks the back prompt and closes, and the right one starts the
    // export; the root view's id matches neither branch, so its taps do nothing.
    int id = v.getId();
    if (id == R.id.img_titlebase_left) {
      SpeechPlayer.getInstance(context)
        .speakText(activity.getString(R.string.easy_voice_backkey));
      closeWhenReady();
    } else if (id == R.id.img_titlebase_right) {
      exportToExcel();
    }
  }

  ////////////////////////////////////////////////////////////////////////////////////////////////
  // EL Theme
  ////////////////////////////////////////////////////////////////////////////////////////////////
  @Override
  public void applyTheme() {
    super.applyTheme();

    String currentTheme = PrefsHelper.getInstance(context).getStringWithDefault(
      "PREF_KEY_THEME_NAME", "Blue");

    // Only the top row is painted here; list rows pick up the theme colour each time they are
    // bound.
    if (lastTheme == null || !lastTheme.equals(currentTheme)) {
      topRow.setBackgroundColor(Color.parseColor(ThemeColors.getInstance(context).mainColor));

      lastTheme = currentTheme;
    }
  }

  @Override
  public Animator createTransitionWithSpec(BaseScreen.TransitionSpec spec, BaseScreen other,
                                    BaseScreen.ResultCallback callback) {
    // Closes the database on leaving. A null dbHelper, when refreshData never ran, or a close
    // error is swallowed so the transition still runs.
    try {
      // Close database
      dbHelper.close();
    } catch (Exception e) {
    }

    return super.createTransitionWithSpec(spec, other, callback);
  }

  ////////////////////////////////////////////////////////////////////////////////////////////////
  // DailyTotalArgs
  ////////////////////////////////////////////////////////////////////////////////////////////////
  public static class DailyTotalArgs {
    /**
     * getFirst is the total and getSecond the basal amount, shown in the header and in export row
     * 1.
     */
    TripleValueMessage settings;
    /**
     * Epoch millis, used as the base date only when the pump-model check in onShow holds.
     */
    long baseTime;
    /**
     * Hours added to every record time and, when baseTime is used, to the base date.
     */
    int offsetHours;

    public DailyTotalArgs(TripleValueMessage settings, long baseTime, int offsetHours) {
      this.settings = settings;
      this.baseTime = baseTime;
      this.offsetHours = offsetHours;
    }
  }

  ////////////////////////////////////////////////////////////////////////////////////////////////
  // Adapter
  ////////////////////////////////////////////////////////////////////////////////////////////////
  private class DailyTotalAdapter extends CursorAdapter {
    /**
     * Flags 0 register no content observer and turn off auto-requery, so new records appear only
     * after refreshData builds a new adapter.
     */
    public DailyTotalAdapter(Context context, Cursor c) {
      super(context, c, 0);
    }

    /**
     * Fills one row from the cursor's current record, then moves the cursor to the next, older
     * record. The section band under the row shows that record's month when it differs from this
     * row's month; the last row has none and hides it. CursorAdapter moves the cursor to each
     * row's position before binding, so leaving it one row ahead affects only this call.
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
      TextView dateView = (TextView) view.findViewById(R.id.txt_date);
      TextView basalView = (TextView) view.findViewById(R.id.txt_basal);
      TextView slashView = (TextView) view.findViewById(R.id.txt_slash);
      TextView    totalView = (TextView) view.findViewById(R.id.txt_total);
      TextView unitView = (TextView) view.findViewById(R.id.txt_unit);


      // Colours are set again on every bind so reused rows follow the current theme.
      basalView.setTextColor(Color.parseColor(ThemeColors.getInstance(DailyTotalView.this.context).mainColor));
      totalView.setTextColor(Color.parseColor(ThemeColors.getInstance(DailyTotalView.this.context).mainColor));
      slashView.setTextColor(Color.parseColor(ThemeColors.getInstance(DailyTotalView.this.context).mainColor));
      unitView.setTextColor(Color.parseColor(ThemeColors.getInstance(DailyTotalView.this.context).mainColor));

      LinearLayout sectionRoot = (LinearLayout) view.findViewById(R.id.lay_section_root);
      String rawData = cursor.getString(cursor.getColumnIndex(
        "rawdata"));
      // A decrypt or decode failure is printed and skips the rest of this bind, so date and
      // amounts are not set.
      try {
        String dataHexText = new CryptoHelper(DailyTotalView.this.context)
          .decryptWithKey(rawData);
        byte[] data = GlucoseUtils.hexToBytes(dataHexText);

        int recordYear = GlucoseUtils.toUnsignedInt(data[1]);
        int recordMonth = GlucoseUtils.toUnsignedInt(data[2]);
        int recordDay = GlucoseUtils.toUnsignedInt(data[3]);
        int recordHour = GlucoseUtils.toUnsignedInt(data[4]);
        int recordMinute = GlucoseUtils.toUnsignedInt(data[5]);
        // Basal amount is read from bytes 4 and 5
        int basalRate = recordHour * 256 + recordMinute;
        int bolus = ((data[8] & 0xFF) << 8) +
          (data[9] & 0xFF);

        Calendar cal = Calendar.getInstance();
        cal.set(recordYear + 2000, recordMonth - 1, recordDay,
          recordHour, recordMinute);
        // args is read during binding, so it must be set before the adapter exists; onShow sets it
        // before onShown schedules refreshData.
        cal.add(Calendar.HOUR, args.offsetHours);

        String dateStr;
        int position = cursor.getPosition();

        if (cursor.moveToPosition(position + 1)) {
          // Get next date time
          TextView sectionText = (TextView) view.findViewById(R.id.txt_section);
          rawData = cursor.getString(cursor.getColumnIndex("rawdata"));
          dataHexText = new CryptoHelper(DailyTotalView.this.context).decryptWithKey(rawData);
          data = GlucoseUtils.hexToBytes(dataHexText);

          int nextYear = GlucoseUtils.toUnsignedInt(data[1]);
          int nextMonth = GlucoseUtils.toUnsignedInt(data[2]);
          int nextDay = GlucoseUtils.toUnsignedInt(data[3]);
          int nextHour = GlucoseUtils.toUnsignedInt(data[4]);
          int nextMinute = GlucoseUtils.toUnsignedInt(data[5]);

          Calendar nextCal = Calendar.getInstance();
          nextCal.set(nextYear + 2000, nextMonth - 1, nextDay, nextHour, nextMinute);
          nextCal.add(Calendar.HOUR, args.offsetHours);

          // Set section view
          if (cal.get(Calendar.YEAR) != nextCal.get(Calendar.YEAR) ||
            cal.get(Calendar.MONTH) != nextCal.get(Calendar.MONTH)) {
            dateStr = DateUtil.formatMonthYear(nextCal.getTime());
            sectionText.setText(dateStr);
            sectionRoot.setVisibility(View.VISIBLE);
          } else
            sectionRoot.setVisibility(View.GONE);
        } else
          sectionRoot.setVisibility(View.GONE);

        // Set date
        dateView.setText(TWO_DIGIT_FORMAT.format(recordDay));

        // Set basal rate
        basalView.setText(ONE_DECIMAL_FORMAT.format(Math.floor(basalRate * 0.1d) * 0.1d));


        totalView.setText(ONE_DECIMAL_FORMAT.format(Math.floor(bolus * 0.1d) * 0.1d));
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    /**
     * Uses the same item layout as the header row, with parent used only for layout params.
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
      return LayoutInflater.from(context).inflate(
        R.layout.layout_review_dailytotal_listitem, parent, false);
    }
  }
}
