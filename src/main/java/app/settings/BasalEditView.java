/*
 * Edits one 24-hour basal rate table and its label, then sends the changes to the pump. onShow
 * reads a BasalSetting from the screen data, points mRateData at its hourly entries and resets the
 * selected window to hour 0–1. The time buttons move that start/end window, the held plus/minus
 * buttons change every hour inside it, and refresh redraws totals, chart and the check button
 * after each change. Saving goes through ProfileChangeDialog, whose result comes back via
 * popupSetting into resultProfileClear, which stores the label, sends a packet or both. mCallback
 * handles the pump's reply, and finishRequested makes sure the screen-close runnable is posted
 * once.
 */
package app.settings;

import android.animation.AnimatorSet;
import android.bluetooth.BluetoothDevice;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lormenix.anydana.BaseActivity;
import com.lormenix.anydana.PopupView;
import com.lormenix.anydana.chain.R;
import com.lormenix.anydana.popup.PopupIdProvider;
import com.lormenix.anydana.widget.BasalBarchart;
import com.lormenix.danar.util.BleCommendUtil;
import com.lormenix.danar.util.PumpManager;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

import app.dialog.ProfileChangeDialog;
import app.packet.ArrayPacket102;
import app.packet.ArrayPacket104;
import app.packet.ArrayPayload;
import app.screen.ScreenNavigator;
import app.screen.TitleBarScreen;
import app.theme.GlucoseUtils;
import app.theme.SpeechPlayer;
import app.theme.ThemeColors;
import codec.tags.TaggedCodec;
import util.AddressUtils;
import util.AnimatorUtils;
import util.DrawableUtils;
import util.PrefsHelper;

/**
 * Acts as its own click, touch and long-click listener, so each handler below tells its source
 * views apart by id.
 */
public class BasalEditView extends TitleBarScreen implements View.OnClickListener, View.OnTouchListener, View.OnLongClickListener {
	/**
	 * Bounds of the held rate button in its parent's coordinates, captured on ACTION_DOWN so later
	 * move events can be tested against them.
	 */
	private Rect mTouchBounds;
	/**
	 * Non-null while a rate button is held; mRepeat and repeat stop acting as soon as it is
	 * cleared.
	 */
	private View mPressedView;
	private BasalEditView.BasalSetting mBasalSetting = null;
	/**
	 * Hourly rates in hundredths, since refresh divides by 100 (125 shows as 1.25); every rate
	 * method does nothing unless it holds exactly 24 entries.
	 */
	private ArrayList<Integer> mRateData = null;
	/**
	 * The selected window is the half-open hour range [mStartTime, mEndTime), with start in 0..23
	 * and end in 1..24. A start after the end wraps midnight (22→2 covers 22, 23, 0 and 1), and
	 * equal values cover the whole day.
	 */
	private int mStartTime = 0;
	private int mEndTime = 1;
	/**
	 * Reset to false by every window move; the first rate press on a multi-hour window zeroes that
	 * window and sets this flag, so later presses step the values instead.
	 */
	private boolean mIsTimeResize = false;
	private String mPrevThemeName = null;
	/**
	 * True when the confirm dialog is opened from back or close, false when opened from the check
	 * button; a declined dialog closes the screen only while this is true.
	 */
	private boolean mNotifyCancel = true;
	private Handler mHandler = new Handler();
	/**
	 * While a button is held, applies one step, then reposts itself every 200 ms until
	 * mPressedView is null.
	 */
	private Runnable mRepeat = new Runnable() {
		@Override
		public void run() {
			if (BasalEditView.this.mPressedView != null) {
				BasalEditView.this.repeat();
				BasalEditView.this.mHandler.postDelayed(BasalEditView.this.mRepeat, 200L);
			}

		}
	};
	/**
	 * Guards the posted close runnable so it is queued at most once per showing; onShow resets it.
	 */
	private boolean finishRequested = false;
	/**
	 * Debounced target of the label's text watcher, so the check button follows name edits too.
	 */
	private Runnable notifyName = () -> {
		this.updateSaveButton();
	};
	private EditText mEtxtProfileName;
	private TextView mTxtTotalValueTitle;
	private TextView mTxtTotalValue;
	private TextView mTxtBasalValueTitle;
	private TextView mTxtRate;
	private BasalBarchart mBasalbarChart;
	private View mLayoutStartTime;
	private TextView mTxtStartTime;
	private View mLayoutEndTime;
	private TextView mTxtEndTime;
	private View mHideView;
	/**
	 * Routes dialog results into onPopupAction.
	 */
	private PopupView.PopupActionListener popupSetting = (popupActionType, object) -> {
		BasalEditView.this.onPopupAction(popupActionType, object);
	};
	private ScreenNavigator host;
	/**
	 * Registered by sendProfile; only replies decoded from bytes are acted on.
	 */
	private PumpManager.ConnectionCallback mCallback = new PumpManager.ConnectionCallback() {
		@Override
		public void onConnectionChanged(boolean connected, boolean chgPass, boolean pumpCheck, boolean pumpConnected, boolean btOn, BluetoothDevice device, boolean isLongConnected, boolean isSilentUnbond) {
		}

		@Override
		public void onResponse(TaggedCodec msg) {
			if (msg != null && msg.isFromBytes()) {
				int sequence = -1;
				// Both packet types report their status as an int, taken from the sequence or
				// checksum field; any other type keeps -1 and counts as failure.
				if (msg instanceof ArrayPacket104) {
					sequence = ((ArrayPacket104) msg).getSequence();
				} else if (msg instanceof ArrayPacket102) {
					sequence = ((ArrayPacket102) msg).getChecksum();
				}

				// Zero is treated as success: the listener is told, the waiting message is hidden,
				// and the screen is then closed.
				if (sequence == 0) {
					BasalEditView.this.notifyResult();
					BasalEditView.this.activity.hideMessage(new BaseActivity.ActivityAction() {
						@Override
						public void run() {
							if (!BasalEditView.this.finishRequested) {
								BasalEditView.this.finishRequested = true;
								BasalEditView.this.post(new Runnable() {
									@Override
									public void run() {
										// removeVisibleView may refuse while another transition
										// runs, so the same runnable retries every 100 ms until it
										// succeeds.
										if (!BasalEditView.this.host.removeVisibleView()) {
											BasalEditView.this.postDelayed(this, 100L);
										}

									}
								});
							}

						}
					});
				} else {
					// On a non-zero status only the message is hidden; the screen stays open with
					// the edits intact.
					BasalEditView.this.activity.hideMessage(null);
				}
			}

		}
	};

