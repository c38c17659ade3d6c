/*
 * Shows the connected device's stored history records as a scrolling list and can export them to
 * an Excel sheet that is offered through a share chooser. Each record's hex payload is decrypted
 * and decoded the same way in the list adapter and in the export task. Both shift the decoded time
 * by the hour offset from the Config passed in onShow, so onShow must run before rows are bound or
 * exported. onShown loads the cursor after a short delay. The database helper opened there is kept
 * in a field and closed when the screen transitions away. A header above the list follows the
 * month of the first visible row, and a side code panel slides in and out.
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

import app.screen.ScreenNavigator;
import app.screen.TitleBarScreen;
import app.storage.HistoryDbAdapter;
import app.theme.BackgroundTask;
import app.theme.CryptoHelper;
import app.theme.DateUtil;
import app.theme.GlucoseUtils;
import app.theme.ThemeColors;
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
 * Device data review screen.
 * This screen lists the records of the connected device with: Date, Time, Amount, Code
 * and can export them as an Excel sheet.
 */
public class ReviewPage 
	extends TitleBarScreen
	implements View.OnClickListener
{
	/**
	 * Navigator that owns this screen; the close path polls it until it removes the visible view.
	 */
	private ScreenNavigator host;
	private static final DecimalFormat twoDigitFormat = new DecimalFormat("00");
	private static final DecimalFormat oneDecimalFormat = new DecimalFormat("0.0");

	private ListView listView;
	private ReviewAdapter adapter = null;
	/**
	 * Supplies the hour offset; it is replaced only when onShow receives a Config, otherwise the
	 * previous one is kept.
	 */
	private Config config;
	private boolean displayTime;
	/**
	 * Set by loadRecords and closed in createTransitionWithSpec; it stays null if records were
	 * never loaded.
	 */
	private SQLiteOpenHelper dbHelper = null;
	/**
	 * Last theme applied to the top row; null forces the first applyTheme call to recolor.
	 */
	private String themeName = null;

	private LinearLayout topRow;
	private LinearLayout codePanel;
	private FrameLayout codeCloseView;
	private TextView sectionText;
	private View sectionView;
	
	/**
	 * Stops repeated back or close taps from posting more than one close runnable; onShow resets
	 * it.
	 */
	private boolean closePending = false;
	
	public ReviewPage(BaseActivity activity, ScreenNavigator host)
	{
		super(activity);
		
		this.host = host;
		
		View root = View.inflate(activity, R.layout.layout_review_date_time_amount_code, null);
		addView(root, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		View rootview = root.findViewById(R.id.lay_rootview);
		// Making the root clickable with sound off lets it take taps no child handles; onClick
		// ignores its id.
		rootview.setSoundEffectsEnabled(false);
		rootview.setOnClickListener(this);
		
		setTitle(R.string.str_059);
    	setTitleLeftBtnImage(R.drawable.btn_back);
    	setOnTitleLeftBtnClick(this);
    	setTitleRightBtnImage(R.drawable.icon_export);
    	setOnTitleRightBtnClick(this);
    	
    	topRow = (LinearLayout) rootview.findViewById(R.id.lay_toprow);
		sectionView = (View) findViewById(R.id.lay_section);
		sectionText = (TextView) rootview.findViewById(R.id.txt_section);
		LinearLayout sectionCode = (LinearLayout) rootview.findViewById(R.id.lay_section_code);
		codePanel = (LinearLayout) rootview.findViewById(R.id.lay_code);
		codeCloseView = (FrameLayout) rootview.findViewById(R.id.lay_code_close);
		
		listView = (ListView) rootview.findViewById(R.id.listview);
		listView.setOnScrollListener(scrollListener);

		listView.setDividerHeight(0);
    	listView.setDivider(null);
    	listView.setFadingEdgeLength(0);
    	// A fully transparent selector hides the pressed highlight on rows.
    	listView.setSelector(new ColorDrawable(0x00FFFFFF));
    	listView.setEmptyView(findViewById(R.id.lay_nodata));

		sectionCode.setOnClickListener(this);
		codeCloseView.setOnClickListener(this);
		
		TextView titleAmount = (TextView) rootview.findViewById(R.id.txt_title_amount);
		titleAmount.setText(R.string.str_296);
	}
	
	
	/**
	 * The close runnable hides the code panel and then asks the navigator to remove the screen.
	 * While removeVisibleView returns false, it reposts itself every 100 ms.
	 */
	private void scheduleClose()
	{
		if(closePending == false)
		{
			closePending = true;
			
			post(new Runnable()
			{
				@Override
				public void run()
				{
					animateCodePanel(false);
	
					// retry until the navigator has removed this screen
					if(host.removeVisibleView() == false)
					{
						ReviewPage.this.postDelayed(this, 100);
					}
				}
			});
		}
	}
	

	/**
	 * Showing passes the screen width and the negated xxh_10pixels dimension to the translation
	 * helper, and makes the panel and close area visible when the animation starts. Hiding passes
	 * only the xxh_420pixels dimension and removes the close area when it ends. The panel itself
	 * stays VISIBLE while off to the side.
	 */
	private void animateCodePanel(boolean show)
	{
		AnimatorSet set;

		if(show)
		{
			set = new AnimatorSet();
			set.play(AnimatorUtils.translationXAnimator(codePanel, 500, 
					activity.getScreenWidth(), 
					-context.getResources().getDimensionPixelSize(R.dimen.xxh_10pixels)));

			set.addListener(new Animator.AnimatorListener()
			{
				@Override public void onAnimationStart(Animator animator) 
				{
					codeCloseView.setVisibility(View.VISIBLE);
					codePanel.setVisibility(View.VISIBLE);
				}
				
				@Override public void onAnimationRepeat(Animator animator) {}
				@Override public void onAnimationEnd(Animator animator) {}
				@Override public void onAnimationCancel(Animator animator) {}
			});
		}
		else
		{
			set = new AnimatorSet();
			set.play(AnimatorUtils.translationXAnimator(codePanel, 500, 
					context.getResources().getDimensionPixelSize(R.dimen.xxh_420pixels)));

			set.addListener(new Animator.AnimatorListener()
			{
				@Override public void onAnimationStart(Animator animator) {}
				@Override public void onAnimationRepeat(Animator animator) {}
				@Override 
				public void onAnimationEnd(Animator animator) 
				{
					codeCloseView.setVisibility(View.GONE);
				}
				@Override public void onAnimationCancel(Animator animator) {}
			});
		}
		
		set.start();
	}
	

	/**
	 * onPreExecute shows a message that stays until onPostExecute hides it. doInBackground builds
	 * and writes the workbook, and any exception there returns null. A null result shows the
	 * failure toast instead of the chooser.
	 */
	private void exportReview()
	{
		final BackgroundTask<Void, Uri> exportTask = new BackgroundTask<Void, Uri>()
		{
			private String[] raws = null;

			@Override
			protected void onPreExecute() 
			{
				activity.showMessageNoTimeout(activity.getString(R.string.review_export_ing), null);

				// Rows are copied here on the UI thread, which also moves the adapter's cursor.
				try
				{
					raws = HistoryDbAdapter.readRawRows(adapter);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}

			@Override
			protected Uri doInBackground(Void params) 
			{
				try
				{
					Workbook workbook = new HSSFWorkbook();
					Sheet workitem = workbook.createSheet();
					
					Row firstrow = workitem.createRow(0);
					firstrow.createCell(0).setCellValue("Date");
					firstrow.createCell(1).setCellValue("Time");
					firstrow.createCell(2).setCellValue("Amount");
					firstrow.createCell(3).setCellValue("Code");
					
	    			// If raws stayed null because copying failed in onPreExecute, this throws, and
	    			// the outer catch turns the run into a failed export.
	    			final int amount = raws.length;
	    			int i;
	    			
	    			for(i = 0; i < amount; i++)
		    	    {
	    				
	        			String raw = raws[i];
	    				CryptoHelper crypto = new CryptoHelper(context);
	    	    		// Record layout as decoded here: byte 1 is years after 2000, byte 2 is a
	    	    		// 1-based month, bytes 3 to 5 are day, hour and minute, byte 7 is a flag,
	    	    		// and bytes 8 and 9 form a big-endian amount.
	    	    		byte[] data = GlucoseUtils.hexToBytes(crypto.decryptWithKey(raw));

	    	    	    int year = GlucoseUtils.toUnsignedInt(data[1]);
	    	    	    int month = GlucoseUtils.toUnsignedInt(data[2]);
	    	    	    int day = GlucoseUtils.toUnsignedInt(data[3]);
	    	    	    
	                    int h = GlucoseUtils.toUnsignedInt(data[4]);
	                    int m = GlucoseUtils.toUnsignedInt(data[5]);
	                    
	                    int flag = GlucoseUtils.toUnsignedInt(data[7]);
	                    
	                    // Bytes 0x04 and 0xD2 give 4 * 256 + 210 = 1234.
	                    int amnt = (data[8] & 0xFF) * 256 + (data[9] & 0xFF);

	                    Calendar date = Calendar.getInstance();
						// Calendar months are zero-based, hence month - 1. The device hour offset
						// is then added, which may roll the date into another day or month.
						date.set(2000 + year, month - 1, day, h, m);
						date.add(Calendar.HOUR, config.hourOffset);

	                    Row row = workitem.createRow(i + 1);
	                    row.createCell(0).setCellValue(DateUtil.formatDateDots(date.getTime()));
	                    row.createCell(1).setCellValue(DateUtil.formatTime(date.getTime(), displayTime));
	                    // The amount is divided by ten, floored and divided by ten again: 1234
	                    // gives 123.4, floored to 123, shown as "12.3u".
	                    row.createCell(2).setCellValue(oneDecimalFormat.format(Math.floor(amnt * 0.1)*0.1) + "u");
	                    // Only a flag equal to 0x43 writes "C"; any other value leaves the cell
	                    // empty.
	                    row.createCell(3).setCellValue((flag == 0x43) ? "C" : "");
	    				
	    	    	}
	    			
					File parent = new File(FileUtils.getExternalFilesPath(context), "review");
	    			File file = new File(parent, "review_prime_" + System.currentTimeMillis() + ".xls");
		    		
		    		try
		    		{
		    			// Clearing the whole review directory first leaves only the newest export
		    			// on disk; a failed delete is ignored.
		    			FileUtils.deleteRecursive(parent);
		    		}
		    		catch(Exception e){}

		    		FileUtils.createDirectory(parent.getAbsolutePath());
					FileUtils.createFile(parent, file.getAbsolutePath());
					FileOutputStream fos = new FileOutputStream(file);
					workbook.write(fos);
					fos.close();
		    			
		    		// The FileProvider authority used is the package name, so the provider must be
		    		// declared with that authority.
		    		return FileProvider.getUriForFile(
		    				context, context.getPackageName(), file);
		    		
		    	}
		    	catch(Exception e)
		    	{
		    		e.printStackTrace();
		    	}
		    		
		    	return null;
			}
			
			@Override
			protected void onPostExecute(Uri result) 
			{
				activity.hideOverlay();
				
				if(result != null)
		    	{
		    		final Intent intent = new Intent(Intent.ACTION_SEND);
			        intent.setType("application/excel");
			        // Both grants let the app picked in the chooser open the shared file through
			        // the content URI.
			        intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
			        intent.putExtra(Intent.EXTRA_STREAM, result);
			        
			        final Intent chooser = Intent.createChooser(intent, context.getString(R.string.str_253));
			        context.startActivity(chooser);
		    	}
		    	else
		    	{
		    		activity.showToast(activity.getString(R.string.review_export_fail));
		    	}
			}
		};
		
		exportTask.execute(null);
	}
	
	
	/**
	 * The header above the list always names the month of the first visible row. It reads the
	 * unencrypted datetime column rather than decoding rawdata, so the hour offset is not applied
	 * here.
	 */
	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() 
	{
	    @Override
	    public void onScrollStateChanged(AbsListView view, int scrollState) {}
		
	    @Override
	    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) 
	    {
	    	try
	    	{
	    		Cursor cursor = adapter.getCursor();
	    		if(cursor.moveToPosition(firstVisibleItem))
	    		{
		    		long datetime = DateUtil.parseTimestamp(cursor.getString(cursor.getColumnIndex("datetime")));
		    		
		    		Calendar c = Calendar.getInstance();
		    		c.setTimeInMillis(datetime);
					
					String newText = DateUtil.formatMonthYear(c.getTime());
					
					// The text is set only when the month changes, which avoids a relayout on
					// every scroll callback.
					if(sectionText.getText().toString().equals(newText) == false)
					{
						sectionText.setText(newText);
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
	
	
	/**
	 * Rows are limited to those whose hidden column is empty, whose btmac matches the saved device
	 * address, and whose type is 4. They are sorted by order_index descending. If no address is
	 * saved, the filter compares btmac with an empty string.
	 */
	public void loadRecords()
	{
    	PrefsHelper prefs = PrefsHelper.getInstance(context);
		String deviceAddress = prefs.getStringWithDefault("PREF_KEY_CONNECT_DEVICE_ADDRESS", "");
    	
		// The helper is kept in a field so createTransitionWithSpec can close it when the screen leaves.
		dbHelper = new HistoryDbAdapter(context).getDbHelper();
    	SQLiteDatabase db = dbHelper.getWritableDatabase();
    	Cursor cursor;
    	
    	try
    	{
    		String where = "";
			where += "hidden = ''";
			where += " AND btmac = '" + deviceAddress.replace("'", "''") + "'";
			where += " AND type = 4";

			cursor = db.query(
    			"TBL_ENCRYPTION_HISTORY", 
    			null, 
    			where, 
    			null, 
    			null, 
    			null, 
    			"order_index DESC");

    		adapter = new ReviewAdapter(context, cursor);
    		listView.setAdapter(adapter);
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    		Logger.error(context, tag, e.getMessage());
    		// Only the failure path closes the database here. On success the open cursor needs it,
    		// and the helper is closed later.
    		db.close();
    	}
    }
	
	
	@Override
	public void onShow()
	{
		applyTheme();
		
		this.closePending = false;
		Object data = this.data;
		
		// The instanceof check alone already rejects null.
		if(data != null && data instanceof Config)
		{
			this.config = (Config) data;
		}
		
		PrefsHelper prefs = PrefsHelper.getInstance(context);
		// Read on every show so a changed time-format setting takes effect in both the list and
		// the export.
		this.displayTime = prefs.getBoolean("PREF_KEY_DISPLAY_TIME");
	}
	
	
	/**
	 * Carries the number of hours added to every decoded record time.
	 */
	public static class Config
	{
		private int hourOffset;
		
		public Config(int hourOffset)
		{
			this.hourOffset = hourOffset;
		}
	}
	
	
	@Override
	public void onShown()
	{
		super.onShown();
		
		// The Handler binds to the calling thread's looper. Loading 100 ms after onShown defers
		// the database query past the moment the screen is shown.
		Handler handler = new Handler();
		
		Runnable r = new Runnable() 
		{
			public void run() 
			{
				loadRecords();
			}
		};
		
		handler.postDelayed(r, 100);
	}
	
	
	@Override
    public boolean onBackPressed()
    {
    	scheduleClose();
    	// Returning true consumes the back press; the screen leaves only through scheduleClose.
    	return true;
    }

	
	@Override
	public void onClick(View view)
	{
		int id = view.getId();
		
		if(id == R.id.img_titlebase_left)
		{
			scheduleClose();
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
	
	
	/**
	 * Binds each row from the encrypted rawdata column, using the same decoding as the export.
	 */
	private class ReviewAdapter extends CursorAdapter
	{
		public ReviewAdapter(Context context, Cursor c)
		{
			super(context, c, 0);
		}
		
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent)
		{
			return LayoutInflater.from(context).inflate(R.layout.layout_review_date_time_amount_code_listitem, parent, false);
		}
		
		
		@Override
		public void bindView(View view, Context context, Cursor cursor)
		{
			TextView date = (TextView) view.findViewById(R.id.txt_date);
			TextView time = (TextView) view.findViewById(R.id.txt_time);
			TextView amount = (TextView) view.findViewById(R.id.txt_amount);
			TextView unit = (TextView) view.findViewById(R.id.txt_unit);
			ImageView code = (ImageView) view.findViewById(R.id.img_code);
			LinearLayout sectionRoot = (LinearLayout) view.findViewById(R.id.lay_section_root);
			TextView section = null;
			
			int year, month, day;
			int h, m;
			int flag;
			int amnt;
			
			try
			{
    			String raw = cursor.getString(cursor.getColumnIndex("rawdata"));
				CryptoHelper crypto = new CryptoHelper(ReviewPage.this.context);
	    		byte[] data = GlucoseUtils.hexToBytes(crypto.decryptWithKey(raw));

	    	    year = GlucoseUtils.toUnsignedInt(data[1]);
	    	    month = GlucoseUtils.toUnsignedInt(data[2]);
	    	    day = GlucoseUtils.toUnsignedInt(data[3]);
	    	    
                h = GlucoseUtils.toUnsignedInt(data[4]);
                m = GlucoseUtils.toUnsignedInt(data[5]);
                
                flag = GlucoseUtils.toUnsignedInt(data[7]);
                
                amnt = (data[8] & 0xFF) * 256 + (data[9] & 0xFF);

                Calendar c = Calendar.getInstance();
				c.set(2000 + year, month - 1, day, h, m);
				c.add(Calendar.HOUR, ReviewPage.this.config.hourOffset);
				
				boolean sectionVisible = false;
				
				// show a month header when the next (older) record is in another month
				if(cursor.moveToPosition(cursor.getPosition() + 1))
	    		{
					section = (TextView) view.findViewById(R.id.txt_section);
					
	    			raw = cursor.getString(cursor.getColumnIndex("rawdata"));
					crypto = new CryptoHelper(ReviewPage.this.context);
		    		data = GlucoseUtils.hexToBytes(crypto.decryptWithKey(raw));
		    	    
		    	    year = GlucoseUtils.toUnsignedInt(data[1]);
		    	    month = GlucoseUtils.toUnsignedInt(data[2]);
		    	    day = GlucoseUtils.toUnsignedInt(data[3]);
		    	    
	                h = GlucoseUtils.toUnsignedInt(data[4]);
	                m = GlucoseUtils.toUnsignedInt(data[5]);

	                Calendar shouldSection = Calendar.getInstance();
	    			shouldSection.set(2000 + year, month - 1, day, h, m);
	    			shouldSection.add(Calendar.HOUR, ReviewPage.this.config.hourOffset);
	    			
	                // Both year and month are compared, so the same month in different years still
	                // counts as a change.
	                if(c.get(Calendar.YEAR) != shouldSection.get(Calendar.YEAR)
	    					|| c.get(Calendar.MONTH) != shouldSection.get(Calendar.MONTH))
	    			{
						section.setText(DateUtil.formatMonthYear(shouldSection.getTime()));
						sectionVisible = true;
	    			}
	    			else
	    			{
	    				sectionVisible = false;
	    			}
	    		}
	    		
	    		sectionRoot.setVisibility(sectionVisible ? View.VISIBLE : View.GONE);
				// Only the day of month is shown per row; the month comes from the section
				// headers.
				date.setText(twoDigitFormat.format(c.get(Calendar.DAY_OF_MONTH)));
				time.setText(DateUtil.formatTime(c.getTime(), ReviewPage.this.displayTime));
				// Uses the same rounding as the export, without the unit suffix, which is a
				// separate view here.
				amount.setText(oneDecimalFormat.format(Math.floor(amnt * 0.1)*0.1) + "");
				amount.setTextColor(Color.parseColor(ThemeColors.getInstance(ReviewPage.this.context).mainColor));
				unit.setTextColor(Color.parseColor(ThemeColors.getInstance(ReviewPage.this.context).mainColor));

				if(flag == 0x43)
				{
					code.setImageResource(R.drawable.code_alarm_c);
					code.setVisibility(View.VISIBLE);
				}
				else
				{
					code.setVisibility(View.GONE);
				}
				
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	
	@Override
	public void applyTheme()
	{
		super.applyTheme();
		
		PrefsHelper prefs = PrefsHelper.getInstance(context);
		String theme = prefs.getStringWithDefault("PREF_KEY_THEME_NAME", "Blue");
		
		// Uses the theme name from preferences, with "Blue" as the default, only to detect a
		// change. The colors themselves come from ThemeColors.
		if(this.themeName == null || this.themeName.equals(theme) == false)
		{
			// 테마변경
			ThemeColors colors = ThemeColors.getInstance(context);
			topRow.setBackgroundColor(Color.parseColor(colors.mainColor));
			this.themeName = theme;
		}
	}
	
	@Override
	public Animator createTransitionWithSpec(BaseScreen.TransitionSpec transition, BaseScreen to, BaseScreen.ResultCallback callback)
	{
		try
		{
			// Closing the helper before the transition releases the database behind the adapter's
			// cursor. The catch also covers a null helper when records were never loaded.
			dbHelper.close();
		}
		catch(Exception e){}
		
		return super.createTransitionWithSpec(transition, to, callback);
	}
}
