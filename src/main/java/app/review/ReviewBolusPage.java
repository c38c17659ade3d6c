/*
 * Shows a scrollable list of stored bolus records for the last connected pump and can export them
 * as a spreadsheet that is offered through a share chooser. onShow reads the ReviewConfig hour
 * offset and the time-format preference. onShown then waits 100 ms and calls loadHistory, which
 * opens a cursor on the history table and hands it to BolusHistoryAdapter. The adapter and the
 * export task both decrypt each row's hex payload and read the same byte offsets: year from 2000,
 * month, day, hour, minute, duration, a code byte and a two-byte amount in hundredths. Leaving the
 * page closes the database helper in createTransitionWithSpec.
 */
package app.review;

import android.animation.Animator;
import android.animation.AnimatorSet;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.lormenix.anydana.BaseActivity;
import com.lormenix.anydana.BaseScreen;
import com.lormenix.anydana.chain.R;
import com.lormenix.danar.util.PumpManager;

import app.screen.ScreenNavigator;
import app.screen.TitleBarScreen;
import app.storage.HistoryDbAdapter;
import app.theme.BackgroundTask;
import app.theme.CryptoHelper;
import app.theme.DateUtil;
import app.theme.GlucoseUtils;
import app.theme.ThemeColors;
import app.theme.SpeechPlayer;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import util.AnimatorUtils;
import util.FileUtils;
import util.Logger;
import util.PrefsHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.util.Calendar;

/**
 * Title-bar page that owns the list, its cursor adapter and the database helper. It is also the
 * click listener for the title buttons, the legend toggle and the legend close area.
 */
public class ReviewBolusPage extends TitleBarScreen implements View.OnClickListener {
    /**
     * Pads day, minute and code-nibble values to two digits, so 5 becomes "05".
     */
    private static final DecimalFormat twoDigitFormat = new DecimalFormat("00");
    /**
     * Formats amounts with two decimals; a stored 150 times 0.01 gives "1.50".
     */
    private static final DecimalFormat twoDecimalFormat = new DecimalFormat("0.00");
    /**
     * Stays null until loadHistory succeeds; the scroll listener returns early while it is null,
     * and the export reads its rows from it.
     */
    private BolusHistoryAdapter adapter = null;
    private LinearLayout codeLayout;
    /**
     * Supplies the hour offset added to every decoded timestamp, in both the list and the export.
     */
    private ReviewConfig config;
    /**
     * Read from PREF_KEY_DISPLAY_TIME in onShow and passed to DateUtil.formatTime for list rows
     * and exported rows alike.
     */
    private boolean displayTime;
    private SQLiteOpenHelper dbHelper = null;
    private FrameLayout codeCloseLayout;
    private boolean hideScheduled = false;
    private ListView historyList;
    private View sectionLayout;
    private TextView sectionText;
    /**
     * Last theme name applied; null forces the first applyTheme call to paint the top row.
     */
    private String themeName = null;
    private LinearLayout topRowLayout;
    private ScreenNavigator controller;

    /**
     * Keeps the floating section header in step with the month of the first visible row.
     */
    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (adapter == null) {
                return;
            }

