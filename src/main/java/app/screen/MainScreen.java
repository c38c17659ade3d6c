/*
 * Main pump screen: a fixed top bar and a pump status panel above a content area that holds one
 * cached sub-screen at a time. A status refresh is a chain of requests and replies. refreshTopInfo
 * shows a message with no timeout and registers topInfoListener, and each reply, handled on the UI
 * thread, fills part of the panel and sends the next command: status, then settings or status
 * report, then clock, then extended status. After the last reply the message is hidden and the
 * listener detached. A self-reposting runnable cross-fades the basal rate with warning labels
 * according to the pump's delivery state, and CGM readings from the last fifteen minutes in two
 * local stores give the glucose value and trend icon. Sub-screen changes go through
 * showSubScreenWithData, guarded by transitioning until onSubScreenDone, and lifecycle, key and
 * theme calls are passed on to the visible sub-screen.
 */
package app.screen;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormenix.anydana.AppResources;
import com.lormenix.anydana.BaseActivity;
import com.lormenix.anydana.BaseScreen;
import com.lormenix.anydana.MainActivity;
import com.lormenix.anydana.chain.R;
import com.lormenix.anydana.screen.cgms.w_CGMRealtimeGraph;
import com.lormenix.danar.util.BleCommendUtil;
import com.lormenix.danar.util.PacketManager;
import com.lormenix.danar.util.PumpManager;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;

import app.bolus2.BolusMenuView;
import app.bolus2.BolusProgressView;
import app.bolus2.BolusSubMenuView;
import app.bolus2.EasyBasalSetting;
import app.bolus2.EasyBasalScreen;
import app.bolus2.EasyBolusInjectionView;
import app.bolus2.EasyBolusSetting;
import app.bolus2.EasyBolusSetting2;
import app.bolus2.EasyBolusView;
import app.bolus2.EasyConfirmScreen;
import app.bolus2.EasyHistoryView;
import app.bolus2.EasyMainView;
import app.bolus2.EasyPreference;
import app.bolus2.EasyScreen;
import app.bolus2.EasySettingView;
import app.bolus2.EasySuspend;
import app.bolus2.EasySuspendOn;
import app.bolus2.QuickMenuScreen;

import app.theme.GlucoseUtils;
import app.theme.SpeechPlayer;
import app.theme.ThemeColors;
import app.theme.DateUtil;

import app.storage.HistoryDbAdapter;
import app.storage2.DeviceDataStore;

import cgm.ble.CgmBleManager;

import codec.tags.TaggedCodec;

import device.protocol.ExtendedStatusMessage;

import org.json.JSONArray;
import org.json.JSONObject;

import packet.StatusPacket;

import popup.OkCancelDialog;

import pump.packet.ClockExtPacket;
import pump.packet.ClockPacket;
import pump.packet.SettingsPacketA;
import pump.packet.StatusReportPacket;

import record.CalDataRecord;

import util.AnimatorUtils;
import util.DrawableUtils;
import util.LruCache;
import util.PrefsHelper;

public class MainScreen extends BaseScreen implements View.OnClickListener {

    /**
     * Formats the glucose value as a whole number when AppResources.pendingCount is 0;
     * oneDecimalFormat formats the converted value to tenths otherwise.
     */
    private static final DecimalFormat integerFormat = new DecimalFormat("0");
    private static final DecimalFormat oneDecimalFormat = new DecimalFormat("0.0");
    private View rootView;
    private ImageView bgImage1;
    private ImageView bgImage2;
    private ImageView topTitleImage;
    private TextView topTitleText;
    private TextView topTitleAnyText;
    private ImageView topLeftImage;
    private ImageView topLeftCeImage;
    private ImageView topRightImage;
    private ImageView disconnectButton;
    private ImageView ceImage;
    private TextView connectDeviceText;
    private ImageView batteryImage;
    private TextView batteryText;
    private ImageView reservoirRateImage;
    private TextView reservoirRateText;
    private TextView lastBolusText;
    private TextView lastBolusUnitText;
    private TextView dailyDeliveryText;
    private TextView cgmOnText;
    private TextView cgmValueText;
    private ImageView cgmLevelImage;
    private TextView activeInsulinText;
    private TextView basalText;
    private TextView apsText;
    private TextView suspendText;
    private TextView extendedText;
    private View basalRateLayout;
    private TextView noDeliveryText;
    private TextView maxDailyText;
    private TextView basalRateText;
    private TextView basalRateUnitText;
    private TextView temporaryRatioText;
    private ImageView temporaryBasalImage;
    private FrameLayout contentRoot;
    /**
     * Running infinite blink of the CGM label while the CGM connection state is 1; refreshCgm
     * cancels it before it picks the label style again.
     */
    private Animator cgmBlinkAnimator;
    /**
     * Sub-screen now inside contentRoot. It is null before the first showSubScreen and after a
     * transition away from this screen, which is why every forwarding method checks it first.
     */
    private EasyScreen currentSubScreen;
    /**
     * Gate for topInfoListener replies. refreshTopInfo sets it to "TOP_INFO_CHANGE" and
     * detachTopInfo clears it, and replies that arrive while it holds anything else are dropped.
     */
    private String topInfoState;
    private ScreenNavigator navigator;
    private CgmBleManager.StateListener cgmRefreshListener;
    /**
     * Theme name applied by the last applyTheme pass; the background colour and pattern bitmaps
     * are only reloaded when the stored name differs from it.
     */
    private String lastThemeName;
    /**
     * True when the daily total in the last status reply reached that reply's getInterval() value;
     * it switches the -1 delivery state from the no-delivery fade to the max-daily fade.
     */
    private boolean basalAtLimit;
    /**
     * getExtra() of the last status reply. statusAnimRunnable reads it on every pass, so a newer
     * reply changes the running cross-fade without restarting it.
     */
    private int deliveryState;
    private final PumpManager.ConnectionCallback topInfoListener;
    /**
     * Cross-fade started by the last statusAnimRunnable pass; it is cancelled and cleared both by
     * the next pass and by each new status reply.
     */
    private Animator statusAnimator;
    private Runnable statusAnimRunnable;
    private Runnable periodicRefreshRunnable;
    /**
     * Pump time from the last clock reply; the extended-status reply compares the last bolus time
     * with it.
     */
    private Calendar pumpClock;
    /**
     * Sub-screens keyed by their class name, so a later visit reuses the same instance instead of
     * building a new one.
     */
    LruCache<String,EasyScreen> screenCache;
    /**
     * Set while a sub-screen transition is in flight; showSubScreenWithData, onBackPressed and the
     * top-left button do nothing while it is true.
     */
    private boolean transitioning;

