/*
 * Shows one or three bolus rate sliders filled from a pair of pump packets passed in as screen
 * data, and writes edited values back to the pump. onShow picks the layout from the limits
 * packet's third field and fills the sliders; each change on a slider that has the listener
 * re-runs hasChanges to show or hide the title's right button. Leaving through back or the left
 * title button asks to save only when something changed. Confirming sends a RatePacket through
 * PumpManager, and the screen is popped once the pump answers with status 0. The retryScheduled
 * flag, reset in each onShow, keeps more than one pop loop from being queued.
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

import app.screen.ScreenNavigator;
import app.screen.TitleBarScreen;
import app.theme.ThemeColors;

import app.bluetooth.packet.ProfilePacket;
import app.bluetooth.packet.RatePacket;
import app.bluetooth.packet.SettingsPacket;

import popup.ThreeButtonDialog;

import codec.tags.TaggedCodec;

import util.AnimatorUtils;
import util.PrefsHelper;

/*******************************************************************************************
 설명: 볼러스 속도 설정 페이지
 ******************************************************************************************/

public class BolusRateSettingView extends TitleBarScreen implements View.OnClickListener {

	/**
	 * Screen data passed in by the caller. onShow accepts only this type, and both packets must be
	 * non-null because every later read dereferences them.
	 */
	public static class BolusRateData {
		/**
		 * Supplies the mode switch (field 3), the slider maximum (field 10) and the slider step
		 * (field 12).
		 */
		private final ProfilePacket limits;
		/**
		 * Rate values from the pump: field 2 for the single-slider mode, and fields 4, 6 and 8 for
		 * the three-slider mode.
		 */
		private final SettingsPacket rates;

		public BolusRateData(ProfilePacket limitsIn, SettingsPacket ratesIn) {
			limits = limitsIn;
			rates = ratesIn;
		}
	}

	private final ScreenNavigator host;
	private BolusRateData data = null;
	
	private String themeName = null;

	private final SettingItemSlider rate1Slider;
	private final SettingItemSlider rate2Slider;
	private final SettingItemSlider rate3Slider;

	/**
	 * True when the save dialog comes from a back or left-button exit, so a -1 answer pops the
	 * screen. The right button clears it, so a -1 answer there leaves the screen open.
	 */
	private boolean confirmPending = true;

	/**
	 * Set once a pop loop has been posted so repeated exits don't stack loops; cleared in onShow.
	 */
	private boolean retryScheduled = false;

	public BolusRateSettingView(BaseActivity context, ScreenNavigator host) {
		super(context);
		this.host = host;

		View view = View.inflate(context, R.layout.layout_setting_bolus_rate, null);
		addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		View rootview = view.findViewById(R.id.lay_rootview);
		rootview.setSoundEffectsEnabled(false);
		rootview.setOnClickListener(this);

		setTitle(R.string.str_049);
		setTitleLeftBtnImage(R.drawable.btn_back);
		setTitleRightBtnImage(R.drawable.icon_ck);
		setTitleRightBtnVisible(View.INVISIBLE);
		setOnTitleLeftBtnClick(this);
		setOnTitleRightBtnClick(this);

		rate1Slider = rootview.findViewById(R.id.slideritem_rate1);
		rate2Slider = rootview.findViewById(R.id.slideritem_rate2);
		rate3Slider = rootview.findViewById(R.id.slideritem_rate3);
	}