	public BasalEditView(BaseActivity context, ScreenNavigator host) {
		super(context);
		this.host = host;
		View layout = View.inflate(context, R.layout.layout_setting_basaledit, null);
		// -1 is MATCH_PARENT, so the inflated layout fills this view in both directions.
		this.addView(layout, new FrameLayout.LayoutParams(-1, -1));
		View lay_rootview = layout.findViewById(R.id.lay_rootview);
		lay_rootview.setSoundEffectsEnabled(false);
		lay_rootview.setOnClickListener(this);
		this.setTitle("");
		this.setTitleLeftBtnImage(R.drawable.btn_close);
		this.setOnTitleLeftBtnClick(this);
		this.setTitleRightBtnImage(R.drawable.icon_ck);
		// 4 is View.INVISIBLE; updateSaveButton shows the check button only once the name or a
		// rate differs.
		this.setTitleRightBtnVisible(4);
		this.setOnTitleRightBtnClick(this);
		this.mEtxtProfileName = (EditText) lay_rootview.findViewById(R.id.etxt_label);
		this.mTxtTotalValueTitle = (TextView) lay_rootview.findViewById(R.id.txt_tatalbasal_title);
		this.mTxtTotalValue = (TextView) lay_rootview.findViewById(R.id.txt_tatalbasal_value);
		this.mTxtBasalValueTitle = (TextView) lay_rootview.findViewById(R.id.txt_basalrate_title);
		this.mTxtRate = (TextView) lay_rootview.findViewById(R.id.txt_basalrate_value);
		TextView txtUnit = (TextView) lay_rootview.findViewById(R.id.txt_basalrate_unit);
		View leftButton = lay_rootview.findViewById(R.id.img_basalrate_minus);
		View rightButton = lay_rootview.findViewById(R.id.img_basalrate_plus);
		this.mBasalbarChart = (BasalBarchart) lay_rootview.findViewById(R.id.basal_barchart);
		this.mLayoutStartTime = lay_rootview.findViewById(R.id.lay_time_start);
		this.mTxtStartTime = (TextView) lay_rootview.findViewById(R.id.txt_time_start);
		this.mLayoutEndTime = lay_rootview.findViewById(R.id.lay_time_end);
		this.mTxtEndTime = (TextView) lay_rootview.findViewById(R.id.txt_time_end);
		View leftTimeButton = lay_rootview.findViewById(R.id.img_time_left);
		View rightTimeButton = lay_rootview.findViewById(R.id.img_time_right);
		this.mHideView = lay_rootview.findViewById(R.id.view_hidekeypad);
		leftButton.setOnTouchListener(this);
		rightButton.setOnTouchListener(this);
		leftButton.setOnClickListener(this);
		rightButton.setOnClickListener(this);
		this.mLayoutStartTime.setOnClickListener(this);
		this.mLayoutEndTime.setOnClickListener(this);
		leftTimeButton.setOnClickListener(this);
		rightTimeButton.setOnClickListener(this);
		this.mHideView.setOnClickListener(this);
		leftTimeButton.setOnLongClickListener(this);
		rightTimeButton.setOnLongClickListener(this);
		this.mEtxtProfileName.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Each keystroke cancels the pending check and schedules a new one, so it runs 250
				// ms after typing pauses.
				BasalEditView.this.removeCallbacks(BasalEditView.this.notifyName);
				BasalEditView.this.postDelayed(BasalEditView.this.notifyName, 250L);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		DrawableUtils.applyPressedImageView(leftButton);
		DrawableUtils.applyPressedImageView(rightButton);
		DrawableUtils.applyPressedImageView(leftTimeButton);
		DrawableUtils.applyPressedImageView(rightTimeButton);
		// Rechecked on every layout pass, because the soft keypad opening or closing changes the
		// visible frame.
		this.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
			this.doKeypadVisibility();
		});
		int unit;
		// The rate unit label depends on the pump's extra flag, the same flag that fixes the step
		// at 100 in the rate methods.
		if (PumpManager.getInstance(this.context).isExtraFlagSet()) {
			unit = R.string.str_019_1;
		} else {
			unit = R.string.str_019;
		}

		txtUnit.setText(this.activity.getString(unit));
	}

	/**
	 * Long-press on the left time button: clears both selections and makes a one-hour window
	 * ending at the old start. For example, 5–9 becomes 4–5, and 0–1 becomes 23–24.
	 */
	private void backTimeOneSetting() {
		this.mLayoutStartTime.setSelected(false);
		this.mLayoutEndTime.setSelected(false);
		this.mTxtStartTime.setTextColor(Color.BLACK);
		this.mTxtEndTime.setTextColor(Color.BLACK);
		this.mEndTime = this.mStartTime;
		if (this.mEndTime < 1) {
			this.mEndTime = 24;
		}

		--this.mStartTime;
		if (this.mStartTime < 0) {
			this.mStartTime = 23;
		}

		this.mIsTimeResize = false;
		this.refresh();
	}

	/**
	 * Long-press on the right time button: the new one-hour window starts at the old end. For
	 * example, 5–9 becomes 9–10, and an end of 24 wraps to 0–1.
	 */
	private void changeTimeOneSetting() {
		this.mLayoutStartTime.setSelected(false);
		this.mLayoutEndTime.setSelected(false);
		this.mTxtStartTime.setTextColor(Color.BLACK);
		this.mTxtEndTime.setTextColor(Color.BLACK);
		this.mStartTime = this.mEndTime;
		if (this.mStartTime > 23) {
			this.mStartTime = 0;
		}

		++this.mEndTime;
		if (this.mEndTime > 24) {
			this.mEndTime = 1;
		}

		this.mIsTimeResize = false;
		this.refresh();
	}

	/**
	 * Back and close land here: with nothing changed the screen simply closes, otherwise the
	 * confirm dialog opens.
	 */
	private void finishOrSave() {
		this.mNotifyCancel = true;
		String mac = PrefsHelper.getInstance(this.context).getString("PREF_KEY_CONNECT_DEVICE_ADDRESS");
		String profileName = PrefsHelper.getInstance(this.context).getStringWithDefault("PREF_KEY_BASAL_LABEL_NAME_" + mac + "_" + this.mBasalSetting.type, null);
		// An unset stored label is compared as an empty string, so an untouched empty field counts
		// as unchanged.
		if (profileName == null) {
			profileName = "";
		}

		boolean diffName = !AddressUtils.isEqual(profileName, this.mEtxtProfileName.getText().toString());
		boolean diffRate = this.isChangeRate();
		if (!diffName && !diffRate) {
			if (!this.finishRequested) {
				this.finishRequested = true;
				this.post(new Runnable() {
					@Override
					public void run() {
						if (!BasalEditView.this.host.removeVisibleView()) {
							BasalEditView.this.postDelayed(this, 100L);
						}

					}
				});
			}
		} else {
			AddressUtils.hideKeyboard(this.context, this.mEtxtProfileName);
			// The dialog receives both the stored entries and the edited ones, plus the edited
			// label.
			ArrayPacket102 basalProfile = new ArrayPacket102(this.mBasalSetting.type, this.mBasalSetting.profile.getEntries());
			ArrayPacket102 latestRate = new ArrayPacket102(this.mBasalSetting.type, this.getRate());
			ProfileChangeDialog.show(this.activity, this.host, "SaveConfirm", this.popupSetting, this.context.getString(R.string.str_220), true, basalProfile, this.mEtxtProfileName.getText().toString(), latestRate, this.mNotifyCancel);
		}

	}

	/**
	 * With both or neither time box selected the whole window shifts back one hour, otherwise only
	 * the selected edge moves. For example, 0–1 with nothing selected becomes 23–24. Each edge
	 * wraps within its own range.
	 */
	private void decreaseSelectTime() {
		if (this.mLayoutStartTime.isSelected() && this.mLayoutEndTime.isSelected()) {
			--this.mStartTime;
			if (this.mStartTime < 0) {
				this.mStartTime = 23;
			}

			--this.mEndTime;
			if (this.mEndTime < 1) {
				this.mEndTime = 24;
			}
		} else if (this.mLayoutStartTime.isSelected()) {
			--this.mStartTime;
			if (this.mStartTime < 0) {
				this.mStartTime = 23;
			}
		} else if (this.mLayoutEndTime.isSelected()) {
			--this.mEndTime;
			if (this.mEndTime < 1) {
				this.mEndTime = 24;
			}
		} else {
			--this.mStartTime;
			if (this.mStartTime < 0) {
				this.mStartTime = 23;
			}

			--this.mEndTime;
			if (this.mEndTime < 1) {
				this.mEndTime = 24;
			}
		}

		this.mIsTimeResize = false;
		// Speaks the new range aloud after the change.
		SpeechPlayer.getInstance(this.context).speakText(this.activity.getString(R.string.easy_voice_time_to_time_format, new Object[]{this.mStartTime, this.mEndTime}));
		this.refresh();
	}

	/**
	 * Mirror of decreaseSelectTime: both or neither selected shifts the window forward, otherwise
	 * one edge moves. End 24 wraps to 1 and start 23 wraps to 0.
	 */
	private void increaseSelectTime() {
		if (this.mLayoutStartTime.isSelected() && this.mLayoutEndTime.isSelected()) {
			++this.mEndTime;
			if (this.mEndTime > 24) {
				this.mEndTime = 1;
			}

			++this.mStartTime;
			if (this.mStartTime > 23) {
				this.mStartTime = 0;
			}
		} else if (this.mLayoutStartTime.isSelected()) {
			++this.mStartTime;
			if (this.mStartTime > 23) {
				this.mStartTime = 0;
			}
		} else if (this.mLayoutEndTime.isSelected()) {
			++this.mEndTime;
			if (this.mEndTime > 24) {
				this.mEndTime = 1;
			}
		} else {
			++this.mEndTime;
			if (this.mEndTime > 24) {
				this.mEndTime = 1;
			}

			++this.mStartTime;
			if (this.mStartTime > 23) {
				this.mStartTime = 0;
			}
		}

		this.mIsTimeResize = false;
		SpeechPlayer.getInstance(this.context).speakText(this.activity.getString(R.string.easy_voice_time_to_time_format, new Object[]{this.mStartTime, this.mEndTime}));
		this.refresh();
	}

	/**
	 * Reports a successful save to whoever opened this screen.
	 */
	private void notifyResult() {
		if (this.resultListener != null) {
			this.resultListener.onResult(true);
		}

	}

	/**
	 * Compares the edited rates with the profile's entry list element by element; it returns false
	 * when mRateData is null or the sizes differ.
	 */
	private boolean isChangeRate() {
		ArrayList<Integer> newRate = this.mBasalSetting.profile.getEntryList();
		if (this.mRateData != null && this.mRateData.size() == newRate.size()) {
			int max = this.mRateData.size();

			for (int i = 0; i < max; ++i) {
				if (this.mRateData.get(i).intValue() != newRate.get(i).intValue()) {
					return true;
				}
			}

			return false;
		} else {
			return false;
		}
	}

	/**
	 * Integer mean over the window hours, using the same window test as the rate loops. For
	 * example, hours 2–4 holding 100 and 151 give 251 / 2 = 125.
	 */
	private int getAverageRate(int start, int end) {
		if (this.mRateData != null && this.mRateData.size() == 24) {
			int avg = 0;
			int count = 0;

			for (int i = 0; i < 24; ++i) {
				// An equal start and end covers the whole day; a start after the end wraps past midnight.
				boolean target;
				if (start != end) {
					target = start <= i && i < end || start > end && (start <= i || i < end);
				} else {
					target = true;
				}

				if (target) {
					avg += this.mRateData.get(i);
					++count;
				}
			}

			return avg / count;
		} else {
			return 0;
		}
	}

	private boolean isMultiHourRange() {
		// False only for a single hour such as 5–6; a whole day (equal), a wrapped range or a
		// width above one hour count as multi-hour.
		return this.mStartTime == this.mEndTime || this.mStartTime > this.mEndTime || this.mEndTime - this.mStartTime > 1;
	}

	private void doKeypadVisibility() {
		Rect lr = new Rect();
		// The visible frame's bottom stops above the keypad, so the gap below it is taken as the
		// keypad's height.
		this.getWindowVisibleDisplayFrame(lr);
		int screenHeight = this.getRootView().getHeight();
		int keypadHeight = screenHeight - lr.bottom;
		// The soft keypad counts as open when it covers more than 15% of the screen.
		this.mHideView.setVisibility((double) keypadHeight > (double) screenHeight * 0.15D ? View.VISIBLE : View.GONE);
	}

	/**
	 * Only results that carry a popup id are handled; the action type is passed through.
	 */
	private void onPopupAction(int actionType, Object object) {
		if (object instanceof PopupIdProvider) {
			PopupIdProvider provider = (PopupIdProvider) object;
			this.resultProfileClear(actionType, provider.getPopupId2(), provider);
		}

	}

	/**
	 * Registers mCallback before sending, so the pump's reply reaches the success/failure handling
	 * above.
	 */
	private void sendProfile(final ProfileChangeDialog.ProfileChangeResult res) {
		PumpManager.getInstance(this.context).addConnectionCallback(this.mCallback);
		// When slot equals type, the edited rates go out as an ArrayPacket104; otherwise the
		// packet the dialog built is sent. Settings made with the three-argument constructor have
		// both set to -1, so they always take the first path.
		if (this.mBasalSetting.slot == this.mBasalSetting.type) {
			PumpManager.getInstance(this.context).sendCommand(new ArrayPacket104(this.getRate()));
		} else {
			PumpManager.getInstance(this.context).sendCommand(res.getPacket());
		}

	}

	/**
	 * On a multi-hour window the first press only zeroes it; once mIsTimeResize is set, each hour
	 * in the window drops by one step.
	 */
	private void decreaseRate() {
		if (this.mRateData != null && this.mRateData.size() == 24) {
			if (this.isMultiHourRange() && !this.mIsTimeResize) {
				this.clearRate();
				return;
			}

			for (int i = 0; i < 24; ++i) {
				boolean target;
				if (this.mStartTime != this.mEndTime) {
					target = this.mStartTime <= i && i < this.mEndTime || this.mStartTime > this.mEndTime && (this.mStartTime <= i || i < this.mEndTime);
				} else {
					target = true;
				}

				if (target) {
					logger.logDebug(tag, "mRateData = " + String.valueOf(this.mRateData.get(i)));
					logger.logDebug(tag, "mIncBasal = " + this.mBasalSetting.increment);
					int inc;
					// With the extra flag set the step is fixed at 100 (1.00 shown); otherwise it
					// comes from the setting.
					if (PumpManager.getInstance(this.context).isExtraFlagSet()) {
						inc = 100;
					} else {
						inc = this.mBasalSetting.increment;
					}

					int value = this.mRateData.get(i) - inc;
					// Results below 4 snap to 0. For example, with a step of 5, a value of 8 gives
					// 3, which is stored as 0.
					if (value < 4) {
						value = 0;
					}

					this.mRateData.set(i, value);
					SpeechPlayer.getInstance(this.context).speakText(GlucoseUtils.formatGlucose(value));
				}
			}
		}

	}

	/**
	 * Shared by the first touch and the timed repeats; the pressed button's id picks the
	 * direction, and the display refreshes after each step.
	 */
	private void repeat() {
		View view = this.mPressedView;
		if (this.mPressedView != null) {
			int viewId = view.getId();
			if (viewId == R.id.img_basalrate_minus) {
				this.decreaseRate();
			} else if (viewId == R.id.img_basalrate_plus) {
				this.increaseRate();
			}

			this.refresh();
		}

	}

	/**
	 * Same gating as decreaseRate: the first press on a multi-hour window zeroes it, and later
	 * presses raise each hour in it by one step.
	 */
	private void increaseRate() {
		if (this.mRateData != null && this.mRateData.size() == 24) {
			if (this.isMultiHourRange() && !this.mIsTimeResize) {
				this.clearRate();
				return;
			}

			for (int i = 0; i < 24; ++i) {
				boolean target;
				if (this.mStartTime != this.mEndTime) {
					target = this.mStartTime <= i && i < this.mEndTime || this.mStartTime > this.mEndTime && (this.mStartTime <= i || i < this.mEndTime);
				} else {
					target = true;
				}

				if (target) {
					int inc;
					if (PumpManager.getInstance(this.context).isExtraFlagSet()) {
						inc = 100;
					} else {
						inc = this.mBasalSetting.increment;
					}

					int value = this.mRateData.get(i) + inc;
					// Clamped to maxRate; a non-zero value under 4 rises to 4. For example, 0 plus
					// a step of 1 gives 1, which becomes 4.
					if (value > this.mBasalSetting.maxRate) {
						value = this.mBasalSetting.maxRate;
					} else if (value != 0 && value < 4) {
						value = 4;
					}

					this.mRateData.set(i, value);
					SpeechPlayer.getInstance(this.context).speakText(GlucoseUtils.formatGlucose(value));
				}
			}
		}

	}

	/**
	 * Handles only the "SaveConfirm" dialog. Result 1 saves the label and/or rates, and result -1
	 * declines.
	 */
	private void resultProfileClear(int resultCode, String popupId, PopupIdProvider provider) {
		if (popupId != null && !popupId.equals("") && popupId.equals("SaveConfirm") && provider instanceof ProfileChangeDialog.ProfileChangeResult) {
			ProfileChangeDialog.ProfileChangeResult res = (ProfileChangeDialog.ProfileChangeResult) provider;
			if (res.getResult() == 1) {
				String mac = PrefsHelper.getInstance(this.context).getString("PREF_KEY_CONNECT_DEVICE_ADDRESS");
				String profileName = PrefsHelper.getInstance(this.context).getStringWithDefault("PREF_KEY_BASAL_LABEL_NAME_" + mac + "_" + this.mBasalSetting.type, null);
				// Change flags are recomputed here because the dialog may have been open while the
				// label field changed.
				boolean diffLabel = !AddressUtils.isEqual(profileName, this.mEtxtProfileName.getText().toString());
				boolean result = this.isChangeRate();
				if (diffLabel) {
					PrefsHelper.getInstance(this.context).put("PREF_KEY_BASAL_LABEL_NAME_" + mac + "_" + this.mBasalSetting.type, this.mEtxtProfileName.getText().toString());
					// A label-only change needs no pump round trip, so the screen closes right
					// after storing it.
					if (!result) {
						this.notifyResult();
						if (!this.finishRequested) {
							this.finishRequested = true;
							this.post(new Runnable() {
								@Override
								public void run() {
									if (!BasalEditView.this.host.removeVisibleView()) {
										BasalEditView.this.postDelayed(this, 100L);
									}

								}
							});
						}
					}
				}

				// Rate changes are sent behind a message with no timeout; mCallback hides it when
				// the pump replies.
				if (result) {
					this.activity.showMessageNoTimeout(this.context.getString(R.string.str_332), () -> {
						this.sendProfile(res);
					});
				}

				SpeechPlayer.getInstance(this.context).speakText(this.activity.getString(R.string.easy_voice_basal_setting_complete));
			} else if (res.getResult() == -1) {
				SpeechPlayer.getInstance(this.context).speakText(this.activity.getString(R.string.easy_no));
				// A decline from the check button (mNotifyCancel false) leaves the user editing;
				// from back or close it also closes the screen.
				if (this.mNotifyCancel && !this.finishRequested) {
					this.finishRequested = true;
					this.post(new Runnable() {
						@Override
						public void run() {
							if (!BasalEditView.this.host.removeVisibleView()) {
								BasalEditView.this.postDelayed(this, 100L);
							}

						}
					});
				}
			}
		}

	}

	/**
	 * Zeroes each hour inside the window, then sets mIsTimeResize so the next rate press steps
	 * values instead of clearing again.
	 */
	private void clearRate() {
		if (this.mRateData != null && this.mRateData.size() == 24) {
			for (int i = 0; i < this.mRateData.size(); ++i) {
				boolean target;
				if (this.mStartTime <= i && i < this.mEndTime || this.mStartTime > this.mEndTime && (this.mStartTime <= i || i < this.mEndTime)) {
					target = true;
				} else {
					target = false;
				}

				if (target) {
					this.mRateData.set(i, 0);
				}
			}

			this.mIsTimeResize = true;
		}

	}

	/**
	 * Shows the check button (0 is VISIBLE) when the label or any rate differs from the stored
	 * values; otherwise it hides it.
	 */
	private void updateSaveButton() {
		String mac = PrefsHelper.getInstance(this.context).getString("PREF_KEY_CONNECT_DEVICE_ADDRESS");
		String profileName = PrefsHelper.getInstance(this.context).getStringWithDefault("PREF_KEY_BASAL_LABEL_NAME_" + mac + "_" + this.mBasalSetting.type, null);
		boolean diffName = !AddressUtils.isEqual(profileName == null ? "" : profileName, this.mEtxtProfileName.getText().toString());
		boolean diffRate = this.isChangeRate();
		if (!diffName && !diffRate) {
			this.setTitleRightBtnVisible(4);
		} else {
			this.setTitleRightBtnVisible(0);
			new AnimatorSet().play(AnimatorUtils.alphaAnimator(this.getTitleRightBtn(), 300L, 0.0F, 1.0F));
		}
	}

	/**
	 * Redraws every derived value from mRateData and the window, then re-evaluates the check
	 * button.
	 */
	private void refresh() {
		NumberFormat min = new DecimalFormat("0.00");
		NumberFormat hour = new DecimalFormat("00");
		// The total is in hundredths, so 2400 shows as 24.00.
		this.mTxtTotalValue.setText(min.format((double) this.getTotalRate() / 100.0D));
		// A multi-hour window not yet cleared has no single rate, so a placeholder is shown
		// instead of the average.
		if (this.isMultiHourRange() && !this.mIsTimeResize) {
			this.mTxtRate.setText("-.--");
		} else {
			this.mTxtRate.setText(min.format((double) this.getAverageRate(this.mStartTime, this.mEndTime) / 100.0D));
		}

		this.mTxtStartTime.setText(hour.format(this.mStartTime));
		this.mTxtEndTime.setText(hour.format(this.mEndTime));
		this.mBasalbarChart.setData(this.mRateData, this.mStartTime, this.mEndTime);
		this.updateSaveButton();
	}

	/**
	 * Unboxes mRateData into an int array for packet construction; it expects mRateData to be
	 * non-null.
	 */
	private int[] getRate() {
		int[] values = new int[this.mRateData.size()];

		for (int i = 0; i < this.mRateData.size(); ++i) {
			values[i] = this.mRateData.get(i);
		}

		return values;
	}

	/**
	 * Sums all 24 hours; with the extra flag set it shows the hourly mean instead. For example, a
	 * sum of 2400 becomes 100.
	 */
	private int getTotalRate() {
		if (this.mRateData != null && this.mRateData.size() == 24) {
			int ret = 0;

			for (int i = 0; i < 24; ++i) {
				ret += this.mRateData.get(i);
			}

			if (PumpManager.getInstance(this.context).isExtraFlagSet()) {
				ret /= 24;
			}

			return ret;
		} else {
			return 0;
		}
	}

	@Override
	public void onShow() {
		this.mBasalSetting = null;
		if (this.data != null && this.data instanceof BasalEditView.BasalSetting) {
			this.mBasalSetting = (BasalEditView.BasalSetting) this.data;
		}

		this.applyTheme();
		this.finishRequested = false;
		if (this.mBasalSetting == null) {
			this.finishOrSave();
		} else {
			int textId;
			if (BleCommendUtil.getInstance().isPumpModelDanaI()) {
				textId = R.string.str_208_1;
			} else {
				textId = R.string.str_208;
			}

			this.mTxtTotalValueTitle.setText(this.context.getString(textId));
			// Types 0–3 each have their own title; any other type, including -1, uses the generic
			// basal title.
			switch (this.mBasalSetting.type) {
				case 0:
					this.setTitle(R.string.str_215);
					break;
				case 1:
					this.setTitle(R.string.str_216);
					break;
				case 2:
					this.setTitle(R.string.str_217);
					break;
				case 3:
					this.setTitle(R.string.str_218);
					break;
				default:
					this.setTitle(R.string.easy_basal_setting);
			}

			String mac = PrefsHelper.getInstance(this.context).getString("PREF_KEY_CONNECT_DEVICE_ADDRESS");
			String profileName = PrefsHelper.getInstance(this.context).getStringWithDefault("PREF_KEY_BASAL_LABEL_NAME_" + mac + "_" + this.mBasalSetting.type, null);
			// The label is read from preferences keyed by the connected device address and the
			// profile type.
			if (profileName != null && !profileName.equals("")) {
				this.mEtxtProfileName.setText(profileName);
			} else {
				this.mEtxtProfileName.setText("");
			}

			// Rate edits act on this entry list directly, and isChangeRate compares against a
			// fresh getEntryList call.
			this.mRateData = this.mBasalSetting.profile.getEntryList();

			this.mLayoutStartTime.setSelected(false);
			if (this.mLayoutStartTime.isSelected()) {
				this.mTxtStartTime.setTextColor(-16736023);
			} else {
				this.mTxtStartTime.setTextColor(-16777216);
			}

			this.mLayoutEndTime.setSelected(false);
			if (this.mLayoutEndTime.isSelected()) {
				this.mTxtEndTime.setTextColor(-16736023);
			} else {
				this.mTxtEndTime.setTextColor(-16777216);
			}

			// Each showing starts with the single-hour window 0–1, so the rate buttons step values
			// immediately.
			this.mStartTime = 0;
			this.mEndTime = 1;
			this.refresh();
		}

	}

	@Override
	public boolean onBackPressed() {
		SpeechPlayer.getInstance(this.context).speakText(this.activity.getString(R.string.easy_voice_backkey));
		this.finishOrSave();
		return true;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.img_titlebase_left) {
			this.finishOrSave();
		} else if (id == R.id.img_titlebase_right) {
			// Opened from the check button, so a declined dialog keeps the screen open.
			this.mNotifyCancel = false;
			AddressUtils.hideKeyboard(this.context, this.mEtxtProfileName);
			ArrayPacket102 basalProfile = new ArrayPacket102(this.mBasalSetting.type, this.mBasalSetting.profile.getEntries());
			ArrayPacket102 latestRate = new ArrayPacket102(this.mBasalSetting.type, this.getRate());
			ProfileChangeDialog.show(this.activity, this.host, "SaveConfirm", this.popupSetting, this.context.getString(R.string.str_220), true, basalProfile, this.mEtxtProfileName.getText().toString(), latestRate, this.mNotifyCancel);
		} else if (id == R.id.lay_time_start) {
			// Toggles the start box; selecting both boxes clears both, so the time buttons return
			// to moving the whole window.
			this.mLayoutStartTime.setSelected(!this.mLayoutStartTime.isSelected());
			if (this.mLayoutStartTime.isSelected() && this.mLayoutEndTime.isSelected()) {
				this.mLayoutStartTime.setSelected(false);
				this.mLayoutEndTime.setSelected(false);
				this.mTxtStartTime.setTextColor(Color.BLACK);
				this.mTxtEndTime.setTextColor(Color.BLACK);
			} else {
				if (this.mLayoutStartTime.isSelected()) {
					this.mTxtStartTime.setTextColor(Color.parseColor(ThemeColors.getInstance(this.context).mainColor));
					return;
				}

				this.mTxtStartTime.setTextColor(Color.BLACK);
			}
		} else if (id == R.id.lay_time_end) {
			this.mLayoutEndTime.setSelected(!this.mLayoutEndTime.isSelected());
			if (this.mLayoutStartTime.isSelected() && this.mLayoutEndTime.isSelected()) {
				this.mLayoutStartTime.setSelected(false);
				this.mLayoutEndTime.setSelected(false);
				this.mTxtStartTime.setTextColor(Color.BLACK);
				this.mTxtEndTime.setTextColor(Color.BLACK);
			} else {
				if (this.mLayoutEndTime.isSelected()) {
					this.mTxtEndTime.setTextColor(Color.parseColor(ThemeColors.getInstance(this.context).mainColor));
					return;
				}

				this.mTxtEndTime.setTextColor(Color.BLACK);
			}
		} else if (id == R.id.img_time_left) {
			this.decreaseSelectTime();
		} else if (id == R.id.img_time_right) {
			this.increaseSelectTime();
		} else if (id == R.id.view_hidekeypad) {
			AddressUtils.hideKeyboard(this.context, this.mEtxtProfileName);
		}

	}

	@Override
	public boolean onLongClick(View v) {
		int id = v.getId();
		if (id == R.id.img_time_left) {
			this.backTimeOneSetting();
		} else if (id == R.id.img_time_right) {
			this.changeTimeOneSetting();
		}

		// Returning true consumes the long press, so the click handler does not also fire for it.
		return true;
	}

	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
		if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
			// Ignores a second finger going down while a button is already held.
			if (this.mPressedView == null) {
				this.mTouchBounds = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
				this.mPressedView = view;
				this.repeat();
				// Removes any stale repeat before scheduling, so only one loop runs at a time.
				this.mHandler.removeCallbacks(this.mRepeat);
				this.mHandler.postDelayed(this.mRepeat, 750L);
			}
		} else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE
				? !this.mTouchBounds.contains(view.getLeft() + (int) motionEvent.getX(), view.getTop() + (int) motionEvent.getY())
				: motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
			// Stop repeating when the finger is lifted or leaves the pressed button.
			this.mPressedView = null;
			this.mHandler.removeCallbacks(this.mRepeat);
		}

		// Consuming every event keeps these buttons driven only by this touch logic.
		return true;
	}

	@Override
	public void applyTheme() {
		super.applyTheme();
		String cur = PrefsHelper.getInstance(this.context).getStringWithDefault("PREF_KEY_THEME_NAME", "Blue");
		if (this.mPrevThemeName == null || !this.mPrevThemeName.equals(cur)) {
			this.mEtxtProfileName.setTextColor(Color.parseColor(ThemeColors.getInstance(this.context).mainColor));
			this.mTxtTotalValueTitle.setTextColor(Color.parseColor(ThemeColors.getInstance(this.context).mainColor));
			this.mTxtBasalValueTitle.setTextColor(Color.parseColor(ThemeColors.getInstance(this.context).mainColor));
			this.mBasalbarChart.setMainColor(Color.parseColor(ThemeColors.getInstance(this.context).mainColor));
		}

	}

	/**
	 * Input handed to onShow through the screen data: slot and type pick the title, label key and
	 * send path; maxRate and increment bound the rate steps; profile supplies the 24 entries.
	 */
	public static class BasalSetting {
		private int slot;
		private int type;
		private int maxRate;
		private int increment;
		private ArrayPayload profile;

		public BasalSetting(int slot, int type, int maxRate, int increment, ArrayPayload profile) {
			this.slot = slot;
			this.type = type;
			this.maxRate = maxRate;
			this.increment = increment;
			this.profile = profile;
		}

		/**
		 * Leaves slot and type at -1, which uses the generic title and the ArrayPacket104 send
		 * path.
		 */
		public BasalSetting(int maxRate, int increment, ArrayPayload profile) {
			this.slot = -1;
			this.type = -1;
			this.maxRate = maxRate;
			this.increment = increment;
			this.profile = profile;
		}

		int getType() {
			return this.type;
		}

		public void setProfile(ArrayPayload profile) {
			this.profile = profile;
		}

		public void setIncrement(int increment) {
			this.increment = increment;
		}

		public void setMaxRate(int maxRate) {
			this.maxRate = maxRate;
		}
	}
}
