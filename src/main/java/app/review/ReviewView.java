/*
 * Shows a grid of review categories, opens the matching review screen when one is tapped, and
 * exports the stored history to a spreadsheet from the title bar's right button. Categories that
 * need live values send a command through PumpManager and wait in a ConnectionCallback. That
 * callback removes itself and navigates once the matching reply arrives. The export chains four
 * commands through summaryListener, collecting the replies in a ReviewSnapshot, then builds an
 * eleven-sheet .xls file on a BackgroundTask. The file is read from the encrypted history table
 * and offered through a share chooser. onShow must have delivered a ReviewConfig before most menu
 * entries can open, since they read config.offset.
 */
package app.review;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import app.screen.ScreenNavigator;
import app.screen.TitleBarScreen;
import app.storage.HistoryDbAdapter;
import app.theme.BackgroundTask;
import app.theme.CryptoHelper;
import app.theme.DateUtil;
import app.theme.GlucoseUtils;
import app.theme.QuickMenuAdapter;
import app.theme.ThemeColors;
import codec.tags.TaggedCodec;
import com.lormenix.anydana.AppResources;
import com.lormenix.anydana.BaseActivity;
import com.lormenix.anydana.BaseScreen.Direction;
import com.lormenix.anydana.chain.R;
import com.lormenix.danar.util.BleCommendUtil;
import com.lormenix.danar.util.PumpManager;
import com.lormenix.danar.util.PumpManager.ConnectionCallback;
import device.protocol.TripleValueMessage;
import device.protocol.ValueGroupMessage;
import pump.packet.ClockExtPacket;
import pump.packet.StatusReportPacket;
import util.FileUtils;
import util.PrefsHelper;
import menu.MenuItem2;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Also serves as the click listener for the root view and both title bar buttons, so onClick tells
 * them apart by view id.
 */
public class ReviewView extends TitleBarScreen implements View.OnClickListener {
	
	/**
	 * Navigator used to open every review screen and to remove this screen when it closes.
	 */
	private ScreenNavigator host = null;
	private QuickMenuAdapter menuAdapter;

	// theme
	private ImageView topImage;
	private ImageView bottomImage;
	/**
	 * Theme name last applied by applyTheme, so the background bitmaps are reloaded only when the
	 * stored theme changes.
	 */
	private String themeName = null;

	/**
	 * Set only from onShow data, and stays null until a ReviewConfig has been delivered at least
	 * once.
	 */
	private ReviewConfig config;

	/**
	 * True while a close retry loop is running, so it guards closeWhenReady against starting a
	 * second loop.
	 */
	private boolean closePending = false;

	public ReviewView(BaseActivity ctx, ScreenNavigator host) {
		super(ctx);
		
		this.host = host;
		
		// inflate 
		View view = View.inflate(ctx, R.layout.layout_review, null);
		// The inflated layout fills this screen in both directions.
		addView(view, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));

		View rootview = view.findViewById(R.id.lay_rootview);
		// The root is made clickable with its click sound muted, so taps on empty space land here
		// rather than on views behind it. onClick matches neither title id for it, so such taps do
		// nothing.
		rootview.setSoundEffectsEnabled(false);
		rootview.setOnClickListener(this);

		// title bar
		setTitle(R.string.str_039);
		setTitleLeftBtnImage(R.drawable.btn_back);
		// The left (back) button goes through onClick to closeWhenReady, the same as the hardware
		// back key.
		setOnTitleLeftBtnClick(this);
		setTitleRightBtnImage(R.drawable.icon_export);
		// The right (export) button starts the snapshot command chain in onClick.
		setOnTitleRightBtnClick(this);

		// theme
		topImage = (ImageView) findViewById(R.id.img_bottom_bg1);
		bottomImage = (ImageView) findViewById(R.id.img_bottom_bg2);

