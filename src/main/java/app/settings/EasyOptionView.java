/*
 * Shows the easy-mode options for a SettingsPacketA passed in as EasyOptionState: alarm type, mode
 * and glucose threshold are chosen through popups, and three switches cover the rest. onShow
 * records the alarm, mode and threshold as a baseline, fills the rows and registers pumpListener.
 * Popup results write straight into the packet, while the switches are read only when comparing or
 * saving. hasChanges decides whether back opens a "SaveConfirm" dialog or closes at once. Saving,
 * either from the dialog or from the exit button, shows a progress message and sends a
 * SixBytePacket, and a zero result in the pump's reply closes the screen. Popup choices and, while
 * voiceActive holds, switch changes are spoken through SpeechPlayer.
 */
package app.settings;

import android.bluetooth.BluetoothDevice;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.lormenix.anydana.BaseActivity;
import com.lormenix.anydana.PopupView;
import com.lormenix.anydana.chain.R;
import com.lormenix.anydana.widget.EasyOptionItemTitileSubtitleArw;
import com.lormenix.anydana.widget.EasyOptionItemTitleSwitch;
import com.lormenix.danar.util.PumpManager;

import easypopup.AlarmPopup;
import easypopup.GlucosePopup;
import easypopup.ModePopup;
import app.screen.ScreenNavigator;
import app.screen.TitleBarScreen;
import app.theme.SpeechPlayer;
import app.theme.ThemeColors;
import codec.tags.TaggedCodec;
import pump.packet.SettingsPacketA;
import pump.packet.SixBytePacket;
import popup.ThreeButtonDialog;
import util.PrefsHelper;

public class EasyOptionView extends TitleBarScreen implements View.OnClickListener {

  /**
   * Null until onShow finds an EasyOptionState in data; the popup callbacks and savePreferences
   * read it with no null check.
   */
  private EasyOptionState state;
  private ScreenNavigator navigator;
  private View rootView;

  private EasyOptionItemTitileSubtitleArw alarmItem;
  private EasyOptionItemTitileSubtitleArw easyModeItem;
  private EasyOptionItemTitileSubtitleArw glucoseItem;
  private EasyOptionItemTitleSwitch sleepSwitch;
  private EasyOptionItemTitileSubtitleArw passwordItem;
  private EasyOptionItemTitleSwitch basalEasySwitch;
  private EasyOptionItemTitleSwitch lockModeSwitch;
  private Button exitButton;

  /**
   * Baseline copied from the packet in onShow. The popups overwrite the packet itself, so
   * hasChanges detects their edits by comparing the packet against these three values.
   */
  private int savedAlarmType = 0;
  private int savedEasyMode = 0;
  private int savedGlucoseLevel = 0;
  private String themeName = null;
  /**
   * Passed to the dialog and checked on cancel; saveOrExit sets it true before each dialog.
   */
  private boolean backPending = true;

  /**
   * Gates the switch announcements; onShow sets it true at its end and closeRunnable sets it
   * false.
   */
  private boolean voiceActive = false;
  /**
   * Set once a close is posted so no second close is queued; onShow clears it.
   */
  private boolean backHandled = false;