            // Any failure reading or parsing the row is only printed, so the header keeps its
            // previous text.
            try {
                Cursor cursor = adapter.getCursor();
                // This repositions the adapter's own cursor; if firstVisibleItem is past the last
                // row, moveToPosition returns false and nothing changes.
                if (cursor.moveToPosition(firstVisibleItem)) {
                    String dateTimeStr = cursor.getString(cursor.getColumnIndex("datetime"));
                    long timestamp = DateUtil.parseTimestamp(dateTimeStr);

                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(timestamp);

                    String yearMonth = DateUtil.formatMonthYear(cal.getTime());
                    // Text is set only when the month differs, so repeated scroll callbacks within
                    // one month do no extra layout work.
                    if (!sectionText.getText().toString().equals(yearMonth)) {
                        sectionText.setText(yearMonth);
                        sectionLayout.setVisibility(View.VISIBLE);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }
    };

    /**
     * Inflates the page layout, sets the title from the pump's sync state, and wires the title-bar
     * buttons and list settings; history is loaded later, after the page is shown.
     */
    public ReviewBolusPage(BaseActivity activity, ScreenNavigator navigator) {
        super(activity);
        controller = navigator;

        // Add main view
        View mainView = View.inflate(activity, R.layout.layout_review_bolus, null);
        addView(mainView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Set click handler on layout root
        View rootLayout = mainView.findViewById(R.id.lay_rootview);
        // Taps on the root reach onClick, which matches none of its ids and does nothing; sound
        // effects are off so these taps stay silent.
        rootLayout.setSoundEffectsEnabled(false);
        rootLayout.setOnClickListener(this);

        // Set title
        PumpManager pumpMgr = PumpManager.getInstance(context);
        // A synced pump gets a title made of two strings joined without a separator; otherwise a
        // fixed string resource is used.
        if (pumpMgr.isSynced()) {
            String synced = activity.getString(R.string.easy_history_menu_bolus) + activity.getString(R.string.easy_confirm_menu_history);
            setTitle(synced);
        } else {
            setTitle(R.string.str_051);
        }

        // Set title bar buttons
        setTitleLeftBtnImage(R.drawable.btn_back);
        setOnTitleLeftBtnClick(this);
        setTitleRightBtnImage(R.drawable.icon_export);
        setOnTitleRightBtnClick(this);

        // Initialize views
        topRowLayout = (LinearLayout) rootLayout.findViewById(R.id.lay_toprow);
        sectionLayout = findViewById(R.id.lay_section);
        sectionText = (TextView) rootLayout.findViewById(R.id.txt_section);
        View sectionBtnLayout = (LinearLayout) rootLayout.findViewById(R.id.lay_section_code);
        codeLayout = (LinearLayout) rootLayout.findViewById(R.id.lay_code);
        codeCloseLayout = (FrameLayout) rootLayout.findViewById(R.id.lay_code_close);
        historyList = (ListView) rootLayout.findViewById(R.id.listview);

        // Setup list view
        historyList.setOnScrollListener(scrollListener);
        historyList.setDividerHeight(0);
        historyList.setDivider(null);
        historyList.setFadingEdgeLength(0);
        // 0xFFFFFF as an ARGB int has alpha zero, so the selector is fully transparent and pressed
        // rows show no highlight.
        historyList.setSelector(new ColorDrawable(0xFFFFFF));
        // ListView shows this no-data layout instead of the list while the adapter is null or its
        // cursor has no rows.
        historyList.setEmptyView(findViewById(R.id.lay_nodata));

        // Setup click handlers
        sectionBtnLayout.setOnClickListener(this);
        codeCloseLayout.setOnClickListener(this);
    }

    /**
     * This guard stops repeated back presses from starting several retry loops. onShow clears it
     * again when the page is reused.
     */
    private void scheduleSectionHide() {
        // The runnable reposts itself every 100 ms while removeVisibleView returns false, and each
        // run starts the slide-out animation again.
        if (!hideScheduled) {
            hideScheduled = true;
            post(new Runnable() {
                @Override
                public void run() {
                    // Slide the code panel out of view
                    animateCodePanel(false);

                    // Retry until the navigator has removed this page
                    if (!controller.removeVisibleView()) {
                        // do it again
                        postDelayed(this, 100);
                    }
                }
            });
        }
    }

    /**
     * Slides the code legend panel horizontally over 500 ms. When showing, the close area is
     * revealed as the animation starts. When hiding, the close area is hidden only when the
     * animation ends, so it keeps catching taps during the slide.
     */
    private void animateCodePanel(boolean show) {
        AnimatorSet animSet;
        Animator.AnimatorListener listener;

        if (show) {
            animSet = new AnimatorSet();
            // The panel runs from the screen width to a small negative offset, so it comes in from
            // the right edge.
            animSet.play(AnimatorUtils.translationXAnimator(codeLayout, 500,
                            activity.getScreenWidth(),
                            -context.getResources().getDimensionPixelSize(R.dimen.xxh_10pixels)));

            listener = new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    codeCloseLayout.setVisibility(View.VISIBLE);
                    codeLayout.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            };
        } else {
            animSet = new AnimatorSet();
            // Only a target offset is given here. The panel keeps its visibility and simply rests
            // at that offset.
            animSet.play(AnimatorUtils.translationXAnimator(codeLayout, 500,
                            context.getResources().getDimensionPixelSize(R.dimen.xxh_420pixels)));

            listener = new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    codeCloseLayout.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            };
        }

        animSet.addListener(listener);
        animSet.start();
    }

