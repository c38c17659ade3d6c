/*
 * Lets the user edit one half of a basal schedule, day or night, as two periods, each shown as one
 * value on a menu item. onShow reads a BasalState, averages each period's six schedule entries
 * into day1Value and day2Value, and labels and colors both items for that half. Tapping an item
 * opens the shared detail sub screen with a BolusSettings, and its BolusResult comes back through
 * applyDayOneResult or applyDayTwoResult, which overwrite that period's entries in place. The back
 * key or the complete button then hands the edited schedule to resultListener inside a
 * ScheduleHolder and moves on to the next sub screen.
 */
package app.bolus2;

import android.graphics.Color;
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

public class EasyBasalSetting extends EasyScreen implements View.OnClickListener {

    /**
     * dayItem shows the first period and nightItem the second in both modes; onShow gives them
     * night labels and colors when isDayMode is false.
     */
    private EasyMenuItemRectangle dayItem;
    private EasyMenuItemRectangle nightItem;
    private Button completeButton;

    /**
     * Makes submitSettings act once per load, since both the back key and the complete button lead
     * there. onShow resets it.
     */
    private boolean submitted = false;

    /**
     * Current values of the first and second period: onShow derives them from the schedule, the
     * apply methods replace them with detail results, and onClick passes them to the detail screen
     * as starting values.
     */
    private int day1Value;
    private int day2Value;
    /**
     * Set from data in onShow; its schedule is the object the apply methods edit and
     * submitSettings hands on.
     */
    private BasalState state;

    /**
     * Registered in onShow and removed in onHidden; it speaks the screen title again.
     */
    private PasswordView.PasswordListener titleAction = new PasswordView.PasswordListener() {
        @Override
        public void onPasswordEvent() {
            showTitleMessage();
        }
    };

    public EasyBasalSetting(BaseActivity baseActivity, ScreenNavigator screenNavigator, MainScreen mainScreen){
        super(baseActivity, screenNavigator, mainScreen);
        View view = View.inflate(baseActivity, R.layout.layout_easy_basal_setting, null);
        addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        this.dayItem = view.findViewById(R.id.lay_day);
        this.nightItem = view.findViewById(R.id.lay_night);
        this.completeButton = view.findViewById(R.id.btn_complete);
        dayItem.setOnClickListener(this);
        nightItem.setOnClickListener(this);
        completeButton.setOnClickListener(this);
    }

    /**
     * Hands the schedule to the result listener and then slides to the next sub screen. Only the
     * first call after onShow does anything; later calls are ignored until the screen is
     * loaded again.
     */
    private void submitSettings(){
        if(!submitted) {
            submitted = true;
            BaseScreen.ResultListener resultListener = this.resultListener;
            if(resultListener != null) {
                // The holder wraps the same schedule object the apply methods wrote into, so the
                // listener receives the edits of this load, not a separate copy.
                resultListener.onResult(new ScheduleHolder(state.schedule));
            }
            // Navigation is posted to the view's message queue, so it runs after the current key
            // or click handling has returned rather than inside it.
            post(new Runnable(){
                public void run(){
                    boolean success = router.showSubScreen(AppResources.SubScreen.v_Sub_Easy_Basal_Setting, BaseScreen.Direction.IN_RIGHT_SYNC, null);
                    // Retry every 100 ms until the sub screen is shown
                    if(!success){
                        postDelayed(this, 100);
                    }}
            });
        }
    }

    /**
     * Re-announces the title from getTopTitle, which reads state.isDayMode, so state must already
     * be set by onShow.
     */
    private void showTitleMessage() {
        SpeechPlayer.getInstance(context).speakQueued(getTopTitle(), 0);
    }

    /**
     * Writes a detail result for the first period. MODE4_DAY1 puts filledArray(6, value) into
     * entries 8-13; any other mode, such as MODE4_NIGHT1, fills entries 0-1 and 20-23, splitting
     * the night period across the start and end of the array. Data that is not a BolusResult
     * changes nothing.
     */
    private void applyDayOneResult(Object data) {
        if(data instanceof BolusResult){
            BolusResult result = (BolusResult)data;
            if(result.getMode() == SettingMode.MODE4_DAY1) {
                System.arraycopy(GlucoseUtils.filledArray(6, result.getValue()), 0, state.schedule.getEntries(), 8, 6);
            } else {
                System.arraycopy(GlucoseUtils.filledArray(2, result.getValue()), 0, state.schedule.getEntries(), 0, 2);
                System.arraycopy(GlucoseUtils.filledArray(4, result.getValue()), 0, state.schedule.getEntries(), 20, 4);
            }
            // The schedule entries are what submitSettings passes on; day1Value is kept so the
            // next tap on this item opens the detail screen with the new value.
            this.day1Value = result.getValue();
            dayItem.setValue(GlucoseUtils.formatGlucose(result.getValue()));
        }
    }

