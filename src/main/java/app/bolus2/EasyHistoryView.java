/*
 * Shows the easy-mode history menu and routes each choice to its review screen. selection, taken
 * from the screen data in onShow, supplies the index for the bolus and refill review screens and
 * the timestamp and index for the daily total. The total choice registers totalListener before
 * sending a TripleValueMessage, and the listener unregisters itself on the first such reply before
 * opening the screen. Back and complete each speak a prompt and then start the retry loop back to
 * the confirm sub screen, which backPending guards.
 */
package app.bolus2;

import android.bluetooth.BluetoothDevice;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;

import com.lormenix.anydana.AppResources.Screen;
import com.lormenix.anydana.AppResources.SubScreen;
import com.lormenix.anydana.BaseActivity;
import com.lormenix.anydana.BaseScreen.Direction;
import com.lormenix.anydana.BaseScreen.ResultCallback;
import com.lormenix.anydana.chain.R;
import com.lormenix.danar.util.PumpManager;

import app.password.PasswordView;
import app.review.DailyTotalView.DailyTotalArgs;
import app.review.RefillHistoryView;
import app.review.ReviewBolusPage;
import app.screen.MainScreen;
import app.screen.ScreenNavigator;
import app.theme.SpeechPlayer;
import app.theme.ThemeColors;
import codec.tags.TaggedCodec;
import device.protocol.TripleValueMessage;

/**
 * Easy-mode history menu. Bolus and refill open their review screens directly, while the daily
 * total first waits for the pump's reply. Every choice is keyed on the HistorySelection received
 * in onShow.
 */
public class EasyHistoryView extends EasyScreen implements View.OnClickListener {

    /**
     * Inflates the history layout to fill this screen; the bolus, total, refill and complete rows
     * all call onClick.
     */
    public EasyHistoryView(BaseActivity activity, ScreenNavigator store, MainScreen router) {
        super(activity, store, router);
        View root = View.inflate(activity, R.layout.layout_easy_history, null);
        addView(root, new FrameLayout.LayoutParams(-1, -1));
        root.findViewById(R.id.lay_bolus).setOnClickListener(this);
        root.findViewById(R.id.lay_total).setOnClickListener(this);
        root.findViewById(R.id.lay_refill).setOnClickListener(this);
        root.findViewById(R.id.lay_complete).setOnClickListener(this);
    }
    /**
     * Speaks the screen title on each password event. It is added in onShow and removed in
     * onHidden, so it fires only while this screen is shown.
     */
    private PasswordView.PasswordListener refreshTask = () -> refreshTitle();

    // Retries every 100 ms until the confirm sub screen can be shown
    private void scheduleConfirmReturn() {
        // Stops repeated back or complete taps from starting several retry loops. It is cleared
        // again only in onShow.
        if (!this.backPending) {
            this.backPending = true;
            post(new Runnable() {
                public void run() {
                    // A false return from showSubScreen means the switch did not happen, so the
                    // same runnable is reposted after 100 ms; the loop ends only once the call
                    // returns true.
                    if (!router.showSubScreen(SubScreen.v_Sub_Easy_Confirm, Direction.IN_RIGHT_SYNC, null)) {
                        postDelayed(this, 100);
                    }
                }
            });
        }
    }
    private void refreshTitle() {
        SpeechPlayer.getInstance(context).speakText(getTopTitle());
    }
    /**
     * Result callback of the bolus review screen; the result is ignored and the menu name plus the
     * history title are spoken on return. showRefillHistory does the same for refill.
     */
    private void showBolusHistory(int result) {
        SpeechPlayer.getInstance(context).speakText(SpeechPlayer.formatScreenText(activity.getString(R.string.easy_history_menu_bolus) + activity.getString(R.string.easy_confirm_menu_history)));
    }
    private void showRefillHistory(int result) {
        SpeechPlayer.getInstance(context).speakText(SpeechPlayer.formatScreenText(activity.getString(R.string.easy_history_menu_refill) + activity.getString(R.string.easy_confirm_menu_history)));
    }
    public String getTopTitle() {
        return activity.getString(R.string.easy_confirm_menu_history);
    }
    public void onShow() {
        // Cleared here so that a later back or complete tap can start the confirm return loop
        // again.
        backPending = false;
        applyTheme();
        Object data = this.data;
        // If data is not a HistorySelection, the selection from an earlier show is kept.
        if (data != null && (data instanceof HistorySelection)) {
            this.selection = (HistorySelection) data;
        }
        activity.addPasswordInputListener(refreshTask);
    }
    public boolean onBackPressed() {
        SpeechPlayer.getInstance(context).speakText(activity.getString(R.string.easy_voice_backkey));
        scheduleConfirmReturn();
        return true;
    }
    private PumpManager.ConnectionCallback totalListener = new TotalHistoryListener();

