/*
 * Shows the pump's user options from a StatusReportPacket passed in as screen data and sends
 * edited values back as a ConfigPacket. onShow decodes packet fields and bit masks into switches,
 * two-choice radios, an alarm list and sliders, and hasChanges reverses that mapping to decide
 * whether leaving should ask to save. The target BG slider is shown, compared and saved only when
 * BleCommendUtil reports the Dana-i model, and its range follows the glucose unit choice. Saving
 * registers saveCallback with PumpManager. A status 0 reply records the chosen unit in
 * AppResources.pendingCount and pops the screen, retrying every 100 ms until the host accepts.
 */
package app.settings;

import android.bluetooth.BluetoothDevice;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;

import com.lormenix.anydana.AppResources;
import com.lormenix.anydana.BaseActivity;
import com.lormenix.anydana.PopupView;
import com.lormenix.anydana.chain.R;
import com.lormenix.anydana.popup.PopupIdProvider;
import com.lormenix.anydana.widget.CustomSwitch;
import com.lormenix.anydana.widget.SettingItemSlider;
import com.lormenix.anydana.widget.SettingItemTitleSubtitleRadioArw;
import com.lormenix.anydana.widget.SettingItemTitleSwitch;
import com.lormenix.anydana.widget.SettingItemTitleTwoRadio;
import com.lormenix.danar.util.BleCommendUtil;
import com.lormenix.danar.util.PumpManager;

import app.screen.ScreenNavigator;
import app.screen.TitleBarScreen;
import app.theme.ThemeColors;

import pump.packet.ConfigPacket;
import pump.packet.StatusReportPacket;

import popup.ThreeButtonDialog;

import codec.tags.TaggedCodec;

import util.PrefsHelper;

/*******************************************************************************************
 설명: 사용자 옵션 설정 페이지
 ******************************************************************************************/

public class UserOptionSettingView extends TitleBarScreen implements View.OnClickListener, SettingItemSlider.OnSettingSliderListener,SettingItemTitleSubtitleRadioArw.OnItemChangeListener{

	/**
	 * Screen data wrapper. onShow ignores any other type and closes the screen when it is missing.
	 */
	public static class UserOptionData {
		/**
		 * Source of every shown value, and of the three fields (getBolus, getRemaining,
		 * getInsulin) that saveSettings passes back unchanged.
		 */
		private StatusReportPacket settings;
		
		public UserOptionData(StatusReportPacket settings) {
			this.settings = settings;
		}
	}
	
	private final ScreenNavigator host;
	// LayoutSettingUserOption 레이아웃 UI 설정
	private SettingItemTitleTwoRadio timeDisplay;
	private SettingItemTitleSwitch buttonScroll;
	private SettingItemTitleSwitch beep;
	private SettingItemTitleSubtitleRadioArw alarm;
	private SettingItemSlider lcdOnTime;
	private SettingItemSlider backlightOnTime;
	private SettingItemTitleTwoRadio glucoseUnit;
	private SettingItemSlider shutdown;
	private SettingItemSlider lowReservoir;
	private SettingItemSlider targetBg;
	
	private UserOptionData data = null;
	/**
	 * The unit the target BG slider is set up for. The pump's unit in data changes only when a save
	 * succeeds.
	 */
	private int shownGlucoseUnit = 0;
	
	private String themeName = null;
	
	/**
	 * True for exits through back or the left button, so a -1 dialog answer pops the screen. It is
	 * cleared when the dialog comes from the right button.
	 */
	private boolean confirmPending = true;
	
	/**
	 * Guards against queuing more than one pop loop; reset in onShow.
	 */
	private boolean retryScheduled = false;

