/*
 * Shows 24 sliders that edit one of the two value arrays in a HistoryPacket, then sends both
 * arrays to the pump. The CircfSettingState passed in as screen data chooses which array is
 * edited, and onShow reads it and sets each slider's range. Moving a slider shows the check button
 * whenever any value differs from the packet. Back, the left title button and the check button
 * each open a "SaveConfirm" dialog, and its result goes through confirmListener to
 * onConfirmResult, which either saves through commitSave and savePumpSettings or closes the
 * screen. The pump's SensorDataPacket reply reaches pumpListener, which hides the progress message
 * and closes the screen when the value is zero.
 */
package app.settings;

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

import app.bluetooth.packet.HistoryPacket;
import app.bluetooth.packet.SensorDataPacket;
import app.screen.ScreenNavigator;
import app.screen.TitleBarScreen;
import app.theme.ThemeColors;
import codec.tags.TaggedCodec;
import popup.ThreeButtonDialog;
import util.AnimatorUtils;
import util.PrefsHelper;

public class CircfSettingView extends TitleBarScreen implements View.OnClickListener {

  /**
   * Null until onShow finds a CircfSettingState in data; hasChanges and savePumpSettings read it
   * with no null check, so they depend on onShow having set it.
   */
  private CircfSettingState settings;
  /**
   * Slider i edits element i of whichever packet array settings.useFirst selects.
   */
  private SettingItemSlider[] sliders;

  private String themeName = null;
  /**
   * True when the dialog was opened by back or the left button, false when opened by the check
   * button; a cancel (-1) closes the screen only when this is true.
   */
  private boolean confirmPending = true;
  /**
   * Set once a close has been posted so later paths don't queue a second one; onShow clears it for
   * each new showing.
   */
  private boolean backHandled = false;

  public CircfSettingView(BaseActivity activity, ScreenNavigator navigator)
  {
    super(activity);
    sliders = new SettingItemSlider[24];
    this.navigator = navigator;
    final View view = View.inflate(activity, R.layout.layout_setting_bolus_circf_for_i, null);
    addView(view, new FrameLayout.LayoutParams(-1, -1));
    this.rootView = view.findViewById(R.id.lay_rootview);
    this.setTitleLeftBtnImage(R.drawable.btn_back);
    this.setTitleRightBtnImage(R.drawable.icon_ck);
    this.setTitleRightBtnVisible(View.INVISIBLE);
    this.setOnTitleLeftBtnClick(this);
    this.setOnTitleRightBtnClick(this);
    this.rootView.setSoundEffectsEnabled(false);
    this.rootView.setOnClickListener(this);
    for(int index = 0; index < sliders.length; index++) {
      // Finds each slider by a generated id name: index 0 gives "slider0001" and index 23 gives
      // "slider2324".
      sliders[index] = (SettingItemSlider)findViewById(activity.getResources().getIdentifier(String.format("slider%02d%02d", index, index + 1), "id", activity.getPackageName()));
    }
  }

  private void saveOrExit() {
    // Marks the dialog as coming from the exit path, so cancelling it in onConfirmResult closes
    // the screen.
    confirmPending = true;
    if (hasChanges()) {
      ThreeButtonDialog.showSimple(activity,
          navigator,
          "SaveConfirm",
          confirmListener,
          context.getString(R.string.str_173),
          confirmPending);
    }
    else if (!backHandled) {
      backHandled = true;
      post(closeRunnable());
    }
  }

  /**
   * Compares each slider with the matching element of the edited array and stops at the first
   * difference; returns false only when all 24 match.
   */
  private boolean hasChanges() {
    boolean changed = false;
    if (settings.useFirst) {
      for(int i = 0; i < sliders.length; i++) {
        changed = changed || (settings.packet.getFirstValue(i) != sliders[i].getValue());
        if (changed) { break; }
      }
    }
    else {
      for(int i = 0; i < sliders.length; i++) {
        changed = changed || (settings.packet.getSecondValue(i) != sliders[i].getValue());
        if (changed) { break; }
      }
    }
    return changed;
  }

