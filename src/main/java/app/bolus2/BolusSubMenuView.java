/*
 * Drives a bolus submenu: a grid of three items starts one of three pump conversations, and pump
 * replies reaching the PumpManager callback are dispatched by the string in reqKey, which names
 * the conversation in progress. Each reply either sends the next packet through
 * PumpManager.sendCommand, opens a popup whose result returns through popupCallback into
 * handlePopupResult, or moves to a bolus step screen. Fields such as bolusProgress,
 * bolusCalculation, bolusUnits, carbAmount, correctionValue and lastTime carry data from one reply
 * or popup to the next, so later steps depend on packets stored by earlier ones. onShow registers
 * the callback and resets this state, and onHidden removes the callback.
 */
package app.bolus2;

import android.bluetooth.BluetoothDevice;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;

import app.bluetooth.packet.ValuePacket;
import app.bluetooth.packet.BolusPacket;
import app.bluetooth.packet.DeliveryPacket;
import app.bluetooth.packet.ProfilePacket;
import app.bluetooth.packet.SchedulePacket;
import app.bluetooth.packet.StatusPacket;
import app.bolus.popup.BolusCalculationPopup;
import app.bolus.popup.BolusCalculationPopup2;
import app.bolus.popup.StepBolusPopup;
import app.packet.ValuePacket106;
import app.screen.MainScreen;
import app.screen.ScreenNavigator;
import app.settings.BolusSettingPage;
import app.theme.DialogUtil;
import app.theme.GlucoseUtils;
import app.theme.QuickMenuAdapter;
import com.lormenix.anydana.AppResources;
import com.lormenix.anydana.BaseActivity;
import com.lormenix.anydana.BaseScreen;
import com.lormenix.anydana.PopupView;
import com.lormenix.anydana.chain.R;
import com.lormenix.anydana.popup.PopupIdProvider;
import com.lormenix.danar.util.PumpManager;
import codec.tags.TaggedCodec;
import popup.DoneDialog;
import popup.OkCancelDialog;
import pump.packet.ClockExtPacket;
import pump.packet.ClockPacket;
import control.BolusDeliveryStatus;
import menu.MenuItem2;

import java.util.ArrayList;

/**
 * Implements OnClickListener only so the root layout can be given this screen as a listener;
 * onClick itself does nothing.
 */
public class BolusSubMenuView extends app.bolus2.EasyScreen implements android.view.View.OnClickListener {

  /**
   * Holds the StatusPacket reply from the Bolus flow. onStatusReceived and handlePopupResult read
   * its getField2 and getField3 to choose the next screen, so that reply must arrive before those
   * reads.
   */
  private StatusPacket bolusCalculation;
  /**
   * Holds the ProfilePacket reply stored when its getField2 is 0. It supplies the step index
   * (getField3), the default units (getField4) and the getField10 and getField12 values passed to
   * every StepBolusPopup and calculation popup. It must be set before any of those are shown.
   */
  private ProfilePacket bolusProgress;
  /**
   * Reset to -1 when each action starts. Only the Bolus flow sets it, from
   * bolusProgress.getField3, before it is passed to StepBolusPopup and BolusInfo.
   */
  private int stepIndex = -1;
  /**
   * Gates the final ValuePacket: that packet is only sent while this is above 0. It becomes the
   * packet's first argument.
   */
  private int bolusUnits = 0;
  /**
   * Set from StepBolusResult.getSpeed and passed as the second ValuePacket and BolusInfo argument.
   * It is reset to 0 whenever a flow jumps straight to the Step2 screen.
   */
  private int bolusSubUnits = 0;
  /**
   * -1 means no carbohydrate event is to be logged. The same applies to correctionValue below.
   * Both are reset on every menu tap and on onShow.
   */
  private int carbAmount = -1;
  private int correctionValue = -1;
  /**
   * Calendar taken from a ClockPacket or ClockExtPacket reply and used as the event date in
   * sendBolusCommand. It is null until a clock reply arrives and is cleared again in onShow.
   */
  private java.util.Calendar lastTime = null;
  /**
   * Event type of the last sendBolusCommand call, either 7 or 6. The BolusDeliveryStatus handlers
   * read it to decide which packet comes next.
   */
  private int stepType = 0;
  /**
   * Ensures repeated back presses queue only one retry runnable. Only onShow clears it.
   */
  private boolean postPending = false;

  private QuickMenuAdapter menuAdapter;

