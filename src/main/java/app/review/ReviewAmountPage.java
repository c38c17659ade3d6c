/*
 * Shows a list of history records kept in encrypted form for the connected device, and exports
 * them to a spreadsheet that is offered through a share chooser. When the screen is shown it reads
 * its ReviewArgs. If the pump model check is true, it first asks the pump for a StatusPacket,
 * stores that packet's value as an hour offset and then loads the list; otherwise it loads the
 * list straight away. Each row is decrypted and decoded where it is shown or exported, shifted by
 * the same hour offset, and formatted one of two ways depending on the status speed. The list
 * cursor and the database helper live in fields that later export and close calls depend on.
 */
package app.review;

import android.animation.Animator;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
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
import app.theme.ThemeColors;
import codec.tags.TaggedCodec;
import pump.packet.StatusPacket;
import pump.packet.StatusReportPacket;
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

public class ReviewAmountPage extends TitleBarScreen implements View.OnClickListener {

    /**
     * Carries the status report this screen needs; onShow accepts only an instance of this class
     * as its data, and its getSpeed and getEnabledState values choose the amount format and the
     * clock style.
     */
    public static class ReviewArgs {
        StatusReportPacket status;
        public ReviewArgs(StatusReportPacket status) {
            this.status = status;
        }
    }

    /**
     * Null until reloadHistory has run; the scroll listener and the export read it, and any
     * exception this causes is caught in their try blocks.
     */
    private ReviewCursorAdapter adapter = null;
    /**
     * Kept so createTransitionWithSpec can close the database when the screen leaves.
     */
    private SQLiteOpenHelper dbHelper = null;

    private ReviewArgs args;
    private ScreenNavigator pageHost;
    /**
     * Hours added to every decoded record time. It starts at zero and is set only from a
     * StatusPacket reply, so the branch that loads history straight away uses whatever value it
     * already holds.
     */
    private int timeOffsetHours;
    private String themeName = null;
    /**
     * Stops goBack from starting a second retry loop while one is already waiting; onShow resets
     * it.
     */
    private boolean backPending = false;
    private boolean is12Hour;

    /**
     * Pads the day of the month to two digits, so 7 is shown as "07".
     */
    private static final DecimalFormat TWO_DIGIT_FORMAT = new DecimalFormat("00");
    private static final DecimalFormat INTEGER_FORMAT = new DecimalFormat("0");
    private static final DecimalFormat ONE_DECIMAL_FORMAT = new DecimalFormat("0.0");

    private LinearLayout topRow;
    private View sectionView;
    private TextView sectionText;
    private ListView listView;

    /**
     * Builds a list row for each cursor record by decrypting its rawdata column. The cursor's own
     * datetime column is read only by the scroll listener.
     */
    private class ReviewCursorAdapter extends CursorAdapter {