		// menu
		GridView gridview = (GridView) findViewById(R.id.gridview);
		menuAdapter = new QuickMenuAdapter(this.context);
		// Grid taps go to onMenuItemClick, which looks the item up in the adapter's current list.
		gridview.setOnItemClickListener((parent, view1, position, id) -> onMenuItemClick(parent, view1, position, id));
		gridview.setAdapter(menuAdapter);
	}

	/**
	 * Rebuilds the list on each show, so the CGMS entry follows the preferences as they are at
	 * that moment.
	 */
	private void refreshMenu() {
		
		this.menuAdapter.setItems(this.buildMenuItems());

	}

	/**
	 * Holds the four replies collected by summaryListener for one export. exportToExcel reads all
	 * of them except bolus, which it checks for null.
	 */
	public static class ReviewSnapshot {
		ValueGroupMessage bolusAverage;
		TripleValueMessage dailyTotal;
		StatusReportPacket glucose;
		/**
		 * Filled only when the chain starts with ClockExtPacket, which happens when
		 * isPumpModelDanaI is true. Otherwise it stays null, and exported times get no hour shift.
		 */
		ClockExtPacket bolus;

	}

	/**
	 * Snapshot being assembled by summaryListener, and null when no export is in progress or after
	 * one ends or aborts.
	 */
	private ReviewSnapshot pendingSnapshot = null;

	// opens the review screens that need pump data first
	private ConnectionCallback bolusListener = new ConnectionCallback() {

		@Override
		public void onResponse(final TaggedCodec codec) {
			// Replies may arrive off the UI thread, so handling is posted to this view before it
			// touches the navigator.
			post(() -> {
				// A null or non-decoded reply is dropped while the listener stays registered, so
				// it can still react to a later valid reply.
				if(codec == null || codec.isFromBytes() == false ) {
					return;
				} else if( codec instanceof ValueGroupMessage ){
					// The listener unregisters before navigating, so a second reply of the same
					// kind cannot open the screen twice.
					PumpManager.getInstance(context).removeConnectionCallback(bolusListener);
					host.showScreenWithData(AppResources.Screen.v_Review_BolusAverage, new BolusAverageReviewView.AverageData((ValueGroupMessage)codec), null, Direction.IN_LEFT , null);
				}else if( codec instanceof TripleValueMessage){
					PumpManager.getInstance(context).removeConnectionCallback(bolusListener);

					// Reads config, so this branch relies on onShow having delivered a
					// ReviewConfig.
					host.showScreenWithData(AppResources.Screen.v_Review_DailyTotal,
							new DailyTotalView.DailyTotalArgs((TripleValueMessage) codec,
									config.serial,
									config.offset
							), null, Direction.IN_LEFT , null);
				}else if( codec instanceof StatusReportPacket){
					PumpManager.getInstance(context).removeConnectionCallback(bolusListener);
					host.showScreenWithData(AppResources.Screen.v_Review_Glucose, new ReviewAmountPage.ReviewArgs((StatusReportPacket)codec), null, Direction.IN_LEFT , null);
				}
			});
		}

		@Override
		public void onConnectionChanged(boolean isConnected, boolean isConnecting,
				boolean isEncrypted, boolean isEncrypting, boolean isPriming,
				BluetoothDevice device, boolean isCgmsConnected,
				boolean isCgmsEncrypted) {
		}

	};

	// collects the pump data for the excel export (snapshot 모드)
	private ConnectionCallback summaryListener = new ConnectionCallback() {

		@Override
		public void onResponse(final TaggedCodec codec) {
			// Each reply decides the next command, so the export runs as a strict chain:
			// ClockExtPacket, then ValueGroupMessage, then TripleValueMessage, then
			// StatusReportPacket.
			post(() -> {
				// Any failed reply ends the export: the listener is removed, the partial snapshot
				// is discarded and the loading overlay is hidden.
				if(codec == null || codec.isFromBytes() == false) {
					PumpManager.getInstance(context).removeConnectionCallback(summaryListener);
					pendingSnapshot = null;
					activity.hideOverlay();
				} else if(codec instanceof ClockExtPacket) {
					// The chain may start at this step, so the snapshot is created lazily by
					// whichever reply comes first.
					if(pendingSnapshot == null) pendingSnapshot = new ReviewSnapshot();
					pendingSnapshot.bolus = (ClockExtPacket) codec;
					// Asking for the next value only after storing this one keeps a single command
					// outstanding at a time.
					TaggedCodec next = new ValueGroupMessage();
					PumpManager.getInstance(context).sendCommand(next);
				} else if(codec instanceof ValueGroupMessage) {
					// When isPumpModelDanaI is false, the chain starts here, so the snapshot is
					// also created lazily at this step.
					if(pendingSnapshot == null) pendingSnapshot = new ReviewSnapshot();
					pendingSnapshot.bolusAverage = (ValueGroupMessage) codec;
					TaggedCodec next = new TripleValueMessage();
					PumpManager.getInstance(context).sendCommand(next);
				} else if(codec instanceof TripleValueMessage) {
					// Reaching this step without a snapshot means the chain was not started here,
					// so the export is abandoned rather than continued.
					if(pendingSnapshot != null) {
						pendingSnapshot.dailyTotal = (TripleValueMessage) codec;
						TaggedCodec next = new StatusReportPacket();
						PumpManager.getInstance(context).sendCommand(next);
					} else {
						PumpManager.getInstance(context).removeConnectionCallback(summaryListener);
						activity.hideOverlay();
					}
				} else if(codec instanceof StatusReportPacket) {
					// The last reply of the chain always unregisters, whether or not an export
					// follows.
					PumpManager.getInstance(context).removeConnectionCallback(summaryListener);
					if(pendingSnapshot != null) {
						// The field is cleared before exporting, so a new export started during
						// the background work begins with a fresh snapshot.
						ReviewSnapshot snapshot = pendingSnapshot;
						pendingSnapshot = null;
						snapshot.glucose = (StatusReportPacket) codec;
						// The overlay stays up here, because exportToExcel switches it to progress
						// text and onPostExecute hides it.
						exportToExcel(snapshot);
					} else {
						activity.hideOverlay();
					}
				} else {
					// Any other reply type also aborts the export, so no command is left half done
					// with the overlay still showing.
					PumpManager.getInstance(context).removeConnectionCallback(summaryListener);
					pendingSnapshot = null;
					activity.hideOverlay();
				}
			});
		}

		@Override
		public void onConnectionChanged(boolean isConnected, boolean isConnecting,
				boolean isEncrypted, boolean isEncrypting, boolean isPriming,
				BluetoothDevice device, boolean isCgmsConnected,
				boolean isCgmsEncrypted) {

		}

	};

	/**
	 * Builds the workbook on a background thread, writes it to a fresh file and hands its content
	 * URI to onPostExecute. A null URI stands for failure. Each history sheet runs the same steps:
	 * select rows of one type for the connected device, decrypt each rawdata hex string, read
	 * fixed byte offsets, shift the time and write one row.
	 */
	private void exportToExcel(ReviewSnapshot snapshot) {
		new BackgroundTask<String, Uri>() {

			@Override
			protected void onPreExecute() {
	            // The loading overlay from onClick is usually still showing, so only its text
	            // changes. Otherwise a message without timeout is shown, and onPostExecute hides
	            // it.
	            if (activity.isOverlayShowing()) {
	                activity.setProgressText(
	                        activity.getString(R.string.review_export_ing));
	            }
	            else {
	                activity.showMessageNoTimeout(activity.getString(R.string.review_export_ing), null);
	            }
			}

			@Override
			protected Uri doInBackground(String p) {
				try {
					Workbook wb = new HSSFWorkbook();
					// History rows are filtered by this stored device address, so a device that
					// was never connected yields an empty string and, most likely, sheets that
					// hold only headers.
					String btAddr = PrefsHelper.getInstance(context).getStringWithDefault("PREF_KEY_CONNECT_DEVICE_ADDRESS", "");

					// One database handle serves all eleven queries and is closed after the last
					// cursor.
					SQLiteDatabase db = new HistoryDbAdapter(context).getDbHelper().getWritableDatabase();

					String clause = "";
					String selection;

					// df2 pads to two digits (3 becomes "03"), df0 prints whole numbers, df1
					// prints one decimal and df prints two decimals.
					NumberFormat df2 = new DecimalFormat("00");
					NumberFormat df0 = new DecimalFormat("0");
					NumberFormat df = new DecimalFormat("0.00");
					NumberFormat df1 = new DecimalFormat("0.0");
					// Defaults to the current time, and the daily-total summary row takes its date
					// from it.
					Calendar cal = Calendar.getInstance();

					if (BleCommendUtil.getInstance().isPumpModelDanaI()) {
						// DanaI: the reference date comes from the pump clock
						cal.set(snapshot.bolus.getYear()+2000, snapshot.bolus.getMonth()-1, snapshot.bolus.getDay(), snapshot.bolus.getHour(), snapshot.bolus.getMinute());
						// The same getExtra hour shift is added to every history time below, as
						// long as snapshot.bolus is present.
						cal.add(Calendar.HOUR, snapshot.bolus.getExtra());
					}

					// 볼러스
					Sheet sheet1 = wb.createSheet(getCleanString(R.string.str_351));
					Row row = sheet1.createRow(0);
					row.createCell(0).setCellValue("Date");
					row.createCell(1).setCellValue("Time");
					row.createCell(2).setCellValue("Amount");
					row.createCell(3).setCellValue("Duration");
					row.createCell(4).setCellValue("Code");

					clause += "hidden = ''";
					// Doubling single quotes keeps an address that contains a quote inside the SQL
					// string literal.
					clause += " AND btmac = '" + btAddr.replace("'", "''") + "'";
					// Each sheet uses the same device filter and adds its own type number. This
					// sheet takes type 2.
					selection = clause + " AND type = 2";

					// Newest first by order_index, so row 1 of the sheet is the most recent
					// record.
					Cursor bolusCursor = db.query(
							"TBL_ENCRYPTION_HISTORY", null,
							selection, null, null, null, "order_index DESC");
					int totalCount = bolusCursor.getCount();

					for (int i = 0; i < totalCount; i++) {

						bolusCursor.moveToPosition(i);

						String _decrypted = bolusCursor.getString(bolusCursor.getColumnIndex("rawdata"));
						// Every record decrypts to hex text whose bytes 1 to 5 hold year, month,
						// day, hour and minute. The later offsets differ by sheet.
						byte[] strToByte = GlucoseUtils.hexToBytes(new CryptoHelper(context).decryptWithKey(_decrypted));

						int year = GlucoseUtils.toUnsignedInt(strToByte[1]);
						int month = GlucoseUtils.toUnsignedInt(strToByte[2]);
						int day = GlucoseUtils.toUnsignedInt(strToByte[3]);
						int hour = GlucoseUtils.toUnsignedInt(strToByte[4]);
						int minute = GlucoseUtils.toUnsignedInt(strToByte[5]);
						int duration = GlucoseUtils.toUnsignedInt(strToByte[6]);
						int status = GlucoseUtils.toUnsignedInt(strToByte[7]);
						// Bytes 8 and 9 form a big-endian 16-bit value, so 0x01 and 0xF4 give 500.
						float amount = (float) ((strToByte[8]&0xFF)<<8) +  (strToByte[9]&0xFF);

						String statusText;
						// Only the high nibble of the status byte picks the code: 0x80 gives S,
						// 0xC0 gives E, 0xA0 gives DS, and every other value gives DE.
						if( (status&0xF0) ==  0x80 ){
							statusText = "S";
						}else if( (status&0xF0) ==  0xC0 ){
							statusText = "E";
						}else if( (status&0xF0) ==  0xA0 ){
							statusText = "DS";
						}else{
							statusText = "DE";
						}

						Calendar cal2 = Calendar.getInstance();
						// Records hold a two-digit year and a 1-based month, so 24 and 3 become
						// 2024 and Calendar month index 2.
						cal2.set(2000 + year , month - 1, day,  hour, minute);
						if (snapshot.bolus != null) {
							// Calendar.add rolls over the day, so a 23:00 record with an extra
							// value of 9 shows as 08:00 on the next day.
							cal2.add(Calendar.HOUR, snapshot.bolus.getExtra());
						}
		        		
		        		// Row 0 is the header, so record i goes to row i + 1.
		        		row = sheet1.createRow(i + 1);
		        		row.createCell(0).setCellValue(DateUtil.formatDateDots(cal2.getTime()));
		        		// The time format depends on the isEnabled flag of the glucose reply, so
		        		// that reply must be present in the snapshot.
		        		row.createCell(1).setCellValue(DateUtil.formatTime(cal2.getTime(), snapshot.glucose.isEnabled()));
		        		// The raw value counts hundredths, so 500 prints as "5.00u".
		        		row.createCell(2).setCellValue(new StringBuilder().append(df.format(amount*0.01D) ).append("u").toString());
		        		// The low nibble of the status byte and the duration byte print as two
		        		// padded fields, so status 0x83 with duration 30 gives "03:30".
		        		row.createCell(3).setCellValue( df2.format(status&0x0F) + ":" + df2.format(duration) );
						row.createCell(4).setCellValue(statusText);
					}
					
					bolusCursor.close();
					
					// 볼러스 평균
					Sheet sheet2 = wb.createSheet(getCleanString(R.string.str_352));
					row = sheet2.createRow(0);
					row.createCell(0).setCellValue("Average");
					row.createCell(1).setCellValue("Amount");
					row = sheet2.createRow(1);
					row.createCell(0).setCellValue("3");
					// Values are truncated to tenths: 1234 times 0.1 floors to 123, and times 0.1
					// gives "12.3u". The same rule applies to the four rows below.
					row.createCell(1).setCellValue(new StringBuilder().append( df1.format(Math.floor(snapshot.bolusAverage.getValueOne()*(0.1D))*0.1D) ).append("u").toString());
					row = sheet2.createRow(2);
					row.createCell(0).setCellValue("7");
					row.createCell(1).setCellValue(new StringBuilder().append( df1.format(Math.floor(snapshot.bolusAverage.getValueTwo()*(0.1D))*0.1D) ).append("u").toString());
					row = sheet2.createRow(3);
					row.createCell(0).setCellValue("14");
					row.createCell(1).setCellValue(new StringBuilder().append(  df1.format(Math.floor(snapshot.bolusAverage.getValueThree()*(0.1D))*0.1D)).append("u").toString());
					row = sheet2.createRow(4);
					row.createCell(0).setCellValue("21");
					row.createCell(1).setCellValue(new StringBuilder().append(  df1.format(Math.floor(snapshot.bolusAverage.getValueFour()*(0.1D))*0.1D)).append("u").toString());
					row = sheet2.createRow(5);
					row.createCell(0).setCellValue("28");
					row.createCell(1).setCellValue(new StringBuilder().append(  df1.format(Math.floor(snapshot.bolusAverage.getValueFive()*(0.1D))*0.1D)).append("u").toString());

					// 일일 합계
					Sheet sheet3 = wb.createSheet(getCleanString(R.string.str_353));

					row = sheet3.createRow(0);
					row.createCell(0).setCellValue("Date");
					row.createCell(1).setCellValue("Amount(Basal/Total)");

					// Only the last two digits of the year are kept, then 2000 is added back, so
					// 2024 prints as "2024" followed by month and day without padding, as in
					// "2024.3.5".
					int year = cal.get(Calendar.YEAR) % 100;
					int month = cal.get(Calendar.MONTH) + 1;
					int day = cal.get(Calendar.DAY_OF_MONTH);
					int basal = snapshot.dailyTotal.getSecond();
					int total = snapshot.dailyTotal.getFirst();

					row = sheet3.createRow(1);
					row.createCell(0).setCellValue(year + 2000 + "." +month+ "." + day);
					// The first row holds the pump's own basal and total values, each truncated to
					// tenths, so 300 and 1234 give "30.0 / 123.4u".
					row.createCell(1).setCellValue(new StringBuilder().append(  df1.format(Math.floor(basal*(0.1D))*0.1D)).append(" / ").append( df1.format(Math.floor(total*(0.1D))*0.1D) ).append("u").toString());

					clause = "";
					clause += "hidden = ''";
					clause += " AND btmac = '" + btAddr.replace("'", "''") + "'";
					// Daily totals use type 3, and their rows start at row 2 because row 1 holds
					// the pump's current values.
					selection = clause + " AND type = 3";

					Cursor dailyCursor = db.query(
							"TBL_ENCRYPTION_HISTORY", null,
							selection, null, null, null, "order_index DESC");
					totalCount = dailyCursor.getCount();

					for (int i = 0; i < totalCount; i++) {
						dailyCursor.moveToPosition(i);

						String _decrypted = dailyCursor.getString(dailyCursor.getColumnIndex("rawdata"));
						byte[] strToByte = GlucoseUtils.hexToBytes(new CryptoHelper(context).decryptWithKey(_decrypted));

						int year2 = GlucoseUtils.toUnsignedInt(strToByte[1]);
						int month2 = GlucoseUtils.toUnsignedInt(strToByte[2]);
						int day2 = GlucoseUtils.toUnsignedInt(strToByte[3]);
						// For this type, bytes 4 and 5 hold a 16-bit basal value instead of hour
						// and minute.
						int basalHigh = GlucoseUtils.toUnsignedInt(strToByte[4]);
						int basalLow = GlucoseUtils.toUnsignedInt(strToByte[5]);
						float totalAmount = (float) ((strToByte[8]&0xFF)<<8) +  (strToByte[9]&0xFF);

						Calendar cal2 = Calendar.getInstance();
						// Only the date of cal2 is printed for this sheet.
						cal2.set(2000 + year2 , month2 - 1, day2,  basalHigh, basalLow);
						if (snapshot.bolus != null) {
							cal2.add(Calendar.HOUR, snapshot.bolus.getExtra());
						}

						row = sheet3.createRow(i + 2);
						row.createCell(0).setCellValue(DateUtil.formatDateDots(cal2.getTime()) );
						// The basal value is rebuilt as high times 256 plus low, so 0x01 and 0x2C
						// give 300, printed as "30.0". The total follows the same truncation.
						row.createCell(1).setCellValue(new StringBuilder().append( df1.format(Math.floor((basalHigh * 256 + basalLow)*(0.1D))*0.1D)).append(" / ").append( df1.format(Math.floor(totalAmount*(0.1D))*0.1D) ).append("u").toString());
					}

					dailyCursor.close();

					// 리필
					Sheet sheet4 = wb.createSheet(getCleanString(R.string.str_354));
					row = sheet4.createRow(0);
					row.createCell(0).setCellValue("Date");
					row.createCell(1).setCellValue("Time");
					row.createCell(2).setCellValue("Amount");

					clause = "";
					clause += "hidden = ''";
					clause += " AND btmac = '" + btAddr.replace("'", "''") + "'";
					// Refills use type 5.
					selection = clause + " AND type = 5";

					Cursor refillCursor = db.query(
							"TBL_ENCRYPTION_HISTORY", null,
							selection, null, null, null, "order_index DESC");
					totalCount = refillCursor.getCount();

					for (int i = 0; i < totalCount; i++) {
						refillCursor.moveToPosition(i);

						String _decrypted = refillCursor.getString(refillCursor.getColumnIndex("rawdata"));
						byte[] strToByte = GlucoseUtils.hexToBytes(new CryptoHelper(context).decryptWithKey(_decrypted));

						int year2 = GlucoseUtils.toUnsignedInt(strToByte[1]);
						int month2 = GlucoseUtils.toUnsignedInt(strToByte[2]);
						int day2 = GlucoseUtils.toUnsignedInt(strToByte[3]);
						int hour = GlucoseUtils.toUnsignedInt(strToByte[4]);
						int min = GlucoseUtils.toUnsignedInt(strToByte[5]);
						float amount = (float) ((strToByte[8]&0xFF)<<8) +  (strToByte[9]&0xFF);

						Calendar cal2 = Calendar.getInstance();
						cal2.set(2000 + year2 , month2 - 1, day2,  hour, min);
						if (snapshot.bolus != null) {
							cal2.add(Calendar.HOUR, snapshot.bolus.getExtra());
						}
		        		
		        		row = sheet4.createRow(i + 1);
		        		row.createCell(0).setCellValue(DateUtil.formatDateDots(cal2.getTime()) );
		        		row.createCell(1).setCellValue(DateUtil.formatTime(cal2.getTime(), snapshot.glucose.isEnabled()));
		        		// Hundredths are floored to whole units, so 15050 prints as "150u".
		        		row.createCell(2).setCellValue(new StringBuilder().append( df0.format(Math.floor(amount*(0.01D))) ).append("u").toString());
					}
					
					refillCursor.close();
					
					// 프라임
					Sheet sheet5 = wb.createSheet(getCleanString(R.string.str_355));
					row = sheet5.createRow(0);
					row.createCell(0).setCellValue("Date");
					row.createCell(1).setCellValue("Time");
					row.createCell(2).setCellValue("Amount");
					row.createCell(3).setCellValue("Code");

					clause = "";
					clause += "hidden = ''";
					clause += " AND btmac = '" + btAddr.replace("'", "''") + "'";
					// Primes use type 4.
					selection = clause + " AND type = 4";

					Cursor primeCursor = db.query(
							"TBL_ENCRYPTION_HISTORY", null,
							selection, null, null, null, "order_index DESC");
					totalCount = primeCursor.getCount();

					for (int i = 0; i < totalCount; i++) {
						primeCursor.moveToPosition(i);

						String _decrypted = primeCursor.getString(primeCursor.getColumnIndex("rawdata"));
						byte[] strToByte = GlucoseUtils.hexToBytes(new CryptoHelper(context).decryptWithKey(_decrypted));

						int year2 = GlucoseUtils.toUnsignedInt(strToByte[1]);
						int month2 = GlucoseUtils.toUnsignedInt(strToByte[2]);
						int day2 = GlucoseUtils.toUnsignedInt(strToByte[3]);
						int hour = GlucoseUtils.toUnsignedInt(strToByte[4]);
						int min = GlucoseUtils.toUnsignedInt(strToByte[5]);
						int code = GlucoseUtils.toUnsignedInt(strToByte[7]);
						float amount = (float) ((strToByte[8]&0xFF)<<8) +  (strToByte[9]&0xFF);

						Calendar cal2 = Calendar.getInstance();
						cal2.set(2000 + year2 , month2 - 1, day2,  hour, min);
						if (snapshot.bolus != null) {
							cal2.add(Calendar.HOUR, snapshot.bolus.getExtra());
						}
	
						row = sheet5.createRow(i + 1);
						row.createCell(0).setCellValue(DateUtil.formatDateDots(cal2.getTime()) );
						row.createCell(1).setCellValue(DateUtil.formatTime(cal2.getTime(), snapshot.glucose.isEnabled()));
						// Truncated to tenths after scaling down once, so 37 gives floor(3.7) = 3,
						// printed as "0.3u".
						row.createCell(2).setCellValue(new StringBuilder().append(  df1.format(Math.floor(amount*(0.1D))*0.1D)).append("u").toString());
						
						// Only code 67 writes "C". Every other code leaves the cell empty.
						row.createCell(3).setCellValue(code ==  67 ? "C" : "");
						}
					
					primeCursor.close();

					// 탄수화물
					Sheet sheet6 = wb.createSheet(getCleanString(R.string.str_356));
					row = sheet6.createRow(0);
					row.createCell(0).setCellValue("Date");
					row.createCell(1).setCellValue("Time");
					row.createCell(2).setCellValue("Amount");

					String carbUnit = context.getString(R.string.str_033);

					clause = "";
					clause += "hidden = ''";
					clause += " AND btmac = '" + btAddr.replace("'", "''") + "'";
					// Carbohydrates use type 7.
					selection = clause + " AND type = 7";

					Cursor carbCursor = db.query(
							"TBL_ENCRYPTION_HISTORY", null,
							selection, null, null, null, "order_index DESC");
					totalCount = carbCursor.getCount();

					for (int i = 0; i < totalCount; i++) {
						carbCursor.moveToPosition(i);

						String _decrypted = carbCursor.getString(carbCursor.getColumnIndex("rawdata"));
						byte[] strToByte = GlucoseUtils.hexToBytes(new CryptoHelper(context).decryptWithKey(_decrypted));

						int year2 = GlucoseUtils.toUnsignedInt(strToByte[1]);
						int month2 = GlucoseUtils.toUnsignedInt(strToByte[2]);
						int day2 = GlucoseUtils.toUnsignedInt(strToByte[3]);
						int hour = GlucoseUtils.toUnsignedInt(strToByte[4]);
						int min = GlucoseUtils.toUnsignedInt(strToByte[5]);
						float amount = (float) ((strToByte[8]&0xFF)<<8) +  (strToByte[9]&0xFF);

						Calendar cal2 = Calendar.getInstance();
						cal2.set(2000 + year2 , month2 - 1, day2,  hour, min);
						if (snapshot.bolus != null) {
							cal2.add(Calendar.HOUR, snapshot.bolus.getExtra());
						}

						row = sheet6.createRow(i + 1);
						row.createCell(0).setCellValue(DateUtil.formatDateDots(cal2.getTime()) );
						row.createCell(1).setCellValue(DateUtil.formatTime(cal2.getTime(), snapshot.glucose.isEnabled()));
						// The raw value is printed whole with the localized unit, so it is not
						// scaled.
						row.createCell(2).setCellValue(df0.format(amount) + carbUnit);
					}

					carbCursor.close();

					// 혈당
					Sheet sheet7 = wb.createSheet(getCleanString(R.string.str_357));
					row = sheet7.createRow(0);
					row.createCell(0).setCellValue("Date");
					row.createCell(1).setCellValue("Time");
					row.createCell(2).setCellValue("Amount");

					// The unit string is chosen once per export from getSpeed of the glucose
					// reply, matching the conversion applied per row below.
					String glucoseUnit = snapshot.glucose.getSpeed() == 0 ? context.getString(R.string.str_031)
							: context.getString(R.string.str_032);

					clause = "";
					clause += "hidden = ''";
					clause += " AND btmac = '" + btAddr.replace("'", "''") + "'";
					// Glucose readings use type 6.
					selection = clause + " AND type = 6";

					Cursor glucoseCursor = db.query(
							"TBL_ENCRYPTION_HISTORY", null,
							selection, null, null, null, "order_index DESC");
					totalCount = glucoseCursor.getCount();

					for (int i = 0; i < totalCount; i++) {
						glucoseCursor.moveToPosition(i);

						String _decrypted = glucoseCursor.getString(glucoseCursor.getColumnIndex("rawdata"));
						byte[] strToByte = GlucoseUtils.hexToBytes(new CryptoHelper(context).decryptWithKey(_decrypted));

						int year2 = GlucoseUtils.toUnsignedInt(strToByte[1]);
						int month2 = GlucoseUtils.toUnsignedInt(strToByte[2]);
						int day2 = GlucoseUtils.toUnsignedInt(strToByte[3]);
						int hour = GlucoseUtils.toUnsignedInt(strToByte[4]);
						int min = GlucoseUtils.toUnsignedInt(strToByte[5]);
						float amount = (float) ((strToByte[8]&0xFF)<<8) +  (strToByte[9]&0xFF);

						Calendar cal2 = Calendar.getInstance();
						cal2.set(2000 + year2 , month2 - 1, day2,  hour, min);
						if (snapshot.bolus != null) {
							cal2.add(Calendar.HOUR, snapshot.bolus.getExtra());
						}

						String value;
						// Unit 0 prints the stored value as an integer. Any other unit converts it
						// with GlucoseUtils.mgdlToMmol and prints one decimal.
						if (snapshot.glucose.getSpeed() == 0) {
							value = df0.format(amount);
						} else {
							// The float is cast to int before conversion, so only whole stored
							// values are converted.
							value = df1.format(GlucoseUtils.mgdlToMmol((int) amount));
						}

						row = sheet7.createRow(i + 1);
						row.createCell(0).setCellValue(DateUtil.formatDateDots(cal2.getTime()) );
						row.createCell(1).setCellValue(DateUtil.formatTime(cal2.getTime(), snapshot.glucose.isEnabled()));
						row.createCell(2).setCellValue(value + glucoseUnit);
					}

					glucoseCursor.close();
					
					// 알람
					Sheet sheet8 = wb.createSheet(getCleanString(R.string.str_358));
					row = sheet8.createRow(0);
					row.createCell(0).setCellValue("Date");
					row.createCell(1).setCellValue("Time");
					row.createCell(2).setCellValue("Amount");
					row.createCell(3).setCellValue("Code");

					clause = "";
					clause += "hidden = ''";
					clause += " AND btmac = '" + btAddr.replace("'", "''") + "'";
					// Alarms use type 10.
					selection = clause + " AND type = 10";

					Cursor alarmCursor = db.query(
							"TBL_ENCRYPTION_HISTORY", null,
							selection, null, null, null, "order_index DESC");
					totalCount = alarmCursor.getCount();

					for (int i = 0; i < totalCount; i++) {
						alarmCursor.moveToPosition(i);

						String _decrypted = alarmCursor.getString(alarmCursor.getColumnIndex("rawdata"));
						byte[] strToByte = GlucoseUtils.hexToBytes(new CryptoHelper(context).decryptWithKey(_decrypted));

						int year2 = GlucoseUtils.toUnsignedInt(strToByte[1]);
						int month2 = GlucoseUtils.toUnsignedInt(strToByte[2]);
						int day2 = GlucoseUtils.toUnsignedInt(strToByte[3]);
						int hour = GlucoseUtils.toUnsignedInt(strToByte[4]);
						int min = GlucoseUtils.toUnsignedInt(strToByte[5]);
						int code = GlucoseUtils.toUnsignedInt(strToByte[7]);
						float amount = (float) ((strToByte[8]&0xFF)<<8) +  (strToByte[9]&0xFF);

						Calendar cal2 = Calendar.getInstance();
						cal2.set(2000 + year2 , month2 - 1, day2,  hour, min);
						if (snapshot.bolus != null) {
							cal2.add(Calendar.HOUR, snapshot.bolus.getExtra());
						}
		        		
		        		row = sheet8.createRow(i + 1);
		        		row.createCell(0).setCellValue(DateUtil.formatDateDots( cal2.getTime()) );
						row.createCell(1).setCellValue(DateUtil.formatTime(cal2.getTime(), snapshot.glucose.isEnabled()));
		        		// Scaled the same way as refills: hundredths floored to whole units.
		        		row.createCell(2).setCellValue(new StringBuilder().append( df0.format(Math.floor(amount*(0.01D))) ).append("u").toString());
		        		// The code byte is written as the character with that value, so 0x41
		        		// prints "A".
		        		row.createCell(3).setCellValue(String.valueOf((char) code));
					}
					
					alarmCursor.close();
					
					// 중단
					Sheet sheet9 = wb.createSheet(getCleanString(R.string.str_359));

					row = sheet9.createRow(0);
					row.createCell(0).setCellValue("Date");
					row.createCell(1).setCellValue("Time");
					row.createCell(2).setCellValue("Status");

					String s5 = context.getString(R.string.str_162);

					String e5 = context.getString(R.string.str_163);

					clause = "";
					clause += "hidden = ''";
					clause += " AND btmac = '" + btAddr.replace("'", "''") + "'";
					// Suspends use type 9.
					selection = clause + " AND type = 9";

					Cursor suspendCursor = db.query(
							"TBL_ENCRYPTION_HISTORY", null,
							selection, null, null, null, "order_index DESC");
					totalCount = suspendCursor.getCount();

					for (int i = 0; i < totalCount; i++) {
						suspendCursor.moveToPosition(i);

						String _decrypted = suspendCursor.getString(suspendCursor.getColumnIndex("rawdata"));
						byte[] strToByte = GlucoseUtils.hexToBytes(new CryptoHelper(context).decryptWithKey(_decrypted));

						int year2 = GlucoseUtils.toUnsignedInt(strToByte[1]);
						int month2 = GlucoseUtils.toUnsignedInt(strToByte[2]);
						int day2 = GlucoseUtils.toUnsignedInt(strToByte[3]);
						int hour = GlucoseUtils.toUnsignedInt(strToByte[4]);
						int min = GlucoseUtils.toUnsignedInt(strToByte[5]);

						int stmins  = GlucoseUtils.toUnsignedInt(strToByte[7]);

						Calendar cal2 = Calendar.getInstance();
						cal2.set(2000 + year2 , month2 - 1, day2,  hour, min);
						if (snapshot.bolus != null) {
							cal2.add(Calendar.HOUR, snapshot.bolus.getExtra());
						}
		        		
		        		row = sheet9.createRow(i + 1);
		        		row.createCell(0).setCellValue(DateUtil.formatDateDots(cal2.getTime()) );
						row.createCell(1).setCellValue(DateUtil.formatTime(cal2.getTime(), snapshot.glucose.isEnabled()));
		        		// Only value 79 in byte 7 selects the first status string. Every other
		        		// value selects the second.
		        		row.createCell(2).setCellValue( stmins == 79 ? s5 : e5);
					}
					
					suspendCursor.close();
					
					// 임시기초
					Sheet sheet10 = wb.createSheet(getCleanString(R.string.str_360));
					row = sheet10.createRow(0);
					row.createCell(0).setCellValue("Date");
					row.createCell(1).setCellValue("Time");
					row.createCell(2).setCellValue("Status");

					String s15 = context.getString(R.string.str_162);
					String e15 = context.getString(R.string.str_163);

					clause = "";
					clause += "hidden = ''";
					clause += " AND btmac = '" + btAddr.replace("'", "''") + "'";
					// Temporary basal uses type 8.
					selection = clause + " AND type = 8";

					Cursor tempCursor = db.query(
							"TBL_ENCRYPTION_HISTORY", null,
							selection, null, null, null, "order_index DESC");
					totalCount = tempCursor.getCount();

					for (int i = 0; i < totalCount; i++) {
						tempCursor.moveToPosition(i);

						String _decrypted = tempCursor.getString(tempCursor.getColumnIndex("rawdata"));
						byte[] strToByte = GlucoseUtils.hexToBytes(new CryptoHelper(context).decryptWithKey(_decrypted));

						int year2 = GlucoseUtils.toUnsignedInt(strToByte[1]);
						int month2 = GlucoseUtils.toUnsignedInt(strToByte[2]);
						int day2 = GlucoseUtils.toUnsignedInt(strToByte[3]);
						int hour = GlucoseUtils.toUnsignedInt(strToByte[4]);
						int min = GlucoseUtils.toUnsignedInt(strToByte[5]);

						int stmins  = GlucoseUtils.toUnsignedInt(strToByte[7]);
						// Bytes 8 and 9 hold a 16-bit percentage, read the same way as the amounts
						// in the other sheets.
						int percent = ((strToByte[8]&0xFF)<<8) +  (strToByte[9]&0xFF);

						Calendar cal2 = Calendar.getInstance();
						cal2.set(2000 + year2 , month2 - 1, day2,  hour, min);
						if (snapshot.bolus != null) {
							cal2.add(Calendar.HOUR, snapshot.bolus.getExtra());
						}
		        		
		        		row = sheet10.createRow(i + 1);
		        		row.createCell(0).setCellValue(DateUtil.formatDateDots(cal2.getTime()) );
						row.createCell(1).setCellValue(DateUtil.formatTime(cal2.getTime(), snapshot.glucose.isEnabled()));
						// When isPumpModelDanaI is true, a 79 record shows the percentage, so 150
						// prints "150%". Otherwise it shows the same status string as other
						// models.
						if(BleCommendUtil.getInstance().isPumpModelDanaI()) {
							row.createCell(2).setCellValue(stmins == 79 ? String.format("%d%%", percent) : e15);
						} else {
							row.createCell(2).setCellValue(stmins == 79 ? s15 : e15);
						}
					}
					
					tempCursor.close();
					
					// 기초
					Sheet sheet11 = wb.createSheet(getCleanString(R.string.str_361));
					row = sheet11.createRow(0);
					row.createCell(0).setCellValue("Date");
					row.createCell(1).setCellValue("Time");
					row.createCell(2).setCellValue("Basal Rate");

					clause = "";
					clause += "hidden = ''";
					clause += " AND btmac = '" + btAddr.replace("'", "''") + "'";
					// Basal rates use type 11.
					selection = clause + " AND type = 11";

					Cursor basalCursor = db.query(
							"TBL_ENCRYPTION_HISTORY", null,
							selection, null, null, null, "datetime DESC");
					totalCount = basalCursor.getCount();

					for (int i = 0; i < totalCount; i++) {
						basalCursor.moveToPosition(i);

						String _decrypted = basalCursor.getString(basalCursor.getColumnIndex("rawdata"));
						byte[] strToByte = GlucoseUtils.hexToBytes(new CryptoHelper(context).decryptWithKey(_decrypted));

						int year2 = GlucoseUtils.toUnsignedInt(strToByte[1]);
						int month2 = GlucoseUtils.toUnsignedInt(strToByte[2]);
						int day2 = GlucoseUtils.toUnsignedInt(strToByte[3]);
						int hour = GlucoseUtils.toUnsignedInt(strToByte[4]);
						int min = GlucoseUtils.toUnsignedInt(strToByte[5]);
						float basalRate  = (float) ((strToByte[8]&0xFF)<<8) +  (strToByte[9]&0xFF);


						Calendar cal2 = Calendar.getInstance();
						cal2.set(2000 + year2 , month2 - 1, day2,  hour, min);
						if (snapshot.bolus != null) {
							cal2.add(Calendar.HOUR, snapshot.bolus.getExtra());
						}
		        		
		        		row = sheet11.createRow(i + 1);
		        		row.createCell(0).setCellValue(DateUtil.formatDateDots(cal2.getTime()) );
						row.createCell(1).setCellValue(DateUtil.formatTime(cal2.getTime(), snapshot.glucose.isEnabled()));
		        		// The rate counts hundredths, so 125 prints "1.25u".
		        		row.createCell(2).setCellValue(new StringBuilder().append(df.format(basalRate/100D)).append("u").toString());
					}
					
					basalCursor.close();
					
					// Closing here means a failure before this point leaves the handle open, since
					// the catch below only returns null.
					db.close();

		        	File filesDir = new File(FileUtils.getExternalFilesPath(context), "review");
		        	// The millisecond timestamp gives each export its own file name.
		        	File excelFile = new File(filesDir, "review_" + System.currentTimeMillis() + ".xls");
		        	
		        	try {
		        		// The whole review folder is cleared first, so only the newest export
		        		// stays on disk.
		        		FileUtils.deleteRecursive(filesDir);
			        } catch(Exception e) {
			        	// a missing or locked old export does not stop the new one
			        }
		        					
					FileUtils.createDirectory(filesDir.getAbsolutePath());					
					FileUtils.createFile(filesDir, excelFile.getAbsolutePath());
					
					// save file
					FileOutputStream out = new FileOutputStream(excelFile);
					wb.write(out);

					out.close();
				    
				    // The FileProvider authority is the app's package name, so the manifest
				    // provider must be declared with that same authority.
				    Uri contentUri = FileProvider.getUriForFile(context, context.getPackageName(), excelFile);

				    return contentUri;
				} catch (Exception e) {
					// export failed: the caller shows an error for a null result
				}
				// Reached only after an exception, and onPostExecute treats null as failure.
				return null;
			}

			@Override
			protected void onPostExecute(Uri contentUri) {
				// Runs on the UI thread with the URI from doInBackground.
				if (contentUri != null) {
				    Intent sendIntent = new Intent("android.intent.action.SEND");
				    sendIntent.setType("application/excel");
					sendIntent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
				    sendIntent.putExtra(Intent.EXTRA_STREAM, contentUri);

					Intent chooser = Intent.createChooser(sendIntent, context.getString(R.string.str_253));

					// Every activity matched for the chooser gets read and write grants on the
					// file URI, in addition to the grant flags on the intent itself.
					List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(chooser, PackageManager.MATCH_DEFAULT_ONLY);
					for (ResolveInfo resolveInfo : resInfoList) {
						String packageName = resolveInfo.activityInfo.packageName;
						logger.logDebug(tag, "package name = " + packageName);
						context.getApplicationContext().grantUriPermission(packageName, contentUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
					}

					// The overlay is hidden before the chooser starts, so it does not stay over
					// the screen when the user returns.
					activity.hideOverlay();

					context.startActivity(chooser);
				} else {
					activity.hideOverlay();
					// Failure ends the export with a toast. Pressing the export button again
					// repeats the whole command chain.
					activity.showToast("파일 내보내기에 실패했습니다. 다시 시도해주세요.");
				}
			}

		}.execute((String) null);
	}

	/**
	 * Removes this screen through the host. If the host refuses, it retries every 100 ms until
	 * removal succeeds.
	 */
	private void closeWhenReady(){
		// The flag keeps repeated back presses from starting several retry loops. onShow resets it
		// so the screen can leave again when shown anew.
		if (!closePending) {
			closePending = true;
			post(new Runnable() {

				@Override
				public void run() {
					// A false return means the view could not be removed yet, so the same runnable
					// posts itself again 100 ms later.
					if (!host.removeVisibleView())
						postDelayed(this, 100);
				}
			});
		}
	}

	/**
	 * Menu labels can contain line breaks and slashes. Newlines and slashes become spaces here,
	 * because a '/' is rejected by the spreadsheet library in sheet names.
	 */
	private String getCleanString(int resourceId) {
		String origin = activity.getString(resourceId);

		// menu string formatting
		return origin.replace("\n", " ").replace("/", " ");
	}

	/**
	 * Opens the review at that position of this menu, as a tap on it does; the quick menu's review
	 * items use it.
	 */
	public void openReview(int position) {
		// A fresh list is built on each call, so position must be below its size: eleven fixed
		// entries, plus CGMS at index 11 only when its preferences allow it.
		openReview(buildMenuItems().get(position));
	}

	private void onMenuItemClick(AdapterView parent, View v, int position, long id) {
        
		// Uses the adapter's list, which was last rebuilt in onShow.
		openReview(menuAdapter.getItem(position));
	}

	/**
	 * The branches match the tag strings set in buildMenuItems, so renaming one means changing
	 * both. Most branches read config.offset, so the screen must have received a ReviewConfig in
	 * onShow at least once.
	 */
	private void openReview(MenuItem2 item) {
		if( item.getKey().equals("BOLUS")){
			// Entries that need no live data open straight away, passing only the time offset from
			// the config.
			this.host.showScreenWithData(AppResources.Screen.v_Review_Bolus, new ReviewBolusPage.ReviewConfig(config.offset), null, Direction.IN_LEFT, null);
		}else if( item.getKey().equals("BOLUS AVERAGE")){
			// These entries open their screen only later, when bolusListener receives the matching
			// reply. If the reply never comes, nothing opens and the listener stays registered.
			PumpManager.getInstance(context).addConnectionCallback(bolusListener);

			TaggedCodec codec = new ValueGroupMessage();
			PumpManager.getInstance(context).sendCommand(codec);
		}else if( item.getKey().equals("DAILY TOTAL")){
			PumpManager.getInstance(context).addConnectionCallback(bolusListener);

		    TaggedCodec codec = new TripleValueMessage();
			PumpManager.getInstance(context).sendCommand(codec);
		}else if( item.getKey().equals("REFILL")){
			this.host.showScreenWithData(AppResources.Screen.v_Review_Refill, new RefillHistoryView.TimeOffset(config.offset), null, Direction.IN_LEFT, null);
		}else if( item.getKey().equals("PRIME")){
			this.host.showScreenWithData(AppResources.Screen.v_Review_Prime, new ReviewPage.Config(config.offset), null, Direction.IN_LEFT, null);
		}else if( item.getKey().equals("CARBOHYDRATE")){
			this.host.showScreenWithData(AppResources.Screen.v_Review_Carbohydrate, new ReviewView2.ReviewSettings(config.offset), null, Direction.IN_LEFT, null);
		}else if( item.getKey().equals("GLUCOSE") ){
			PumpManager.getInstance(context).addConnectionCallback(bolusListener);

		    TaggedCodec codec = new StatusReportPacket();
			PumpManager.getInstance(context).sendCommand(codec);
		}else if( item.getKey().equals("ALARM CODE")){
			this.host.showScreenWithData(AppResources.Screen.v_Review_AlarmCode, new ReviewAlarmCodeView.TimeOffset(config.offset), null, Direction.IN_LEFT, null);
		}else if( item.getKey().equals("SUSPEND")){
			this.host.showScreenWithData(AppResources.Screen.v_Review_Suspend, new ReviewListView.TimeOffset(config.offset), null, Direction.IN_LEFT, null);
		}else if( item.getKey().equals("TEMPORARY BASAL")){
			this.host.showScreenWithData(AppResources.Screen.v_Review_TemporaryBasal, new ReviewTempBasalPage.TimeOffset(config.offset), null, Direction.IN_LEFT, null);
		}else if( item.getKey().equals("BASAL") ){
			// BASAL is the only entry that passes no data to its screen.
			this.host.showScreen(AppResources.Screen.v_Review_Basal, Direction.IN_LEFT, null);
		}else if( item.getKey().equals("CGMS")){
			// CGMS uses its own one-off listener instead of bolusListener, because the same
			// StatusReportPacket type already routes GLUCOSE there to a different screen.
			PumpManager.getInstance( context).addConnectionCallback(new ConnectionCallback() {
				
				@Override
				public void onResponse(final TaggedCodec codec) {
					// Captured here because inside the lambda below, this would mean the enclosing
					// screen and not the listener.
					final ConnectionCallback cgmsListener = this;
					post(() -> {
						// Unlike bolusListener, this callback needs all three conditions at once,
						// and it stays registered until a decoded StatusReportPacket arrives.
						if( codec != null && codec.isFromBytes() == true && codec instanceof StatusReportPacket ){
							PumpManager.getInstance(context).removeConnectionCallback(cgmsListener);
							
							host.showScreenWithData(AppResources.Screen.v_Review_CGMS, new DateTimeAmountReviewView.ReviewData((StatusReportPacket) codec), null, Direction.IN_LEFT , null);
						}
					});
				}
				
				@Override
				public void onConnectionChanged(boolean isConnected,
												boolean isConnecting, boolean isEncrypted,
												boolean isEncrypting, boolean isPriming,
												BluetoothDevice devState, boolean isCgmsConnected,
												boolean isCgmsEncrypted) {
				}
			});

		    TaggedCodec codec = new StatusReportPacket();
			PumpManager.getInstance(context).sendCommand(codec);
		
		}
	}


	/**
	 * The first constructor argument is the key that openReview compares against, so the two sets
	 * of strings must stay identical.
	 */
	private ArrayList<MenuItem2> buildMenuItems() {
		
		ArrayList<MenuItem2> entry = new ArrayList<>();

		entry.add(new MenuItem2("BOLUS", "review_menu_01", R.string.str_351, R.string.str_351, false, "BOLUS"));
		entry.add(new MenuItem2("BOLUS AVERAGE", "review_menu_02", R.string.str_352, R.string.str_352, false, "BOLUS AVERAGE"));
		entry.add(new MenuItem2("DAILY TOTAL", "review_menu_03", R.string.str_353, R.string.str_353, false, "DAILY TOTAL"));
		entry.add(new MenuItem2("REFILL", "review_menu_04", R.string.str_354, R.string.str_354, false, "REFILL"));
		entry.add(new MenuItem2("PRIME", "review_menu_05", R.string.str_355, R.string.str_355, false, "PRIME"));
		entry.add(new MenuItem2("CARBOHYDRATE", "review_menu_06", R.string.str_356, R.string.str_356, false, "CARBOHYDRATE"));	
		entry.add(new MenuItem2("GLUCOSE", "review_menu_07", R.string.str_357, R.string.str_357, false, "GLUCOSE"));
		entry.add(new MenuItem2("ALARM CODE", "review_menu_08", R.string.str_358, R.string.str_358, false, "ALARM CODE"));
		entry.add(new MenuItem2("SUSPEND", "review_menu_09", R.string.str_359, R.string.str_359, false, "SUSPEND"));
		entry.add(new MenuItem2("TEMPORARY BASAL", "review_menu_10", R.string.str_360, R.string.str_360, false, "TEMPORARY BASAL"));
		entry.add(new MenuItem2("BASAL", "review_menu_11", R.string.str_361, R.string.str_361, false, "BASAL"));

		boolean poctechUse = PrefsHelper.getInstance(context).getBoolean("PREF_KEY_CGM_POCTECH_USE");
		String poctechBtAddr = PrefsHelper.getInstance(context).getString("PREF_KEY_CGM_POCTECH_DEVICE_ADDRESS");
		// The CGMS entry is added only when the feature flag is set and a device address is
		// stored, so a null or empty address hides it.
		boolean showPoctech = poctechUse && (poctechBtAddr != null && !poctechBtAddr.equals(""));

		if( showPoctech ){
			entry.add(new MenuItem2("CGMS", "icon_cgms_review", R.string.str_310, R.string.str_310, false, "CGMS"));
		}

		return entry;
	}


	@Override
	public void onShow() {
		// The theme is applied before the menu, so background changes made while the screen was
		// hidden show at once.
		applyTheme();

		// Clearing the flag lets closeWhenReady start a new removal loop for this showing.
		closePending = false;

		// When data is not a ReviewConfig, the config from the previous show is kept.
		if (data != null && data instanceof ReviewConfig) {
			// Keeps serial and offset for openReview and bolusListener.
			this.config = (ReviewConfig) this.data;
		}

		this.refreshMenu();
	}

	@Override
	public boolean onBackPressed() {

		closeWhenReady();

		// Returning true consumes the back press. Leaving is handled by closeWhenReady.
		return true;
	}

	@Override
	public void onClick(View view) {

		int id = view.getId();

		if (id == R.id.img_titlebase_left) {
			closeWhenReady();
		}
		else if (id == R.id.img_titlebase_right) {

			// The loading overlay stays up until summaryListener aborts or the export's
			// onPostExecute hides it.
			this.activity.showLoadingMessage(null);
			
			// Registering before sending ensures the first reply is not missed.
			PumpManager.getInstance(context).addConnectionCallback(summaryListener);
			
			// The chain starts at ClockExtPacket only when isPumpModelDanaI is true, and that
			// reply later shifts all exported times. Other models start at ValueGroupMessage and
			// get no shift.
			TaggedCodec codec = BleCommendUtil.getInstance().isPumpModelDanaI() ?
					new ClockExtPacket() :
					new ValueGroupMessage();
			PumpManager.getInstance(context).sendCommand(codec);
		}
		
	}

	@Override
	public void applyTheme() {
		super.applyTheme();

		String oldThemeId = PrefsHelper.getInstance(context).getStringWithDefault("PREF_KEY_THEME_NAME", "Blue");
		if (themeName == null || !themeName.equals(oldThemeId)) {
			topImage.setImageBitmap(ThemeColors.getInstance(context).getBitmap("bg_pettern_1"));
			bottomImage.setImageBitmap(ThemeColors.getInstance(context).getBitmap("bg_pettern_2"));
			// Recording the applied name lets later shows skip the bitmap reload while the theme
			// is unchanged.
			themeName = oldThemeId;
		}
	}
	
	/**
	 * Data handed to this screen through onShow. serial goes only to the daily total screen, while
	 * offset goes to most review screens.
	 */
	public static class ReviewConfig {
		public ReviewConfig(long serial, int offset) {
			this.serial = serial;
			this.offset = offset;
		}
		
		protected long serial;
		protected int offset;
	}

}