  public EasyOptionView(BaseActivity activity, ScreenNavigator navigator)
  {
    super(activity);
    this.navigator = navigator;
    final View view = View.inflate(activity, R.layout.layout_easy_option, null);
    addView(view, new FrameLayout.LayoutParams(-1, -1));
    this.rootView = view.findViewById(R.id.lay_rootview);
    this.rootView.setSoundEffectsEnabled(false);
    this.rootView.setOnClickListener(this);
    this.setTitle(R.string.easy_environment_menu_option);
    this.setTitleLeftBtnImage(R.drawable.btn_back);
    this.setOnTitleLeftBtnClick(this);
    this.alarmItem = rootView.findViewById(R.id.lay_alarm);
    this.easyModeItem = rootView.findViewById(R.id.lay_easymode);
    this.glucoseItem = rootView.findViewById(R.id.lay_glucose);
    this.sleepSwitch = rootView.findViewById(R.id.lay_sleep);
    this.passwordItem = rootView.findViewById(R.id.lay_password);
    this.basalEasySwitch = rootView.findViewById(R.id.lay_basal_easy);
    this.lockModeSwitch = rootView.findViewById(R.id.lay_lock_mode);
    this.exitButton = rootView.findViewById(R.id.btn_exit);

    alarmItem.setOnClickListener(this);
    easyModeItem.setOnClickListener(this);
    glucoseItem.setOnClickListener(this);
    exitButton.setOnClickListener(this);

    // The password row is hidden, and its click case below does nothing.
    passwordItem.setVisibility(View.GONE);
  }

  private void saveOrExit() {
    backPending = true;
    if (hasChanges()) {
      ThreeButtonDialog.showSimple(activity, navigator, "SaveConfirm", new PopupView.PopupActionListener() {
        @Override
        public void onPopupAction(int requestCode, Object result) {
          if (result instanceof ThreeButtonDialog.ThreeButtonResult) {
            ThreeButtonDialog.ThreeButtonResult r = (ThreeButtonDialog.ThreeButtonResult)result;
            // A result of 1 saves and leaves the closing to the pump reply; -1 closes without
            // saving, once.
            if (r.getResult() == 1) commitSave();
            if (r.getResult() == -1 && backPending && !backHandled) {
              backHandled = true;
              post(new Runnable() {
                private void speakBackKey(int code) {
                  SpeechPlayer.getInstance(context).speakQueued(activity.getString(R.string.easy_voice_backkey), 1);
                }
                @Override
                public void run() {
                  // Retries every 100 ms until removal succeeds; the callback ignores the code it
                  // gets and speaks the back-key phrase.
                  if (!navigator.removeVisibleView(code -> speakBackKey(code))) postDelayed(this, 100);
                }
              });
            }
          }
        }
      }, context.getString(R.string.easy_voice_setting_change), backPending);
    }
    else if (!backHandled) {
      backHandled = true;
      post(closeRunnable());
    }
  }

  private boolean hasChanges() {
    // With no state there is nothing to compare, so back leaves at once.
    if (state == null) return false;
    // Alarm, mode and threshold compare the packet, already updated by the popups, with the onShow
    // baseline. The switches compare their current state with packet fields that nothing here
    // changes. The basal switch is inverted: checked matches mode 0, so switching it on while mode
    // is 1 counts as a change.
    return savedAlarmType    != state.settings.getChannel()
        || savedEasyMode     != state.settings.getInterval()
        || savedGlucoseLevel != state.settings.getThreshold()
        || state.settings.getLimit() != (sleepSwitch.isChecked() ? 1 : 0)
        || state.settings.getMode()  != (basalEasySwitch.isChecked() ? 0 : 1)
        || state.settings.getFlags() != (lockModeSwitch.isChecked() ? 1 : 0);
  }

  public static class EasyOptionState {
    private SettingsPacketA settings;

    public EasyOptionState(SettingsPacketA settings) {
      this.settings = settings;
    }
  }

  private Runnable closeRunnable() {
    return new Runnable() {
      private void speakBackKey(int code) {
        SpeechPlayer.getInstance(context).speakQueued(activity.getString(R.string.easy_voice_backkey), 1);
      }
      @Override
      public void run() {
        // Cleared first so switch changes during teardown are not announced.
        voiceActive = false;
        if (!navigator.removeVisibleView(code -> speakBackKey(code))) postDelayed(this, 100);
      }
    };
  }

  private void speakSleepState(boolean isOn) {
    if (voiceActive) SpeechPlayer.getInstance(context).speakText(activity.getString(isOn ? R.string.easy_voice_option_sleep_on : R.string.easy_voice_option_sleep_off));
  }