    /**
     * Builds the reply listener and the two runnables first, then inflates layout_main, binds the
     * views, wires the click handlers and registers a receiver that refreshes the top info on a
     * broadcast. The navigator is passed on to every sub-screen created by createSubScreen.
     */
    public MainScreen(BaseActivity activity, ScreenNavigator screenNavigator) {
        super(activity);
        this.cgmBlinkAnimator = null;
        this.currentSubScreen = null;
        this.topInfoState = null;
        this.lastThemeName = null;
        this.basalAtLimit = false;
        this.deliveryState = 0;
        // Kept in a field so that the same listener instance can be added in onShow and removed
        // when the screen is left.
        this.cgmRefreshListener = this::onCgmRefresh;
        // Only onResponse does work. Connection changes are ignored, and the response chain ends
        // by removing this listener again.
        this.topInfoListener = new PumpManager.ConnectionCallback() {
            @Override
            public void onConnectionChanged(boolean isConnected, boolean isPaired, boolean isExternal, boolean isDefault, boolean isFirstConnection, BluetoothDevice device, boolean isAvailable, boolean isCareSite) {
            }

            @Override
            public void onResponse(TaggedCodec msg) {
                // Replies are handled on the UI thread because every branch changes views; any
                // exception inside is printed and ends the handling of that reply only.
                MainScreen.this.post(() -> {
                    try {
                        // Drops null replies, replies whose isFromBytes() is false and any reply
                        // that arrives while no refresh is active, i.e. while topInfoState is not
                        // "TOP_INFO_CHANGE".
                        if (msg == null || !msg.isFromBytes() || MainScreen.this.topInfoState == null || !MainScreen.this.topInfoState.equals("TOP_INFO_CHANGE")) {
                            return;
                        }
                        // First reply of the chain: fills the battery, reservoir, daily total,
                        // active insulin, basal and extended fields, resets the delivery animation
                        // and sends the next request.
                        if (msg instanceof StatusPacket) {
                            DecimalFormat decimalFormatSecondDecimal = new DecimalFormat("0.00");
                            StatusPacket statusMessage = (StatusPacket) msg;
                            MainScreen.this.batteryText.setText(MainScreen.this.context.getString(R.string.str_021, "" + statusMessage.getIndex(), MainScreen.this.context.getString(R.string.str_020)));

                            // Battery icon by band: 90 and up gives level 5, 65 to 89 level 4, 40
                            // to 64 level 3, 15 to 39 level 2 and below 15 level 1; for example,
                            // 70 shows icon_battery_4.
                            if (statusMessage.getIndex() >= 90) {
                                MainScreen.this.batteryImage.setBackgroundResource(R.drawable.icon_battery_5);
                            } else if (statusMessage.getIndex() >= 65) {
                                MainScreen.this.batteryImage.setBackgroundResource(R.drawable.icon_battery_4);
                            } else if (statusMessage.getIndex() >= 40) {
                                MainScreen.this.batteryImage.setBackgroundResource(R.drawable.icon_battery_3);
                            } else if (statusMessage.getIndex() >= 15) {
                                MainScreen.this.batteryImage.setBackgroundResource(R.drawable.icon_battery_2);
                            } else {
                                MainScreen.this.batteryImage.setBackgroundResource(R.drawable.icon_battery_1);
                            }

                            // getDuration() is read as hundredths, and integer division by 100
                            // gives the shown value. For example, 7250 gives "72", which lies in
                            // the 65 to 89 band and picks icon_bolus_4; the bands match the
                            // battery's.
                            int reservoirRaw = statusMessage.getDuration();
                            String reservoirPercent = String.valueOf(reservoirRaw / 100);
                            MainScreen.this.reservoirRateText.setText(reservoirPercent + MainScreen.this.context.getString(R.string.str_009));

                            if (reservoirRaw / 100 >= 90) {
                                MainScreen.this.reservoirRateImage.setBackgroundResource(R.drawable.icon_bolus_5);
                            } else if (reservoirRaw / 100 >= 65) {
                                MainScreen.this.reservoirRateImage.setBackgroundResource(R.drawable.icon_bolus_4);
                            } else if (reservoirRaw / 100 >= 40) {
                                MainScreen.this.reservoirRateImage.setBackgroundResource(R.drawable.icon_bolus_3);
                            } else if (reservoirRaw / 100 >= 15) {
                                MainScreen.this.reservoirRateImage.setBackgroundResource(R.drawable.icon_bolus_2);
                            } else {
                                MainScreen.this.reservoirRateImage.setBackgroundResource(R.drawable.icon_bolus_1);
                            }

                            // Daily total in hundredths. When the connection mode has bit 2 set,
                            // the raw count is replaced by PacketManager.alignToInterval of it
                            // before display.
                            int dailyTotal = statusMessage.getCount();

                            if ((PumpManager.getInstance(MainScreen.this.context).getConnectionMode() & 2) == 2) {
                                dailyTotal = PacketManager.alignToInterval(MainScreen.this.context, statusMessage.getCount());
                            }

                            // Two decimals of the hundredths value, e.g. 1234 is shown as "12.34".
                            MainScreen.this.dailyDeliveryText.setText(decimalFormatSecondDecimal.format((double) dailyTotal / 100));
                            int intervalMax = statusMessage.getInterval();
                            // Compared after any alignment, so the aligned value decides whether
                            // the max-daily state applies.
                            MainScreen.this.basalAtLimit = (dailyTotal >= intervalMax);

                            // A zero threshold shows "-" and hides the unit label; otherwise the
                            // value is shown in hundredths with two decimals, e.g. 85 becomes
                            // "0.85".
                            if (statusMessage.getThreshold() == 0) {
                                MainScreen.this.activeInsulinText.setText("-");
                                MainScreen.this.findViewById(R.id.txt_active_insulin_value_unit).setVisibility(View.GONE);
                            } else {
                                MainScreen.this.activeInsulinText.setText(decimalFormatSecondDecimal.format((double) statusMessage.getThreshold() / 100));
                                MainScreen.this.findViewById(R.id.txt_active_insulin_value_unit).setVisibility(View.VISIBLE);
                            }

                            // The APS label is hidden on every status reply.
                            MainScreen.this.apsText.setVisibility(View.GONE);
                            MainScreen.this.apsText.setAlpha(0.3f);
                            // Bit 1 of the flags marks the pump as suspended; it drives the
                            // suspend label, the ratio text and a zero basal rate below.
                            boolean isSuspended = (statusMessage.getFlag() & 1) == 1;
                            MainScreen.this.suspendText.setVisibility(isSuspended ? View.VISIBLE : View.GONE);
                            MainScreen.this.suspendText.setAlpha(isSuspended ? 1.0f : 0.3f);

                            // Only when synced, a suspended pump brings up the suspend-on
                            // sub-screen from the left. If that screen is already current it is
                            // only shown again, and while a transition runs the call is dropped.
                            if (PumpManager.getInstance(MainScreen.this.context).isSynced()) {
                                if (isSuspended) {
                                    MainScreen.this.showSubScreen(AppResources.SubScreen.v_Sub_Easy_Suspend_On, BaseScreen.Direction.IN_LEFT, null);
                                }
                            }

                            // Bit 16 marks a temporary basal. It shows the temporary icon,
                            // switches the basal label from str_015 to str_038 and scales the rate
                            // by getLevel().
                            boolean isTempBasal = (statusMessage.getFlag() & 16) == 16;
                            MainScreen.this.temporaryBasalImage.setVisibility(isTempBasal ? View.VISIBLE : View.GONE);
                            MainScreen.this.temporaryBasalImage.setAlpha(isTempBasal ? 1.0f : 0.3f);
                            MainScreen.this.basalText.setText(isTempBasal ? R.string.str_038 : R.string.str_015);

                            // Ratio text: "0" when suspended, the reply's level when a temporary
                            // basal runs, and "100" otherwise; suspension wins when both bits are
                            // set.
                            if (isSuspended) {
                                MainScreen.this.temporaryRatioText.setText("0");
                            } else if (isTempBasal) {
                                MainScreen.this.temporaryRatioText.setText(statusMessage.getLevel() + "");
                            } else {
                                MainScreen.this.temporaryRatioText.setText("100");
                            }

                            // Bit 8 is tested before bit 4, so when both are set only the str_022
                            // text is shown. The amount is getTimeout() in hundredths, and
                            // isExtraFlagSet picks the _1 variant of each string.
                            if ((statusMessage.getFlag() & 8) == 8) {
                                MainScreen.this.extendedText.setVisibility(View.VISIBLE);
                                MainScreen.this.extendedText.setAlpha(1.0f);
                                MainScreen.this.extendedText.setText(MainScreen.this.context.getString(!PumpManager.getInstance(MainScreen.this.context).isExtraFlagSet() ? R.string.str_022 : R.string.str_022_1, decimalFormatSecondDecimal.format((double) statusMessage.getTimeout() / 100)));
                            } else if ((statusMessage.getFlag() & 4) == 4) {
                                MainScreen.this.extendedText.setVisibility(View.VISIBLE);
                                MainScreen.this.extendedText.setAlpha(1.0f);
                                MainScreen.this.extendedText.setText(MainScreen.this.context.getString(!PumpManager.getInstance(MainScreen.this.context).isExtraFlagSet() ? R.string.str_023 : R.string.str_023_1, decimalFormatSecondDecimal.format((double) statusMessage.getTimeout() / 100)));
                            } else {
                                MainScreen.this.extendedText.setVisibility(View.GONE);
                                MainScreen.this.extendedText.setAlpha(0.3f);
                                MainScreen.this.extendedText.setText(R.string.str_018);
                            }

                            // Rate in hundredths: 0 when suspended, capacity times level over 100
                            // for a temporary basal, truncated, and capacity otherwise. For
                            // example, capacity 120 and level 150 give 180, shown as "1.80".
                            int basalRate = 0;
                            if (isSuspended) {
                                basalRate = 0;
                            } else if (isTempBasal) {
                                basalRate = (int) (statusMessage.getCapacity() * ((double) statusMessage.getLevel() / 100.0d));
                            } else {
                                basalRate = statusMessage.getCapacity();
                            }
                            MainScreen.this.basalRateText.setText(decimalFormatSecondDecimal.format((double) basalRate / 100));
                            // The unit string follows the same isExtraFlagSet choice as the
                            // extended text.
                            MainScreen.this.basalRateUnitText.setText(MainScreen.this.activity.getString(!PumpManager.getInstance(MainScreen.this.context).isExtraFlagSet() ? R.string.str_019 : R.string.str_019_1));
                            // Any pending or running cross-fade is stopped, and the panel is reset
                            // to the basal rate visible with both warning labels hidden, before
                            // the new delivery state decides whether to start again.
                            MainScreen.this.removeCallbacks(MainScreen.this.statusAnimRunnable);

                            if (MainScreen.this.statusAnimator != null) {
                                if (MainScreen.this.statusAnimator.isRunning()) {
                                    MainScreen.this.statusAnimator.cancel();
                                }
                                MainScreen.this.statusAnimator = null;
                            }

                            MainScreen.this.basalRateLayout.setAlpha(1.0f);
                            MainScreen.this.noDeliveryText.setAlpha(0.0f);
                            MainScreen.this.maxDailyText.setAlpha(0.0f);
                            MainScreen.this.deliveryState = statusMessage.getExtra();

                            // apply delivery state
                            if (MainScreen.this.deliveryState > 0) {
                                // Positive states start the cross-fade 350 ms later. -1 starts it
                                // only when the basal rate is 0 or the daily limit was reached,
                                // and 0 or other negative values leave the basal rate shown. For 4
                                // and 8 the runnable runs once and does nothing.
                                MainScreen.this.removeCallbacks(MainScreen.this.statusAnimRunnable);
                                MainScreen.this.postDelayed(MainScreen.this.statusAnimRunnable, 350);
                            } else if (MainScreen.this.deliveryState == -1) {
                                if (basalRate == 0 || MainScreen.this.basalAtLimit) {
                                    MainScreen.this.removeCallbacks(MainScreen.this.statusAnimRunnable);
                                    MainScreen.this.postDelayed(MainScreen.this.statusAnimRunnable, 350);
                                }
                            }

                            // Next request in the chain: SettingsPacketA when synced,
                            // StatusReportPacket otherwise; both replies lead to a clock request
                            // below.
                            TaggedCodec packet;
                            if (PumpManager.getInstance(MainScreen.this.context).isSynced()) {
                                packet = new SettingsPacketA();
                                PumpManager.getInstance(MainScreen.this.context).sendCommand(packet);
                            } else {
                                packet = new StatusReportPacket();
                                PumpManager.getInstance(MainScreen.this.context).sendCommand(packet);
                            }

                            // Bit 2 starts the once-a-minute refresh; removing pending copies
                            // first keeps a single one queued.
                            if ((statusMessage.getFlag() & 2) == 2) {
                                MainScreen.this.removeCallbacks(MainScreen.this.periodicRefreshRunnable);
                                MainScreen.this.postDelayed(MainScreen.this.periodicRefreshRunnable, 1000 * 60);  // 1 minute
                            }
                        } else if (msg instanceof StatusReportPacket) {
                            // Stores isEnabled() under PREF_KEY_DISPLAY_TIME, then asks for the
                            // pump time with the packet type chosen by BleCommendUtil's model
                            // check.
                            StatusReportPacket eventMessage = (StatusReportPacket) msg;
                            PrefsHelper.getInstance(MainScreen.this.context).put("PREF_KEY_DISPLAY_TIME", eventMessage.isEnabled());
                            TaggedCodec packet = BleCommendUtil.getInstance().isPumpModelDanaI() ? new ClockExtPacket() : new ClockPacket();
                            MainScreen.this.logger.logDebug(MainScreen.this.tag, "time request");
                            PumpManager.getInstance(MainScreen.this.context).sendCommand(packet);
                        } else if (msg instanceof SettingsPacketA) {
                            // Same clock request as the status-report branch, but the packet type
                            // is chosen by the other model check on BleCommendUtil.
                            TaggedCodec packet = BleCommendUtil.getInstance().isPumpModelDanaIEasy() ? new ClockExtPacket() : new ClockPacket();
                            MainScreen.this.logger.logDebug(MainScreen.this.tag, "time request");
                            PumpManager.getInstance(MainScreen.this.context).sendCommand(packet);
                        } else if (msg instanceof ClockPacket) {
                            // The year arrives as an offset from 2000 and the month as 1 to 12, so
                            // 1 is subtracted to fit Calendar's zero-based months. The extended
                            // status request follows.
                            ClockPacket timeMessage = (ClockPacket) msg;
                            MainScreen.this.pumpClock = Calendar.getInstance();
                            MainScreen.this.pumpClock.set(timeMessage.getYear() + 2000, timeMessage.getMonth() - 1, timeMessage.getDay(), timeMessage.getHour(), timeMessage.getMinute(), timeMessage.getSecond());
                            TaggedCodec packet = new ExtendedStatusMessage();
                            PumpManager.getInstance(MainScreen.this.context).sendCommand(packet);
                        } else if (msg instanceof ClockExtPacket) {
                            // Same conversion as for ClockPacket, and the same next request.
                            ClockExtPacket timeMessage = (ClockExtPacket) msg;
                            MainScreen.this.pumpClock = Calendar.getInstance();
                            MainScreen.this.pumpClock.set(timeMessage.getYear() + 2000, timeMessage.getMonth() - 1, timeMessage.getDay(), timeMessage.getHour(), timeMessage.getMinute(), timeMessage.getSecond());
                            TaggedCodec packet = new ExtendedStatusMessage();
                            PumpManager.getInstance(MainScreen.this.context).sendCommand(packet);
                        } else if (msg instanceof ExtendedStatusMessage) {
                            DecimalFormat decimalFormatSecondDecimal = new DecimalFormat("0.00");
                            ExtendedStatusMessage extendedMessage = (ExtendedStatusMessage) msg;
                            // The last bolus time is getLongValue() minutes after the start of the
                            // year 2000 in local time. pumpClock was set by the clock reply
                            // earlier in the same chain.
                            Calendar lastBolusTime = Calendar.getInstance();
                            lastBolusTime.set(2000, 0, 1, 0, 0, 0);
                            lastBolusTime.add(Calendar.MINUTE, extendedMessage.getLongValue());
                            // A bolus 5 hours or more before the pump time, or a last value of 0
                            // or less, shows str_013 and hides the unit. For example, 3 hours
                            // earlier with value 250 shows "2.50".
                            if (MainScreen.this.pumpClock.getTimeInMillis() - lastBolusTime.getTimeInMillis() >= 5 * 60 * 60 * 1000L || extendedMessage.getLastValue() <= 0) {
                                MainScreen.this.lastBolusText.setText(R.string.str_013);
                                MainScreen.this.lastBolusUnitText.setVisibility(View.GONE);
                            } else {
                                MainScreen.this.lastBolusText.setText(decimalFormatSecondDecimal.format((double) extendedMessage.getLastValue() / 100));
                                MainScreen.this.lastBolusUnitText.setVisibility(View.VISIBLE);
                            }

                            // End of the chain: the message is hidden, and its callback clears the
                            // gate and removes the listener, so later replies are ignored until
                            // the next refreshTopInfo.
                            MainScreen.this.activity.hideMessage(() -> detachTopInfo());
                        }
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                });
            }

            // Closes the gate before unregistering, so a reply already queued on the UI thread is
            // dropped by the check at the top of onResponse.
            private void detachTopInfo() {
                MainScreen.this.topInfoState = null;
                PumpManager.getInstance(MainScreen.this.context).removeConnectionCallback(MainScreen.this.topInfoListener);
            }
        };
        this.statusAnimator = null;
        // One pass of the delivery warning: cancels the previous fade, builds a 750 ms cross-fade
        // for the current deliveryState and reposts itself after 1500 ms, so the views alternate
        // until a pass finds state 0, 4 or 8.
        this.statusAnimRunnable = new Runnable() {
            public void run() {
                if (MainScreen.this.statusAnimator != null) {
                    if (MainScreen.this.statusAnimator.isRunning()) {
                        MainScreen.this.statusAnimator.cancel();
                    }
                    MainScreen.this.statusAnimator = null;
                }

                // States 0, 4 and 8 end the cycle: no animator is built and the runnable is not
                // reposted, leaving the views as the last reset or fade left them.
                if (MainScreen.this.deliveryState != 0 && MainScreen.this.deliveryState != 4 && MainScreen.this.deliveryState != 8) {
                    ArrayList<Animator> list = new ArrayList<>();

                    // State -1 fades between the basal rate and the no-delivery text, or, at the
                    // daily limit, between the str_350 max-daily text and the no-delivery text.
                    if (MainScreen.this.deliveryState == -1) {
                        if (!MainScreen.this.basalAtLimit) {
                            // The view not taking part is forced invisible, so only the chosen
                            // pair is ever seen.
                            MainScreen.this.maxDailyText.setAlpha(0f);
                            // The direction comes from noDeliveryText's current alpha. Below 0.1
                            // it fades in while its partner fades out, otherwise the reverse, so
                            // successive passes alternate between the two.
                            if (MainScreen.this.noDeliveryText.getAlpha() < 0.1f) {
                                list.add(AnimatorUtils.alphaAnimator(MainScreen.this.basalRateLayout, 750, 1f, 0f));
                                list.add(AnimatorUtils.alphaAnimator(MainScreen.this.noDeliveryText, 750, 0f, 1f));
                            } else {
                                list.add(AnimatorUtils.alphaAnimator(MainScreen.this.basalRateLayout, 750, 0f, 1f));
                                list.add(AnimatorUtils.alphaAnimator(MainScreen.this.noDeliveryText, 750, 1f, 0f));
                            }
                        } else {
                            // At the limit, the basal layout is hidden outright and maxDailyText
                            // takes its place in the alternation.
                            MainScreen.this.maxDailyText.setText(R.string.str_350);
                            MainScreen.this.basalRateLayout.setAlpha(0f);
                            if (MainScreen.this.noDeliveryText.getAlpha() < 0.1f) {
                                list.add(AnimatorUtils.alphaAnimator(MainScreen.this.maxDailyText, 750, 1f, 0f));
                                list.add(AnimatorUtils.alphaAnimator(MainScreen.this.noDeliveryText, 750, 0f, 1f));
                            } else {
                                list.add(AnimatorUtils.alphaAnimator(MainScreen.this.maxDailyText, 750, 0f, 1f));
                                list.add(AnimatorUtils.alphaAnimator(MainScreen.this.noDeliveryText, 750, 1f, 0f));
                            }
                        }
                    } else if (MainScreen.this.deliveryState == 1) {
                        // State 1 behaves like -1 below the daily limit: basal rate against the
                        // no-delivery text.
                        MainScreen.this.maxDailyText.setAlpha(0f);
                        if (MainScreen.this.noDeliveryText.getAlpha() < 0.1f) {
                            list.add(AnimatorUtils.alphaAnimator(MainScreen.this.basalRateLayout, 750, 1f, 0f));
                            list.add(AnimatorUtils.alphaAnimator(MainScreen.this.noDeliveryText, 750, 0f, 1f));
                        } else {
                            list.add(AnimatorUtils.alphaAnimator(MainScreen.this.basalRateLayout, 750, 0f, 1f));
                            list.add(AnimatorUtils.alphaAnimator(MainScreen.this.noDeliveryText, 750, 1f, 0f));
                        }
                    } else if (MainScreen.this.deliveryState == 2) {
                        // State 2 behaves like -1 at the daily limit, with the str_350 text.
                        MainScreen.this.basalRateLayout.setAlpha(0f);
                        MainScreen.this.maxDailyText.setText(R.string.str_350);
                        if (MainScreen.this.noDeliveryText.getAlpha() < 0.1f) {
                            list.add(AnimatorUtils.alphaAnimator(MainScreen.this.maxDailyText, 750, 1f, 0f));
                            list.add(AnimatorUtils.alphaAnimator(MainScreen.this.noDeliveryText, 750, 0f, 1f));
                        } else {
                            list.add(AnimatorUtils.alphaAnimator(MainScreen.this.maxDailyText, 750, 0f, 1f));
                            list.add(AnimatorUtils.alphaAnimator(MainScreen.this.noDeliveryText, 750, 1f, 0f));
                        }
                    } else if (MainScreen.this.deliveryState == 16) {
                        // State 16 uses the same alternation with the str_364 text in
                        // maxDailyText.
                        MainScreen.this.basalRateLayout.setAlpha(0f);
                        MainScreen.this.maxDailyText.setText(R.string.str_364);
                        if (MainScreen.this.noDeliveryText.getAlpha() < 0.1f) {
                            list.add(AnimatorUtils.alphaAnimator(MainScreen.this.maxDailyText, 750, 1f, 0f));
                            list.add(AnimatorUtils.alphaAnimator(MainScreen.this.noDeliveryText, 750, 0f, 1f));
                        } else {
                            list.add(AnimatorUtils.alphaAnimator(MainScreen.this.maxDailyText, 750, 0f, 1f));
                            list.add(AnimatorUtils.alphaAnimator(MainScreen.this.noDeliveryText, 750, 1f, 0f));
                        }
                    }

                    // For any other value not excluded above (for example 3), no animators are
                    // added; the empty set is still started and the runnable still reposted.
                    AnimatorSet set = new AnimatorSet();
                    set.playTogether(list);
                    MainScreen.this.statusAnimator = set;
                    MainScreen.this.statusAnimator.start();
                    MainScreen.this.removeCallbacks(MainScreen.this.statusAnimRunnable);
                    // The 1500 ms period is twice the 750 ms fade, so each view stays fully shown
                    // for about 750 ms between fades.
                    MainScreen.this.postDelayed(MainScreen.this.statusAnimRunnable, 1500);
                }
            }
        };
        // Runs a full top-info refresh and queues itself again 60 seconds later, so once started
        // by a status reply with bit 2 set it repeats every minute.
        this.periodicRefreshRunnable = new Runnable() {
            public void run() {
                MainScreen.this.logger.logInfo(MainScreen.this.tag, "topInfoChange222");
                MainScreen.this.refreshTopInfo();
                MainScreen.this.removeCallbacks(MainScreen.this.periodicRefreshRunnable);
                MainScreen.this.postDelayed(MainScreen.this.periodicRefreshRunnable, 1000 * 60);  // 1 minute
            }
        };
        this.transitioning = false;
        this.navigator = screenNavigator;
        View inflate = View.inflate(activity, R.layout.layout_main, null);
        // -1 and -1 are MATCH_PARENT, so the inflated layout fills this screen.
        addView(inflate, new FrameLayout.LayoutParams(-1, -1));
        this.rootView = inflate.findViewById(R.id.lay_rootview);
        // The root view takes clicks silently; onClick matches none of its button ids for it, so
        // these taps are consumed without effect.
        this.rootView.setSoundEffectsEnabled(false);
        this.rootView.setOnClickListener(this);
        // Capacity equals the number of SubScreen values, one slot per sub-screen kind.
        this.screenCache = new LruCache<>(AppResources.SubScreen.values().length);
        this.bgImage1 = (ImageView) findViewById(R.id.img_bottom_bg1);
        this.bgImage2 = (ImageView) findViewById(R.id.img_bottom_bg2);
        this.topTitleImage = (ImageView) findViewById(R.id.img_top_title);
        this.topTitleText = (TextView) findViewById(R.id.txt_top_title);
        this.topTitleAnyText = (TextView) findViewById(R.id.txt_top_title_any);
        this.topLeftImage = (ImageView) findViewById(R.id.img_top_left);
        this.topLeftCeImage = (ImageView) findViewById(R.id.img_top_left_ce);
        this.topRightImage = (ImageView) findViewById(R.id.img_top_right);
        this.disconnectButton = (ImageView) findViewById(R.id.img_top_right2);
        this.ceImage = (ImageView) findViewById(R.id.img_ce);
        this.connectDeviceText = (TextView) findViewById(R.id.txt_connect_device);
        this.batteryImage = (ImageView) findViewById(R.id.img_battery);
        this.batteryText = (TextView) findViewById(R.id.txt_battery);
        this.reservoirRateImage = (ImageView) findViewById(R.id.img_reservoir_rate);
        this.reservoirRateText = (TextView) findViewById(R.id.txt_reservoir_rate);
        this.lastBolusText = (TextView) findViewById(R.id.txt_last_bolus);
        this.lastBolusUnitText = (TextView) findViewById(R.id.txt_last_bolus_unit);
        this.dailyDeliveryText = (TextView) findViewById(R.id.txt_daily_delivery_rate);
        this.cgmOnText = (TextView) findViewById(R.id.txt_cgms_on);
        this.cgmValueText = (TextView) findViewById(R.id.txt_cgms_value);
        this.cgmLevelImage = (ImageView) findViewById(R.id.img_cgms_value_level);
        this.activeInsulinText = (TextView) findViewById(R.id.txt_active_insulin_value);
        this.basalText = (TextView) findViewById(R.id.txt_basal);
        this.apsText = (TextView) findViewById(R.id.txt_aps);
        this.suspendText = (TextView) findViewById(R.id.txt_suspend);
        this.extendedText = null;
        this.extendedText = (TextView) findViewById(R.id.txt_extended);
        this.basalRateLayout = findViewById(R.id.lay_basal_rate);
        this.noDeliveryText = (TextView) findViewById(R.id.txt_no_delivery);
        this.maxDailyText = (TextView) findViewById(R.id.txt_max_daily);
        this.basalRateText = (TextView) findViewById(R.id.txt_basal_rate);
        this.basalRateUnitText = (TextView) findViewById(R.id.txt_basal_rate_unit);
        this.temporaryRatioText = (TextView) findViewById(R.id.txt_temporary_ratio);
        this.temporaryBasalImage = (ImageView) findViewById(R.id.img_temporary_basal);
        this.contentRoot = (FrameLayout) findViewById(R.id.lay_content_root);
        // Gives both top buttons their pressed-state image before their click listeners are set.
        DrawableUtils.applyPressedImage(this.topLeftImage);
        DrawableUtils.applyPressedImage(this.topRightImage);
        this.topLeftImage.setOnClickListener(this);
        this.topRightImage.setOnClickListener(this);
        this.disconnectButton.setOnClickListener(this);
        // Any broadcast with the MAIN_TOP_INFO_CHANGE action starts a new refreshTopInfo chain.
        BroadcastReceiver local = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (context != null && intent != null && intent.getAction() != null && "com.lormenix.intent.action.MAIN_TOP_INFO_CHANGE".equals(intent.getAction())) {
                    MainScreen.this.refreshTopInfo();
                }
            }
        };

