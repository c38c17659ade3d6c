/*
 * Central holder of app-wide constants and shared state. Three enums pair screen identifiers with
 * the fully qualified names of view classes, and ThemeColor pairs colours with display labels.
 * Public static fields hold process-wide flags, counters and a storage path. loadTypeface lazily
 * creates fonts from the app's assets and keeps them in a private map, so repeated requests for
 * the same asset reuse one Typeface object.
 */
package com.lormenix.anydana;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.os.Environment;

import app.screen.DeviceListView;
import app.screen.MainScreen;
import app.screen.IntroView;
import app.screen.PumpConnectPage;
import app.screen.ScreenNavigator;
import app.screen.TranslucentScreen;
import com.lormenix.anydana.screen.cgms.CgmsScreen;

import app.review.ReviewAlarmCodeView;
import app.review.BasalReviewView;
import app.review.ReviewBolusPage;
import app.review.BolusAverageReviewView;
import app.review.DateTimeAmountReviewView;
import app.review.ReviewView2;
import app.review.ReviewAmountPage;
import app.review.ReviewPage;
import app.review.RefillHistoryView;
import app.review.ReviewListView;
import app.review.ReviewTempBasalPage;
import app.review.ReviewView;
import app.review.DailyTotalView;

import app.settings.DeviceInfoPage;
import app.settings.DeviceTimeView;
import app.settings.BolusCfSettingView;
import app.settings.EasyOptionView;
import app.settings.CircfSettingView;
import app.settings.BasalSettingsView;
import app.settings.BolusRateSettingView;
import app.settings.UserOptionSettingView;
import app.settings.ManufacturerInfoScreen;
import app.settings.XdripSettingsScreen;
import app.settings.NoticeListScreen;
import app.settings.DeviceScanView;
import app.settings.CarbohydrateMaxView;
import app.settings.PrivacyPolicyView;
import app.settings.CgmSettingsView;
import app.settings.ThemePage;
import app.settings.BolusSettingPage;
import app.settings.BasalEditView;
import app.settings.BioAuthSettingsView;
import app.settings.SettingPage;

import app.bolus2.BolusMenuView;
import app.bolus2.BolusSubMenuView;
import app.bolus2.BolusProgressView;
import app.bolus2.EasyMainView;
import app.bolus2.EasySettingView;
import app.bolus2.EasyBolusSetting2;
import app.bolus2.EasyBolusSetting;
import app.bolus2.EasyBasalScreen;
import app.bolus2.EasyBasalSetting;
import app.bolus2.EasyConfirmScreen;
import app.bolus2.EasyHistoryView;
import app.bolus2.EasyPreference;
import app.bolus2.EasySuspend;
import app.bolus2.EasySuspendOn;
import app.bolus2.EasyBolusView;
import app.bolus2.EasyBolusInjectionView;
import app.bolus2.QuickMenuScreen;

import java.util.HashMap;

/**
 * Holds only static members and nested enums, so every field is shared by all code in the process
 * rather than per instance.
 */
public class AppResources
{
	/**
	 * RootScreen has a single constant naming ScreenNavigator. The string comes from the class
	 * literal, so it follows that class if it is renamed or moved to another package.
	 */
	public enum RootScreen
	{
		v_RootView(ScreenNavigator.class.getName());

		private String className;
		
		private RootScreen(String className)
		{
			this.className = className;
		}

		public String getClassName()
		{
			return this.className;
		}
	};
	
	/**
	 * Each constant's class name is computed once, when the enum initializes, via Class.getName.
	 * For example, v_Sub_Main yields "app.bolus2.QuickMenuScreen".
	 */
	public enum SubScreen
	{
		v_Sub_Main( QuickMenuScreen.class.getName() )		
		,v_Sub_Bolus(BolusSubMenuView.class.getName())		
		,v_Sub_Bolus_Step2( BolusMenuView.class.getName())
		,v_Sub_Bolus_Step3(BolusProgressView.class.getName())
		,v_Sub_Easy_Main(EasyMainView.class.getName())
		,v_Sub_Easy_Setting( EasySettingView.class.getName() )
		,v_Sub_Easy_Bolus_Setting(  EasyBolusSetting2.class.getName() )
		,v_Sub_Easy_BolusBasal_Setting_Detail( EasyBolusSetting.class.getName() )
		,v_Sub_Easy_Basal_Setting( EasyBasalScreen.class.getName() )
		,v_Sub_Easy_Basal_DayNight_Setting( EasyBasalSetting.class.getName() )
		,v_Sub_Easy_Confirm(  EasyConfirmScreen.class.getName() )
		,v_Sub_Easy_History(EasyHistoryView.class.getName())
		,v_Sub_Easy_Preference(EasyPreference.class.getName())
		,v_Sub_Easy_Suspend(EasySuspend.class.getName())
		,v_Sub_Easy_Suspend_On(EasySuspendOn.class.getName())
		,v_Sub_Easy_Bolus(EasyBolusView.class.getName())
		,v_Sub_Easy_Bolus_Injection(EasyBolusInjectionView.class.getName())
		;
		private String className;
				
