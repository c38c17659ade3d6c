/*
 * Lists stored history records for the currently connected device, highest order_index first. Each
 * row shows the day of the month, a time and one of two status texts, with a month header where
 * the month changes. Each rawdata value is decrypted with CryptoHelper and turned from hex into
 * bytes: bytes 1 to 5 give a year counted from 2000, the month, day, hour and minute, and byte 7 a
 * type code whose value 79 selects str_162. onShow takes the hour offset and the time-format
 * preference. onShown loads the cursor 100 ms later, and the export button writes the same rows to
 * an .xls sheet and offers it through a share chooser.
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

import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.util.Calendar;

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

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

public class ReviewListView extends TitleBarScreen implements View.OnClickListener {
	/**
	 * Pads the day of the month to two digits, e.g. 7 becomes "07".
	 */
	private static final DecimalFormat TWO_DIGITS = new DecimalFormat("00");
	private ReviewCursorAdapter cursorAdapter = null;

	private ListView listView;
	private SQLiteOpenHelper dbHelper = null;
	private View sectionView;
	private TextView sectionText;
	private LinearLayout topRow;
	private ScreenNavigator host;
	private String themeName = null;
	/**
	 * Set by scheduleClose and cleared in onShow, so repeated back presses post only one close
	 * task.
	 */
	private boolean closePending = false;
	private boolean showTime;
	/**
	 * Hours added to every record time, in the rows, the scroll header and the export.
	 */
	private TimeOffset offset;

	public ReviewListView(BaseActivity context, app.screen.ScreenNavigator container) {
		super(context);
		host = container;

		View view = View.inflate(context, R.layout.layout_review_date_time_amount, null);
		// -1 is MATCH_PARENT for both width and height.
		addView(view, new FrameLayout.LayoutParams(-1, -1));

		View root = view.findViewById(R.id.lay_rootview);
		root.setSoundEffectsEnabled(false);
		// Root clicks reach onClick but match neither title button id, so they do nothing there.
		root.setOnClickListener(this);

		setTitle(R.string.str_067);
		setTitleLeftBtnImage(R.drawable.btn_back);
		setOnTitleLeftBtnClick(this);
		setTitleRightBtnImage(R.drawable.icon_export);
		setOnTitleRightBtnClick(this);

		topRow = (LinearLayout) root.findViewById(R.id.lay_toprow);
		sectionView = findViewById(R.id.lay_section);
		sectionText = (TextView) root.findViewById(R.id.txt_section);
		listView = (ListView) root.findViewById(R.id.listview);
		listView.setOnScrollListener(scrollListener);
		listView.setDividerHeight(0);
		listView.setDivider(null);
		listView.setFadingEdgeLength(0);
		// 0xFFFFFF has an alpha of 0, so the pressed-row highlight is fully transparent.
		listView.setSelector(new ColorDrawable(0xFFFFFF));
		listView.setEmptyView(findViewById(R.id.lay_nodata));

		TextView title = (TextView) root.findViewById(R.id.txt_title_amount);
		title.setText(R.string.str_161);
	}

	private class ReviewCursorAdapter extends CursorAdapter {
		public ReviewCursorAdapter(Context c, Cursor p1) {
			// Flags 0 register no auto-requery and no content observer; the cursor is used as it
			// was when loaded.
			super(c, p1, 0);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			TextView date = (TextView) view.findViewById(R.id.txt_date);
			TextView time = (TextView) view.findViewById(R.id.txt_time);
			TextView amount = (TextView) view.findViewById(R.id.txt_amount);
			View unit = view.findViewById(R.id.txt_amount_unit);
			unit.setVisibility(View.GONE);
			LinearLayout section = (LinearLayout) view.findViewById(R.id.lay_section_root);
			try {
				String rawdata = cursor.getString(cursor.getColumnIndex("rawdata"));
				byte[] rawBytes = GlucoseUtils.hexToBytes(new CryptoHelper(ReviewListView.this.context).decryptWithKey(rawdata));
				int year = GlucoseUtils.toUnsignedInt(rawBytes[1]);
				int month = GlucoseUtils.toUnsignedInt(rawBytes[2]);
				int day = GlucoseUtils.toUnsignedInt(rawBytes[3]);
				int hour = GlucoseUtils.toUnsignedInt(rawBytes[4]);
				int minute = GlucoseUtils.toUnsignedInt(rawBytes[5]);
				int typeCode = GlucoseUtils.toUnsignedInt(rawBytes[7]);
				Calendar cal = Calendar.getInstance();
				// The record's month is 1-based while Calendar's is 0-based: year byte 24 and
				// month byte 3 give March 2024.
				cal.set(2000 + year, month - 1, day, hour, minute);
				// offset is only assigned in onShow from a TimeOffset screen parameter. Rows bound
				// before that end in the catch below.
				cal.add(Calendar.HOUR, offset.hours);
				// Show the month header when the next entry falls in another month
				int visibility = View.GONE;
				// This moves the adapter's cursor to the next row. On the last row the move fails
				// and the header stays hidden.
				if (cursor.moveToPosition(cursor.getPosition() + 1)) {
					TextView headerText = (TextView) view.findViewById(R.id.txt_section);
					String nextRaw = cursor.getString(cursor.getColumnIndex("rawdata"));
					byte[] nextBytes = GlucoseUtils.hexToBytes(new CryptoHelper(ReviewListView.this.context).decryptWithKey(nextRaw));
					int nextYear = GlucoseUtils.toUnsignedInt(nextBytes[1]);
					int nextMonth = GlucoseUtils.toUnsignedInt(nextBytes[2]);
					Calendar nextCal = Calendar.getInstance();
					nextCal.set(2000 + nextYear, nextMonth - 1,
							GlucoseUtils.toUnsignedInt(nextBytes[3]),
							GlucoseUtils.toUnsignedInt(nextBytes[4]),
							GlucoseUtils.toUnsignedInt(nextBytes[5]));
					if (cal.get(Calendar.YEAR) != nextCal.get(Calendar.YEAR)
							|| cal.get(Calendar.MONTH) != nextCal.get(Calendar.MONTH)) {
						// The header on this row names the month of the next, older record, shown
						// when it differs from this record's year or month.
						headerText.setText(DateUtil.formatMonthYear(nextCal.getTime()));
						visibility = View.VISIBLE;
					}
				}
				section.setVisibility(visibility);
				date.setText(TWO_DIGITS.format(cal.get(Calendar.DAY_OF_MONTH)));
				// showTime comes from the PREF_KEY_DISPLAY_TIME preference read in onShow.
				time.setText(DateUtil.formatTime(cal.getTime(), showTime));
				// Type code 79 shows str_162 in the theme's main color; any other code shows
				// str_163 in light grey.
				if (typeCode == 79) {
					amount.setText(R.string.str_162);
					amount.setTextColor(Color.parseColor(ThemeColors.getInstance(ReviewListView.this.context).mainColor));
				} else {
					amount.setText(R.string.str_163);
					amount.setTextColor(0xFFD1D1D1);
				}
			} catch (Exception ex) {
				// On failure the row's views keep whatever they held before.
				ex.printStackTrace();
			}
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// attachToRoot is false because the ListView attaches the row itself.
			return LayoutInflater.from(context).inflate(R.layout.layout_review_date_time_amount_listitem, parent, false);
		}
	}

	/**
	 * Passed in as the screen's data and picked up in onShow.
	 */
	public static class TimeOffset {
		int hours;

		public TimeOffset(int hours) {
			this.hours = hours;
		}
	}

	private void scheduleClose() {
		// Only the first back or close request posts the task. onShow clears the flag for the next
		// showing.
		if (!closePending) {
			closePending = true;
			post(new Runnable() {
				@Override
				public void run() {
					// While removeVisibleView returns false, the same task retries every 100 ms
					// until the screen is removed.
					if (!host.removeVisibleView()) {
						postDelayed(this, 100L);
					}
				}
			});
		}
	}

	/**
	 * Updates the floating month header from the first visible row's datetime column, shifted by
	 * the same hour offset as the rows.
	 */
	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			try {
				Cursor cursor = cursorAdapter.getCursor();
				if (cursor.moveToPosition(firstVisibleItem)) {
					long time = DateUtil.parseTimestamp(cursor.getString(cursor.getColumnIndex("datetime")));
					Calendar cal = Calendar.getInstance();
					cal.setTimeInMillis(time);
					cal.add(Calendar.HOUR, offset.hours);
					String section = DateUtil.formatMonthYear(cal.getTime());
					// The text is set only when the month changes, so scrolling within a month
					// does no extra work.
					if (!sectionText.getText().toString().equals(section)) {
						sectionText.setText(section);
						sectionView.setVisibility(View.VISIBLE);
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}
	};

	private void exportReview() {
		new BackgroundTask<Void, Uri>() {
			private String[] rawRows;

			@Override
			protected void onPreExecute() {
				// The message has no timeout; onPostExecute hides it in both the success and the
				// failure case.
				activity.showMessageNoTimeout(activity.getString(R.string.review_export_ing), null);

				// Rows are read here on the UI thread so the list keeps sole use of its cursor.
				try {
					rawRows = HistoryDbAdapter.readRawRows(cursorAdapter);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			@Override
			protected Uri doInBackground(Void param) {
				try {
					Workbook workbook = new HSSFWorkbook();
					Sheet excel = workbook.createSheet();
					Row header = excel.createRow(0);
					header.createCell(0).setCellValue("Date");
					header.createCell(1).setCellValue("Time");
					header.createCell(2).setCellValue("Status");
					String suspend = context.getString(R.string.str_162);
					String active = context.getString(R.string.str_163);
					// If reading the rows failed, rawRows is null, this throws, and the export
					// ends as a failure.
					int count = rawRows.length;
					for (int i = 0; i < count; i++) {
						String raw = rawRows[i];
						byte[] data = GlucoseUtils.hexToBytes(new CryptoHelper(context).decryptWithKey(raw));
						int year = GlucoseUtils.toUnsignedInt(data[1]);
						int month = GlucoseUtils.toUnsignedInt(data[2]);
						int day = GlucoseUtils.toUnsignedInt(data[3]);
						int hour = GlucoseUtils.toUnsignedInt(data[4]);
						int minute = GlucoseUtils.toUnsignedInt(data[5]);
						int typeCode = GlucoseUtils.toUnsignedInt(data[7]);
						Calendar cal = Calendar.getInstance();
						cal.set(2000 + year, month - 1, day, hour, minute);
						cal.add(Calendar.HOUR, offset.hours);
						// Row 0 holds the column titles, so copied row i is written to sheet row i
						// + 1.
						Row row = excel.createRow(i + 1);
						// Decodes the record exactly as bindView does, with the same offset and
						// time format, so the sheet matches the list.
						row.createCell(0).setCellValue(DateUtil.formatDateDots(cal.getTime()));
						row.createCell(1).setCellValue(DateUtil.formatTime(cal.getTime(), showTime));
						row.createCell(2).setCellValue(typeCode == 79 ? suspend : active);
					}
					File dir = new File(FileUtils.getExternalFilesPath(context), "review");
					// The current time in milliseconds in the name keeps each export file name
					// distinct.
					File file = new File(dir, "review_suspend_" + System.currentTimeMillis() + ".xls");
					try {
						// Removing the folder first deletes earlier exports, so only the newest
						// file remains. Failures, such as a missing folder, are ignored.
						FileUtils.deleteRecursive(dir);
					} catch (Exception ignored) {
					}
					FileUtils.createDirectory(dir.getAbsolutePath());
					FileUtils.createFile(dir, file.getAbsolutePath());
					FileOutputStream out = new FileOutputStream(file);
					workbook.write(out);
					out.close();
					// The authority passed is the package name, which must match the FileProvider
					// authority the app declares.
					return FileProvider.getUriForFile(context, context.getPackageName(), file);
				} catch (Exception ex) {
					ex.printStackTrace();
					// Any failure returns null, and onPostExecute turns null into the export-failed
					// message.
					return null;
				}
			}

			@Override
			protected void onPostExecute(Uri result) {
				activity.hideOverlay();
				if (result == null) {
					activity.showToast(activity.getString(R.string.review_export_fail));
					return;
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("application/excel");
				// Lets the app chosen in the share sheet open the file behind the content URI.
				intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				intent.putExtra(Intent.EXTRA_STREAM, result);
				Intent chooser = Intent.createChooser(intent, context.getString(R.string.str_253));
				context.startActivity(chooser);
			}
		}.execute(null);
	}

	public void loadReviews() {
		// With no saved device the address is "", which matches only rows whose btmac is empty.
		String mac = PrefsHelper.getInstance(context).getStringWithDefault("PREF_KEY_CONNECT_DEVICE_ADDRESS", "");
		// The helper is kept in a field so that createTransitionWithSpec can close it.
		dbHelper = new HistoryDbAdapter(context).getDbHelper();
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		try {
			StringBuilder where = new StringBuilder();
			where.append("");
			where.append("hidden = ''");
			where.append(" AND btmac = '" + mac.replace("'", "''") + "'");
			where.append(" AND type = 9");
			Cursor cursor = db.query("TBL_ENCRYPTION_HISTORY", null, where.toString(), null, null, null, "order_index DESC");
			// The adapter holds the cursor, and the database stays open for it while the list is
			// shown.
			cursorAdapter = new ReviewCursorAdapter(context, cursor);
			listView.setAdapter(cursorAdapter);
		} catch (Exception ex) {
			ex.printStackTrace();
			Logger.error(context, tag, ex.getMessage());
			// The database is closed here only on failure; after a successful load it stays open
			// until the helper is closed in createTransitionWithSpec.
			db.close();
		}
	}

	@Override
	public void onShow() {
		applyTheme();
		closePending = false;
		// instanceof is already false for null, so the first check adds nothing. Data of any other
		// type keeps the previous offset.
		if (data != null && data instanceof TimeOffset) {
			offset = (TimeOffset) data;
		}
		showTime = PrefsHelper.getInstance(context).getBoolean("PREF_KEY_DISPLAY_TIME");
	}

	@Override
	public void onShown() {
		super.onShown();
		Handler handler = new Handler();
		Runnable task = new Runnable() {
			@Override
			public void run() {
				loadReviews();
			}
		};
		// Reviews load 100 ms after the screen is shown, on a Handler bound to the calling thread's looper.
		handler.postDelayed(task, 100L);
	}

	@Override
	public boolean onBackPressed() {
		scheduleClose();
		// Returning true marks the back press as handled; the screen closes later through the
		// posted task.
		return true;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.img_titlebase_left) {
			scheduleClose();
		} else if (id == R.id.img_titlebase_right) {
			exportReview();
		}
	}

	@Override
	public void applyTheme() {
		super.applyTheme();
		PrefsHelper prefs = PrefsHelper.getInstance(context);
		String newTheme = prefs.getStringWithDefault("PREF_KEY_THEME_NAME", "Blue");
		// The top row is recolored on the first call and then only when the saved theme name
		// changes; the default theme name is "Blue".
		if (themeName == null || !themeName.equals(newTheme)) {
			topRow.setBackgroundColor(Color.parseColor(ThemeColors.getInstance(context).mainColor));
			themeName = newTheme;
		}
	}

	@Override
	public Animator createTransitionWithSpec(BaseScreen.TransitionSpec spec, BaseScreen incoming, BaseScreen.ResultCallback callback) {
		try {
			// If loadReviews never ran, dbHelper is null, and the resulting exception is ignored,
			// so the transition still proceeds.
			dbHelper.close();
		} catch (Exception ignored) {
		}
		return super.createTransitionWithSpec(spec, incoming, callback);
	}
}