  /**
   * Registered in onShow and removed in onHidden. Connection state changes are ignored, and only
   * replies are handled.
   */
  private final PumpManager.ConnectionCallback eventListener = new PumpManager.ConnectionCallback() {
    @Override
    public void onConnectionChanged(boolean connected, boolean connecting, boolean disconnected, boolean scanning, boolean bonding, BluetoothDevice device, boolean encrypted, boolean reconnecting) {
    }

    @Override
    public void onResponse(TaggedCodec packet) {
      // Defers handleResponse through the screen's post, so the reply is handled after onResponse
      // returns rather than inside it.
      post(() -> handleResponse(packet));
    }

    // Dispatches pump responses according to the pending request key
    private void handleResponse(TaggedCodec packet) {
      try {
        // Null replies and replies whose isFromBytes is false are ignored.
        if (packet != null && packet.isFromBytes()) {
          // Bolus flow: SchedulePacket, then ProfilePacket, then StatusPacket, then a popup, then
          // a clock reply, then the optional carb and correction events, then ValuePacket.
          if (reqKey != null && (reqKey.equals("btnAction_Bolus"))) {
            if (packet instanceof SchedulePacket) {
              SchedulePacket scheduleData = (SchedulePacket) packet;
              // getField2 of 0 continues; 1 asks to turn suspend off; 2, 4 and 16 each hide the
              // message and show their own dialog; any other value just hides the message. In
              // every case except 0, reqKey is cleared.
              if (scheduleData.getField2() == 0) {
                // With getField3 at 0 the flow asks for the profile. Any other value skips the
                // rest and opens Step2 with 0 units.
                if (scheduleData.getField3() == 0) {
                  ProfilePacket data = new ProfilePacket();
                  PumpManager pumpManager = PumpManager.getInstance(context);
                  pumpManager.sendCommand(data);
                } else {
                  reqKey = null;
                  bolusUnits = 0;
                  bolusSubUnits = 0;
                  activity.hideMessage(() -> openStep2Screen());
                }
              } else if (scheduleData.getField2() == 1) {
                reqKey = null;
                promptSuspendOff();
              } else if (scheduleData.getField2() == 2) {
                showBolusErrorOnUi();
                reqKey = null;
              } else if (scheduleData.getField2() == 4) {
                showInfoOnUi();
                reqKey = null;
              } else if (scheduleData.getField2() == 16) {
                showNoPrimeOnUi();
                reqKey = null;
              } else {
                activity.hideMessage(null);
                reqKey = null;
              }
            } else if (packet instanceof ProfilePacket) {
              // The status codes here match those of the SchedulePacket branch. On 0 the profile
              // is kept for later popups and a StatusPacket is requested next.
              ProfilePacket data = (ProfilePacket) packet;
              if (data.getField2() == 0) {
                bolusProgress = data;
                StatusPacket request = new StatusPacket();
                PumpManager pumpManager = PumpManager.getInstance(context);
                pumpManager.sendCommand(request);
              } else if (data.getField2() == 1) {
                reqKey = null;
                promptSuspendOff();
              } else if (data.getField2() == 2) {
                showBolusErrorOnUi();
                reqKey = null;
              } else if (data.getField2() == 4) {
                showInfoOnUi();
                reqKey = null;
              } else if (data.getField2() == 16) {
                showNoPrimeOnUi();
                reqKey = null;
              } else {
                reqKey = null;
              }
            } else if (packet instanceof StatusPacket) {
              // Stored before the message is hidden, because onStatusReceived reads it through the
              // field rather than as an argument.
              bolusCalculation = (StatusPacket) packet;
              activity.hideMessage(() -> onStatusReceived());
            } else if (packet instanceof ClockPacket) {
              // The pump clock becomes the timestamp of the logged events. Events go out in a
              // fixed order: carbs (type 7), then correction (type 6), then the ValuePacket. Only
              // the first pending one is sent here, and each BolusDeliveryStatus reply sends the
              // next.
              lastTime = ((ClockPacket) packet).toCalendar();
              if (carbAmount != -1) {
                sendBolusCommand(7, carbAmount);
              } else if (correctionValue != -1) {
                sendBolusCommand(6, correctionValue);
              } else if (bolusUnits > 0) {
                ValuePacket data = new ValuePacket(bolusUnits, bolusSubUnits);
                PumpManager pumpManager = PumpManager.getInstance(context);
                pumpManager.sendCommand(data);
              }
            } else if (packet instanceof ClockExtPacket) {
              logger.logDebug(tag, "DanaR_Packet_Option_Set_Pump_UTC_And_Time_Zone response");
              lastTime = ((ClockExtPacket) packet).toCalendar();
              if (carbAmount != -1) {
                sendBolusCommand(7, carbAmount);
              } else if (correctionValue != -1) {
                sendBolusCommand(6, correctionValue);
              } else if (bolusUnits > 0) {
                ValuePacket data = new ValuePacket(bolusUnits, bolusSubUnits);
                PumpManager pumpManager = PumpManager.getInstance(context);
                pumpManager.sendCommand(data);
              }
            } else if (packet instanceof BolusDeliveryStatus) {
              BolusDeliveryStatus data = (BolusDeliveryStatus) packet;
              // A nonzero result stops the chain and clears reqKey, so no ValuePacket is sent.
              if (data.getResult() == 0) {
                // Worked case: carbAmount 30, correctionValue -1, bolusUnits 5. The clock reply
                // sends event 7 with 30; this success reply with stepType 7 finds no correction
                // and sends ValuePacket(5, bolusSubUnits).
                if (stepType == 7) {
                  if (correctionValue != -1) {
                    sendBolusCommand(6, correctionValue);
                  } else if (bolusUnits > 0) {
                    ValuePacket command = new ValuePacket(bolusUnits, bolusSubUnits);
                    PumpManager pumpManager = PumpManager.getInstance(context);
                    pumpManager.sendCommand(command);
                  }
                } else if (stepType == 6) {
                  if (bolusUnits > 0) {
                    ValuePacket command = new ValuePacket(bolusUnits, bolusSubUnits);
                    PumpManager pumpManager = PumpManager.getInstance(context);
                    pumpManager.sendCommand(command);
                  }
                }
              } else {
                activity.hideMessage(null);
                reqKey = null;
              }
            } else if (packet instanceof ValuePacket) {
              // The ValuePacket reply ends the flow: reqKey is cleared before onBolusCommandResult
              // picks a screen or a dialog.
              ValuePacket data = (ValuePacket) packet;
              reqKey = null;
              activity.hideMessage(() -> onBolusCommandResult(data));
            } else if (packet instanceof BolusPacket) {
              // Answers sendBolusConfirm; onBolusPacketResult turns it into the
              // BOLUS_SUB_CALCULATION popup.
              BolusPacket data = (BolusPacket) packet;
              activity.hideMessage(() -> onBolusPacketResult(data));
            } else {
              reqKey = null;
            }
          } else if (reqKey != null && (reqKey.equals("btnAction_Bolus_Calculation"))) {
            if (packet instanceof ProfilePacket) {
              ProfilePacket data = (ProfilePacket) packet;
              if (data.getField2() == 0) {
                bolusProgress = data;
                // Unlike the Bolus flow, a good profile leads to a DeliveryPacket request, whose
                // reply feeds BolusCalculationPopup.
                DeliveryPacket request = new DeliveryPacket();
                PumpManager pumpManager = PumpManager.getInstance(context);
                pumpManager.sendCommand(request);
              } else if (data.getField2() == 1) {
                reqKey = null;
                promptSuspendOff();
              } else if (data.getField2() == 2) {
                showBolusErrorOnUi();
                reqKey = null;
              } else if (data.getField2() == 4) {
                showInfoOnUi();
                reqKey = null;
              } else if (data.getField2() == 16) {
                showNoPrimeOnUi();
                reqKey = null;
              } else {
                activity.hideMessage(null);
                reqKey = null;
              }
            } else if (packet instanceof DeliveryPacket) {
              DeliveryPacket data = (DeliveryPacket) packet;
              activity.hideMessage(() -> onDeliveryPacketResult(data));
            } else if (packet instanceof StatusPacket) {
              // This StatusPacket answers sendBolusSetupRequest, which is sent after the
              // BOLUS_CALCULATION popup is accepted.
              StatusPacket data = (StatusPacket) packet;
              activity.hideMessage(() -> onStatusPacketResult(data));
            } else if (packet instanceof ClockPacket) {
              lastTime = ((ClockPacket) packet).toCalendar();
              if (carbAmount != -1) {
                sendBolusCommand(7, carbAmount);
              } else if (correctionValue != -1) {
                sendBolusCommand(6, correctionValue);
              } else if (bolusUnits > 0) {
                ValuePacket data = new ValuePacket(bolusUnits, bolusSubUnits);
                PumpManager pumpManager = PumpManager.getInstance(context);
                pumpManager.sendCommand(data);
              }
            } else if (packet instanceof ClockExtPacket) {
              lastTime = ((ClockExtPacket) packet).toCalendar();
              if (carbAmount != -1) {
                sendBolusCommand(7, carbAmount);
              } else if (correctionValue != -1) {
                sendBolusCommand(6, correctionValue);
              } else if (bolusUnits > 0) {
                ValuePacket data = new ValuePacket(bolusUnits, bolusSubUnits);
                PumpManager pumpManager = PumpManager.getInstance(context);
                pumpManager.sendCommand(data);
              }
            } else if (packet instanceof BolusDeliveryStatus) {
              BolusDeliveryStatus data = (BolusDeliveryStatus) packet;
              // Unlike the Bolus branch, reqKey is also cleared here when no further packet
              // remains to be sent.
              if (data.getResult() != 0) {
                activity.hideMessage(null);
                reqKey = null;
              } else if (stepType == 7) {
                if (correctionValue != -1) {
                  sendBolusCommand(6, correctionValue);
                } else if (bolusUnits > 0) {
                  ValuePacket command = new ValuePacket(bolusUnits, bolusSubUnits);
                  PumpManager pumpManager = PumpManager.getInstance(context);
                  pumpManager.sendCommand(command);
                } else {
                  reqKey = null;
                }
              } else {
                if (bolusUnits > 0) {
                  ValuePacket command = new ValuePacket(bolusUnits, bolusSubUnits);
                  PumpManager pumpManager = PumpManager.getInstance(context);
                  pumpManager.sendCommand(command);
                } else {
                  reqKey = null;
                }
              }
            } else if (packet instanceof ValuePacket) {
              ValuePacket data = (ValuePacket) packet;
              reqKey = null;
              // Any result other than 0 shows an error. Result 32 uses str_102 here but str_104 in
              // onBolusCommandResult.
              if (data.getValue() == 0) {
                // A result of 0 opens Step3 with the same BolusInfo that onBolusCommandResult
                // builds.
                BolusProgressView.BolusInfo args = new BolusProgressView.BolusInfo(stepIndex, bolusUnits, bolusSubUnits, false);
                router.showSubScreenWithData(AppResources.SubScreen.v_Sub_Bolus_Step3, args, null, BaseScreen.Direction.IN_LEFT_SYNC, null);
              } else if (data.getValue() == 16) {
                DialogUtil.showDialog(context, null, context.getString(R.string.str_101), null);
                openEasyMain();
              } else if (data.getValue() == 32) {
                DialogUtil.showDialog(context, null, context.getString(R.string.str_102), null);
                openEasyMain();
              } else {
                DialogUtil.showDialog(context, null, context.getString(R.string.str_102), null);
                openEasyMain();
              }
            } else {
              reqKey = null;
            }
          } else if (reqKey != null && (reqKey.equals("btnAction_Bolus_Settings"))) {
            // The first reply is cast to StatusPacket; any other reply type throws
            // ClassCastException, which the catch below absorbs while reqKey stays set.
            StatusPacket data = (StatusPacket) packet;
            reqKey = null;
            BolusSettingPage.PageState stt = new BolusSettingPage.PageState(data);
            activity.hideMessage(() -> openBolusSettings(stt));
          } else if (reqKey != null && (reqKey.equals("SUSPEND"))) {
            // Only a ValuePacket106 reply, which answers the suspend-off confirmation, ends this
            // state; other replies are ignored.
            if (packet instanceof ValuePacket106) {
              reqKey = null;
              logAndClose();
            }
          }
        }
      } catch (Exception e) {
        // Any exception thrown while dispatching is printed and dropped, and the fields keep
        // whatever values they had reached.
        e.printStackTrace();
      }
    }

    private void openBolusSettings(BolusSettingPage.PageState stt) {
      store.showScreenWithData(AppResources.Screen.v_Setting_Bolus, stt, null, BaseScreen.Direction.IN_LEFT, null);
    }

    // A value of 0 opens Step3. The values 16, 32 and 64 each map to their own message and any
    // other value to str_102; after the dialog the screen returns to the easy main screen.
    private void onBolusCommandResult(ValuePacket data) {
      if (data.getValue() == 0) {
        BolusProgressView.BolusInfo args = new BolusProgressView.BolusInfo(stepIndex, bolusUnits, bolusSubUnits, false);
        router.showSubScreenWithData(AppResources.SubScreen.v_Sub_Bolus_Step3, args, null, BaseScreen.Direction.IN_LEFT_SYNC, null);
      } else {
        int messageId;
        if (data.getValue() == 16) {
          messageId = R.string.str_101;
        } else if (data.getValue() == 32) {
          messageId = R.string.str_104;
        } else if (data.getValue() == 64) {
          messageId = R.string.str_105;
        } else {
          messageId = R.string.str_102;
        }
        DialogUtil.showDialog(context, null, context.getString(messageId), null);

        openEasyMain();
      }
    }

    private void openStep2Screen() {
      // bolusUnits is always 0 here, because every caller resets it first.
      BolusMenuView.BolusArgs bolusItem = new BolusMenuView.BolusArgs(bolusUnits);
      router.showSubScreenWithData(AppResources.SubScreen.v_Sub_Bolus_Step2, bolusItem, null, BaseScreen.Direction.IN_LEFT_SYNC, null);
    }

    // getField3 of 0 either opens Step2 with 0 units (when getField2 is 1) or takes the index and
    // units from bolusProgress and shows the STEP popup. getField3 of 1 sends sendBolusConfirm,
    // and any other value asks through the "Bolus Calculation?" dialog.
    private void onStatusReceived() {
      if (bolusCalculation.getField3() == 0) {
        if (bolusCalculation.getField2() == 1) {
          reqKey = null;
          bolusUnits = 0;
          bolusSubUnits = 0;
          BolusMenuView.BolusArgs bolusItem = new BolusMenuView.BolusArgs(bolusUnits);
          router.showSubScreenWithData(AppResources.SubScreen.v_Sub_Bolus_Step2, bolusItem, null, BaseScreen.Direction.IN_LEFT_SYNC, null);
        } else {
          stepIndex = bolusProgress.getField3();
          bolusUnits = bolusProgress.getField4();
          StepBolusPopup.show(activity, store, "STEP", popupCallback, bolusUnits, bolusProgress.getField10(), bolusProgress.getField12(), stepIndex);
        }
      } else if (bolusCalculation.getField3() == 1) {
        sendBolusConfirm();
      } else {
        OkCancelDialog.showWithCallback(activity, store, "Bolus Calculation?", popupCallback,
          context.getString(R.string.str_103),
          context.getString(R.string.str_024),
          context.getString(R.string.str_090));
      }
    }

    // getField2 of 0 opens BolusCalculationPopup with the packet's odd fields 3 to 15 and two
    // profile values. Any other code shows the dialog for 2, 4 or 16, if any, and clears reqKey.
    private void onDeliveryPacketResult(DeliveryPacket packet) {
      if (packet.getField2() == 0) {
        BolusCalculationPopup.create(activity, store, "BOLUS_CALCULATION", popupCallback,
          packet.getField3(),
          packet.getField5(),
          packet.getField7(),
          packet.getField9(),
          packet.getField11(),
          packet.getField13(),
          packet.getField15(),
          bolusProgress.getField10(),
          bolusProgress.getField12());
      } else {
        if (packet.getField2() == 2) {
          showBolusErrorOnUi();
        } else if (packet.getField2() == 4) {
          showInfoOnUi();
        } else if (packet.getField2() == 16) {
          showNoPrimeOnUi();
        }
        reqKey = null;
      }
    }

    // Same pattern as onDeliveryPacketResult, but with BolusCalculationPopup2 and only getField3
    // and getField5.
    private void onBolusPacketResult(BolusPacket packet) {
      if (packet.getField2() == 0) {
        BolusCalculationPopup2.create(activity, store, "BOLUS_SUB_CALCULATION", popupCallback,
          packet.getField3(),
          packet.getField5(),
          bolusProgress.getField10(),
          bolusProgress.getField12());
      } else {
        if (packet.getField2() == 2) {
          showBolusErrorOnUi();
        } else if (packet.getField2() == 4) {
          showInfoOnUi();
        } else if (packet.getField2() == 16) {
          showNoPrimeOnUi();
        }
        reqKey = null;
      }
    }

    // getField2 of 1 opens Step2 with units, carbs, correction and the protocol flag. Otherwise
    // the STEP popup opens; in this flow stepIndex is still the -1 set by
    // startBolusCalculationAction.
    private void onStatusPacketResult(StatusPacket data) {
      if (data.getField2() == 1) {
        reqKey = null;
        BolusMenuView.BolusArgs bolusItem = new BolusMenuView.BolusArgs(bolusUnits, carbAmount, correctionValue, false, PumpManager.getInstance(activity).isExtendedProtocol());
        router.showSubScreenWithData(AppResources.SubScreen.v_Sub_Bolus_Step2, bolusItem, null, BaseScreen.Direction.IN_LEFT_SYNC, null);
      } else {
        StepBolusPopup.show(activity, store, "STEP", popupCallback, bolusUnits, bolusProgress.getField10(), bolusProgress.getField12(), stepIndex);
      }
    }
  };

