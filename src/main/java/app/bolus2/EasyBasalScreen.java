/*
 * Shows a basal setting screen with a day item and a night item, filled in onShow from the
 * BasalScreenState that arrives as screen data. In split mode each item shows a rounded average of
 * twelve hourly profile entries. Tapping an item in split mode opens a value-detail screen whose
 * BolusResult updates that item. Otherwise each item opens a day/night schedule screen, and a
 * returned ScheduleHolder replaces the shared profile. The Complete button and the back key both
 * go to the setting screen through one retry loop guarded by busy, which onShow clears.
 */
package app.bolus2;

import android.graphics.Color;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.lormenix.anydana.AppResources;
import com.lormenix.anydana.BaseActivity;
import com.lormenix.anydana.BaseScreen;
import com.lormenix.anydana.chain.R;
import com.lormenix.anydana.widget.EasyMenuItemRectangle;
import com.lormenix.danar.util.PumpManager;

import app.bolus2.EasyBolusSetting.BolusResult;
import app.bolus2.EasyBolusSetting.BolusSettings;
import app.bolus2.EasyBolusSetting.SettingMode;
import app.packet.ArrayPacket103;
import app.password.PasswordView;
import app.screen.MainScreen;
import app.screen.ScreenNavigator;
import app.theme.GlucoseUtils;
import app.theme.SpeechPlayer;
import app.theme.ThemeColors;

import java.util.Arrays;

public class EasyBasalScreen extends EasyScreen implements View.OnClickListener {
    private EasyMenuItemRectangle dayItem;
    private EasyMenuItemRectangle nightItem;
    private Button completeButton;
    /**
     * Assigned only in onShow when the data is a BasalScreenState, and replaced as a whole on each
     * such onShow; its profile may later be swapped by applyBasalProfile.
     */
    private BasalScreenState setting;
    /**
     * Integer values shown on the day and night items; set from the profile averages in split-mode
     * onShow, overwritten by the detail-screen results, and passed back as the starting value the
     * next time the detail screen opens.
     */
    private int dayBasal;
    private int nightBasal;
    private boolean busy = false;
    /**
     * Added in onShow and removed in onHidden, so the title is only spoken while this screen
     * is showing. QUEUE_FLUSH drops any speech still pending.
     */
    private PasswordView.PasswordListener refresher;

