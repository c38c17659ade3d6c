/*
 * Runs the pump's bolus menus as a state machine keyed by currentAction. A menu or popup choice
 * sets the action and sends a request packet, and each pump reply, delivered through
 * resultListener on the handler's thread, decides the next request or popup. Popup answers come
 * back through popupListener into handlePopupResult, so both paths share the amounts, the saved
 * profile and status replies, and the pending record ids. When calculation ids are set, the bolus
 * command is held back until the pump accepts one or two BolusDeliveryStatus records.
 * startBolusMenu must run first: it resets the state and registers the callback every later step
 * relies on.
 */
package app.bolus;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.lormenix.anydana.BaseActivity;
import com.lormenix.anydana.PopupView;
import com.lormenix.anydana.chain.R;
import com.lormenix.anydana.popup.PopupIdProvider;
import com.lormenix.danar.util.PumpManager;

import app.bolus.popup.BolusCalculationPopup;
import app.bolus.popup.BolusCalculationPopup2;
import app.bolus.popup.BolusInjectionPopup;
import app.bolus.popup.DualPatternBolusPopup;
import app.bolus.popup.ExtendedBolusPopup;
import app.bolus.popup.ExtendedBolusPopup2;
import app.bolus.popup.StepBolusPopup;
import app.bolus.popup.StopExtendedBolusPopup;
import app.bolus.popup.StopStepBolusPopup;

import app.packet.ValuePacket106;

import app.bluetooth.packet.DualBolusPacket;
import app.bluetooth.packet.BolusPacket;
import app.bluetooth.packet.DeliveryPacket;
import app.bluetooth.packet.ExtendedBolusStopPacket;
import app.bluetooth.packet.BolusStopPacket;
import app.bluetooth.packet.ProfilePacket;
import app.bluetooth.packet.SchedulePacket;
import app.bluetooth.packet.StatusPacket;
import app.bluetooth.packet.ExtendedBolusPacket;
import app.bluetooth.packet.ValuePacket;

import app.screen.ScreenNavigator;

import codec.tags.TaggedCodec;

import popup.ListSelectDialog;
import popup.OkCancelDialog;

import control.BolusDeliveryStatus;

import app.theme.DialogUtil;

import util.AddressUtils;

import java.util.Calendar;

/**
 * 볼루스 메뉴 팝업과 펌프 응답 패킷에 따른 볼루스 주입 흐름 처리
 */
public class BolusController {

    /**
     * Rebound on every getInstance call through setup; context is the same activity object, used
     * for string lookups, broadcasts and PumpManager.getInstance.
     */
    private BaseActivity activity = null;
    private ScreenNavigator session = null;
    private Handler handler = null;
    private Context context = null;

    /**
     * Selects which branch of onResponse and handlePopupResult runs: btnAction_Bolus,
     * btnAction_Bolus_Calculation, SUSPEND, btnAction_Step, btnAction_Extended,
     * btnAction_Dual_Pettern or p_Bolus_Injection. While it is null, onResponse ignores every
     * reply, because each branch tests for a non-null match and the last one returns.
     */
    private String currentAction = null;
    /**
     * -1 until a ProfilePacket supplies a default; handed to StepBolusPopup and as the first
     * argument of BolusInjectionPopup.
     */
    private int stepAmount = -1;
    /**
     * 0 means no amount chosen yet. The step, extended and dual profile handlers take the profile
     * default only while this is below 1, so an amount set earlier in the same menu session
     * survives into those popups.
     */
    private int bolusAmount = 0;
    /**
     * Second argument of ExtendedBolusPacket and third of DualBolusPacket; filled from the
     * EXTENDED or DUAL_PATTERN popup before the packet is built.
     */
    private int extendedAmount = 0;

    /**
     * Read only when building a DualBolusPacket, either directly after DUAL_PATTERN or after the
     * record chain finishes.
     */
    private int dualPatternAmount = 0;
    /**
     * Speed chosen in the step popup, sent as the second ValuePacket argument; the dual flow
     * zeroes it.
     */
    private int stepSize = 0;
    /**
     * Last StatusPacket of the direct bolus flow. Its field2 is read again when the "Bolus
     * Calculation?" dialog or the sub-calculation popup answers, so those answers depend on this
     * reply having arrived first.
     */
    private StatusPacket bolusCalculation;
    /**
     * ProfilePacket accepted with field2 0 in the bolus or calculation flow. Fields 10 and 12 go
     * to every step and calculation popup opened in those flows, and fields 3 and 4 supply
     * stepAmount and bolusAmount defaults.
     */
    private ProfilePacket bolusRequest;
    /**
     * -1 means no record. Once set by a calculation popup, every amount confirmation sends a type
     * 7 BolusDeliveryStatus carrying this id before the bolus command.
     */
    private int calcId = -1;
    /**
     * -1 means no record. Set only by the BOLUS_CALCULATION result; sent as a type 6 record,
     * either first or after the type 7 record is accepted.
     */
    private int pendingId = -1;
    /**
     * Taken when the user confirms an amount and only filled in by sendPendingCommand if still
     * null, so both records of one chain carry the same time; startBolusMenu clears it.
     */
    private Calendar timestamp = null;
    /**
     * Type of the last record sent by sendPendingCommand; a BolusDeliveryStatus reply reads it to
     * decide whether to send the next record, the bolus command, or nothing.
     */
    private int pendingType = 0;
    /**
     * Passed to BolusInjectionPopup; true only after a DUAL_PATTERN confirmation, reset by a step
     * confirmation and by startBolusMenu.
     */
    private boolean dualPattern = false;

    /**
     * Injection popup answer kept while the stop popup is open, so cancelling the stop popup can
     * rebuild the injection popup with the same values.
     */
    private BolusInjectionPopup.BolusInjectionData pendingInjection;

    /**
     * Creates the single instance on first use and rebinds it on every call, so popups opened
     * later attach to the most recent caller's activity and session while the flow state carries
     * over.
     */
    public static BolusController getInstance(BaseActivity activity, ScreenNavigator session) {
        if (instance == null) {
            instance = new BolusController();
        }
        instance.setup(activity, session);
        return instance;
    }

    /**
     * Holds the one controller; its flow fields persist across getInstance calls until
     * startBolusMenu resets them.
     */
    private static BolusController instance;

    private BolusController() {
    }

    /**
     * new Handler() binds to the Looper of the calling thread, so replies are processed on
     * whichever thread last called getInstance; each call replaces the previous handler.
     */
    private void setup(BaseActivity activity, ScreenNavigator session) {
        this.handler = new Handler();
        this.context = activity;
        this.activity = activity;
        this.session = session;
    }