    /**
     * Builds an .xls with one header row and one row per stored record, writes it under the review
     * directory in external files, and shares it. Rows are copied in onPreExecute and decoded and
     * written in doInBackground. onPostExecute hides the progress message, then shows either a
     * failure toast or the chooser.
     */
    private void exportBolusHistory() {
        new BackgroundTask<String,Uri>() {
            private String[] rawRows;

            @Override
            protected void onPreExecute() {
                // The progress message has no timeout; onPostExecute removes it with hideOverlay
                // on both success and failure.
                activity.showMessageNoTimeout(activity.getString(R.string.review_export_ing), null);

                // Rows are read here on the UI thread so the list keeps sole use of its cursor.
                try {
                    // If reading fails, rawRows stays null. The loop in doInBackground then
                    // throws, null is returned, and the failure toast is shown.
                    rawRows = HistoryDbAdapter.readRawRows(adapter);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected Uri doInBackground(String param) {
                try {
                    String sheetName;
                    Workbook excelExporter = new HSSFWorkbook();
                    Sheet sheet = excelExporter.createSheet();
                    Row row = sheet.createRow(0);
                    row.createCell(0).setCellValue("Date");
                    row.createCell(1).setCellValue("Time");
                    row.createCell(2).setCellValue("Amount");
                    row.createCell(3).setCellValue("Duration");
                    row.createCell(4).setCellValue("Code");

                    int count = rawRows.length;
                    for (int i = 0; i < count; i++) {
                        String rawData = rawRows[i];
                        byte[] eventData = GlucoseUtils.hexToBytes(new CryptoHelper(context).decryptWithKey(rawData));

                        // Bytes are read as unsigned. The stored month is one-based and Calendar
                        // months are zero-based, so a stored 3 becomes 2, which Calendar treats as
                        // March.
                        int i2 = GlucoseUtils.toUnsignedInt(eventData[1]);
                        int i3 = GlucoseUtils.toUnsignedInt(eventData[2]) - 1;
                        int i4 = GlucoseUtils.toUnsignedInt(eventData[3]);
                        int i5 = GlucoseUtils.toUnsignedInt(eventData[4]);
                        int i6 = GlucoseUtils.toUnsignedInt(eventData[5]);
                        int duration = GlucoseUtils.toUnsignedInt(eventData[6]);
                        int info = GlucoseUtils.toUnsignedInt(eventData[7]);
                        // Big-endian 16-bit amount: bytes 0x01 and 0x2C give 256 + 44 = 300,
                        // written as "3.00u".
                        int amount = ((eventData[8] & 0xFF) << 8) + (eventData[9] & 0xFF);

                        // Only the high nibble of the code byte picks the label: 0x80 gives S,
                        // 0xC0 gives E, 0xA0 gives DS, and every other value gives DE. The low
                        // nibble feeds the duration column.
                        int extIdx = info & 0xF0;
                        if (extIdx == 0x80) {
                            sheetName = "S";
                        } else if (extIdx == 0xC0) {
                            sheetName = "E";
                        } else if (extIdx == 0xA0) {
                            sheetName = "DS";
                        } else {
                            sheetName = "DE";
                        }

                        Calendar cal = Calendar.getInstance();
                        // The year byte is an offset from 2000. Calendar starts at the current
                        // time, so seconds and milliseconds keep their current values.
                        cal.set(2000 + i2, i3, i4, i5, i6);
                        // The offset is added after the fields are set, so Calendar rolls over day
                        // and month edges; 23:30 plus 2 hours gives 01:30 the next day.
                        cal.add(Calendar.HOUR, config.hours);

                        // Row 0 holds the header, so copied row i goes to sheet row i + 1.
                        row = sheet.createRow(i + 1);
                        row.createCell(0).setCellValue(DateUtil.formatDateDots(cal.getTime()));
                        row.createCell(1).setCellValue(DateUtil.formatTime(cal.getTime(), displayTime));
                        row.createCell(2).setCellValue(twoDecimalFormat.format((double)amount * 0.01) + "u");
                        // The low nibble of the code byte and the duration byte are joined with a
                        // colon; code 0x82 with duration 5 gives "02:05".
                        row.createCell(3).setCellValue(twoDigitFormat.format(info & 0xF) + ":" + twoDigitFormat.format(duration));
                        row.createCell(4).setCellValue(sheetName);
                    }

                    // Prepare file
                    File shareDir = new File(FileUtils.getExternalFilesPath(context), "review");
                    // The millisecond timestamp gives each export its own file name.
                    File shareFile = new File(shareDir, "review_bolus_" + System.currentTimeMillis() + ".xls");
                    try {
                        // The whole review directory is removed first so earlier exports do not
                        // accumulate. A failure here, such as the directory not existing yet, is
                        // ignored.
                        FileUtils.deleteRecursive(shareDir);
                    } catch (Exception e) {
                    }
                    FileUtils.createDirectory(shareDir.getAbsolutePath());
                    FileUtils.createFile(shareDir, shareFile.getAbsolutePath());

                    // Write data to file
                    FileOutputStream fos = new FileOutputStream(shareFile);
                    excelExporter.write(fos);
                    fos.close();

                    // The FileProvider authority used is the package name, and it must match the
                    // provider declared for the app. The returned content URI lets the receiving
                    // app open the file.
                    return FileProvider.getUriForFile(context, context.getPackageName(), shareFile);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Uri uri) {
                activity.hideOverlay();

                if (uri == null) {
                    activity.showToast(activity.getString(R.string.review_export_fail));
                    return;
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("application/excel");
                // Grants read and write access on the URI to whichever app the user picks.
                intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                Intent targetShareIntent = Intent.createChooser(intent, context.getString(R.string.str_253));
                context.startActivity(targetShareIntent);
            }
        }.execute("");
    }

    /**
     * The query runs on the UI thread and only rows for the last connected pump address are shown.
     * The helper is kept so createTransitionWithSpec can close it.
     */
    public void loadHistory() {
        PrefsHelper prefs = PrefsHelper.getInstance(context);
        // With the empty default, the btmac condition matches only rows whose btmac is empty.
        String pumpMac = prefs.getStringWithDefault("PREF_KEY_CONNECT_DEVICE_ADDRESS", "");
        dbHelper = new HistoryDbAdapter(context).getDbHelper();
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        try {
            String query = "";
            query += "hidden = ''";
            // Single quotes in the address are doubled so it stays a single SQL string literal.
            query += " AND btmac = '" + pumpMac.replace("'", "''") + "'";
            query += " AND type = 2";

            // A null column list returns every column. Rows come highest order_index first, which
            // is the order bindView uses when it compares a row with the next one.
            Cursor cursor = db.query("TBL_ENCRYPTION_HISTORY", null, query, null, null, null, "order_index DESC");
            adapter = new BolusHistoryAdapter(context, cursor);
            historyList.setAdapter(adapter);
        } catch (Exception e1) {
            // On failure the previous adapter, if any, stays set; with none, the list keeps
            // showing its empty view.
            e1.printStackTrace();
            Logger.error(context, tag, e1.getMessage());
        }
    }

    @Override
    public void onShow() {
        applyTheme();
        hideScheduled = false;

        // config is replaced only when the page data is a ReviewConfig; otherwise the earlier
        // value is kept.
        if (data != null && data instanceof ReviewConfig) {
            this.config = (ReviewConfig) data;
        }

        PrefsHelper prefs = PrefsHelper.getInstance(context);
        displayTime = prefs.getBoolean("PREF_KEY_DISPLAY_TIME");
    }

    @Override
    public void onShown() {
        super.onShown();
        // Loading is delayed by 100 ms after the page is shown, rather than run inside onShown
        // itself.
        final Handler handler = new Handler();
        // The Handler binds to the calling UI thread, so loadHistory and its query run there as
        // well.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Load history from database
                loadHistory();
            }
        }, 100);
    }

    @Override
    public boolean onBackPressed() {
        // Close this page
        scheduleSectionHide();

        // Returning true marks back as handled; the page removes itself through
        // scheduleSectionHide.
        return true;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.img_titlebase_left) {
            // Only the title-bar back button speaks; the hardware back key in onBackPressed goes
            // straight to scheduleSectionHide.
            SpeechPlayer.getInstance(context).speakText(activity.getString(R.string.easy_voice_backkey));
            scheduleSectionHide();
        } else if (id == R.id.img_titlebase_right) {
            exportBolusHistory();
        } else if (id == R.id.lay_section_code) {
            animateCodePanel(true);
        } else if (id == R.id.lay_code_close) {
            animateCodePanel(false);
        }
    }