    public EasyBasalScreen(BaseActivity activity, ScreenNavigator store, MainScreen router) {
        super(activity, store, router);
        // Built once per screen so that the very same listener object is added in onShow and
        // removed in onHidden.
        refresher = () -> showTopTitleToast();
        // Inflated with no parent and then added with MATCH_PARENT in both directions, so the
        // layout fills this screen.
        View basalView = View.inflate(activity, R.layout.layout_easy_basal_setting, null);
        addView(basalView,
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // The casts require these IDs in the layout to be EasyMenuItemRectangle and Button views,
        // or a ClassCastException is thrown here.
        dayItem = (EasyMenuItemRectangle) basalView.findViewById(R.id.lay_day);
        nightItem = (EasyMenuItemRectangle) basalView.findViewById(R.id.lay_night);
        completeButton = (Button) basalView.findViewById(R.id.btn_complete);
        dayItem.setOnClickListener(this);
        nightItem.setOnClickListener(this);
        completeButton.setOnClickListener(this);
    }

    /**
     * Only one retry loop may run; busy is cleared in onShow. The loop retries every 100 ms
     * until the setting screen opens.
     */
    private void openSettingWhenReady() {
        if (!busy) {
            busy = true;
            // View.post runs the first attempt from the message queue rather than at once, so
            // navigation starts after the current click or back handling has returned;
            // postDelayed(this, ...) requeues the same Runnable for each retry.
            post(new Runnable() {
                @Override
                public void run() {
                    // retry until the setting screen can be shown
                    if (!router.showSubScreen(AppResources.SubScreen.v_Sub_Easy_Setting, BaseScreen.Direction.IN_RIGHT_SYNC, null))
                        postDelayed(this, 100L);
                }
            });
        }
    }

    private void showTopTitleToast() {
        SpeechPlayer.getInstance(context).speakQueued(getTopTitle(), TextToSpeech.QUEUE_FLUSH);
    }

    /**
     * Result handler for the split-mode day detail screen; any object that is not a BolusResult is
     * ignored, leaving the label and dayBasal unchanged. On a result, the label and dayBasal take
     * the same value, so a reopened detail screen starts from the newly chosen value.
     */
    private void applyDayBasal(Object v) {
        if (v instanceof BolusResult){
            BolusResult value = (BolusResult)v;
            dayItem.setValue(GlucoseUtils.formatGlucose(value.getValue()));
            dayBasal = value.getValue();
        }
    }

    /**
     * Speaks the split-mode day label whenever it is called; the int argument is not read. The
     * three speak methods below follow the same pattern, each with its own label.
     */
    private void showDayMode2Menu(int n) {
        String s = SpeechPlayer.getStringResource(R.string.easy_basal_setting_mode2_menu_day);
        SpeechPlayer.getInstance(context).speakText(s);
    }

    /**
     * Result handler for the day/night schedule screen; anything that is not a ScheduleHolder
     * leaves the profile untouched. The new schedule replaces setting.profile, so later clicks
     * hand the updated schedule to the sub-screens.
     */
    private void applyBasalProfile(Object v) {
        if (v instanceof EasyBasalSetting.ScheduleHolder){
            EasyBasalSetting.ScheduleHolder holder = (EasyBasalSetting.ScheduleHolder)v;
            setting.profile = holder.getSchedule();
        }
    }

    private void showDayMode4Menu(int n) {
        String s = SpeechPlayer.getStringResource(R.string.easy_basal_setting_mode4_menu_day);
        SpeechPlayer.getInstance(context).speakText(s);
    }

    /**
     * Same as applyDayBasal, but updates the night item and nightBasal.
     */
    private void applyNightBasal(Object v) {
        if (v instanceof BolusResult){
            BolusResult value = (BolusResult)v;
            nightItem.setValue(GlucoseUtils.formatGlucose(value.getValue()));
            nightBasal = value.getValue();
        }
    }

    private void showNightMode2Menu(int n) {
        String s = SpeechPlayer.getStringResource(R.string.easy_basal_setting_mode2_menu_night);
        SpeechPlayer.getInstance(context).speakText(s);
    }

    private void showNightMode4Menu(int n) {
        String s = SpeechPlayer.getStringResource(R.string.easy_basal_setting_mode4_menu_night);
        SpeechPlayer.getInstance(context).speakText(s);
    }

    @Override
    public String getTopTitle() {
        return activity.getString(R.string.easy_basal_setting);
    }

    @Override
    public void onShow() {
        // Cleared first so that a loop which ended on a previous visit does not block the next
        // Complete or back press.
        busy = false;
        applyTheme();
        // If the data is missing or of another type, setting and both items keep whatever they
        // held before.
        if (this.data != null && this.data instanceof BasalScreenState) {
            setting = (BasalScreenState) data;
            if (setting.splitMode) {
                logger.logInfo(tag, "Basal Rate = " + Arrays.toString(setting.profile.getEntries()));
                // day: hourly entries 8 to 19
                int[] dayBasalArray = new int[12];
                // Copies 12 entries starting at index 8, so the day slice covers indices 8 through
                // 19 and the profile must have at least 20 entries or arraycopy throws. The pump's
                // extra flag is passed to averageRounded with the slice.
                System.arraycopy(setting.profile.getEntries(), 8, dayBasalArray, 0, 12);
                dayBasal = GlucoseUtils.averageRounded(dayBasalArray, PumpManager.getInstance(context).isExtraFlagSet());
                dayItem.setValue(GlucoseUtils.formatGlucose(dayBasal));
                dayItem.setName(R.string.easy_basal_setting_mode2_menu_day);

                // night: hourly entries 0 to 7 and 20 to 23
                int[] nightBasalArray = new int[12];
                // Night wraps past midnight: entries 0 to 7 fill slots 0 to 7, and entries 20 to
                // 23 fill slots 8 to 11. This needs at least 24 entries; together with the day
                // slice, each hour 0 to 23 is used exactly once.
                System.arraycopy(setting.profile.getEntries(), 0, nightBasalArray, 0, 8);
                System.arraycopy(setting.profile.getEntries(), 20, nightBasalArray, 8, 4);
                nightBasal = GlucoseUtils.averageRounded(nightBasalArray, PumpManager.getInstance(context).isExtraFlagSet());
                nightItem.setValue(GlucoseUtils.formatGlucose(nightBasal));
                nightItem.setName(R.string.easy_basal_setting_mode2_menu_night);
            } else {
                dayItem.setIcon(R.drawable.btn_setting_day01);
                dayItem.setIconColors(ThemeColors.getInstance(activity).mainColor, ThemeColors.getInstance(activity).secondaryColor);
                dayItem.setStokeColor(ThemeColors.getInstance(activity).strokeColor);
                dayItem.setName(R.string.easy_basal_setting_mode4_menu_day);
                nightItem.setIcon(R.drawable.btn_setting_night01);
                nightItem.setIconColors(ThemeColors.getInstance(activity).mainColor, ThemeColors.getInstance(activity).secondaryColor);
                nightItem.setStokeColor(ThemeColors.getInstance(activity).strokeColor);
                nightItem.setName(R.string.easy_basal_setting_mode4_menu_night);
            }
        }
        activity.addPasswordInputListener(refresher);
    }

    @Override
    public boolean onBackPressed() {
        // The back-key announcement is spoken before the switch to the setting screen is queued;
        // true is returned in every case.
        SpeechPlayer.getInstance(context).speakText(activity.getString(R.string.easy_voice_backkey));
        openSettingWhenReady();
        return true;
    }

    @Override
    public void onHidden() {
        super.onHidden();
        activity.removePasswordInputListener(refresher);
    }

    @Override
    public void onClick(View v) {
        // Each branch reads setting, so a BasalScreenState must have arrived through onShow before
        // any item is tapped.
        switch (v.getId()) {
            case R.id.lay_day: {
                if (setting.splitMode) {
                    // The detail screen receives the mode, the current day value and the profile's
                    // primary and secondary values; its result returns through applyDayBasal, and
                    // showDayMode2Menu speaks the day label.
                    BolusSettings bolusSettings = new BolusSettings(SettingMode.MODE2_DAY, dayBasal, setting.profile.getPrimaryValue(), setting.profile.getSecondaryValue());
                    router.showSubScreenWithData(AppResources.SubScreen.v_Sub_Easy_BolusBasal_Setting_Detail, bolusSettings, v_ -> applyDayBasal(v_), Direction.IN_LEFT_SYNC, this::showDayMode2Menu);
                } else {
                    // The boolean is true for the day item and false for the night item; both pass
                    // the same shared profile object.
                    EasyBasalSetting.BasalState basalState = new EasyBasalSetting.BasalState(true, setting.profile);
                    router.showSubScreenWithData(AppResources.SubScreen.v_Sub_Easy_Basal_DayNight_Setting, basalState, v_ -> applyBasalProfile(v_), Direction.IN_LEFT_SYNC, this::showDayMode4Menu);
                }
            }
            break;
            case R.id.lay_night: {
                if (setting.splitMode) {
                    BolusSettings bolusSettings = new BolusSettings(SettingMode.MODE2_NIGHT, nightBasal, setting.profile.getPrimaryValue(), setting.profile.getSecondaryValue());
                    router.showSubScreenWithData(AppResources.SubScreen.v_Sub_Easy_BolusBasal_Setting_Detail, bolusSettings, v_ -> applyNightBasal(v_), Direction.IN_LEFT_SYNC, this::showNightMode2Menu);
                } else {
                    EasyBasalSetting.BasalState basalState = new EasyBasalSetting.BasalState(false, setting.profile);
                    router.showSubScreenWithData(AppResources.SubScreen.v_Sub_Easy_Basal_DayNight_Setting, basalState, null, Direction.IN_LEFT_SYNC, this::showNightMode4Menu);
                }
            }
            break;
            case R.id.btn_complete: {
                // Unlike the back key, Complete navigates without a spoken announcement.
                openSettingWhenReady();
            }
            break;
        }
    }

    @Override
    public void applyTheme() {
        super.applyTheme();
        View lay_top = findViewById(R.id.view_top);
        // Color.parseColor throws IllegalArgumentException unless mainColor is a color string such
        // as #RRGGBB; the top bar and the Complete button share that color.
        lay_top.setBackgroundColor(Color.parseColor(ThemeColors.getInstance(context).mainColor));
        completeButton.setBackgroundColor(Color.parseColor(ThemeColors.getInstance(context).mainColor));
    }

    @Override
    public boolean isBackEnabled() {
        return true;
    }

    /**
     * Navigation data for this screen. Its private fields are read directly by the enclosing
     * class, and profile is the object that a day/night result replaces.
     */
    public static class BasalScreenState {
        private boolean splitMode;
        private ArrayPacket103 profile;

        public BasalScreenState(boolean splitMode, ArrayPacket103 profile) {
            this.splitMode = splitMode;
            this.profile = profile;
        }
    }
}
