/*
 * Runs the bolus menu screen: a grid with Step, Extended and Dual Pattern items, each of which
 * starts a chain of requests to the pump through PumpManager. A menu tap sets reqKey and shows a
 * waiting overlay that sends a SchedulePacket. Every pump reply is posted to the UI thread and
 * routed in dataListener, first by reqKey and then by reply type. The chain goes SchedulePacket,
 * ProfilePacket, an amount popup, handleDialogResult, a clock request, up to two
 * BolusDeliveryStatus stages taken from BolusArgs, and then a final ValuePacket,
 * ExtendedBolusPacket or DualBolusPacket. Fields such as units, timeOffset, extendedRate,
 * startTime and currentStage carry values between these asynchronous steps; onShow resets them and
 * registers the listener, and onHidden removes it.
 */
package app.bolus2;

import android.bluetooth.BluetoothDevice;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;

import com.lormenix.anydana.BaseActivity;
import com.lormenix.anydana.PopupView;
import com.lormenix.anydana.AppResources.SubScreen;
import com.lormenix.anydana.BaseScreen.Direction;
import com.lormenix.anydana.chain.R;
import com.lormenix.anydana.popup.PopupIdProvider;
import com.lormenix.danar.util.PumpManager;
import com.lormenix.danar.util.PumpManager.ConnectionCallback;

import app.screen.MainScreen;
import app.screen.ScreenNavigator;
import app.theme.DialogUtil;
import app.theme.GlucoseUtils;
import app.theme.QuickMenuAdapter;
import app.bolus.popup.DualPatternBolusPopup;
import app.bolus.popup.ExtendedBolusPopup;
import app.bolus.popup.ExtendedBolusPopup2;
import app.bolus.popup.StepBolusPopup;
import app.bolus.popup.StopExtendedBolusPopup;
import control.BolusDeliveryStatus;
import menu.MenuItem2;
import app.bluetooth.packet.DualBolusPacket;
import app.bluetooth.packet.ExtendedBolusStopPacket;
import app.bluetooth.packet.ProfilePacket;
import app.bluetooth.packet.SchedulePacket;
import app.bluetooth.packet.ExtendedBolusPacket;
import app.bluetooth.packet.ValuePacket;
import codec.tags.TaggedCodec;
import popup.OkCancelDialog;
import pump.packet.ClockExtPacket;
import pump.packet.ClockPacket;

import java.util.ArrayList;
import java.util.Calendar;

public class BolusMenuView extends EasyScreen implements View.OnClickListener {
    /**
     * Last BolusArgs received in onShow. It is only replaced when the screen data is a BolusArgs,
     * and onExtendedResult reads its dual flag.
     */
    private BolusArgs args;
    /**
     * Value for the stage-7 BolusDeliveryStatus that is sent right after the clock reply; -1 skips
     * that stage.
     */
    private int pendingAction;
    /**
     * Second amount of a Dual Pattern request, taken from the popup's getExtend and sent as the
     * middle argument of DualBolusPacket.
     */
    private int dualSecondUnits;
    /**
     * Pump clock from the latest ClockPacket or ClockExtPacket reply. sendBolusCommand builds its
     * events from it, and it is cleared once a final reply arrives.
     */
    private Calendar startTime;
    /**
     * Set to true only by a confirmed Dual Pattern popup and to false by a confirmed Step popup.
     * onShow does not reset it, and it is passed on in BolusInfo.
     */
    private boolean dualPattern;
    private QuickMenuAdapter menuAdapter;
    /**
     * Value for the stage-6 BolusDeliveryStatus. It is sent after stage 7 when that stage runs, or
     * straight after the clock reply; -1 skips it.
     */
    private int pendingAlternate;
    /**
     * When true, the back-press retry loop calls openEasyMain instead of switching to the
     * v_Sub_Bolus sub screen.
     */
    private boolean deferred;
    /**
     * Stage last passed to sendBolusCommand (7 or 6). A successful BolusDeliveryStatus reply uses
     * it to pick the next request.
     */
    private int currentStage;
    /**
     * Duration chosen in the Extended or Dual Pattern popup. It is sent as the last argument of
     * ExtendedBolusPacket and DualBolusPacket.
     */
    private int extendedRate;
    /**
     * Second argument of ValuePacket: the Step popup's speed, or 0 for Extended and Dual Pattern.
     */
    private int timeOffset;
    /**
     * Guards waitForPump so that repeated back presses start only one retry loop per onShow.
     */
    private boolean refreshScheduled;
    /**
     * Value taken from the profile's field3 when no amount was preset. It is -1 otherwise, and it
     * is passed to StepBolusPopup and BolusInfo.
     */
    private int step;
    /**
     * Pump reply listener. It is added in onShow and removed in onHidden, so replies reach it only
     * while the screen is shown.
     */
    private ConnectionCallback dataListener;
    /**
     * Shared result callback for every popup and dialog opened here; each result is routed through
     * onPopupResult.
     */
    private PopupView.PopupActionListener popupCallback;
    /**
     * Screen data for onShow. -1 in pendingAction or pendingAlternate means that chain stage is
     * skipped; the shorter constructors default to -1, -1, false, false.
     */
    static class BolusArgs {
        /**
         * Amount used to prefill the popups. Values below 1 make the popup take the amount from
         * the pump profile instead.
         */
        private int units;
        private int pendingAction;
        private int pendingAlternate;
        private boolean deferred;
        /**
         * When true, the Dual Pattern popup receives units as both of its amounts and
         * createWithOptions is told so.
         */
        private boolean dual;