    @Override
    public void applyTheme() {
        super.applyTheme();
        PrefsHelper prefs = PrefsHelper.getInstance(context);
        String theme = prefs.getStringWithDefault("PREF_KEY_THEME_NAME", "Blue");
        // The top row is repainted only when the stored theme name, "Blue" by default, differs
        // from the last one applied.
        if (themeName == null || !themeName.equals(theme)) {
            ThemeColors colorTheme = ThemeColors.getInstance(context);
            topRowLayout.setBackgroundColor(Color.parseColor(colorTheme.mainColor));

            // Remember for next check
            themeName = theme;
        }
    }

    @Override
    public android.animation.Animator createTransitionWithSpec(BaseScreen.TransitionSpec spec, BaseScreen nextPage, BaseScreen.ResultCallback resultCb) {
        // Close database
        try {
            // Errors from close, including dbHelper still being null because loadHistory never
            // ran, are swallowed so the transition still proceeds.
            dbHelper.close();
        } catch (Exception e) {
        }

        return super.createTransitionWithSpec(spec, nextPage, resultCb);
    }

    /**
     * Page data passed in by the opener; hours is added to every decoded record time.
     */
    public static class ReviewConfig {
        int hours;

        public ReviewConfig(int hours) {
            this.hours = hours;
        }
    }