  /**
   * Builds a task that retries removing the visible view every 100 ms until the navigator reports
   * success.
   */
  private Runnable closeRunnable() {
    return new Runnable() {
      @Override
      public void run() {
        if (!navigator.removeVisibleView()) postDelayed(this, 100);
      }
    };
  }

  @Override
  public boolean onBackPressed() {
    saveOrExit();
    // Consuming the key keeps the screen open; leaving happens only through the dialog or
    // closeRunnable.
    return true;
  }

  @Override
  public void onClick(View view) {
    switch(view.getId()) {
      case R.id.img_titlebase_left:
        saveOrExit();
        break;
      case R.id.img_titlebase_right:
        // Opens the same dialog but marks it as not coming from the exit path, so cancelling it
        // keeps the screen open.
        confirmPending = false;
        ThreeButtonDialog.showSimple(activity, navigator, "SaveConfirm", confirmListener, context.getString(R.string.str_173), confirmPending);
        break;
    }
  }

  @Override
  public void applyTheme() {
    super.applyTheme();
    String _themeName = PrefsHelper.getInstance(context).getStringWithDefault("PREF_KEY_THEME_NAME", "Blue");
    // This class never assigns themeName, so the check passes on every call and all sliders are
    // recolored each time.
    if (themeName == null || !themeName.equals(_themeName)) {
      final int themeColor = Color.parseColor(ThemeColors.getInstance(context).mainColor);
      for(int i = 0; i < sliders.length; i++) { sliders[i].setTheme(themeColor); }
    }
  }

  private PopupView.PopupActionListener confirmListener = new PopupView.PopupActionListener() {
    @Override
    public void onPopupAction(int viewId, Object result) {
      // Results that carry no popup id are ignored.
      if (result != null && result instanceof PopupIdProvider) {
        PopupIdProvider provider = (PopupIdProvider)result;
        onConfirmResult(viewId, provider.getPopupId2(), provider);
      }
    }
  };

  private void onConfirmResult(int viewId, String _id, PopupIdProvider result) {
    // Ignores results from any popup other than the "SaveConfirm" dialog.
    if (_id == null || _id.equals("") || !_id.equals("SaveConfirm")) return;

    if (result != null && result instanceof ThreeButtonDialog.ThreeButtonResult) {
      ThreeButtonDialog.ThreeButtonResult r = (ThreeButtonDialog.ThreeButtonResult)result;
      // A result of 1 starts the save; the screen stays open until the pump reply in pumpListener
      // closes it.
      if (r.getResult() == 1) {
        commitSave();
      }
      // A result of -1 closes without saving, but only for a dialog opened from the exit path and
      // only when no close is already queued.
      if (r.getResult() == -1 && confirmPending && !backHandled) {
        backHandled = true;
        post(closeRunnable());
      }
    }
  }

  public static class CircfSettingState {
    private HistoryPacket packet;
    private boolean useFirst;

    public CircfSettingState(HistoryPacket packet, boolean useFirst) {
      this.packet = packet;
      this.useFirst = useFirst;
    }
  }