        BolusArgs(final int units) {
            this(units, -1);
        }

        BolusArgs(final int units, final int pendingAction) {
            this(units, pendingAction, -1);
        }

        BolusArgs(final int units, final int pendingAction, final int pendingAlternate) {
            this(units, pendingAction, pendingAlternate, false);
        }

        BolusArgs(final int units, final int pendingAction, final int pendingAlternate, boolean deferred) {
            this(units, pendingAction, pendingAlternate, deferred, false);
        }

        BolusArgs(final int units, final int pendingAction,
             final int pendingAlternate, boolean deferred, boolean dual) {
            this.units = units;
            this.pendingAction = pendingAction;
            this.pendingAlternate = pendingAlternate;
            this.deferred = deferred;
            this.dual = dual;
        }
    }
    /**
     * Amount being requested. It is preset from BolusArgs, may be replaced from the profile, and
     * is overwritten by the confirmed popup amount.
     */
    private int units;

    /**
     * Sets the same defaults that onShow restores, builds the listener and popup callback, then
     * inflates the layout and connects the menu grid.
     */
    public BolusMenuView(BaseActivity host, ScreenNavigator router, MainScreen parent) {
        super(host, router, parent);
        this.step = -1;
        this.units = 0;
        this.timeOffset = 0;
        this.pendingAction = -1;
        this.pendingAlternate = -1;
        this.extendedRate = 0;
        this.dualSecondUnits = 0;
        this.deferred = false;
        this.startTime = null;
        this.dualPattern = false;
        this.currentStage = 0;
        this.refreshScheduled = false;
        // Each reply is checked against reqKey: "btnAction_Step" takes the first branch, the
        // Extended and Dual Pattern keys take the second, and any other value, including null,
        // drops the reply.
        this.dataListener = new ConnectionCallback() {
            // Connection changes are ignored here; only replies drive the chain.
            @Override
            public void onConnectionChanged(final boolean first, final boolean second, final boolean third, final boolean fourth, final boolean fifth, final BluetoothDevice device, final boolean sixth, final boolean seventh) {
            }

            // Replies may arrive off the UI thread, so handling is posted to the view's queue
            // before it touches fields or shows UI.
            @Override
            public void onResponse(final TaggedCodec message) {
                post(() -> this.onPumpResponse(message));
            }

            // Any exception thrown while handling a reply is caught and printed, so that reply
            // advances nothing.
            private void onPumpResponse(final TaggedCodec message) {
                try {
                    // Null messages, and messages whose isFromBytes is false, are ignored.
                    if ((message == null) || (!message.isFromBytes())) {
                        return;
                    }
                    String reqKey = BolusMenuView.this.reqKey;
                    Object request;
                    if ((reqKey != null) && (reqKey.equals("btnAction_Step"))) {
                        if ((message instanceof SchedulePacket)) {
                            final SchedulePacket schedule = (SchedulePacket) message;
                            // field2 of 0 is the only accepted status. When field3 is also 0 the
                            // chain goes on to the profile query; otherwise the user must confirm
                            // the "Extend Bolus Delivering" dialog first.
                            if (schedule.getField2() == 0) {
                                if (schedule.getField3() == 0) {
                                    BolusMenuView.this.getBolusInfo();

                                    return;
                                }

                                BolusMenuView.this.activity.hideMessage(() -> this.showExtendDelivering());

                                return;
                            } else {
                                // On an error status a code-2 or code-4 dialog is shown after the
                                // overlay closes, or the overlay is simply hidden. Clearing reqKey
                                // in each case makes later replies fall through.
                                if (schedule.getField2() == 2) {
                                    BolusMenuView.this.scheduleConnectionDialog();
                                    BolusMenuView.this.reqKey = null;
                                } else if (schedule.getField2() == 4) {
                                    BolusMenuView.this.scheduleFailureDialog();
                                    BolusMenuView.this.reqKey = null;
                                } else {
                                    BolusMenuView.this.reqKey = null;
                                    BolusMenuView.this.activity.hideMessage(null);
                                }

                                return;
                            }
                        } else if ((message instanceof ProfilePacket)) {
                            // The profile reply is handled only after the overlay has been hidden,
                            // so that the step popup opens over a clear screen.
                            final ProfilePacket profile = (ProfilePacket) message;

                            BolusMenuView.this.activity.hideMessage(() -> this.onStepResult(profile));

                            return;
                        } else if ((message instanceof ClockPacket)) {
                            // The clock reply starts the delivery chain. Example: pendingAction 3,
                            // pendingAlternate -1, units 20 sends stage 7 with value 3 here; its
                            // successful status then sends ValuePacket(20, timeOffset).
                            BolusMenuView.this.startTime = ((ClockPacket) message).toCalendar();
                            int pending;

                            if (BolusMenuView.this.pendingAction != -1) {
                                pending = BolusMenuView.this.pendingAction;
                                BolusMenuView.this.sendBolusCommand(7, pending);

                                return;
                            }

                            if (BolusMenuView.this.pendingAlternate != -1) {
                                pending = BolusMenuView.this.pendingAlternate;
                                BolusMenuView.this.sendBolusCommand(6, pending);

                                return;
                            }

                            // With no stage pending, the ValuePacket is sent directly, but only
                            // for a positive amount; with 0 the chain stops and the overlay stays
                            // up.
                            if (BolusMenuView.this.units > 0) {
                                request = new ValuePacket(BolusMenuView.this.units, BolusMenuView.this.timeOffset);
                                PumpManager.getInstance(BolusMenuView.this.context).sendCommand((TaggedCodec) request);
                            }

                            return;
                        } else if ((message instanceof ClockExtPacket)) {
                            BolusMenuView.this.startTime = ((ClockExtPacket) message).toCalendar();
                            int pending;

                            if (BolusMenuView.this.pendingAction != -1) {
                                pending = BolusMenuView.this.pendingAction;
                                BolusMenuView.this.sendBolusCommand(7, pending);

                                return;
                            }

                            if (BolusMenuView.this.pendingAlternate != -1) {
                                pending = BolusMenuView.this.pendingAlternate;
                                BolusMenuView.this.sendBolusCommand(6, pending);

                                return;
                            }

                            if (BolusMenuView.this.units > 0) {
                                request = new ValuePacket(BolusMenuView.this.units, BolusMenuView.this.timeOffset);
                                PumpManager.getInstance(BolusMenuView.this.context).sendCommand((TaggedCodec) request);
                            }

                            return;
                        } else if ((message instanceof BolusDeliveryStatus)) {
                            final BolusDeliveryStatus deliveryStatus = (BolusDeliveryStatus) message;
                            // A non-zero result stops the chain with no dialog and leaves reqKey
                            // set; the overlay is taken down.
                            if (deliveryStatus.getResult() == 0) {
                                // After stage 7, stage 6 still runs if one is set. Otherwise, and
                                // after stage 6, the final ValuePacket follows, again only when
                                // units is above 0.
                                if (BolusMenuView.this.currentStage == 7) {
                                    int pending;

                                    if (BolusMenuView.this.pendingAlternate != -1) {
                                        pending = BolusMenuView.this.pendingAlternate;
                                        BolusMenuView.this.sendBolusCommand(6, pending);

                                        return;
                                    }

                                    if (BolusMenuView.this.units > 0) {
                                        request = new ValuePacket(BolusMenuView.this.units, BolusMenuView.this.timeOffset);
                                        PumpManager.getInstance(BolusMenuView.this.context).sendCommand((TaggedCodec) request);
                                    }

                                    return;
                                }

                                if ((BolusMenuView.this.currentStage == 6) && (BolusMenuView.this.units > 0)) {
                                    request = new ValuePacket(BolusMenuView.this.units, BolusMenuView.this.timeOffset);
                                    PumpManager.getInstance(BolusMenuView.this.context).sendCommand((TaggedCodec) request);
                                }

                                return;
                            }

                            BolusMenuView.this.activity.hideMessage(null);
                            return;
                        } else if ((message instanceof ValuePacket)) {
                            // Final reply of a Step chain. reqKey and startTime are cleared before
                            // the result is shown, so stray replies that follow are ignored.
                            final ValuePacket valuePacket = (ValuePacket) message;
                            BolusMenuView.this.reqKey = null;
                            BolusMenuView.this.startTime = null;
                            BolusMenuView.this.activity.hideMessage(() -> this.onSubBolusResult(valuePacket));

                        }
                    } else {
                        reqKey = BolusMenuView.this.reqKey;
                        // Reached only when reqKey is not "btnAction_Step"; anything other than
                        // the Extended or Dual Pattern keys stops here.
                        if ((reqKey == null) || ((!reqKey.equals("btnAction_Extended")) && (!BolusMenuView.this.reqKey.equals("btnAction_Dual_Pettern")))) {
                            return;
                        }

                        if ((message instanceof SchedulePacket)) {
                            final SchedulePacket schedule = (SchedulePacket) message;
                            // Same status rules as the Step branch, but a non-zero field3 opens
                            // ExtendedBolusPopup2 with the schedule's fields, which can lead to
                            // stopping the running delivery.
                            if (schedule.getField2() == 0) {
                                if (schedule.getField3() == 0) {
                                    BolusMenuView.this.getBolusInfo();

                                    return;
                                }

                                BolusMenuView.this.activity.hideMessage(() -> this.onInjectionResult(schedule));

                                return;
                            } else {
                                if (schedule.getField2() == 2) {
                                    BolusMenuView.this.scheduleConnectionDialog();
                                } else if (schedule.getField2() == 4) {
                                    BolusMenuView.this.scheduleFailureDialog();
                                } else {
                                    BolusMenuView.this.activity.hideMessage(null);
                                }

                                // Cleared after every error outcome, including the plain overlay
                                // hide.
                                BolusMenuView.this.reqKey = null;

                                return;
                            }
                        } else if ((message instanceof ExtendedBolusStopPacket)) {
                            // Reply to the stop request sent from the StopExtendedBolus
                            // confirmation. reqKey is cleared either way, and only a value of 0
                            // leaves the screen through resetState.
                            final ExtendedBolusStopPacket emptyPacket = (ExtendedBolusStopPacket) message;
                            BolusMenuView.this.reqKey = null;
                            if (emptyPacket.getValue() == 0) {
                                BolusMenuView.this.resetState();
                            }

                            return;
                        } else if ((message instanceof ProfilePacket)) {
                            // Opens the Extended or Dual Pattern popup once the overlay is gone;
                            // onExtendedResult picks which one from reqKey.
                            final ProfilePacket profile = (ProfilePacket) message;

                            BolusMenuView.this.activity.hideMessage(() -> this.onExtendedResult(profile));

                            return;
                        } else if ((message instanceof ClockPacket)) {
                            BolusMenuView.this.startTime = ((ClockPacket) message).toCalendar();
                            int pending;

                            if (BolusMenuView.this.pendingAction != -1) {
                                pending = BolusMenuView.this.pendingAction;
                                BolusMenuView.this.sendBolusCommand(7, pending);

                                return;
                            }

                            if (BolusMenuView.this.pendingAlternate != -1) {
                                pending = BolusMenuView.this.pendingAlternate;
                                BolusMenuView.this.sendBolusCommand(6, pending);

                                return;
                            }

                            // Extended sends ExtendedBolusPacket with units and extendedRate and has no
                            // units guard. Dual sends DualBolusPacket with both amounts and the rate,
                            // and only when units is above 0.
                            if (BolusMenuView.this.reqKey.equals("btnAction_Extended")) {
                                request = new ExtendedBolusPacket(BolusMenuView.this.units, BolusMenuView.this.extendedRate);
                                PumpManager.getInstance(BolusMenuView.this.context).sendCommand((TaggedCodec) request);
                            } else {
                                if ((!BolusMenuView.this.reqKey.equals("btnAction_Dual_Pettern")) || (BolusMenuView.this.units <= 0)) {
                                    return;
                                }

                                request = new DualBolusPacket(BolusMenuView.this.units, BolusMenuView.this.dualSecondUnits, BolusMenuView.this.extendedRate);
                                PumpManager.getInstance(BolusMenuView.this.context).sendCommand((TaggedCodec) request);
                            }

                            return;
                        } else if ((message instanceof ClockExtPacket)) {
                            // Handled the same way as ClockPacket in this branch, including the
                            // units guard that applies only to Dual Pattern.
                            BolusMenuView.this.startTime = ((ClockExtPacket) message).toCalendar();
                            int pending;

                            if (BolusMenuView.this.pendingAction != -1) {
                                pending = BolusMenuView.this.pendingAction;
                                BolusMenuView.this.sendBolusCommand(7, pending);

                                return;
                            }

                            if (BolusMenuView.this.pendingAlternate != -1) {
                                pending = BolusMenuView.this.pendingAlternate;
                                BolusMenuView.this.sendBolusCommand(6, pending);

                                return;
                            }

                            if (BolusMenuView.this.reqKey.equals("btnAction_Extended")) {
                                request = new ExtendedBolusPacket(BolusMenuView.this.units, BolusMenuView.this.extendedRate);
                                PumpManager.getInstance(BolusMenuView.this.context).sendCommand((TaggedCodec) request);
                            } else {
                                if ((!BolusMenuView.this.reqKey.equals("btnAction_Dual_Pettern")) || (BolusMenuView.this.units <= 0)) {
                                    return;
                                }

                                request = new DualBolusPacket(BolusMenuView.this.units, BolusMenuView.this.dualSecondUnits, BolusMenuView.this.extendedRate);
                                PumpManager.getInstance(BolusMenuView.this.context).sendCommand((TaggedCodec) request);
                            }

                            return;
                        } else if ((message instanceof BolusDeliveryStatus)) {
                            final BolusDeliveryStatus deliveryStatus = (BolusDeliveryStatus) message;
                            // Same stage order as in the Step branch, ending in an
                            // ExtendedBolusPacket or DualBolusPacket instead of a ValuePacket. A
                            // non-zero result hides the overlay and leaves reqKey set.
                            if (deliveryStatus.getResult() == 0) {
                                if (BolusMenuView.this.currentStage == 7) {
                                    int pending;

                                    if (BolusMenuView.this.pendingAlternate != -1) {
                                        pending = BolusMenuView.this.pendingAlternate;
                                        BolusMenuView.this.sendBolusCommand(6, pending);

                                        return;
                                    }

                                    if (BolusMenuView.this.reqKey.equals("btnAction_Extended")) {
                                        request = new ExtendedBolusPacket(BolusMenuView.this.units, BolusMenuView.this.extendedRate);
                                        PumpManager.getInstance(BolusMenuView.this.context).sendCommand((TaggedCodec) request);
                                    } else {
                                        if ((!BolusMenuView.this.reqKey.equals("btnAction_Dual_Pettern")) || (BolusMenuView.this.units <= 0)) {
                                            return;
                                        }

                                        request = new DualBolusPacket(BolusMenuView.this.units, BolusMenuView.this.dualSecondUnits, BolusMenuView.this.extendedRate);
                                        PumpManager.getInstance(BolusMenuView.this.context).sendCommand((TaggedCodec) request);
                                    }

                                    return;
                                }

                                // After stage 6 no further stage is pending, so the final request
                                // follows at once.
                                if (BolusMenuView.this.currentStage == 6) {
                                    Object nextRequest;

                                    if (BolusMenuView.this.reqKey.equals("btnAction_Extended")) {
                                        nextRequest = new ExtendedBolusPacket(BolusMenuView.this.units, BolusMenuView.this.extendedRate);
                                        PumpManager.getInstance(BolusMenuView.this.context).sendCommand((TaggedCodec) nextRequest);
                                    } else {
                                        if ((!BolusMenuView.this.reqKey.equals("btnAction_Dual_Pettern")) || (BolusMenuView.this.units <= 0)) {
                                            return;
                                        }

                                        nextRequest = new DualBolusPacket(BolusMenuView.this.units, BolusMenuView.this.dualSecondUnits, BolusMenuView.this.extendedRate);
                                        PumpManager.getInstance(BolusMenuView.this.context).sendCommand((TaggedCodec) nextRequest);
                                    }
                                }

                                return;
                            }

                            BolusMenuView.this.activity.hideMessage(null);
                            return;
                        } else if ((message instanceof ExtendedBolusPacket)) {
                            // Final reply of an Extended chain. Status 0 leaves the screen through
                            // resetState; any other status only hides the overlay.
                            final ExtendedBolusPacket status = (ExtendedBolusPacket) message;
                            BolusMenuView.this.reqKey = null;
                            BolusMenuView.this.startTime = null;
                            if (status.getStatus() == 0) {
                                BolusMenuView.this.activity.hideMessage(() -> this.onStopResult());
                            } else {
                                BolusMenuView.this.activity.hideMessage(null);
                            }

                        } else if ((message instanceof DualBolusPacket)) {
                            // Final reply of a Dual Pattern chain, handled in onDualResult after
                            // the overlay is hidden.
                            final DualBolusPacket beacon = (DualBolusPacket) message;
                            BolusMenuView.this.reqKey = null;
                            BolusMenuView.this.startTime = null;
                            BolusMenuView.this.activity.hideMessage(() -> this.onDualResult(beacon));

                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Value 0 opens the progress sub screen with the current step, units, timeOffset and
            // dualPattern. Any other value shows the str_102 dialog and leaves the screen through
            // resetState.
            private void onDualResult(final DualBolusPacket beacon) {
                if (beacon.getValue() == 0) {
                    final BolusProgressView.BolusInfo stepArgs = new BolusProgressView.BolusInfo(BolusMenuView.this.step, BolusMenuView.this.units, BolusMenuView.this.timeOffset, BolusMenuView.this.dualPattern);
                    BolusMenuView.this.router.showSubScreenWithData(SubScreen.v_Sub_Bolus_Step3, stepArgs, null, Direction.IN_LEFT_SYNC, null);

                } else {
                    DialogUtil.showDialog(BolusMenuView.this.context, null, BolusMenuView.this.context.getString(R.string.str_102), null);
                    BolusMenuView.this.resetState();
                }
            }

            // Confirm dialog for the Step flow. Its id "Extend Bolus Delivering" lets
            // handleDialogResult go on to getBolusInfo when the result is 1.
            private void showExtendDelivering() {
                OkCancelDialog.showWithCallback(BolusMenuView.this.activity, store, "Extend Bolus Delivering", popupCallback,
                        BolusMenuView.this.context.getString(R.string.str_106), BolusMenuView.this.context.getString(R.string.str_024), BolusMenuView.this.context
                                .getString(R.string.str_090));
            }

            // field2 of 0 opens the popup that matches reqKey; codes 2 and 4 show their dialogs.
            // Any non-zero code clears reqKey, so the chain ends.
            private void onExtendedResult(final ProfilePacket profile) {
                if (profile.getField2() == 0) {
                    BolusMenuView.this.step = -1;
                    if (BolusMenuView.this.reqKey.equals("btnAction_Extended")) {
                        // With no preset amount, Extended takes both step and units from the
                        // profile (field3 and field4). Otherwise step stays at -1.
                        if (BolusMenuView.this.units < 1) {
                            BolusMenuView.this.step = profile.getField3();
                            BolusMenuView.this.units = profile.getField4();
                        }
                        ExtendedBolusPopup.create(BolusMenuView.this.activity, store, "EXTENDED", popupCallback, BolusMenuView.this.units, profile
                                .getField10(), profile.getField12());

                    } else if (BolusMenuView.this.reqKey.equals("btnAction_Dual_Pettern")) {
                        // A dual preset keeps units and also passes it as the second amount.
                        // Otherwise a missing amount comes from field4 and the second amount comes
                        // from field10.
                        if ((! BolusMenuView.this.args.dual) && (BolusMenuView.this.units < 1)) {
                            BolusMenuView.this.units = profile.getField4();
                        }
                        DualPatternBolusPopup.createWithOptions(BolusMenuView.this.activity, store, "DUAL_PATTERN", popupCallback, BolusMenuView.this.units, BolusMenuView.this.args.dual ? BolusMenuView.this.units : profile.getField10(), profile.getField12(),BolusMenuView.this.args.dual);

                    }
                } else {
                    if (profile.getField2() == 2) {
                        BolusMenuView.this.scheduleConnectionDialog();
                    } else if (profile.getField2() == 4) {
                        BolusMenuView.this.scheduleFailureDialog();
                    }

                    BolusMenuView.this.reqKey = null;
                }
            }

            // Called only for status 0 of the ExtendedBolusPacket reply.
            private void onStopResult() {
                BolusMenuView.this.resetState();
            }

            // Same rules as onExtendedResult for the Step flow. Example: units 0 with profile
            // field3 2 and field4 15 opens the popup with 15 and step 2.
            private void onStepResult(final ProfilePacket profile) {
                if (profile.getField2() == 0) {
                    BolusMenuView.this.step = -1;
                    if (BolusMenuView.this.units < 1) {
                        BolusMenuView.this.step = profile.getField3();
                        BolusMenuView.this.units = profile.getField4();
                    }

                    StepBolusPopup.show(BolusMenuView.this.activity, store, "STEP", popupCallback, BolusMenuView.this.units, profile.getField10(), profile.getField12(), BolusMenuView.this.step);

                } else {
                    if (profile.getField2() == 2) {
                        BolusMenuView.this.scheduleConnectionDialog();
                    } else if (profile.getField2() == 4) {
                        BolusMenuView.this.scheduleFailureDialog();
                    }

                    BolusMenuView.this.reqKey = null;
                }
            }

            // Shows the running extended delivery from schedule fields 4, 5, 7 and 9. A result of
            // 1 in handleDialogResult then offers StopExtendedBolusPopup.
            private void onInjectionResult(final SchedulePacket schedule) {
                ExtendedBolusPopup2.show(BolusMenuView.this.activity, store, "Extended_Injection", popupCallback, schedule.getField4(), schedule.getField5(), schedule.getField7(), schedule.getField9());

            }

            // Value 0 opens the progress sub screen. Example: value 32 shows str_104, value 16
            // shows str_101, value 64 shows str_105, and value 8 falls back to str_102; every
            // failure then calls resetState.
            private void onSubBolusResult(final ValuePacket result) {
                if (result.getValue() == 0) {
                    final BolusProgressView.BolusInfo stepArgs = new BolusProgressView.BolusInfo(BolusMenuView.this.step, BolusMenuView.this.units, BolusMenuView.this.timeOffset, BolusMenuView.this.dualPattern);
                    BolusMenuView.this.router.showSubScreenWithData(SubScreen.v_Sub_Bolus_Step3, stepArgs, null, Direction.IN_LEFT_SYNC, null);

                } else {
                    int messageId;

                    if (result.getValue() == 16) {
                        messageId = R.string.str_101;
                    } else if (result.getValue() == 32) {
                        messageId = R.string.str_104;
                    } else if (result.getValue() == 64) {
                        messageId = R.string.str_105;
                    } else {
                        messageId = R.string.str_102;
                    }

                    DialogUtil.showDialog(BolusMenuView.this.context, null, BolusMenuView.this.context.getString(messageId), null);
                    BolusMenuView.this.resetState();
                }
            }
        };
        // Every popup result goes through onPopupResult, which unwraps the popup id before
        // handleDialogResult reads it.
        this.popupCallback = (id, payload) -> this.onPopupResult(id, payload);
        final View content = View.inflate(host, R.layout.layout_sub_main, null);
        this.addView(content, new FrameLayout.LayoutParams(-1, -1));
        // Setting a click listener makes the root clickable, so background taps are absorbed by
        // the empty onClick; sound effects are turned off for them.
        final View rootLayout = (FrameLayout) content.findViewById(R.id.lay_rootview);
        rootLayout.setSoundEffectsEnabled(false);
        rootLayout.setOnClickListener(this);
        final GridView gridView = (GridView)this.findViewById(R.id.gridview);
        this.menuAdapter = new QuickMenuAdapter(this.context);
        // Taps are resolved through the adapter position, so the grid order must match
        // buildMenuItems.
        gridView.setOnItemClickListener((grid, view, position, id) -> this.onMenuClick(grid, view, position, id));
        gridView.setAdapter(this.menuAdapter);
    }

    /**
     * Keys must match the first argument used in buildMenuItems. Any other key is ignored, so a
     * tap on it starts nothing.
     */
    private void dispatchMenuItem(final MenuItem2 item) {
        switch (item.getKey()) {
            case "Step": {
                this.startStep();
                break;
            }
            case "Extended": {
                this.startExtended();
                break;
            }
            case "Dual Pattern": {
                this.startDualPattern();
                break;
            }
        }
    }

    /**
     * Builds the three menu entries again on each call; showMenu hands them to the adapter.
     */
    private ArrayList<MenuItem2> buildMenuItems() {
        final ArrayList<MenuItem2> items = new ArrayList<MenuItem2>();
        items.add(new MenuItem2("Step", "bolus_injection_menu_01", R.string.str_091, R.string.str_091, false, "Step"));
        items.add(new MenuItem2("Extended", "bolus_injection_menu_02", R.string.str_018, R.string.str_018, false, "Extended"));
        items.add(new MenuItem2("Dual Pattern", "bolus_injection_menu_03", R.string.str_092, R.string.str_092, false, "Dual Pattern"));

        return items;
    }

    private void showMenu() {
        this.menuAdapter.setItems(buildMenuItems());
    }

    /**
     * currentStage is recorded before the event is built, so the BolusDeliveryStatus reply can
     * pick the next step. A null event from createEvent sends nothing.
     */
    private void sendBolusCommand(final int stage, final int value) {
        this.currentStage = stage;
        final BolusDeliveryStatus event = GlucoseUtils.createEvent(this.startTime, stage, value);
        if (event != null) {
            PumpManager.getInstance(this.context).sendCommand(event);
        }
    }

    /**
     * Runs once per onShow. The posted runnable repeats every 100 ms until openEasyMain (when
     * deferred) or the switch to v_Sub_Bolus returns true.
     */
    private void waitForPump() {
        if (!this.refreshScheduled) {
            this.refreshScheduled = true;
            this.post(new Runnable() {
                @Override
                public void run() {
                    // Retry every 100 ms until the target screen accepts the switch
                    if (BolusMenuView.this.deferred ? !BolusMenuView.this.openEasyMain() : !BolusMenuView.this.router.showSubScreen(SubScreen.v_Sub_Bolus, Direction.IN_RIGHT_SYNC, null)) {
                        BolusMenuView.this.postDelayed(this, 100L);
                    }
                }
            });
        }
    }

    /**
     * The key is set before the overlay is shown, because each reply to the overlay's
     * SchedulePacket is routed by reqKey.
     */
    private void startDualPattern() {
        this.reqKey = "btnAction_Dual_Pettern";
        this.getExtendedState();
    }

    private void startExtended() {
        this.reqKey = "btnAction_Extended";
        this.getExtendedState();
    }

    private void startStep() {
        this.reqKey = "btnAction_Step";
        this.getExtendedState();
    }

    /**
     * Clears reqKey first so that replies arriving later are dropped, then calls logAndClose and
     * openEasyMain in that order.
     */
    private void resetState() {
        this.reqKey = null;
        this.logAndClose();
        this.openEasyMain();
    }

    /**
     * The first request of every chain. Its reply is handled in the SchedulePacket branches of
     * onPumpResponse.
     */
    private void sendCancelBolus() {
        final SchedulePacket packet = new SchedulePacket();
        PumpManager.getInstance(this.context).sendCommand(packet);
    }

    private void onMenuClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        this.dispatchMenuItem(this.menuAdapter.getItem(position));
    }

    /**
     * Payloads that carry no popup id end the flow by clearing reqKey.
     */
    private void onPopupResult(final int result, final Object payload) {
        if ((payload instanceof PopupIdProvider)) {
            final PopupIdProvider provider = (PopupIdProvider)payload;
            this.handleDialogResult(result, provider.getPopupId2(), provider);
        } else {
            this.reqKey = null;
        }
    }

    /**
     * The three request methods send the same clock request. The clock reply branch chooses the
     * final packet from reqKey, not from which method sent it.
     */
    private void requestStepBolus() {
        final TaggedCodec request = GlucoseUtils.createClockRequest(this.context);
        PumpManager.getInstance(this.context).sendCommand(request);
    }

    private void requestExtendedBolus() {
        final TaggedCodec request = GlucoseUtils.createClockRequest(this.context);
        PumpManager.getInstance(this.context).sendCommand(request);
    }

    private void requestDualBolus() {
        final TaggedCodec request = GlucoseUtils.createClockRequest(this.context);
        PumpManager.getInstance(this.context).sendCommand(request);
    }

    private void showConnectionDialog() {
        DialogUtil.showDialog(this.context, this.context.getString(R.string.str_362), this.context.getString(R.string.str_287), null);
    }

    private void showFailureDialog() {
        DialogUtil.showDialog(this.context, null, this.context.getString(R.string.str_087), null);
    }

    /**
     * Asks for the pump profile. Its ProfilePacket reply opens the amount popup for the current
     * flow.
     */
    private void getBolusInfo() {
        final ProfilePacket packet = new ProfilePacket();
        PumpManager.getInstance(this.context).sendCommand(packet);
    }

    /**
     * Shows the waiting overlay with no timeout and gives it sendCancelBolus as its callback. The
     * overlay stays up until a reply handler hides it.
     */
    private void getExtendedState() {
        this.activity.showMessageNoTimeout(this.context.getString(R.string.str_331), () -> sendCancelBolus());
    }

    /**
     * Empty or null keys and ids are ignored. Known popups that are cancelled, have too small an
     * amount or return the wrong result type fall through to clear reqKey, while unknown popup ids
     * return and leave it set.
     */
    private void handleDialogResult(final int result, final String popupId, final PopupIdProvider popup) {
        final String reqKey = this.reqKey;
        if ((reqKey != null) && (!reqKey.equals("")) && (popupId != null) && (!popupId.equals(""))) {
            if (this.reqKey.equals("btnAction_Step")) {
                if (popupId.equals("Extend Bolus Delivering")) {
                    if (result == 1) {
                        this.getBolusInfo();

                        return;
                    }
                } else {
                    if (!popupId.equals("STEP")) {
                        return;
                    }

                    if ((result == 1) && ((popup instanceof StepBolusPopup.StepBolusResult))) {
                        final StepBolusPopup.StepBolusResult stepResult = (StepBolusPopup.StepBolusResult)popup;
                        // Amounts must be above 1. Example: amount 1 skips the request and clears
                        // reqKey, and amount 5 stores 5 units with the popup's speed as
                        // timeOffset.
                        if (stepResult.getAmount() > 1) {
                            this.units = stepResult.getAmount();
                            this.timeOffset = stepResult.getSpeed();
                            this.dualPattern = false;
                            this.activity.showMessageNoTimeout(this.context.getString(R.string.str_331), () -> this.requestStepBolus());

                            return;
                        }
                    }
                }
            } else {
                if ((!this.reqKey.equals("btnAction_Extended")) && (!this.reqKey.equals("btnAction_Dual_Pettern"))) {
                    return;
                }

                // The user confirmed stopping the running extended delivery. Its
                // ExtendedBolusStopPacket reply is handled in the second reply branch.
                if (popupId.equals("StopExtendedBolus")) {
                    if (result == 1) {
                        final ExtendedBolusStopPacket stopPacket = new ExtendedBolusStopPacket();
                        PumpManager.getInstance(this.context).sendCommand(stopPacket);

                        return;
                    }
                } else if (popupId.equals("EXTENDED")) {
                    if ((result == 1) && ((popup instanceof ExtendedBolusPopup.ExtendedBolusResult))) {
                        final ExtendedBolusPopup.ExtendedBolusResult extendedResult = (ExtendedBolusPopup.ExtendedBolusResult)popup;
                        // Extended delivery starts with no time offset; the popup's duration is
                        // stored as extendedRate for ExtendedBolusPacket.
                        if (extendedResult.getBolusAmount() > 1) {
                            this.units = extendedResult.getBolusAmount();
                            this.timeOffset = 0;
                            this.extendedRate = extendedResult.getDuration();
                            this.activity.showMessageNoTimeout(this.context.getString(R.string.str_331), () -> this.requestExtendedBolus());

                            return;
                        }
                    }
                } else if (popupId.equals("DUAL_PATTERN")) {
                    if ((result == 1) && ((popup instanceof DualPatternBolusPopup.DualPatternResult))) {
                        final DualPatternBolusPopup.DualPatternResult dualResult = (DualPatternBolusPopup.DualPatternResult)popup;
                        // Same above-1 rule for the first amount; the second amount and the period
                        // are stored alongside it for DualBolusPacket.
                        if (dualResult.getStep() > 1) {
                            this.units = dualResult.getStep();
                            this.timeOffset = 0;
                            this.dualSecondUnits = dualResult.getExtend();
                            this.extendedRate = dualResult.getPeriod();
                            this.dualPattern = true;
                            this.activity.showMessageNoTimeout(this.context.getString(R.string.str_331), () -> this.requestDualBolus());

                            return;
                        }
                    }
                } else if (popupId.equals("Extended_Injection")) {
                    if ((result == 1) && ((popup instanceof ExtendedBolusPopup2.ExtendedBolusResult))) {
                        final ExtendedBolusPopup2.ExtendedBolusResult injectionResult = (ExtendedBolusPopup2.ExtendedBolusResult)popup;
                        // Opens the stop confirmation with the running delivery's figures; its
                        // "StopExtendedBolus" result is handled above.
                        StopExtendedBolusPopup.show(this.activity, store, "StopExtendedBolus", popupCallback, injectionResult.getDuration(), injectionResult.getTotalBolus(), injectionResult.getElapsedMinutes(), injectionResult.getPassedBolus());

                        return;
                    }

                } else {
                    return;
                }
            }

            this.reqKey = null;
        }

    }

    @Override
    public boolean onBackPressed() {
        this.waitForPump();
        return true;
    }

    @Override
    public void onShow() {
        this.step = -1;
        this.units = 0;
        this.timeOffset = 0;
        this.pendingAction = -1;
        this.pendingAlternate = -1;
        this.extendedRate = 0;
        this.dualSecondUnits = 0;
        this.deferred = false;
        final Object data = this.data;
        if ((data != null) && ((data instanceof BolusArgs))) {
            this.units = ((BolusArgs)data).units;
            this.pendingAction = ((BolusArgs)this.data).pendingAction;
            this.pendingAlternate = ((BolusArgs)this.data).pendingAlternate;
            this.deferred = ((BolusArgs)this.data).deferred;
            this.args = (BolusArgs)this.data;
        }
        // Cleared so a later onBackPressed can schedule the retry loop again.
        this.refreshScheduled = false;
        this.applyTheme();
        // The callback is added before the menu is shown, so a chain started from the menu
        // receives its replies.
        PumpManager.getInstance(this.context).addConnectionCallback(this.dataListener);
        this.showMenu();
    }

    /**
     * The overlay is hidden first, and the dialog is shown from its callback.
     */
    private void scheduleConnectionDialog() {
        this.activity.hideMessage(() ->showConnectionDialog());
    }

    private void scheduleFailureDialog() {
        this.activity.hideMessage(() -> showFailureDialog());
    }

    @Override
    public String getTopTitle() {
        return this.context.getString(R.string.str_014);
    }

    @Override
    public boolean isBackEnabled() {
        return false;
    }

    @Override
    public void onHidden() {
        PumpManager.getInstance(this.context).removeConnectionCallback(this.dataListener);
        super.onHidden();
    }

    @Override
    public void onClick(final View view) {
    }

    @Override
    public void applyTheme() {
        super.applyTheme();
        this.menuAdapter.notifyDataSetChanged();
    }
}