  /**
   * Inflates the submenu layout to fill the screen and wires the grid to the menu adapter.
   */
  public BolusSubMenuView(BaseActivity activity, ScreenNavigator router, MainScreen store) {
    super(activity, router, store);

    View rootView = inflate(activity, R.layout.layout_sub_main, null);
    addView(rootView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

    FrameLayout layRootview = (FrameLayout) rootView.findViewById(R.id.lay_rootview);
    layRootview.setSoundEffectsEnabled(false);
    // Giving the root layout a listener makes it clickable, so taps on it are taken by the empty
    // onClick, and setSoundEffectsEnabled(false) keeps them silent.
    layRootview.setOnClickListener(this);

    GridView gridView = findViewById(R.id.gridview);

    menuAdapter = new QuickMenuAdapter(context);
    // A tap on a grid item is passed to onMenuItemClick, which starts the action named by that
    // item's key.
    gridView.setOnItemClickListener((p, cm, i, id) -> onMenuItemClick(p, cm, i, id));
    gridView.setAdapter(menuAdapter);
  }

  private void onMenuItemClick(AdapterView<?> p, View c, int i, long id) {

    // The key is the first MenuItem2 argument in buildMenuItems, which matches one of the
    // startAction cases.
    startAction(menuAdapter.getItem(i).getKey());
  }

  /**
   * Also called from onShow with a String from data. Keys other than the three cases only reset
   * carbs and correction.
   */
  private void startAction(String key) {
    this.carbAmount = -1;
    this.correctionValue = -1;

    switch (key) {
      case "Bolus":
        startBolusAction();
        break;
      case "Bolus Calculation":
        startBolusCalculationAction();
        break;
      case "Bolus Setting":
        startBolusSettingsAction();
        break;

    }

  }

  /**
   * A popup result without a PopupIdProvider ends the current flow by clearing reqKey. Otherwise
   * getPopupId2 is compared with the tags passed when the popups were shown.
   */
  private void onPopupResult(int action, Object slider) {
    if (slider instanceof PopupIdProvider) {
      PopupIdProvider provider = (PopupIdProvider) slider;
      handlePopupResult(action, provider.getPopupId2(), provider);
    } else {
      this.reqKey = null;
    }
  }

  private ArrayList<MenuItem2> buildMenuItems() {
    ArrayList<MenuItem2> items = new ArrayList<MenuItem2>();

    // When isBolusBlock is true, the first two items use the icon names ending in _block. The
    // settings item is the same either way.
    if (this.store.isBolusBlock()) {
      items.add(new MenuItem2("Bolus", "menu_01_block", R.string.str_014, R.string.str_014, false, "Bolus"));
      items.add(new MenuItem2("Bolus Calculation", "bolus_menu_02_block", R.string.str_043, R.string.str_026, false, "Bolus Calculation"));
    } else {
      items.add(new MenuItem2("Bolus", "menu_01", R.string.str_014, R.string.str_014, false, "Bolus"));
      items.add(new MenuItem2("Bolus Calculation", "bolus_menu_02", R.string.str_043, R.string.str_026, false, "Bolus Calculation"));
    }

    items.add(new MenuItem2("Bolus Setting", "bolus_menu_03", R.string.str_044, R.string.str_045, false, "Bolus Setting"));
    return items;
  }

  private void refreshMenu() {
    this.menuAdapter.setItems(buildMenuItems());
  }

  /**
   * The second parameter shadows the carbAmount field and also carries the correction value for
   * type 6. If createEvent returns null, nothing is sent and no reply moves the chain forward.
   */
  private void sendBolusCommand(int stepType, int carbAmount) {
    this.stepType = stepType;
    java.util.Calendar eventDate = this.lastTime;
    BolusDeliveryStatus packet = GlucoseUtils.createEvent(eventDate, stepType, carbAmount);
    if (packet != null) {
      PumpManager pm = PumpManager.getInstance(context);
      pm.sendCommand(packet);
    }
  }

  @Override
  public void onShow() {
    // Cleared so that a back press on this showing can schedule a retry again.
    this.postPending = false;

    this.applyTheme();
    // The callback is registered before reqKey is cleared, so any reply arriving now is ignored
    // until an action sets reqKey.
    PumpManager.getInstance(context).addConnectionCallback(eventListener);
    this.reqKey = null;
    this.stepIndex = -1;
    this.bolusUnits = 0;
    this.bolusSubUnits = 0;
    this.carbAmount = -1;
    this.correctionValue = -1;
    this.lastTime = null;

    refreshMenu();
    // A quick-menu item that names one of these actions starts it at once.
    if (data instanceof String) {
      startAction((String) data);
    }
  }

  @Override
  public void onHidden() {
    // Removing the callback stops replies from reaching this screen while it is hidden.
    PumpManager.getInstance(context).removeConnectionCallback(eventListener);
    super.onHidden();
  }

  @Override
  public void onClick(View v) {

  }

  @Override
  public String getTopTitle() {
    return this.context.getString(R.string.str_014);
  }

  @Override
  public boolean isBackEnabled() {
    // Returns false, while onBackPressed still handles the back key itself.
    return false;
  }

  @Override
  public boolean onBackPressed() {
    scheduleReadyCheck();
    // Returning true marks the back press as handled; the screen change happens later through
    // scheduleReadyCheck.
    return true;
  }

  @Override
  public void applyTheme() {
    super.applyTheme();
    menuAdapter.notifyDataSetChanged();
  }

  // Retries every 100 ms until the main screen can be opened
  private void scheduleReadyCheck() {
    if (!this.postPending) {
      this.postPending = true;
      this.post(new Runnable() {
        @Override
        public void run() {
          // openEasyMain returns false while the main screen cannot be opened yet; the same
          // runnable then posts itself again. For example, two failures followed by a success open
          // the screen after about 200 ms.
          if (!openEasyMain()) {
            postDelayed(this, 100);
          }
        }
      });
    }
  }

  private void startBolusAction() {
    this.reqKey = "btnAction_Bolus";
    this.stepIndex = -1;
    // The only start that passes a number (20) to showMessage; the other two use
    // showMessageNoTimeout. The SchedulePacket is sent from the message callback.
    activity.showMessage(context.getString(R.string.str_331), () -> sendBolusStart(), 20);
  }

  private void startBolusCalculationAction() {
    this.reqKey = "btnAction_Bolus_Calculation";
    this.stepIndex = -1;
    activity.showMessageNoTimeout(context.getString(R.string.str_331), () -> sendCalculationRequest());
  }

  private void startBolusSettingsAction() {
    this.reqKey = "btnAction_Bolus_Settings";
    this.stepIndex = -1;
    // Settings use a single StatusPacket request, and the reply opens BolusSettingPage.
    activity.showMessageNoTimeout(context.getString(R.string.str_331), () -> sendBolusSettingsRequest());
  }

  private void sendBolusStart() {
    SchedulePacket packet = new SchedulePacket();
    PumpManager pm = PumpManager.getInstance(context);
    pm.sendCommand(packet);
  }

  private void sendCalculationRequest() {
    ProfilePacket packet = new ProfilePacket();
    PumpManager pm = PumpManager.getInstance(context);
    pm.sendCommand(packet);
  }

  private void sendBolusSettingsRequest() {
    StatusPacket packet = new StatusPacket();
    PumpManager pm = PumpManager.getInstance(context);
    pm.sendCommand(packet);
  }

  /**
   * Acts only while reqKey is non-null and not empty. Paths that break out reach the final line
   * and clear reqKey, while paths that return keep it; for example, a STEP popup with action 0 in
   * the Bolus flow breaks and clears it.
   */
  private void handlePopupResult(int action, String type, PopupIdProvider provider) {
    if (this.reqKey != null && !this.reqKey.equals("")) {
      switch (this.reqKey) {
        case "btnAction_Bolus":
          switch (type) {
            case "BOLUS_SUB_CALCULATION":
              if (provider instanceof BolusCalculationPopup2.CalcResult) {
                BolusCalculationPopup2.CalcResult result = (BolusCalculationPopup2.CalcResult) provider;
                // Mode 1 with a positive bolus keeps the popup's carbs (and sends no correction,
                // -1) and then picks Step2 or the STEP popup by bolusCalculation.getField2. Mode 1
                // with 0 bolus breaks and clears reqKey. Mode -1 falls back to the profile's
                // units.
                if (result.getMode() == 1) {
                  bolusUnits = result.getBolus();
                  carbAmount = result.getCarbohydrates();
                  if (result.getBolus() > 0) {
                    if (bolusCalculation.getField2() == 1) {
                      BolusMenuView.BolusArgs bolusItem = new BolusMenuView.BolusArgs(bolusUnits, carbAmount, -1, false, PumpManager.getInstance(activity).isExtendedProtocol());
                      router.showSubScreenWithData(AppResources.SubScreen.v_Sub_Bolus_Step2, bolusItem, null, BaseScreen.Direction.IN_LEFT_SYNC, null);
                    } else {
                      StepBolusPopup.show(activity, store, "STEP", popupCallback, bolusUnits, bolusProgress.getField10(), bolusProgress.getField12(), stepIndex);
                    }
                    return;
                  }
                } else if (result.getMode() == -1) {
                  if (bolusCalculation.getField2() == 1) {
                    reqKey = null;
                    bolusUnits = bolusProgress.getField4();
                    bolusSubUnits = 0;
                    BolusMenuView.BolusArgs bolusItem = new BolusMenuView.BolusArgs(bolusUnits);
                    router.showSubScreenWithData(AppResources.SubScreen.v_Sub_Bolus_Step2, bolusItem, null, BaseScreen.Direction.IN_LEFT_SYNC, null);
                  } else {
                    this.stepIndex = bolusProgress.getField3();
                    bolusUnits = bolusProgress.getField4();
                    StepBolusPopup.show(activity, store, "STEP", popupCallback, bolusUnits, bolusProgress.getField10(), bolusProgress.getField12(), stepIndex);
                  }
                  return;
                }
              }
              break;
            case "STEP":
              if (action == 1) {
                if (provider instanceof StepBolusPopup.StepBolusResult) {
                  StepBolusPopup.StepBolusResult result = (StepBolusPopup.StepBolusResult) provider;
                  // A positive amount requests the pump clock behind a progress message, and the
                  // clock reply starts the event chain. Any result still returns, so reqKey stays
                  // set even when nothing is sent.
                  if (result.getAmount() > 0) {
                    bolusUnits = result.getAmount();
                    bolusSubUnits = result.getSpeed();
                    activity.showMessageNoTimeout(context.getString(R.string.str_331), () -> sendClockRequest());
                  }
                }
                return;
              }
              break;
            case "Bolus Calculation?":
              // Action 1 sends BolusPacket, action 0 uses the profile defaults, and any other
              // action returns with reqKey still set.
              if (action == 1) {
                sendBolusConfirm();
              } else if (action == 0) {
                if (bolusCalculation.getField2() == 1) {
                  reqKey = null;
                  bolusUnits = bolusProgress.getField4();
                  bolusSubUnits = 0;
                  BolusMenuView.BolusArgs bolusItem = new BolusMenuView.BolusArgs(bolusUnits);
                  router.showSubScreenWithData(AppResources.SubScreen.v_Sub_Bolus_Step2, bolusItem, null, BaseScreen.Direction.IN_LEFT_SYNC, null);
                } else {
                  this.stepIndex = bolusProgress.getField3();
                  bolusUnits = bolusProgress.getField4();
                  StepBolusPopup.show(activity, store, "STEP", popupCallback, bolusUnits, bolusProgress.getField10(), bolusProgress.getField12(), stepIndex);
                }
              }
              return;
            default:
              break;
          }
          break;
        case "btnAction_Bolus_Calculation":
          switch (type) {
            case "BOLUS_CALCULATION":
              // An accepted popup with a positive bolus stores bolus, carbs and correction and
              // requests a StatusPacket. Anything else breaks and clears reqKey.
              if (action == 1) {
                if (provider instanceof BolusCalculationPopup.CalculationResult) {
                  BolusCalculationPopup.CalculationResult res = (BolusCalculationPopup.CalculationResult) provider;
                  bolusUnits = res.getBolus();
                  carbAmount = res.getCarbs();
                  correctionValue = res.getCorrection();
                  if (this.bolusUnits > 0) {
                    activity.showMessageNoTimeout(context.getString(R.string.str_331), () -> sendBolusSetupRequest());
                    return;
                  }
                }
              }
              break;
            case "STEP":
              if (action == 1) {
                if (provider instanceof StepBolusPopup.StepBolusResult) {
                  StepBolusPopup.StepBolusResult res = (StepBolusPopup.StepBolusResult) provider;
                  if (res.getAmount() > 0) {
                    bolusUnits = res.getAmount();
                    bolusSubUnits = res.getSpeed();
                    // Unlike the Bolus flow, the clock request goes out at once with no progress
                    // message.
                    TaggedCodec pkt = GlucoseUtils.createClockRequest(context);
                    PumpManager pm = PumpManager.getInstance(context);
                    pm.sendCommand(pkt);
                  }
                }
              }
              return;
            default:
              break;
          }
          break;
        // Only SUSPEND_OFF with action 1 sends ValuePacket106, and reqKey stays SUSPEND for its
        // reply. Any other action on that popup clears reqKey, and other popup types return
        // without changing it.
        case "SUSPEND":
          if (type.equals("SUSPEND_OFF")) {
            if (action == 1) {
              TaggedCodec packet = new ValuePacket106();
              PumpManager pm = PumpManager.getInstance(context);
              pm.sendCommand(packet);
              return;
            }
            break;
          }
          return;
        // Any other reqKey, such as the settings key, returns without clearing it.
        default:
          return;
      }
      this.reqKey = null;
    }
  }

  private void sendBolusSetupRequest() {
    // Same packet type as the settings request; the reply is routed to the calculation branch
    // because reqKey differs.
    StatusPacket sData = new StatusPacket();
    PumpManager pm = PumpManager.getInstance(context);
    pm.sendCommand(sData);
  }

  private void sendClockRequest() {
    TaggedCodec pkt = GlucoseUtils.createClockRequest(context);
    PumpManager pm = PumpManager.getInstance(context);
    pm.sendCommand(pkt);
  }

  private void showBolusError() {
    DialogUtil.showDialog(context, context.getString(R.string.str_362), context.getString(R.string.str_287), null);
  }

  private void showBolusErrorOnUi() {
    // Each of these OnUi helpers hides the progress message and passes its dialog to hideMessage
    // to show afterwards.
    activity.hideMessage(() -> showBolusError());
  }

  private void showNoPrimeOnUi() {
    activity.hideMessage(() -> showNoPrimeDialog());
  }

  private void showNoPrimeDialog() {
    DoneDialog.show(activity, store, "NO_PRIME", null, null, context.getString(R.string.str_364));
  }

  private void promptSuspendOff() {
    // Set before the dialog appears, so that both the dialog result and the ValuePacket106 reply
    // are routed to the SUSPEND branches.
    this.reqKey = "SUSPEND";
    activity.hideMessage(() -> showSuspendOffDialog());
  }

  private void showSuspendOffDialog() {
    OkCancelDialog.showWithCallback(activity, store, "SUSPEND_OFF", popupCallback, context.getString(R.string.str_089),
      context.getString(R.string.str_024),
      context.getString(R.string.str_090));
  }

  private void showInfoOnUi() {
    activity.hideMessage(() -> showInfoMessage());
  }

  private void showInfoMessage() {
    DialogUtil.showDialog(context, null, context.getString(R.string.str_087), null);
  }

  /**
   * Java runs field initialisers before the constructor body, so this listener exists before any
   * popup can use it, even though it is declared further down.
   */
  private PopupView.PopupActionListener popupCallback = (action, slider) -> {
    onPopupResult(action, slider);
  };

  private void sendBolusConfirm() {
    // Its BolusPacket reply is handled only in the Bolus branch, where it opens
    // BolusCalculationPopup2.
    BolusPacket packet = new BolusPacket();
    PumpManager pm = PumpManager.getInstance(context);
    pm.sendCommand(packet);
  }

}