    /**
     * Kept in a final field so unregisterListener removes exactly the object that startBolusMenu
     * added.
     */
    private final PumpManager.ConnectionCallback resultListener = new PumpManager.ConnectionCallback() {
        // Connection state changes are ignored; only decoded replies drive the flows.
        @Override
        public void onConnectionChanged(boolean handshakeComplete, boolean connected,
                                        boolean disconnected, boolean authenticated,
                                        boolean busy, BluetoothDevice device, boolean err, boolean flag) {
        }

        // Pump replies are reposted to the handler, so every popup and state change below happens
        // on the handler's thread rather than the caller's.
        @Override
        public void onResponse(TaggedCodec taggedCodec) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Only codecs reporting isFromBytes are handled; anything else returns
                        // here without touching state or the listener.
                        if (taggedCodec == null || !taggedCodec.isFromBytes()) {
                            return;
                        }

                        Intent intent;

                        // Direct bolus flow: SchedulePacket, then ProfilePacket, then
                        // StatusPacket, whose field3 picks a plain step popup, a calculation via
                        // BolusPacket, or a question to the user.
                        if (currentAction != null && currentAction.equals("btnAction_Bolus")) {
                            if (taggedCodec instanceof SchedulePacket) {
                                SchedulePacket schedulePacket = (SchedulePacket) taggedCodec;
                                // field2 picks the branch: 0 continues, 1 asks to leave suspend, 2
                                // and 4 show a dialog and then fall through to unregisterListener
                                // at the end, and any other value unregisters without a dialog.
                                if (schedulePacket.getField2() == 0) {
                                    // A non-zero field3 abandons this flow: amounts are cleared
                                    // and the user is sent to the step, extended or dual sub menu
                                    // instead.
                                    if (schedulePacket.getField3() != 0) {
                                        currentAction = null;
                                        bolusAmount = 0;
                                        stepSize = 0;
                                        showSubBolusMenu();
                                        return;
                                    }
                                    // field3 is 0, so the flow continues by requesting the
                                    // profile; its reply arrives as the ProfilePacket branch
                                    // below.
                                    TaggedCodec req = new ProfilePacket();
                                    PumpManager inst = PumpManager.getInstance(context);
                                    inst.sendCommand(req);
                                    return;
                                } else if (schedulePacket.getField2() == 1) {
                                    currentAction = null;
                                    showSuspendConfirm();
                                    return;
                                } else if (schedulePacket.getField2() == 2) {
                                    postShowMessage();
                                } else if (schedulePacket.getField2() == 4) {
                                    showAlert();
                                }
                            } else if (taggedCodec instanceof ProfilePacket) {
                                ProfilePacket profilePacket = (ProfilePacket) taggedCodec;
                                if (profilePacket.getField2() == 0) {
                                    // Saved before asking for status, because the StatusPacket and
                                    // later popup answers read its fields.
                                    bolusRequest = profilePacket;
                                    TaggedCodec req = new StatusPacket();
                                    PumpManager inst = PumpManager.getInstance(context);
                                    inst.sendCommand(req);
                                    return;
                                } else if (profilePacket.getField2() == 1) {
                                    currentAction = null;
                                    showSuspendConfirm();
                                    return;
                                } else if (profilePacket.getField2() == 2) {
                                    postShowMessage();
                                } else if (profilePacket.getField2() == 4) {
                                    showAlert();
                                }
                            } else if (taggedCodec instanceof StatusPacket) {
                                // Stored for the "Bolus Calculation?" answer and the
                                // sub-calculation result, which read its field2 again.
                                bolusCalculation = (StatusPacket) taggedCodec;
                                int mode = bolusCalculation.getField3();
                                // field3 0 opens the step popup directly, 1 starts a calculation,
                                // and any other value lets the user decide through a dialog
                                // answered under the id "Bolus Calculation?".
                                if (mode == 0) {
                                    // field2 1 sends the user to the sub menu with amounts cleared
                                    // instead of the step popup; the same check recurs in
                                    // handlePopupResult.
                                    if (bolusCalculation.getField2() == 1) {
                                        currentAction = null;
                                        bolusAmount = 0;
                                        stepSize = 0;
                                        showSubBolusMenu();
                                        return;
                                    }
                                    // Defaults come from the saved profile: field3 for stepAmount
                                    // and field4 for bolusAmount.
                                    stepAmount = bolusRequest.getField3();
                                    bolusAmount = bolusRequest.getField4();
                                    StepBolusPopup.show(
                                            activity, session, "STEP", popupListener, bolusAmount, bolusRequest.getField10(), bolusRequest.getField12(),
                                            stepAmount);
                                    return;
                                } else if (mode == 1) {
                                    startCalculationConfirm();
                                    return;
                                } else {
                                    OkCancelDialog.showWithCallback(
                                            activity, session, "Bolus Calculation?", popupListener, context.getString(R.string.str_103),
                                            context.getString(R.string.str_024), context.getString(R.string.str_090));
                                    return;
                                }
                            } else if (taggedCodec instanceof BolusDeliveryStatus) {
                                BolusDeliveryStatus deliveryStatus = (BolusDeliveryStatus) taggedCodec;
                                // Result 0 advances the record chain. Example with calcId 12 and
                                // pendingId 3: the confirmation sent type 7 with 12; its accepted
                                // reply sends type 6 with 3; that reply, with pendingType 6, sends
                                // the ValuePacket. With pendingType 7 and no pendingId, the
                                // ValuePacket goes out at once; any other pendingType stops here.
                                if (deliveryStatus.getResult() == 0) {
                                    if (pendingType == 7) {
                                        if (pendingId != -1) {
                                            sendPendingCommand(6, pendingId);
                                            return;
                                        }
                                    } else if (pendingType != 6) {
                                        return;
                                    }
                                    // Bolus command built from the confirmed amount and speed; its
                                    // reply is handled by the ValuePacket branch.
                                    ValuePacket valuePacket = new ValuePacket(bolusAmount, stepSize);
                                    PumpManager inst = PumpManager.getInstance(context);
                                    inst.sendCommand(valuePacket);
                                    return;
                                }
                                // Any non-zero result ends the flow: it falls through to
                                // unregisterListener below.
                                currentAction = null;
                            } else if (taggedCodec instanceof ValuePacket) {
                                ValuePacket valuePacket = (ValuePacket) taggedCodec;
                                // Cleared before checking the value, so a failure ends the flow at
                                // unregisterListener and a success switches to p_Bolus_Injection
                                // inside startPBolusInjection.
                                currentAction = null;
                                if (valuePacket.getValue() == 0) {
                                    // Success returns early, keeping the callback registered while
                                    // the injection popup is shown.
                                    startPBolusInjection(stepAmount, bolusAmount, stepSize, false);
                                    return;
                                } else if (valuePacket.getValue() == 16) {
                                    DialogUtil.showDialog(context, null, context.getString(R.string.str_101), null);
                                } else if (valuePacket.getValue() == 32) {
                                    DialogUtil.showDialog(context, null, context.getString(R.string.str_104), null);
                                } else if (valuePacket.getValue() == 64) {
                                    DialogUtil.showDialog(context, null, context.getString(R.string.str_105), null);
                                } else {
                                    DialogUtil.showDialog(context, null, context.getString(R.string.str_102), null);
                                }
                            } else if (taggedCodec instanceof BolusPacket) {
                                // BolusPacket is the reply to startCalculationConfirm; field2 0
                                // opens the sub-calculation popup with fields 3 and 5 plus the
                                // saved profile's fields 10 and 12.
                                BolusPacket bolusPacket = (BolusPacket) taggedCodec;
                                if (bolusPacket.getField2() == 0) {
                                    BolusCalculationPopup2.create(
                                            activity, session, "BOLUS_SUB_CALCULATION", popupListener, bolusPacket.getField3(), bolusPacket.getField5(),
                                            bolusRequest.getField10(), bolusRequest.getField12());
                                    return;
                                } else if (bolusPacket.getField2() == 2) {
                                    postShowMessage();
                                } else if (bolusPacket.getField2() == 4) {
                                    showAlert();
                                }
                            }
                        } else if (currentAction != null && currentAction.equals("btnAction_Bolus_Calculation")) {
                            if (taggedCodec instanceof ProfilePacket) {
                                ProfilePacket profilePacket = (ProfilePacket) taggedCodec;
                                if (profilePacket.getField2() == 0) {
                                    bolusRequest = profilePacket;
                                    // In the calculation flow, an accepted profile is followed by
                                    // a DeliveryPacket request instead of a StatusPacket
                                    // request.
                                    TaggedCodec req = new DeliveryPacket();
                                    PumpManager inst = PumpManager.getInstance(context);
                                    inst.sendCommand(req);
                                    return;
                                } else if (profilePacket.getField2() == 1) {
                                    currentAction = null;
                                    showSuspendConfirm();
                                    return;
                                } else if (profilePacket.getField2() == 2) {
                                    postShowMessage();
                                } else if (profilePacket.getField2() == 4) {
                                    showAlert();
                                }
                            } else if (taggedCodec instanceof DeliveryPacket) {
                                DeliveryPacket infoPacket = (DeliveryPacket) taggedCodec;
                                // Unlike the bolus flow, field2 1 has no suspend branch here; 0
                                // opens the popup, 2 and 4 show dialogs, and others fall through
                                // to unregisterListener.
                                if (infoPacket.getField2() == 0) {
                                    // Field order must follow BolusCalculationPopup.create's
                                    // parameters. The getter numbering does not follow that order.
                                    BolusCalculationPopup.create(
                                            activity, session, "BOLUS_CALCULATION", popupListener, infoPacket.getField3(), infoPacket.getField5(),
                                            infoPacket.getField7(), infoPacket.getField9(), infoPacket.getField11(), infoPacket.getField13(),
                                            infoPacket.getField15(), bolusRequest.getField10(), bolusRequest.getField12());
                                    return;
                                } else if (infoPacket.getField2() == 2) {
                                    postShowMessage();
                                } else if (infoPacket.getField2() == 4) {
                                    showAlert();
                                }
                            } else if (taggedCodec instanceof StatusPacket) {
                                // This StatusPacket answers the request sent after the calculation
                                // popup. field2 1 sends the user to the sub menu; otherwise the
                                // step popup shows the calculated bolusAmount with stepAmount
                                // still -1 from the menu choice.
                                if (((StatusPacket) taggedCodec).getField2() == 1) {
                                    currentAction = null;
                                    showSubBolusMenu();
                                    return;
                                }
                                StepBolusPopup.show(
                                        activity, session, "STEP", popupListener, bolusAmount, bolusRequest.getField10(), bolusRequest.getField12(),
                                        stepAmount);
                                return;
                            } else if (taggedCodec instanceof BolusDeliveryStatus) {
                                BolusDeliveryStatus deliveryStatus = (BolusDeliveryStatus) taggedCodec;
                                // Same record chain as the bolus flow, ending in a ValuePacket
                                // once the last pending record is accepted.
                                if (deliveryStatus.getResult() == 0) {
                                    if (pendingType == 7) {
                                        if (pendingId != -1) {
                                            sendPendingCommand(6, pendingId);
                                            return;
                                        }
                                    } else if (pendingType != 6) {
                                        return;
                                    }
                                    ValuePacket valuePacket = new ValuePacket(bolusAmount, stepSize);
                                    PumpManager inst = PumpManager.getInstance(context);
                                    inst.sendCommand(valuePacket);
                                    return;
                                }
                                currentAction = null;
                            } else if (taggedCodec instanceof ValuePacket) {
                                ValuePacket valuePacket = (ValuePacket) taggedCodec;
                                currentAction = null;
                                // Here only 16 gets its own message; 32 and every other non-zero
                                // value show str_102 before the flow unregisters.
                                if (valuePacket.getValue() == 0) {
                                    startPBolusInjection(stepAmount, bolusAmount, stepSize, false);
                                    return;
                                } else if (valuePacket.getValue() == 16) {
                                    DialogUtil.showDialog(context, null, context.getString(R.string.str_101), null);
                                } else if (valuePacket.getValue() == 32) {
                                    DialogUtil.showDialog(context, null, context.getString(R.string.str_102), null);
                                } else {
                                    DialogUtil.showDialog(context, null, context.getString(R.string.str_102), null);
                                }
                            }
                        } else if (currentAction != null && currentAction.equals("SUSPEND")) {
                            // SUSPEND waits only for the ValuePacket106 reply to the SUSPEND_OFF
                            // confirmation; the reply's content is not checked before refreshing
                            // the main screen and dropping the callback.
                            if (!(taggedCodec instanceof ValuePacket106)) {
                                return;
                            }
                            unregisterListener();
                            intent = new Intent("com.lormenix.intent.action.MAIN_TOP_INFO_CHANGE");
                            context.sendBroadcast(intent);
                            return;
                        } else if (currentAction != null && currentAction.equals("btnAction_Step")) {
                            // Step flow, entered from the sub menu: SchedulePacket, optionally a
                            // confirmation, then ProfilePacket and the step popup.
                            if (taggedCodec instanceof SchedulePacket) {
                                SchedulePacket schedulePacket = (SchedulePacket) taggedCodec;
                                if (schedulePacket.getField2() == 0) {
                                    // field3 0 goes straight to the profile request; a non-zero
                                    // value first asks the user through the "Extend Bolus
                                    // Delivering" dialog, whose OK also calls startBolus.
                                    if (schedulePacket.getField3() == 0) {
                                        startBolus();
                                        return;
                                    }
                                    OkCancelDialog.showWithCallback(
                                            activity, session, "Extend Bolus Delivering", popupListener, context.getString(R.string.str_106),
                                            context.getString(R.string.str_024), context.getString(R.string.str_090));
                                    return;
                                } else if (schedulePacket.getField2() == 2) {
                                    postShowMessage();
                                } else if (schedulePacket.getField2() == 4) {
                                    showAlert();
                                }
                            } else if (taggedCodec instanceof ProfilePacket) {
                                ProfilePacket profilePacket = (ProfilePacket) taggedCodec;
                                if (profilePacket.getField2() == 0) {
                                    // stepAmount is reset and refilled only together with
                                    // bolusAmount. Example: a sub-calculation set bolusAmount to
                                    // 20 and led to the sub menu without clearing it, so the popup
                                    // opens at 20 with stepAmount -1; with bolusAmount 0 both come
                                    // from profile fields 3 and 4.
                                    stepAmount = -1;
                                    if (bolusAmount < 1) {
                                        stepAmount = profilePacket.getField3();
                                        bolusAmount = profilePacket.getField4();
                                    }
                                    StepBolusPopup.show(
                                            activity, session, "STEP", popupListener, bolusAmount, profilePacket.getField10(), profilePacket.getField12(),
                                            stepAmount);
                                    return;
                                } else if (profilePacket.getField2() == 2) {
                                    postShowMessage();
                                } else if (profilePacket.getField2() == 4) {
                                    showAlert();
                                }
                            } else if (taggedCodec instanceof BolusDeliveryStatus) {
                                BolusDeliveryStatus deliveryStatus = (BolusDeliveryStatus) taggedCodec;
                                // Same record chain; the final bolus command is a ValuePacket.
                                if (deliveryStatus.getResult() == 0) {
                                    if (pendingType == 7) {
                                        if (pendingId != -1) {
                                            sendPendingCommand(6, pendingId);
                                            return;
                                        }
                                    } else if (pendingType != 6) {
                                        return;
                                    }
                                    ValuePacket valuePacket = new ValuePacket(bolusAmount, stepSize);
                                    PumpManager inst = PumpManager.getInstance(context);
                                    inst.sendCommand(valuePacket);
                                    return;
                                }
                                currentAction = null;
                            } else if (taggedCodec instanceof ValuePacket) {
                                ValuePacket valuePacket = (ValuePacket) taggedCodec;
                                currentAction = null;
                                if (valuePacket.getValue() == 0) {
                                    // dualPattern was cleared at the step confirmation, so the
                                    // injection popup opens in its non-dual mode.
                                    startPBolusInjection(stepAmount, bolusAmount, stepSize, dualPattern);
                                    return;
                                } else if (valuePacket.getValue() == 16) {
                                    DialogUtil.showDialog(context, null, context.getString(R.string.str_101), null);
                                } else if (valuePacket.getValue() == 32) {
                                    DialogUtil.showDialog(context, null, context.getString(R.string.str_104), null);
                                } else if (valuePacket.getValue() == 64) {
                                    DialogUtil.showDialog(context, null, context.getString(R.string.str_105), null);
                                } else {
                                    DialogUtil.showDialog(context, null, context.getString(R.string.str_102), null);
                                }
                                // Any non-zero value ends the step flow: refresh broadcast and
                                // callback removal.
                                unregisterListener();
                                intent = new Intent("com.lormenix.intent.action.MAIN_TOP_INFO_CHANGE");
                                context.sendBroadcast(intent);
                                return;
                            } else {
                                // Replies of other types are ignored without ending the flow,
                                // unlike the other action branches.
                                return;
                            }
                        } else {
                            // && binds tighter than ||, so this returns when currentAction is null
                            // or matches neither the extended nor the dual action.
                            if (currentAction == null || !currentAction.equals("btnAction_Extended")
                                    && !currentAction.equals("btnAction_Dual_Pettern")) {
                                return;
                            }

                            if (taggedCodec instanceof SchedulePacket) {
                                SchedulePacket schedulePacket = (SchedulePacket) taggedCodec;
                                if (schedulePacket.getField2() == 0) {
                                    // A non-zero field3 shows the running extended bolus, from
                                    // fields 4, 5, 7 and 9, instead of starting a new one;
                                    // confirming it leads to the StopExtendedBolus popup.
                                    if (schedulePacket.getField3() != 0) {
                                        ExtendedBolusPopup2.show(
                                                activity, session, "Extended_Injection", popupListener, schedulePacket.getField4(),
                                                schedulePacket.getField5(), schedulePacket.getField7(), schedulePacket.getField9());
                                        return;
                                    }
                                    // Nothing is running, so the profile request follows and the
                                    // popup is chosen by the action in the ProfilePacket branch.
                                    startBolus();
                                    return;
                                } else if (schedulePacket.getField2() == 2) {
                                    postShowMessage();
                                } else if (schedulePacket.getField2() == 4) {
                                    showAlert();
                                }
                            } else if (taggedCodec instanceof ExtendedBolusStopPacket) {
                                // Reply to the stop request. The action is cleared in both cases,
                                // but only value 0 refreshes and unregisters; a non-zero value
                                // returns with the callback still registered, which then ignores
                                // replies.
                                ExtendedBolusStopPacket stopPacket = (ExtendedBolusStopPacket) taggedCodec;
                                currentAction = null;
                                if (stopPacket.getValue() != 0) {
                                    return;
                                }
                                unregisterListener();
                                intent = new Intent("com.lormenix.intent.action.MAIN_TOP_INFO_CHANGE");
                                context.sendBroadcast(intent);
                                return;
                            } else if (taggedCodec instanceof ProfilePacket) {
                                // Same default rule as the step flow, then either the extended or
                                // the dual popup depending on which sub menu entry started the
                                // flow.
                                ProfilePacket profilePacket = (ProfilePacket) taggedCodec;
                                if (profilePacket.getField2() == 0) {
                                    stepAmount = -1;
                                    if (bolusAmount < 1) {
                                        stepAmount = profilePacket.getField3();
                                        bolusAmount = profilePacket.getField4();
                                    }
                                    if (currentAction.equals("btnAction_Extended")) {
                                        ExtendedBolusPopup.create(
                                                activity, session, "EXTENDED", popupListener, bolusAmount,
                                                profilePacket.getField10(), profilePacket.getField12());
                                        return;
                                    }
                                    if (currentAction.equals("btnAction_Dual_Pettern")) {
                                        DualPatternBolusPopup.create(
                                                activity, session, "DUAL_PATTERN", popupListener, bolusAmount,
                                                profilePacket.getField10(), profilePacket.getField12());
                                    }
                                    return;
                                } else if (profilePacket.getField2() == 2) {
                                    postShowMessage();
                                } else if (profilePacket.getField2() == 4) {
                                    showAlert();
                                }
                            } else if (taggedCodec instanceof BolusDeliveryStatus) {
                                BolusDeliveryStatus deliveryStatus = (BolusDeliveryStatus) taggedCodec;
                                // Same record chain, but the final packet depends on the action:
                                // ExtendedBolusPacket (amount, duration) or DualBolusPacket (step,
                                // extended, period).
                                if (deliveryStatus.getResult() == 0) {
                                    if (pendingType == 7) {
                                        if (pendingId != -1) {
                                            sendPendingCommand(6, pendingId);
                                            return;
                                        }
                                    } else if (pendingType != 6) {
                                        return;
                                    }
                                    TaggedCodec req;
                                    if (currentAction.equals("btnAction_Extended")) {
                                        req = new ExtendedBolusPacket(bolusAmount, extendedAmount);
                                    } else if (currentAction.equals("btnAction_Dual_Pettern")) {
                                        req = new DualBolusPacket(bolusAmount, dualPatternAmount, extendedAmount);
                                    } else {
                                        return;
                                    }
                                    PumpManager inst = PumpManager.getInstance(context);
                                    inst.sendCommand(req);
                                    return;
                                }
                                currentAction = null;
                            } else if (taggedCodec instanceof ExtendedBolusPacket) {
                                // A non-zero status only clears the action and keeps the callback;
                                // status 0 refreshes the main screen and unregisters.
                                ExtendedBolusPacket extendedPacket = (ExtendedBolusPacket) taggedCodec;
                                currentAction = null;
                                if (extendedPacket.getStatus() != 0) {
                                    return;
                                }
                                unregisterListener();
                                intent = new Intent("com.lormenix.intent.action.MAIN_TOP_INFO_CHANGE");
                                context.sendBroadcast(intent);
                                return;
                            } else if (taggedCodec instanceof DualBolusPacket) {
                                // Success opens the injection popup with stepSize 0 and
                                // dualPattern true from the DUAL_PATTERN confirmation; failure
                                // shows str_102, refreshes and unregisters.
                                DualBolusPacket dualPacket = (DualBolusPacket) taggedCodec;
                                currentAction = null;
                                if (dualPacket.getValue() == 0) {
                                    startPBolusInjection(stepAmount, bolusAmount, stepSize, dualPattern);
                                    return;
                                }
                                DialogUtil.showDialog(context, null, context.getString(R.string.str_102), null);
                                unregisterListener();
                                intent = new Intent("com.lormenix.intent.action.MAIN_TOP_INFO_CHANGE");
                                context.sendBroadcast(intent);
                                return;
                            } else {
                                return;
                            }
                        }

                        // Reached only by branches that did not return: message and alert codes,
                        // unexpected values and failed delivery records. It ends the flow by
                        // clearing the action and dropping the callback.
                        unregisterListener();
                    } catch (Exception e) {
                        // Any exception in handling is printed and swallowed; the fields keep
                        // whatever values they had when it was thrown and the callback stays
                        // registered.
                        e.printStackTrace();
                    }
                }
            });
        }

    };


    /**
     * The current message view is hidden first and the dialog is shown from its callback, so the
     * two do not overlap.
     */
    private void postShowMessage() {
        activity.hideMessage(() -> showMessage());
    }

    private void showMessage() {
        DialogUtil.showDialog(context, context.getString(R.string.str_362), context.getString(R.string.str_287), null);
    }

    /**
     * Shown with no title for reply code 4 in every request branch.
     */
    private void showAlert() {
        String title = null;
        String msg = context.getString(R.string.str_087);

        DialogUtil.showDialog(context, title, msg, null);
    }

    /**
     * Single receiver for every popup this controller opens; the popup id, not the listener, tells
     * them apart.
     */
    private final PopupView.PopupActionListener popupListener = new PopupView.PopupActionListener() {

        @Override
        public void onPopupAction(int actionType, Object payload) {

            // Payloads without a PopupIdProvider end the flow at once; otherwise the id from
            // getPopupId2 drives the routing.
            if (payload != null && payload instanceof PopupIdProvider) {
                PopupIdProvider idProvider = (PopupIdProvider) payload;
                handlePopupResult(actionType, idProvider.getPopupId2(), idProvider);
            } else {
                unregisterListener();
            }

        }

    };

    /**
     * Routes by popup id for the top and sub menus regardless of the action, then by the current
     * action and id for all other popups. Branches that return keep the flow alive; every other
     * path falls through to unregisterListener at the end.
     */
    private void handlePopupResult(int actionType, String actionId, PopupIdProvider payload) {

        // A null or empty id returns without unregistering, so the flow stays as it was.
        if (actionId == null || actionId.equals("")) {
            return;
        }

        Intent intent;

        if (AddressUtils.isEqual(actionId, "BOLUS_ACTION") == true) {

            // Only an OK with a list result starts a flow; a cancel or any other index falls
            // through and unregisters.
            if (actionType == 1 && payload instanceof ListSelectDialog.ListResult) {
                int sel2 = ((ListSelectDialog.ListResult) payload).getIndex();

                if (sel2 == 0) {
                    // Direct bolus: asks for the schedule first; stepAmount is reset so a default
                    // is taken again from the profile.
                    currentAction = "btnAction_Bolus";
                    stepAmount = -1;
                    SchedulePacket p106 = new SchedulePacket();
                    PumpManager pm106 = PumpManager.getInstance(context);
                    pm106.sendCommand(p106);
                    return;
                } else if (sel2 == 1) {
                    // Calculation flow skips the schedule request and asks for the profile
                    // directly.
                    currentAction = "btnAction_Bolus_Calculation";
                    stepAmount = -1;
                    ProfilePacket p110 = new ProfilePacket();
                    PumpManager pm110 = PumpManager.getInstance(context);
                    pm110.sendCommand(p110);
                    return;
                }
            }

        } else {
            // Indexes follow the item order built in showSubBolusMenu: 0 step, 1 extended, 2 dual;
            // each begins with the same SchedulePacket request.
            if (AddressUtils.isEqual(actionId, "v_Sub_Bolus_Step2") == true) {
                if (actionType == 1) {

                    if (payload instanceof ListSelectDialog.ListResult) {
                        int sel2 = ((ListSelectDialog.ListResult) payload).getIndex();

                        if (sel2 == 0) {
                            currentAction = "btnAction_Step";
                            startBolusInput();
                            return;
                        } else if (sel2 == 1) {
                            currentAction = "btnAction_Extended";
                            startBolusInput();
                            return;
                        } else if (sel2 == 2) {
                            currentAction = "btnAction_Dual_Pettern";
                            startBolusInput();
                            return;
                        }
                    }
                }

            } else {
                // Checked before the id, because during an injection both the injection popup and
                // its stop popup report here.
                if (AddressUtils.isEqual(currentAction, "p_Bolus_Injection") == true) {

                    if (AddressUtils.isEqual(actionId, "p_Bolus_Injection") == true) {
                        if (!(payload instanceof BolusInjectionPopup.BolusInjectionData)) {
                            return;
                        }
                        // OK keeps the injection values and opens the stop confirmation under id
                        // BACK; any other answer refreshes the main screen and falls through to
                        // unregister.
                        if (actionType == 1) {
                            pendingInjection = (BolusInjectionPopup.BolusInjectionData) payload;
                            String title = context.getString(R.string.str_125);
                            int bolusTotal = pendingInjection.getTotalBolus();
                            int speed = pendingInjection.getSpeed();
                            int delivered = pendingInjection.getDelivered();
                            StopStepBolusPopup.create(activity, session, "BACK", popupListener, title, bolusTotal, speed, delivered);
                            return;
                        } else {
                            intent = new Intent("com.lormenix.intent.action.MAIN_TOP_INFO_CHANGE");
                            context.sendBroadcast(intent);
                        }
                    } else {
                        // Only BACK is accepted from the stop popup here; any other id returns
                        // with the flow intact.
                        if (AddressUtils.isEqual(actionId, "BACK") != true) {
                            return;
                        }
                        // Cancelling the stop popup reopens the injection popup from the saved
                        // values. Code 2 means the bolus ended while the stop popup was open.
                        if (actionType == 0) {
                            int mode = pendingInjection.getType();
                            int bolusTotal = pendingInjection.getTotalBolus();
                            int speed = pendingInjection.getSpeed();
                            boolean stopping = pendingInjection.isStopping();
                            int delivered = pendingInjection.getDelivered();
                            BolusInjectionPopup.show(activity, session, "p_Bolus_Injection", popupListener, mode, bolusTotal, speed, stopping, delivered);
                            return;
                        } else {
                            // Only 1 sends the stop command; every non-zero answer refreshes the
                            // main screen and then unregisters.
                            if (actionType == 1) {
                                // 주입 중지
                                PumpManager.getInstance(context).sendCommand(new BolusStopPacket());
                            }
                            intent = new Intent("com.lormenix.intent.action.MAIN_TOP_INFO_CHANGE");
                            context.sendBroadcast(intent);
                        }
                    }
                } else {
                    // Below this point the action decides: everything except btnAction_Bolus is
                    // handled first, and the direct bolus popups are matched by id in the else-if
                    // chain further down.
                    if (!currentAction.equals("btnAction_Bolus")) {

                        if (currentAction.equals("btnAction_Bolus_Calculation")) {

                            if (actionId.equals("BOLUS_CALCULATION")) {

                                // The calculation result sets bolusAmount and both record ids,
                                // then requests a StatusPacket whose reply opens the step popup.
                                if (actionType == 1 && payload != null) {
                                    if (payload instanceof BolusCalculationPopup.CalculationResult) {
                                        BolusCalculationPopup.CalculationResult extendedBolusResult = (BolusCalculationPopup.CalculationResult) payload;
                                        bolusAmount = extendedBolusResult.getBolus();
                                        // getCarbs feeds calcId and getCorrection feeds pendingId,
                                        // so both a type 7 and a type 6 record may follow the
                                        // confirmation.
                                        calcId = extendedBolusResult.getCarbs();
                                        pendingId = extendedBolusResult.getCorrection();

                                        TaggedCodec eVPacket12 = new StatusPacket();
                                        PumpManager pm110 = PumpManager.getInstance(context);
                                        pm110.sendCommand(eVPacket12);
                                        return;
                                    }
                                }
                            } else if (actionId.equals("STEP")) {

                                // Cancel or a wrong payload returns without ending the flow, as
                                // does a non-positive amount just below.
                                if (actionType != 1 || !(payload instanceof StepBolusPopup.StepBolusResult)) {
                                    return;
                                }
                                StepBolusPopup.StepBolusResult stepBolusResult2 = (StepBolusPopup.StepBolusResult) payload;
                                if (stepBolusResult2.getAmount() <= 0) {
                                    return;
                                }
                                bolusAmount = stepBolusResult2.getAmount();
                                stepSize = stepBolusResult2.getSpeed();
                                timestamp = Calendar.getInstance();
                                // calcId takes priority: its type 7 record goes first and the
                                // BolusDeliveryStatus handler sends the type 6 record afterwards;
                                // with neither id set the bolus command goes out directly.
                                if (calcId != -1) {
                                    sendPendingCommand(7, calcId);
                                    return;
                                } else if (pendingId != -1) {
                                    sendPendingCommand(6, pendingId);
                                    return;
                                } else {
                                    TaggedCodec eVPacket13 = new ValuePacket(bolusAmount, stepSize);
                                    PumpManager pm110 = PumpManager.getInstance(context);
                                    pm110.sendCommand(eVPacket13);
                                    return;
                                }
                            }
                        } else if (currentAction.equals("SUSPEND")) {

                            // Only the SUSPEND_OFF dialog is answered in this state; OK asks the
                            // pump to resume, and any other answer falls through to unregister.
                            if (!actionId.equals("SUSPEND_OFF")) {
                                return;
                            }

                            if (actionType == 1) {
                                TaggedCodec eVPacketB = new ValuePacket106();
                                PumpManager pm106 = PumpManager.getInstance(context);
                                pm106.sendCommand(eVPacketB);
                                return;
                            }
                        } else if (currentAction.equals("btnAction_Step")) {

                            // OK on the running-extended-bolus warning continues with the profile
                            // request; cancel ends the flow.
                            if (actionId.equals("Extend Bolus Delivering")) {

                                if (actionType == 1) {
                                    startBolus();
                                    return;
                                }
                            } else {
                                if (!actionId.equals("STEP")) {
                                    return;
                                }
                                if (actionType == 1 && payload instanceof StepBolusPopup.StepBolusResult) {
                                    StepBolusPopup.StepBolusResult stepBolusResult2 = (StepBolusPopup.StepBolusResult) payload;
                                    // Amounts of 1 or less, unlike the >0 test in the other step
                                    // handlers, fall through and end the flow.
                                    if (stepBolusResult2.getAmount() > 1) {
                                        bolusAmount = stepBolusResult2.getAmount();
                                        stepSize = stepBolusResult2.getSpeed();
                                        dualPattern = false;
                                        timestamp = Calendar.getInstance();
                                        if (calcId != -1) {
                                            sendPendingCommand(7, calcId);
                                            return;
                                        } else if (pendingId != -1) {
                                            sendPendingCommand(6, pendingId);
                                            return;
                                        } else {
                                            TaggedCodec eVPacket13 = new ValuePacket(bolusAmount, stepSize);
                                            PumpManager pm110 = PumpManager.getInstance(context);
                                            pm110.sendCommand(eVPacket13);
                                            return;
                                        }
                                    }
                                }
                            }
                        } else {
                            if (!currentAction.equals("btnAction_Extended")
                                    && !currentAction.equals("btnAction_Dual_Pettern")) {
                                return;
                            }

                            // OK on the running extended bolus opens the stop confirmation with
                            // its duration, total, elapsed minutes and delivered amount.
                            if (actionId.equals("Extended_Injection")) {
                                if (actionType == 1 && payload instanceof ExtendedBolusPopup2.ExtendedBolusResult) {
                                    ExtendedBolusPopup2.ExtendedBolusResult extendedBolusResult = (ExtendedBolusPopup2.ExtendedBolusResult) payload;
                                    int duration = extendedBolusResult.getDuration();
                                    int totalBolus = extendedBolusResult.getTotalBolus();
                                    int elapsedMinutes = extendedBolusResult.getElapsedMinutes();
                                    int passedBolus = extendedBolusResult.getPassedBolus();
                                    StopExtendedBolusPopup.show(activity, session, "StopExtendedBolus", popupListener, duration, totalBolus, elapsedMinutes, passedBolus);
                                    return;
                                }
                            } else if (actionId.equals("StopExtendedBolus")) {
                                if (actionType == 1) {
                                    // Requests the stop. The reply is handled by the ExtendedBolusStopPacket
                                    // branch.
                                    PumpManager.getInstance(context).sendCommand(new ExtendedBolusStopPacket());
                                    return;
                                }
                            } else if (actionId.equals("EXTENDED")) {

                                if (actionType == 1 && payload instanceof ExtendedBolusPopup.ExtendedBolusResult) {
                                    ExtendedBolusPopup.ExtendedBolusResult extendedBolusResult = (ExtendedBolusPopup.ExtendedBolusResult) payload;
                                    // Amounts of 1 or less fall through and end the flow; larger
                                    // ones are stored and either start the record chain or send
                                    // the extended bolus at once.
                                    if (extendedBolusResult.getBolusAmount() > 1) {
                                        bolusAmount = extendedBolusResult.getBolusAmount();
                                        // extendedAmount holds the popup's duration. ExtendedBolusPacket
                                        // is always built as (bolusAmount, extendedAmount).
                                        extendedAmount = extendedBolusResult.getDuration();
                                        timestamp = Calendar.getInstance();
                                        if (calcId != -1) {
                                            sendPendingCommand(7, calcId);
                                            return;
                                        } else if (pendingId != -1) {
                                            sendPendingCommand(6, pendingId);
                                            return;
                                        } else {
                                            TaggedCodec eVPacket13 = new ExtendedBolusPacket(bolusAmount, extendedAmount);
                                            PumpManager pm110 = PumpManager.getInstance(context);
                                            pm110.sendCommand(eVPacket13);
                                            return;
                                        }
                                    }
                                }
                            } else {
                                // In extended or dual state any id other than the four handled
                                // here returns without ending the flow.
                                if (!actionId.equals("DUAL_PATTERN")) {
                                    return;
                                }

                                if (actionType == 1 && payload instanceof DualPatternBolusPopup.DualPatternResult) {
                                    DualPatternBolusPopup.DualPatternResult dualPatternResult = (DualPatternBolusPopup.DualPatternResult) payload;
                                    // Steps of 1 or less fall through and end the flow.
                                    if (dualPatternResult.getStep() > 1) {
                                        // The step part is bolusAmount, the extended part
                                        // dualPatternAmount and the period extendedAmount, the
                                        // duration as in the extended flow. Both DualBolusPacket
                                        // sends read this mapping as (step, extended, period).
                                        bolusAmount = dualPatternResult.getStep();
                                        dualPatternAmount = dualPatternResult.getExtend();
                                        extendedAmount = dualPatternResult.getPeriod();
                                        // Zeroed so the injection popup shown after a DualBolusPacket
                                        // success gets a step size of 0.
                                        stepSize = 0;
                                        dualPattern = true;
                                        timestamp = Calendar.getInstance();
                                        if (calcId != -1) {
                                            sendPendingCommand(7, calcId);
                                            return;
                                        } else if (pendingId != -1) {
                                            sendPendingCommand(6, pendingId);
                                            return;
                                        } else {
                                            TaggedCodec eVPacket13 = new DualBolusPacket(bolusAmount, dualPatternAmount, extendedAmount);
                                            PumpManager pm110 = PumpManager.getInstance(context);
                                            pm110.sendCommand(eVPacket13);
                                            return;
                                        }
                                    }
                                }
                            }
                        }
                    } else if (actionId.equals("Bolus Calculation?")) {
                        // OK runs the calculation through BolusPacket, cancel (0) opens the plain
                        // step popup as mode 0 would, and any other answer returns with the flow
                        // intact.
                        if (actionType == 1) {
                            startCalculationConfirm();
                            return;
                        }
                        if (actionType != 0) {
                            return;
                        }

                        // Same field2 rule as the StatusPacket branch: 1 leads to the sub menu
                        // with amounts cleared.
                        if (bolusCalculation.getField2() == 1) {
                            currentAction = null;
                            bolusAmount = 0;
                            stepSize = 0;
                            showSubBolusMenu();
                            return;
                        }
                        stepAmount = bolusRequest.getField3();
                        bolusAmount = bolusRequest.getField4();
                        StepBolusPopup.show(activity, session, "STEP", popupListener, bolusAmount, bolusRequest.getField10(), bolusRequest.getField12(), stepAmount);
                        return;
                    } else if (actionId.equals("STEP")) {
                        // Direct bolus step confirmation; same amount check and record-chain
                        // choice as the calculation flow.
                        if (actionType == 1) {
                            if (!(payload instanceof StepBolusPopup.StepBolusResult)) {
                                return;
                            }
                            StepBolusPopup.StepBolusResult stepBolusResult = (StepBolusPopup.StepBolusResult) payload;
                            if (stepBolusResult.getAmount() <= 0) {
                                return;
                            }
                            bolusAmount = stepBolusResult.getAmount();
                            stepSize = stepBolusResult.getSpeed();
                            timestamp = Calendar.getInstance();
                            if (calcId != -1) {
                                sendPendingCommand(7, calcId);
                                return;
                            }
                            if (pendingId != -1) {
                                sendPendingCommand(6, pendingId);
                                return;
                            }
                            TaggedCodec valuePacket = new ValuePacket(bolusAmount, stepSize);
                            PumpManager pm110 = PumpManager.getInstance(context);
                            pm110.sendCommand(valuePacket);
                            return;
                        }
                    } else if (actionId.equals("BOLUS_SUB_CALCULATION") && payload instanceof BolusCalculationPopup2.CalcResult) {
                        BolusCalculationPopup2.CalcResult calcResult = (BolusCalculationPopup2.CalcResult) payload;
                        if (calcResult.getMode() == 1) {
                            // Only calcId is set here, so the chain after the step popup has at
                            // most the type 7 record unless pendingId was set earlier.
                            bolusAmount = calcResult.getBolus();
                            calcId = calcResult.getCarbohydrates();
                            // The step popup opens with the calculated bolusAmount and stepAmount
                            // as it stands; field2 1 instead leads to the sub menu without
                            // clearing bolusAmount.
                            if (bolusCalculation.getField2() != 1) {
                                StepBolusPopup.show(
                                        activity, session, "STEP", popupListener, bolusAmount, bolusRequest.getField10(), bolusRequest.getField12(),
                                        stepAmount);
                                return;
                            }
                            currentAction = null;
                            showSubBolusMenu();
                            return;
                        }

                        // Mode -1 behaves like the mode 0 status path: sub menu with cleared
                        // amounts when field2 is 1, otherwise the step popup with profile
                        // defaults.
                        if (calcResult.getMode() == -1) {
                            if (bolusCalculation.getField2() == 1) {
                                currentAction = null;
                                bolusAmount = 0;
                                stepSize = 0;
                                showSubBolusMenu();
                                return;
                            }
                            stepAmount = bolusRequest.getField3();
                            bolusAmount = bolusRequest.getField4();
                            StepBolusPopup
                                    .show(activity, session, "STEP", popupListener, bolusAmount, bolusRequest.getField10(), bolusRequest.getField12(),
                                            stepAmount);
                            return;
                        }
                    }
                }

            }
        }

        // Default end of every popup path that did not return: clears the action and removes the
        // pump callback.
        unregisterListener();

    }

    /**
     * Item order must match the indexes handled under v_Sub_Bolus_Step2; only the index is read
     * back.
     */
    private void showSubBolusMenu() {
        ListSelectDialog.showList(activity, session, "v_Sub_Bolus_Step2", popupListener,
                new ListSelectDialog.ListItem(context.getString(R.string.str_091), "bolus_injection_menu_01"),
                new ListSelectDialog.ListItem(context.getString(R.string.str_018), "bolus_injection_menu_02"),
                new ListSelectDialog.ListItem(context.getString(R.string.str_241), "bolus_injection_menu_03"));
    }

    /**
     * Starts the step, extended and dual flows; the reply is read in the branch for the action set
     * just before.
     */
    private void startBolusInput() {
        TaggedCodec schedule = new SchedulePacket();
        PumpManager pm = PumpManager.getInstance(context);
        pm.sendCommand(schedule);
    }

    /**
     * Switches the flow to SUSPEND so that only the SUSPEND_OFF answer and the ValuePacket106
     * reply are handled next.
     */
    private void showSuspendConfirm() {
        currentAction = "SUSPEND";
        OkCancelDialog.showWithCallback(
                activity, session, "SUSPEND_OFF", popupListener, context.getString(R.string.str_089),
                context.getString(R.string.str_024), context.getString(R.string.str_090));
    }

    /**
     * Sends the profile request; its reply opens the step, extended or dual popup according to the
     * current action.
     */
    private void startBolus() {
        ProfilePacket profile = new ProfilePacket();
        PumpManager pm = PumpManager.getInstance(context);
        pm.sendCommand(profile);
    }

    /**
     * Replaces the action so popup answers go to the injection handling; onResponse then ignores
     * further replies. The popup starts with a delivered amount of 0.
     */
    private void startPBolusInjection(int stepAmount, int bolusAmount, int stepSize, boolean dualPattern) {
        currentAction = "p_Bolus_Injection";

        BolusInjectionPopup.show(activity, session, "p_Bolus_Injection", popupListener, stepAmount, bolusAmount, stepSize, dualPattern, 0);
    }

    /**
     * Requests the calculation data; the BolusPacket reply opens the sub-calculation popup in the
     * direct bolus flow.
     */
    private void startCalculationConfirm() {
        TaggedCodec packet = new BolusPacket();
        PumpManager pm = PumpManager.getInstance(context);
        pm.sendCommand(packet);
    }

    /**
     * Sends one BolusDeliveryStatus record and stores its type in pendingType for the reply
     * handler. Type 7 and type 6 differ only in the type value and a fixed constant; returns false
     * only for an id of -1, and sends nothing for other types.
     */
    private boolean sendPendingCommand(int type, int messageType) {
        if (timestamp == null) {
            timestamp = Calendar.getInstance();
        }

        // Stored before the id check, so even a call that sends nothing changes how the next
        // BolusDeliveryStatus reply is handled.
        pendingType = type;

        if (messageType == -1) {
            return false;
        }

        // 시각은 년(두 자리), 월, 일, 시, 분, 초 순서로 전송
        if (type != 6) {
            if (type == 7) {
                // Calendar fields: YEAR modulo 100 keeps the last two digits, MONTH is zero-based
                // so +1 gives 1 to 12, then DAY_OF_MONTH, HOUR_OF_DAY, MINUTE and SECOND.
                BolusDeliveryStatus stepData = new BolusDeliveryStatus(
                        type, timestamp.get(1) % 100, timestamp.get(2) + 1, timestamp.get(5),
                        timestamp.get(11), timestamp.get(12), timestamp.get(13), 67, messageType);
                PumpManager pm = PumpManager.getInstance(context);
                pm.sendCommand(stepData);
            } else {
                return true;
            }
        } else {
            BolusDeliveryStatus connectData = new BolusDeliveryStatus(
                    type, timestamp.get(1) % 100, timestamp.get(2) + 1, timestamp.get(5),
                    timestamp.get(11), timestamp.get(12), timestamp.get(13), 71, messageType);
            PumpManager pm = PumpManager.getInstance(context);
            pm.sendCommand(connectData);
        }

        return true;
    }

    /**
     * Ends any flow: later replies are ignored because the action is null and the callback is no
     * longer registered with the pump manager.
     */
    public void unregisterListener() {
        currentAction = null;
        PumpManager pm = PumpManager.getInstance(context);
        pm.removeConnectionCallback(resultListener);
    }

    /**
     * Entry point: clears the amounts, ids, timestamp and dual flag, registers the callback before
     * any request can be sent, then shows the top menu whose answer arrives as BOLUS_ACTION.
     */
    public void startBolusMenu() {
        currentAction = null;
        stepAmount = -1;
        bolusAmount = 0;
        stepSize = 0;
        calcId = -1;
        pendingId = -1;
        timestamp = null;
        dualPattern = false;

        PumpManager pm = PumpManager.getInstance(context);
        pm.addConnectionCallback(resultListener);

        ListSelectDialog.showList(activity, session, "BOLUS_ACTION", popupListener,
                new ListSelectDialog.ListItem(context.getString(R.string.str_014), "menu_01"),
                new ListSelectDialog.ListItem(context.getString(R.string.str_026), "bolus_menu_02"));
    }

}