	/**
	 * Pops the screen directly when nothing changed; otherwise it shows the save dialog and lets
	 * handleConfirm decide. The pop is retried every 100 ms until host.removeVisibleView returns
	 * true.
	 */
	private void confirmExit() {
		confirmPending = true;
		if (hasChanges()) {
			ThreeButtonDialog.showSimple(activity, host, "SaveConfirm", popupCallback, context.getString(R.string.str_173), confirmPending);
		}
		else {
			if (!retryScheduled) {
				retryScheduled = true;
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

	/**
	 * Compares only the values the current mode shows. Example: with limits field 3 at 0 and rates
	 * field 2 at 30, moving slider 1 to 31 returns true, and fields 4, 6 and 8 are not looked at.
	 */
	private boolean hasChanges() {
		// 전달된 데이터가 없으면 변경 사항 없음
		if (data == null) {
			return false;
		}
		if (data.limits.getField3() == 0) {
			if (data.rates.getField2() != rate1Slider.getValue()) {
				return true;
			}
		}
		else {
			if (data.rates.getField4() != rate1Slider.getValue()) {
				return true;
			}
			if (data.rates.getField6() != rate2Slider.getValue()) {
				return true;
			}
			if (data.rates.getField8() != rate3Slider.getValue()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Held in one field so the same listener instance is handed to every save dialog this screen
	 * shows.
	 */
	private final PopupView.PopupActionListener popupCallback = this::handlePopup;

	/**
	 * Results that don't carry a popup id are dropped.
	 */
	private void handlePopup(int action, Object result) {
		if (result instanceof PopupIdProvider) {
			final PopupIdProvider popupIdProvider = (PopupIdProvider)result;
			handleConfirm(action, popupIdProvider.getPopupId2(), popupIdProvider);
		}
	}

	/**
	 * Sends all four rates every time; the ones the current mode doesn't show are copied from
	 * data. Example: in single mode with rates (30, 10, 20, 40) and slider 1 at 35, the packet
	 * carries (35, 10, 20, 40).
	 */
	private void saveBolusRates() {
		RatePacket packet;
		if (data.limits.getField3() == 0) {
			packet = new RatePacket(rate1Slider.getValue(), data.rates.getField4(), data.rates.getField6(), data.rates.getField8());
		}
		else {
			packet = new RatePacket(data.rates.getField2(), rate1Slider.getValue(), rate2Slider.getValue(), rate3Slider.getValue());
		}
		// Registered before the command is sent so the reply reaches saveCallback. It stays
		// registered until a RatePacket reply is seen.
		PumpManager.getInstance(context).addConnectionCallback(saveCallback);
		PumpManager.getInstance(context).sendCommand(packet);
	}

	/**
	 * Connection changes are ignored; only replies matter to this screen.
	 */
	private final PumpManager.ConnectionCallback saveCallback = new PumpManager.ConnectionCallback() {

		@Override
		public void onConnectionChanged(boolean dataSetupflag, boolean getParamflag, boolean getValueflag, boolean waitingflag,
                                             boolean syncflag, BluetoothDevice Device, boolean sbolusflag, boolean eventbolusflag) {
		}

		@Override
		public void onResponse(final TaggedCodec response) {
			// Reply handling is posted to this view before any UI is touched.
			post(new Runnable() {
				@Override
				public void run() {
					// Only decoded RatePacket replies end the wait; any other packet leaves the
					// callback registered.
					if (response != null && response.isFromBytes()) {
						if (response instanceof RatePacket) {
							PumpManager.getInstance(context).removeConnectionCallback(saveCallback);
							// Status 0 hides the progress message and then pops the screen. Any
							// other status only hides the message and keeps the sliders as edited.
							int status = ((RatePacket)response).getField2();
							if (status == 0) {
								activity.hideMessage(new BaseActivity.ActivityAction() {
									@Override
									public void run() {
										if (!retryScheduled) {
											retryScheduled = true;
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
				}
			});
		}

	};

	/**
	 * A result of 1 starts the save. A result of -1 pops the screen only when confirmPending is
	 * set. Any other value is ignored.
	 */
	private void handleConfirm(int action, String dialogId, PopupIdProvider result) {
		if (dialogId != null && !dialogId.equals("")) {
			if (dialogId.equals("SaveConfirm")) {
				if (result instanceof ThreeButtonDialog.ThreeButtonResult) {
					ThreeButtonDialog.ThreeButtonResult confirmResult = (ThreeButtonDialog.ThreeButtonResult)result;
					int which = confirmResult.getResult();
					if (which == 1) {
						promptSave();
					}
					else if (which == -1) {
						if (confirmPending) {
							if (!retryScheduled) {
								retryScheduled = true;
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
	}

	/**
	 * saveBolusRates runs as the callback passed to the untimed message, and saveCallback hides
	 * that message when the pump answers.
	 */
	private void promptSave() {
		activity.showMessageNoTimeout(context.getString(R.string.str_332), () -> {
            saveBolusRates();
        });
	}

	private final SettingItemSlider.OnSettingSliderListener sliderListener = new SettingItemSlider.OnSettingSliderListener() {
		@Override
		public void onValueChanged(int uuid, int value) {
			updateRightButton();
		}
		@Override
		public void handleClick(View v) {
			// nothing to do
		}
	};

	/**
	 * The title's right button is visible only while hasChanges is true.
	 */
	private void updateRightButton() {
		// 변경 사항이 있는 경우 오른쪽 버튼 표시
		if (hasChanges()) {
			setTitleRightBtnVisible(View.VISIBLE);
			AnimatorSet alpha = new AnimatorSet();
			alpha.play(AnimatorUtils.alphaAnimator(getTitleRightBtn(), 300, 0.0f, 1.0f));
		}
		else {
			setTitleRightBtnVisible(View.INVISIBLE);
		}
	}

	@Override
	public void onShow() {
		// 전환 매개 변수의 유효성을 검사합니다.
		data = null;
		// Anything other than a BolusRateData leaves data null, and confirmExit then just closes
		// the screen.
		if (super.data !=null && super.data instanceof BolusRateData)
			data = (BolusRateData)super.data;
		
		applyTheme();

		// Cleared before any exit path can run so this visit can schedule its own pop.
		retryScheduled = false;

		if (data == null) {
			confirmExit();
			return;
		}

		// Limits field 3 picks the layout. A value of 0 shows one slider bound to rates field 2.
		// Any other value shows three sliders bound to fields 4, 6 and 8, all with the same
		// maximum and step.
		if (data.limits.getField3() == 0) {
			rate1Slider.setTitle(context.getString(R.string.str_182));
			rate2Slider.setVisibility(View.GONE);
			rate3Slider.setVisibility(View.GONE);

			rate1Slider.setMax(data.limits.getField10());
			rate1Slider.setInc(data.limits.getField12());
			rate1Slider.setValue(data.rates.getField2());
			rate1Slider.setOnSettingSliderListener(sliderListener);
		}
		else {
			rate1Slider.setTitle(context.getString(R.string.str_183));
			rate2Slider.setVisibility(View.VISIBLE);
			rate3Slider.setVisibility(View.VISIBLE);

			rate1Slider.setMax(data.limits.getField10());
			rate2Slider.setMax(data.limits.getField10());
			rate3Slider.setMax(data.limits.getField10());

			rate1Slider.setInc(data.limits.getField12());
			rate2Slider.setInc(data.limits.getField12());
			rate3Slider.setInc(data.limits.getField12());

			rate1Slider.setValue(data.rates.getField4());
			rate2Slider.setValue(data.rates.getField6());
			rate3Slider.setValue(data.rates.getField8());

			rate1Slider.setOnSettingSliderListener(sliderListener);
			rate2Slider.setOnSettingSliderListener(sliderListener);
			rate3Slider.setOnSettingSliderListener(sliderListener);
		}
	}

	/**
	 * The back key is always consumed; the screen leaves only through confirmExit.
	 */
	@Override
	public boolean onBackPressed() {
		confirmExit();
		return true;
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		if (viewId == R.id.img_titlebase_left) {
			confirmExit();
		}
		else	if (viewId == R.id.img_titlebase_right) {
			// Clearing confirmPending before the dialog opens makes a -1 answer keep the screen
			// open.
			confirmPending = false;
			ThreeButtonDialog.showSimple(activity, host, "SaveConfirm", 
					popupCallback, context.getString(R.string.str_173), confirmPending);
		}
	}

	@Override
	public void applyTheme() {
		super.applyTheme();
		
		// 테마가 변경된 경우에만 아래로 진행
		// 테마가 변경되었는지 확인
		PrefsHelper prefs = PrefsHelper.getInstance(context);
		// Sliders are recolored only on the first call or when the stored theme name differs from
		// the last one applied. The name defaults to Blue when unset.
		final String currName = prefs.getStringWithDefault("PREF_KEY_THEME_NAME", "Blue");
		if (themeName != null && themeName.equals(currName))
			return;
		
		rate1Slider.setTheme(Color.parseColor(ThemeColors.getInstance(context).mainColor));
		rate2Slider.setTheme(Color.parseColor(ThemeColors.getInstance(context).mainColor));
		rate3Slider.setTheme(Color.parseColor(ThemeColors.getInstance(context).mainColor));
		themeName = currName;
	}

}
