/*
 * Shows the pump's bolus settings from a StatusPacket passed in as page data, lets the user edit
 * them, and sends the edited values back to the pump as a DataPacket. onShow copies the packet's
 * fields into the extended-bolus switch, the calculator radio selector and four missed-bolus time
 * windows. Each later widget callback calls updateSaveButton, which uses hasChanges to compare the
 * widgets against that packet. Saving and the two sub-pages (CIR/CF and bolus rate) share one
 * pattern: register commandListener with PumpManager, send a request, and let onResponse dispatch
 * on the reply type on the UI thread. Every exit path goes through the shared exitPending flag and
 * a retrying removeVisibleView loop.
 */
package app.settings;

import android.animation.AnimatorSet;
import android.bluetooth.BluetoothDevice;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;

import com.lormenix.anydana.AppResources;
import com.lormenix.anydana.BaseActivity;
import com.lormenix.anydana.BaseScreen;
import com.lormenix.anydana.PopupView;
import com.lormenix.anydana.chain.R;
import com.lormenix.anydana.popup.PopupIdProvider;
import com.lormenix.anydana.widget.CustomSwitch;
import com.lormenix.anydana.widget.SettingItemTimeStartEnd;
import com.lormenix.anydana.widget.SettingItemTitleArw;
import com.lormenix.anydana.widget.SettingItemTitleSubtitleRadioArw;
import com.lormenix.anydana.widget.SettingItemTitleSwitch;
import com.lormenix.danar.util.BleCommendUtil;
import com.lormenix.danar.util.PumpManager;

import app.screen.ScreenNavigator;
import app.screen.TitleBarScreen;
import app.theme.ThemeColors;
import app.bluetooth.packet.ConfigPacket;
import app.bluetooth.packet.DataPacket;
import app.bluetooth.packet.HistoryPacket;
import app.bluetooth.packet.ProfilePacket;
import app.bluetooth.packet.SettingsPacket;
import app.bluetooth.packet.StatusPacket;
import codec.tags.TaggedCodec;
import popup.ThreeButtonDialog;
import util.AnimatorUtils;
import util.PrefsHelper;

/**
 * Acts as the click listener for the title buttons and the two arrow items. It also receives
 * calculator selection, missed-bolus time and switch callbacks, and each of those only refreshes
 * the save button.
 */
