/*
 * Shows a month-grouped list of encrypted alarm-code history rows for the connected device and can
 * export them to an .xls file shared through a chooser. onShown schedules loadCursor, which
 * queries the history table and hands the cursor to AlarmCodeAdapter. bindView and exportReview
 * decode each row the same way: decrypt the hex text, read date, code and amount bytes, then shift
 * the time by timeOffset. The scroll listener keeps a floating month header in step with the first
 * visible row. createTransitionWithSpec closes the database that loadCursor opened.
 */
package app.review;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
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

import com.lormenix.anydana.BaseActivity;
import com.lormenix.anydana.BaseScreen;
import com.lormenix.anydana.chain.R;
import com.lormenix.danar.util.BleCommendUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.List;

import util.AnimatorUtils;
import util.FileUtils;
import util.Logger;
import util.PrefsHelper;

public class ReviewAlarmCodeView extends TitleBarScreen implements View.OnClickListener
{
	/**
	 * Pads the day of month to two digits, so 7 is shown as "07".
	 */
	private final static DecimalFormat twoDigitFormat = new DecimalFormat("00");
	/**
	 * Prints whole numbers with no decimals; used after Math.floor, so amount 1234 becomes 12.34,
	 * then 12, then "12".
	 */
	private final static DecimalFormat integerFormat = new DecimalFormat("0");

	/**
	 * Hour shift that is added to every decoded alarm time and to the scroll header's time; it
	 * arrives through the screen's data in onShow.
	 */
	public static class TimeOffset
	{
		int hourOffset;

		public TimeOffset(int offset)
		{
			hourOffset = offset;
		}
	}

	private ListView listView = null;
	private AlarmCodeAdapter adapter = null;
	private TimeOffset timeOffset;
	private SQLiteOpenHelper dbHelper = null;
	private FrameLayout codeCloseLayout;
	private LinearLayout topRow;
	private LinearLayout codeLayout;
	private TextView sectionText;
	private View sectionView;
	private ScreenNavigator owner;
	private String themeName = null;

	private boolean showTime;
	/**
	 * Set by closeWhenReady so repeated back or title presses start only one close loop; onShow
	 * clears it when the screen is shown again.
	 */
	private boolean closePending = false;

