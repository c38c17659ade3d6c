/*
 * Shows one day of hourly basal rates from the stored pump history as a bar chart, with the day's
 * total and the sum over a selected hour range, and can export the stored records to a spreadsheet
 * shared through a chooser. onShow picks the starting day in one of two ways. For a Dana-i model
 * it registers connectionListener and asks the pump for its clock, which supplies pumpOffset and
 * the date, then requests a status report before calling syncPumpTime. For other models it starts
 * from tomorrow and calls syncPumpTime directly. syncPumpTime moves selectedDate to an edge date
 * found in the history, loadBasalRates turns that day's records into 24 hourly values and picks a
 * range, and refreshViews draws them. Rates are integers that are divided by 100 for display.
 */
package app.review;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.lormenix.anydana.BaseActivity;
import com.lormenix.anydana.chain.R;
import com.lormenix.anydana.widget.BasalBarchart;
import com.lormenix.danar.util.BleCommendUtil;
import com.lormenix.danar.util.PumpManager;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;

import codec.tags.TaggedCodec;
import app.theme.BackgroundTask;
import app.theme.CryptoHelper;
import app.theme.DateUtil;
import app.theme.GlucoseUtils;
import app.theme.ThemeColors;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.Cell;
import pump.packet.ClockExtPacket;
import pump.packet.StatusReportPacket;
import app.screen.ScreenNavigator;
import app.screen.TitleBarScreen;
import app.storage.HistoryDbAdapter;
import util.DrawableUtils;
import util.FileUtils;
import util.Logger;
import util.PrefsHelper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extends TitleBarScreen, so activity, context, data, logger and tag come from the superclass
 * chain. This view is the click listener for the title buttons, the four arrows and the root view.
 */