	public UserOptionSettingView(BaseActivity context, ScreenNavigator host) {
		super(context);
		this.host = host;
		
		//타이틀바 설정
		View view = View.inflate(context, R.layout.layout_setting_useroption, null);
		addView(view,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		
		View rootview = view.findViewById(R.id.lay_rootview);
		rootview.setSoundEffectsEnabled(false);
		rootview.setOnClickListener(this);
		
		setTitle(R.string.str_085);
		setTitleLeftBtnImage(R.drawable.btn_back);
		setOnTitleLeftBtnClick(this);
		
		// LayoutSettingUserOption 레이아웃 UI 설정
		timeDisplay = rootview.findViewById(R.id.item_timedisplay);
		buttonScroll = rootview.findViewById(R.id.item_buttonscroll);
		beep = rootview.findViewById(R.id.item_beep);
		alarm = rootview.findViewById(R.id.item_alarm);
		lcdOnTime = rootview.findViewById(R.id.item_lcdontime);
		backlightOnTime = rootview.findViewById(R.id.item_backlightontime);
		glucoseUnit = rootview.findViewById(R.id.item_glucoseunit);
		shutdown = rootview.findViewById(R.id.item_shutdown);
		lowReservoir = rootview.findViewById(R.id.item_lowreservoir);
		targetBg = rootview.findViewById(R.id.item_target_bg);
	}
	
	/**
	 * Collapses any expanded item first. It then asks to save when hasChanges is true, or pops the
	 * screen, retrying every 100 ms until host.removeVisibleView returns true. When data is null,
	 * hasChanges returns false, so this path just closes the screen.
	 */
	private void confirmSave() {
		confirmPending = true;
		//슬라이드 애니메이션 복구
		if(alarm.getBottomShow())
			alarm.refreshBottomLayout(true);
		if(lcdOnTime.getbottomShow())
			lcdOnTime.collapseSlider(true);
		if(backlightOnTime.getbottomShow())
			backlightOnTime.collapseSlider(true);
		if(shutdown.getbottomShow())
			shutdown.collapseSlider(true);
		if(lowReservoir.getbottomShow())
			lowReservoir.collapseSlider(true);
		if(targetBg.getbottomShow())
			targetBg.collapseSlider(true);
		
		// 변경 사항이 있으면 팝업제공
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
	 * Field mapping used throughout: getEnabledState is the time display (1 = left) and
	 * getFirmware is the button scroll switch. In getBattery, bit 0x04 is the beep and the low two
	 * bits are the alarm index plus one. getReservoir and getBasal are the LCD and backlight
	 * times, and bit 0x01 of getSpeed is the glucose unit (0 = left). getTempBasal is the shutdown
	 * value and getDuration is the low reservoir level.
	 */
	private boolean hasChanges() {
		
		boolean hasChanges = false;
		
		// 전달된 데이터가 없으면 변경 사항 없음
		if (data == null) {
			return false;
		}
		
		//변경사항을 검토합니다.
		if(data.settings.getEnabledState() != (timeDisplay.isLeftOn() ? 1 : 0)) {
			hasChanges = true;
		} else if (data.settings.getFirmware() != (buttonScroll.isChecked() ? 1 : 0)) {
			hasChanges = true;
		} else if ((data.settings.getBattery() & 0x04) != (beep.isChecked() ? 0x04 : 0)) {
			hasChanges = true;
		} else if ((data.settings.getBattery() & 0x03) != (alarm.getSelectItemIndex()+1)) {
			hasChanges = true;
		} else if (data.settings.getReservoir() != lcdOnTime.getValue()) {
			hasChanges = true;
		} else if (data.settings.getBasal() != backlightOnTime.getValue()) {
			hasChanges = true;
		} else if ((data.settings.getSpeed() & 0x01) != (glucoseUnit.isLeftOn() ? 0 : 1)) {
			hasChanges = true;
		} else if (data.settings.getTempBasal() != shutdown.getValue()) {
			hasChanges = true;
		} else if (data.settings.getDuration() != lowReservoir.getValue()) {
			hasChanges = true;
		}else{
			hasChanges = false;
		}
		// Checked outside the chain, so a target BG difference sets true even when the chain found
		// nothing. Other models never compare it.
		if(BleCommendUtil.getInstance().isPumpModelDanaI()){
			if (data.settings.getExtraCode() != targetBg.getValue())
				hasChanges = true;
		}
		
		return hasChanges;
	
	}
	
	/**
	 * Held in one field so the same listener instance is handed to every save dialog this screen
	 * shows.
	 */
	private final PopupView.PopupActionListener popupCallback = this::handlePopup;
	
	
	private void handlePopup(int action, Object result) {
		if (result instanceof PopupIdProvider) {
			final PopupIdProvider popupIdProvider = (PopupIdProvider)result;
			handleConfirm(action, popupIdProvider.getPopupId2(), popupIdProvider);
		}
	}
	
	/**
	 * Only acts under the extended protocol. It resets the target BG slider for the new unit. The left choice gives 40–400 in steps of 1, reset to
	 * 100. The right choice gives 220–2200 in steps of 10 with a 0.01 format increment, reset to
	 * 550.
	 */
	private void onGlucoseUnitChanged(boolean isMgdl) {
		// Comparing with shownGlucoseUnit stops a repeated pick of the same side from resetting a
		// value the user already moved.
		if (PumpManager.getInstance(context).isExtendedProtocol()) {
			//왼쪽 선택은 0, 오른쪽 선택은 1
			int glucoseUnitNum = isMgdl ? 0 : 1;
			if (shownGlucoseUnit != glucoseUnitNum) {
				shownGlucoseUnit = glucoseUnitNum;
			
				this.targetBg.setMax(isMgdl ? 400 : 2200);
				this.targetBg.setMin(isMgdl ? 40 : 220);
				this.targetBg.setInc(isMgdl ? 1 : 10);
				this.targetBg.setFormatter(isMgdl ? "0" : "0.0");
				this.targetBg.setFormatInc(isMgdl ? 1 : 0.01);
				this.targetBg.setValue(isMgdl ? 100 : 550);
			}
		}
	}
	// 시간 표시 변경 시 별도 동작 없음
	private static void onTimeDisplayChanged(boolean isLeftOn){
	};
	// 스위치 상태 변경(on/off) 시 별도 동작 없음
	private static void onBuzzerChanged(boolean isSwitchOn){
	};
	
	//설정을 저장합니다.
	private void saveSettings(){
		// Both forms carry the same eleven leading values in the same order, and the Dana-i form
		// adds the target BG as a twelfth. Example: alarm index 2 with beep on packs as (2 + 1) |
		// 0x04 = 0x07, which is the reverse of the masks used in onShow and hasChanges.
		ConfigPacket packet;
		if (BleCommendUtil.getInstance().isPumpModelDanaI()){
			packet = new ConfigPacket(timeDisplay.isLeftOn() ? 1 : 0, // time
					buttonScroll.isChecked() ? 1 : 0, // scroll
					(alarm.getSelectItemIndex() + 1) | (beep.isChecked() ? 0x04 : 0), // beep and alarm
					lcdOnTime.getValue(), // LCD
					backlightOnTime.getValue(), // Backlight
					data.settings.getBolus(),
					glucoseUnit.isLeftOn() ? 0 : 1, // units
					shutdown.getValue(), // autostop
					lowReservoir.getValue(), // lowreservoir
					data.settings.getRemaining(),
					data.settings.getInsulin(),
					targetBg.getValue()  // Target BG
			);
		}else {
			packet = new ConfigPacket(timeDisplay.isLeftOn() ? 1 : 0, // time
					buttonScroll.isChecked() ? 1 : 0, // scroll
					(alarm.getSelectItemIndex() + 1) | (beep.isChecked() ? 0x04 : 0), // beep and alarm
					lcdOnTime.getValue(), // LCD
					backlightOnTime.getValue(), // Backlight
					data.settings.getBolus(),
					glucoseUnit.isLeftOn() ? 0 : 1, // units
					shutdown.getValue(), // autostop
					lowReservoir.getValue(), // lowreservoir
					data.settings.getRemaining(),
					data.settings.getInsulin()
			);
		}
		// Registered before sending so the reply reaches saveCallback. It is removed once a
		// ConfigPacket reply arrives.
		PumpManager.getInstance(context).addConnectionCallback(saveCallback);
		PumpManager.getInstance(context).sendCommand(packet);
		
	}
	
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
					if (response != null && response.isFromBytes()) {
						// Only decoded ConfigPacket replies end the wait; other packets keep the
						// callback registered.
						if (response instanceof ConfigPacket) {
							PumpManager.getInstance(context).removeConnectionCallback(saveCallback);
							final ConfigPacket msg = (ConfigPacket) response;
							activity.hideMessage(new BaseActivity.ActivityAction() {
								
								@Override
								public void run() {
									// Status 0 stores the chosen unit (0 for left, 1 for right) in
									// AppResources.pendingCount and then pops the screen. Any
									// other status only hides the message and leaves the screen
									// open with the edits in place.
									if (msg.getStatus() == 0) {
										AppResources.pendingCount = glucoseUnit.isLeftOn() ? 0 : 1;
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
							});
						}
					}
				}
			});

		}
		
	};

	/**
	 * A result of 1 starts the save. A result of -1 pops the screen only when confirmPending is
	 * set. Other answers are ignored.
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
	 * saveSettings runs as the callback passed to the untimed message, and saveCallback hides that
	 * message when the pump answers.
	 */
	private void promptSave() {
		activity.showMessageNoTimeout(context.getString(R.string.str_332), () -> {
			saveSettings();
		});
	}

	/**
	 * Both listeners point at no-op methods, so time display, scroll and beep edits are only read
	 * later by hasChanges and saveSettings.
	 */
	private final SettingItemTitleTwoRadio.OnLeftOnChangedListener radioListener = UserOptionSettingView::onTimeDisplayChanged;
	
	private final CustomSwitch.OnValueChangedListener switchListener = UserOptionSettingView::onBuzzerChanged;
	
	/**
	 * Slider and alarm list changes need no immediate action; their values are read back only on
	 * exit or save.
	 */
	@Override
	public void onValueChanged(int id, int value) {
		// SettingItemSlider 변경 동작지정
		
	}
	
	@Override
	public void onItemChanged(String curItemName, int selectIndex) {
		// SettingItemRadioArw 변경 동작지정
		
	}
	
	/**
	 * Works as an accordion: a title click collapses every other expanded item. The alarm list
	 * collapses through refreshBottomLayout and the sliders through collapseSlider; the glucose
	 * unit case collapses all of them.
	 */
	@Override
	public void handleClick(View v) {
		//SettingItemSlider Title Click시 동작
		switch (v.getId()) {
		case R.id.item_lcdontime:
			if(alarm.getBottomShow())
				alarm.refreshBottomLayout(true);
			if (backlightOnTime.getbottomShow())
				backlightOnTime.collapseSlider(true);
			if(shutdown.getbottomShow())
				shutdown.collapseSlider(true);
			if(lowReservoir.getbottomShow())
				lowReservoir.collapseSlider(true);
			if(targetBg.getbottomShow())
				targetBg.collapseSlider(true);
			break;
		case R.id.item_backlightontime:
			if(alarm.getBottomShow())
				alarm.refreshBottomLayout(true);
			if (lcdOnTime.getbottomShow())
				lcdOnTime.collapseSlider(true);
			if(shutdown.getbottomShow())
				shutdown.collapseSlider(true);
			if(lowReservoir.getbottomShow())
				lowReservoir.collapseSlider(true);
			if(targetBg.getbottomShow())
				targetBg.collapseSlider(true);
			break;
		case R.id.item_shutdown:
			if(alarm.getBottomShow())
				alarm.refreshBottomLayout(true);
			if (lcdOnTime.getbottomShow())
				lcdOnTime.collapseSlider(true);
			if (backlightOnTime.getbottomShow())
				backlightOnTime.collapseSlider(true);
			if(lowReservoir.getbottomShow())
				lowReservoir.collapseSlider(true);
			if(targetBg.getbottomShow())
				targetBg.collapseSlider(true);
			break;
		case R.id.item_lowreservoir:
			if(alarm.getBottomShow())
				alarm.refreshBottomLayout(true);
			if (lcdOnTime.getbottomShow())
				lcdOnTime.collapseSlider(true);
			if (backlightOnTime.getbottomShow())
				backlightOnTime.collapseSlider(true);
			if(shutdown.getbottomShow())
				shutdown.collapseSlider(true);
			if(targetBg.getbottomShow())
				targetBg.collapseSlider(true);
			break;
		case R.id.item_alarm:
			if (lcdOnTime.getbottomShow())
				lcdOnTime.collapseSlider(true);
			if (backlightOnTime.getbottomShow())
				backlightOnTime.collapseSlider(true);
			if(shutdown.getbottomShow())
				shutdown.collapseSlider(true);
			if(lowReservoir.getbottomShow())
				lowReservoir.collapseSlider(true);
			if(targetBg.getbottomShow())
				targetBg.collapseSlider(true);
			break;
		case R.id.item_glucoseunit:
			if(alarm.getBottomShow())
				alarm.refreshBottomLayout(true);
			if (lcdOnTime.getbottomShow())
				lcdOnTime.collapseSlider(true);
			if (backlightOnTime.getbottomShow())
				backlightOnTime.collapseSlider(true);
			if(shutdown.getbottomShow())
				shutdown.collapseSlider(true);
			if(lowReservoir.getbottomShow())
				lowReservoir.collapseSlider(true);
			if(targetBg.getbottomShow())
				targetBg.collapseSlider(true);
			break;
		case R.id.item_target_bg:
			if(alarm.getBottomShow())
				alarm.refreshBottomLayout(true);
			if (lcdOnTime.getbottomShow())
				lcdOnTime.collapseSlider(true);
			if (backlightOnTime.getbottomShow())
				backlightOnTime.collapseSlider(true);
			if(shutdown.getbottomShow())
				shutdown.collapseSlider(true);
			if(lowReservoir.getbottomShow())
				lowReservoir.collapseSlider(true);
			break;
		}
	}
	
	@Override
	public void onShow() {
		// 전환 매개 변수의 유효성을 검사합니다.
		data = null;
		// Anything other than a UserOptionData leaves data null, and confirmSave then just closes
		// the screen.
		if (super.data != null && super.data instanceof UserOptionData)
			data = (UserOptionData)super.data;
		
		applyTheme();
		
		// Cleared before any exit path can run so this visit can schedule its own pop.
		retryScheduled = false;
		
		if (data == null) {
			confirmSave();
			return;
		}
		
		Resources res = getResources();
		
		boolean isDanaI = BleCommendUtil.getInstance().isPumpModelDanaI();
		
		timeDisplay.setLeftOn(data.settings.getEnabledState() == 1);
		timeDisplay.setOnLeftOnChangedListener(radioListener);
		
		buttonScroll.setCheckedState(data.settings.getFirmware() != 0, false);
		buttonScroll.setOnValueChangedListener(switchListener);
		
		// The beep is bit 0x04. The alarm list index is the low two bits minus one, so stored
		// values 1 to 3 select indices 0 to 2.
		beep.setCheckedState((data.settings.getBattery() & 0x04) == 0x04, false);
		beep.setOnValueChangedListener(switchListener);
		
		// 알람초기화
		alarm.setSelectItemIndex((data.settings.getBattery() & 0x03) - 1);
		alarm.setOnListitemChangeListener(this);
		
		lcdOnTime.collapseSlider(false);
		lcdOnTime.setShowUnit(true);
		lcdOnTime.setUnit(res.getString(R.string.str_1001));
		lcdOnTime.setValue(data.settings.getReservoir());
		lcdOnTime.setOnSettingSliderListener(this);
		
		// The backlight slider can reach 0 only on the Dana-i model; other models start at 1.
		backlightOnTime.setMin(!isDanaI?1:0);
		backlightOnTime.collapseSlider(false);
		backlightOnTime.setShowUnit(true);
		backlightOnTime.setUnit(res.getString(R.string.str_1001));
		backlightOnTime.setValue(data.settings.getBasal());
		backlightOnTime.setOnSettingSliderListener(this);
		
		// Seeded from the pump value so onGlucoseUnitChanged resets the target BG only when the
		// radio moves away from what the pump reports.
		shownGlucoseUnit = data.settings.getSpeed();
		glucoseUnit.setLeftOn(data.settings.getSpeed() == 0);
		glucoseUnit.setOnLeftOnChangedListener(this::onGlucoseUnitChanged);
		
		shutdown.collapseSlider(false);
		shutdown.setShowUnit(true);
		shutdown.setUnit(res.getString(R.string.str_128));
		shutdown.setValue(data.settings.getTempBasal());
		shutdown.setOnSettingSliderListener(this);
		
		lowReservoir.collapseSlider(false);
		lowReservoir.setShowUnit(true);
		lowReservoir.setUnit(res.getString(R.string.str_009));
		lowReservoir.setValue(data.settings.getDuration());
		lowReservoir.setOnSettingSliderListener(this);
		
		//Dana-i 모델인 경우만 목표 혈당 항목을 보여줍니다.
		targetBg.setVisibility(isDanaI?View.VISIBLE:View.GONE);
		if(targetBg.getVisibility()==View.VISIBLE){
			// Uses the same two ranges as onGlucoseUnitChanged, but keeps the pump's stored target
			// instead of resetting it to 100 or 550.
			if (data.settings.getSpeed() == 0) {
				this.targetBg.setMax(400);
				this.targetBg.setMin(40);
				this.targetBg.setInc(1);
				this.targetBg.setFormatter("0");
				this.targetBg.setFormatInc(1);
			
			} else {
				this.targetBg.setMax(2200);
				this.targetBg.setMin(220);
				this.targetBg.setInc(10);
				this.targetBg.setFormatter("0.0");
				this.targetBg.setFormatInc(0.01);
			}
			targetBg.collapseSlider(false);
			targetBg.setShowUnit(false);
			targetBg.setValue(data.settings.getExtraCode());
		}
	}

	/**
	 * The back key is always consumed; the screen leaves only through confirmSave.
	 */
	@Override
	public boolean onBackPressed() {
		confirmSave();
		return true;
	}
	
	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		if (viewId == R.id.img_titlebase_left) {
			confirmSave();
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
		
		//변경되지 않는 테마일 경우 업데이트를 생략하십시오.
		PrefsHelper prefs = PrefsHelper.getInstance(context);
		// Every item is recolored only on the first call or when the stored theme name differs
		// from the last one applied. The name defaults to Blue when unset.
		String currName = prefs.getStringWithDefault("PREF_KEY_THEME_NAME", "Blue");
		if (themeName != null && themeName.equals(currName))
			return;
		
		int theme =  Color.parseColor(ThemeColors.getInstance(context).mainColor);
		timeDisplay.setTheme(theme);
		buttonScroll.setTheme(theme);
		beep.setTheme(theme);
		alarm.setTheme(theme);
		lcdOnTime.setTheme(theme);
		backlightOnTime.setTheme(theme);
		glucoseUnit.setTheme(theme);
		shutdown.setTheme(theme);
		lowReservoir.setTheme(theme);
		targetBg.setTheme(theme);
		themeName=currName;
	}
	
}
