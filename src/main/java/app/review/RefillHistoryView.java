/*
 * Lists the connected device's refill history and exports it as a spreadsheet to share. After
 * onShow stores the hour offset and time-display setting, onShown waits 100 ms and then calls
 * loadHistory, which queries the encrypted history table and hands the cursor to HistoryAdapter.
 * The adapter decrypts each row's hex packet into date, time and amount, and adds month headers,
 * while the scroll listener keeps a floating header on the first visible row's month. Export
 * decodes the same packets in the background. Leaving the screen removes the password listener and
 * closes the database helper.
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
import com.lormenix.danar.util.PumpManager;

import app.password.PasswordView;
import app.screen.ScreenNavigator;
import app.screen.TitleBarScreen;
import app.storage.HistoryDbAdapter;
import app.theme.BackgroundTask;
import app.theme.CryptoHelper;
import app.theme.DateUtil;
import app.theme.GlucoseUtils;
import app.theme.SpeechPlayer;
import app.theme.ThemeColors;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

import util.FileUtils;
import util.Logger;
import util.PrefsHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.util.Calendar;

public class RefillHistoryView extends TitleBarScreen implements View.OnClickListener
{
    private HistoryAdapter adapter = null;
    private TimeOffset timeOffset;
    private boolean showTime;
    /**
     * Pads the day of month to two digits, so 5 is shown as "05".
     */
    private static final DecimalFormat twoDigitFormat = new DecimalFormat("00");
    /**
     * Formats with no decimal places; it is used on amounts that have already been floored.
     */
    private static final DecimalFormat integerFormat = new DecimalFormat("0");
    /**
     * Kept from loadHistory so that createTransitionWithSpec can close it when the screen is left.
     */
    private SQLiteOpenHelper dbHelper = null;
    /**
     * Name of the theme last painted by applyTheme; while it is null, the next applyTheme
     * repaints.
     */
    private String themeName = null;

    private ScreenNavigator navigator;
    private LinearLayout topRow;
    private View sectionView;
    private TextView sectionText;
    private ListView listView;
    /**
     * Set by closeWhenReady and cleared in onShow.
     */
    private boolean closePending = false;

    /**
     * Keeps the floating section header in step with the first visible list row.
     */
    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView absListView, int i) {
        }

        @Override
        public void onScroll(AbsListView absListView, int i, int i1, int i2) {
            // Any failure here, including a missing adapter or cursor before loadHistory has run,
            // is printed and the header keeps its old text.
            try {
                Cursor cursor = adapter.getCursor();
                // i is the first visible position. The header is updated from that row's
                // "datetime" column, not from the decrypted packet.
                if(cursor.moveToPosition(i) == true) {
                    long datetime = DateUtil.parseTimestamp(cursor.getString(cursor.getColumnIndex("datetime")));
                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(datetime);
                    String sectionDateStr = DateUtil.formatMonthYear(cal.getTime());
                    // Changes the text only when the month actually changes, so scrolling within
                    // one month does not set the text again.
                    if(sectionText.getText().toString().equals(sectionDateStr) == false) {
                        sectionText.setText(sectionDateStr);
                        sectionView.setVisibility(View.VISIBLE);
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private void closeWhenReady() {
        // The guard keeps repeated back presses from starting several retry loops. onShow clears
        // it so the screen can leave again after it is re-entered.
        if(closePending == false) {
            closePending = true;
            // Retry until the navigator has taken this screen away
            post(new Runnable() {
                @Override
                public void run() {
                    // Returns false while the navigator cannot remove the view yet. This runnable
                    // then posts itself again every 100 ms until removal succeeds.
                    boolean removed = navigator.removeVisibleView();
                    if(!removed) {
                        postDelayed(this, 100);
                    }
                }
            });
        }
    }

    /**
     * Registered in onShow and removed in createTransitionWithSpec, so it fires only while this
     * screen is showing.
     */
    private final PasswordView.PasswordListener readyCallback = () -> showBackHint();

    private void showBackHint() {
        SpeechPlayer.getInstance(context).speakText(SpeechPlayer.getStringResource(R.string.str_057));
    }

    /**
     * Hours added to every decoded timestamp. It is taken from the screen's initial data in
     * onShow.
     */
    public static class TimeOffset {
        int hourOffset;
        public TimeOffset(int hourOffset) {
            this.hourOffset = hourOffset;
        }
    }

    /**
     * Builds the layout and wires the listeners; loading the data is left to onShown.
     */
    public RefillHistoryView(final BaseActivity activity, final ScreenNavigator navigator) {
        super(activity);
        this.navigator = navigator;

        View view = View.inflate(activity, R.layout.layout_review_date_time_amount, null);;
        this.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        View rootView = view.findViewById(R.id.lay_rootview);
        // The whole root is clickable and routes to onClick, with the click sound turned off.
        rootView.setSoundEffectsEnabled(false);
        rootView.setOnClickListener(this);

        // The title depends on whether the pump reports it is synced.
        boolean isSynced = PumpManager.getInstance(context).isSynced();
        if(isSynced) {
            this.setTitle(activity.getString(R.string.easy_history_menu_refill) + activity.getString(R.string.easy_confirm_menu_history));
        } else {
            this.setTitle(R.string.str_057);
        }
        this.setTitleLeftBtnImage(R.drawable.btn_back);
        this.setOnTitleLeftBtnClick(this);

        setTitleRightBtnImage(R.drawable.icon_export);
        setOnTitleRightBtnClick(this);

        topRow = (LinearLayout) rootView.findViewById(R.id.lay_toprow);
        sectionView = this.findViewById(R.id.lay_section);
        sectionText = (TextView) rootView.findViewById(R.id.txt_section);

        listView = (ListView) rootView.findViewById(R.id.listview);
        listView.setOnScrollListener(scrollListener);
        listView.setDividerHeight(0);
        listView.setDivider(null);
        listView.setFadingEdgeLength(0);
        // 0xFFFFFF as an ARGB int has zero alpha, so pressed rows show a fully transparent
        // selector.
        listView.setSelector(new ColorDrawable(0xFFFFFF));
        // The no-data layout is shown whenever the adapter has no rows, including when the query
        // matches nothing.
        listView.setEmptyView(findViewById(R.id.lay_nodata));

        TextView amount = (TextView) rootView.findViewById(R.id.txt_title_amount);
        amount.setText(R.string.str_295);
    }

    /**
     * Binds each cursor row by decrypting its "rawdata" column, not by reading plain columns.
     */
    private class HistoryAdapter extends CursorAdapter {
        public HistoryAdapter(Context context, Cursor cursor) {
            // Flags 0 turn off auto-requery and content-observer registration, so the list changes
            // only when loadHistory sets a new adapter.
            super(context, cursor, 0);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(context);
            return inflater.inflate(R.layout.layout_review_date_time_amount_listitem, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            TextView date = (TextView) view.findViewById(R.id.txt_date);
            TextView time = (TextView) view.findViewById(R.id.txt_time);
            TextView amount = (TextView) view.findViewById(R.id.txt_amount);
            TextView amountUnit = (TextView) view.findViewById(R.id.txt_amount_unit);
            LinearLayout sectionLayout = (LinearLayout) view.findViewById(R.id.lay_section_root);

            try {
                String data = cursor.getString(cursor.getColumnIndex("rawdata"));
                CryptoHelper crypto = new CryptoHelper(RefillHistoryView.this.context);
                // The stored value is ciphertext; after decryption it is a hex string that turns
                // into the raw packet bytes.
                String decrypted = crypto.decryptWithKey(data);
                byte[] packet = GlucoseUtils.hexToBytes(decrypted);

                // Bytes 1 to 5 are year-since-2000, month (1-based), day, hour and minute, each
                // read as unsigned.
                int year = GlucoseUtils.toUnsignedInt(packet[1]);
                int month = GlucoseUtils.toUnsignedInt(packet[2]);
                int day = GlucoseUtils.toUnsignedInt(packet[3]);
                int hour = GlucoseUtils.toUnsignedInt(packet[4]);
                int minute = GlucoseUtils.toUnsignedInt(packet[5]);
                // The amount is a big-endian 16-bit value in bytes 8 and 9. For example, bytes
                // 0x01 and 0x2C give 300.
                float unit = (float)((packet[8] & 0xFF) << 8) + (float)(packet[9] & 0xFF);

                Calendar cal = Calendar.getInstance();
                // Month is reduced by one because Calendar months are zero-based. The seconds
                // field keeps its value from getInstance.
                cal.set(year+2000, month-1, day, hour, minute);
                // Reads timeOffset, so onShow must already have set it. Otherwise the exception is
                // caught below and the row stays unfilled.
                cal.add(Calendar.HOUR, timeOffset.hourOffset);

                // Show the month header when the next entry falls in another month
                {
                    int visibility = View.GONE;
                    // Moves the shared cursor to the next row. Rows are sorted by order_index
                    // descending, so the next row is the one listed below this entry.
                    if (cursor.moveToPosition(cursor.getPosition() + 1) == true) {
                        TextView sectionTxt = (TextView) view.findViewById(R.id.txt_section);

                        String prevData = cursor.getString(cursor.getColumnIndex("rawdata"));
                        String prevDecrypted = new CryptoHelper(RefillHistoryView.this.context).decryptWithKey(prevData);
                        byte[] prevPacket = GlucoseUtils.hexToBytes(prevDecrypted);

                        int prevYear = GlucoseUtils.toUnsignedInt(prevPacket[1]);
                        int prevMonth = GlucoseUtils.toUnsignedInt(prevPacket[2]);
                        int prevDay = GlucoseUtils.toUnsignedInt(prevPacket[3]);
                        int prevHour = GlucoseUtils.toUnsignedInt(prevPacket[4]);
                        int prevMinute = GlucoseUtils.toUnsignedInt(prevPacket[5]);

                        Calendar prevCal = Calendar.getInstance();
                        prevCal.set(prevYear + 2000, prevMonth - 1, prevDay, prevHour, prevMinute);
                        prevCal.add(Calendar.HOUR, timeOffset.hourOffset);

                        // The header inside this item names the next row's month, so it marks the
                        // boundary where the month changes going down the list.
                        if (cal.get(Calendar.YEAR) != prevCal.get(Calendar.YEAR) || cal.get(Calendar.MONTH) != prevCal.get(Calendar.MONTH)) {
                            sectionTxt.setText(DateUtil.formatMonthYear(prevCal.getTime()));
                            visibility = View.VISIBLE;
                        }
                    }
                    sectionLayout.setVisibility(visibility);
                }

                date.setText(twoDigitFormat.format(cal.get(Calendar.DAY_OF_MONTH)));
                time.setText(DateUtil.formatTime(cal.getTime(), showTime));
                // Scales by 0.01 and floors, so 300 becomes 3.0 and shows as "3", while 350 also
                // shows "3".
                double amountValue = unit * 0.01;
                amount.setText(integerFormat.format(Math.floor(amountValue)));

                amount.setTextColor(Color.parseColor(ThemeColors.getInstance(RefillHistoryView.this.context).mainColor));
                amountUnit.setTextColor(Color.parseColor(ThemeColors.getInstance(RefillHistoryView.this.context).mainColor));
            } catch (Exception e) {

            }
        }
    }

    /**
     * Writes every visible history row to an .xls sheet in the background, then offers the file
     * through a share chooser.
     */
    private void exportReview() {
        new BackgroundTask<Void, Uri>() {
            private String[] rawRows;

            @Override
            protected void onPreExecute() {
                // The message stays up until onPostExecute hides the overlay.
                activity.showMessageNoTimeout(activity.getString(R.string.review_export_ing), null);

                // Rows are read here on the UI thread so the list keeps sole use of its cursor.
                try {
                    // If this read fails, rawRows stays null, doInBackground fails on
                    // rawRows.length, and the failure toast is shown.
                    rawRows = HistoryDbAdapter.readRawRows(adapter);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected Uri doInBackground(Void voids) {
                try {
                    // Row 0 holds the column headers, so copied row i is written to sheet row
                    // i + 1.
                    Workbook exporter = new HSSFWorkbook();
                    Sheet workbook = exporter.createSheet();

                    Row sheetRow = workbook.createRow(0);
                    sheetRow.createCell(0).setCellValue("Date");
                    sheetRow.createCell(1).setCellValue("Time");
                    sheetRow.createCell(2).setCellValue("Amount");

                    int count = rawRows.length;

                    for (int i = 0; i < count; i++) {
                        String data = rawRows[i];
                        // Decodes each row with the same byte layout and hour offset as bindView,
                        // so the sheet matches the list.
                        CryptoHelper crypto = new CryptoHelper(context);
                        String decrypted = crypto.decryptWithKey(data);
                        byte[] packet = GlucoseUtils.hexToBytes(decrypted);

                        int year = GlucoseUtils.toUnsignedInt(packet[1]);
                        int month = GlucoseUtils.toUnsignedInt(packet[2]);
                        int day = GlucoseUtils.toUnsignedInt(packet[3]);
                        int hour = GlucoseUtils.toUnsignedInt(packet[4]);
                        int minute = GlucoseUtils.toUnsignedInt(packet[5]);
                        float unit = (float) ((packet[8] & 0xFF) << 8) + (float) (packet[9] & 0xFF);

                        Calendar cal = Calendar.getInstance();
                        cal.set(year + 2000, month - 1, day, hour, minute);
                        cal.add(Calendar.HOUR, timeOffset.hourOffset);

                        Row row = workbook.createRow(i + 1);
                        {
                            // Column 0 holds the dot-separated date, and column 1 uses the same
                            // time format as the list, based on showTime.
                            row.createCell(0).setCellValue(DateUtil.formatDateDots(cal.getTime()));
                            row.createCell(1).setCellValue(DateUtil.formatTime(cal.getTime(), showTime));
                            double amountValue = unit * 0.01;
                            // The amount gets a "u" suffix, so a raw 300 is written as "3u".
                            row.createCell(2).setCellValue(integerFormat.format(Math.floor(amountValue)) + "u");
                        }
                    }

                    String rootPath = FileUtils.getExternalFilesPath(context);
                    File dir = new File(rootPath, "review");
                    // The timestamp in milliseconds makes the file name different for each export.
                    File excelFilePath = new File(dir, "review_refill_" + System.currentTimeMillis() + ".xls");
                    // Deletes the whole review folder first, so only the newest export file stays
                    // on disk. A failed delete is ignored.
                    try {FileUtils.deleteRecursive(dir);} catch (Exception e) {}
                    FileUtils.createDirectory(dir.getAbsolutePath());
                    FileUtils.createFile(dir, excelFilePath.getAbsolutePath());

                    FileOutputStream outputStream = new FileOutputStream(excelFilePath);
                    exporter.write(outputStream);
                    outputStream.close();

                    // The FileProvider authority is the package name, so it has to match the
                    // provider declared under that authority.
                    return FileProvider.getUriForFile(context, context.getPackageName(), excelFilePath);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Every failure in building or writing the sheet ends in null, which
                    // onPostExecute shows as the export-failure toast.
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Uri uri) {
                // The overlay is hidden on both success and failure.
                activity.hideOverlay();
                if(uri != null) {
                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("application/excel");
                    // The grant flags let the app picked in the chooser open the content URI.
                    share.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    share.putExtra(Intent.EXTRA_STREAM, uri);
                    Intent intent = Intent.createChooser(share, context.getString(R.string.str_253));
                    context.startActivity(intent);
                } else {
                    activity.showToast(activity.getString(R.string.review_export_fail));
                }
            }
        }.execute(null);
    }


    /**
     * Opens the history database and shows the refill rows for the last connected device.
     */
    public void loadHistory() {
        // With no stored address the default is "", so only rows whose btmac is empty match.
        String restorableId = PrefsHelper.getInstance(context).getStringWithDefault("PREF_KEY_CONNECT_DEVICE_ADDRESS", "");
        HistoryDbAdapter dbAdapter = new HistoryDbAdapter(context);
        dbHelper = dbAdapter.getDbHelper();
        // On success the database stays open for the cursor. It is closed only in the catch block
        // or later through dbHelper.
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        try {
                String selection = "";
                selection += "hidden = ''";
                // Doubling single quotes keeps the address inside the SQL string literal. For
                // example, a'b becomes 'a''b'.
                selection += " AND btmac = '" + restorableId.replace("'", "''") + "'";
                // Only rows with type 5 are shown; loadHistory filters on this value alone.
                selection += " AND type = 5";
                String orderBy = "order_index DESC";
                Cursor cursor = database.query("TBL_ENCRYPTION_HISTORY", null, selection, null, null, null, orderBy);
                // Each call makes a new adapter and cursor, and the earlier cursor is not closed
                // here.
                adapter = new HistoryAdapter(context, cursor);
                listView.setAdapter(adapter);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error(context, tag, e.getMessage());
            database.close();
        }
    }

    @Override
    public void onShow() {
        applyTheme();
        // Clearing the flag lets closeWhenReady start a new retry loop after the screen is shown
        // again.
        closePending = false;
        activity.addPasswordInputListener(readyCallback);
        // If the screen data is not a TimeOffset, the offset from an earlier visit stays in place,
        // or stays null on the first visit.
        if(data != null && data instanceof TimeOffset) {
            timeOffset = (TimeOffset) data;
        }
        showTime = PrefsHelper.getInstance(context).getBoolean("PREF_KEY_DISPLAY_TIME");
    }

    @Override
    public void onShown() {
        super.onShown();
        // The Handler posts to the calling thread's looper, so loadHistory runs there about 100 ms
        // after the screen is shown.
        new Handler().postDelayed(this::loadHistory, 100);
    }

    @Override
    public boolean onBackPressed() {
        closeWhenReady();
        // Returning true consumes the back press, and closeWhenReady handles leaving the screen.
        return true;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.img_titlebase_left) {
            SpeechPlayer.getInstance(context).speakText(activity.getString(R.string.easy_voice_backkey));
            // Speaks the back-key prompt before the retry loop starts.
            closeWhenReady();
        } else if (id == R.id.img_titlebase_right) {
            exportReview();
        }
    }

    @Override
    public void applyTheme() {
        super.applyTheme();
        // "Blue" is used when no theme has been saved.
        String savedTheme = PrefsHelper.getInstance(context).getStringWithDefault("PREF_KEY_THEME_NAME", "Blue");
        boolean needsUpdate = (themeName == null || !themeName.equals(savedTheme));
        // Repaints only on the first call or after the saved theme name changes, so showing the
        // screen again costs nothing when the theme is the same.
        if (needsUpdate) {
            topRow.setBackgroundColor(Color.parseColor(ThemeColors.getInstance(context).mainColor));
            themeName = savedTheme;
        }
    }

    @Override
    public Animator createTransitionWithSpec(BaseScreen.TransitionSpec outSpec, BaseScreen incomingScreen, BaseScreen.ResultCallback onComplete) {
        // onShow adds the listener on every visit, so each leave removes it.
        activity.removePasswordInputListener(readyCallback);
        try {
            // If loadHistory never ran, dbHelper is null. The exception this causes is swallowed
            // and the transition goes ahead.
            dbHelper.close();
        } catch (Exception e) {}
        return super.createTransitionWithSpec(outSpec, incomingScreen, onComplete);
    }
}