public class BasalReviewView extends TitleBarScreen
        implements View.OnClickListener {

    private ScreenNavigator navigator;

    private View rootView;

    private TextView totalBasalTitle;
    private TextView totalBasalValue;
    private TextView basalRateTitle;
    private TextView basalRateValue;
    private TextView basalRateUnit;

    private TextView dateTitle;
    private TextView dateValue;

    private BasalBarchart barChart;
    private TextView startTimeText;
    private TextView endTimeText;

    /**
     * Set from the screen's data in onShow; its serial seeds selectedDate.
     */
    private TimedState state;
    /**
     * Hours added to every stored hour and record time. It is taken from the pump clock packet's
     * extra field and stays 0 until that reply arrives.
     */
    private int pumpOffset;
    /**
     * The day whose history is shown. syncPumpTime moves it, and refreshViews reads it, so it must
     * be set before either runs.
     */
    private Calendar selectedDate = null;

    /**
     * Selected hour range with end exclusive: startHour stays in 0..23 and endHour in 1..24, as
     * kept by the shift methods and loadBasalRates.
     */
    private int startHour = 0;
    private int endHour = 0;
    /**
     * Holds 24 entries after a full load, indexed by offset-adjusted hour. It is null until the
     * first load, which getTotalRate and sumRatesInRange treat as a total of 0.
     */
    private ArrayList<Integer> hourlyRates = null;

    /**
     * applyTheme recolours the titles and chart whenever this is null or differs from the stored
     * theme preference.
     */
    private String themeName = null;
    /**
     * Set while a close retry loop is running; onShow clears it.
     */
    private boolean closePending = false;

    public BasalReviewView(BaseActivity activity, ScreenNavigator callback) {
        super(activity);
        this.navigator = callback;
        View view = View.inflate(activity, R.layout.layout_review_basal, null);
        addView(view, new FrameLayout.LayoutParams(-1, -1));
        rootView = view.findViewById(R.id.lay_rootview);
        rootView.setSoundEffectsEnabled(false);
        // Giving the root view a listener with sound effects off makes taps on empty space silent.
        // Those taps reach onClick but match none of its branches.
        rootView.setOnClickListener(this);

        setTitle(R.string.str_071);

        setTitleLeftBtnImage(R.drawable.btn_back);
        setOnTitleLeftBtnClick(this);

        setTitleRightBtnImage(R.drawable.icon_export);
        setOnTitleRightBtnClick(this);

        totalBasalTitle = (TextView) rootView.findViewById(R.id.txt_tatalbasal_title);
        totalBasalValue = (TextView) rootView.findViewById(R.id.txt_tatalbasal_value);
        basalRateTitle = (TextView) rootView.findViewById(R.id.txt_basalrate_title);
        basalRateValue = (TextView) rootView.findViewById(R.id.txt_basalrate_value);
        basalRateUnit = (TextView) rootView.findViewById(R.id.txt_basalrate_unit);

        dateTitle = (TextView) rootView.findViewById(R.id.txt_date_title);
        dateValue = (TextView) rootView.findViewById(R.id.txt_date_value);

        ImageView dateLeft = (ImageView) rootView.findViewById(R.id.img_date_left);
        ImageView dateRight = (ImageView) rootView.findViewById(R.id.img_date_right);

        barChart = (BasalBarchart) rootView.findViewById(R.id.basal_barchart);

        startTimeText = (TextView) rootView.findViewById(R.id.txt_time_start);
        endTimeText = (TextView) rootView.findViewById(R.id.txt_time_end);

        ImageView timeLeft = (ImageView) rootView.findViewById(R.id.img_time_left);
        ImageView timeRight = (ImageView) rootView.findViewById(R.id.img_time_right);

        dateLeft.setOnClickListener(this);
        dateRight.setOnClickListener(this);
        timeLeft.setOnClickListener(this);
        timeRight.setOnClickListener(this);

        DrawableUtils.applyPressedImage(dateLeft);
        DrawableUtils.applyPressedImage(dateRight);
        DrawableUtils.applyPressedImage(timeLeft);
        DrawableUtils.applyPressedImage(timeRight);
    }

    @Override
    public void onShow() {
        applyTheme();

        closePending = false;

        // Selects the pump model by an exact instanceof check, so the serial only seeds the date
        // when a TimedState was passed.
        if(data != null && data instanceof TimedState) {
            state = (TimedState) data;
            selectedDate = Calendar.getInstance();
            selectedDate.setTimeInMillis(state.serial);
        }

        // The unit label depends on the pump's extra flag.
        basalRateUnit.setText(activity.getString(PumpManager.getInstance(context).isExtraFlagSet() ?
                R.string.str_009 : R.string.str_019));

        if(BleCommendUtil.getInstance().isPumpModelDanaI()) {
            totalBasalTitle.setText(activity.getString(R.string.str_208_1));
            // The callback is registered before the clock request is sent so that the reply can
            // reach connectionListener.
            PumpManager.getInstance(context).addConnectionCallback(connectionListener);
            PumpManager.getInstance(context).sendCommand(new ClockExtPacket());
        } else {
            totalBasalTitle.setText(activity.getString(R.string.str_208));
            // Starts one day past today, then searches for the edge date in the past direction.
            selectedDate = Calendar.getInstance(); // today
            selectedDate.add(Calendar.DATE, 1);
            startHour = 0;
            endHour = 1;
            syncPumpTime(true);
        }
    }

    /**
     * Always consumes the back key. The screen closes itself through closeWhenReady.
     */
    @Override
    public boolean onBackPressed() {
        closeWhenReady();
        return true;
    }

    /**
     * Retries removeVisibleView every 100 ms until it succeeds. closePending stops a second back
     * press from starting a parallel retry loop.
     */
    private void closeWhenReady() {
        if(closePending) return;

        closePending = true;
        post(new Runnable() {
            @Override
            public void run() {
                if(!navigator.removeVisibleView()) {
                    postDelayed(this, 100);
                }
            }
        });
    }

    /**
     * Moves both bounds one hour earlier and wraps them separately, so a one-hour span stays one
     * hour long. For example, start 0 and end 1 become start 23 and end 24.
     */
    private void shiftRangeBack() {
        startHour--;
        if(startHour < 0) startHour = 23;
        endHour--;
        if(endHour < 1) endHour = 24;
        refreshViews();
    }
    /**
     * Moves both bounds one hour later with wrapping. For example, start 23 and end 24 become
     * start 0 and end 1.
     */
    private void shiftRangeForward() {
        endHour++;
        if(endHour > 24) endHour = 1;
        startHour++;
        if(startHour > 23) startHour = 0;
        refreshViews();
    }

    /**
     * pastDate chooses the search direction for HistoryDbAdapter.getEdgeDateTime. A result of 0 or
     * less leaves selectedDate, the chart and the range unchanged. Otherwise the day is reloaded,
     * which also resets the range.
     */
    private void syncPumpTime(boolean pastDate) {
        String mac = PrefsHelper.getInstance(context).getString(
                "PREF_KEY_CONNECT_DEVICE_ADDRESS");

        HistoryDbAdapter dbAdapter = new HistoryDbAdapter(context);
        long edgeTime = dbAdapter.getEdgeDateTime(mac, selectedDate.getTimeInMillis(), pastDate, pumpOffset);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(edgeTime);
        logger.logDebug(tag, "chagneTime = " + cal.getTime());

        boolean success = false;
        if(edgeTime > 0) {
            // update new date
            selectedDate.setTimeInMillis(edgeTime);
            success = true;
        }

        if(success) {
            loadBasalRates();
        }
    }

    /**
     * Sums all hourly entries for the day total shown in totalBasalValue.
     */
    private int getTotalRate() {
        int value = 0;
        if(hourlyRates != null) {
            int count = hourlyRates.size();
            for(int i=0; i<count; i++) {
                value += hourlyRates.get(i);
            }
        }
        return value;
    }

    /**
     * Sums the hours from start up to, but not including, end. For example, start 22 and end 2 add
     * hours 22, 23, 0 and 1, while start 5 and end 8 add hours 5, 6 and 7.
     */
    private int sumRatesInRange(int start, int end) {
        int value = 0;
        if(hourlyRates != null) {
            int count = hourlyRates.size();
            for(int i=0; i<count; i++) {
                // the range may wrap past midnight; equal bounds mean the whole day
                if((start == end) ||
                        (start > end && (start <= i || i < end)) ||
                        (start < end && start <= i && i < end)) {
                    value += hourlyRates.get(i);
                }
            }
        }
        return value;
    }

    /**
     * Values are shown with two decimals, so a stored 125 is shown as "1.25". Date parts are
     * zero-padded to two digits, and the month gets +1 because Calendar months start at 0.
     */
    private void refreshViews() {
        DecimalFormat decimal = new DecimalFormat("0.00");
        DecimalFormat twobyte = new DecimalFormat("00");

        totalBasalValue.setText(decimal.format(getTotalRate() / 100d));
        basalRateValue.setText(decimal.format(sumRatesInRange(startHour, endHour) / 100d));

        Calendar cal = (Calendar) selectedDate.clone();
        dateValue.setText(context.getString(R.string.str_202,
                twobyte.format(cal.get(Calendar.YEAR) % 100),
                twobyte.format(cal.get(Calendar.MONTH) + 1),
                twobyte.format(cal.get(Calendar.DAY_OF_MONTH))));
        startTimeText.setText(twobyte.format(startHour));
        endTimeText.setText(twobyte.format(endHour));

        // The chart receives the same list and range that the text fields show.
        barChart.setData(hourlyRates, startHour, endHour);
    }

    /**
     * Loads the selected day's history records for the connected device's address and builds
     * exactly 24 hourly values. If an exception occurs, for example a record without an "hour" or
     * "value" key, it is logged. hourlyRates then keeps only the entries added before the failure,
     * and the views are not refreshed.
     */
    private void loadBasalRates() {
        try {
            String mac = PrefsHelper.getInstance(context).getString(
                    "PREF_KEY_CONNECT_DEVICE_ADDRESS");

            HistoryDbAdapter dbAdapter = new HistoryDbAdapter(context);
            JSONArray jsonArray = dbAdapter.getHistoryRecords(mac, selectedDate.getTimeInMillis(), pumpOffset);

            ArrayList<JSONObject> arrayList = new ArrayList<>();
            int arraySize = jsonArray.length();
            for(int i=0; i<arraySize; i++) {
                arrayList.add(jsonArray.getJSONObject(i));
            }
            hourlyRates = new ArrayList<>();

            // The range is reset to 0..1 so that a day with no positive rate still shows a valid
            // range.
            startHour = 0;
            endHour = 1;
            boolean first = true;

            // For each hour, at most one record is taken. Hours without a record get 0, so the
            // list index always equals the hour.
            for(int i = 0; i < 24; i++) {
                boolean found = false;

                int count = arrayList.size();
                // Walks the list from its last index down, and d only counts the iterations. When
                // several records map to the same hour, the one nearest the end of the array is
                // used. The removal is followed by a break, so it never shifts an index that is
                // still to be visited.
                for(int d=0, j=count-1; d<count; d++, j--) {
                    JSONObject item = arrayList.get(j);

                    // Shifts the stored hour by the pump offset and wraps at 24. For example, hour
                    // 22 with offset 3 becomes hour 1, and hour 1 with offset -3 becomes hour 22.
                    int hour = item.getInt("hour") + pumpOffset;
                    // Java's % keeps the sign of the dividend. Adding 24 and taking % again maps
                    // negative sums into 0..23.
                    hour = (hour % 24 + 24) % 24;

                    if(hour == i) {

                        int value = item.getInt("value");
                        // The first hour with a positive rate becomes the selected one-hour range.
                        if(first && value > 0) {
                            first = false;
                            startHour = i;
                            endHour = i+1;
                        }

                        hourlyRates.add(value);
                        // Removing the matched record means a later hour can never reuse it.
                        arrayList.remove(j);
                        found = true;
                        break;
                    }
                }

                if(!found) {
                    hourlyRates.add(0);
                }
            }
            refreshViews();

        } catch(Exception ex) {
            ex.printStackTrace();
            Logger.error(context, tag, ex.getMessage());
        }
    }

    /**
     * Drives the Dana-i start-up exchange: the clock reply is handled first, then the status
     * reply. Each reply is posted to the view's message queue, so fields and views are changed on
     * the UI thread.
     */
    private PumpManager.ConnectionCallback connectionListener = new PumpManager.ConnectionCallback() {
        @Override
        public void onResponse(final TaggedCodec taggedCodec) {
            post(new Runnable() {
                @Override
                public void run() {
                    if(taggedCodec instanceof ClockExtPacket) {
                        ClockExtPacket clockExtPacket = (ClockExtPacket) taggedCodec;
                        // Builds the pump's local time from the packet: a two-digit year plus
                        // 2000, and a 1-based month minus 1. It then shifts that time by the
                        // offset in hours.
                        pumpOffset = clockExtPacket.getExtra();
                        selectedDate = Calendar.getInstance();
                        selectedDate.set(clockExtPacket.getYear() + 2000, clockExtPacket.getMonth() - 1, clockExtPacket.getDay(),
                                clockExtPacket.getHour(), clockExtPacket.getMinute(), clockExtPacket.getSecond());
                        selectedDate.add(Calendar.HOUR, pumpOffset);
                        startHour = 0;
                        endHour = 1;
                        // Moves one day ahead, then syncPumpTime(true) searches backwards, which
                        // matches the non-Dana-i path in onShow.
                        selectedDate.add(Calendar.DATE, 1);
                        logger.logDebug(tag, "DanaR_Packet_Option_Get_Pump_UTC_And_Time_Zone ::: mDate = " + selectedDate.getTime() + " long : " + selectedDate.getTimeInMillis());

                        StatusReportPacket packet = new StatusReportPacket();
                        // The history sync waits for the status report reply instead of running
                        // right after the clock reply.
                        PumpManager.getInstance(context).sendCommand(packet);

                    } else if(taggedCodec instanceof StatusReportPacket) {
                        // Unregistering here ends the exchange, so later replies of either type
                        // don't reset the date or sync again.
                        PumpManager.getInstance(context).removeConnectionCallback(connectionListener);

                        StatusReportPacket statusReportPacket = (StatusReportPacket) taggedCodec;
                        syncPumpTime(true);
                    }
                }
            });
        }

        // Connection state changes are ignored by this screen.
        @Override
        public void onConnectionChanged(boolean down, boolean up,
                                        boolean ignoreSupportCheck, boolean ignoreBt, boolean hasOpt,
                                        BluetoothDevice device, boolean connecting, boolean connected) {
        }
    };

    /**
     * Screen data passed to this view. Its serial is read in onShow as epoch milliseconds for the
     * initial date.
     */
    public static class TimedState extends ReviewView.ReviewConfig {
        public TimedState(long serial, int offset) {
            super(serial, offset);
        }
    }

    /**
     * Dispatches on view id. The left date arrow searches the past direction and the right one the
     * future direction. The time arrows shift the hour range without reloading.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();

        if(id == R.id.img_titlebase_left) {
            closeWhenReady();
        } else if(id == R.id.img_titlebase_right) {
            exportToExcel();
        }

        else if(id == R.id.img_date_left || id == R.id.img_date_right) {
            boolean left = id == R.id.img_date_left;
            syncPumpTime(left);
        }

        else if(id == R.id.img_time_left) {
            shiftRangeBack();
        } else if(id == R.id.img_time_right) {
            shiftRangeForward();
        }
    }

    /**
     * Builds the spreadsheet in BackgroundTask.doInBackground. It lists the stored rows of type 11
     * for the connected device, newest first, with one row per record. It writes the file under
     * the external review directory and returns a content Uri. onPostExecute hides the overlay and
     * either opens a share chooser or shows a failure toast.
     */
    private void exportToExcel() {
        new BackgroundTask<String, Uri>() {
            @Override
            protected void onPreExecute() {
                activity.showMessageNoTimeout(activity.getString(R.string.review_export_ing), null);
            }

            @Override
            protected Uri doInBackground(String workSheetName) {
                try {
                    DecimalFormat decimal = new DecimalFormat("0.00");
                    DecimalFormat twobyte = new DecimalFormat("00");

                    Workbook workbook = new HSSFWorkbook();
                    Sheet excel = workbook.createSheet();
                    Row row = excel.createRow(0);
                    Cell cell = row.createCell(0);
                    cell.setCellValue("Date");
                    cell = row.createCell(1);
                    cell.setCellValue("Time");
                    cell = row.createCell(2);
                    cell.setCellValue("Basal Rate");

                    String mac = PrefsHelper.getInstance(context).getStringWithDefault(
                            "PREF_KEY_CONNECT_DEVICE_ADDRESS", "");

                    HistoryDbAdapter adapter = new HistoryDbAdapter(context);
                    StringBuilder builder = new StringBuilder();
                    builder.append("").append("hidden = ''");
                    // Single quotes in the stored address are doubled, so they cannot end the SQL
                    // string literal early.
                    builder.append(" AND btmac = '").append(mac.replace("'", "''")).append("'");
                    String where = builder.toString();
                    String sort = "datetime DESC";
                    SQLiteDatabase db = adapter.getDbHelper().getWritableDatabase();
                    Cursor cursor = db.query("TBL_ENCRYPTION_HISTORY", null, where + " AND type = 11", null,
                            null, null, sort);
                    int count = cursor.getCount();

                    for(int i=0; i<count; i++) {
                        cursor.moveToPosition(i);
                        String rawdata = cursor.getString(cursor.getColumnIndex("rawdata"));
                        // Each rawdata value is decrypted to a hex string, then converted to
                        // bytes.
                        rawdata = new CryptoHelper(context).decryptWithKey(rawdata);
                        byte[] decrypt = GlucoseUtils.hexToBytes(rawdata);

                        // record layout: date and time at bytes 1..5, rate at bytes 8..9
                        int year = GlucoseUtils.toUnsignedInt(decrypt[1]);
                        int month = GlucoseUtils.toUnsignedInt(decrypt[2]);
                        int day = GlucoseUtils.toUnsignedInt(decrypt[3]);
                        int hour = GlucoseUtils.toUnsignedInt(decrypt[4]);
                        int minute = GlucoseUtils.toUnsignedInt(decrypt[5]);
                        // The rate is big-endian in bytes 8 and 9. For example, 0x01 and 0x2C give
                        // 300, which is written as "3.00u".
                        int value = ((0xff & decrypt[8]) << 8) + (0xff & decrypt[9]);
                        Calendar taskDate = Calendar.getInstance();
                        taskDate.set(2000 + year, month - 1, day, hour, minute);
                        // The same pump offset as the chart is applied, so the exported times
                        // match the displayed hours.
                        taskDate.add(Calendar.HOUR, pumpOffset);

                        // Row 0 holds the headers, so record i goes to row i+1.
                        row = excel.createRow(i+1);

                        cell = row.createCell(0);
                        cell.setCellValue(DateUtil.formatDateDots(taskDate.getTime()));
                        cell = row.createCell(1);
                        cell.setCellValue(DateUtil.formatTime(taskDate.getTime(), false));
                        cell = row.createCell(2);
                        cell.setCellValue(decimal.format(value/100d) + "u");
                    }
                    db.close();

                    File externalDir = new File(FileUtils.getExternalFilesPath(context));
                    File reviewDir = new File(externalDir, "review");
                    File excelFile = new File(reviewDir, "review_basal_" + System.currentTimeMillis() + ".xls");

                    // The whole review directory is deleted first, so only the newest export
                    // remains. A failure, such as the directory not existing yet, is ignored.
                    try {
                        FileUtils.deleteRecursive(reviewDir);
                    } catch (Exception e) { /* ignored */ }
                    FileUtils.createDirectory(reviewDir.getAbsolutePath());
                    FileUtils.createFile(reviewDir, excelFile.getAbsolutePath());

                    FileOutputStream fo = new FileOutputStream(excelFile);
                    workbook.write(fo);
                    fo.close();

                    // Returns a content Uri whose authority is the package name. Any exception
                    // above returns null instead, which onPostExecute turns into the failure
                    // toast.
                    return FileProvider.getUriForFile(context,
                            context.getPackageName(), excelFile);

                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Uri result) {
                activity.hideOverlay();

                if(result != null) {
                    Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                    intent.setType("application/excel");
                    intent.setFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | android.content.Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    intent.putExtra(Intent.EXTRA_STREAM, result);
                    intent = Intent.createChooser(intent, context.getString(R.string.str_253));
                    // Read and write access to the file is granted to every package that resolves
                    // the chooser intent, as well as through the intent flags.
                    for(ResolveInfo ri : context.getPackageManager().queryIntentActivities(
                            intent, PackageManager.MATCH_DEFAULT_ONLY)) {
                        String packageName = ri.activityInfo.packageName;
                        logger.logInfo(tag, "package name = " + packageName);
                        context.getApplicationContext().grantUriPermission(
                                packageName, result,
                                android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION
                                        | android.content.Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    }
                    context.startActivity(intent);

                } else {
                    activity.showToast(activity.getString(R.string.review_export_fail));
                }
            }
        }.execute(null);
    }

    /**
     * Reads the stored theme name, which defaults to "Blue", and applies the theme's main colour
     * to the three titles and the chart.
     */
    @Override
    public void applyTheme() {
        super.applyTheme();

        String name = PrefsHelper.getInstance(context).getStringWithDefault(
                "PREF_KEY_THEME_NAME", "Blue");
        if(themeName == null || !themeName.equals(name)) {
            totalBasalTitle.setTextColor(Color.parseColor(ThemeColors.getInstance(context).mainColor));
            basalRateTitle.setTextColor(Color.parseColor(ThemeColors.getInstance(context).mainColor));
            dateTitle.setTextColor(Color.parseColor(ThemeColors.getInstance(context).mainColor));
            barChart.setMainColor(Color.parseColor(ThemeColors.getInstance(context).mainColor));
        }
    }
}
