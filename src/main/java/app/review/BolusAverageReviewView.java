/*
 * Shows bolus averages over five fixed windows of 3, 7, 14, 21 and 28 days, taken from the
 * ValueGroupMessage carried in the screen data, and can export the same five rows to an .xls file
 * shared through a send chooser. onShow takes the AverageData from super.data, installs a fresh
 * adapter and recolours the header. When no AverageData is present, onShow starts closing instead.
 * The adapter's holders read the data field, so rows are filled only after onShow has bound it.
 * Back presses and the left title button both go through closeWhenReady, which shares the
 * closePending flag with onShow.
 */
package app.review;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.lormenix.anydana.BaseActivity;
import com.lormenix.anydana.chain.R;

import app.screen.ScreenNavigator;
import app.screen.TitleBarScreen;
import app.theme.BackgroundTask;
import app.theme.ThemeColors;
import device.protocol.ValueGroupMessage;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import util.FileUtils;
import util.PrefsHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;

public class BolusAverageReviewView extends TitleBarScreen implements View.OnClickListener {
    /**
     * Pads day counts to two digits, e.g. 3 becomes "03" and 28 stays "28".
     */
    private static final DecimalFormat TWO_DIGITS_FORMAT = new DecimalFormat("00");
    private static final DecimalFormat ONE_DECIMAL_FORMAT = new DecimalFormat("0.0");

    /**
     * Navigator whose removeVisibleView is polled until this screen is taken off.
     */
    private ScreenNavigator parent = null;

    /**
     * Header row whose background applyTheme sets to the theme's main colour.
     */
    private LinearLayout topRow = null;

    private ListView listView = null;

    /**
     * Rebound on every onShow; stays null when the screen data is not an AverageData.
     */
    private AverageData data = null;

    /**
     * Theme last applied to topRow; null makes the first applyTheme always recolour.
     */
    private String themeName = null;
    private boolean closePending = false;

    public BolusAverageReviewView(BaseActivity activity, ScreenNavigator parent) {
        super(activity);

        this.parent = parent;

        View contentView = View.inflate(activity, R.layout.layout_review_bolusaverage, null);
        addView(contentView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Taps on the background reach onClick and fall through its switch, so they are consumed
        // without action or click sound.
        View root = contentView.findViewById(R.id.lay_rootview);
        root.setSoundEffectsEnabled(false);
        root.setOnClickListener(this);

        setTitle(R.string.str_053);
        setTitleLeftBtnImage(R.drawable.btn_back);
        setOnTitleLeftBtnClick(this);
        setTitleRightBtnImage(R.drawable.icon_export);
        setOnTitleRightBtnClick(this);

        this.topRow = root.findViewById(R.id.lay_toprow);

        this.listView = (ListView) root.findViewById(R.id.listview);

        listView.setDividerHeight(0);
        listView.setDivider(null);
        listView.setFadingEdgeLength(0);
        // A fully transparent selector, so tapped rows show no highlight.
        listView.setSelector(new ColorDrawable(0x00FFFFFF));
        listView.setEmptyView(findViewById(R.id.lay_nodata));
    }

    /**
     * The closePending flag keeps to one retry loop at a time. The runnable re-posts itself
     * every 100 ms until parent.removeVisibleView() returns true. onShow clears the flag so that
     * a new binding can schedule again.
     */
    private void closeWhenReady() {
        if (!closePending) {
            closePending = true;
            post(new Runnable() {
                @Override
                public void run() {
                    // A false result re-posts this same runnable, and the first attempt already
                    // runs from the view's message queue after the current event finishes.
                    if (!parent.removeVisibleView()) {
                        postDelayed(this, 100);
                    }
                }
            });
        }
    }

    /**
     * Rows are identified by position alone: getItem gives null and every id is 0, and each row's
     * content comes from data through bindRow.
     */
    class AverageAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return 5;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AverageViewHolder holder;
            // A recycled row keeps its holder in the view tag, so inflation and findViewById run
            // only for new rows.
            if (convertView == null) {
                convertView = View.inflate(context, R.layout.layout_review_bolusaverage_listitem, null);
                holder = new AverageViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (AverageViewHolder) convertView.getTag();
            }
            holder.bindRow(position);
            return convertView;
        }

