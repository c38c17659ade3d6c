/*
 * Edits four pairs of CIR and CF values of a profile with eight sliders and sends them through
 * PumpManager as a ConfigPacket2 command. onShow takes a ProfileHolder from the screen's data,
 * sets the CF slider range from the profile's unit field, and seeds every slider from the profile.
 * After that, moving any slider shows or hides the title bar check button through hasChanges.
 * Back, or the left button, closes the screen at once when nothing changed; otherwise a
 * "SaveConfirm" dialog chooses between sending and leaving. A ConfigPacket2 reply with value 0
 * closes the screen, and every close path shares the savePending flag and a retry loop on
 * host.removeVisibleView.
 */
package app.settings;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.bluetooth.BluetoothDevice;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;

import com.lormenix.anydana.BaseActivity;
import com.lormenix.anydana.PopupView;
import com.lormenix.anydana.chain.R;
import com.lormenix.anydana.popup.PopupIdProvider;
import com.lormenix.anydana.widget.SettingItemSlider;
import com.lormenix.danar.util.PumpManager;

import app.bluetooth.packet.ConfigPacket;
import app.bluetooth.packet.ConfigPacket2;
import codec.tags.TaggedCodec;
import app.screen.ScreenNavigator;
import app.screen.TitleBarScreen;
import app.theme.ThemeColors;
import popup.ThreeButtonDialog;
import util.AnimatorUtils;
import util.PrefsHelper;

/**
 * Screen for the CIR and CF sliders. It listens to its own root and title bar buttons and gets
 * dialog results through popupListener.
 */
public class BolusCfSettingView extends TitleBarScreen implements View.OnClickListener {

    /**
     * Set again on each onShow, and null when the screen data is not a ProfileHolder. hasChanges,
     * sendConfig and onShow read its profile without a null check.
     */
    private ProfileHolder profileHolder = null;
    /**
     * Navigator that removes this screen. A false result from removeVisibleView makes each close
     * loop try again 100 ms later.
     */
    private ScreenNavigator host;

    private SettingItemSlider morningCir;
    private SettingItemSlider morningCf;

    private SettingItemSlider afternoonCir;
    private SettingItemSlider afternoonCf;

    private SettingItemSlider eveningCir;
    private SettingItemSlider eveningCf;

    private SettingItemSlider nightCir;
    private SettingItemSlider nightCf;

    /**
     * Compared with the stored theme name in applyTheme. While it is null, every call recolors the
     * sliders.
     */
    private String themeName = null;
    /**
     * True when the dialog was opened by back or the left button, false when it was opened by the
     * check button. Only when it is true does a -1 dialog result close the screen.
     */
    private boolean saveOnBack = true;
    /**
     * Shared by the three close paths so that only one removal loop runs per show.
     */
    private boolean savePending = false;

    public BolusCfSettingView(BaseActivity activity, ScreenNavigator nav) {
        super(activity);
        host = nav;

        View vi = inflate(activity, R.layout.layout_setting_bolus_circf, null);
        addView(vi, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        View root = vi.findViewById(R.id.lay_rootview);
        // The root takes clicks with sound off so taps on empty space go no further. Its id
        // matches neither branch in onClick, so those taps do nothing.
        root.setSoundEffectsEnabled(false);
        root.setOnClickListener(this);

        setTitle(R.string.str_047);
        setTitleLeftBtnImage(R.drawable.btn_back);
        setTitleRightBtnImage(R.drawable.icon_ck);
        // Hidden at first. updateSaveButton shows it only while some slider differs from the
        // profile.
        setTitleRightBtnVisible(View.INVISIBLE);
        setOnTitleLeftBtnClick(this);
        setOnTitleRightBtnClick(this);

        morningCir  = (SettingItemSlider) root.findViewById(R.id.morning_cir);
        morningCf   = (SettingItemSlider) root.findViewById(R.id.morning_cf);
        afternoonCir  = (SettingItemSlider) root.findViewById(R.id.afternoon_cir);
        afternoonCf = (SettingItemSlider) root.findViewById(R.id.afternoon_cf);
        eveningCir  = (SettingItemSlider) root.findViewById(R.id.evening_cir);
        eveningCf   = (SettingItemSlider) root.findViewById(R.id.evening_cf);
        nightCir  = (SettingItemSlider) root.findViewById(R.id.night_cir);
        nightCf = (SettingItemSlider) root.findViewById(R.id.night_cf);
    }

    @Override
    public boolean onBackPressed() {
        // Back takes the same path as the left title button.
        confirmSave();
        return true;
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.img_titlebase_left) {
            confirmSave();
        } else if (v.getId() == R.id.img_titlebase_right) {
            // Cleared before showing the dialog, so a -1 result from this path leaves the screen
            // open instead of closing it.
            saveOnBack = false;
            ThreeButtonDialog.showSimple(activity, host, "SaveConfirm", popupListener,
                    context.getString(R.string.str_173), saveOnBack);
        }
    }