  private void speakBasalState(boolean isOn) {
    if (voiceActive) SpeechPlayer.getInstance(context).speakText(activity.getString(isOn ? R.string.easy_voice_option_basal_on : R.string.easy_voice_option_basal_off));
  }

  private void speakLockState(boolean isOn) {
    if (voiceActive) SpeechPlayer.getInstance(context).speakText(activity.getString(isOn ? R.string.easy_voice_option_lock_on : R.string.easy_voice_option_lock_off));
  }

  public void onHide() {
  }

  @Override
  public boolean onBackPressed() {
    saveOrExit();
    return true;
  }

  @Override
  public void onClick(View view) {
    switch(view.getId()) {
      /* Header */
      case R.id.img_titlebase_left:
        saveOrExit();
        break;
      /* Body */
      case R.id.lay_alarm:
        AlarmPopup.create(activity,
            navigator,
            "POPUP_EASY_ALARM_SETTING",
            (viewId, result) -> {
              // viewId 1 is the confirming action; any other id plays the easy_no phrase.
              if (viewId == 1) {
                if (!(result instanceof AlarmPopup.AlarmResult)) return;
                // Choosing the current alarm again changes nothing and announces nothing.
                if (((AlarmPopup.AlarmResult)result).getMode().getCode() != state.settings.getChannel()) {
                  state.settings.setChannel(((AlarmPopup.AlarmResult)result).getMode().getCode());
                  switch(((AlarmPopup.AlarmResult)result).getMode()) {
                    // ALWAYS_SOUND uses format7 and every other mode uses format8, each filled
                    // with the row title and the new subtitle.
                    case ALWAYS_SOUND:
                      alarmItem.setSubtitle(activity.getString(R.string.easy_always_sound));
                      SpeechPlayer.getInstance(context).speakText( activity.getString(R.string.easy_voice_option_format7, alarmItem.getTitle(), alarmItem.getSubtitle()) );
                      break;
                    case ALWAYS_VIBRATION:
                      alarmItem.setSubtitle(activity.getString(R.string.easy_always_vibration));
                      SpeechPlayer.getInstance(context).speakText( activity.getString(R.string.easy_voice_option_format8, alarmItem.getTitle(), alarmItem.getSubtitle()) );
                      break;
                    case ALWAYS_ALL:
                      alarmItem.setSubtitle(activity.getString(R.string.easy_always_all));
                      SpeechPlayer.getInstance(context).speakText( activity.getString(R.string.easy_voice_option_format8, alarmItem.getTitle(), alarmItem.getSubtitle()) );
                      break;
                    case ONLY_INJECTION_SOUND:
                      alarmItem.setSubtitle(activity.getString(R.string.easy_only_sound));
                      SpeechPlayer.getInstance(context).speakText( activity.getString(R.string.easy_voice_option_format8, alarmItem.getTitle(), alarmItem.getSubtitle()) );
                      break;
                    case ONLY_INJECTION_VIBRATION:
                      alarmItem.setSubtitle(activity.getString(R.string.easy_only_vibration));
                      SpeechPlayer.getInstance(context).speakText( activity.getString(R.string.easy_voice_option_format8, alarmItem.getTitle(), alarmItem.getSubtitle()) );
                      break;
                    case ONLY_INJECTION_ALL:
                      alarmItem.setSubtitle(activity.getString(R.string.easy_only_all));
                      SpeechPlayer.getInstance(context).speakText( activity.getString(R.string.easy_voice_option_format8, alarmItem.getTitle(), alarmItem.getSubtitle()) );
                      break;
                  }
                }
              }
              else {
                SpeechPlayer.getInstance(context).speakText(activity.getString(R.string.easy_no));
              }
            },
            AlarmPopup.AlarmMode.fromCode(state.settings.getChannel())
            );
        break;
      case R.id.lay_easymode: {
        ModePopup.create(activity, navigator,
            "POPUP_EASY_MODE_SETTING",
            (vid, result) -> {
              // The packet's interval is written even when unchanged; the baseline is not, so
              // picking 3 over a baseline of 2 makes hasChanges true, while picking 2 again does
              // not.
              if (vid == 1 && result instanceof ModePopup.ModeResult) {
                state.settings.setInterval(((ModePopup.ModeResult)result).getMode());
                easyModeItem.setSubtitle(activity.getString(R.string.easy_option_easymode_format, ((ModePopup.ModeResult)result).getMode()));
                SpeechPlayer.getInstance(context).speakText(activity.getString(R.string.easy_voice_option_format9, easyModeItem.getSubtitle()));
              }
              else {
                SpeechPlayer.getInstance(context).speakText(activity.getString(R.string.easy_no));
              }
            },
            state.settings.getInterval());
        break;
      }
      case R.id.lay_glucose:
        GlucosePopup.create(activity,
            navigator,
            "POPUP_EASY_GLUCOSE_ALARM",
            (vid, res) -> {
              // Writes the threshold straight into the packet, and hasChanges compares it with the
              // baseline in the same way as the mode.
              if (vid == 1 && res instanceof GlucosePopup.GlucoseResult) {
                GlucosePopup.GlucoseResult result = (GlucosePopup.GlucoseResult)res;
                state.settings.setThreshold(result.getValue());
                glucoseItem.setSubtitle(String.format(activity.getString(R.string.easy_option_glucose_format), result.getValue()));
                SpeechPlayer.getInstance(context).speakText( activity.getString(R.string.easy_voice_option_format8, glucoseItem.getTitle(), glucoseItem.getSubtitle()) );
              }
              else {
                SpeechPlayer.getInstance(context).speakText(activity.getString(R.string.easy_no));
              }
            },
            state.settings.getThreshold());
        break;
      case R.id.lay_password:
        break;
      /* Exit */
      case R.id.btn_exit:
        // Exit saves whether or not anything changed, after announcing completion.
        SpeechPlayer.getInstance(context).speakText(activity.getString(R.string.easy_voice_option_complete));
        commitSave();
        break;
    }
  }

