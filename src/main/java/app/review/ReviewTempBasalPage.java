/*
 * Shows the temporary basal history for the saved device address as a scrolling list and can
 * export the same records to an .xls file that is offered through a share chooser. onShow takes
 * the hour offset and time-format preference from the screen data, and onShown then loads a cursor
 * from the history table into HistoryAdapter. Both bindView and the export task decrypt each row's
 * rawdata the same way, read date, type and percent from fixed byte positions, and shift the time
 * by the offset. The database helper opened by loadHistory is kept in a field and closed when a
 * transition is created.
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

import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.util.Calendar;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import app.screen.ScreenNavigator;
import app.screen.TitleBarScreen;
import app.storage.HistoryDbAdapter;
import app.theme.BackgroundTask;
import app.theme.CryptoHelper;
import app.theme.DateUtil;
import app.theme.GlucoseUtils;
import app.theme.ThemeColors;

import util.FileUtils;
import util.Logger;
import util.PrefsHelper;

/**
 * 임시기초 조회
 */
public class ReviewTempBasalPage extends TitleBarScreen implements View.OnClickListener {
    /**
     * Hour shift added to every decoded record time. It is set only in onShow from the screen
     * data, so rows bound or exported before then have no offset to apply.
     */
    private ReviewTempBasalPage.TimeOffset offset;
    /**
     * Passed to DateUtil.formatTime for the list and the export, read from PREF_KEY_DISPLAY_TIME
     * on each onShow.
     */
    private boolean displayTime;
    /**
     * Pads day numbers to two digits, so day 5 is shown as "05".
     */
    private static final DecimalFormat twoDigitFormat = new DecimalFormat("00");

    /**
     * Carrier for the hour offset handed to this page as screen data. Its value is added to
     * decoded times with Calendar.add, so a negative number moves times earlier.
     */
    public static class TimeOffset {
        int hours;

        public TimeOffset(int hours) {
            this.hours = hours;
        }
    }

    private LinearLayout topRow;
    private View sectionView;
    private TextView sectionText;
    private ListView listView;
    private HistoryAdapter adapter = null;
    private SQLiteOpenHelper dbHelper = null;
    private ScreenNavigator navigator;
    private String themeName = null;
    private boolean scheduled = false;

    /**
     * The scheduled flag allows only one retry loop, even if back and the title button are both
     * pressed. The loop retries every 100 ms until removeVisibleView returns true. onShow
     * clears the flag so the page can close again when reused.
     */
    private void closeWhenReady() {
        if (!scheduled) {
            scheduled = true;
            post(new Runnable() {
                public void run() {
                    if (!navigator.removeVisibleView()) {
                        postDelayed(this, 100);
                    }
                }
            });
        }
    }

    public ReviewTempBasalPage(BaseActivity context, ScreenNavigator listener) {
        super(context);

        this.navigator = listener;

        // 뷰 컨테이너
        View viewContainer = View.inflate(context, R.layout.layout_review_date_time_amount, null);
        // -1 is MATCH_PARENT for both width and height, so the inflated layout fills the page.
        addView(viewContainer, new FrameLayout.LayoutParams(-1, -1));

        // 루트뷰
        View rootView = viewContainer.findViewById(R.id.lay_rootview);
        rootView.setSoundEffectsEnabled(false);
        // The root view takes clicks with sound off. onClick matches neither title button id for
        // it, so such taps do nothing.
        rootView.setOnClickListener(this);

        // 타이틀
        setTitle(R.string.str_069);
        setTitleLeftBtnImage(R.drawable.btn_back);
        setOnTitleLeftBtnClick(this);
        setTitleRightBtnImage(R.drawable.icon_export);
        setOnTitleRightBtnClick(this);

        // 리스트뷰 및 구분선
        topRow = (LinearLayout) rootView.findViewById(R.id.lay_toprow);
        sectionView = findViewById(R.id.lay_section);
        sectionText = (TextView) rootView.findViewById(R.id.txt_section);
        listView = (ListView) rootView.findViewById(R.id.listview);
        listView.setOnScrollListener(scrollListener);
        listView.setDividerHeight(0);
        listView.setDivider(null);
        listView.setFadingEdgeLength(0);
        // 0xffffff has alpha zero, so the pressed-row selector is fully transparent.
        listView.setSelector(new ColorDrawable(0xffffff));
        // The no-data layout is shown in place of the list while the adapter is missing or empty.
        listView.setEmptyView(findViewById(R.id.lay_nodata));

        ((TextView) rootView.findViewById(R.id.txt_title_amount)).setText(R.string.str_161);
    }