        private class AverageViewHolder {
            private TextView titleView = null;
            private TextView amountView = null;

            AverageViewHolder(View root) {
                titleView = (TextView) root.findViewById(R.id.txt_title);
                amountView = (TextView) root.findViewById(R.id.txt_amount);
                // The amount colour is fixed when the holder is created from the theme current at
                // that moment; onShow's new adapter makes the list inflate fresh rows.
                amountView.setTextColor(Color.parseColor(ThemeColors.getInstance(context).mainColor));
            }

            /**
             * Maps positions 0 to 4 to the windows 3, 7, 14, 21 and 28 days and to getValueOne
             * through getValueFive; the initial values only matter for a position outside that
             * range.
             */
            public void bindRow(int position) {
                int days = 3;
                int amount = 0;
                switch (position) {
                    case 0 :
                        days = 3;
                        amount = data.summary.getValueOne();
                        break;
                    case 1:
                        days = 7;
                        amount = data.summary.getValueTwo();
                        break;
                    case 2:
                        days = 14;
                        amount = data.summary.getValueThree();
                        break;
                    case 3:
                        days = 21;
                        amount = data.summary.getValueFour();
                        break;
                    case 4:
                        days = 28;
                        amount = data.summary.getValueFive();
                        break;
                }
                // The title is str_158 with the padded day count, e.g. position 1 gives "07". In
                // the amount, 1237 gives 0.1 × 1237 = 123.7, floor 123, × 0.1 = 12.3, shown as
                // "12.3" followed by str_009.
                titleView.setText(context.getString(R.string.str_158, TWO_DIGITS_FORMAT.format(days)));
                // amount is in hundredths; shown truncated to one decimal
                amountView.setText(ONE_DECIMAL_FORMAT.format(Math.floor((0.1 * amount)) * 0.1) + context.getString(R.string.str_009));
            }
        }
    }

    /**
     * Wrapper passed as screen data; onShow only accepts data of this type.
     */
    public static class AverageData {
        ValueGroupMessage summary = null;

        public AverageData(ValueGroupMessage summary) {
            this.summary = summary;
        }
    }

    /**
     * Builds an HSSF (.xls) workbook off the UI thread: a header row, then one row per window with
     * the day count stored as text and the amount as text ending in "u".
     */
    private void exportToExcel() {
        new BackgroundTask<Void, Uri>() {
            @Override
            protected void onPreExecute() {
                // The message has no timeout; onPostExecute hides it on both success and failure.
                activity.showMessageNoTimeout(activity.getString(R.string.review_export_ing), null);
            }

            @Override
            protected Uri doInBackground(Void aVoid) {
                try {
                    Workbook exporter = new HSSFWorkbook();
                    Sheet workbook = exporter.createSheet();

                    Row titleRow = workbook.createRow(0);
                    titleRow.createCell(0).setCellValue("Average");
                    titleRow.createCell(1).setCellValue("Amount");

                    Row avg3Row = workbook.createRow(1);
                    avg3Row.createCell(0).setCellValue("3");
                    // Uses the same floor-to-tenths step as the list, so the exported text matches
                    // the screen.
                    avg3Row.createCell(1).setCellValue(ONE_DECIMAL_FORMAT.format(Math.floor((0.1 * data.summary.getValueOne())) * 0.1) + "u");

                    Row avg7Row = workbook.createRow(2);
                    avg7Row.createCell(0).setCellValue("7");
                    avg7Row.createCell(1).setCellValue(ONE_DECIMAL_FORMAT.format(Math.floor((0.1 * data.summary.getValueTwo())) * 0.1) + "u");

                    Row avg14Row = workbook.createRow(3);
                    avg14Row.createCell(0).setCellValue("14");
                    avg14Row.createCell(1).setCellValue(ONE_DECIMAL_FORMAT.format(Math.floor((0.1 * data.summary.getValueThree())) * 0.1) + "u");

                    Row avg21Row = workbook.createRow(4);
                    avg21Row.createCell(0).setCellValue("21");
                    avg21Row.createCell(1).setCellValue(ONE_DECIMAL_FORMAT.format(Math.floor((0.1 * data.summary.getValueFour())) * 0.1) + "u");

                    Row avg28Row = workbook.createRow(5);
                    avg28Row.createCell(0).setCellValue("28");
                    avg28Row.createCell(1).setCellValue(ONE_DECIMAL_FORMAT.format(Math.floor((0.1 * data.summary.getValueFive())) * 0.1) + "u");

                    File reviewDir = new File(FileUtils.getExternalFilesPath(context), "review");
                    // The millisecond timestamp gives each export its own file name.
                    File excelFile = new File(reviewDir, "review_bolus_average_" + System.currentTimeMillis() + ".xls");

                    try {
                        // The whole review directory is removed first, so only the newest export
                        // stays on disk; a failed delete is ignored and the export goes on.
                        FileUtils.deleteRecursive(reviewDir);
                    } catch (Exception e) {}
                    FileUtils.createDirectory(reviewDir.getAbsolutePath());
                    FileUtils.createFile(reviewDir, excelFile.getAbsolutePath());

                    FileOutputStream stream = new FileOutputStream(excelFile);
                    exporter.write(stream);
                    stream.close();

                    // The authority passed is the package name; getUriForFile throws when the file
                    // is not under a path the provider covers, which ends in the catch below and a
                    // null result.
                    Uri contentUri = FileProvider.getUriForFile(context, context.getPackageName(), excelFile);

                    return contentUri;

                } catch (Exception e) {
                    // Any failure while building, writing or sharing the file returns null, which
                    // onPostExecute reports as a failed export.
                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Uri contentUri) {
                // The progress message is hidden before either branch.
                activity.hideOverlay();

                if (contentUri == null) {
                    activity.showToast(activity.getString(R.string.review_export_fail));
                    return;
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("application/excel");
                // The grant flags let the receiving app open the content URI.
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                intent.putExtra(Intent.EXTRA_STREAM, contentUri);

                // The chooser lists apps that accept ACTION_SEND with this type, under the str_253
                // title.
                Intent chooser = Intent.createChooser(intent, context.getString(R.string.str_253));
                context.startActivity(chooser);
            }

        }.execute(null);
    }

    @Override
    public void onShow() {
        // Cleared first, so a previous binding never outlives a show with other data.
        data = null;
        if (super.data != null && super.data instanceof AverageData) {
            data = (AverageData)super.data;
        }
        // A new adapter on each show resets the list to the current data.
        AverageAdapter adapter = new AverageAdapter();
        listView.setAdapter(adapter);
        applyTheme();

        // Reset here so a close can be scheduled again after an earlier one.
        closePending = false;
        if (data != null) {
            adapter.notifyDataSetChanged();
        } else {
            // Without usable data, the screen removes itself instead of showing rows.
            closeWhenReady();
        }
    }

    @Override
    public boolean onBackPressed() {
        closeWhenReady();
        // Returning true consumes the back press; closing is handled here.
        return true;
    }

    @Override
    public void onClick(View view) {
        // Only the two title buttons act; any other clicked view, including the root, does
        // nothing.
        switch (view.getId()) {
            case R.id.img_titlebase_left:
                closeWhenReady();
                break;

            case R.id.img_titlebase_right:
                exportToExcel();
                break;

        }
    }

    @Override
    public void applyTheme() {
        super.applyTheme();

        // Falls back to "Blue" when no theme preference is stored.
        String pref_themeName = PrefsHelper.getInstance(context).getStringWithDefault("PREF_KEY_THEME_NAME", "Blue");
        // Recolours only when the theme differs from the one last applied, e.g. after a theme
        // change between shows.
        if (themeName == null || !themeName.equals(pref_themeName)) {
            topRow.setBackgroundColor(Color.parseColor(ThemeColors.getInstance(context).mainColor));
            themeName = pref_themeName;
        }
    }

}