    public void onClick(View v) {
        int id = v.getId();
        Object data = null;
        ResultCallback callback = null;
        // Every review screen opened from this menu slides in from the left.
        Direction direction = Direction.IN_LEFT;
        ScreenNavigator navigator = null;
        Screen screenWithData = null;
        switch (id) {
            case R.id.lay_bolus:
                navigator = store;
                screenWithData = Screen.v_Review_Bolus;
                // Needs selection to have been set by onShow; otherwise this throws a
                // NullPointerException. The same holds for refill and total.
                data = new ReviewBolusPage.ReviewConfig(this.selection.index);
                callback = (ResultCallback) (result) -> {
                    showBolusHistory(result);
                };
                break;
            case R.id.lay_complete:
                SpeechPlayer.getInstance(context).speakText(activity.getString(R.string.easy_common_menu_complete));
                scheduleConfirmReturn();
                break;
            case R.id.lay_refill:
                navigator = store;
                screenWithData = Screen.v_Review_Refill;
                data = new RefillHistoryView.TimeOffset(this.selection.index);
                callback = (ResultCallback) (result) -> {
                    showRefillHistory(result);
                };
                break;
            case R.id.lay_total:
                // The listener is added before the request is sent, so it is already registered
                // when the reply arrives.
                PumpManager.getInstance(context).addConnectionCallback(totalListener);
                PumpManager.getInstance(context).sendCommand(new TripleValueMessage()); //사용자 일 총량
                break;
        }
        // Only bolus and refill set navigator; complete and total leave it null, so no screen is
        // opened from here for them.
        if (navigator != null) {
            navigator.showScreenWithData(screenWithData, data, null, direction, callback);
        }
    }

    public void applyTheme() {
        super.applyTheme();
        findViewById(R.id.view_top).setBackgroundColor(Color.parseColor(ThemeColors.getInstance(context).mainColor));
    }

    public void onHidden() {
        super.onHidden();
        activity.removePasswordInputListener(this.refreshTask);
    }
    
    public boolean isBackEnabled() {
        return true;
    }

    /**
     * Screen data from the caller: index goes to all three review screens, while timestamp is used
     * only for the daily total.
     */
    public static class HistorySelection {
        private long timestamp;
        private int index;

        public HistorySelection(long timestamp, int index) {
            this.timestamp = timestamp;
            this.index = index;
        }
    }

    private class TotalHistoryListener implements PumpManager.ConnectionCallback {
        private void showTotalHistory(int idx) {
            SpeechPlayer.getInstance(context).speakText(SpeechPlayer.formatScreenText(activity.getString(R.string.easy_history_menu_total) + activity.getString(R.string.easy_confirm_menu_history)));
        }
        private void openDailyTotal(DailyTotalArgs args) {
            store.showScreenWithData(Screen.v_Review_DailyTotal, args, null, Direction.IN_LEFT, (ResultCallback) (result) -> {
                showTotalHistory(result);
            });
        }
        /**
         * The first received TripleValueMessage removes the listener, so later replies are ignored
         * until total is tapped again. It then builds DailyTotalArgs from the packet and selection
         * and opens the daily total screen on the UI thread.
         */
        private void onTotalData(TaggedCodec data) {
            if (data != null && data.isFromBytes()) {
                if (data instanceof TripleValueMessage) {
                    PumpManager.getInstance(context).removeConnectionCallback(totalListener);
                    TripleValueMessage packet = (TripleValueMessage) data;
                    final DailyTotalArgs args = new DailyTotalArgs(packet, selection.timestamp, selection.index);
                    activity.runOnUiThread(() -> {
                        openDailyTotal(args);
                    });
                }
            }
        }
        public void onConnectionChanged(boolean bluetoothConnected, boolean rfcommConnected, boolean encrypted, boolean paired, boolean ready, BluetoothDevice device, boolean pairing, boolean error) {

        }
        /**
         * Every reply is posted unfiltered; onTotalData applies the null, isFromBytes and type
         * checks.
         */
        public void onResponse(TaggedCodec data) {
            post(() -> {
                onTotalData(data);
            });
        }
    }

    /**
     * backPending is set by scheduleConfirmReturn and cleared by onShow; selection is set only in
     * onShow.
     */
    private boolean backPending = false;
    private HistorySelection selection;
}