	public ReviewAlarmCodeView(BaseActivity context, ScreenNavigator owner)
	{
		super(context);

		this.owner = owner;

		// The inflated layout fills this screen; the clickable root has its click sound turned
		// off.
		View root = View.inflate(context, R.layout.layout_review_alram_code, null);
		addView(root, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		View v = root.findViewById(R.id.lay_rootview);
		v.setSoundEffectsEnabled(false);
		v.setOnClickListener(this);

		setTitle(R.string.str_065);
		setTitleLeftBtnImage(R.drawable.btn_back);
		// Both title buttons and the section and close layouts share this listener, and onClick
		// tells them apart by view id.
		setOnTitleLeftBtnClick(this);

		setTitleRightBtnImage(R.drawable.icon_export);
		setOnTitleRightBtnClick(this);

		topRow = (LinearLayout) v.findViewById(R.id.lay_toprow);

		sectionView = findViewById(R.id.lay_section);
		sectionText = (TextView) v.findViewById(R.id.txt_section);

		LinearLayout sectionCodeLayout = (LinearLayout) v.findViewById(R.id.lay_section_code);
		codeLayout = (LinearLayout) v.findViewById(R.id.lay_code);
		codeCloseLayout = (FrameLayout) v.findViewById(R.id.lay_code_close);
		listView = (ListView) v.findViewById(R.id.listview);
		listView.setOnScrollListener(scrollListener);
		listView.setDividerHeight(0);
		listView.setDivider(null);
		listView.setFadingEdgeLength(0);
		listView.setSelector(new ColorDrawable(0xFFFFFF));

		//set empty view
		listView.setEmptyView(findViewById(R.id.lay_nodata));

		sectionCodeLayout.setOnClickListener(this);
		codeCloseLayout.setOnClickListener(this);

		TextView txtAmount = (TextView) v.findViewById(R.id.txt_title_amount);
		txtAmount.setText(R.string.str_299);
	}

	@Override
	public void onShow()
	{
		applyTheme();
		// Cleared here so a screen that was closed and shown again can be closed once more.
		closePending = false;

		Object data = this.data;
		if(data != null && data instanceof TimeOffset)
		{
			this.timeOffset = (TimeOffset) data;
		}

		// The daily and basal max rows appear only when BleCommendUtil reports that pump model;
		// otherwise they are removed from layout with GONE.
		if(BleCommendUtil.getInstance().isPumpModelDanaI())
		{
			findViewById(R.id.lay_daily_max).setVisibility(VISIBLE);
			findViewById(R.id.lay_basal_max).setVisibility(VISIBLE);
		}
		else
		{
			findViewById(R.id.lay_daily_max).setVisibility(GONE);
			findViewById(R.id.lay_basal_max).setVisibility(GONE);
		}

		PrefsHelper prefs = PrefsHelper.getInstance(context);
		// Read once per show and passed to DateUtil.formatTime for both the list and the export.
		showTime = prefs.getBoolean("PREF_KEY_DISPLAY_TIME");
	}

	@Override
	public void onShown()
	{
		super.onShown();

		Handler handler = new Handler();
		// loadCursor runs 100 ms after the screen is shown rather than inline in onShown.
		handler.postDelayed(this::loadCursor, 100);
	}

	@Override
	public boolean onBackPressed()
	{
		closeWhenReady();

		// Back is always consumed. The screen is removed by closeWhenReady instead.
		return true;
	}

	private void closeWhenReady()
	{
		// Without this guard every press would post another self-repeating runnable.
		if(!closePending)
		{
			closePending = true;

			// close the code panel and retry until the owner removes this view
			post(new Runnable()
			{
				@Override
				public void run()
				{
					animateCodePanel(false);

					// The runnable reposts itself every 100 ms until removeVisibleView returns
					// true; each attempt also slides the code panel closed.
					if(!owner.removeVisibleView())
					{
						postDelayed(this, 100);
					}
				}
			});
		}
	}

	@Override
	public void onClick(View v)
	{
		int id = v.getId();

		if(id == R.id.img_titlebase_left)
		{
			closeWhenReady();
		}
		else if(id == R.id.img_titlebase_right)
		{
			exportReview();
		}
		else if(id == R.id.lay_section_code)
		{
			animateCodePanel(true);
		}
		else if(id == R.id.lay_code_close)
		{
			animateCodePanel(false);
		}
	}

	@Override
	public void applyTheme()
	{
		super.applyTheme();

		String currentTheme = PrefsHelper.getInstance(context).getStringWithDefault
			(
				"PREF_KEY_THEME_NAME",
				"Blue"
			);

		// The top row is recoloured only when the saved theme name differs from the last one
		// applied, falling back to "Blue" when none is saved.
		if(themeName == null || !themeName.equals(currentTheme))
		{
			//change background color
			topRow.setBackgroundColor(Color.parseColor(ThemeColors.getInstance(context).mainColor));

			themeName = currentTheme;
		}
	}

	private void animateCodePanel(boolean open)
	{
		AnimatorSet set;

		// Opening slides codeLayout in from the screen width to a small negative offset and makes
		// both layouts visible as it starts; closing slides it to a fixed dimension and hides the
		// close layout only when the slide ends.
		if(open)
		{
			set = new AnimatorSet();
			set.play
				(
					AnimatorUtils.translationXAnimator
						(
							codeLayout,
							500L,
							activity.getScreenWidth(),
							-context.getResources().getDimensionPixelSize(R.dimen.xxh_10pixels)
						)
				);

			set.addListener
				(
					new Animator.AnimatorListener()
					{
						@Override
						public void onAnimationStart(Animator animation)
						{
							codeCloseLayout.setVisibility(VISIBLE);
							codeLayout.setVisibility(VISIBLE);
						}

						@Override
						public void onAnimationRepeat(Animator animation)
						{

						}

						@Override
						public void onAnimationEnd(Animator animation)
						{

						}

						@Override
						public void onAnimationCancel(Animator animation)
						{

						}
					}
				);
		}
		else
		{
			set = new AnimatorSet();
			set.play
				(
					AnimatorUtils.translationXAnimator
						(
							codeLayout,
							500L,
							context.getResources().getDimensionPixelSize(R.dimen.xxh_420pixels)
						)
				);

			set.addListener
				(
					new Animator.AnimatorListener()
					{
						@Override
						public void onAnimationStart(Animator animation)
						{

						}

						@Override
						public void onAnimationRepeat(Animator animation)
						{

						}

						@Override
						public void onAnimationEnd(Animator animation)
						{
							codeCloseLayout.setVisibility(GONE);
						}

						@Override
						public void onAnimationCancel(Animator animation)
						{

						}
					}
				);
		}

		set.start();
	}

	private void exportReview()
	{
		// The rows are copied here on the UI thread, so the background loop never moves the
		// cursor that the list binds from.
		String[] rows = null;

		try
		{
			// If this throws, rawRows stays null, the background loop fails on rawRows.length, and
			// the catch there returns null, so the user sees the failure toast.
			rows = HistoryDbAdapter.readRawRows(adapter);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		final String[] rawRows = rows;

		BackgroundTask<String, Uri> task = new BackgroundTask<String, Uri>()
		{
			@Override
			protected void onPreExecute()
			{
				activity.showMessageNoTimeout(activity.getString(R.string.review_export_ing), null);
			}

			@Override
			protected Uri doInBackground(String param)
			{
				try
				{
					Workbook wookbook = new HSSFWorkbook();
					Sheet sheet = wookbook.createSheet();
					Row row;

					row = sheet.createRow(0);
					row.createCell(0).setCellValue("Date");
					row.createCell(1).setCellValue("Time");
					row.createCell(2).setCellValue("Amount");
					row.createCell(3).setCellValue("Code");

					// Row 0 holds the headers, so copied row i is written to sheet row i + 1.
					int count = rawRows.length;
					StringBuilder builder;

					for(int i = 0; i < count; i++)
					{
						String ciphertext = rawRows[i];
						// Each row gets a new CryptoHelper, the same as in bindView.
						CryptoHelper crypto = new CryptoHelper(context);
						String plaintext = crypto.decryptWithKey(ciphertext);

						// bytes 1-5: year, month, day, hour, minute; byte 7: code; bytes 8-9: amount
						byte[] bytes = GlucoseUtils.hexToBytes(plaintext);
						int year = GlucoseUtils.toUnsignedInt(bytes[1]);
						int month = GlucoseUtils.toUnsignedInt(bytes[2]);
						int day = GlucoseUtils.toUnsignedInt(bytes[3]);
						int hour = GlucoseUtils.toUnsignedInt(bytes[4]);
						int min = GlucoseUtils.toUnsignedInt(bytes[5]);

						int code = GlucoseUtils.toUnsignedInt(bytes[7]);
						// Amount is a big-endian 16-bit value; bytes 0x04 and 0xD2 give 1234,
						// written as "12u" after the scale by 0.01 and the floor.
						float amount = (float) ((bytes[8] & 0xff) << 8) + (bytes[9] & 0xff);

						Calendar alarmTime = Calendar.getInstance();
						// The stored year is an offset from 2000 and the month is one-based, so
						// month 1 becomes Calendar index 0; adding the hour offset can move the
						// date across a day, month or year.
						alarmTime.set(2000 + year, month - 1, day, hour, min);
						alarmTime.add(Calendar.HOUR, timeOffset.hourOffset);

						row = sheet.createRow(i + 1);
						row.createCell(0).setCellValue(DateUtil.formatDateDots(alarmTime.getTime()));
						row.createCell(1).setCellValue(DateUtil.formatTime(alarmTime.getTime(), showTime));

						builder = new StringBuilder();
						builder.append(integerFormat.format(Math.floor(amount * 0.01d)));
						builder.append("u");
						row.createCell(2).setCellValue(builder.toString());

						// The code byte is written as its single character, the same value
						// bindView compares against letters.
						row.createCell(3).setCellValue(String.valueOf((char) code));
					}

					File dir = new File(FileUtils.getExternalFilesPath(context), "review");
					// The millisecond timestamp makes each export name unique.
					String subdir = "review_alarm_code_" + System.currentTimeMillis();

					File file = new File(dir, subdir + ".xls");

					try
					{
						// The whole review folder is deleted first, so only the newest export is
						// kept; a failed delete is ignored.
						FileUtils.deleteRecursive(dir);
					}
					catch(Exception e)
					{

					}

					FileUtils.createDirectory(dir.getAbsolutePath());
					FileUtils.createFile(dir, file.getAbsolutePath());

					FileOutputStream output = new FileOutputStream(file);
					wookbook.write(output);
					output.close();

					// The FileProvider authority is the package name, so the file is shared as a
					// content URI rather than a file path.
					return FileProvider.getUriForFile(context, context.getPackageName(), file);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}

				return null;
			}

			@Override
			protected void onPostExecute(Uri uri)
			{
				activity.hideOverlay();

				// A null URI means any step of the export threw.
				if(uri == null)
				{
					activity.showToast(activity.getString(R.string.review_export_fail));
				}
				else
				{
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("application/excel");
					intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					intent.putExtra(Intent.EXTRA_STREAM, uri);

					Intent chooser = Intent.createChooser(intent, context.getString(R.string.str_253));

					// Read and write access to the URI is granted to every activity that can
					// handle the chooser, in addition to the flags on the intent.
					List<ResolveInfo> resInfoList = context.getPackageManager().
						queryIntentActivities(chooser, PackageManager.MATCH_DEFAULT_ONLY);

					for(ResolveInfo resolveInfo : resInfoList)
					{
						String packageName = resolveInfo.activityInfo.packageName;
						logger.logDebug(tag, "package name = " + packageName);
						context.getApplicationContext().grantUriPermission
							(
								packageName,
								uri,
								Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
							);
					}

					context.startActivity(chooser);
				}
			}
		};

		task.execute(null);
	}

	public void loadCursor()
	{
		PrefsHelper prefs = PrefsHelper.getInstance(context);
		// An empty address is the default when no device is saved, and it is matched literally in
		// the btmac filter below.
		String address = prefs.getStringWithDefault("PREF_KEY_CONNECT_DEVICE_ADDRESS", "");

		HistoryDbAdapter adapter = new HistoryDbAdapter(context);
		SQLiteOpenHelper dbHelper = adapter.getDbHelper();
		// Kept so createTransitionWithSpec can close the database when the screen leaves.
		this.dbHelper = dbHelper;
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		try
		{
			String[] projection = null;
			String selection = "";
			selection += "hidden = ''";
			// Single quotes in the address are doubled so the value stays inside the SQL string
			// literal.
			selection += " AND btmac = '" + address.replace("'", "''") + "'";
			selection += " AND type = 10";
			String[] selectionArgs = null;
			String groupBy = null;
			String having = null;
			// Newest rows come first, which is why bindView treats the next cursor row as the
			// older one.
			String sortOrder = "order_index DESC";

			Cursor cursor = db.query
				(
					"TBL_ENCRYPTION_HISTORY",
					projection,
					selection,
					selectionArgs,
					groupBy,
					having,
					sortOrder
				);

			// The open cursor is handed to the adapter and is not closed here; the list then draws
			// from it until the screen leaves.
			this.adapter = new AlarmCodeAdapter(context, cursor);
			listView.setAdapter(this.adapter);
		}
		catch(Exception e)
		{
			// On failure the list keeps any earlier adapter or shows its empty view.
			e.printStackTrace();
			Logger.error(context, tag, e.getMessage());
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// Animation
	////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public Animator createTransitionWithSpec(BaseScreen.TransitionSpec transitionSpec, BaseScreen thisScreen, BaseScreen.ResultCallback resultCallback)
	{
		try
		{
			// If loadCursor never ran, dbHelper is still null and the resulting exception is
			// swallowed so the transition still runs.
			dbHelper.close();
		}
		catch(Exception e)
		{
			//
		}

		return super.createTransitionWithSpec(transitionSpec, thisScreen, resultCallback);
	}

	/**
	 * Binds one history row per list item, decoding the encrypted rawdata column on every bind.
	 */
	private class AlarmCodeAdapter extends CursorAdapter
	{
		public AlarmCodeAdapter(Context context, Cursor c)
		{
			super(context, c, 0);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent)
		{
			LayoutInflater inflater = LayoutInflater.from(context);
			// Inflated with parent but not attached, as the ListView adds the item itself.
			View v = inflater.inflate(R.layout.layout_review_date_time_amount_code_listitem, parent, false);
			return v;
		}

		@Override
		public void bindView(View v, Context context, Cursor cursor)
		{
			TextView txtDate = (TextView) v.findViewById(R.id.txt_date);
			TextView txtTime = (TextView) v.findViewById(R.id.txt_time);
			TextView txtAmount = (TextView) v.findViewById(R.id.txt_amount);
			TextView txtUnit = (TextView) v.findViewById(R.id.txt_unit);
			ImageView imgCode = (ImageView) v.findViewById(R.id.img_code);
			LinearLayout sectionLayout = (LinearLayout) v.findViewById(R.id.lay_section_root);

			try
			{
				// getColumnIndex is used by name because the query selects every column.
				String ciphertext = cursor.getString(cursor.getColumnIndex("rawdata"));
				CryptoHelper crypto = new CryptoHelper(ReviewAlarmCodeView.this.context);
				String plaintext = crypto.decryptWithKey(ciphertext);

				byte[] bytes = GlucoseUtils.hexToBytes(plaintext);
				int year = GlucoseUtils.toUnsignedInt(bytes[1]);
				int month = GlucoseUtils.toUnsignedInt(bytes[2]);
				int day = GlucoseUtils.toUnsignedInt(bytes[3]);
				int hour = GlucoseUtils.toUnsignedInt(bytes[4]);
				int min = GlucoseUtils.toUnsignedInt(bytes[5]);

				int code = GlucoseUtils.toUnsignedInt(bytes[7]);
				float amount = (float) ((bytes[8] & 0xff) << 8) + (bytes[9] & 0xff);

				Calendar alarmTime = Calendar.getInstance();
				alarmTime.set(2000 + year, month - 1, day, hour, min);
				alarmTime.add(Calendar.HOUR, timeOffset.hourOffset);

				// show a month header when the next (older) row falls in another month
				if(cursor.moveToPosition(cursor.getPosition() + 1))
				{
					TextView txtSection = (TextView) v.findViewById(R.id.txt_section);

					String nextCiphertext = cursor.getString(cursor.getColumnIndex("rawdata"));
					CryptoHelper nextCrypto = new CryptoHelper(ReviewAlarmCodeView.this.context);
					String nextPlaintext = nextCrypto.decryptWithKey(nextCiphertext);

					byte[] nextBytes = GlucoseUtils.hexToBytes(nextPlaintext);
					int nextYear = GlucoseUtils.toUnsignedInt(nextBytes[1]);
					int nextMonth = GlucoseUtils.toUnsignedInt(nextBytes[2]);
					int nextDay = GlucoseUtils.toUnsignedInt(nextBytes[3]);
					int nextHour = GlucoseUtils.toUnsignedInt(nextBytes[4]);
					int nextMin = GlucoseUtils.toUnsignedInt(nextBytes[5]);

					Calendar nextAlarm = Calendar.getInstance();
					nextAlarm.set(2000 + nextYear, nextMonth - 1, nextDay, nextHour, nextMin);
					nextAlarm.add(Calendar.HOUR, timeOffset.hourOffset);

					if(alarmTime.get(Calendar.YEAR) != nextAlarm.get(Calendar.YEAR) ||
						alarmTime.get(Calendar.MONTH) != nextAlarm.get(Calendar.MONTH))
					{
						txtSection.setText(DateUtil.formatMonthYear(nextAlarm.getTime()));
						sectionLayout.setVisibility(View.VISIBLE);
					}
					else
					{
						sectionLayout.setVisibility(View.GONE);
					}
				}
				else
				{
					sectionLayout.setVisibility(View.GONE);
				}

				// Only the day number is shown per row, since the month is carried by the section
				// headers.
				txtDate.setText(twoDigitFormat.format(alarmTime.get(Calendar.DAY_OF_MONTH)));
				txtTime.setText(DateUtil.formatTime(alarmTime.getTime(), showTime));

				txtAmount.setText(integerFormat.format(Math.floor(amount * 0.01d)));

				txtAmount.setTextColor(Color.parseColor(ThemeColors.getInstance(ReviewAlarmCodeView.this.context).mainColor));
				txtUnit.setTextColor(Color.parseColor(ThemeColors.getInstance(ReviewAlarmCodeView.this.context).mainColor));

				// Eight letters map to their own icons; any other code byte hides the image, so a
				// recycled view never keeps a stale icon.
				if(code == 'C')
				{
					imgCode.setImageResource(R.drawable.code_alarm_c);
					imgCode.setVisibility(View.VISIBLE);
				}
				else if(code == 'O')
				{
					imgCode.setImageResource(R.drawable.code_alarm_o);
					imgCode.setVisibility(View.VISIBLE);
				}
				else if(code == 'B')
				{
					imgCode.setImageResource(R.drawable.code_alarm_b);
					imgCode.setVisibility(View.VISIBLE);
				}
				else if(code == 'S')
				{
					imgCode.setImageResource(R.drawable.code_alarm_s);
					imgCode.setVisibility(View.VISIBLE);
				}
				else if(code == 'P')
				{
					imgCode.setImageResource(R.drawable.code_alarm_p);
					imgCode.setVisibility(View.VISIBLE);
				}
				else if(code == 'R')
				{
					imgCode.setImageResource(R.drawable.code_alarm_r);
					imgCode.setVisibility(View.VISIBLE);
				}
				else if(code == 'D')
				{
					imgCode.setImageResource(R.drawable.code_alarm_d);
					imgCode.setVisibility(View.VISIBLE);
				}
				else if(code == 'M')
				{
					imgCode.setImageResource(R.drawable.code_alarm_m);
					imgCode.setVisibility(View.VISIBLE);
				}
				else
				{
					imgCode.setVisibility(View.GONE);
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Keeps the floating section header at the month of the first visible row.
	 */
	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener()
	{
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState)
		{
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
		{
			try
			{
				// A scroll event before loadCursor has set the adapter throws here and is caught
				// below.
				Cursor cursor = ReviewAlarmCodeView.this.adapter.getCursor();

				if(cursor.moveToPosition(firstVisibleItem))
				{
					// The header time comes from the plain datetime column rather than from
					// decrypting rawdata, then gets the same hour offset as the rows.
					long timestamp = DateUtil.parseTimestamp(cursor.getString(cursor.getColumnIndex("datetime")));
					Calendar alarmTime = Calendar.getInstance();
					alarmTime.setTimeInMillis(timestamp);
					alarmTime.add(Calendar.HOUR, timeOffset.hourOffset);

					String date = DateUtil.formatMonthYear(alarmTime.getTime());

					// The text is set only when the month label changes, so ordinary scrolling
					// within one month does no work.
					if(!sectionText.getText().toString().equals(date))
					{
						sectionText.setText(date);
						sectionView.setVisibility(View.VISIBLE);
					}
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	};
}
