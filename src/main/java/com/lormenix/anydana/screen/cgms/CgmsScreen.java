/*
 * Shows a scrollable glucose graph, the date, time and latest glucose value for the moment it is
 * centred on, and buttons for bolus, temporary basal and suspend actions on the pump. onShow reads
 * ScreenArgs from the navigator data, sets the unit label, shows the action bar only when the pump
 * is synced, and asks the graph to show the current time. The graph calls back into graphListener:
 * fillData rebuilds its lists from the databases, onTimeChanged refreshes the top labels, and
 * onItemSelected places the tap popup. Pump actions set pendingOperation, register deviceCallback
 * and send a query packet. Replies open dialogs that are given popupCallback, and
 * handlePopupResult sends the next packet or ends the operation.
 */
package com.lormenix.anydana.screen.cgms;

import android.animation.Animator;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.datetimepicker.date.DatePickerDialog;
import com.android.datetimepicker.time.RadialPickerLayout;
import com.android.datetimepicker.time.TimePickerDialog;
import com.lormenix.anydana.BaseActivity;
import com.lormenix.anydana.PopupView;
import com.lormenix.anydana.chain.R;
import com.lormenix.anydana.popup.PopupIdProvider;
import com.lormenix.danar.util.PumpManager;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import app.screen.ScreenNavigator;
import app.screen.TitleBarScreen;
import app.theme.DateUtil;
import app.theme.GlucoseUtils;
import app.theme.ThemeColors;
import app.packet.PairPacket96;
import app.packet.MultiFieldPacket97;
import app.packet.ValuePacket98;
import app.packet.ValuePacket105;
import app.packet.ValuePacket106;
import app.storage.HistoryDbAdapter;
import app.storage2.DeviceDataStore;
import app.bolus.BolusController;
import codec.tags.TaggedCodec;
import packet.StatusPacket;
import pump.packet.ClockPacket;
import popup.OkCancelDialog;
import tempbasal.TempBasalDialogs;
import tempbasal.TempBasalStopDialog;
import record.CalDataRecord;
import util.AddressUtils;
import util.AnimatorUtils;
import util.DrawableUtils;
import util.PrefsHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class CgmsScreen extends TitleBarScreen implements View.OnClickListener {

    /************************************************************
     * static variables
     ************************************************************/
	private static final DecimalFormat yearFormat = new DecimalFormat("0000");
	/**
	 * twoDigitFormat pads minutes, months and days to two digits, so 5 becomes "05". yearFormat
	 * pads years to four digits. oneDecimalFormat formats mmol/L values and twoDecimalFormat
	 * formats bolus units.
	 */
	private static final DecimalFormat twoDigitFormat = new DecimalFormat("00");
	private static final DecimalFormat oneDigitFormat = new DecimalFormat("0");
	private static final DecimalFormat oneDecimalFormat = new DecimalFormat("0.0");
	private static final DecimalFormat twoDecimalFormat = new DecimalFormat("0.00");
	
    /************************************************************
     * screen parameters
     ************************************************************/
	public static class ScreenArgs {
		/**
		 * When enabled is true, closing or pressing back finishes the whole activity instead of
		 * removing this view from the navigator.
		 */
		private boolean enabled = false;
		/**
		 * Bit 0 chooses the display unit everywhere on this screen: 0 means mg/dL and 1 means
		 * mmol/L. Other bits are not read here.
		 */
		int flags;
		
		/**
		 * Each constructor sets only one of the two fields, so a ScreenArgs built here is either
		 * enabled with flags 0, or not enabled with the given flags.
		 */
		public ScreenArgs(boolean bValue) {
			enabled = bValue;
			flags = 0;
		}
		
		public ScreenArgs(int flagValue) {
			enabled = false;
			flags = flagValue;
		}
	}
	
    /************************************************************
     * local variables
     ************************************************************/
	private DatePickerDialog datePicker;
	/**
	 * Both picker dialogs are created the first time they are needed and then reused, and each is
	 * re-initialised before it is shown.
	 */
	private TimePickerDialog timePicker;
	/**
	 * Holds "SUSPEND" or "TEMPORARY BASAL" while a pump exchange is running, and null otherwise.
	 * deviceCallback and handlePopupResult only act on replies and dialog ids that belong to the
	 * current value.
	 */
	private String pendingOperation;

    /************************************************************
     * view components
     ************************************************************/
    private ScreenArgs args = null;
    /**
     * Navigator that this screen hands to every dialog. closeWhenReady also asks it to remove the
     * visible view.
     */
    private ScreenNavigator callback = null;

    private View rootView = null;
    
    private TextView dateText = null;
    private TextView timeText = null;
    private TextView valueText = null;
    private ImageView valueLevelImage = null;
    private TextView unitText = null;
    private ImageView calendarButton = null;
    private ImageView nowButton = null;
    private TextView threeHourButton = null;
    private TextView sixHourButton = null;
    private TextView twelveHourButton = null;
    private TextView twentyFourHourButton = null;
    private w_CGMRealtimeGraph graphView = null;
    private TextView bolusButton = null;
    private TextView temporaryBasalButton = null;
    private TextView suspendButton = null;

    /**
     * The time the graph is currently centred on. onTimeChanged overwrites it, and the date and
     * time pickers edit its fields and pass it back to the graph. onShow replaces it with the
     * current time.
     */
    private Calendar calendar = Calendar.getInstance();
    private String amText = null;
    private String pmText = null;

    /**
     * Set when the temporary basal start dialog is confirmed. It is read again to build
     * PairPacket96 and to store the temporary basal record once the pump's clock arrives.
     */
    private TempBasalDialogs.TempBasalValue tempBasalRequest = null;
    
    /**
     * These hold the same list objects the graph passes to fillData, so onTimeChanged can search
     * them for recent readings. They stay null until fillData has run.
     */
    private ArrayList<w_CGMRealtimeGraph.Reading> cgmReadings = null;
    private ArrayList<w_CGMRealtimeGraph.Reading> meterReadings = null;
    
    private View popupRoot = null;
    private View popupLayer = null;
    private TextView popupTimeTypeText = null;
    private TextView popupTimeValueText = null;
    private TextView popupItem1TypeText = null;
    private TextView popupItem1ValueText = null;
    private View popupItem2Layout = null;
    private TextView popupItem2TypeText = null;
    private TextView popupItem2ValueText = null;
    private ImageView leftPointerImage = null;
    private ImageView rightPointerImage = null;
    
    /**
     * The theme key that was last painted. applyTheme skips the repaint when the stored preference
     * still matches it.
     */
    private String themeName = null;
    /**
     * True while a removal retry loop is queued, so that repeated close requests do not start a
     * second loop.
     */
    private boolean closePending = false;

    /************************************************************
     * override and interface methods
     ************************************************************/
    private w_CGMRealtimeGraph.GraphListener graphListener = new w_CGMRealtimeGraph.GraphListener() {

		// Fills the popup for a tapped bolus or reading and anchors it next to rectf, the item's
		// bounds within the graph. Any other item type leaves the popup unchanged and hidden.
		@Override
		public void onItemSelected(RectF rectf, w_CGMRealtimeGraph.GraphItem item) {
			if(item == null) return;
			boolean hasItem = false;
			boolean isBolus = false;
			if ((item instanceof w_CGMRealtimeGraph.Bolus) == true) {
				w_CGMRealtimeGraph.Bolus bolus = (w_CGMRealtimeGraph.Bolus)item;
				long timestamp = bolus.getTimestamp();
				int amount = bolus.getUnits();
				long ratio_timestamp = bolus.getExtraTime();
				int ratio = bolus.getExtraValue();

				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(timestamp);
				int hour = cal.get(Calendar.HOUR_OF_DAY);
				// Converts to a 12-hour label from HOUR_OF_DAY. For example, 14:05 becomes "2:05"
				// followed by pmText, 9:30 becomes "9:30" followed by amText, and hour 12 stays
				// "12" with pmText.
				String timestr = "" + (hour>12?(hour-12):hour) + ":" + twoDigitFormat.format(cal.get(Calendar.MINUTE)) + " " + (hour<12?amText:pmText);
				popupTimeValueText.setText(timestr);
				popupItem1TypeText.setText(R.string.str_260);
				popupItem2TypeText.setText(R.string.str_261);
				// The bolus amount is stored in hundredths of a unit, so 250 is shown as "2.50"
				// followed by the unit string.
				String amountstr = twoDecimalFormat.format(amount/(float)100) + context.getString(R.string.str_009);
				popupItem1ValueText.setText(amountstr);
				// The ratio row appears only when attachRatio found a history entry within ten
				// minutes of the bolus; otherwise extra time is 0 and the row is hidden.
				if(ratio_timestamp != 0) {
					String ratiostr = ratio + context.getString(R.string.str_033);
					popupItem2ValueText.setText(ratiostr);
					popupItem2Layout.setVisibility(View.VISIBLE);
				} else {
					popupItem2Layout.setVisibility(View.GONE);
				}
				isBolus = true;
				hasItem = true;
			} else if ((item instanceof w_CGMRealtimeGraph.Reading) == true) {
				w_CGMRealtimeGraph.Reading cgms = (w_CGMRealtimeGraph.Reading)item;
				long timestamp = cgms.getTimestamp();
				int type = cgms.getKind();
				int value = cgms.getValue();
				
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(timestamp);
				int hour = cal.get(Calendar.HOUR_OF_DAY);
				String timestr = "" + (hour>12?(hour-12):hour) + ":" + twoDigitFormat.format(cal.get(Calendar.MINUTE)) + " " + (hour<12?amText:pmText);
				popupTimeValueText.setText(timestr);
				popupItem1TypeText.setText(R.string.str_258);
				popupItem2TypeText.setText(R.string.str_259);
				
				// fillData creates sensor readings with kind 1 and meter readings with kind 2, and
				// that kind chooses the label shown in the first row.
				if(type == 1) {
					popupItem1ValueText.setText(R.string.str_232);
				} else {
					popupItem1ValueText.setText(R.string.str_011);
				}
				
				String valuestr;
				if((args.flags & 0x00000001) == 0) {
					valuestr = oneDigitFormat.format(value) + context.getString(R.string.str_031);
				} else {
					// Converts mg/dL to hundredths of mmol/L and rounds to a multiple of ten. A
					// remainder above 5 rounds up; anything else rounds down. For example, 100
					// gives 555.55, the remainder 5.55 gives 560, and the label is "5.6". 90 gives
					// exactly 500, which is "5.0".
					double a = (double)value * 100.0d / 18.0d;
					double r = a % 10.0d;
					if(r != 0) {
						a = a - r;
						if(r > 5.0d) {
							a = a + 10.0d;
						}
					}
					valuestr = oneDecimalFormat.format(a * 0.01d) + context.getString(R.string.str_032);
				}
				popupItem2ValueText.setText(valuestr);
				popupItem2Layout.setVisibility(View.VISIBLE);
				hasItem = true;
			}
			
			if(hasItem == true) {
				// The popup layer is anchored to the bottom of the graph. A bottom margin of graph
				// height minus rectf.top puts the popup's lower edge at the item's top. For
				// example, a height of 600 and a top of 200 give a margin of 400. Bolus popups are
				// lowered by 30% of the item's width.
				FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)popupLayer.getLayoutParams();
				lp.topMargin = 0;
				double adjustY = graphView.getHeight() - rectf.top;
				if(isBolus == true) {
					adjustY = adjustY - ((rectf.right - rectf.left) * 0.3d);
				}
				lp.bottomMargin = (int)adjustY;
				float vcenter = activity.getScreenWidth() / 2;
				double adjustX;
				// Items in the left half of the screen get the popup on their right with the left
				// pointer. Other items get the popup on their left, using a right margin of graph
				// width minus rectf.left, with the right pointer. Bolus items pull the popup
				// slightly over the bar.
				if(rectf.left < vcenter) {
					lp.gravity = Gravity.BOTTOM|Gravity.LEFT;
					adjustX = rectf.right;
					if(isBolus == true) {
						adjustX = adjustX - ((rectf.right - rectf.left) * 0.2d);
					}
					lp.leftMargin = (int)adjustX;
					lp.rightMargin = 0;
					
					leftPointerImage.setVisibility(View.VISIBLE);
					rightPointerImage.setVisibility(View.GONE);
				} else {
					lp.gravity = Gravity.BOTTOM|Gravity.RIGHT;
					lp.leftMargin = 0;
					adjustX = graphView.getWidth() - rectf.left;
					if(isBolus == true) {
						adjustX = adjustX - ((rectf.right - rectf.left) * 0.15d);
					}
					lp.rightMargin = (int)adjustX;
					
					leftPointerImage.setVisibility(View.GONE);
					rightPointerImage.setVisibility(View.VISIBLE);
				}
				popupLayer.setLayoutParams(lp);
				
				showLayerPopup(true);
			}
		}

		@Override
		public void onTimeIconClick() {
			if(timePicker == null) {
				timePicker = new TimePickerDialog();
			}
			timePicker.initialize(timeSetListener, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false);
			GlucoseUtils.applyTimePickerTheme(context, timePicker);
			timePicker.show(activity.getFragmentManager(), "TIME_PICKER");
		}
		
		@Override
		public void onTimeChanged(long timestamp) {
			calendar.setTimeInMillis(timestamp);
			
			StringBuilder sb = new StringBuilder();
			sb.append(yearFormat.format(calendar.get(Calendar.YEAR))).append(".");
			sb.append(twoDigitFormat.format(calendar.get(Calendar.MONTH) + 1)).append(".");
			sb.append(twoDigitFormat.format(calendar.get(Calendar.DAY_OF_MONTH)));
			
			dateText.setText(sb.toString());
			
			int hour = calendar.get(Calendar.HOUR_OF_DAY);
			// The date text has already been copied out, so the same builder is cleared and reused
			// for the time label.
			sb.delete(0, sb.length());
			sb.append(hour>12?(hour-12):hour).append(":").append(twoDigitFormat.format(calendar.get(Calendar.MINUTE))).append(" ").append(hour<12?amText:pmText);
			timeText.setText(sb.toString());
			
			// only readings from the last 15 minutes before the selected time are used
			long past15minutesmills = timestamp - (15*60*1000);
			// Both lists are scanned over the window from 15 minutes before the time up to the
			// time itself, keeping the newest and second-newest readings. Order does not matter:
			// with readings at t−7 and t−2, either order ends with latest t−2 and previous t−7. A
			// reading exactly 15 minutes old is excluded because the test is strict. Meter and
			// sensor readings compete for the same pair.
			long latestReadingTime = 0;
			int latestReadingValue = 0;
			long previousReadingTime = 0;
			int previousReadingValue = 0;
			
			if(meterReadings != null && meterReadings.size() > 0) {
				for(w_CGMRealtimeGraph.Reading r : meterReadings) {
					long time = r.getTimestamp();
					int value = r.getValue();
					if(time <= timestamp) {
						if((time - past15minutesmills) > 0) {
							if(latestReadingTime < time) {
								previousReadingTime = latestReadingTime;
								previousReadingValue = latestReadingValue;
								
								latestReadingTime = time;
								latestReadingValue = value;
							} else if(previousReadingTime < time) {
								previousReadingTime = time;
								previousReadingValue = value;
							}
						}
					}
				}
			}
			
			if(cgmReadings != null && cgmReadings.size() > 0) {
				for(w_CGMRealtimeGraph.Reading r : cgmReadings) {
					long time = r.getTimestamp();
					int value = r.getValue();
					if(time <= timestamp) {
						if((time - past15minutesmills) > 0) {
							if(latestReadingTime < time) {
								previousReadingTime = latestReadingTime;
								previousReadingValue = latestReadingValue;
								
								latestReadingTime = time;
								latestReadingValue = value;
							} else if(previousReadingTime < time) {
								previousReadingTime = time;
								previousReadingValue = value;
							}
						}
					}
				}
			}
			
			
			// When fewer than two readings fall in the window, the missing time and value stay 0
			// and are passed to slope as they are.
			double slopePerMinutes = 0.0d;
			slopePerMinutes = GlucoseUtils.slope(
					(double)latestReadingValue, latestReadingTime, 
					previousReadingValue, previousReadingTime);
			
			int iconResId = GlucoseUtils.glucoseLevelIcon(slopePerMinutes * 60000d);
			
			// A latest value of 0 means nothing was found in the window, because fillData only
			// keeps positive values. In that case the placeholder text is shown and the trend icon
			// is hidden.
			if(latestReadingValue != 0) {
				// The trend icon needs both a second reading and a non-zero resource from
				// glucoseLevelIcon; otherwise only the number is shown.
				if(iconResId != 0 && previousReadingTime != 0) {
					valueLevelImage.setVisibility(View.VISIBLE);
					valueLevelImage.setImageResource(iconResId);
				} else {
					valueLevelImage.setVisibility(View.GONE);
				}
				
				String valuestr = "";
				if((args.flags & 0x00000001) == 0) {
					// mg/dL
					valuestr = oneDigitFormat.format(latestReadingValue);
				} else {
					// mmol/L
					double a = (double)latestReadingValue * 100.0d / 18.0d;
					double r = a % 10.0d;
					if(r != 0) {
						a = a - r;
						if(r > 5.0d) {
							a = a + 10.0d;
						}
					}
					valuestr = oneDecimalFormat.format(a * 0.01d);
				}
				valueText.setText(valuestr);
			} else {
				valueLevelImage.setVisibility(View.GONE);
				valueText.setText(R.string.str_013);
			}
		}

		// Updates the graph's lists in place against database rows from the seven days before
		// end_ts, and returns true if anything was added or removed. Each section copies the
		// current list into a HashSet. A database row that is already in the set is struck off, a
		// row that is missing is appended, and whatever is left in the set is removed from the
		// list. Matching therefore depends on the equals and hashCode of the graph item classes.
		// An exception abandons the rest of that section without any report.
		@Override
		public boolean fillData(long end_ts,
				ArrayList<w_CGMRealtimeGraph.BasalHour> basalHours,
				ArrayList<w_CGMRealtimeGraph.Reading> cgmReadings,
				ArrayList<w_CGMRealtimeGraph.Reading> meterReadings,
				ArrayList<w_CGMRealtimeGraph.Bolus> boluses) {

			// 1. load basal hour data form Database
			// 2. load cgms data from Database
			// 3. load meter data from Database
			// 4. load bolus data from Database
			
			PrefsHelper prefs = PrefsHelper.getInstance(context);
			String deviceAddress = prefs.getString("PREF_KEY_CONNECT_DEVICE_ADDRESS");
			HistoryDbAdapter historyDbAdapter = new HistoryDbAdapter(context);
			boolean hasUpdate = false;

			if(basalHours != null) {
				try {
					// Seven days is 604,800,000 ms, which still fits in the int arithmetic before
					// it is widened to long.
					long start_ts = end_ts - (7*24*60*60*1000);
					JSONArray historyArray = historyDbAdapter.getRecordsByType(deviceAddress, 8, start_ts, end_ts);
					ArrayList<w_CGMRealtimeGraph.BasalHour.BasalSegment> segments = new ArrayList<w_CGMRealtimeGraph.BasalHour.BasalSegment>();
					int historyArrayLength = historyArray.length();
					w_CGMRealtimeGraph.BasalHour.BasalSegment newSegment = new w_CGMRealtimeGraph.BasalHour.BasalSegment();
					// Builds segments from type-8 records in the order they are returned. Code
					// 0x4F opens a segment, and any other code closes the open one and stores
					// getTempBasalRatio for its span. A closing code before anything is open
					// starts the first segment at start_ts. After that, it stretches the last
					// segment's end. A second 0x4F while a segment is open is ignored, and a
					// segment still open at the end is dropped. For example, records (X at t1,
					// 0x4F at t2, Y at t3) give the spans start_ts–t1 and t2–t3.
					for(int _x_=0;_x_<historyArrayLength;_x_++) {
						JSONObject obj = historyArray.getJSONObject(_x_);
						long ts = DateUtil.parseTimestamp(obj.getString("datetime"));
						int code = obj.getInt("code");
						if(segments.size() == 0) {
							if(newSegment.getStartTime() == 0) {
								if(code == 0x4F) {
									newSegment.setStartTime(ts);
								} else {
									newSegment.setStartTime(start_ts);
									newSegment.setEndTime(ts);
									newSegment.setPercent(getTempBasalRatio(historyDbAdapter, deviceAddress, newSegment.getStartTime(), newSegment.getEndTime()));
									
									segments.add(newSegment);
									newSegment = new w_CGMRealtimeGraph.BasalHour.BasalSegment();
								}
							} else {
								if(code != 0x4F) {
									newSegment.setEndTime(ts);
									newSegment.setPercent(getTempBasalRatio(historyDbAdapter, deviceAddress, newSegment.getStartTime(), newSegment.getEndTime()));
									
									segments.add(newSegment);
									newSegment = new w_CGMRealtimeGraph.BasalHour.BasalSegment();
								}
							}
						} else {
							if(newSegment.getStartTime() == 0) {
								if(code == 0x4F) {
									newSegment.setStartTime(ts);
								} else {
									w_CGMRealtimeGraph.BasalHour.BasalSegment last = segments.get(segments.size()-1);
									last.setEndTime(ts);
									last.setPercent(getTempBasalRatio(historyDbAdapter, deviceAddress, last.getStartTime(), last.getEndTime()));
								}
							} else {
								if(code != 0x4F) {
									newSegment.setEndTime(ts);
									newSegment.setPercent(getTempBasalRatio(historyDbAdapter, deviceAddress, newSegment.getStartTime(), newSegment.getEndTime()));
									
									segments.add(newSegment);
									newSegment = new w_CGMRealtimeGraph.BasalHour.BasalSegment();
								}
							}
						}
					}
					
					// Type-11 records become hourly entries that carry their rate and the non-100%
					// segments overlapping that hour, and they are matched against the existing
					// entries.
					HashSet<w_CGMRealtimeGraph.BasalHour> basalHourSet = new HashSet<w_CGMRealtimeGraph.BasalHour>();
					int basalHourCount = basalHours.size();
					for(int _x_=0;_x_<basalHourCount;_x_++) {
						basalHourSet.add(basalHours.get(_x_));
					}
					historyArray = historyDbAdapter.getRecordsByType(deviceAddress, 11, start_ts, end_ts);
					historyArrayLength = historyArray.length();
					for(int _x_=0;_x_<historyArrayLength;_x_++) {
						JSONObject obj = historyArray.getJSONObject(_x_);
						long ts = DateUtil.parseTimestamp(obj.getString("datetime"));
						int rate = obj.getInt("value");
						
						ArrayList<w_CGMRealtimeGraph.BasalHour.BasalSegment> segs = getSegmentsInHour(segments, ts);
						w_CGMRealtimeGraph.BasalHour h = new w_CGMRealtimeGraph.BasalHour(ts, rate, segs);
						if(basalHourSet.contains(h)) {
							basalHourSet.remove(h);
						} else {
							basalHours.add(h);
							hasUpdate = true;
						}
					}
					
					// Failures while removing are swallowed, but the result is still reported as
					// changed.
					if(basalHourSet.size() > 0) {
						try {
							for(w_CGMRealtimeGraph.BasalHour h : basalHourSet) {
								basalHours.remove(h);
							}
						} catch(Exception e) {
						}
						hasUpdate = true;
					}
					
				} catch(Exception e) {
				}
			}
			
			if(cgmReadings != null) {
				try {
					HashSet<w_CGMRealtimeGraph.Reading> readingSet = new HashSet<w_CGMRealtimeGraph.Reading>();
					int readingCount = cgmReadings.size();
					for(int _x_=0;_x_<readingCount;_x_++) {
						readingSet.add(cgmReadings.get(_x_));
					}
					
					// Sensor data comes from DeviceDataStore under its own preference address, not
					// from the history database used by the other sections.
					String pocTechAddress = PrefsHelper.getInstance(context).getString("PREF_KEY_CGM_POCTECH_DEVICE_ADDRESS");
					long start_ts = end_ts - (7*24*60*60*1000);
					DeviceDataStore deviceDataStore = new DeviceDataStore(activity);
					ArrayList<CalDataRecord> records = deviceDataStore.getCalDataBetween(pocTechAddress, start_ts, end_ts);
					int len = records.size();
					for(int _x_=0;_x_<len;_x_++) {
						CalDataRecord r = records.get(_x_);
						long ts = r.getTimestamp();
						// Scales the stored value by 18 using integer steps. For example, 6.0
						// becomes 600, and 600×18/100 gives 108. Integer division truncates any
						// fraction.
						int value = (int)(r.getValue() * 100) * 18/100;
						if(value > 0) {
							w_CGMRealtimeGraph.Reading reading = new w_CGMRealtimeGraph.Reading(ts, 1, value);
							if(readingSet.contains(reading)) {
								readingSet.remove(reading);
							} else {
								cgmReadings.add(reading);
								hasUpdate = true;
							}
						}
					}
					
					if(readingSet.size() > 0) {
						try {
							for(w_CGMRealtimeGraph.Reading r : readingSet) {
								cgmReadings.remove(r);
							}
						} catch(Exception e) {
						}
						hasUpdate = true;
					}
					
				} catch(Exception e) {
				}
			}
			
			if(meterReadings != null) {
				try {
					HashSet<w_CGMRealtimeGraph.Reading> readingSet = new HashSet<w_CGMRealtimeGraph.Reading>();
					int readingCount = meterReadings.size();
					for(int _x_=0;_x_<readingCount;_x_++) {
						readingSet.add(meterReadings.get(_x_));
					}

					long start_ts = end_ts - (7*24*60*60*1000);
					// A meter row with a non-zero glucose_type is scaled with integer maths, so
					// 610 becomes 10980/100, which is 109. Type 0 values are used as they are.
					// Non-positive results are skipped.
					JSONArray glucoseArray = historyDbAdapter.getCgmRecords(start_ts, end_ts);
					int glucoseArrayLength = glucoseArray.length();
					for(int _x_=0;_x_<glucoseArrayLength;_x_++) {
						JSONObject obj = glucoseArray.getJSONObject(_x_);
						long ts = DateUtil.parseTimestamp(obj.getString("datetime"));
						int type = obj.getInt("glucose_type");
						int value = obj.getInt("glucose_value");
						if(type != 0) {
							value = value * 18/100;
						}
						if(value > 0) {
							w_CGMRealtimeGraph.Reading reading = new w_CGMRealtimeGraph.Reading(ts, 2, value);
							if(readingSet.contains(reading)) {
								readingSet.remove(reading);
							} else {
								meterReadings.add(reading);
								hasUpdate = true;
							}
						}
					}

					if(readingSet.size() > 0) {
						try {
							for(w_CGMRealtimeGraph.Reading r : readingSet) {
								meterReadings.remove(r);
							}
						} catch(Exception e) {
						}
						hasUpdate = true;
					}
				} catch(Exception e) {
				}
			}
			
			if(boluses != null) {
				try {
					long start_ts = end_ts - (7*24*60*60*1000);
					
					JSONArray historyArray;
					// Type-7 records are keyed by timestamp for attachRatio. A repeated timestamp
					// keeps the value that comes last.
					HashMap<Long, Integer> history = new HashMap<Long, Integer>();
					
					historyArray = historyDbAdapter.getRecordsByType(deviceAddress, 7, start_ts, end_ts);
					int historyArrayLength = historyArray.length();
					for(int _x_=0;_x_<historyArrayLength;_x_++) {
						JSONObject obj = historyArray.getJSONObject(_x_);
						long ts = DateUtil.parseTimestamp(obj.getString("datetime"));
						int value = obj.getInt("value");
						history.put(ts, value);
					}
					
					HashSet<w_CGMRealtimeGraph.Bolus> bolusSet = new HashSet<w_CGMRealtimeGraph.Bolus>();
					int bolusCount = boluses.size();
					for(int _x_=0;_x_<bolusCount;_x_++) {
						bolusSet.add(boluses.get(_x_));
					}
					
					historyArray = historyDbAdapter.getRecordsByType(deviceAddress, 2, start_ts, end_ts);
					historyArrayLength = historyArray.length();
					for(int _x_=0;_x_<historyArrayLength;_x_++) {
						JSONObject obj = historyArray.getJSONObject(_x_);
						long ts = DateUtil.parseTimestamp(obj.getString("datetime"));
						int value = obj.getInt("value");
						// attachRatio runs before the set lookup, so the bolus compared against
						// the existing list already carries its extra time and value.
						w_CGMRealtimeGraph.Bolus b = new w_CGMRealtimeGraph.Bolus(ts, value);
						attachRatio(history, b);
						
						if(bolusSet.contains(b)) {
							bolusSet.remove(b);
						} else {
							boluses.add(b);
							hasUpdate = true;
						}
					}
					
					if(bolusSet.size() > 0) {
						try {
							for(w_CGMRealtimeGraph.Bolus b : bolusSet) {
								boluses.remove(b);
							}
						} catch(Exception e) {
						}
						hasUpdate = true;
					}
					
				} catch(Exception e) {
				}
			}

			// The list references are cached even when the graph passed null, and onTimeChanged
			// checks for null before it scans.
			CgmsScreen.this.cgmReadings = cgmReadings;
			CgmsScreen.this.meterReadings = meterReadings;
			
			return hasUpdate;
		}

		// Returns the segments that overlap the clock hour containing ts, from hh:00:00.000 to
		// hh:59:59.999 in the default time zone. Segments at 100%, which is getTempBasalRatio's
		// default, and segments whose start is not before their end are skipped. The four tests
		// cover a segment inside the hour, one starting in it, one ending in it, and one spanning
		// it. For a 10:00 hour, 9:30–10:15, 10:50–11:20 and 9:30–11:00 all match.
		public ArrayList<w_CGMRealtimeGraph.BasalHour.BasalSegment> getSegmentsInHour(ArrayList<w_CGMRealtimeGraph.BasalHour.BasalSegment> segments, long ts) {
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(ts);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			long time0 = cal.getTimeInMillis();
			cal.set(Calendar.MINUTE, 59);
			cal.set(Calendar.SECOND, 59);
			cal.set(Calendar.MILLISECOND, 999);
			long time1 = cal.getTimeInMillis();
			
			ArrayList<w_CGMRealtimeGraph.BasalHour.BasalSegment> result = new ArrayList<w_CGMRealtimeGraph.BasalHour.BasalSegment>();
			
			for(w_CGMRealtimeGraph.BasalHour.BasalSegment segment : segments) {
				if(segment.getPercent() == 100) {
					continue;
				}
				
				if((time0 < time1) == false) {
					continue;
				}
				if((segment.getStartTime() < segment.getEndTime()) == false) {
					continue;
				}
				if((((time0 <= segment.getStartTime()) && (time1 >= segment.getEndTime()))== true)
					|| ((time0 <= segment.getStartTime()) && (time1 > segment.getStartTime()) == true)
					|| ((time0 < segment.getEndTime()) && (time1 >= segment.getEndTime()) == true)
					|| ((time0 > segment.getStartTime()) && (time1 < segment.getEndTime()) == true) ) {
					// contains uses equals, so a segment equal to one already collected is not
					// added a second time.
					if(result.contains(segment) == true) {
						continue;
					}
					result.add(segment);
				}
			}
			
			return result;
		}
		
		
		// Returns the ratio of the last record returned for the span. It returns 100 when there is
		// no record, when the adapter is null, or when the query or parsing throws.
		public int getTempBasalRatio(HistoryDbAdapter historyDbAdapter, String deviceAddress, long time0, long time1) {
			int result = 100;
			
			if(historyDbAdapter != null) {
				try {
					JSONArray array = historyDbAdapter.getTbsetRecords(deviceAddress, time0, time1);
					if(array != null && array.length() > 0) {
						JSONObject obj = array.getJSONObject(array.length() - 1);
						result = obj.getInt("ratio");
					}
				} catch(Exception e) {
				}
			}
			
			return result;
		}
		
		// picks the history entry closest to the bolus time within +/- 10 minutes
		public void attachRatio(HashMap<Long, Integer> history, w_CGMRealtimeGraph.Bolus bolus) {
			if(bolus != null) {
				long ts = bolus.getTimestamp();
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(ts);
				cal.add(Calendar.MINUTE, -10);
				long history_ts0 = cal.getTimeInMillis();
				cal.add(Calendar.MINUTE, 20);
				long history_ts1 = cal.getTimeInMillis();
				
				// Starting from time 0 makes any in-window entry closer than the initial
				// candidate. Ties keep whichever entry the HashMap iterates first. If nothing
				// qualifies, 0 is stored for both fields, which onItemSelected reads as having no
				// ratio.
				long time = 0;
				int value = 0;
				Iterator<Long> iter = history.keySet().iterator();
				while(iter.hasNext()) {
					Long t = iter.next();
					long l = t.longValue();
					if((history_ts0 <= l) && (l <= history_ts1)) {
						if(Math.abs(ts - l) < Math.abs(ts - time)) {
							time = l;
							value = history.get(t).intValue();
						}
					}
				}
				
				bolus.setExtraTime(time);
				bolus.setExtraValue(value);
			}
		}
	};
	
	
    /**
     * Changes only the date fields and keeps the hour and minute, then asks the graph to centre on
     * the resulting moment.
     */
    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth) {
			
			calendar.set(Calendar.YEAR, year);
			calendar.set(Calendar.MONTH, monthOfYear);
			calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			
			graphView.showTime(calendar.getTimeInMillis());
		}
	};
    
    /**
     * Changes only the hour and minute and keeps the date and seconds, then asks the graph to
     * centre on the resulting moment.
     */
    private TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
		
		@Override
		public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
			calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
			calendar.set(Calendar.MINUTE, minute);
			
			graphView.showTime(calendar.getTimeInMillis());
		}
	};
	
	/**
	 * Handles pump replies while an operation is pending. View.post moves the work onto the UI
	 * thread, where the dialogs and views are touched.
	 */
	private PumpManager.ConnectionCallback deviceCallback = new PumpManager.ConnectionCallback() {
		
		@Override
		public void onResponse(final TaggedCodec codec) {
			post(new Runnable(){
				@Override
				public void run() {
					// Ignores a null reply and any codec whose isFromBytes is false.
					if(codec == null || codec.isFromBytes() == false) {
						return;
					}
					if(AddressUtils.isEqual(pendingOperation, "SUSPEND") == true) {
						if(codec instanceof StatusPacket) {
							StatusPacket sp = (StatusPacket)codec;
							// Bit 0 of the status flag chooses between the two dialogs: set offers
							// SUSPEND_OFF, and clear offers SUSPEND_ON. The operation stays
							// registered until that dialog's result comes back.
							boolean suspended = (sp.getFlag() & 0x01) == 0x01;
							if(suspended == true) {
								OkCancelDialog.showWithCallback(activity, callback, "SUSPEND_OFF", popupCallback, context.getString(R.string.str_089), context.getString(R.string.str_024), context.getString(R.string.str_090));
							} else {
								OkCancelDialog.showWithCallback(activity, callback, "SUSPEND_ON", popupCallback, context.getString(R.string.str_134), context.getString(R.string.str_024), context.getString(R.string.str_090));
							}
							
						} else if(codec instanceof ValuePacket105) {
							pendingOperation = null;
							PumpManager.getInstance(context).removeConnectionCallback(deviceCallback);
							context.sendBroadcast(new Intent("com.lormenix.intent.action.MAIN_TOP_INFO_CHANGE"));
			                
						} else if(codec instanceof ValuePacket106) {
							pendingOperation = null;
							PumpManager.getInstance(context).removeConnectionCallback(deviceCallback);
							context.sendBroadcast(new Intent("com.lormenix.intent.action.MAIN_TOP_INFO_CHANGE"));
						}
					} else if(AddressUtils.isEqual(pendingOperation, "TEMPORARY BASAL") == true) {
						if(codec instanceof MultiFieldPacket97) {
							MultiFieldPacket97 mfp = (MultiFieldPacket97)codec;
							// Mode 0 with level 0 opens the start dialog. Mode 0 with another
							// level opens the stop dialog with the packet's flags, count and
							// total. Mode 1 switches the pending operation to SUSPEND and offers
							// SUSPEND_OFF. Any other mode ends the exchange.
							if (mfp.getMode() == 0){
								if (mfp.getLevel() == 0){
									TempBasalDialogs.show(activity, callback, "TEMPORARY_BASAL_START", popupCallback);
								} else {
									TempBasalStopDialog.show(activity, callback, "TEMPORARY_BASAL_STOP", popupCallback, mfp.getFlags(), mfp.getCount(), mfp.getTotal());
	                            }
	                        } else if (mfp.getMode() == 1) {
	                        	pendingOperation = "SUSPEND";
	                            OkCancelDialog.showWithCallback(activity, callback, "SUSPEND_OFF", popupCallback, context.getString(R.string.str_089), context.getString(R.string.str_024), context.getString(R.string.str_090));
	                        } else {
	                        	pendingOperation = null;
	                			PumpManager.getInstance(context).removeConnectionCallback(deviceCallback);
	                        }
							
						} else if(codec instanceof PairPacket96) {
							PairPacket96 pp = (PairPacket96)codec;
	                        // A PairPacket96 reply of 0 asks the pump for its clock, so the record
	                        // below can be stamped with pump time. Any other value ends the
	                        // exchange.
	                        if (pp.getValue() == 0) {
	                            ClockPacket clock = new ClockPacket();
	                            PumpManager.getInstance(context).sendCommand(clock);
	                        } else {
	                        	pendingOperation = null;
	                			PumpManager.getInstance(context).removeConnectionCallback(deviceCallback);
	                        }
							
						} else if(codec instanceof ClockPacket) {
							ClockPacket clock = (ClockPacket)codec;
							PrefsHelper prefs = PrefsHelper.getInstance(context);
							String deviceAddress = prefs.getString("PREF_KEY_CONNECT_DEVICE_ADDRESS");
							Calendar cal = Calendar.getInstance();
							cal.clear();
							// The pump sends a two-digit year and a 1-based month. Adding 2000 and
							// subtracting 1 fit Calendar, which is interpreted in the default time
							// zone after clear() zeroes the milliseconds.
							cal.set(clock.getYear()+2000, clock.getMonth()-1, clock.getDay(), clock.getHour(), clock.getMinute(), clock.getSecond());

							HistoryDbAdapter historyDbAdapter = new HistoryDbAdapter(context);
							// Stores the confirmed ratio and duration at pump time.
							// getTempBasalRatio later reads these records back when fillData
							// builds basal segments.
							historyDbAdapter.insertTbsetRecord(
									deviceAddress,
									cal.getTimeInMillis(),
									tempBasalRequest.getRatio(),
									tempBasalRequest.getDuration() );
							
							pendingOperation = null;
							PumpManager.getInstance(context).removeConnectionCallback(deviceCallback);
							context.sendBroadcast(new Intent("com.lormenix.intent.action.MAIN_TOP_INFO_CHANGE"));
							
						} else if(codec instanceof ValuePacket98) {
							ValuePacket98 vp = (ValuePacket98)codec;
							
							pendingOperation = null;
							PumpManager.getInstance(context).removeConnectionCallback(deviceCallback);
							// The exchange ends in every case, but the main screen is notified
							// only when the value is 0.
							if (vp.getValue() != 0) return;
			                context.sendBroadcast(new Intent("com.lormenix.intent.action.MAIN_TOP_INFO_CHANGE"));
						}
					}
				}
			});
		}

		// Connection state changes are not used by this screen.
		@Override
		public void onConnectionChanged(boolean hasAck, 
				boolean hasNack, boolean hasWraparound, boolean inPairingMode, 
				boolean allowUnknownDevice, BluetoothDevice device, 
				boolean isConnected, boolean isConnecting) {
		}
	};
	
	/**
	 * Results that carry a PopupIdProvider are routed by getPopupId2. Any other result ends the
	 * pending operation and unregisters deviceCallback.
	 */
	private PopupView.PopupActionListener popupCallback = new PopupView.PopupActionListener(){
		@Override
		public void onPopupAction(int resultCode, Object extra) {
			if(extra != null && (extra instanceof PopupIdProvider) == true) {
				PopupIdProvider provider = (PopupIdProvider)extra;
				handlePopupResult(resultCode, provider.getPopupId2(), provider);
			} else {
				pendingOperation = null;
    			PumpManager.getInstance(context).removeConnectionCallback(deviceCallback);
			}
		}
	};
	
    /************************************************************
     * private methods
     ************************************************************/
	
	private void closeWhenReady() {
		// enabled screens close the whole activity. Otherwise removal is retried every 100 ms
		// until the navigator accepts it. closePending keeps a second retry loop from starting,
		// and onShow resets it.
		if(args != null && args.enabled == true) {
			activity.finish();
		} else {
			if(closePending == false) {
				closePending = true;
				
				post(new Runnable() {
					@Override
					public void run() {
						// Requeues the same Runnable every 100 ms for as long as the navigator
						// refuses the removal. There is no limit on the number of attempts.
						if(callback.removeVisibleView() == false) {
							postDelayed(this, 100);
						}
					}
				});
			}
		}
	}
	
	/**
	 * Ignores null and non-TextView arguments. Otherwise all four scale buttons are reset to white
	 * text with pressed colours, the chosen one is highlighted with a white background and black
	 * text, and its id sets the graph span to 3, 6, 12 or 24 hours.
	 */
	private void selectScaleButton(View view) {
		if(view == null || (view instanceof TextView) == false) return;
		TextView selected = (TextView)view;
		threeHourButton.setTextColor(0xFFFFFFFF);
		sixHourButton.setTextColor(0xFFFFFFFF);
		twelveHourButton.setTextColor(0xFFFFFFFF);
		twentyFourHourButton.setTextColor(0xFFFFFFFF);
		DrawableUtils.applyPressedColors(threeHourButton, 0, 0x33000000);
		DrawableUtils.applyPressedColors(sixHourButton, 0, 0x33000000);
		DrawableUtils.applyPressedColors(twelveHourButton, 0, 0x33000000);
		DrawableUtils.applyPressedColors(twentyFourHourButton, 0, 0x33000000);
		
		selected.setBackgroundColor(0xFFFFFFFF);
		selected.setTextColor(0xFF000000);
		DrawableUtils.applyPressedBackground(selected);
		
		switch(view.getId()) {
			case R.id.txt_3hr: {
				graphView.setGraphScale(3);
			} break;
			case R.id.txt_6hr: {
				graphView.setGraphScale(6);
			} break;
			case R.id.txt_12hr: {
				graphView.setGraphScale(12);
			} break;
			case R.id.txt_24hr: {
				graphView.setGraphScale(24);
			} break;
		}
	}
	
	/**
	 * Fades popupLayer out over 250 ms. The root is hidden whether the animation ends or is
	 * cancelled, so it cannot be left visible.
	 */
	private void hideLayerPopup(boolean animated) {
		if(animated == true) {
			Animator ator = AnimatorUtils.alphaAnimator(popupLayer, 250, 1.0f, 0.0f);
			ator.addListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator arg0) {
				}
				
				@Override
				public void onAnimationRepeat(Animator arg0) {
				}
				
				@Override
				public void onAnimationEnd(Animator arg0) {
					popupRoot.setVisibility(View.GONE);
				}
				
				@Override
				public void onAnimationCancel(Animator arg0) {
					popupRoot.setVisibility(View.GONE);
				}
			});
			ator.start();
		} else {
			popupRoot.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Decides the next step after a dialog closes, where resultCode 1 means confirmed. A path that
	 * opens another dialog returns and keeps the operation alive. A built packet is sent and the
	 * operation waits for deviceCallback. Any other outcome that reaches the end unregisters the
	 * callback. Unknown popup ids, an empty id, or no pending operation return without changing
	 * anything.
	 */
	private void handlePopupResult(int resultCode, String popupId2, PopupIdProvider provider) {
		if((popupId2 == null || popupId2.equals("") == true)
				|| (pendingOperation == null || pendingOperation.equals("") == true) ) {
			return;
		}
		
		TaggedCodec code = null;
		
		if(AddressUtils.isEqual(pendingOperation, "SUSPEND") == true) {
			// process Suspend
			if(popupId2.equals("SUSPEND_ON") == true) {
				// Suspend On
				if(resultCode == 1) {
					code = new ValuePacket105();
				}
			} else if(popupId2.equals("SUSPEND_OFF") == true) {
				// Suspend Off
				if(resultCode == 1) {
					code = new ValuePacket106();
				}
			} else {
				return;
			}
		} else if(AddressUtils.isEqual(pendingOperation, "TEMPORARY BASAL") == true) {
			// process Temporary Basal
			if(popupId2.equals("TEMPORARY_BASAL_START") == true) {
				// Temporary Basal Start confirmed
				if(resultCode != 1) {
					return;
				}
				// If the provider is not a TempBasalValue, code stays null and the operation is
				// ended below.
				if(provider instanceof TempBasalDialogs.TempBasalValue) {
					tempBasalRequest = (TempBasalDialogs.TempBasalValue) provider;
					// A ratio of 100 or a duration of 0 or less produces a notice instead of a
					// confirmation. Its result reaches the empty START_TEMP_INCREASE_CANCEL
					// branch, which ends the operation. Otherwise the message picks str_130 for
					// ratios above 100 and str_131 for ratios below.
					if(tempBasalRequest.getRatio() == 100 || tempBasalRequest.getDuration() <= 0) {
						OkCancelDialog.showWithCallback(activity, callback, "START_TEMP_INCREASE_CANCEL", popupCallback, context.getString(R.string.str_132), null, context.getString(R.string.str_133));
					} else {
						String message = context.getString(R.string.str_129, tempBasalRequest.getRatio() > 100?context.getString(R.string.str_130):context.getString(R.string.str_131));
						OkCancelDialog.showWithCallback(
								activity,
								callback,
								"START_TEMP_INCREASE",
								popupCallback,
								message,
								context.getString(R.string.str_024),
								context.getString(R.string.str_090) );
					}
					return;
				}
			} else if(popupId2.equals("START_TEMP_INCREASE_CANCEL") == true) {
			} else if(popupId2.equals("START_TEMP_INCREASE") == true) {
				if(resultCode == 1) {
					code = new PairPacket96(tempBasalRequest.getRatio(), tempBasalRequest.getDuration());
				}
			} else if(popupId2.equals("TEMPORARY_BASAL_STOP") == true) {
				// Temporary Basal Stop confirmed
				if(resultCode == 1) {
					OkCancelDialog.showWithCallback(activity, callback, "TEMPORARY_CANCEL", popupCallback, context.getString(R.string.str_135), context.getString(R.string.str_024), context.getString(R.string.str_090));
					return;
				}
			} else if(popupId2.equals("TEMPORARY_CANCEL") == true) {
				// Temporary Basal Cancel confirmed
				if(resultCode == 1) {
					code = new ValuePacket98();
				}
			} else {
				return;
			}
		} else {
			return;
		}
		
		if(code != null) {
			PumpManager.getInstance(context).sendCommand(code);
		} else {
			pendingOperation = null;
			PumpManager.getInstance(context).removeConnectionCallback(deviceCallback);
		}
	}
	
	/**
	 * Makes the root visible before fading popupLayer from 0 to 1 over 250 ms, so the fade-in can
	 * be seen.
	 */
	private void showLayerPopup(boolean animated) {
		popupRoot.setVisibility(View.VISIBLE);
		
		if(animated == true) {
				Animator ator = AnimatorUtils.alphaAnimator(popupLayer, 250, 0.0f, 1.0f);
				ator.addListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationStart(Animator arg0) {
					}
					@Override
					public void onAnimationRepeat(Animator arg0) {
					}
					@Override
					public void onAnimationEnd(Animator arg0) {
						popupRoot.setVisibility(View.VISIBLE);
					}
					@Override
					public void onAnimationCancel(Animator arg0) {
						popupRoot.setVisibility(View.VISIBLE);
					}
				});
				ator.start();
		}
	}
	
    /************************************************************
     * public methods
     ************************************************************/
	public CgmsScreen(BaseActivity activity, ScreenNavigator callback) {
		// Inflates the layout at full size (-1 is MATCH_PARENT), binds every view, and sends all
		// clicks, including the title bar's left button, to onClick.
		super(activity);
		
		this.callback = callback;
		
		View bodyView = View.inflate(activity, R.layout.layout_cgms_graph, null);
		addView(bodyView, new FrameLayout.LayoutParams(-1, -1));
		
		// The root gets a click listener with no matching case in onClick and has sound disabled,
		// so taps on empty areas are consumed silently.
		rootView = bodyView.findViewById(R.id.lay_rootview);
		rootView.setSoundEffectsEnabled(false);
		rootView.setOnClickListener(this);

		// Initialize title bar
		setTitle(R.string.str_229);
		setTitleLeftBtnImage(R.drawable.btn_close);
		setOnTitleLeftBtnClick(this);

		dateText = (TextView)rootView.findViewById(R.id.txt_cgms_date);
		timeText = (TextView)rootView.findViewById(R.id.txt_cgms_time);
		valueText = (TextView)rootView.findViewById(R.id.txt_cgms_value);
		valueLevelImage = (ImageView)rootView.findViewById(R.id.img_cgms_value_level);
		unitText = (TextView)rootView.findViewById(R.id.txt_top_cgmunit);
		calendarButton = (ImageView)rootView.findViewById(R.id.img_cgms_cal);
		nowButton = (ImageView)rootView.findViewById(R.id.img_cgms_now);
		threeHourButton = (TextView)rootView.findViewById(R.id.txt_3hr);
		sixHourButton = (TextView)rootView.findViewById(R.id.txt_6hr);
		twelveHourButton = (TextView)rootView.findViewById(R.id.txt_12hr);
		twentyFourHourButton = (TextView)rootView.findViewById(R.id.txt_24hr);
		graphView = (w_CGMRealtimeGraph)rootView.findViewById(R.id.cgm_graph);
		bolusButton = (TextView)rootView.findViewById(R.id.txt_bolus);
		temporaryBasalButton = (TextView)rootView.findViewById(R.id.txt_temporarybasal);
		suspendButton = (TextView)rootView.findViewById(R.id.txt_suspend);
		
		popupRoot = rootView.findViewById(R.id.lay_layerpopup_root);
		popupLayer = rootView.findViewById(R.id.lay_layerpopup);
		popupTimeTypeText = (TextView) rootView.findViewById(R.id.txt_layerpopup_time_type);
		popupTimeValueText = (TextView) rootView.findViewById(R.id.txt_layerpopup_time_value);
		popupItem1TypeText = (TextView) rootView.findViewById(R.id.txt_layerpopup_item1_type);
		popupItem1ValueText = (TextView) rootView.findViewById(R.id.txt_layerpopup_item1_value);
		popupItem2Layout = rootView.findViewById(R.id.lay_layerpopup_item2);
		popupItem2TypeText = (TextView) rootView.findViewById(R.id.txt_layerpopup_item2_type);
		popupItem2ValueText = (TextView) rootView.findViewById(R.id.txt_layerpopup_item2_value);
		leftPointerImage = (ImageView)rootView.findViewById(R.id.img_cgms_layer_point_left);
		rightPointerImage = (ImageView)rootView.findViewById(R.id.img_cgms_layer_point_right);
		
		calendarButton.setOnClickListener(this);
		nowButton.setOnClickListener(this);
		threeHourButton.setOnClickListener(this);
		sixHourButton.setOnClickListener(this);
		twelveHourButton.setOnClickListener(this);
		twentyFourHourButton.setOnClickListener(this);
		bolusButton.setOnClickListener(this);
		temporaryBasalButton.setOnClickListener(this);
		suspendButton.setOnClickListener(this);
		popupRoot.setOnClickListener(this);
		DrawableUtils.applyPressedImage(calendarButton);
		DrawableUtils.applyPressedImage(nowButton);
		DrawableUtils.applyPressedImageView(bolusButton);
		DrawableUtils.applyPressedImageView(temporaryBasalButton);
		DrawableUtils.applyPressedImageView(suspendButton);

		// The AM and PM strings are loaded once and used by every 12-hour label on this screen.
		amText = context.getString(R.string.str_200);
		pmText = context.getString(R.string.str_201);

		// The graph listener is attached last, after every view it writes to has been bound.
		graphView.setOnCGMGraphListener(graphListener);
    }
	
	@Override
	public void onShow() {
		
		// args come from the navigator's data on every showing. Without ScreenArgs the screen
		// closes itself.
		args = null;
		if(data != null && (data instanceof ScreenArgs) == true) {
			args = (ScreenArgs) data;
		}
		
		// The theme is applied before the args check, so the screen is painted even when it is
		// about to close.
		applyTheme();

		closePending = false;
		if(args == null) {
			closeWhenReady();
			return;
		}
		
		// Any operation left over from an earlier showing is forgotten.
		pendingOperation = null;
		
		if((args.flags & 0x00000001) == 0){
			unitText.setText(R.string.str_031); /* mg/dL */
		} else {
			unitText.setText(R.string.str_032); /* mmol/L */
		}
		
		// The action bar appears only when PumpManager reports that it is synced. The bottom
		// padding keeps the tap popup above that bar.
		if(PumpManager.getInstance(context).isSynced() == true) {
			rootView.findViewById(R.id.lay_bottom).setVisibility(View.VISIBLE);
			popupRoot.setPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.xxh_208pixels));
		} else {
			rootView.findViewById(R.id.lay_bottom).setVisibility(View.GONE);
			popupRoot.setPadding(0, 0, 0, 0);
		}
		
		// The calendar is reset to the current time before the graph is asked to show the current
		// time, and the scale returns to 3 hours on every showing.
		calendar = Calendar.getInstance();
		
		graphView.showCurrentTime();
		selectScaleButton(threeHourButton);
	}
	
	@Override
	public boolean onBackPressed() {
		// An enabled screen returns false so the caller handles back itself. Otherwise the close
		// is started and the press is consumed.
		if(args.enabled == true) {
			return false;
		} else {
			closeWhenReady();
			return true;
		}
	}
	
	@Override
	public void onClick(View view) {
		switch(view.getId()) {
			case R.id.txt_bolus: {
				BolusController bolusController = BolusController.getInstance(activity, callback);
				bolusController.startBolusMenu();
			} break;
			case R.id.txt_temporarybasal: {
				// The pending operation is set and the callback registered before the query is
				// sent, so the reply is matched when it arrives. The suspend case follows the same
				// order.
				pendingOperation = "TEMPORARY BASAL";
				PumpManager.getInstance(context).addConnectionCallback(deviceCallback);
				MultiFieldPacket97 tb = new MultiFieldPacket97();
				PumpManager.getInstance(context).sendCommand(tb);
			} break;
			case R.id.txt_suspend: {
				pendingOperation = "SUSPEND";
				PumpManager.getInstance(context).addConnectionCallback(deviceCallback);
				StatusPacket sp = new StatusPacket();
				PumpManager.getInstance(context).sendCommand(sp);
			} break;
			case R.id.img_cgms_cal: {
                if(datePicker == null) {
                	datePicker = new DatePickerDialog();
                }
                // The date picker opens at the calendar's current year, month and day, and the
                // result returns through dateSetListener.
                datePicker.initialize(dateSetListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    			GlucoseUtils.applyDatePickerTheme(context, datePicker);
                datePicker.show(activity.getFragmentManager(), "DATE_PICKER");
			} break;
			case R.id.img_cgms_now: {
				graphView.showCurrentTime();
			} break;
			case R.id.txt_3hr:
			case R.id.txt_6hr:
			case R.id.txt_12hr:
			case R.id.txt_24hr: {
				selectScaleButton(view);
			} break;
			case R.id.lay_layerpopup_root: {
				hideLayerPopup(true);
			} break;
			// The title bar's left button closes the screen by the same route as the back key.
			case R.id.img_titlebase_left: {
				closeWhenReady();
			} break;
		}
	}
	

	@Override
	public void applyTheme() {
		super.applyTheme();
		// The preference key defaults to "Blue". Because themeName is null until the first paint,
		// the first call always repaints.
		String key = PrefsHelper.getInstance(context).getStringWithDefault("PREF_KEY_THEME_NAME", "Blue");
		if(themeName != null && themeName.equals(key) == true) {
			return;
		}
		
		// Color.parseColor throws IllegalArgumentException on an unparsable string. In that case
		// themeName is not updated, so the next call tries again.
		rootView.setBackgroundColor(Color.parseColor(ThemeColors.getInstance(context).mainColor));

		bolusButton.setBackgroundColor(Color.parseColor(ThemeColors.getInstance(context).mainColor));
		temporaryBasalButton.setBackgroundColor(Color.parseColor(ThemeColors.getInstance(context).mainColor));
		suspendButton.setBackgroundColor(Color.parseColor(ThemeColors.getInstance(context).mainColor));
		graphView.applyThemeColor();
		popupTimeTypeText.setTextColor(Color.parseColor(ThemeColors.getInstance(context).subTextColor));
		popupItem1TypeText.setTextColor(Color.parseColor(ThemeColors.getInstance(context).subTextColor));
		popupItem2TypeText.setTextColor(Color.parseColor(ThemeColors.getInstance(context).subTextColor));
		
		// The pointer images are tinted by first converting their drawables to bitmaps, so they
		// match the popup's main colour.
		Bitmap leftBitmap = DrawableUtils.drawableToBitmap(GlucoseUtils.getDrawableCompat(context, R.drawable.cgms_layer_point_left));
		leftBitmap = DrawableUtils.tintBitmap(leftBitmap, ThemeColors.getInstance(context).mainColor);
		leftPointerImage.setImageBitmap(leftBitmap);
		Bitmap rightBitmap = DrawableUtils.drawableToBitmap(GlucoseUtils.getDrawableCompat(context, R.drawable.cgms_layer_point_right));
		rightBitmap = DrawableUtils.tintBitmap(rightBitmap, ThemeColors.getInstance(context).mainColor);
		rightPointerImage.setImageBitmap(rightBitmap);
		
		themeName = key;
	}

}