    /**
     * Speaks the first-period label chosen by state.isDayMode; called through the ResultCallback
     * given to the detail screen.
     */
    private void showDayOneTitle(int theme){
        SpeechPlayer.getInstance(context).speakText(SpeechPlayer.getStringResource(state.isDayMode ? R.string.easy_basal_setting_mode4_menu_day1 : R.string.easy_basal_setting_mode4_menu_night1));
    }

    /**
     * Second-period counterpart of applyDayOneResult: MODE4_DAY2 writes entries 14-19 and any
     * other mode writes entries 2-7, six entries either way.
     */
    private void applyDayTwoResult(Object data) {
        if(data instanceof BolusResult){
            BolusResult result = (BolusResult)data;
            if(result.getMode() == SettingMode.MODE4_DAY2) {
                System.arraycopy(GlucoseUtils.filledArray(6, result.getValue()), 0, state.schedule.getEntries(), 14, 6);
            } else {
                System.arraycopy(GlucoseUtils.filledArray(6, result.getValue()), 0, state.schedule.getEntries(), 2, 6);
            }
            this.day2Value = result.getValue();
            nightItem.setValue(GlucoseUtils.formatGlucose(result.getValue()));
        }
    }

    private void showDayTwoTitle(int theme){
        SpeechPlayer.getInstance(context).speakText(SpeechPlayer.getStringResource(state.isDayMode ? R.string.easy_basal_setting_mode4_menu_day2 : R.string.easy_basal_setting_mode4_menu_night2));
    }

    @Override
    public String getTopTitle() {
        return this.state.isDayMode ? activity.getString(R.string.easy_basal_setting_mode4_menu_day) : activity.getString(R.string.easy_basal_setting_mode4_menu_night);
    }

    @Override
    public void onShow() {
        this.submitted = false;
        applyTheme();
        // When data is not a BasalState, state and the item values from the previous load stay as
        // they were.
        if(data != null && data instanceof BasalState){
            this.state = (BasalState)data;
            // One buffer serves all four reads: each branch copies exactly six entries into it
            // before each average, so nothing from an earlier read is left over. In night mode,
            // entries 0-1 fill slots 0-1 and entries 20-23 fill slots 2-5.
            int[] values = new int[6];
            // Day periods use entries 8-13 and 14-19; night periods use 0-1 with 20-23, and 2-7
            if(state.isDayMode){
                System.arraycopy(state.schedule.getEntries(), 8, values, 0, 6);
                // The pump's isExtraFlagSet value is passed to averageRounded, so the shown value
                // can depend on pump state as well as on the entries.
                day1Value = GlucoseUtils.averageRounded(values, PumpManager.getInstance(context).isExtraFlagSet());
                dayItem.setValue(GlucoseUtils.formatGlucose(day1Value));
                dayItem.setIconColors(ThemeColors.getInstance(activity).dayFirstStart, ThemeColors.getInstance(activity).dayFirstEnd);
                dayItem.setStokeColor(ThemeColors.getInstance(activity).dayFirstStroke);
                dayItem.setName(R.string.easy_basal_setting_mode4_menu_day1);

                System.arraycopy(state.schedule.getEntries(), 14, values, 0, 6);
                day2Value = GlucoseUtils.averageRounded(values, PumpManager.getInstance(context).isExtraFlagSet());
                nightItem.setValue(GlucoseUtils.formatGlucose(day2Value));
                nightItem.setIconColors(ThemeColors.getInstance(activity).daySecondStart, ThemeColors.getInstance(activity).daySecondEnd);
                nightItem.setStokeColor(ThemeColors.getInstance(activity).daySecondStroke);
                nightItem.setName(R.string.easy_basal_setting_mode4_menu_day2);
            } else {
                System.arraycopy(state.schedule.getEntries(), 0, values, 0, 2);
                System.arraycopy(state.schedule.getEntries(), 20, values, 2, 4);
                day1Value = GlucoseUtils.averageRounded(values, PumpManager.getInstance(context).isExtraFlagSet());
                dayItem.setValue(GlucoseUtils.formatGlucose(day1Value));
                dayItem.setIconColors(ThemeColors.getInstance(activity).nightFirstStart, ThemeColors.getInstance(activity).nightFirstEnd);
                dayItem.setStokeColor(ThemeColors.getInstance(activity).nightFirstStroke);
                dayItem.setName(R.string.easy_basal_setting_mode4_menu_night1);

                System.arraycopy(state.schedule.getEntries(), 2, values, 0, 6);
                day2Value = GlucoseUtils.averageRounded(values, PumpManager.getInstance(context).isExtraFlagSet());
                nightItem.setValue(GlucoseUtils.formatGlucose(day2Value));
                nightItem.setIconColors(ThemeColors.getInstance(activity).nightSecondStart, ThemeColors.getInstance(activity).nightSecondEnd);
                nightItem.setStokeColor(ThemeColors.getInstance(activity).nightSecondStroke);
                nightItem.setName(R.string.easy_basal_setting_mode4_menu_night2);
            }
        }

        // Paired with removePasswordInputListener in onHidden.
        activity.addPasswordInputListener(titleAction);
    }

