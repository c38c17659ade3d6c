/*
 * Presents a confirm menu with three entries: loading pump history, opening preferences, and
 * completing back to the setting screen. History starts a pump sync through PumpSyncController and
 * keeps the display on while it runs. After the sync result, it waits 750 ms and then opens the
 * history screen with the returned time and mode. Complete and the back key both reach the setting
 * screen through one retry loop guarded by confirming, which onShow clears. Each path is announced
 * through SpeechPlayer.
 */
package app.bolus2;

import android.graphics.Color;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.lormenix.anydana.AppResources;
import com.lormenix.anydana.BaseActivity;
import com.lormenix.anydana.BaseScreen;
import com.lormenix.anydana.chain.R;
import com.lormenix.danar.util.PumpSyncController;

import app.screen.MainScreen;
import app.screen.ScreenNavigator;
import app.theme.SpeechPlayer;
import app.theme.ThemeColors;

public class EasyConfirmScreen extends EasyScreen implements View.OnClickListener {
    private boolean confirming = false;

    public EasyConfirmScreen(BaseActivity activity, ScreenNavigator store, MainScreen router) {
        super(activity, store, router);
        View confirmView = View.inflate(activity, R.layout.layout_easy_confirm, null);
        addView(confirmView,
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // All three entries share onClick, which tells them apart by view ID.
        confirmView.findViewById(R.id.lay_history).setOnClickListener(this);
        confirmView.findViewById(R.id.lay_preference).setOnClickListener(this);
        confirmView.findViewById(R.id.lay_complete).setOnClickListener(this);
    }

    /**
     * The flag lets only one retry loop run, so repeated back presses or Complete taps don't stack
     * up callbacks. onShow clears it when the screen is shown again. The loop retries every
     * 100 ms with no limit until showSubScreen returns true.
     */
    private void openSettingWhenReady() {
        if (!confirming) {
            confirming = true;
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

    /**
     * Callback of the preference screen: speaks the setting label whenever called, and the int
     * argument is not read.
     */
    private void showSettingTitle(int n) {
        String s = SpeechPlayer.getStringResource(R.string.easy_confirm_menu_setting);
        SpeechPlayer.getInstance(context).speakText(s);
    }

    @Override
    public String getTopTitle() {
        return activity.getString(R.string.easy_common_menu_confirm);
    }

    @Override
    public void onShow() {
        confirming = false;
        applyTheme();
    }

    @Override
    public boolean onBackPressed() {
        // The announcement is spoken before the switch to the setting screen is queued; true is
        // returned in every case.
        SpeechPlayer.getInstance(context).speakText(activity.getString(R.string.easy_voice_backkey));
        openSettingWhenReady();
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lay_history: {
                // The history announcement comes first, and then the sync starts with the
                // navigator view set as the controller's anchor.
                SpeechPlayer.getInstance(context).speakText(activity.getString(R.string.easy_voice_load_history));
                PumpSyncController.getInstance(context).setAnchorView(store);
                PumpSyncController.getInstance(context).startSync(new PumpSyncController.SyncCallback() {
                    @Override
                    public void onSyncStart() {
                        // FLAG_KEEP_SCREEN_ON stops the display from sleeping during the sync; the
                        // flag is cleared in showHistory.
                        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }

                    @Override
                    public void onSyncResult(boolean success, long lastHistoryTime, int uploadMode) {
                        // Both success and failure continue to showHistory, posted on this view
                        // with a 750 ms delay.
                        postDelayed(() -> showHistory(lastHistoryTime, uploadMode), 750L);
                    }

                    private void showHistory(long lastHistoryTime, int uploadMode) {
                        // The keep-screen-on flag is cleared before the history screen opens.
                        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        EasyHistoryView.HistorySelection selection = new EasyHistoryView.HistorySelection(lastHistoryTime, uploadMode);
                        // The pump time and the hour offset from the sync result travel to the
                        // history screen inside the selection. Speech on close is handled by
                        // onHistoryClosed.
                        router.showSubScreenWithData(AppResources.SubScreen.v_Sub_Easy_History, selection, null, Direction.IN_LEFT_SYNC, r -> onHistoryClosed(r));
                    }

                    private void onHistoryClosed(int result) {
                        SpeechPlayer.getInstance(context).speakText(SpeechPlayer.getStringResource(R.string.easy_confirm_menu_history));
                    }
                });
            }
            break;
            case R.id.lay_preference: {
                // When the preference screen reports back, showSettingTitle speaks the setting
                // label.
                router.showSubScreen(AppResources.SubScreen.v_Sub_Easy_Preference, Direction.IN_LEFT_SYNC, r -> showSettingTitle(r));
            }
            break;
            case R.id.lay_complete: {
                // The complete label is spoken before the retry loop that opens the setting
                // screen.
                SpeechPlayer.getInstance(context).speakText(activity.getString(R.string.easy_common_menu_complete));
                openSettingWhenReady();
            }
            break;
        }
    }

    @Override
    public void applyTheme() {
        super.applyTheme();
        View lay_top = findViewById(R.id.view_top);
        // Color.parseColor throws IllegalArgumentException unless mainColor is a valid color
        // string.
        lay_top.setBackgroundColor(Color.parseColor(ThemeColors.getInstance(context).mainColor));
    }

    @Override
    public boolean isBackEnabled() {
        return true;
    }
}