    /**
     * Either asks whether to save, when any slider differs from the profile, or closes the screen
     * at once. Either way it marks the request as coming from back.
     */
    private void confirmSave() {
        saveOnBack = true;
        if (hasChanges()) {

            ThreeButtonDialog.showSimple(activity, host, "SaveConfirm", popupListener,
                    context.getString(R.string.str_173), saveOnBack);
        } else if (!savePending) {

            // savePending stops back presses, dialog results and a pump reply from each starting
            // their own removal loop. onShow clears it.
            savePending = true;
            // The removal is queued on the view rather than run inside the current click or dialog
            // callback.
            post(new Runnable() {
                @Override
                public void run() {

                    // retry until the navigator has removed this screen
                    if (!host.removeVisibleView()) {
                        // The same Runnable posts itself again, so the loop ends only when
                        // removeVisibleView returns true.
                        postDelayed(this, 100);
                    }
                }
            });
        }
    }

    private boolean hasChanges() {
        // Each slider pairs with one profile field: CIR with 4, 8, 12 and 16, CF with 18, 22, 26
        // and 30. onShow seeds the sliders from these same fields, so this stays false until the
        // user moves one.
        return (profileHolder.profile.getField4() != morningCir.getValue()
                || profileHolder.profile.getField18() != morningCf.getValue()
                || profileHolder.profile.getField8() != afternoonCir.getValue()
                || profileHolder.profile.getField22() != afternoonCf.getValue()
                || profileHolder.profile.getField12() != eveningCir.getValue()
                || profileHolder.profile.getField26() != eveningCf.getValue()
                || profileHolder.profile.getField16() != nightCir.getValue()
                || profileHolder.profile.getField30() != nightCf.getValue());
    }

    /**
     * Passed to each ThreeButtonDialog.showSimple call. It forwards every result to onPopupResult.
     */
    private final PopupView.PopupActionListener popupListener = (id, values) -> {
        onPopupResult(id, values);
    };

    private void onPopupResult(int resultId, Object values) {
        // Results that carry no PopupIdProvider are dropped, so they close nothing and send
        // nothing.
        if (values instanceof PopupIdProvider) {
            PopupIdProvider val = (PopupIdProvider) values;
            handlePopupResult(resultId, val.getPopupId2(), val);
        }
    }

    private void handlePopupResult(int resultId, String id, PopupIdProvider values) {
        // Null or empty popup ids are ignored. Only "SaveConfirm" is acted on here.
        if (id != null && !id.equals("")) {

            if (id.equals("SaveConfirm")) {

                if (values instanceof ThreeButtonDialog.ThreeButtonResult) {
                    ThreeButtonDialog.ThreeButtonResult res = (ThreeButtonDialog.ThreeButtonResult) values;
                    // 1 sends the sliders. -1 closes the screen only on the back path. Any other
                    // result, including -1 from the check button, leaves the screen and sliders as
                    // they are.
                    if (res.getResult() == 1) {
                        confirmSend();
                    } else if (res.getResult() == -1 && saveOnBack) {

                        if (!savePending) {
                            savePending = true;
                            post(new Runnable() {
                                @Override
                                public void run() {

                                    if (!host.removeVisibleView()) {
                                        postDelayed(this, 100);
                                    }
                                }
                            });
                        }
                    }
                }
            }
        }
    }

    /**
     * Carries the profile this screen edits. onShow accepts it only through data of this type.
     */
    public static class ProfileHolder {
        /**
         * Source of the values that hasChanges compares and that sendConfig copies for the fields
         * it does not edit.
         */
        private ConfigPacket profile;

        public ProfileHolder(ConfigPacket profile) {
            this.profile = profile;
        }
    }