  private void savePumpSettings() {
    // The pump gets both arrays each time. For example, with useFirst true, firstValues[i] is
    // slider i and secondValues[i] is copied unchanged from the packet.
    int[] firstValues = new int[sliders.length];
    int[] secondValues = new int[sliders.length];
    if (settings.useFirst) {
      for(int i = 0; i < sliders.length; i++) {
        firstValues[i] = sliders[i].getValue();
        secondValues[i] = settings.packet.getSecondValue(i);
      }
    }
    else {
      for(int i = 0; i < sliders.length; i++) {
        firstValues[i] = settings.packet.getFirstValue(i);
        secondValues[i] = sliders[i].getValue();
      }
    }
    SensorDataPacket packet = new SensorDataPacket(firstValues, secondValues);
    // The listener is added before the command is sent and is removed only when a SensorDataPacket
    // reply is handled.
    PumpManager.getInstance(context).addConnectionCallback(pumpListener);
    PumpManager.getInstance(context).sendCommand(packet);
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
      // post moves the handling onto this view's message queue, where the UI calls below run.
      post(new Runnable() {
        @Override
        public void run() {
          if (response != null && response.isFromBytes()) {
            if (response instanceof SensorDataPacket) {
              PumpManager.getInstance(context).removeConnectionCallback(pumpListener);
              // A zero value closes the screen after the progress message is hidden; any other
              // value only hides the message and leaves the edits on screen.
              if (((SensorDataPacket)response).getValue() == 0) {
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
        }
      });
    }
  };

  private ScreenNavigator navigator;
  private View rootView;

  private void commitSave() {
    // Shows a progress message with no timeout and passes savePumpSettings as its action; only
    // pumpListener hides the message.
    activity.showMessageNoTimeout(context.getString(R.string.str_332), () -> savePumpSettings());
  }

  private void updateSaveButton() {
    // The check button is visible only while some slider differs from the packet, and it hides
    // again once the values are moved back.
    if (hasChanges()) {
      setTitleRightBtnVisible(View.VISIBLE);
      new AnimatorSet().play(AnimatorUtils.alphaAnimator(getTitleRightBtn(), 300L, 0.0f,  1.0f));
    } else {
      setTitleRightBtnVisible(View.INVISIBLE);
    }
  }

  private SettingItemSlider.OnSettingSliderListener sliderListener = new SettingItemSlider.OnSettingSliderListener() {
    @Override
    public void onValueChanged(int prevValue, int newValue) {
      updateSaveButton();
    }

    @Override
    public void handleClick(View view) {
      // Collapses every other expanded slider so only the tapped one stays open.
      for (SettingItemSlider item : sliders) {
        if (item.getId() != view.getId()) {
          if (item.getbottomShow()) {
            item.collapseSlider(true);
          }
        }
      }
    }
  };

  @Override
  public void onShow() {

    // Clears the previous state first, so data of another type leaves settings null and the method
    // returns right after theming.
    settings = null;
    if (data != null && data instanceof CircfSettingState) {
      settings = (CircfSettingState)data;
    }

    applyTheme();

    backHandled = false;

    if (settings == null) return;

    setTitle(settings.useFirst ? R.string.str_900 : R.string.str_901);

    for(int i = 0; i < sliders.length; i++) {
      if (settings.useFirst) {
        // First array: whole numbers from 1 to 150 in steps of 1.
        sliders[i].setMax(150);
        sliders[i].setMin(1);
        sliders[i].setInc(1);
        sliders[i].setFormatter("0");
        sliders[i].setFormatInc(1.0d);
        sliders[i].setValue(settings.packet.getFirstValue(i));
      }
      else {
        // The packet's field2 sets the scale of the second array: 0 gives whole numbers 1 to 450
        // in steps of 1, and any other value gives 10 to 2500 in steps of 10, shown with format
        // "0.0" and a 0.01 format increment.
        final boolean threeDot1 = settings.packet.getField2() == 0;
        sliders[i].setMax(threeDot1 ? 450 : 2500);
        sliders[i].setMin(threeDot1 ? 1 : 10);
        sliders[i].setInc(threeDot1 ? 1 : 10);
        sliders[i].setFormatter(threeDot1 ? "0" : "0.0");
        sliders[i].setFormatInc(threeDot1 ? 1.0d : 0.01d);
        sliders[i].setValue(settings.packet.getSecondValue(i));
      }
      // Each slider starts collapsed, and the shared listener sends value changes to
      // updateSaveButton and taps to handleClick.
      sliders[i].collapseSlider(false);
      sliders[i].setOnSettingSliderListener(sliderListener);
    }
  }
}