        public ReviewCursorAdapter(Context context, Cursor c) {
            super(context, c, 0);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(R.layout.layout_review_date_time_amount_listitem, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {

            TextView txtDate = (TextView) view.findViewById(R.id.txt_date);
            TextView txtTime = (TextView) view.findViewById(R.id.txt_time);
            TextView txtAmount = (TextView) view.findViewById(R.id.txt_amount);
            TextView txtAmountUnit = (TextView) view.findViewById(R.id.txt_amount_unit);
            LinearLayout layout = (LinearLayout) view.findViewById(R.id.lay_section_root);

            try {

                // raw data is stored as encrypted hex
                String hex = cursor.getString(cursor.getColumnIndex("rawdata"));
                // Column values are hex text that must be decrypted and converted back to bytes.
                // Index 0 is not read; indices 1 to 5 hold the time fields and 8 to 9 hold the
                // amount.
                String decrypted = new CryptoHelper(ReviewAmountPage.this.context).decryptWithKey(hex);
                byte[] data = GlucoseUtils.hexToBytes(decrypted);

                int year = GlucoseUtils.toUnsignedInt(data[1]);
                int month = GlucoseUtils.toUnsignedInt(data[2]);
                int date = GlucoseUtils.toUnsignedInt(data[3]);
                int hour = GlucoseUtils.toUnsignedInt(data[4]);
                int minute = GlucoseUtils.toUnsignedInt(data[5]);
                // Bytes 8 and 9 form a big-endian unsigned 16-bit value; for example 0x01 and 0x2C
                // give 256 + 44 = 300.
                float basal = (float) ((data[8] & 0xff) << 8) + (data[9] & 0xff);

                Calendar calc = Calendar.getInstance();
                // The year byte counts from 2000, and the month is shifted down by one because
                // Calendar months start at zero, so a stored 3 becomes Calendar.MARCH.
                calc.set(year + 2000, month-1, date, hour, minute);
                calc.add(Calendar.HOUR, timeOffsetHours);
                long timestamp1 = calc.getTimeInMillis();

                // show a section header when the next record falls in another month
                boolean isSectionVisible = false;
                // Rows are sorted newest first, so the next cursor position holds the older
                // neighbour; on the last row the move fails and no header is shown.
                if (cursor.moveToPosition(cursor.getPosition() + 1)) {

                    TextView txtSection = (TextView) view.findViewById(R.id.txt_section);

                    String nextHex = cursor.getString(cursor.getColumnIndex("rawdata"));
                    String nextDecrypted = new CryptoHelper(ReviewAmountPage.this.context).decryptWithKey(nextHex);
                    byte[] nextData = GlucoseUtils.hexToBytes(nextDecrypted);

                    year = GlucoseUtils.toUnsignedInt(nextData[1]);
                    month = GlucoseUtils.toUnsignedInt(nextData[2]);
                    date = GlucoseUtils.toUnsignedInt(nextData[3]);
                    hour = GlucoseUtils.toUnsignedInt(nextData[4]);
                    minute = GlucoseUtils.toUnsignedInt(nextData[5]);

                    Calendar nextCalc = Calendar.getInstance();
                    nextCalc.set(year + 2000, month-1, date, hour, minute);
                    nextCalc.add(Calendar.HOUR, timeOffsetHours);
                    long timestamp2 = nextCalc.getTimeInMillis();

                    Calendar cal1 = Calendar.getInstance();
                    Calendar cal2 = Calendar.getInstance();
                    cal1.setTimeInMillis(timestamp1);
                    cal2.setTimeInMillis(timestamp2);

                    // A header appears only when the two times, after the offset, fall in
                    // different months or years. For a March row followed by a February row, it
                    // shows February's month and year under the March row to introduce the older
                    // group.
                    if (cal1.get(Calendar.YEAR) != cal2.get(Calendar.YEAR) ||
                        cal1.get(Calendar.MONTH) != cal2.get(Calendar.MONTH)) {
                        isSectionVisible = true;
                        txtSection.setText(DateUtil.formatMonthYear(cal2.getTime()));
                    }
                }

                layout.setVisibility(isSectionVisible ? View.VISIBLE : View.GONE);

                txtDate.setText(TWO_DIGIT_FORMAT.format(calc.get(Calendar.DAY_OF_MONTH)));
                txtTime.setText(DateUtil.formatTime(calc.getTime(), is12Hour));

                // update values
                String strAmount = "";
                // A speed of zero shows the whole value with the str_031 unit; any other speed
                // passes it through GlucoseUtils.mgdlToMmol and shows one decimal with the str_032
                // unit.
                if (args.status.getSpeed() == 0) {
                    txtAmountUnit.setText(R.string.str_031);
                    strAmount = INTEGER_FORMAT.format(basal);
                }
                else {
                    txtAmountUnit.setText(R.string.str_032);
                    strAmount = ONE_DECIMAL_FORMAT.format(GlucoseUtils.mgdlToMmol((int) basal));
                }

                // text
                txtAmount.setText(strAmount);

                // color
                txtAmountUnit.setTextColor(Color.parseColor(ThemeColors.getInstance(ReviewAmountPage.this.context).mainColor));
                txtAmount.setTextColor(Color.parseColor(ThemeColors.getInstance(ReviewAmountPage.this.context).mainColor));
            }
            catch(Exception ex) {
                // A record that fails to decrypt or is too short ends here, and the row keeps
                // whatever text its recycled view already showed.
                ex.printStackTrace();
            }
        }
    }

    /**
     * Inflates the layout, wires both title buttons and the root view to onClick, and sets up the
     * list. The list gets its adapter only later, from reloadHistory.
     */
    public ReviewAmountPage(BaseActivity activity, ScreenNavigator host) {
        super(activity);
        pageHost = host;
        View view = inflate(activity, R.layout.layout_review_date_time_amount, null);
        addView(view, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        View lay_rootview = view.findViewById(R.id.lay_rootview);
        lay_rootview.setSoundEffectsEnabled(false);
        lay_rootview.setOnClickListener(this);

        setTitle(R.string.str_063);
        setTitleLeftBtnImage(R.drawable.btn_back);
        setOnTitleLeftBtnClick(this);
        setTitleRightBtnImage(R.drawable.icon_export);
        setOnTitleRightBtnClick(this);

        topRow = (LinearLayout) lay_rootview.findViewById(R.id.lay_toprow);
        sectionView = findViewById(R.id.lay_section);
        sectionText = (TextView) lay_rootview.findViewById(R.id.txt_section);
        listView = (ListView) lay_rootview.findViewById(R.id.listview);

        listView.setOnScrollListener(scrollListener);
        listView.setDividerHeight(0);
        listView.setDivider(null);
        listView.setFadingEdgeLength(0);
        // A fully transparent selector, with the divider and fading edge removed, keeps rows from
        // showing any highlight or separator.
        listView.setSelector(new ColorDrawable(0x00ffffff));
        listView.setEmptyView(findViewById(R.id.lay_nodata));

        TextView txt_title = (TextView) lay_rootview.findViewById(R.id.txt_title_amount);
        txt_title.setText(R.string.str_298);
    }

    /**
     * Asks the host to remove the visible view and, while that returns false, tries again every
     * 100 ms with the same Runnable until it succeeds.
     */
    private void goBack() {

        if(backPending)
            return;
        backPending = true;

        post(new Runnable()
        {
            @Override
            public void run() {

                if(pageHost.removeVisibleView())
                    return;

                postDelayed(this, 100);
            }
        });
    }

    private void exportExcel() {

        // Reads the rows on the UI thread, builds and writes the workbook in the background, then
        // hides the progress message and either shows a failure toast or opens the share chooser.
        new BackgroundTask<Void, Uri>()
        {
            private String[] hexRows;

            @Override
            protected void onPreExecute() {
                activity.showMessageNoTimeout(activity.getString(R.string.review_export_ing), null);

                // Rows are read here on the UI thread so the list keeps sole use of its cursor.
                try {
                    // If this throws, hexRows stays null. The length read in doInBackground then
                    // throws, is caught there, and the null result leads to the failure toast.
                    hexRows = HistoryDbAdapter.readRawRows(adapter);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            protected Uri doInBackground(Void params) {

                try {

                    Workbook workbook = new HSSFWorkbook();
                    Sheet excelWorkbook = workbook.createSheet();
                    Row sheetRow = excelWorkbook.createRow(0);

                    sheetRow.createCell(0).setCellValue("Date");
                    sheetRow.createCell(1).setCellValue("Time");
                    sheetRow.createCell(2).setCellValue("Amount");

                    String strUnit = args.status.getSpeed() == 0 ?
                                     context.getString(R.string.str_031) : context.getString(R.string.str_032);

                    // write content
                    int count = hexRows.length;
                    // Each row i goes to spreadsheet row i + 1, below the header row. Times and
                    // amounts are decoded and formatted exactly as the list rows are.
                    for (int i = 0; i < count; i++) {

                        String hex = hexRows[i];
                        String decrypted = new CryptoHelper(context).decryptWithKey(hex);
                        byte[] data = GlucoseUtils.hexToBytes(decrypted);

                        int year = GlucoseUtils.toUnsignedInt(data[1]);
                        int month = GlucoseUtils.toUnsignedInt(data[2]);
                        int date = GlucoseUtils.toUnsignedInt(data[3]);
                        int hour = GlucoseUtils.toUnsignedInt(data[4]);
                        int minute = GlucoseUtils.toUnsignedInt(data[5]);
                        float basal = (float) ((data[8] & 0xff) << 8) + (data[9] & 0xff);

                        Calendar calc = Calendar.getInstance();
                        calc.set(year + 2000, month-1, date, hour, minute);
                        calc.add(Calendar.HOUR, timeOffsetHours);

                        // value
                        String strAmount = args.status.getSpeed() == 0 ?
                                           INTEGER_FORMAT.format(basal) :
                                           ONE_DECIMAL_FORMAT.format(GlucoseUtils.mgdlToMmol((int) basal));

                        // write records
                        sheetRow = excelWorkbook.createRow(i + 1);
                        sheetRow.createCell(0).setCellValue(DateUtil.formatDateDots(calc.getTime()));
                        sheetRow.createCell(1).setCellValue(DateUtil.formatTime(calc.getTime(), is12Hour));
                        sheetRow.createCell(2).setCellValue(strAmount + strUnit);
                    }

                    File destPath = new File(FileUtils.getExternalFilesPath(context), "review");
                    File destFile = new File(destPath, "review_glucose_" + System.currentTimeMillis() + ".xls");
                    try {
                        // The whole review folder is removed first, so each export leaves only its
                        // newest timestamped file behind. A failure here, such as the folder not
                        // existing, is ignored.
                        FileUtils.deleteRecursive(destPath);
                    } catch(Exception ex) { }

                    FileUtils.createDirectory(destPath.getAbsolutePath());
                    FileUtils.createFile(destPath, destFile.getAbsolutePath());

                    FileOutputStream fos = new FileOutputStream(destFile);
                    workbook.write(fos);
                    fos.close();

                    // Uses the package name as the FileProvider authority, so a provider with that
                    // authority must be declared for the URI to be created.
                    return FileProvider.getUriForFile(context, context.getPackageName(), destFile);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Uri result) {

                activity.hideOverlay();

                if (result == null) {
                    activity.showToast(activity.getString(R.string.review_export_fail));
                }
                else {
                    Intent intentSend = new Intent(Intent.ACTION_SEND);
                    intentSend.setType("application/excel");
                    // Lets the app picked in the chooser read the shared file through the content
                    // URI.
                    intentSend.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    intentSend.putExtra(Intent.EXTRA_STREAM, result);

                    Intent chooser = Intent.createChooser(intentSend, context.getString(R.string.str_253));
                    context.startActivity(chooser);
                }
            }
        }.execute(null);
    }

    /**
     * Queries records that are not hidden, belong to the saved device address and have type 6,
     * newest order_index first, and hands the cursor to a new adapter. Single quotes in the
     * address are doubled so the address stays a single SQL string literal.
     */
    public void reloadHistory() {

        String macId = PrefsHelper.getInstance(context).getStringWithDefault(
                "PREF_KEY_CONNECT_DEVICE_ADDRESS", "");

        // The helper is stored so it can be closed later, when the screen transition starts.
        dbHelper = new HistoryDbAdapter(context).getDbHelper();
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {

            String where = "";
            where += "hidden = '' AND ";
            where += "btmac = '" + macId.replace("'", "''") + "'";
            where += " AND ";
            where += "type = 6";

            Cursor cursor = db.query("TBL_ENCRYPTION_HISTORY", null, where, null, null, null,
                                     "order_index DESC");

            adapter = new ReviewCursorAdapter(context, cursor);
            listView.setAdapter(adapter);

        } catch (Exception ex) {
            ex.printStackTrace();
            Logger.error(context, tag, ex.getMessage());
        }
    }

    @Override
    public void onShow() {

        // Arguments come from the base screen's data; anything that is not ReviewArgs is treated
        // as missing, and the screen navigates back.
        args = null;
        if(data != null && data instanceof ReviewArgs) {
            args = (ReviewArgs)data;
        }

        applyTheme();
        backPending = false;

        // argument check.
        if(args == null) {
            goBack();
            return;
        }

        // An enabled state of 1 selects 12-hour time formatting for both the list and the export.
        is12Hour = args.status.getEnabledState() == 1;

        // on Dana-i, fetch the pump's time offset before loading history.
        if (BleCommendUtil.getInstance().isPumpModelDanaI()) {

            // The callback is registered before the command is sent, so the reply cannot arrive
            // while no listener is attached.
            PumpManager.getInstance(context).addConnectionCallback(connectionListener);
            PumpManager.getInstance(context).sendCommand(new StatusPacket());
        }
        else {
            // load history from the database
            reloadHistory();
        }
    }

    @Override
    public boolean onBackPressed() {

        goBack();
        return true;
    }

    @Override
    public void onClick(View v) {

        int vid = v.getId();
        if (vid == R.id.img_titlebase_left) {
            goBack();
        }
        else if (vid == R.id.img_titlebase_right) {
            exportExcel();
        }
    }

    @Override
    public void applyTheme() {
        super.applyTheme();
        
        String strThemeName = PrefsHelper.getInstance(context).getStringWithDefault(
                "PREF_KEY_THEME_NAME", "Blue");
        
        // Repaints the top row only the first time or after the stored theme name changes, with
        // Blue used when no name is saved.
        if(themeName == null || !themeName.equals(strThemeName)) {
            topRow.setBackgroundColor(Color.parseColor(ThemeColors.getInstance(context).mainColor));
            themeName = strThemeName;
        }
    }

    @Override
    public Animator createTransitionWithSpec(BaseScreen.TransitionSpec spec, BaseScreen screen, BaseScreen.ResultCallback callback) {

        // Closes the database before the transition runs; an exception, such as dbHelper still
        // being null, is ignored.
        try { dbHelper.close(); }
        catch(Exception ex) { }

        return super.createTransitionWithSpec(spec, screen, callback);
    }

    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener()
    {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) { }

        // Reads the datetime column of the first visible row and shows its month and year in the
        // header above the list. The text is set only when it differs, which avoids needless
        // updates while scrolling inside one month.
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            try {

                Cursor cursor = adapter.getCursor();
                if(cursor.moveToPosition(firstVisibleItem)) {

                    long timestamp1 = DateUtil.parseTimestamp(cursor.getString(cursor.getColumnIndex("datetime")));

                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(timestamp1);

                    String sectionString = DateUtil.formatMonthYear(cal.getTime());
                    if(!sectionText.getText().toString().equals(sectionString)) {
                        sectionText.setText(sectionString);
                        sectionView.setVisibility(VISIBLE);
                    }
                }
            }
            catch(Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    private PumpManager.ConnectionCallback connectionListener = new PumpManager.ConnectionCallback()
    {
        // Only a StatusPacket is handled. The callback removes itself first, so a later status
        // reply cannot reload the list again, then stores the packet's status as the hour offset
        // and loads history.
        private void handleResponse(TaggedCodec response) {

            if(response instanceof StatusPacket) {

                PumpManager.getInstance(context).removeConnectionCallback(connectionListener);

                StatusPacket packet = (StatusPacket)response;
                timeOffsetHours = packet.getStatus();

                reloadHistory();
            }
        }

        @Override
        public void onResponse(TaggedCodec response) {
            // Replies are moved onto the view's thread so the field and list updates run on the UI
            // thread.
            post(() -> handleResponse(response));
        }

        @Override
        public void onConnectionChanged(boolean send, boolean recv, boolean sendType, boolean recvType, boolean reservoir, BluetoothDevice device, boolean sound, boolean basal) { }
    };
}