    /**
     * Held in a field so sendConfig can register this same instance and onResponse can remove it
     * once the matching reply arrives. The connection change method ignores its arguments.
     */
    private PumpManager.ConnectionCallback commandCallback = new PumpManager.ConnectionCallback() {
        @Override
        public void onConnectionChanged(boolean connectedEncr, boolean isSim, boolean connected, boolean connecting, boolean connectFail, BluetoothDevice device, boolean cake, boolean bound) {

        }

        @Override
        public void onResponse(TaggedCodec codec) {
            // The reply is handled on the view's queue, so savePending and the sliders are touched
            // there.
            post(new Runnable() {
                @Override
                public void run() {
                    // Only a ConfigPacket2 decoded from bytes counts as the reply. Any other
                    // response leaves the callback registered and the message shown.
                    if (codec != null && codec.isFromBytes() && codec instanceof ConfigPacket2) {
                        PumpManager.getInstance(context).removeConnectionCallback(commandCallback);
                        // Value 0 hides the message and then closes the screen. Any other value
                        // only hides the message, so the user stays on the screen with the edited
                        // sliders and can send again.
                        if (((ConfigPacket2) codec).getValue() == 0) {

                            // Closing is queued on the activity and runs from the hide action, not
                            // directly from this response.
                            activity.hideMessage(new BaseActivity.ActivityAction() {
                                @Override
                                public void run() {
                                    // Skipped when a close loop is already running, so a reply
                                    // after a back press adds no second loop.
                                    if (!savePending) {

                                        savePending = true;
                                        post(new Runnable() {
                                            @Override
                                            public void run() {

                                                if (!host.removeVisibleView()) {
                                                    postDelayed(this, 100);
                                                }
                                            }
                                        });
                                    }
                                }
                            });
                        } else {
                            activity.hideMessage(null);
                        }
                    }
                }
            });
        }
    };

    /**
     * Builds a 14-value packet that alternates edited and unchanged values. The order is
     * morningCir, field 6, afternoonCir, field 10, eveningCir, field 14, nightCir, then morningCf,
     * field 20, afternoonCf, field 24, eveningCf, field 28, nightCf. Fields 6, 10, 14, 20, 24 and
     * 28 therefore go back exactly as the profile held them.
     */
    private void sendConfig() {
        ConfigPacket2 cp = new ConfigPacket2(
                morningCir.getValue(),
                profileHolder.profile.getField6(),
                afternoonCir.getValue(),
                profileHolder.profile.getField10(),
                eveningCir.getValue(),
                profileHolder.profile.getField14(),
                nightCir.getValue(),
                morningCf.getValue(),
                profileHolder.profile.getField20(),
                afternoonCf.getValue(),
                profileHolder.profile.getField24(),
                eveningCf.getValue(),
                profileHolder.profile.getField28(),
                nightCf.getValue()
                );
        // The callback is registered before the command goes out, so a reply cannot arrive before
        // anything is listening.
        PumpManager.getInstance(context).addConnectionCallback(commandCallback);
        PumpManager.getInstance(context).sendCommand(cp);
    }

    private void confirmSend() {
        // Shows a message with no timeout and hands it sendConfig as its action. The message stays
        // until onResponse hides it.
        activity.showMessageNoTimeout(context.getString(R.string.str_332), this::sendConfig);
    }

