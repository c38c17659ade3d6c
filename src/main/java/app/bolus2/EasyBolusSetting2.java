/*
 * Lets the user edit three meal bolus values, breakfast, lunch and dinner, held in field4, field6
 * and field8 of a SettingsPacket. onShow takes a BolusSettingHolder and shows each field through
 * formatRoundedGlucose. Tapping a meal opens the shared detail sub screen with roundToHundreds of
 * that field plus the profile's field10 and field12, and the returned BolusResult is written
 * straight back into the packet by the matching apply method. Back or complete moves on to the
 * v_Sub_Easy_Setting sub screen without calling any result listener, so the edited values stay in
 * the SettingsPacket object the holder refers to.
 */
package app.bolus2;

import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;

import com.lormenix.anydana.AppResources;
import com.lormenix.anydana.BaseActivity;
import com.lormenix.anydana.BaseScreen;
import com.lormenix.anydana.chain.R;
import com.lormenix.anydana.widget.EasyMenuItemRectangle;

import app.bluetooth.packet.ProfilePacket;
import app.bluetooth.packet.SettingsPacket;
import app.bolus2.EasyBolusSetting.BolusResult;
import app.bolus2.EasyBolusSetting.BolusSettings;
import app.bolus2.EasyBolusSetting.SettingMode;
import app.password.PasswordView;
import app.screen.MainScreen;
import app.screen.ScreenNavigator;
import app.theme.GlucoseUtils;
import app.theme.SpeechPlayer;
import app.theme.ThemeColors;

public class EasyBolusSetting2 extends EasyScreen implements View.OnClickListener {

    private EasyMenuItemRectangle breakfastItem;
    private EasyMenuItemRectangle lunchItem;
    private EasyMenuItemRectangle dinnerItem;
    private boolean submitted = false;
    /**
     * Set from data in onShow; its SettingsPacket is written in place by the apply methods and its
     * ProfilePacket only supplies detail-screen arguments.
     */
    private BolusSettingHolder bolusSettings;

    /**
     * Registered in onShow and removed in onHidden; it speaks the screen title again.
     */
    private PasswordView.PasswordListener resumeAction = new PasswordView.PasswordListener() {
        @Override
        public void onPasswordEvent() {
            showTitleMessage();
        }
    };

    public EasyBolusSetting2(BaseActivity baseActivity, ScreenNavigator screenNavigator, MainScreen mainScreen){
        super(baseActivity, screenNavigator, mainScreen);
        View view = View.inflate(baseActivity, R.layout.layout_easy_bolus_setting, null);
        addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        this.breakfastItem = view.findViewById(R.id.lay_breakfast);
        this.lunchItem = view.findViewById(R.id.lay_lunch);
        this.dinnerItem = view.findViewById(R.id.lay_dinner);
        breakfastItem.setOnClickListener(this);
        lunchItem.setOnClickListener(this);
        dinnerItem.setOnClickListener(this);
        view.findViewById(R.id.lay_complete).setOnClickListener(this);
    }

    /**
     * Guarded so the back key and the complete item trigger it once per load; onShow clears
     * the flag.
     */
    private void submitSettings(){
        if(!submitted) {
            submitted = true;
            // Unlike the basal screen, no resultListener is called before navigating; the runnable
            // reposts itself every 100 ms for as long as showSubScreen returns false.
            post(new Runnable(){
                public void run(){
                    boolean success = router.showSubScreen(AppResources.SubScreen.v_Sub_Easy_Setting, BaseScreen.Direction.IN_RIGHT_SYNC, null);
                    if(!success){
                        postDelayed(this, 100);
                    }}
            });
        }
    }

    private void showTitleMessage() {
        SpeechPlayer.getInstance(context).speakQueued(getTopTitle(), 0);
    }

    /**
     * Stores the returned value in field4; breakfastItem's text is not touched here and is
     * refreshed only when onShow reformats the packet. Data that is not a BolusResult changes
     * nothing.
     */
    private void applyBreakfastResult(Object data) {
        if(data instanceof BolusResult){
            BolusResult result = (BolusResult)data;
            bolusSettings.bolusSettings.setField4(result.getValue());
        }
    }

    /**
     * Speaks the breakfast label followed by the bolus-setting title, joined into one string
     * before formatScreenText.
     */
    private void showBreakfastTitle(int i){
        SpeechPlayer.getInstance(context).speakText(SpeechPlayer.formatScreenText(activity.getString(R.string.easy_bolus_setting_menu_breakfast) + activity.getString(R.string.easy_bolus_setting)));
    }

    /**
     * Lunch counterpart of applyBreakfastResult, writing field6.
     */
    private void applyLunchResult(Object data) {
        if(data instanceof BolusResult){
            BolusResult result = (BolusResult)data;
            bolusSettings.bolusSettings.setField6(result.getValue());
        }
    }

    private void showLunchTitle(int i){
        SpeechPlayer.getInstance(context).speakText(SpeechPlayer.formatScreenText(activity.getString(R.string.easy_bolus_setting_menu_lunch) + activity.getString(R.string.easy_bolus_setting)));
    }

    /**
     * Dinner counterpart of applyBreakfastResult, writing field8.
     */
    private void applyDinnerResult(Object data) {
        if(data instanceof BolusResult){
            BolusResult result = (BolusResult)data;
            bolusSettings.bolusSettings.setField8(result.getValue());
        }
    }