        try {
            context.unregisterReceiver(local);
        } catch (Exception ex) {
        }

        // The filter holds only that one action, matching the check inside onReceive.
        IntentFilter analysisIntentFilter = new IntentFilter();
        analysisIntentFilter.addAction("com.lormenix.intent.action.MAIN_TOP_INFO_CHANGE");
        context.registerReceiver(local, analysisIntentFilter);
    }

    /**
     * Updates the CGM label, glucose value and trend icon. CGM counts as enabled only when the use
     * flag is set and a non-empty device address is stored; otherwise the label is hidden and the
     * value shows str_013.
     */
    private void refreshCgm() {
        boolean cgmEnableFlag = PrefsHelper.getInstance(context).getBoolean("PREF_KEY_CGM_POCTECH_USE");
        String cgmDeviceAddr = PrefsHelper.getInstance(context).getString("PREF_KEY_CGM_POCTECH_DEVICE_ADDRESS");
        boolean cgmEnabled = (cgmEnableFlag && cgmDeviceAddr != null && !cgmDeviceAddr.equals(""));

        // Cancels the previous blink before a new style is chosen, so repeated refreshes never
        // leave two animators on the label.
        if (this.cgmBlinkAnimator != null && this.cgmBlinkAnimator.isStarted()) {
            this.cgmBlinkAnimator.cancel();
            this.cgmBlinkAnimator = null;
        }

        if (cgmEnabled) {
            this.cgmOnText.setVisibility(View.VISIBLE);
            // Connection state 0 dims the label, 1 makes it blink and 2 shows it at full alpha;
            // any other value keeps its current alpha.
            int connectionState = CgmBleManager.getInstance(this.activity).getConnectionState();

            switch (connectionState) {
                case 0:
                    this.cgmOnText.setAlpha(0.3f);
                    break;

                case 1:
                    // Fades from 1.0 to 0.3 in 450 ms and back, repeating.
                    ObjectAnimator objectAnimator = AnimatorUtils.alphaAnimator(this.cgmOnText, 450, 1.0f, 0.3f);
                    // The blink runs until it is cancelled above.
                    objectAnimator.setRepeatMode(ValueAnimator.REVERSE);
                    objectAnimator.setRepeatCount(ValueAnimator.INFINITE);
                    this.cgmBlinkAnimator = objectAnimator;
                    this.cgmBlinkAnimator.start();
                    break;

                case 2:
                    this.cgmOnText.setAlpha(1.0f);
                    break;
            }
        } else {
            this.cgmOnText.setVisibility(View.GONE);
        }

        if (cgmEnabled) {
            try {
                // Readings from two sources are merged: calibration records from DeviceDataStore,
                // tagged 1, and CGM rows from the history database, tagged 2, both limited to the
                // last 15 minutes.
                HistoryDbAdapter dbAdapter = new HistoryDbAdapter(this.context);
                long currentEpoch = System.currentTimeMillis();

                ArrayList<w_CGMRealtimeGraph.Reading> readings = new ArrayList<>();
                DeviceDataStore deviceDataStore = new DeviceDataStore(this.activity);
                // 15 × 60 × 1000 = 900000 ms before now.
                long timeThreshold = currentEpoch - (15 * 60 * 1000L);
                ArrayList<CalDataRecord> calDataList = deviceDataStore.getCalDataBetween(cgmDeviceAddr, timeThreshold, currentEpoch);
                if ((calDataList != null) && (calDataList.size() > 0)) {
                    int calSize = calDataList.size();
                    for (int i = 0; i < calSize; i++) {
                        CalDataRecord record = calDataList.get(i);
                        long timestamp = record.getTimestamp();

                        // The stored value is scaled by 100, truncated, then multiplied by 18 and
                        // divided by 100 in integers; for example, 5.5 gives 550 and then 99.
                        // Results of 0 or less are skipped.
                        int glucoseMgdl = (int) (record.getValue() * 100.000000f);
                        int glucoseMgdlConv = glucoseMgdl * 18 / 100;
                        if (glucoseMgdlConv > 0) {
                            w_CGMRealtimeGraph.Reading glucoseRecord = new w_CGMRealtimeGraph.Reading(timestamp, 1, glucoseMgdlConv);
                            readings.add(glucoseRecord);
                        }
                    }
                }

                // Each row's datetime is parsed to a timestamp. A non-zero glucose_type gets the
                // same conversion (550 gives 99), type 0 is used as stored, and values of 0 or
                // less are dropped.
                JSONArray cgmJsonArray = dbAdapter.getCgmRecords(timeThreshold, currentEpoch);
                if (cgmJsonArray != null && cgmJsonArray.length() > 0) {
                    int totalSize = cgmJsonArray.length();
                    for (int i = 0; i < totalSize; i++) {
                        JSONObject recordObj = cgmJsonArray.getJSONObject(i);

                        String dateTimeStr = recordObj.getString("datetime");
                        long timestamp = DateUtil.parseTimestamp(dateTimeStr);
                        int glucoseType = recordObj.getInt("glucose_type");
                        int glucoseValue = recordObj.getInt("glucose_value");
                        int glucoseMgdlConv = (glucoseType != 0) ? (glucoseValue * 18 / 100) : glucoseValue;
                        if (glucoseMgdlConv > 0) {
                            w_CGMRealtimeGraph.Reading glucoseRecord = new w_CGMRealtimeGraph.Reading(timestamp, 2, glucoseMgdlConv);
                            readings.add(glucoseRecord);
                        }
                    }
                }

                // The loop keeps the newest reading in cur and the second newest in prev, whatever
                // order the two sources add them in.
                long curTime = 0;
                long prevTime = 0;

                int curGlucose = 0;
                int prevGlucose = 0;
                if (readings.size() > 0) {
                    for (w_CGMRealtimeGraph.Reading reading : readings) {
                        long timestamp = reading.getTimestamp();
                        int glucoseConverted = reading.getValue();
                        // Skips readings later than now or at or before the 15-minute start.
                        if (timestamp > currentEpoch) {
                            continue;
                        }
                        if (0 >= timestamp - timeThreshold) {
                            continue;
                        }
                        // For example, timestamps 10, 30, 20 in that order leave cur = 30 and prev
                        // = 20: 30 pushes 10 into prev, then 20 is older than cur but newer than
                        // prev and replaces it.
                        if (curTime < timestamp) {
                            prevTime = curTime;
                            prevGlucose = curGlucose;
                            curTime = timestamp;
                            curGlucose = glucoseConverted;
                        } else if (prevTime < timestamp) {
                            prevTime = timestamp;
                            prevGlucose = glucoseConverted;
                        }
                    }
                }

                // trend per millisecond, scaled to per minute for the level icon
                double slope = GlucoseUtils.slope(curGlucose, curTime, prevGlucose, prevTime);
                int levelRes = GlucoseUtils.glucoseLevelIcon(slope * 60000.0);

                // No usable reading in the window shows str_013 and hides the trend icon.
                if (curGlucose == 0) {
                    this.cgmLevelImage.setVisibility(View.GONE);
                    this.cgmValueText.setText(R.string.str_013); //  "---");
                } else {
                    // The icon is hidden when the slope maps to resource 0 or when there was only
                    // one reading, so prevTime stayed 0.
                    if (levelRes == 0 || prevTime == 0) {
                        this.cgmLevelImage.setVisibility(View.GONE);
                    } else {
                        this.cgmLevelImage.setVisibility(View.VISIBLE);
                        this.cgmLevelImage.setImageResource(levelRes);
                    }

                    String glucoseStr;
                    // A pendingCount of 0 shows the value as a whole number. Otherwise it is
                    // multiplied by 100/18 and rounded to a multiple of 10 before scaling by 0.01:
                    // 100 gives 555.55, cut to 550, and since the remainder 5.55 is above 5 it
                    // becomes 560, shown as "5.6".
                    if (AppResources.pendingCount == 0) {
                        glucoseStr = integerFormat.format(curGlucose);
                    } else {
                        double mgLevel = curGlucose;
                        double mmolLevel = mgLevel * 100 / 18.0;
                        double remainder = (mmolLevel % 10);
                        if (remainder != 0) {
                            mmolLevel -= remainder;
                            if (remainder > 5) {
                                mmolLevel += 10;
                            }
                        }
                        glucoseStr = oneDecimalFormat.format(mmolLevel * 0.01);
                    }
                    this.cgmValueText.setText(glucoseStr);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                this.cgmLevelImage.setVisibility(View.GONE);
                this.cgmValueText.setText(R.string.str_013); //  "---");
            }
        } else {
            this.cgmLevelImage.setVisibility(View.GONE);
            this.cgmValueText.setText(R.string.str_013); //  "---");
        }
    }

    /**
     * Completion callback of a sub-screen transition; subScreen is the screen that was left. It is
     * the only place that clears transitioning after a started transition, so a transition that
     * never reports back blocks all later ones. onChildChanged is called only for result 0.
     */
    private void onSubScreenDone(EasyScreen subScreen, ResultCallback resultCallback, int resultCode) {
        this.transitioning = false;
        if (resultCode == 0) {
            this.currentSubScreen.onChildChanged(subScreen);
        }

        // onShown runs for every result code, after onChildChanged, and before the caller's
        // callback gets the code.
        this.currentSubScreen.onShown();

        if (resultCallback != null) {
            resultCallback.onResult(resultCode);
        }
    }

    private void onCgmRefresh(int state) {
        // Reported on the BLE callback thread; the label is changed on the UI thread.
        post(this::refreshCgm);
    }

    /**
     * Announces the settings screen by voice once it is shown; the result is not used.
     */
    private void announceSettingsScreen(int result) {
        SpeechPlayer.getInstance(context).speakText(SpeechPlayer.getStringResource(R.string.easy_voice_screen_app_setting));
    }

    /**
     * Handles the disconnect dialog's answer. Id 1 marks user activity and disconnects and resets
     * the pump; any other id speaks the "no" text and then queues the current sub-screen's title,
     * or the main-screen name when that title is empty. currentSubScreen must be set for the
     * second case.
     */
    private void onDisconnectChoice(int id, Object object) {
        if (id == 1) {
            MainActivity.markUserActivity();
            PumpManager.getInstance(this.context).disconnectAndReset();
        } else {
            SpeechPlayer.getInstance(this.context).speakText(this.activity.getString(R.string.easy_no));

            boolean untitled = (this.currentSubScreen.getTopTitle() == null || this.currentSubScreen.getTopTitle().equals(""));
            SpeechPlayer.getInstance(this.context).speakQueued(SpeechPlayer.formatScreenText(untitled ? this.activity.getString(R.string.easy_voice_screen_main) : this.currentSubScreen.getTopTitle()), 1);
        }
    }

    /**
     * Runs as the callback of the message shown by refreshTopInfo; it adds topInfoListener and
     * asks the pump for information, whose replies start the chain in onResponse.
     */
    private void registerInfoListener() {
        PumpManager.getInstance(this.context).addCallbackAndRequestInfo(this.topInfoListener);
    }

    /**
     * Shorthand that passes no data and no result listener to the sub-screen.
     */
    public boolean showSubScreen(AppResources.SubScreen subScreen, BaseScreen.Direction direction, ResultCallback resultCallback) {
        return showSubScreenWithData(subScreen, null, null, direction, resultCallback);
    }

    /**
     * Returns true only when a different sub-screen was put in place, either at once or with a
     * transition started. It returns false while a transition runs, when createSubScreen gives
     * null, when the screen is already current (then it is only refreshed) or on an exception.
     * object and resultListener reach the sub-screen through setData before onShow.
     */
    public boolean showSubScreenWithData(AppResources.SubScreen subScreen, Object object, ResultListener resultListener, Direction direction, ResultCallback resultCallback) {
        String title = null;
        String topTitle = null;

        if (this.transitioning) {
            return false;
        }

        try {
            final EasyScreen subScreen2 = createSubScreen(subScreen);

            if (subScreen2 == null) {
                return false;
            }

            // Same instance as the current one: data is set again and the title bar redrawn
            // without a transition, and transitioning is left as it was.
            if (subScreen2.equals(this.currentSubScreen)) {
                this.currentSubScreen.setData(object, resultListener);
                this.currentSubScreen.onShow();
                title = this.currentSubScreen.getTopTitle();
                this.topTitleImage.setVisibility(View.GONE);
                this.topTitleText.setVisibility(View.GONE);
                this.topTitleAnyText.setVisibility(View.GONE);
                this.topTitleImage.setAlpha(1.0f);
                this.topTitleText.setAlpha(1.0f);
                this.topTitleAnyText.setAlpha(1.0f);

                // An empty title shows the title image instead of text. The left button is hidden
                // for the suspend-on and bolus-menu titles, and the right button for str_115,
                // str_093 and the bolus-menu title.
                if (title == null || title.equals("")) {
                    this.topTitleImage.setVisibility(View.VISIBLE);
                } else {
                    this.topTitleText.setVisibility(View.VISIBLE);
                    this.topTitleText.setText(title);
                    if (title.equals(this.context.getString(R.string.easy_suspend_on_title)) || title.equals(this.context.getString(R.string.easy_main_menu_bolus))) {
                        this.topLeftImage.setVisibility(View.INVISIBLE);
                    } else {
                        this.topLeftImage.setVisibility(View.VISIBLE);
                    }
                    if (title.equals(this.context.getString(R.string.str_115)) || title.equals(this.context.getString(R.string.str_093))
                            || title.equals(this.context.getString(R.string.easy_main_menu_bolus))) {
                        this.topRightImage.setVisibility(View.INVISIBLE);
                    } else {
                        this.topRightImage.setVisibility(View.VISIBLE);
                    }
                }

                return false;
            }

            // From here transitioning stays true until onSubScreenDone runs or the catch below
            // resets it.
            this.transitioning = true;

            // A cached screen may still be attached to a view group, and a view can have only one
            // parent. Detaching it first lets addView succeed; when it has no parent the failure
            // is ignored.
            try {
                ((ViewGroup) subScreen2.getParent()).removeView(subScreen2);

            } catch (Throwable th) {
            }

            // The outgoing screen is told it is hidden before the new one is added on top of it in
            // contentRoot.
            final EasyScreen previousScreen = this.currentSubScreen;
            if (previousScreen != null) {
                previousScreen.onHidden();
            }

            this.contentRoot.addView(subScreen2);
            this.currentSubScreen = subScreen2;
            this.currentSubScreen.onAnimationStart();
            this.currentSubScreen.setVisibility(View.VISIBLE);
            this.currentSubScreen.setData(object, resultListener);
            this.currentSubScreen.onShow();

            // The completion callback carries previousScreen, so onSubScreenDone can hand the
            // screen that was left to onChildChanged.
            this.currentSubScreen.createTransition(direction, previousScreen, resultCode -> MainScreen.this.onSubScreenDone(previousScreen, resultCallback, resultCode));

            // The disconnect button follows the new sub-screen's isBackEnabled.
            boolean topRight2Exist = this.currentSubScreen.isBackEnabled();
            this.disconnectButton.setVisibility(topRight2Exist ? View.VISIBLE : View.GONE);

            // With Direction.NONE, the title bar is switched without animation, using the same
            // button rules as a refresh in place.
            if (direction == Direction.NONE) {
                title = this.currentSubScreen.getTopTitle();

                topTitleImage.setVisibility(View.GONE);
                topTitleText.setVisibility(View.GONE);
                topTitleAnyText.setVisibility(View.GONE);
                topTitleImage.setAlpha(1.0f);
                topTitleText.setAlpha(1.0f);
                topTitleAnyText.setAlpha(1.0f);

                if (title == null || title.equals("")) {
                    this.topTitleImage.setVisibility(View.VISIBLE);
                } else {
                    this.topTitleText.setVisibility(View.VISIBLE);
                    this.topTitleText.setText(title);
                    if (title.equals(this.context.getString(R.string.easy_suspend_on_title)) || title.equals(this.context.getString(R.string.easy_main_menu_bolus))) {
                        this.topLeftImage.setVisibility(View.INVISIBLE);
                    } else {
                        this.topLeftImage.setVisibility(View.VISIBLE);
                    }
                    if (title.equals(this.context.getString(R.string.str_115)) || title.equals(this.context.getString(R.string.str_093))
                            || title.equals(this.context.getString(R.string.easy_main_menu_bolus))) {
                        this.topRightImage.setVisibility(View.INVISIBLE);
                    } else {
                        this.topRightImage.setVisibility(View.VISIBLE);
                    }
                }
                return true;
            }

            // Animated path: the new title slides in while the previous screen's title slides out.
            // Here the buttons are hidden for the suspend-on, str_115, str_093 and bolus-injection
            // titles.
            title = this.currentSubScreen.getTopTitle();

            topTitleImage.setVisibility(View.GONE);
            topTitleText.setVisibility(View.GONE);
            topTitleAnyText.setVisibility(View.GONE);
            topTitleImage.setAlpha(1.0f);
            topTitleText.setAlpha(1.0f);
            topTitleAnyText.setAlpha(1.0f);

            // midView is the incoming title view. An empty title uses the image and swaps the left
            // button for the ce image by alpha.
            View midView = topTitleImage;
            if (title == null || title.equals("")) {
                this.topLeftCeImage.setAlpha(1.0f);
                this.topLeftImage.setAlpha(0.0f);
                this.topRightImage.setVisibility(View.VISIBLE);
            } else {
                this.topTitleText.setText(title);
                midView = this.topTitleText;
                this.topLeftCeImage.setAlpha(0.0f);
                this.topLeftImage.setAlpha(1.0f);
                if (title.equals(this.context.getString(R.string.easy_suspend_on_title)) || title.equals(this.context.getString(R.string.easy_main_menu_bolus_injection))) {
                    this.topLeftImage.setVisibility(View.INVISIBLE);
                } else {
                    this.topLeftImage.setVisibility(View.VISIBLE);
                }
                if (title.equals(this.context.getString(R.string.str_115)) || title.equals(this.context.getString(R.string.str_093))
                        || title.equals(this.context.getString(R.string.easy_main_menu_bolus_injection))) {
                    this.topRightImage.setVisibility(View.INVISIBLE);
                } else {
                    this.topRightImage.setVisibility(View.VISIBLE);
                }
            }

            // The outgoing title text comes from the previous screen; when it has none, the title
            // image plays the outgoing part.
            if (previousScreen != null) {
                topTitle = previousScreen.getTopTitle();
            } else {
                topTitle = null;
            }

            View topTitleAnyText2 = topTitleImage;
            if (topTitle != null && !topTitle.equals("")) {
                this.topTitleAnyText.setText(topTitle);
                topTitleAnyText2 = topTitleAnyText;
            }

            // Each view travels half its own width plus half the other's plus 12 px. For example,
            // widths 100 and 80 give 50 + 40 + 12 = 102 px.
            double midWidth = midView.getWidth() / 2.0d;
            double anyWidth = topTitleAnyText2.getWidth() / 2.0d;

            int adder = (int) (12 + midWidth + anyWidth);
            midView.setVisibility(View.VISIBLE);
            topTitleAnyText2.setVisibility(View.VISIBLE);

            ArrayList<Animator> list = new ArrayList<>();
            // The ce image fades in when the new title is empty and fades out when the new screen
            // has a title.
            list.add(AnimatorUtils.alphaAnimator(this.ceImage, 300, (title == null || title.equals("")) ? 0.0f : 1.0f, (title == null || title.equals("")) ? 1.0f : 0.0f));
            float[] translateParams = new float[2];
            // With IN_LEFT_SYNC the incoming title starts at +adder and moves to 0 while the
            // outgoing one moves to -adder; every other direction mirrors this.
            translateParams[0] = (direction == Direction.IN_LEFT_SYNC) ? adder : -adder;
            translateParams[1] = 0.0f;
            list.add(AnimatorUtils.translationXAnimator(midView, 300, translateParams));
            list.add(AnimatorUtils.alphaAnimator(midView, 300, 0.0f, 1.0f));
            list.add(AnimatorUtils.translationXAnimator(topTitleAnyText2, 300, 0.0f, (direction == Direction.IN_LEFT_SYNC) ? -adder : adder));
            list.add(AnimatorUtils.alphaAnimator(topTitleAnyText2, 300, 1.0f, 0.0f));
            AnimatorSet set = new AnimatorSet();
            set.playTogether(list);
            set.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationCancel(Animator animator) {
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }

                @Override
                public void onAnimationStart(Animator animator) {
                }
            });
            // The title animation runs on its own; transitioning is cleared by the sub-screen's
            // transition callback, not by this set.
            set.start();
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Reached only through the catch, so a failed call never leaves later transitions blocked.
        this.transitioning = false;
        return false;
    }

    /**
     * Looks up the screen by class name and builds it on a miss, passing the activity, navigator
     * and this screen as host. The result is stored back under the same key. Values with no case
     * give null, which showSubScreenWithData treats as failure.
     */
    public EasyScreen createSubScreen(AppResources.SubScreen subScreen) {
        EasyScreen screen = screenCache.contains(subScreen.getClassName()) ? screenCache.get(subScreen.getClassName()) : null;
        if (screen == null) {
            switch (subScreen) {
                case v_Sub_Main:
                    screen = new QuickMenuScreen(this.activity, this.navigator, this);
                    break;

                case v_Sub_Bolus:
                    screen = new BolusSubMenuView(this.activity, this.navigator, this);
                    break;

                case v_Sub_Bolus_Step2:
                    screen = new BolusMenuView(this.activity, this.navigator, this);
                    break;

                case v_Sub_Bolus_Step3:
                    screen = new BolusProgressView(this.activity, this.navigator, this);
                    break;

                case v_Sub_Easy_Main:
                    screen = new EasyMainView(this.activity, this.navigator, this);
                    break;

                case v_Sub_Easy_Bolus:
                    screen = new EasyBolusView(this.activity, this.navigator, this);
                    break;

                case v_Sub_Easy_Bolus_Injection:
                    screen = new EasyBolusInjectionView(this.activity, this.navigator, this);
                    break;

                case v_Sub_Easy_Bolus_Setting:
                    screen = new EasyBolusSetting2(this.activity, this.navigator, this);
                    break;

                case v_Sub_Easy_Setting:
                    screen = new EasySettingView(this.activity, this.navigator, this);
                    break;

                case v_Sub_Easy_BolusBasal_Setting_Detail:
                    screen = new EasyBolusSetting(this.activity, this.navigator, this);
                    break;

                case v_Sub_Easy_Basal_Setting:
                    screen = new EasyBasalScreen(this.activity, this.navigator, this);
                    break;

                case v_Sub_Easy_Basal_DayNight_Setting:
                    screen = new EasyBasalSetting(this.activity, this.navigator, this);
                    break;

                case v_Sub_Easy_Confirm:
                    screen = new EasyConfirmScreen(this.activity, this.navigator, this);
                    break;

                case v_Sub_Easy_Suspend:
                    screen = new EasySuspend(this.activity, this.navigator, this);
                    break;

                case v_Sub_Easy_Suspend_On:
                    screen = new EasySuspendOn(this.activity, this.navigator, this);
                    break;

                case v_Sub_Easy_History:
                    screen = new EasyHistoryView(this.activity, this.navigator, this);
                    break;

                case v_Sub_Easy_Preference:
                    screen = new EasyPreference(this.activity, this.navigator, this);
                    break;

                default:
                    break;
            }
        }

        screenCache.put(subScreen.getClassName(), screen);
        return screen;
    }

    /**
     * Opens the reply gate, shows the stored device name and, unless an overlay is already
     * showing, shows a message with no timeout whose callback registers the listener. When an
     * overlay is showing, nothing is requested and the gate stays open.
     */
    public void refreshTopInfo() {
        this.topInfoState = "TOP_INFO_CHANGE";
        this.logger.logDebug(this.tag, "topInfoChange : " + this.topInfoState);
        String connectDeviceName = PrefsHelper.getInstance(this.context).getString("PREF_KEY_CONNECT_DEVICE_NAME");
        connectDeviceText.setText(connectDeviceName);

        if (!this.activity.isOverlayShowing()) {
            this.activity.showMessageNoTimeout(this.context.getString(R.string.str_331), () -> MainScreen.this.registerInfoListener());
        }
    }

    @Override
    public void onShow() {
        // Clears any offset left on the title image by an earlier title slide.
        this.topTitleImage.setTranslationX(0.0f);
        applyTheme();
        // The quick menu is the first sub-screen when the pump is not synced, and the easy main
        // view when it is.
        showSubScreen(!PumpManager.getInstance(this.context).isSynced() ? AppResources.SubScreen.v_Sub_Main : AppResources.SubScreen.v_Sub_Easy_Main, Direction.NONE, null);
        // Drops any registration left from an earlier refresh before refreshTopInfo adds the
        // listener again.
        PumpManager.getInstance(this.context).removeConnectionCallback(this.topInfoListener);
        refreshTopInfo();
        // The CGM label starts from the current state; the listener follows its changes and is
        // removed again when the screen is left (createTransitionWithSpec, createDefaultTransition).
        refreshCgm();
        CgmBleManager.getInstance(this.activity).addStateListener(this.cgmRefreshListener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results go to the visible sub-screen first, then to the base class.
        if (this.currentSubScreen != null && this.currentSubScreen.getVisibility() == View.VISIBLE) {
            this.currentSubScreen.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onShown() {
        // The theme is reapplied each time the screen is fully shown, then the visible sub-screen
        // gets its onShown.
        super.onShown();
        applyTheme();
        if (this.currentSubScreen != null && this.currentSubScreen.getVisibility() == View.VISIBLE) {
            this.currentSubScreen.onShown();
        }
    }

    @Override
    public boolean onBackPressed() {
        // during sub-screen transition animations
        if (transitioning) {
            // Back is consumed and ignored during a transition; otherwise the visible sub-screen
            // decides, and false lets the caller handle it.
            this.logger.logDebug(this.tag, "onBackPressed111");
            return true;
        }

        if (this.currentSubScreen != null && this.currentSubScreen.getVisibility() == View.VISIBLE) {
            this.logger.logDebug(this.tag, "onBackPressed222");
            return this.currentSubScreen.onBackPressed();
        }
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The visible sub-screen sees the key first; the base class gets it only when the
        // sub-screen did not handle it.
        boolean handled = (this.currentSubScreen != null && this.currentSubScreen.getVisibility() == View.VISIBLE) ? this.currentSubScreen.onKeyDown(keyCode, event) : false;
        if (handled) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Same order as onKeyDown.
        boolean handled = (this.currentSubScreen != null && this.currentSubScreen.getVisibility() == View.VISIBLE) ? this.currentSubScreen.onKeyUp(keyCode, event) : false;
        if (handled) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onAnimationStart() {
        // The visible sub-screen is told as well, after the base class.
        super.onAnimationStart();
        if (this.currentSubScreen != null && this.currentSubScreen.getVisibility() == View.VISIBLE) {
            this.currentSubScreen.onAnimationStart();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.img_top_left) {
            if (transitioning) {
                return;
            }
            // The top-left button acts as back only when not in a transition and when nearly
            // opaque, e.g. it is ignored after setTopLeftAlpha(0.5f).
            if (this.currentSubScreen != null && this.currentSubScreen.getVisibility() == View.VISIBLE && topLeftImage.getAlpha() > 0.9f) {
                this.currentSubScreen.onBackPressed();
            }
        } else if (id == R.id.img_top_right) {
            // announceSettingsScreen runs when the settings screen has been shown.
            this.navigator.showScreen(AppResources.Screen.v_Setting, Direction.IN_UP, index -> {
                MainScreen.this.announceSettingsScreen(index);
            });
        } else if (id == R.id.img_top_right2) {
            // Confirmation dialog tagged "DISCONNECT"; the chosen id and data arrive in
            // onDisconnectChoice.
            OkCancelDialog.showWithCallback(this.activity, this.navigator, "DISCONNECT", ((result, data) -> onDisconnectChoice(result, data)), context.getString(R.string.easy_disconnect), context.getString(R.string.easy_yes), context.getString(R.string.easy_no));
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        // Configuration changes reach the visible sub-screen after the base class.
        super.onConfigurationChanged(configuration);
        if (this.currentSubScreen != null && this.currentSubScreen.getVisibility() == View.VISIBLE) {
            this.currentSubScreen.onConfigurationChanged(configuration);
        }
    }

    @Override
    public void onResume() {
        // Only the visible sub-screen is resumed.
        super.onResume();
        if (this.currentSubScreen != null && this.currentSubScreen.getVisibility() == View.VISIBLE) {
            this.currentSubScreen.onResume();
        }
    }

    @Override
    public void onDestroy() {
        // Only the visible sub-screen gets onDestroy here; other instances in screenCache are not
        // called.
        super.onDestroy();
        if (this.currentSubScreen != null && this.currentSubScreen.getVisibility() == View.VISIBLE) {
            this.currentSubScreen.onDestroy();
        }
    }

    @Override
    public void applyTheme() {
        // The visible sub-screen is themed first. The background colour and the two pattern
        // bitmaps are reloaded only when the theme name, "Blue" by default, differs from
        // lastThemeName.
        super.applyTheme();
        if (this.currentSubScreen != null && this.currentSubScreen.getVisibility() == View.VISIBLE) {
            this.currentSubScreen.applyTheme();
        }
        String themeName = PrefsHelper.getInstance(this.context).getStringWithDefault("PREF_KEY_THEME_NAME", "Blue");
        if (this.lastThemeName == null || !this.lastThemeName.equals(themeName)) {
            this.rootView.setBackgroundColor(Color.parseColor(ThemeColors.getInstance(this.context).mainColor));
            this.bgImage1.setImageBitmap(ThemeColors.getInstance(this.context).getBitmap("bg_pettern_1"));
            this.bgImage2.setImageBitmap(ThemeColors.getInstance(this.context).getBitmap("bg_pettern_2"));
            this.lastThemeName = themeName;
        }
        // The ce image is hidden after every theme pass, whatever its alpha.
        this.topLeftCeImage.setVisibility(View.INVISIBLE);
    }

    /**
     * Lets a sub-screen show or hide the disconnect button after its transition.
     */
    public void setTopDisconnect(boolean visible) {
        this.disconnectButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Needs currentSubScreen to be set. With an empty title, the ce image is shown opposite to the
     * left button: alpha above 0.9 hides it, anything lower shows it.
     */
    public void setTopLeftAlpha(float alpha) {
        this.topLeftImage.setAlpha(alpha);
        String title = this.currentSubScreen.getTopTitle();
        if (title == null || title.equals("")) {
            this.topLeftCeImage.setAlpha((alpha > 0.9f) ? 0.0f : 1.0f);
        }
    }

    @Override
    public Animator createTransitionWithSpec(TransitionSpec transitionSpec, BaseScreen baseScreen, ResultCallback resultCallback) {
        // Leaving this screen: CGM updates stop, the content area is emptied and the current
        // sub-screen dropped, so forwarding methods skip until onShow builds the view again from
        // screenCache.
        CgmBleManager.getInstance(this.activity).removeStateListener(this.cgmRefreshListener);
        this.contentRoot.removeAllViews();
        this.currentSubScreen = null;
        return super.createTransitionWithSpec(transitionSpec, baseScreen, resultCallback);
    }

    @Override
    public Animator createDefaultTransition(ResultCallback resultCallback, BaseScreen baseScreen) {
        // Same cleanup as createTransitionWithSpec, for the back transition.
        CgmBleManager.getInstance(this.activity).removeStateListener(this.cgmRefreshListener);
        this.contentRoot.removeAllViews();
        this.currentSubScreen = null;
        return super.createDefaultTransition(resultCallback, baseScreen);
    }
}