    /**
     * Binds one decoded record per row. Each row also decodes the next row, and when the month
     * changes between them, this row's section row shows the next row's month.
     */
    private class BolusHistoryAdapter extends CursorAdapter {
        public BolusHistoryAdapter(Context context, Cursor cursor) {
            super(context, cursor, 0);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // The holder was attached in newView, so recycled views skip findViewById.
            final ViewHolder holder = (ViewHolder) view.getTag();
            // The section row stays hidden unless the next row falls in a different month.
            int sectionVisibility = View.GONE;

            try {
                // Decrypt and extract raw data
                String rawData = cursor.getString(cursor.getColumnIndex("rawdata"));
                byte[] normData = GlucoseUtils.hexToBytes(new CryptoHelper(ReviewBolusPage.this.context).decryptWithKey(rawData));

                int normYear = GlucoseUtils.toUnsignedInt(normData[1]);
                int normMonth = GlucoseUtils.toUnsignedInt(normData[2]) - 1;
                int normDay = GlucoseUtils.toUnsignedInt(normData[3]);
                int normHour = GlucoseUtils.toUnsignedInt(normData[4]);
                int normMinute = GlucoseUtils.toUnsignedInt(normData[5]);
                int normDuration = GlucoseUtils.toUnsignedInt(normData[6]);
                int normCode = GlucoseUtils.toUnsignedInt(normData[7]);
                int normAmount = ((normData[8] & 0xFF) << 8) + (normData[9] & 0xFF);

                final Calendar calendar = Calendar.getInstance();
                // Here the duration byte is also passed as the seconds field; lenient Calendar
                // rolls values of 60 or more into the next minute.
                calendar.set(2000 + normYear, normMonth, normDay, normHour, normMinute, normDuration);
                calendar.add(Calendar.HOUR, config.hours);

                // This moves the shared cursor to the next row. The last row has no next row, so
                // it never shows a section row.
                if (cursor.moveToPosition(cursor.getPosition() + 1)) {
                    String nextData = cursor.getString(cursor.getColumnIndex("rawdata"));
                    byte[] nextNormData = GlucoseUtils.hexToBytes(new CryptoHelper(ReviewBolusPage.this.context).decryptWithKey(nextData));

                    int nextYear = GlucoseUtils.toUnsignedInt(nextNormData[1]);
                    int nextMonth = GlucoseUtils.toUnsignedInt(nextNormData[2]) - 1;
                    int nextDay = GlucoseUtils.toUnsignedInt(nextNormData[3]);
                    int nextHour = GlucoseUtils.toUnsignedInt(nextNormData[4]);
                    int nextMinute = GlucoseUtils.toUnsignedInt(nextNormData[5]);

                    Calendar nextCalendar = Calendar.getInstance();
                    nextCalendar.set(2000 + nextYear, nextMonth, nextDay, nextHour, nextMinute);
                    nextCalendar.add(Calendar.HOUR, config.hours);

                    // Year and month are both compared, so January 2023 next to January 2024 still
                    // counts as a change.
                    if (calendar.get(Calendar.YEAR) != nextCalendar.get(Calendar.YEAR) || calendar.get(Calendar.MONTH) != nextCalendar.get(Calendar.MONTH)) {
                        sectionVisibility = View.VISIBLE;
                        holder.sectionTitle.setText(DateUtil.formatMonthYear(nextCalendar.getTime()));
                    }
                }

                holder.sectionRow.setVisibility(sectionVisibility);
                // Only the day of month is shown; the month comes from the section headers.
                holder.dateText.setText(twoDigitFormat.format(calendar.get(Calendar.DATE)));
                holder.timeText.setText(DateUtil.formatTime(calendar.getTime(), displayTime));
                // Stored hundredths: 1250 gives "12.50"; the unit is a separate view tinted with
                // the theme color.
                holder.amountText.setText(twoDecimalFormat.format((double)normAmount * 0.01));
                holder.amountText.setTextColor(Color.parseColor(ThemeColors.getInstance(ReviewBolusPage.this.context).mainColor));
                holder.unitText.setTextColor(Color.parseColor(ThemeColors.getInstance(ReviewBolusPage.this.context).mainColor));
                // Same layout as the export's duration column: code nibble, a colon, then the
                // duration byte.
                holder.durationText.setText(twoDigitFormat.format(normCode & 0xF) + ":" + twoDigitFormat.format(normDuration));
                // Uses the same high-nibble mapping as the export labels, with the DE drawable as
                // the fallback.
                int code = R.drawable.code_de;
                int extIdx = normCode & 0xF0;
                if (extIdx == 0x80) {
                    code = R.drawable.code_s;
                } else if (extIdx == 0xC0) {
                    code = R.drawable.code_e;
                } else if (extIdx == 0xA0) {
                    code = R.drawable.code_ds;
                }
                holder.codeImage.setImageResource(code);
            } catch (Exception e) {
                // If decoding fails partway, any views not yet set keep the values left from the
                // recycled view's previous row.
                e.printStackTrace();
            }
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // attachToRoot is false because the ListView adds the returned view itself.
            final View view = LayoutInflater.from(context).inflate(R.layout.layout_review_bolus_listitem, parent, false);
            final ViewHolder holder = new ViewHolder(view);
            view.setTag(holder);
            return view;
        }

        /**
         * Caches the child views of one list item so bindView avoids repeated findViewById
         * lookups.
         */
        private final class ViewHolder {
            TextView amountText;
            TextView dateText;
            TextView durationText;
            ImageView codeImage;
            TextView sectionTitle;
            LinearLayout sectionRow;
            TextView timeText;
            TextView unitText;

            public ViewHolder(View view) {
                dateText = (TextView) view.findViewById(R.id.txt_date);
                timeText = (TextView) view.findViewById(R.id.txt_time);
                amountText = (TextView) view.findViewById(R.id.txt_amount);
                unitText = (TextView) view.findViewById(R.id.txt_unit);
                durationText = (TextView) view.findViewById(R.id.txt_duration);
                codeImage = (ImageView) view.findViewById(R.id.img_code);
                // These belong to each item's own layout, separate from the page's floating
                // section header.
                sectionRow = (LinearLayout) view.findViewById(R.id.lay_section_root);
                sectionTitle = (TextView) view.findViewById(R.id.txt_section);
            }
        }
    }
}