    private void showDinnerTitle(int i){
        SpeechPlayer.getInstance(context).speakText(SpeechPlayer.formatScreenText(activity.getString(R.string.easy_bolus_setting_menu_dinner) + activity.getString(R.string.easy_bolus_setting)));
    }

    @Override
    public String getTopTitle() {
        return activity.getString(R.string.easy_bolus_setting);
    }

    @Override
    public void onShow() {
        // Reset on each load so the next back or complete action can navigate again.
        this.submitted = false;
        applyTheme();
        // If data is not a BolusSettingHolder, the holder from the previous load is kept and shown
        // again.
        if(data != null && data instanceof BolusSettingHolder){
            this.bolusSettings = (BolusSettingHolder)data;
        }
        // Items show formatRoundedGlucose of the raw field, while onClick sends roundToHundreds of
        // the same field, so the detail screen starts from the rounded value rather than the raw
        // one.
        breakfastItem.setValue(GlucoseUtils.formatRoundedGlucose(bolusSettings.bolusSettings.getField4()));
        lunchItem.setValue(GlucoseUtils.formatRoundedGlucose(bolusSettings.bolusSettings.getField6()));
        dinnerItem.setValue(GlucoseUtils.formatRoundedGlucose(bolusSettings.bolusSettings.getField8()));

        activity.addPasswordInputListener(resumeAction);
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
            case R.id.lay_breakfast:
                // Each meal builds a BolusSettings from its own SettingMode and field, with the
                // profile's field10 and field12 as the last two arguments in all three cases.
                settings = new BolusSettings(SettingMode.BREAKFAST, GlucoseUtils.roundToHundreds(bolusSettings.bolusSettings.getField4()), bolusSettings.profile.getField10(), bolusSettings.profile.getField12());
                // The ResultListener carries the edited value back into the packet; the int
                // ResultCallback only speaks the meal label.
                callback1 = new BaseScreen.ResultListener() {
                    @Override
                    public void onResult(Object result) {
                        applyBreakfastResult(result);
                    }
                };
                router.showSubScreenWithData(AppResources.SubScreen.v_Sub_Easy_BolusBasal_Setting_Detail, settings, callback1, BaseScreen.Direction.IN_LEFT_SYNC, new BaseScreen.ResultCallback() {
                    @Override
                    public void onResult(int i) {
                        showBreakfastTitle(i);
                    }
                });
                break;
            case R.id.lay_lunch:
                settings = new BolusSettings(SettingMode.LUNCH, GlucoseUtils.roundToHundreds(bolusSettings.bolusSettings.getField6()), bolusSettings.profile.getField10(), bolusSettings.profile.getField12());
                callback1 = new BaseScreen.ResultListener() {
                    @Override
                    public void onResult(Object result) {
                        applyLunchResult(result);
                    }
                };
                router.showSubScreenWithData(AppResources.SubScreen.v_Sub_Easy_BolusBasal_Setting_Detail, settings, callback1, BaseScreen.Direction.IN_LEFT_SYNC, new BaseScreen.ResultCallback() {
                    @Override
                    public void onResult(int i) {
                        showLunchTitle(i);
                    }
                });
                break;
            case R.id.lay_dinner:
                settings = new BolusSettings(SettingMode.DINNER, GlucoseUtils.roundToHundreds(bolusSettings.bolusSettings.getField8()), bolusSettings.profile.getField10(), bolusSettings.profile.getField12());
                callback1 = new BaseScreen.ResultListener() {
                    @Override
                    public void onResult(Object result) {
                        applyDinnerResult(result);
                    }
                };
                router.showSubScreenWithData(AppResources.SubScreen.v_Sub_Easy_BolusBasal_Setting_Detail, settings, callback1, BaseScreen.Direction.IN_LEFT, new BaseScreen.ResultCallback() {
                    @Override
                    public void onResult(int i) {
                        showDinnerTitle(i);
                    }
                });
                break;
            // The complete prompt is spoken on every tap, but after the first tap in a load
            // submitSettings no longer navigates, because of the submitted flag.
            case R.id.lay_complete:
                SpeechPlayer.getInstance(context).speakText(activity.getString(R.string.easy_common_menu_complete));
                submitSettings();
                break;
        }
    }

    /**
     * Tints the top bar with the theme's mainColor after the base theme is applied.
     */
    @Override
    public void applyTheme() {
        super.applyTheme();
        findViewById(R.id.view_top).setBackgroundColor(Color.parseColor(ThemeColors.getInstance(context).mainColor));
    }

    @Override
    public void onHidden() {
        super.onHidden();
        activity.removePasswordInputListener(resumeAction);
    }

    @Override
    public boolean isBackEnabled() {
        return true;
    }

    /**
     * Input for onShow. profile supplies the extra detail-screen arguments, and
     * bolusSettings receives the edited meal values.
     */
    public static class BolusSettingHolder{
        private ProfilePacket profile;
        private SettingsPacket bolusSettings;

        public BolusSettingHolder(ProfilePacket profile, SettingsPacket bolusSettings) {
            this.profile = profile;
            this.bolusSettings = bolusSettings;
        }
    }
}