    private final AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Nothing to do
        }

        // Keeps the floating section header on the month and year of the first visible row. The
        // text is replaced only when it changes. Exceptions are caught, such as the one raised
        // before loadHistory has set the adapter.
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            try {
                Cursor cursor = adapter.getCursor();
                if (cursor.moveToPosition(firstVisibleItem)) {
                    long timems = DateUtil.parseTimestamp(cursor.getString(cursor.getColumnIndex("datetime")));
                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(timems);
                    String sectionTxt = DateUtil.formatMonthYear(cal.getTime());
                    if (!sectionText.getText().toString().equals(sectionTxt)) {
                        sectionText.setText(sectionTxt);
                        sectionView.setVisibility(View.VISIBLE);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private void exportExcel() {
        BackgroundTask<Void, Uri> backgroundTask = new BackgroundTask<Void, Uri>() {
            private String[] rawRows;

            @Override
            protected void onPreExecute() {
                // The progress message stays up until onPostExecute hides it.
                activity.showMessageNoTimeout(activity.getString(R.string.review_export_ing), null);

                // Rows are read here on the UI thread so the list keeps sole use of its cursor.
                try {
                    // If this read fails, rawRows stays null and doInBackground ends in its catch.
                    // It then returns null, and the failure toast is shown.
                    rawRows = HistoryDbAdapter.readRawRows(adapter);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected Uri doInBackground(Void unused) {
                try {
                    // Row 0 holds the header. Each record is written at ++rowIndex, so n records
                    // fill rows 1 to n.
                    Workbook book = new HSSFWorkbook();
                    Sheet excelBook = book.createSheet();
                    Row row = excelBook.createRow(0);
                    row.createCell(0).setCellValue("Date");
                    row.createCell(1).setCellValue("Time");
                    row.createCell(2).setCellValue("Status");
                    int rowIndex = 0;

                    String STR_162 = context.getString(R.string.str_162);
                    String STR_163 = context.getString(R.string.str_163);
                    int count = rawRows.length;
                    for (int i = 0; i < count; i++) {
                        String rawdata = rawRows[i];
                        CryptoHelper cryptoHelper = new CryptoHelper(context);
                        String decrypted = cryptoHelper.decryptWithKey(rawdata);
                        byte[] decryptedBytes = GlucoseUtils.hexToBytes(decrypted);

                        // 레코드 코드의 두번째 바이트 부터..
                        int year = GlucoseUtils.toUnsignedInt(decryptedBytes[1]);
                        int month = GlucoseUtils.toUnsignedInt(decryptedBytes[2]);
                        int date = GlucoseUtils.toUnsignedInt(decryptedBytes[3]);
                        int hours = GlucoseUtils.toUnsignedInt(decryptedBytes[4]);
                        int minutes = GlucoseUtils.toUnsignedInt(decryptedBytes[5]);
                        int type = GlucoseUtils.toUnsignedInt(decryptedBytes[7]);

                        // Big-endian 16-bit value from bytes 8 and 9. For example, byte 8 = 0x00
                        // and byte 9 = 0x96 give 150, exported as "150%".
                        int percent = ((decryptedBytes[9] & 0xFF) + ((decryptedBytes[8] & 0xFF) << 8));
                        Calendar cal = Calendar.getInstance();
                        // Calendar months are zero-based, so a stored month of 1 becomes index 0.
                        // The stored year is added to 2000.
                        cal.set(year + 2000, month - 1, date, hours, minutes);

                        cal.add(Calendar.HOUR, offset.hours);

                        row = excelBook.createRow(++rowIndex);
                        row.createCell(0).setCellValue(DateUtil.formatDateDots(cal.getTime()));
                        row.createCell(1).setCellValue(DateUtil.formatTime(cal.getTime(), displayTime));

                        String strVal;
                        // The status column mirrors bindView. For records whose type byte is 0x4F,
                        // it holds the percent when isPumpModelDanaI is true and str_162 when it
                        // is false. Every other type gets str_163.
                        if (BleCommendUtil.getInstance().isPumpModelDanaI()) {
                            strVal = (type == 0x4F) ? String.format("%d%%", percent) : STR_163;
                        } else {
                            strVal = (type == 0x4F) ? STR_162 : STR_163;
                        }
                        row.createCell(2).setCellValue(strVal);
                    }

                    File directory = new File(FileUtils.getExternalFilesPath(context), "review");
                    // The current time in the name gives each export a different file name.
                    File file = new File(directory, "review_temporary_basal_" + System.currentTimeMillis() + ".xls");
                    try {
                        // Removes the previous contents of the review folder before it is created
                        // again. A failure here is ignored so the export can still proceed.
                        FileUtils.deleteRecursive(directory);
                    } catch (Exception e) {

                    }
                    FileUtils.createDirectory(directory.getAbsolutePath());
                    FileUtils.createFile(directory, file.getAbsolutePath());

                    FileOutputStream outputStream = new FileOutputStream(file);
                    book.write(outputStream);
                    outputStream.close();

                    // The authority passed is the package name, so a FileProvider must be declared
                    // with that authority, or this throws and the export reports failure.
                    Uri contentUri = FileProvider.getUriForFile(context, context.getPackageName(), file);
                    return contentUri;
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Uri csv) {
                activity.hideOverlay();

                if (csv == null) {
                    activity.showToast(activity.getString(R.string.review_export_fail));
                    return;
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("application/excel");
                // The flags let the app picked in the chooser open the content URI without file
                // permissions of its own.
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                intent.putExtra(Intent.EXTRA_STREAM, csv);

                Intent intentChooser = Intent.createChooser(intent, context.getString(R.string.str_253));
                context.startActivity(intentChooser);
            }
        };
        backgroundTask.execute((Void)null);
    }

    // DB 에서 데이터 로딩
    public void loadHistory() {
        PrefsHelper prefsHelper = PrefsHelper.getInstance(this.context);
        // With no saved address the default is an empty string, so the query matches only rows
        // whose btmac is empty.
        String DEVADDR = prefsHelper.getStringWithDefault("PREF_KEY_CONNECT_DEVICE_ADDRESS", "");

        HistoryDbAdapter dbAdapter = new HistoryDbAdapter(this.context);
        this.dbHelper = dbAdapter.getDbHelper();
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();

        String sql = "";
        sql += "hidden = ''";
        // Single quotes in the address are doubled so the value stays inside its SQL string
        // literal.
        sql += " AND btmac = '" + DEVADDR.replace("'", "''") + "'";

        try {
            // 0x08 is concatenated as the decimal text "8". Rows are ordered by order_index
            // descending, and bindView's section check relies on this order by comparing each row
            // with the one after it.
            Cursor data = db.query("TBL_ENCRYPTION_HISTORY", null, sql + " AND type = " + 0x08, null, null, null, "order_index DESC");
            this.adapter = new HistoryAdapter(this.context, data);
            listView.setAdapter(this.adapter);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error(this.context, tag, e.getMessage());
            // The database is closed only on failure. On success it stays open for the adapter's
            // cursor until createTransitionWithSpec closes the helper.
            db.close();
        }
    }

    @Override
    public void onShow() {
        this.applyTheme();
        this.scheduled = false;

        // The offset is replaced only when the screen data is a TimeOffset. Otherwise the value
        // from an earlier show, or null, remains.
        if (this.data != null && (this.data instanceof ReviewTempBasalPage.TimeOffset)) {
            this.offset = (ReviewTempBasalPage.TimeOffset) this.data;
        }

        PrefsHelper prefsHelper = PrefsHelper.getInstance(this.context);
        this.displayTime = prefsHelper.getBoolean("PREF_KEY_DISPLAY_TIME");
    }

    @Override
    public void onShown() {
        super.onShown();

        Handler handler = new Handler();
        // The history is loaded 100 ms after the page is shown, on a Handler bound to the calling
        // thread's looper.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadHistory();
            }
        }, 100);
    }

    @Override
    public boolean onBackPressed() {
        this.closeWhenReady();
        // Returning true marks the back press as handled here. The page is closed through the same
        // guarded retry loop as the title back button.
        return true;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.img_titlebase_left) {
            this.closeWhenReady();
        } else if (id == R.id.img_titlebase_right) {
            this.exportExcel();
        }
    }

    // 테마 적용
    public void applyTheme() {
        super.applyTheme();

        PrefsHelper prefsHelper = PrefsHelper.getInstance(this.context);
        String themeName = prefsHelper.getStringWithDefault("PREF_KEY_THEME_NAME", "blue");
        // 테마가 변경되었을때
        if (this.themeName == null || !this.themeName.equals(themeName)) {
            topRow.setBackgroundColor(Color.parseColor(ThemeColors.getInstance(this.context).mainColor));
        }
    }

    @Override
    public Animator createTransitionWithSpec(BaseScreen.TransitionSpec animSpec, BaseScreen from, BaseScreen.ResultCallback callback) {
        try {
            // Closing the helper releases the database behind the list's cursor on any transition.
            // The exception is ignored when loadHistory never ran and the helper is still null.
            this.dbHelper.close();
        } catch (Exception e) {

        }
        return super.createTransitionWithSpec(animSpec, from, callback);
    }

    // 히스토리 내역
    private class HistoryAdapter extends CursorAdapter {
        public HistoryAdapter(Context context, Cursor data) {
            super(context, data, 0);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.layout_review_date_time_amount_listitem, parent, false);
            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {

            TextView txtDate = (TextView) view.findViewById(R.id.txt_date);
            TextView txtTime = (TextView) view.findViewById(R.id.txt_time);
            TextView txtAmount = (TextView) view.findViewById(R.id.txt_amount);
            View txtAmountUnit = view.findViewById(R.id.txt_amount_unit);
            // The unit label is hidden because the amount column holds a status text or a percent,
            // not an amount with a unit.
            txtAmountUnit.setVisibility(View.GONE);

            LinearLayout sectionRoot = (LinearLayout) view.findViewById(R.id.lay_section_root);

            try {
                String rawdata = cursor.getString(cursor.getColumnIndex("rawdata"));
                CryptoHelper cryptoHelper = new CryptoHelper(ReviewTempBasalPage.this.context);
                String decrypted = cryptoHelper.decryptWithKey(rawdata);
                byte[] decryptedBytes = GlucoseUtils.hexToBytes(decrypted);

                // 레코드 코드의 두번째 바이트 부터..
                int year = GlucoseUtils.toUnsignedInt(decryptedBytes[1]);
                int month = GlucoseUtils.toUnsignedInt(decryptedBytes[2]);
                int date = GlucoseUtils.toUnsignedInt(decryptedBytes[3]);
                int hours = GlucoseUtils.toUnsignedInt(decryptedBytes[4]);
                int minutes = GlucoseUtils.toUnsignedInt(decryptedBytes[5]);
                int type = GlucoseUtils.toUnsignedInt(decryptedBytes[7]);
                int percent = ((decryptedBytes[9] & 0xFF) + ((decryptedBytes[8] & 0xFF) << 8));
                Calendar cal = Calendar.getInstance();
                cal.set(year + 2000, month - 1, date, hours, minutes);

                // offset must already be set by onShow before any row is bound. Without it, the
                // exception is caught and the row keeps whatever its recycled view last showed.
                cal.add(Calendar.HOUR, offset.hours);

                // 다음 데이터로 해더 표시 여부 알아냄
                boolean sectionVisible = false;
                // This moves the shared cursor to the next, older, row. If the shifted month or
                // year differs from this row's, the header shows the next row's month and year.
                // For example, a March row followed by a February row shows February's label. The
                // last row has no next row, so its header stays hidden.
                if (cursor.moveToPosition(cursor.getPosition() + 1)) {
                    TextView txtSection = (TextView) view.findViewById(R.id.txt_section);
                    rawdata = cursor.getString(cursor.getColumnIndex("rawdata"));
                    decrypted = new CryptoHelper(ReviewTempBasalPage.this.context).decryptWithKey(rawdata);
                    decryptedBytes = GlucoseUtils.hexToBytes(decrypted);
                    year = GlucoseUtils.toUnsignedInt(decryptedBytes[1]);
                    month = GlucoseUtils.toUnsignedInt(decryptedBytes[2]);
                    date = GlucoseUtils.toUnsignedInt(decryptedBytes[3]);
                    hours = GlucoseUtils.toUnsignedInt(decryptedBytes[4]);
                    minutes = GlucoseUtils.toUnsignedInt(decryptedBytes[5]);

                    Calendar prevcal = Calendar.getInstance();
                    prevcal.set(year + 2000, month - 1, date, hours, minutes);
                    prevcal.add(Calendar.HOUR, offset.hours);

                    sectionVisible = (cal.get(Calendar.YEAR) != prevcal.get(Calendar.YEAR) ||
                            cal.get(Calendar.MONTH) != prevcal.get(Calendar.MONTH));
                    if (sectionVisible) {
                        txtSection.setText(DateUtil.formatMonthYear(prevcal.getTime()));
                    }
                }

                sectionRoot.setVisibility(sectionVisible ? View.VISIBLE : View.GONE);
                txtDate.setText(twoDigitFormat.format(cal.get(Calendar.DATE)));
                txtTime.setText(DateUtil.formatTime(cal.getTime(), displayTime));

                // Rows with type byte 0x4F are drawn in the theme's main colour, showing the
                // percent or str_162 as in the export. Other types show str_163 in light grey.
                if (type == 0x4F) {
                    if (BleCommendUtil.getInstance().isPumpModelDanaI()) {
                        txtAmount.setText(String.format("%d%%", percent));
                    } else {
                        txtAmount.setText(R.string.str_162);
                    }
                    txtAmount.setTextColor(Color.parseColor(ThemeColors.getInstance(ReviewTempBasalPage.this.context).mainColor));
                } else {
                    txtAmount.setText(R.string.str_163);
                    txtAmount.setTextColor(0xFFD1D1D1);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