public class BolusSettingPage extends TitleBarScreen implements View.OnClickListener,
        SettingItemTitleSubtitleRadioArw.OnItemChangeListener,
        SettingItemTimeStartEnd.OnTimeAndSwitchChangeListener {

    /**
     * Holds the StatusPacket that the edits are compared against. onShow sets it from the page
     * data, and it stays null when the data is not a PageState, in which case hasChanges reports
     * no changes.
     */
    private BolusSettingPage.PageState state = null;

    /**
     * Compared with the stored theme name in applyTheme. While it is null, every applyTheme call
     * re-themes the widgets.
     */
    private String themeName = null;
    /**
     * True when the save dialog is opened by leaving the page, and false when it is opened from
     * the check button. A declining result (-1) leaves the page only when it is true.
     */
    private boolean confirmSave = true;
    /**
     * Set by whichever exit path starts the removal loop first, so that later paths do not start a
     * second loop. onShow resets it.
     */
    private boolean exitPending = false;

    private ScreenNavigator pageHost;

    private SettingItemTitleSwitch extendedBolusSwitch;
    private SettingItemTitleSubtitleRadioArw calcSelector;
    private SettingItemTimeStartEnd missedBolus1;
    private SettingItemTimeStartEnd missedBolus2;
    private SettingItemTimeStartEnd missedBolus3;
    private SettingItemTimeStartEnd missedBolus4;

    /**
     * Filled from the ProfilePacket reply and combined with settingsPacket when opening the bolus
     * rate page. onClick clears both before each request.
     */
    private ProfilePacket profilePacket;
    private SettingsPacket settingsPacket;
    /**
     * Stored from the HistoryPacket reply so that the CIR/CF dialog result can pass it on to the
     * next page.
     */
    private HistoryPacket historyPacket;
    /**
     * Kept from sendSettings because the DataPacket reply carries only a result code. On success,
     * the values to record are read from this packet.
     */
    private DataPacket sentSettings;

    public BolusSettingPage(BaseActivity activity, ScreenNavigator pageHost) {
        super(activity);
        this.pageHost = pageHost;

        // Both -1 values are MATCH_PARENT, so the inflated layout fills the page.
        View contentView = View.inflate(activity, R.layout.layout_setting_bolus, null);
        this.addView(contentView, new FrameLayout.LayoutParams(-1, -1));
        View rootView = contentView.findViewById(R.id.lay_rootview);
        rootView.setSoundEffectsEnabled(false);
        rootView.setOnClickListener(this);

        this.setTitle(R.string.str_045);
        this.setTitleLeftBtnImage(R.drawable.btn_back);
        this.setTitleRightBtnImage(R.drawable.icon_ck);
        // The check (save) button stays hidden until updateSaveButton finds a difference from the
        // loaded settings.
        this.setTitleRightBtnVisible(View.INVISIBLE);
        this.setOnTitleLeftBtnClick(this);
        this.setOnTitleRightBtnClick(this);

        // These two items are kept as locals because they only need a click listener. Each click
        // starts a pump request in onClick instead of editing a value here.
        SettingItemTitleArw cw_cir_cf = rootView.findViewById(R.id.cw_cir_cf);
        extendedBolusSwitch = rootView.findViewById(R.id.cw_extended_bolus);
        calcSelector = rootView.findViewById(R.id.cw_bolus_calculator);
        SettingItemTitleArw cw_bolus_rate = rootView.findViewById(R.id.cw_bolus_rate);

        missedBolus1 = rootView.findViewById(R.id.cw_missed_bolus_1);
        missedBolus2 = rootView.findViewById(R.id.cw_missed_bolus_2);
        missedBolus3 = rootView.findViewById(R.id.cw_missed_bolus_3);
        missedBolus4 = rootView.findViewById(R.id.cw_missed_bolus_4);

        cw_cir_cf.setOnClickListener(this);
        cw_bolus_rate.setOnClickListener(this);
    }

    /**
     * If anything was edited, this asks whether to save. Otherwise it leaves the page at once. It
     * resets confirmSave to true so that a declining answer in this dialog also leaves the page.
     */
    private void saveOrExit() {
        this.confirmSave = true;
        if(hasChanges()) {
            ThreeButtonDialog.showSimple(activity, pageHost, "SaveConfirm", popupListener,
                    context.getString(R.string.str_173),
                    confirmSave);
        } else {
            // exitPending stops repeated back presses from starting several removal loops at once.
            // onShow resets it to false.
            if(!exitPending) {
                exitPending = true;
                // View.post runs the removal on the UI thread after the current work. While
                // removeVisibleView returns false, the runnable re-posts itself every 100 ms.
                this.post(new Runnable() {
                    @Override
                    public void run() {
                        // retry until the navigator is able to remove this page
                        if(!pageHost.removeVisibleView()) {
                            postDelayed(this, 100);
                        }
                    }
                });
            }
        }
    }

    /**
     * Returns true as soon as any widget differs from the loaded StatusPacket. Field2 is the
     * extended-bolus flag, Field3 the calculator mode, Field4 a bit mask with one bit per
     * missed-bolus item, and Field5 to Field20 the start and end hour and minute of items 1 to 4
     * in order.
     */
    private boolean hasChanges() {
        if(state == null) {
            return false;
        }
        // radio index 1 stands for mode 2 and index 2 for mode 1
        int calcMode = 1;
        // The initial value 1 is kept only if the selected index is outside 0 to 2.
        switch(this.calcSelector.getSelectItemIndex()) {
            case 0:
                calcMode = 0;
                break;
            case 1:
                calcMode = 2;
                break;
            case 2:
                calcMode = 1;
        }

        // The == and != operators share precedence and group left to right, so each mask line
        // reads ((field4 & bit) == bit) != switchOn. For example, with Field4 = 5 (bits 1 and 4),
        // items 1 and 3 start on. Turning item 2 on gives false != true, so the method reports a
        // change.
        return state.settings.getField2() != (this.extendedBolusSwitch.isChecked()?1:0) ||
                state.settings.getField3() != calcMode ||
                (state.settings.getField4() & 1) == 1 != missedBolus1.isSwitchOn() ||
                (state.settings.getField4() & 2) == 2 != missedBolus2.isSwitchOn() ||
                (state.settings.getField4() & 4) == 4 != missedBolus3.isSwitchOn() ||
                (state.settings.getField4() & 8) == 8 != missedBolus4.isSwitchOn() ||
                state.settings.getField5() != missedBolus1.getStartTimeHour() ||
                state.settings.getField6() != missedBolus1.getStartTimeMin() ||
                state.settings.getField7() != missedBolus1.getEndTimeHour() ||
                state.settings.getField8() != missedBolus1.getEndTimeMin() ||
                state.settings.getField9() != missedBolus2.getStartTimeHour() ||
                state.settings.getField10() != missedBolus2.getStartTimeMin() ||
                state.settings.getField11() != missedBolus2.getEndTimeHour() ||
                state.settings.getField12() != missedBolus2.getEndTimeMin() ||
                state.settings.getField13() != missedBolus3.getStartTimeHour() ||
                state.settings.getField14() != missedBolus3.getStartTimeMin() ||
                state.settings.getField15() != missedBolus3.getEndTimeHour() ||
                state.settings.getField16() != missedBolus3.getEndTimeMin() ||
                state.settings.getField17() != missedBolus4.getStartTimeHour() ||
                state.settings.getField18() != missedBolus4.getStartTimeMin() ||
                state.settings.getField19() != missedBolus4.getEndTimeHour() ||
                state.settings.getField20() != missedBolus4.getEndTimeMin();

    }

    /**
     * The new value is ignored, because updateSaveButton reads the switch state itself through
     * hasChanges.
     */
    private CustomSwitch.OnValueChangedListener switchListener = (value) -> onExtendedBolusChanged(value);

    private void onExtendedBolusChanged(boolean value) {
        updateSaveButton();
    }

    /**
     * Chooses the request by pump model. A HistoryPacket reply leads to the CIR/CF choice dialog,
     * and a ConfigPacket reply opens the CIR/CF page directly.
     */
    private void openCirCf() {

        TaggedCodec request;
        request = BleCommendUtil.getInstance().isPumpModelDanaI() ? new HistoryPacket() : new ConfigPacket();
        // The callback is registered before the request is sent so that onResponse sees the reply.
        // The matching branch in onResponse removes it again.
        PumpManager.getInstance(context).addConnectionCallback(commandListener);
        PumpManager.getInstance(context).sendCommand(request);
    }

    /**
     * This is the first of two chained requests. The ProfilePacket reply triggers a SettingsPacket
     * request, and only that second reply opens the bolus rate page.
     */
    private void openBolusRate() {
        ProfilePacket request = new ProfilePacket();
        PumpManager.getInstance(context).addConnectionCallback(commandListener);
        PumpManager.getInstance(context).sendCommand(request);
    }
    private void saveSettings() {
        sendSettings();
    }

    /**
     * Handles results from both dialogs this page opens, telling them apart by popup id. Only the
     * result codes 1 and -1 lead to any action, and a null or empty id is ignored.
     */
    private void onPopupResult(String id, PopupIdProvider idProvider) {
        if(id != null) {
            if(!id.equals("")) {
                if(id.equals("SaveConfirm")) {
                    if(idProvider instanceof ThreeButtonDialog.ThreeButtonResult) {
                        ThreeButtonDialog.ThreeButtonResult result = (ThreeButtonDialog.ThreeButtonResult)idProvider;
                        if(result.getResult() == 1) {
                            // The message has no timeout, so it stays shown while the DataPacket
                            // is sent. It is closed by hideMessage when the DataPacket reply
                            // arrives.
                            activity.showMessageNoTimeout(context.getString(R.string.str_332), () -> {
                                saveSettings();
                            });
                        } else if(result.getResult() == -1) {
                            // When the dialog came from the check button (confirmSave false),
                            // declining returns here and the page stays open with the edits. The
                            // exitPending check also prevents a second removal loop.
                            if(this.confirmSave && !this.exitPending) {
                                this.exitPending = true;
                                this.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(!BolusSettingPage.this.pageHost.removeVisibleView()) {
                                            BolusSettingPage.this.postDelayed(this, 100);
                                        }
                                    }
                                });
                            } else {
                                return;
                            }
                        }
                    }
                    return;
                }

                if(id.equals("CIR/CF")) {
                    if(idProvider instanceof ThreeButtonDialog.ThreeButtonResult) {
                        ThreeButtonDialog.ThreeButtonResult result2 = (ThreeButtonDialog.ThreeButtonResult)idProvider;
                        if(result2.getResult() == 1 || result2.getResult() == -1) {
                            // The flag passed to the CIR/CF page is true only for result 1. Result
                            // -1 opens the same page with false.
                            CircfSettingView.CircfSettingState args =
                                    new CircfSettingView.CircfSettingState(historyPacket, result2.getResult() == 1);
                            this.pageHost.showScreenWithData(AppResources.Screen.v_Setting_BolusCirCf_for_i,
                                    args,
                                    null,
                                    BaseScreen.Direction.IN_LEFT,
                                    null);
                        }
                    }
                    return;
                }
            }
        }
    }
    /**
     * Packs the current widget values in the same order that hasChanges reads them. For example,
     * items 1 and 4 switched on give the mask 1 | 8 = 9.
     */
    private void sendSettings() {
        int calculatorMode = 1;
        // This uses the same index-to-mode mapping as hasChanges: index 1 sends mode 2 and index 2
        // sends mode 1.
        switch(calcSelector.getSelectItemIndex()) {
            case 0:
                calculatorMode = 0;
                break;
            case 1:
                calculatorMode = 2;
                break;
            case 2:
                calculatorMode = 1;
        }

        int missedBoluesSetting = (missedBolus1.isSwitchOn() ? 1 : 0)
                | (missedBolus2.isSwitchOn() ? 2 : 0)
                | (missedBolus3.isSwitchOn() ? 4 : 0)
                | (missedBolus4.isSwitchOn() ? 8 : 0);
        // The arguments follow StatusPacket Field2 to Field20, as compared in hasChanges: flag,
        // mode, mask, then hour and minute pairs for the four windows.
        DataPacket packet = new DataPacket(
                extendedBolusSwitch.isChecked() ? 1 : 0,
                calculatorMode,
                missedBoluesSetting,
                missedBolus1.getStartTimeHour(),
                missedBolus1.getStartTimeMin(),
                missedBolus1.getEndTimeHour(),
                missedBolus1.getEndTimeMin(),
                missedBolus2.getStartTimeHour(),
                missedBolus2.getStartTimeMin(),
                missedBolus2.getEndTimeHour(),
                missedBolus2.getEndTimeMin(),
                missedBolus3.getStartTimeHour(),
                missedBolus3.getStartTimeMin(),
                missedBolus3.getEndTimeHour(),
                missedBolus3.getEndTimeMin(),
                missedBolus4.getStartTimeHour(),
                missedBolus4.getStartTimeMin(),
                missedBolus4.getEndTimeHour(),
                missedBolus4.getEndTimeMin()
        );
        // Stored before sending so that the DataPacket branch of onResponse can copy these values
        // once the pump accepts them.
        sentSettings = packet;
        PumpManager.getInstance(context).addConnectionCallback(commandListener);
        PumpManager.getInstance(context).sendCommand(packet);
    }

    /**
     * Called after every edit. It shows the check button with a 300 ms fade from alpha 0 to 1
     * while there are changes, and hides it otherwise.
     */
    private void updateSaveButton() {
        if(hasChanges()) {
            this.setTitleRightBtnVisible(View.VISIBLE);
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.play(AnimatorUtils.alphaAnimator(this.getTitleRightBtn(), 300, 0, 1));
        } else {
            this.setTitleRightBtnVisible(View.INVISIBLE);
        }
    }

    /**
     * The new times are ignored, because hasChanges reads all four items directly.
     */
    @Override
    public void onTimeChanged(int sH, int sM, int eH, int eM) {
        updateSaveButton();
    }

    /**
     * The title and index are ignored, and the save button state is recomputed from all widgets.
     */
    @Override
    public void onItemChanged(String title, int index) {
        updateSaveButton();
    }

    /**
     * The int popupId is not used. The routing key is read from the data's getPopupId2, and data
     * of any other type is dropped.
     */
    private PopupView.PopupActionListener popupListener = new PopupView.PopupActionListener() {
        @Override
        public void onPopupAction(int popupId, Object data) {
            if(data instanceof PopupIdProvider) {
                PopupIdProvider popupData = (PopupIdProvider)data;
                onPopupResult(popupData.getPopupId2(), popupData);
            }
        }
    };
    private PumpManager.ConnectionCallback commandListener = new PumpManager.ConnectionCallback() {
        // Connection changes do not affect this page. Only replies in onResponse matter.
        @Override
        public void onConnectionChanged(boolean connected, boolean connecting, boolean disconnected, boolean scanning,
                boolean bonded, BluetoothDevice device, boolean ready, boolean encrypted) {

        }

        @Override
        public void onResponse(TaggedCodec response) {

            // The reply is handled inside View.post, so the widget and navigator calls below run
            // on the UI thread.
            BolusSettingPage.this.post(new Runnable() {
                private void openCirCfPage(ConfigPacket config) {
                    BolusCfSettingView.ProfileHolder args = new BolusCfSettingView.ProfileHolder(config);
                    BolusSettingPage.this.pageHost.showScreenWithData(AppResources.Screen.v_Setting_BolusCirCf,
                            args,
                            null,
                            BaseScreen.Direction.IN_LEFT,
                            null);
                }

                // Opens the dialog whose result comes back to onPopupResult under the id "CIR/CF".
                // historyPacket has already been stored at that point.
                private void promptCirCf() {
                    ThreeButtonDialog.show(activity,
                            pageHost,
                            "CIR/CF",
                            popupListener,
                            context.getString(R.string.str_905),
                            context.getString(R.string.str_035_1),
                            context.getString(R.string.str_036_1),
                            true);
                }

                // Reads both fields, which the SettingsPacket branch ensures were set by the
                // earlier replies.
                private void openBolusRatePage() {
                    BolusRateSettingView.BolusRateData args =
                            new BolusRateSettingView.BolusRateData(profilePacket, settingsPacket);
                    BolusSettingPage.this.pageHost.showScreenWithData(AppResources.Screen.v_Setting_BolusRate,
                            args,
                            null,
                            BaseScreen.Direction.IN_LEFT,
                            null);
                }

                @Override
                public void run() {
                    // A null reply, or one not parsed from bytes, is ignored. In that case the
                    // callback stays registered.
                    if (response != null && response.isFromBytes()) {
                        if (response instanceof DataPacket) {
                            PumpManager.getInstance(BolusSettingPage.this.context)
                                    .removeConnectionCallback(BolusSettingPage.this.commandListener);
                            DataPacket packet = (DataPacket) response;

                            // Closes the no-timeout message shown before saving and then runs the
                            // result handling.
                            activity.hideMessage(new BaseActivity.ActivityAction() {
                                @Override
                                public void run() {
                                    // On result code 0, only the missed-bolus flags and times of the
                                    // sent settings (the reply carries only its result code) are
                                    // copied into the static StatusPacket fields, and then the
                                    // page leaves. Any other code keeps the page open with the
                                    // user's edits.
                                    if (packet.getField2() == 0) {
                                        StatusPacket.lastField4 = sentSettings.getPackedValue3();
                                        StatusPacket.lastField5 = sentSettings.getPackedValue4();
                                        StatusPacket.lastField6 = sentSettings.getPackedValue5();
                                        StatusPacket.lastField7 = sentSettings.getPackedValue6();
                                        StatusPacket.lastField8 = sentSettings.getPackedValue7();
                                        StatusPacket.lastField9 = sentSettings.getPackedValue8();
                                        StatusPacket.lastField10 = sentSettings.getPackedValue9();
                                        StatusPacket.lastField11 = sentSettings.getPackedValue10();
                                        StatusPacket.lastField12 = sentSettings.getPackedValue11();
                                        StatusPacket.lastField13 = sentSettings.getPackedValue12();
                                        StatusPacket.lastField14 = sentSettings.getPackedValue13();
                                        StatusPacket.lastField15 = sentSettings.getPackedValue14();
                                        StatusPacket.lastField16 = sentSettings.getPackedValue15();
                                        StatusPacket.lastField17 = sentSettings.getPackedValue16();
                                        StatusPacket.lastField18 = sentSettings.getPackedValue17();
                                        StatusPacket.lastField19 = sentSettings.getPackedValue18();
                                        StatusPacket.lastField20 = sentSettings.getPackedValue19();
                                        // The same guarded removal loop as in saveOrExit, so a
                                        // back press during the save cannot start a second loop.
                                        if (!BolusSettingPage.this.exitPending) {
                                            BolusSettingPage.this.exitPending = true;
                                            BolusSettingPage.this.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (!pageHost.removeVisibleView()) {
                                                        BolusSettingPage.this.postDelayed(this, 100L);
                                                    }

                                                }
                                            });
                                        }
                                    }

                                }
                            });
                        } else if (response instanceof ConfigPacket) {
                            PumpManager.getInstance(BolusSettingPage.this.context)
                                    .removeConnectionCallback(BolusSettingPage.this.commandListener);
                            ConfigPacket config = (ConfigPacket) response;
                            // Closes the "reading" message from onClick before opening the CIR/CF
                            // page with the received config.
                            activity.hideMessage(() -> openCirCfPage(config));

                        } else if (response instanceof HistoryPacket) {
                            PumpManager.getInstance(BolusSettingPage.this.context)
                                    .removeConnectionCallback(BolusSettingPage.this.commandListener);
                            // Must be stored before the dialog is shown, because the dialog result
                            // handler reads this field.
                            historyPacket = (HistoryPacket) response;
                            activity.hideMessage(() -> promptCirCf());

                        } else {
                            if (response instanceof ProfilePacket) {
                                // the bolus rate page also needs the settings packet, request it next
                                profilePacket
                                        = (ProfilePacket) response;
                                // The callback is deliberately left registered here so that the
                                // SettingsPacket reply also reaches onResponse.
                                SettingsPacket settings = new SettingsPacket();
                                PumpManager.getInstance(BolusSettingPage.this.context)
                                        .sendCommand(settings);
                                return;
                            }

                            if (response instanceof SettingsPacket) {
                                PumpManager.getInstance(BolusSettingPage.this.context)
                                        .removeConnectionCallback(BolusSettingPage.this.commandListener);
                                BolusSettingPage.this.settingsPacket = (SettingsPacket) response;
                                // The page opens only when the profile reply arrived first in this
                                // round, since onClick cleared both fields before the request.
                                if (profilePacket == null) {
                                    return;
                                }
                                activity.hideMessage(() -> openBolusRatePage());
                            }
                        }

                    }
                }
            });
        }
    };

    @Override
    public void handleClick(View v) {
        // Tapping one item acts on every other item whose bottom part is showing and leaves the
        // tapped item untouched. The calculator selector is handled with refreshBottomLayout and
        // the missed-bolus items with collapseSection.
        switch(v.getId()) {
            // Each case below checks getBottomShow first, so only sections that are currently
            // showing are changed.
            case R.id.cw_bolus_calculator:
                if(this.missedBolus1.getBottomShow()) {
                    this.missedBolus1.collapseSection(true);
                }

                if(this.missedBolus2.getBottomShow()) {
                    this.missedBolus2.collapseSection(true);
                }

                if(this.missedBolus3.getBottomShow()) {
                    this.missedBolus3.collapseSection(true);
                }

                if(this.missedBolus4.getBottomShow()) {
                    this.missedBolus4.collapseSection(true);
                }
                break;
            case R.id.cw_missed_bolus_1:
                if(this.calcSelector.getBottomShow()) {
                    this.calcSelector.refreshBottomLayout(true);
                }

                if(this.missedBolus2.getBottomShow()) {
                    this.missedBolus2.collapseSection(true);
                }

                if(this.missedBolus3.getBottomShow()) {
                    this.missedBolus3.collapseSection(true);
                }

                if(this.missedBolus4.getBottomShow()) {
                    this.missedBolus4.collapseSection(true);
                }
                break;
            case R.id.cw_missed_bolus_2:
                if(this.calcSelector.getBottomShow()) {
                    this.calcSelector.refreshBottomLayout(true);
                }

                if(this.missedBolus1.getBottomShow()) {
                    this.missedBolus1.collapseSection(true);
                }

                if(this.missedBolus3.getBottomShow()) {
                    this.missedBolus3.collapseSection(true);
                }

                if(this.missedBolus4.getBottomShow()) {
                    this.missedBolus4.collapseSection(true);
                }
                break;
            case R.id.cw_missed_bolus_3:
                if(this.calcSelector.getBottomShow()) {
                    this.calcSelector.refreshBottomLayout(true);
                }

                if(this.missedBolus1.getBottomShow()) {
                    this.missedBolus1.collapseSection(true);
                }

                if(this.missedBolus2.getBottomShow()) {
                    this.missedBolus2.collapseSection(true);
                }

                if(this.missedBolus4.getBottomShow()) {
                    this.missedBolus4.collapseSection(true);
                }
                break;
            case R.id.cw_missed_bolus_4:
                if(this.calcSelector.getBottomShow()) {
                    this.calcSelector.refreshBottomLayout(true);
                }

                if(this.missedBolus1.getBottomShow()) {
                    this.missedBolus1.collapseSection(true);
                }

                if(this.missedBolus2.getBottomShow()) {
                    this.missedBolus2.collapseSection(true);
                }

                if(this.missedBolus3.getBottomShow()) {
                    this.missedBolus3.collapseSection(true);
                }
        }

    }

    /**
     * The switch state is read again inside hasChanges, so the parameter is not needed.
     */
    @Override
    public void onSwitchChanged(boolean isOn) {
        updateSaveButton();
    }

    /**
     * Runs each time the page is shown. It reloads the state from the page data and resets
     * exitPending so that a new exit can start. With no valid state, saveOrExit finds no changes
     * and removes the page at once.
     */
    @Override
    public void onShow() {
        this.state = null;
        if(this.data != null && this.data instanceof BolusSettingPage.PageState) {
            this.state = (BolusSettingPage.PageState)this.data;
        }

        this.applyTheme();
        this.exitPending = false;
        if(this.state == null) {
            this.saveOrExit();
        } else {
            if(BleCommendUtil.getInstance().isPumpModelDanaI()) {
                extendedBolusSwitch.setTitle(context.getString(R.string.str_288_1));
            }
            // The values are set before the listeners are attached. Attaching listeners last keeps
            // loading separate from user edits.
            this.extendedBolusSwitch.setCheckedState(state.settings.getField2() != 0, false);
            this.extendedBolusSwitch.setOnValueChangedListener(switchListener);

            // This is the inverse of the mapping in hasChanges. Mode 1 selects index 2, and any
            // mode other than 0 or 1 selects index 1. For example, Field3 = 1 gives index 2, and
            // Field3 = 7 gives index 1.
            switch(state.settings.getField3()) {
                case 0:
                    calcSelector.setSelectItemIndex(0);
                    break;
                case 1:
                    calcSelector.setSelectItemIndex(2);
                    break;
                default:
                    calcSelector.setSelectItemIndex(1);
                    break;
            }
            calcSelector.setOnListitemChangeListener(this);
            calcSelector.refreshBottomLayout(false);

            // Each item reads its own bit of the Field4 mask. Field4 = 10 (bits 2 and 8) turns on
            // items 2 and 4 only.
            missedBolus1.initSwitch((state.settings.getField4() & 1) == 1);
            missedBolus1.updateStartTime(state.settings.getField5(), state.settings.getField6());
            missedBolus1.updateEndTime(state.settings.getField7(), state.settings.getField8());
            missedBolus1.setOnTimeAndSwitchChangeListener(this);

            missedBolus2.initSwitch((state.settings.getField4() & 2) == 2);
            missedBolus2.updateStartTime(state.settings.getField9(), state.settings.getField10());
            missedBolus2.updateEndTime(state.settings.getField11(), state.settings.getField12());
            missedBolus2.setOnTimeAndSwitchChangeListener(this);
            missedBolus2.collapseSection(false);

            missedBolus3.initSwitch((state.settings.getField4() & 4) == 4);
            missedBolus3.updateStartTime(state.settings.getField13(), state.settings.getField14());
            missedBolus3.updateEndTime(state.settings.getField15(), state.settings.getField16());
            missedBolus3.setOnTimeAndSwitchChangeListener(this);
            missedBolus3.collapseSection(false);

            missedBolus4.initSwitch((state.settings.getField4() & 8) == 8);
            missedBolus4.updateStartTime(state.settings.getField17(), state.settings.getField18());
            missedBolus4.updateEndTime(state.settings.getField19(), state.settings.getField20());
            missedBolus4.setOnTimeAndSwitchChangeListener(this);
            missedBolus4.collapseSection(false);
        }
    }

    /**
     * Returns true so the back press is treated as handled here. Leaving happens through
     * saveOrExit.
     */
    @Override
    public boolean onBackPressed() {
        saveOrExit();
        return true;
    }

    /**
     * Opening a sub-page shows a no-timeout message, and the request is sent from its callback.
     * The message is closed when the matching reply arrives in onResponse.
     */
    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.cw_bolus_rate:
                // Cleared so that the bolus rate page opens only with a profile and settings pair
                // from this request round.
                profilePacket = null;
                settingsPacket = null;
                activity.showMessageNoTimeout(context.getString(R.string.str_329,
                        context.getString(R.string.str_049)), () -> openBolusRate());
                break;
            case R.id.cw_cir_cf:
                activity.showMessageNoTimeout(context.getString(R.string.str_329,
                        context.getString(R.string.str_047)), () -> openCirCf());
                break;
            case R.id.img_titlebase_left:
                saveOrExit();
                break;
            case R.id.img_titlebase_right:
                // From the check button, a declining answer keeps the page open. Only confirming
                // sends the settings.
                confirmSave = false;
                ThreeButtonDialog.showSimple(activity, pageHost, "SaveConfirm", popupListener,
                        context.getString(R.string.str_173),
                        confirmSave);
                break;
        }
    }

    /**
     * Reads the saved theme name, defaulting to "Blue", and re-colours the six widgets with the
     * theme's main colour when it differs from themeName.
     */
    @Override
    public void applyTheme() {
        super.applyTheme();
        String themeNameInPref = PrefsHelper.getInstance(context)
                .getStringWithDefault("PREF_KEY_THEME_NAME", "Blue");
        if(themeName == null || !themeName.equals(themeNameInPref)) {
            // Color.parseColor throws IllegalArgumentException for strings it cannot parse, so
            // mainColor must be in a format it accepts.
            int theme = Color.parseColor(ThemeColors.getInstance(context).mainColor);
            this.extendedBolusSwitch.setTheme(theme);
            this.calcSelector.setTheme(theme);
            this.missedBolus1.setTheme(theme);
            this.missedBolus2.setTheme(theme);
            this.missedBolus3.setTheme(theme);
            this.missedBolus4.setTheme(theme);
        }
    }

    /**
     * The page data that onShow expects. It wraps the StatusPacket whose values are loaded into
     * the widgets and later compared in hasChanges.
     */
    public static class PageState {
        private StatusPacket settings;

        public PageState(StatusPacket settings) {
            this.settings = settings;
        }
    }
}