  @Override
  public void applyTheme() {
    super.applyTheme();
    String _themeName = PrefsHelper.getInstance(context).getStringWithDefault("PREF_KEY_THEME_NAME", "Blue");
    // Recolors only when the theme preference differs from the last one applied, then records it
    // so repeat calls skip the work.
    if (themeName == null || !themeName.equals(_themeName)) {
      final int themeColor = Color.parseColor(ThemeColors.getInstance(context).mainColor);
      alarmItem.setTheme(themeColor);
      easyModeItem.setTheme(themeColor);
      glucoseItem.setTheme(themeColor);
      sleepSwitch.setTheme(themeColor);
      basalEasySwitch.setTheme(themeColor);
      lockModeSwitch.setTheme(themeColor);
      exitButton.setBackgroundColor(themeColor);
      themeName = _themeName;
    }
  }

  @Override
  public void onShow() {

    this.state = null;

    if (data != null && data instanceof EasyOptionState) {
      state = (EasyOptionState)data;
      savedAlarmType = state.settings.getChannel();
      savedEasyMode = state.settings.getInterval();
      savedGlucoseLevel = state.settings.getThreshold();
    }

    applyTheme();

    backHandled = false;

    // With no state hasChanges is false, so saveOrExit posts the close right away.
    if (state == null) {
      saveOrExit();
      return;
    }

    final boolean isVoiceOn = (state.settings.getChannel() & 4) == 0x4; // bit 2 set: injection-only alarm variants
    // The low two bits select the output: 1 sound, 2 vibration, 3 both. For example, channel 6
    // (binary 110) gives 2 with bit 2 set, so easy_only_vibration. A low value of 0 matches no
    // case and leaves the subtitle unchanged.
    switch(state.settings.getChannel() & 3) {
      case 1: alarmItem.setSubtitle(activity.getString(isVoiceOn ? R.string.easy_only_sound : R.string.easy_always_sound)); break;
      case 2: alarmItem.setSubtitle(activity.getString(isVoiceOn ? R.string.easy_only_vibration : R.string.easy_always_vibration)); break;
      case 3: alarmItem.setSubtitle(activity.getString(isVoiceOn ? R.string.easy_only_all : R.string.easy_always_all)); break;
    }

    easyModeItem.setSubtitle(activity.getString(R.string.easy_option_menu_easymode) + state.settings.getInterval());
    glucoseItem.setSubtitle(activity.getString(R.string.easy_option_glucose_format, state.settings.getThreshold()));
    sleepSwitch.setCheckedState(state.settings.getLimit() != 0, false);
    sleepSwitch.setOnValueChangedListener(isOn -> speakSleepState(isOn));

    // Inverted mapping: mode 0 shows as checked.
    basalEasySwitch.setCheckedState(state.settings.getMode() == 0, false);
    basalEasySwitch.setOnValueChangedListener(isOn -> speakBasalState(isOn));

    lockModeSwitch.setCheckedState(state.settings.getFlags() != 0, false);
    lockModeSwitch.setOnValueChangedListener(isOn -> speakLockState(isOn));

    // Registered on every refresh and removed only when a successful SixBytePacket reply arrives.
    PumpManager.getInstance(context).addConnectionCallback(pumpListener);
    // Set only after all three switches are filled and their listeners attached.
    voiceActive = true;
  }