		private SubScreen( String className )
		{
			this.className = className;
		}
		public String getClassName()
		{
			return this.className;
		}
	}
	/**
	 * Each constant maps to exactly one class name string, and getClassName returns it unchanged.
	 * Any lookup done by name must match Class.getName output exactly, package included.
	 */
	public enum Screen
	{
		v_Cgms_Graph(CgmsScreen.class.getName()),
		v_Connect(PumpConnectPage.class.getName()),
		v_DeviceList(DeviceListView.class.getName()),
		v_Easy_DeviceInfo(DeviceInfoPage.class.getName()),
		v_Easy_Option(EasyOptionView.class.getName()),
		v_Intro(IntroView.class.getName()),
		v_Main(MainScreen.class.getName()),
		v_Review(ReviewView.class.getName()),
		v_Review_AlarmCode(ReviewAlarmCodeView.class.getName()),
		v_Review_Basal(BasalReviewView.class.getName()),
		v_Review_Bolus(ReviewBolusPage.class.getName()),
		v_Review_BolusAverage(BolusAverageReviewView.class.getName()),
		v_Review_CGMS(DateTimeAmountReviewView.class.getName()),
		v_Review_Carbohydrate(ReviewView2.class.getName()),
		v_Review_DailyTotal(DailyTotalView.class.getName()),
		v_Review_Glucose(ReviewAmountPage.class.getName()),
		v_Review_Prime(ReviewPage.class.getName()),
		v_Review_Refill(RefillHistoryView.class.getName()),
		v_Review_Suspend(ReviewListView.class.getName()),
		v_Review_TemporaryBasal(ReviewTempBasalPage.class.getName()),
		v_Setting(SettingPage.class.getName()),
		v_Setting_Basal(BasalSettingsView.class.getName()),
		v_Setting_BasalEdit(BasalEditView.class.getName()),
		v_Setting_Bolus(BolusSettingPage.class.getName()),
		v_Setting_BolusCirCf(BolusCfSettingView.class.getName()),
		v_Setting_BolusCirCf_for_i(CircfSettingView.class.getName()),
		v_Setting_BolusRate(BolusRateSettingView.class.getName()),
		v_Setting_ManufacturerAgent(ManufacturerInfoScreen.class.getName()),
		v_Setting_Notice(NoticeListScreen.class.getName()),
		v_Setting_PrivacyPolicy(PrivacyPolicyView.class.getName()),
		v_Setting_Sensor(CgmSettingsView.class.getName()),
		/**
		 * Fully qualified because app.screen.DeviceListView is imported under the same simple name.
		 * The two entries name different classes.
		 */
		v_Setting_Sensor_DeviceList(app.settings.DeviceListView.class.getName()),
		v_Setting_Theme(ThemePage.class.getName()),
		v_Setting_Time(DeviceTimeView.class.getName()),
		v_Setting_UserOption(UserOptionSettingView.class.getName()),
		v_Setting_xDrip(XdripSettingsScreen.class.getName()),
		v_Setting_xDrip_DeviceList(DeviceScanView.class.getName()),
		v_Translucent(TranslucentScreen.class.getName())
		,v_Setting_Option(CarbohydrateMaxView.class.getName())
		,v_Setting_Bioauth(BioAuthSettingsView.class.getName())
		;

		private String className;
		
		private Screen( String className )
		{
			this.className = className;
		}

		public String getClassName()
		{
			return this.className;
		}
	}
	
	/**
	 * The label is a separate display string from name(). For example, BLUE.getLabel() returns
	 * "Blue" while BLUE.name() returns "BLUE".
	 */
	public enum ThemeColor
	{
		BLUE("Blue"), CYAN("Cyan"), GREEN("Green"), YELLOW("Yellow"), ORANGE("Orange"), PINK("Pink");
		
		private String label;
		
		private ThemeColor(String label)
		{
			this.label = label;
		}
		
		public String getLabel()
		{
			return this.label;
		}
	}
	
	/**
	 * These mutable statics take these starting values when the class loads. Because they are
	 * public, any code can change them, and the new value is seen everywhere in the process.
	 */
	public static String lastMessage = "";
	public static boolean isLoaded = false;
	public static boolean isRunning = false;
	public static boolean isDebug = false;
	public static int pendingCount = 0;
	public static boolean isBusy = false;
	/**
	 * Lets MainActivity (at start) and the CGM settings switch start the CGM service. The service
	 * stops itself when the CGM is switched off (PREF_KEY_CGM_POCTECH_USE).
	 */
	public static boolean isConnected = true;
	public static int retryLimit = 5;

	/**
	 * Resolved once during class initialization. It therefore reflects the external storage
	 * directory at the moment AppResources is first used, and later changes to that directory are
	 * not picked up.
	 */
	public final static String externalStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();

	/**
	 * Keys are the asset path strings passed to loadTypeface. Only successfully created fonts are
	 * ever stored here.
	 */
	private static HashMap<String, Typeface> typefaceCache = new HashMap<>();
	
	/**
	 * Returns the cached Typeface for the asset path name, creating it from context's assets on
	 * the first request. The context is only used on a cache miss. If creation throws, the method
	 * returns null, and because nulls are never stored, that name is tried again on every later
	 * call.
	 */
	public static Typeface loadTypeface(Context context, String name)
	{
		// Recreates the map if it has been set to null, so the lookups below do not throw.
		if (typefaceCache == null)
		{
			typefaceCache = new HashMap<>();
		}
		
		Typeface tf = null;
		// Since only non-null values are put, a key that is present always yields a usable
		// Typeface, and the creation step is skipped.
		if (typefaceCache.containsKey(name) == true)
		{
			tf = typefaceCache.get(name);
		}
		
		if (tf == null)
		{
			// Any exception from creating the font, such as a missing asset, is printed and
			// swallowed, which leaves tf null.
			try
			{
				AssetManager am = context.getAssets();
				
				tf = Typeface.createFromAsset(am, name);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		// On a cache hit this puts the same object back under the same key, leaving the map
		// unchanged in effect.
		if (tf != null)
		{
			typefaceCache.put(name, tf);
		}
		
		return tf;
	}
};
