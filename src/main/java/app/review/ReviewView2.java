/*
 * Lists one device's stored history records of type 7 and can export them as an .xls spreadsheet
 * to share. onShow takes the hour offset and time-format flag, and onShown loads the records 100
 * ms later into a CursorAdapter. Each record's rawdata is decrypted and hex-decoded, and fixed
 * bytes give its date, time and amount. The same decoding feeds both the list rows and the export.
 * The database helper opened by loadRecords stays open until createTransitionWithSpec closes it,
 * because the adapter's cursor reads from it while the list is shown.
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

import app.storage.HistoryDbAdapter;
import app.theme.CryptoHelper;
import app.theme.DateUtil;
import app.theme.GlucoseUtils;
import app.theme.ThemeColors;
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

public class ReviewView2 extends app.screen.TitleBarScreen implements View.OnClickListener {

    private LinearLayout topRow;
    private View sectionView;
    private TextView sectionText;
    private ListView listView;

    /**
     * Pads the day of month to two digits, so 5 shows as "05".
     */
    private static final DecimalFormat twoDigitFormat = new DecimalFormat("00");
    /**
     * Prints amounts with no decimals, so 300.0 shows as "300".
     */
    private static final DecimalFormat integerFormat = new DecimalFormat("0");

    private ReviewAdapter adapter = null;
    private SQLiteOpenHelper dbHelper = null;
    private String themeName = null;
    /**
     * refreshPending is set by finishWhenReady and cleared in onShow. displayTime is read from
     * prefs in onShow and passed to DateUtil.formatTime for both list rows and export rows.
     */
    private boolean refreshPending = false, displayTime;

    /**
     * Carries the hours added to every record's decoded time. A negative value moves times back,
     * because Calendar.add accepts negative amounts.
     */
    public static class ReviewSettings {
        int hourOffset;
        public ReviewSettings(int hourOffset) {
            this.hourOffset = hourOffset;
        }
    }

    private ReviewSettings reviewSettings;
    private app.screen.ScreenNavigator parent;

    public ReviewView2(BaseActivity activity, app.screen.ScreenNavigator parent) {
        super(activity);
        this.parent = parent;

        View inflated = inflate(activity, R.layout.layout_review_date_time_amount, null);
        addView(inflated, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        View rootview = inflated.findViewById(R.id.lay_rootview);
        rootview.setSoundEffectsEnabled(false);
        // With a click listener the root becomes clickable, so taps on empty areas are taken here.
        // onClick matches neither title button id for this view, so those taps do nothing.
        rootview.setOnClickListener(this);

        setTitle(R.string.str_061);
        setTitleLeftBtnImage(R.drawable.btn_back);
        setOnTitleLeftBtnClick(this);
        setTitleRightBtnImage(R.drawable.icon_export);
        setOnTitleRightBtnClick(this);

        topRow = rootview.findViewById(R.id.lay_toprow);
        sectionView = findViewById(R.id.lay_section);
        sectionText = rootview.findViewById(R.id.txt_section);
        listView = rootview.findViewById(R.id.listview);
        listView.setOnScrollListener(scrollListener);
        listView.setDividerHeight(0);
        listView.setDivider(null);
        listView.setFadingEdgeLength(0);
        // A fully transparent selector, so pressed rows show no highlight.
        listView.setSelector(new ColorDrawable(0x00FFFFFF));
        // The no-data layout is shown while the adapter is null or has zero rows.
        listView.setEmptyView(findViewById(R.id.lay_nodata));

        TextView amountTitle = rootview.findViewById(R.id.txt_title_amount);
        amountTitle.setText(R.string.str_297);
    }

    private void finishWhenReady() {
        // This guard keeps repeated back presses from starting several retry loops. onShow clears
        // it so a reused screen can close again.
        if (!refreshPending) {
            refreshPending = true;

            // The runnable re-posts itself every 100 ms until parent.removeVisibleView reports
            // success, so the close is retried rather than dropped.
            post(new Runnable() {
                @Override
                public void run() {
                    if (!parent.removeVisibleView()) {
                        postDelayed(this, 100);
                    }
                }
            });
        }
    }

    private void exportToExcel() {
        // The rows are read here on the main thread, which also owns the list's cursor.
        String[] copied = null;
        try {
            copied = HistoryDbAdapter.readRawRows(adapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // If readRawRows threw, rawRows is null. rawRows.length then throws inside doInBackground,
        // which returns null and leads to the failure toast.
        final String[] rawRows = copied;

        new app.theme.BackgroundTask<Void, Uri>() {
            @Override
            protected void onPreExecute() {
                activity.showMessageNoTimeout(activity.getString(R.string.review_export_ing), null);
            }

            @Override
            protected Uri doInBackground(Void params) {
                try {
                    Workbook workbook = new HSSFWorkbook();

                    Sheet wboutput = workbook.createSheet();

                    Row row;

                    //write title
                    row = wboutput.createRow(0);
                    row.createCell(0).setCellValue("Date");
                    row.createCell(1).setCellValue("Time");
                    row.createCell(2).setCellValue("Amount");

                    // The unit string is appended straight to each amount, so a row reads like
                    // "300" followed by the unit.
                    String unit = context.getString(R.string.str_033);

                    final int cursorSize = rawRows.length;

                    for(int i=0;i<cursorSize;i++) {
                        String rawData = rawRows[i];

                        // A new CryptoHelper is built per row; the decrypted text is hex and
                        // hexToBytes turns it into the record's byte layout.
                        byte[] aryParsed = app.theme.GlucoseUtils.hexToBytes(new CryptoHelper(context).decryptWithKey(rawData));

                        // bytes 1..5 hold year, month, day, hour, minute; bytes 8..9 the amount
                        int year = app.theme.GlucoseUtils.toUnsignedInt(aryParsed[1]);
                        int month = app.theme.GlucoseUtils.toUnsignedInt(aryParsed[2]);
                        int date = app.theme.GlucoseUtils.toUnsignedInt(aryParsed[3]);
                        int hour = app.theme.GlucoseUtils.toUnsignedInt(aryParsed[4]);
                        int minute = app.theme.GlucoseUtils.toUnsignedInt(aryParsed[5]);
                        // Bytes 8 and 9 form a big-endian unsigned 16-bit value: 0x01 and 0x2C
                        // give 256 + 44 = 300, within 0 to 65535.
                        float amount = (float)((aryParsed[8] & 0xff) << 8) + (aryParsed[9] & 0xff);

                        Calendar calendar = Calendar.getInstance();
                        // The year byte is an offset from 2000, and month is one-based while
                        // Calendar months are zero-based, hence month - 1. Calendar.set leaves
                        // seconds and milliseconds from the current time, but only minutes are
                        // printed.
                        calendar.set(year + 2000, month - 1, date, hour, minute);
                        // The hour offset is applied after building the date, so a record can roll
                        // into another day, month or year. If onShow got no ReviewSettings, this
                        // throws and the outer catch turns the export into a failure message.
                        calendar.add(Calendar.HOUR, reviewSettings.hourOffset);

                        // Data rows start at index 1 because row 0 holds the header cells.
                        row = wboutput.createRow(i + 1);
                        row.createCell(0).setCellValue(DateUtil.formatDateDots(calendar.getTime()));
                        row.createCell(1).setCellValue(DateUtil.formatTime(calendar.getTime(), displayTime));
                        row.createCell(2).setCellValue(integerFormat.format(amount) + unit);
                    }

                    File reviewRoot = new File(FileUtils.getExternalFilesPath(context), "review");

                    // The current time in milliseconds makes each file name distinct.
                    File outputFile = new File(reviewRoot, "review_carbohydrate_" + System.currentTimeMillis() + ".xls");

                    try {
                        // Removing the whole review folder first means only the newest export
                        // stays on disk. Failures here are ignored so a missing folder does not
                        // stop the export.
                        FileUtils.deleteRecursive(reviewRoot);
                    }
                    catch (Exception e)
                    {}

                    FileUtils.createDirectory(reviewRoot.getAbsolutePath());
                    FileUtils.createFile(reviewRoot, outputFile.getAbsolutePath());

                    FileOutputStream fileOutputStream = new FileOutputStream(outputFile);

                    workbook.write(fileOutputStream);
                    fileOutputStream.close();

                    // The FileProvider authority used is the package name, and the returned
                    // content URI is what onPostExecute shares.
                    return FileProvider.getUriForFile(context, context.getPackageName(), outputFile);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Uri aryOutput) {
                // The no-timeout message from onPreExecute is removed whether the export worked or
                // not.
                activity.hideOverlay();
                if (aryOutput==null) {
                    activity.showToast(activity.getString(R.string.review_export_fail));
                }
                else {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("application/excel");
                    // The flags give the receiving app access to the shared content URI.
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    intent.putExtra(Intent.EXTRA_STREAM, aryOutput);
                    // Wrapping in a chooser lets the user pick the target app each time.
                    intent = Intent.createChooser(intent, context.getString(R.string.str_253));
                    context.startActivity(intent);
                }
            }
        }.execute(null);
    }

    public void loadRecords() {
        PrefsHelper prefs = PrefsHelper.getInstance(context);

        String mac = prefs.getStringWithDefault("PREF_KEY_CONNECT_DEVICE_ADDRESS", "");

        HistoryDbAdapter dbAdapter = new HistoryDbAdapter(context);

        dbHelper = dbAdapter.getDbHelper();
        // The helper is kept so createTransitionWithSpec can close it. The adapter's cursor needs the database open
        // while the list is shown.
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        try {
            String dbWhere = "hidden = ''";
            // Single quotes in the stored address are doubled so the value stays one SQL string
            // literal. With no saved address the default "" matches rows whose btmac is empty.
            dbWhere += " AND btmac = '" + mac.replace("'", "''") + "'";
            // Rows come back with the highest order_index first, which bindView relies on when
            // comparing a row with the one after it.
            String dbOrderBy = "order_index DESC";

            String where = dbWhere;
            where += " AND type = 7";

            // The cursor is not closed here; the adapter keeps it for the life of the list.
            Cursor cursor = db.query("TBL_ENCRYPTION_HISTORY", null, where, null, null, null, dbOrderBy);

            adapter = new ReviewAdapter(context, cursor);
            listView.setAdapter(adapter);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error(context, tag, e.getMessage());
        }
    }

    @Override
    public void onShow() {
        applyTheme();

        refreshPending = false;

        // Any other data object is ignored and the previous reviewSettings is kept, which is null
        // on the first show.
        if ( data != null && data instanceof ReviewSettings ) {
            reviewSettings = (ReviewSettings) data;
        }

        displayTime = PrefsHelper.getInstance(context).getBoolean("PREF_KEY_DISPLAY_TIME");
    }

    @Override
    public void onShown() {
        super.onShown();

        // The 100 ms delay runs loadRecords on this thread's Looper after the screen is shown;
        // onScroll and exports before then find adapter null.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadRecords();
            }
        }, 100);
    }

    @Override
    public boolean onBackPressed() {
        finishWhenReady();
        // Returning true tells the caller the back press was handled here.
        return true;
    }

    @Override
    public void onClick(View v) {
        int viewID = v.getId();

        if ( viewID == R.id.img_titlebase_left )
        {
            finishWhenReady();
        }
        else if ( viewID == R.id.img_titlebase_right)
        {
            exportToExcel();
        }
    }

    @Override
    public void applyTheme() {
        super.applyTheme();

        String themeName = PrefsHelper.getInstance(context).getStringWithDefault("PREF_KEY_THEME_NAME", "Blue");

        // On the first call themeName is null, so the top row is always painted once. Later calls
        // repaint only when the saved theme name changes; the default is "Blue".
        if ( this.themeName==null || !this.themeName.equals(themeName) ) {
            topRow.setBackgroundColor(Color.parseColor(ThemeColors.getInstance(context).mainColor));

            this.themeName = themeName;
        }
    }

    @Override
    public Animator createTransitionWithSpec(final BaseScreen.TransitionSpec transaction, final BaseScreen nextScreen, final BaseScreen.ResultCallback resultCallback) {

        try {
            // If loadRecords never ran, dbHelper is null and the exception is swallowed, so the
            // transition still proceeds.
            dbHelper.close();
        } catch (Exception ex) {  }

        return super.createTransitionWithSpec(transaction, nextScreen, resultCallback);
    }

    private class ReviewAdapter extends CursorAdapter {

        public ReviewAdapter(Context context, Cursor c) {
            // Flag 0 registers no content observer, so the list does not requery by itself when
            // the table changes.
            super(context,c,0);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            TextView date = (TextView) view.findViewById(R.id.txt_date);
            TextView time = (TextView) view.findViewById(R.id.txt_time);
            TextView amount = (TextView) view.findViewById(R.id.txt_amount);
            TextView unit = (TextView) view.findViewById(R.id.txt_amount_unit);
            unit.setText(R.string.str_033);

            LinearLayout sectionRoot = (LinearLayout) view.findViewById(R.id.lay_section_root);

            // The CursorAdapter has already moved the cursor to this row's position before calling
            // bindView.
            String rawData = cursor.getString(cursor.getColumnIndex("rawdata"));

            try {
                // The decoding matches exportToExcel: bytes 1 to 5 are year, month, day, hour and
                // minute, and bytes 8 to 9 are the amount.
                byte[] aryParsed = app.theme.GlucoseUtils.hexToBytes(new CryptoHelper(ReviewView2.this.context).decryptWithKey(rawData));

                int year = GlucoseUtils.toUnsignedInt(aryParsed[1]);
                int month = GlucoseUtils.toUnsignedInt(aryParsed[2]);
                int day = GlucoseUtils.toUnsignedInt(aryParsed[3]);
                int hour = GlucoseUtils.toUnsignedInt(aryParsed[4]);
                int minute = GlucoseUtils.toUnsignedInt(aryParsed[5]);
                float amountValue = (float)((aryParsed[8] & 0xff) << 8) + (aryParsed[9] & 0xff);

                Calendar calendar = Calendar.getInstance();
                calendar.set(year + 2000, month - 1, day, hour, minute);
                // If onShow got no ReviewSettings, this throws and the catch below leaves the row
                // with whatever the recycled view last showed.
                calendar.add(Calendar.HOUR, reviewSettings.hourOffset);

                // A month header is shown below this row when the next row falls in another month
                if ( cursor.moveToPosition(cursor.getPosition() + 1) ) {
                    TextView sectionTxt = (TextView) view.findViewById(R.id.txt_section);

                    rawData = cursor.getString(cursor.getColumnIndex("rawdata"));

                    aryParsed = app.theme.GlucoseUtils.hexToBytes(new CryptoHelper(ReviewView2.this.context).decryptWithKey(rawData));

                    year = GlucoseUtils.toUnsignedInt(aryParsed[1]);
                    month = GlucoseUtils.toUnsignedInt(aryParsed[2]);
                    day = GlucoseUtils.toUnsignedInt(aryParsed[3]);
                    hour = GlucoseUtils.toUnsignedInt(aryParsed[4]);
                    minute = GlucoseUtils.toUnsignedInt(aryParsed[5]);

                    Calendar tempCalendar = Calendar.getInstance();
                    tempCalendar.set(year + 2000, month - 1, day, hour, minute);
                    tempCalendar.add(Calendar.HOUR, reviewSettings.hourOffset);

                    if ( (calendar.get(Calendar.YEAR) != tempCalendar.get(Calendar.YEAR))
                            || (calendar.get(Calendar.MONTH) != tempCalendar.get(Calendar.MONTH)) ) {
                        sectionTxt.setText(DateUtil.formatMonthYear(tempCalendar.getTime()));
                        sectionRoot.setVisibility(View.VISIBLE);
                    }
                    else {
                        sectionRoot.setVisibility(View.GONE);
                    }
                }
                else {
                    // The last row has no next row, so it never shows a header.
                    sectionRoot.setVisibility(View.GONE);
                }

                date.setText(twoDigitFormat.format(calendar.get(Calendar.DATE)));
                time.setText(DateUtil.formatTime(calendar.getTime(), displayTime));
                amount.setText(integerFormat.format(amountValue));

                // Amount and unit take the theme's main color on every bind, so they follow theme
                // changes as rows are rebound.
                amount.setTextColor(Color.parseColor(ThemeColors.getInstance(ReviewView2.this.context).mainColor));
                unit.setTextColor(Color.parseColor(ThemeColors.getInstance(ReviewView2.this.context).mainColor));
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(context);
            // Passing parent with attachToRoot false gives the item ListView layout params without
            // adding it twice.
            return inflater.inflate(R.layout.layout_review_date_time_amount_listitem, parent, false);
        }
    }

    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            try {
                final Cursor cursor = adapter.getCursor();

                if ( cursor.moveToPosition(firstVisibleItem) ) {
                    // The floating header uses the row's stored datetime column, not the decrypted
                    // bytes, so the hour offset is not applied here.
                    long dateTime = DateUtil.parseTimestamp(cursor.getString(cursor.getColumnIndex("datetime")));

                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(dateTime);

                    String sectionName = DateUtil.formatMonthYear(calendar.getTime());

                    // The text is set only when the month name differs, so scrolling within one
                    // month does not reset it. Nothing in this listener ever hides the header.
                    if ( !sectionText.getText().toString().equals(sectionName) ) {
                        sectionText.setText(sectionName);
                        sectionView.setVisibility(View.VISIBLE);
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
}