  private final PumpManager.ConnectionCallback pumpListener = new PumpManager.ConnectionCallback() {

    @Override
    public void onConnectionChanged(final boolean connecting,
        final boolean failed,
        final boolean connected,
        final boolean reserved,
        final boolean bonded,
        final BluetoothDevice device,
        final boolean butterflyPump,
        final boolean serialNumberMatch) {
    }

    @Override
    public void onResponse(final TaggedCodec response) {
      // Only responses whose isFromBytes is true are handled.
      if (response != null && response.isFromBytes()) {
        post(new Runnable() {
          @Override
          public void run() {
            if (response instanceof SixBytePacket) {
              // A SixBytePacket reply with result 0 ends listening. A nonzero result hides the
              // progress and leaves the screen open, still listening for the next save.
              if (((SixBytePacket)response).getResult() == 0) {
                PumpManager.getInstance(context).removeConnectionCallback(pumpListener);
                activity.hideMessage(new BaseActivity.ActivityAction() {
                  @Override
                  public void run() {
                    if (!backHandled) {
                      backHandled = true;
                      post(closeRunnable());
                    }
                  }
                });
              }
              else {
                activity.hideMessage(new BaseActivity.ActivityAction() {
                  @Override
                  public void run() {
                  }
                });
              }
            }
          }
        });
      }
    }
  };

  private void savePreferences() {
    // Sends the popup-edited channel, interval and threshold from the packet plus the three switch
    // states, with the basal switch giving mode 0 when checked. No listener is added here, so the
    // reply is seen only through the pumpListener registered in onShow.
    SettingsPacketA settings = state.settings;
    SixBytePacket packet = new SixBytePacket(
        settings.getChannel(),
        settings.getInterval(),
        settings.getThreshold(),
        sleepSwitch.isChecked() ? 1 : 0,
        basalEasySwitch.isChecked() ? 0 : 1,
        lockModeSwitch.isChecked() ? 1 : 0
        );
    PumpManager.getInstance(context).sendCommand(packet);
  }

  private void commitSave() {
    // Shows a progress message with no timeout and passes savePreferences as its action; only
    // pumpListener hides the message.
    activity.showMessageNoTimeout(context.getString(R.string.str_332), () -> savePreferences());
  }
}