    /**
     * Set on all eight sliders in onShow. A value change rechecks the check button, and a click
     * keeps at most one slider expanded.
     */
    private SettingItemSlider.OnSettingSliderListener sliderListener = new SettingItemSlider.OnSettingSliderListener() {
        @Override
        public void onValueChanged(int newValue, int oldValue) {
            updateSaveButton();
        }

        // collapse every other slider when one is clicked
        @Override
        public void handleClick(View v) {
            // Each case checks getbottomShow before calling collapseSlider(true), so only sliders
            // that are open are collapsed. The clicked slider itself is left alone.
            switch(v.getId()){
                case R.id.morning_cir :     if(morningCf.getbottomShow()){       morningCf.collapseSlider(true); }
                                            if(afternoonCir.getbottomShow()){    afternoonCir.collapseSlider(true); }
                                            if(afternoonCf.getbottomShow()){    afternoonCf.collapseSlider(true); }
                                            if(eveningCir.getbottomShow()){        eveningCir.collapseSlider(true); }
                                            if(eveningCf.getbottomShow()){       eveningCf.collapseSlider(true); }
                                            if(nightCir.getbottomShow()){         nightCir.collapseSlider(true); }
                                            if(nightCf.getbottomShow()){        nightCf.collapseSlider(true); }
                break;
                case R.id.morning_cf :      if(morningCir.getbottomShow()){       morningCir.collapseSlider(true); }
                                            if(afternoonCir.getbottomShow()){    afternoonCir.collapseSlider(true); }
                                            if(afternoonCf.getbottomShow()){    afternoonCf.collapseSlider(true); }
                                            if(eveningCir.getbottomShow()){        eveningCir.collapseSlider(true); }
                                            if(eveningCf.getbottomShow()){       eveningCf.collapseSlider(true); }
                                            if(nightCir.getbottomShow()){         nightCir.collapseSlider(true); }
                                            if(nightCf.getbottomShow()){        nightCf.collapseSlider(true); }
                break;
                case R.id.afternoon_cir :   if(morningCir.getbottomShow()){       morningCir.collapseSlider(true); }
                                            if(morningCf.getbottomShow()){      morningCf.collapseSlider(true); }
                                            if(afternoonCf.getbottomShow()){    afternoonCf.collapseSlider(true); }
                                            if(eveningCir.getbottomShow()){        eveningCir.collapseSlider(true); }
                                            if(eveningCf.getbottomShow()){       eveningCf.collapseSlider(true); }
                                            if(nightCir.getbottomShow()){         nightCir.collapseSlider(true); }
                                            if(nightCf.getbottomShow()){        nightCf.collapseSlider(true); }
                break;
                case R.id.afternoon_cf :    if(morningCir.getbottomShow()){       morningCir.collapseSlider(true); }
                                            if(morningCf.getbottomShow()){      morningCf.collapseSlider(true); }
                                            if(afternoonCir.getbottomShow()){   afternoonCir.collapseSlider(true); }
                                            if(eveningCir.getbottomShow()){        eveningCir.collapseSlider(true); }
                                            if(eveningCf.getbottomShow()){       eveningCf.collapseSlider(true); }
                                            if(nightCir.getbottomShow()){         nightCir.collapseSlider(true); }
                                            if(nightCf.getbottomShow()){        nightCf.collapseSlider(true); }
                break;
                case R.id.evening_cir :     if(morningCir.getbottomShow()){       morningCir.collapseSlider(true); }
                                            if(morningCf.getbottomShow()){      morningCf.collapseSlider(true); }
                                            if(afternoonCir.getbottomShow()){   afternoonCir.collapseSlider(true); }
                                            if(afternoonCf.getbottomShow()){    afternoonCf.collapseSlider(true); }
                                            if(eveningCf.getbottomShow()){       eveningCf.collapseSlider(true); }
                                            if(nightCir.getbottomShow()){         nightCir.collapseSlider(true); }
                                            if(nightCf.getbottomShow()){        nightCf.collapseSlider(true); }
                break;
                case R.id.evening_cf :      if(morningCir.getbottomShow()){       morningCir.collapseSlider(true); }
                                            if(morningCf.getbottomShow()){      morningCf.collapseSlider(true); }
                                            if(afternoonCir.getbottomShow()){   afternoonCir.collapseSlider(true); }
                                            if(afternoonCf.getbottomShow()){    afternoonCf.collapseSlider(true); }
                                            if(eveningCir.getbottomShow()){        eveningCir.collapseSlider(true); }
                                            if(nightCir.getbottomShow()){         nightCir.collapseSlider(true); }
                                            if(nightCf.getbottomShow()){        nightCf.collapseSlider(true); }
                break;
                case R.id.night_cir :       if(morningCir.getbottomShow()){       morningCir.collapseSlider(true); }
                                            if(morningCf.getbottomShow()){      morningCf.collapseSlider(true); }
                                            if(afternoonCir.getbottomShow()){   afternoonCir.collapseSlider(true); }
                                            if(afternoonCf.getbottomShow()){    afternoonCf.collapseSlider(true); }
                                            if(eveningCir.getbottomShow()){        eveningCir.collapseSlider(true); }
                                            if(eveningCf.getbottomShow()){       eveningCf.collapseSlider(true); }
                                            if(nightCf.getbottomShow()){        nightCf.collapseSlider(true); }
                break;
                case R.id.night_cf :        if(morningCir.getbottomShow()){       morningCir.collapseSlider(true); }
                                            if(morningCf.getbottomShow()){      morningCf.collapseSlider(true); }
                                            if(afternoonCir.getbottomShow()){   afternoonCir.collapseSlider(true); }
                                            if(afternoonCf.getbottomShow()){    afternoonCf.collapseSlider(true); }
                                            if(eveningCir.getbottomShow()){        eveningCir.collapseSlider(true); }
                                            if(eveningCf.getbottomShow()){       eveningCf.collapseSlider(true); }
                                            if(nightCir.getbottomShow()){         nightCir.collapseSlider(true); }
                break;
            }
        }
    };

    private void updateSaveButton() {
        // Runs after every slider change, so the button reflects the latest comparison against the
        // profile.
        if (hasChanges()) {
            setTitleRightBtnVisible(View.VISIBLE);
            AnimatorSet set = new AnimatorSet();

            // Fades the check button from 0 to 1 with a duration argument of 300.
            Animator alpha = AnimatorUtils.alphaAnimator(getTitleRightBtn(), 300, 0f, 1f);
            set.play(alpha);
        } else {
            setTitleRightBtnVisible(View.INVISIBLE);
        }
    }

