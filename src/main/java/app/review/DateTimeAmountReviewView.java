/*
 * Lists the stored calibration records for the CGM device address saved in preferences, oldest
 * first, each with its day, time and value. Month headers appear between records, and a floating
 * section label follows the first visible row. onShow accepts ReviewData wrapping a
 * StatusReportPacket. With it, loadEntries queries DeviceDataStore and refreshes the adapter;
 * otherwise closeWhenReady polls parent.removeVisibleView every 100 ms until it succeeds. The
 * packet's speed value picks how values are shown. The adapter, its holders and the scroll
 * listener all share the entries list and swallow exceptions from a null list or an out-of-range
 * index.
 */
package app.review;

import android.animation.Animator;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lormenix.anydana.BaseActivity;
import com.lormenix.anydana.BaseScreen;
import com.lormenix.anydana.chain.R;

import app.screen.ScreenNavigator;
import app.screen.TitleBarScreen;
import app.storage2.DeviceDataStore;
import app.theme.DateUtil;
import app.theme.ThemeColors;
import pump.packet.StatusReportPacket;
import record.CalDataRecord;
import util.PrefsHelper;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DateTimeAmountReviewView extends TitleBarScreen implements View.OnClickListener {

    /**
     * Pads day, hour and minute to two digits, e.g. 9:05 becomes "09:05".
     */
    private static final DecimalFormat TWO_DIGITS_FORMAT = new DecimalFormat("00");
    private static final DecimalFormat INTEGER_FORMAT = new DecimalFormat("0");
    private static final DecimalFormat ONE_DECIMAL_FORMAT = new DecimalFormat("0.0");

    private ScreenNavigator parent = null;

    private View root = null;

    private LinearLayout topRow = null;
    /**
     * Floating header above the list; it becomes visible once the scroll listener first sets its
     * text.
     */
    private View sectionView = null;
    private TextView sectionText = null;

    /**
     * Null until loadEntries runs; afterwards sorted by ascending timestamp.
     */
    private List<CalDataRecord> entries = null;
    private ListView listView = null;
    /**
     * Created once in the constructor; later loads only notify it.
     */
    private EntryAdapter adapter = null;

    private String themeName = null;
    private boolean closePending = false;

    public DateTimeAmountReviewView(BaseActivity activity, ScreenNavigator parent) {
        super(activity);

        this.parent = parent;

        View contentView = View.inflate(activity, R.layout.layout_review_date_time_amount, null);
        addView(contentView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        this.root = contentView.findViewById(R.id.lay_rootview);
        root.setSoundEffectsEnabled(false);
        root.setOnClickListener(this);

        setTitle(R.string.str_310);
        setTitleLeftBtnImage(R.drawable.btn_back);
        setOnTitleLeftBtnClick(this);

        this.topRow = root.findViewById(R.id.lay_toprow);
        this.sectionView = findViewById(R.id.lay_section);
        this.sectionText = root.findViewById(R.id.txt_section);

        this.listView = root.findViewById(R.id.listview);
        // getCount returns 0 while entries is still null, so the empty view shows until data is
        // loaded.
        listView.setAdapter(this.adapter = new EntryAdapter());
        listView.setOnScrollListener(scrollListener);

        listView.setDividerHeight(0);
        listView.setDivider(null);
        listView.setFadingEdgeLength(0);
        listView.setSelector(new ColorDrawable(0x00FFFFFF));
        listView.setEmptyView(findViewById(R.id.lay_nodata));
    }

    /**
     * Keeps the floating header on the month of the first visible row.
     */
    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView absListView, int i) {

        }

        @Override
        public void onScroll(AbsListView absListView, int i, int i1, int i2) {
            try {
                // i is the first visible position; a null list or a position past the end throws,
                // and the catch leaves the header unchanged.
                if (entries.get(i) != null) {
                    long firstItemTime = entries.get(i).getTimestamp();

                    Calendar cal1 = Calendar.getInstance();
                    cal1.setTimeInMillis(firstItemTime);

                    String currentTime = DateUtil.formatMonthYear(cal1.getTime());
                    // Text is set only when the month changes, so scrolling within one month does
                    // no work here.
                    if (!sectionText.getText().toString().equals(currentTime)) {

                        sectionText.setText(currentTime);
                        sectionView.setVisibility(View.VISIBLE);
                    }
                }
            } catch (Exception e) {}
        }
    };

    /**
     * closePending keeps to one retry loop at a time; the runnable re-posts itself every 100 ms
     * until the parent removes this screen, and onShow clears the flag.
     */
    private void closeWhenReady() {
        if (!closePending) {
            closePending = true;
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

    /**
     * Loads every record from time 0 up to now for the stored device address, sorts it and
     * refreshes the list.
     */
    public void loadEntries() {
        long nowMillis = System.currentTimeMillis();

        String currentAddress = PrefsHelper.getInstance(context).getString("PREF_KEY_CGM_POCTECH_DEVICE_ADDRESS");
        entries = new DeviceDataStore(activity).getCalDataBetween(currentAddress, 0, nowMillis);
        // Ascending order is needed because each row's month header is worked out from the record
        // after it; Long.compare avoids the overflow a subtraction could cause.
        Collections.sort(entries, new Comparator<CalDataRecord>() {
            @Override
            public int compare(CalDataRecord o1, CalDataRecord o2) {
                return Long.compare(o1.getTimestamp(), o2.getTimestamp());
            }
        });
        adapter.notifyDataSetChanged();
   }

    private class EntryAdapter extends BaseAdapter {

        /**
         * Returns null instead of throwing when entries is null or i is out of range.
         */
        @Override
        public CalDataRecord getItem(int i) {
            try {
                return entries.get(i);
            } catch (Exception e) {}

            return null;
        }

        @Override
        public int getCount() {
            try {
                return entries.size();
            } catch (Exception e) {}

            return 0;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            EntryViewHolder holder = null;
            if (convertView == null) {
                // Rows are inflated once and reused afterwards through the holder kept in the tag.
                convertView = inflate(context, R.layout.layout_review_date_time_amount_listitem, null);
                holder = new EntryViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (EntryViewHolder) convertView.getTag();
            }

            holder.bindEntry(i, getItem(i));

            return convertView;
        }

        private class EntryViewHolder {
            /**
             * Holds the record bound last; it is set only after the whole bind succeeds.
             */
            private CalDataRecord entry = null;

            private TextView dateView = null;
            private TextView timeView = null;
            private TextView amountView = null;
            private TextView unitView = null;

            private LinearLayout sectionRoot = null;
            private TextView sectionView = null;

            public EntryViewHolder(View root) {
                dateView = (TextView) root.findViewById(R.id.txt_date);
                timeView = (TextView) root.findViewById(R.id.txt_time);
                amountView = (TextView) root.findViewById(R.id.txt_amount);
                unitView = (TextView) root.findViewById(R.id.txt_amount_unit);

                sectionRoot = (LinearLayout) root.findViewById(R.id.lay_section_root);
                sectionView = (TextView) root.findViewById(R.id.txt_section);
            }

            /**
             * Any exception during binding is caught, leaving the row as it was last bound.
             */
            public void bindEntry(int position, CalDataRecord b) {
                if (b != null) {
                    try {
                        long time = b.getTimestamp();
                        Calendar cal1 = Calendar.getInstance();
                        cal1.setTimeInMillis(time);
                        int currentYear = cal1.get(Calendar.YEAR);
                        int currentMonth = cal1.get(Calendar.MONTH) + 1;
                        int currentDay = cal1.get(Calendar.DAY_OF_MONTH);
                        int currentHour = cal1.get(Calendar.HOUR_OF_DAY);
                        int currentMinute = cal1.get(Calendar.MINUTE);
                        float amount = b.getValue();

                        // a month header is shown when the next entry falls in another month
                        boolean showSection = false;
                        // The last row has no next record, so get(position + 1) throws and the row
                        // gets no header. For 31 Jan followed by 2 Feb, the Jan row shows a header
                        // for February.
                        try {
                            cal1.setTimeInMillis(entries.get(position + 1).getTimestamp());
                            int nextYear = cal1.get(Calendar.YEAR);
                            int nextMonth = cal1.get(Calendar.MONTH) + 1;

                            if (currentYear != nextYear || currentMonth != nextMonth) {
                                // The header date is set to the first of the next record's month
                                // at midnight before formatting.
                                cal1.set(nextYear, nextMonth - 1, 1, 0, 0, 0);
                                sectionView.setText(DateUtil.formatMonthYear(cal1.getTime()));
                                showSection = true;
                            }
                        } catch (Exception e) {}

                        if (showSection) {
                            sectionRoot.setVisibility(View.VISIBLE);
                        } else {
                            // GONE is needed so that a recycled row that had a header loses it.
                            sectionRoot.setVisibility(View.GONE);
                        }
                        dateView.setText(TWO_DIGITS_FORMAT.format(currentDay));
                        timeView.setText(TWO_DIGITS_FORMAT.format(currentHour) + ":" + TWO_DIGITS_FORMAT.format(currentMinute));

                        // A speed of 0 converts the value: it is scaled by 100 and truncated to an
                        // int, then multiplied by 18 and divided by 100 with integer division,
                        // e.g. 6.5 gives 650, then 11700, then 117. Any other speed shows one
                        // decimal, e.g. "6.5".
                        if (data.data.getSpeed() == 0) {
                            unitView.setText(R.string.str_031);
                            int amountMg = (int)(amount * 100) * 18 / 100;
                            amountView.setText(INTEGER_FORMAT.format(amountMg));

                        } else {
                            unitView.setText(R.string.str_032);
                            amountView.setText(ONE_DECIMAL_FORMAT.format(amount));
                        }

                        // Both colours are set on every bind, so recycled rows follow the current
                        // theme.
                        unitView.setTextColor(Color.parseColor(ThemeColors.getInstance(DateTimeAmountReviewView.this.context).mainColor));
                        amountView.setTextColor(Color.parseColor(ThemeColors.getInstance(DateTimeAmountReviewView.this.context).mainColor));

                        this.entry = b;

                    } catch (Exception e) {}
                }
            }
        }
    }


    /**
     * Screen data wrapper; its packet's speed picks the display units in bindEntry.
     */
    public static class ReviewData {
        StatusReportPacket data = null;

        public ReviewData(StatusReportPacket data) {
            this.data = data;
        }
    }

    /**
     * Rebound on each onShow; the holders read it while binding.
     */
    private ReviewData data = null;

    @Override
    public void onShow() {
        data = null;
        if (super.data != null && super.data instanceof ReviewData) {
            data = (ReviewData)super.data;
        }
        // The header colour is refreshed before any loading, including when the screen then
        // closes.
        applyTheme();

        closePending = false;
        if (data != null) {
            // The query runs on the calling thread each time the screen is shown.
            loadEntries();
        } else {
            closeWhenReady();
        }
    }

    @Override
    public boolean onBackPressed() {
        // Returning true consumes the back press; closing goes through the retry loop.
        closeWhenReady();
        return true;
    }

    @Override
    public void onClick(View view) {
        // Only the left title button is handled; other clicks, including the root, do nothing.
        switch (view.getId()) {
            case R.id.img_titlebase_left:
                closeWhenReady();
                break;

        }
    }

    @Override
    public void applyTheme() {
        super.applyTheme();

        // Falls back to "Blue"; topRow is recoloured only when this name differs from the last one
        // applied.
        String pref_themeName = PrefsHelper.getInstance(context).getStringWithDefault("PREF_KEY_THEME_NAME", "Blue");
        if (themeName == null || !themeName.equals(pref_themeName)) {
            topRow.setBackgroundColor(Color.parseColor(ThemeColors.getInstance(context).mainColor));
            themeName = pref_themeName;
        }
    }

    @Override
    public Animator createTransitionWithSpec(BaseScreen.TransitionSpec spec, BaseScreen old_screen, final BaseScreen.ResultCallback done_callback) {
        // Returns the base transition unchanged.
        Animator animator = super.createTransitionWithSpec(spec, old_screen, done_callback);

        return animator;
    }

}