    @Override
    public boolean onBackPressed() {
        SpeechPlayer.getInstance(context).speakText(activity.getString(R.string.easy_voice_backkey));
        submitSettings();
        return true;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        BaseScreen.ResultListener callback1;
        BolusSettings settings;
        switch (id){
            case R.id.btn_complete:
                SpeechPlayer.getInstance(context).speakText(activity.getString(R.string.easy_common_menu_complete));
                submitSettings();
                break;
            // The mode tells the detail screen which period and half it edits, and the mode in the
            // returned BolusResult picks the entry range in applyDayOneResult; the schedule's
            // primary and secondary values go along as the last two arguments.
            case R.id.lay_day:
                settings = state.isDayMode ?
                        new BolusSettings(SettingMode.MODE4_DAY1, day1Value, state.schedule.getPrimaryValue(), state.schedule.getSecondaryValue()) :
                        new BolusSettings(SettingMode.MODE4_NIGHT1, day1Value, state.schedule.getPrimaryValue(), state.schedule.getSecondaryValue());
                // Result data is routed to applyDayOneResult, while the int ResultCallback below
                // only triggers the spoken label.
                callback1 = new BaseScreen.ResultListener() {
                    @Override
                    public void onResult(Object result) {
                        applyDayOneResult(result);
                    }
                };
                router.showSubScreenWithData(AppResources.SubScreen.v_Sub_Easy_BolusBasal_Setting_Detail, settings, callback1, BaseScreen.Direction.IN_LEFT_SYNC, new BaseScreen.ResultCallback() {
                    @Override
                    public void onResult(int i) {
                        showDayOneTitle( i);
                    }
                });
                break;
            case R.id.lay_night:
                settings = state.isDayMode ?
                        new BolusSettings(SettingMode.MODE4_DAY2, day2Value, state.schedule.getPrimaryValue(), state.schedule.getSecondaryValue()) :
                        new BolusSettings(SettingMode.MODE4_NIGHT2, day2Value, state.schedule.getPrimaryValue(), state.schedule.getSecondaryValue());
                callback1 = new BaseScreen.ResultListener() {
                    @Override
                    public void onResult(Object result) {
                        applyDayTwoResult(result);
                    }
                };
                router.showSubScreenWithData(AppResources.SubScreen.v_Sub_Easy_BolusBasal_Setting_Detail, settings, callback1, BaseScreen.Direction.IN_LEFT_SYNC, new BaseScreen.ResultCallback() {
                    @Override
                    public void onResult(int i) {
                        showDayTwoTitle(i);
                    }
                });
                break;
        }
    }

    /**
     * The top bar and the complete button both take the theme's mainColor; Color.parseColor throws
     * IllegalArgumentException if that string is not a valid color.
     */
    @Override
    public void applyTheme() {
        super.applyTheme();
        findViewById(R.id.view_top).setBackgroundColor(Color.parseColor(ThemeColors.getInstance(context).mainColor));
        completeButton.setBackgroundColor(Color.parseColor(ThemeColors.getInstance(context).mainColor));
    }

    @Override
    public void onHidden() {
        super.onHidden();
        activity.removePasswordInputListener(titleAction);
    }

    @Override
    public boolean isBackEnabled() {
        return true;
    }

    /**
     * Result that submitSettings passes to resultListener; getSchedule returns the same schedule
     * object edited on this screen.
     */
    public static class ScheduleHolder{
        private ArrayPacket103 schedule;

        public ScheduleHolder(ArrayPacket103 schedule) {
            this.schedule = schedule;
        }

        public ArrayPacket103 getSchedule() {
            return schedule;
        }
    }

    /**
     * Input for onShow. isDayMode picks the entry ranges, labels and colors.
     */
    public static class BasalState{
        private boolean isDayMode;
        private ArrayPacket103 schedule;

        public BasalState(boolean isDayMode, ArrayPacket103 schedule) {
            this.isDayMode = isDayMode;
            this.schedule = schedule;
        }
    }
}