    @Override
    public void onShow() {
        // Cleared first, so data left over from an earlier show is never reused when the new data
        // is of another type.
        profileHolder = null;
        if (data != null && data instanceof ProfileHolder) {
            profileHolder = (ProfileHolder) data;
        }
        applyTheme();
        // Reset on every show, so a screen shown again can run a close loop once more.
        savePending = false;
        // Without a profile the screen tries to leave right away and skips all slider setup.
        if (profileHolder == null) {

            confirmSave();
            return;
        }
        int max = 450;
        int min = 1;
        double inc = 1.0;
        String format = "0";
        // A nonzero field 3 switches the CF sliders from 1 to 450 with step 1 and format "0" to 10
        // to 2500 with format "0.0" and formatInc 0.01. The CIR sliders keep whatever range they
        // already had.
        if (profileHolder.profile.getField3() != 0) {
            max = 2500;
            min = 10;
            inc = 1 / 100d;
            format = "0.0";
        }

        // only the correction factor sliders depend on the unit
        morningCf.setMax(max);
        morningCf.setMin(min);
        // The step is set to the minimum, so it is 1 in the first unit and 10 in the second.
        morningCf.setInc(min);
        morningCf.setFormatter(format);
        morningCf.setFormatInc(inc);
        afternoonCf.setMax(max);
        afternoonCf.setMin(min);
        afternoonCf.setInc(min);
        afternoonCf.setFormatter(format);
        afternoonCf.setFormatInc(inc);
        eveningCf.setMax(max);
        eveningCf.setMin(min);
        eveningCf.setInc(min);
        eveningCf.setFormatter(format);
        eveningCf.setFormatInc(inc);
        nightCf.setMax(max);
        nightCf.setMin(min);
        nightCf.setInc(min);
        nightCf.setFormatter(format);
        nightCf.setFormatInc(inc);
        // Each show calls collapseSlider(false) on every slider before values are seeded, unlike
        // the true passed in handleClick.
        morningCir.collapseSlider(false);
        morningCf.collapseSlider(false);
        afternoonCir.collapseSlider(false);
        afternoonCf.collapseSlider(false);
        eveningCir.collapseSlider(false);
        eveningCf.collapseSlider(false);
        nightCir.collapseSlider(false);
        nightCf.collapseSlider(false);

        // Ranges are set before the values. Each slider takes the same profile field that
        // hasChanges compares it with, so the check button stays hidden until a value moves.
        morningCir.setValue(profileHolder.profile.getField4());
        morningCf.setValue(profileHolder.profile.getField18());
        afternoonCir.setValue(profileHolder.profile.getField8());
        afternoonCf.setValue(profileHolder.profile.getField22());
        eveningCir.setValue(profileHolder.profile.getField12());
        eveningCf.setValue(profileHolder.profile.getField26());
        nightCir.setValue(profileHolder.profile.getField16());
        nightCf.setValue(profileHolder.profile.getField30());
        // The shared listener is attached on every show, after the values are seeded.
        morningCir.setOnSettingSliderListener(sliderListener);
        morningCf.setOnSettingSliderListener(sliderListener);
        afternoonCir.setOnSettingSliderListener(sliderListener);
        afternoonCf.setOnSettingSliderListener(sliderListener);
        eveningCir.setOnSettingSliderListener(sliderListener);
        eveningCf.setOnSettingSliderListener(sliderListener);
        nightCir.setOnSettingSliderListener(sliderListener);
        nightCf.setOnSettingSliderListener(sliderListener);
    }

    @Override
    public void applyTheme() {
        // The base theme is applied first. The sliders are recolored only when the stored name
        // differs from themeName.
        super.applyTheme();
        PrefsHelper prefs = PrefsHelper.getInstance(context);
        // Falls back to "Blue" when no theme name is stored.
        String name = prefs.getStringWithDefault("PREF_KEY_THEME_NAME", "Blue");
        if (themeName == null || !themeName.equals(name)) {
            ThemeColors cols = ThemeColors.getInstance(context);
            // Color.parseColor throws IllegalArgumentException for an unparsable mainColor, before
            // any slider is recolored.
            int color = Color.parseColor(cols.mainColor);
            morningCir.setTheme(color);
            morningCf.setTheme(color);
            afternoonCir.setTheme(color);
            afternoonCf.setTheme(color);
            eveningCir.setTheme(color);
            eveningCf.setTheme(color);
            nightCir.setTheme(color);
            nightCf.setTheme(color);
        }
    }
}
