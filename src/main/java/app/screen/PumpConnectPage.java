/*
 * Shows the pump connection screen and walks a pump through connecting and pairing through the
 * shared PumpManager. When a device name is stored, the screen offers a reconnect button that uses
 * the stored address and type. Otherwise it offers a device search, and a pick from that list
 * clears the stored pairing keys before a new bonded connection. connectionListener stores the
 * connected device's details and then moves either to the main screen or into pairing: pairing key
 * view, then startPairing, then a passcode confirm dialog guarded by a 20-second timeoutTask. Both
 * PumpManager listeners are added in onShown, onResume and on a connect click, and are removed in
 * createTransition or after a final response.
 */
package app.screen;

import android.animation.Animator;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.location.LocationManagerCompat;

import com.lormenix.anydana.AppResources;
import com.lormenix.anydana.BaseActivity;
import com.lormenix.anydana.BaseScreen;
import com.lormenix.anydana.MainActivity;
import com.lormenix.anydana.chain.R;
import com.lormenix.danar.util.BleCommendUtil;
import com.lormenix.danar.util.PumpManager;

import com.android.volley.RequestQueue;
import app.password.PairingKeyView;
import app.bluetooth.packet.StatusPacket;
import app.theme.DialogUtil;
import app.theme.SpeechPlayer;
import app.theme.ThemeColors;
import codec.tags.TaggedCodec;
import net.selladex.HttpClientProvider;
import control.BlePairingRequest;
import popup.DoneDialog;
import popup.OkCancelDialog;
import util.DrawableUtils;
import util.PrefsHelper;

@SuppressWarnings("ALL")
public class PumpConnectPage extends TitleBarScreen implements View.OnClickListener {

	/**
	 * When run, hides the current message first, then cancels every request on blockChecker tagged
	 * "BlockCheck" and shows the network error dialog.
	 */
	private class  BlockCheckTask implements Runnable {
		@Override
		public void run() {
			activity.hideMessage(() -> {
				blockChecker.cancelAll( "BlockCheck");	//차단페이지 검사

				showNetworkError();
			});
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////
	// Instance variables
	//////////////////////////////////////////////////////////////////////////////////////////////////
	private ScreenNavigator host;

	private View rootView;						// root view
	private View pumpImageView;					// pump image view
	private View progressView;					// progress view
	private TextView stateText;					// state text view
	private TextView deviceText;				// detected device text view
	private Button connectButton;				// connect button
	private Button selectButton;				// select device button

	private ImageView ceImage;

	private String nullText = null;
	/**
	 * Number of reconnect attempts whose connectBonded call returned true. It is reset to 0 on a
	 * completed non-pairing connection or on an accepted BlePairingRequest. At 2 or more,
	 * showConnectFailed adds a hint naming the device.
	 */
	private int connectCount;
	/**
	 * Volley queue from HttpClientProvider; in this screen it is only used to cancel requests
	 * tagged "BlockCheck".
	 */
	private RequestQueue blockChecker;					// 차단페이지 체크

	private final Runnable blockCheckTask = new BlockCheckTask();

	//////////////////////////////////////////////////////////////////////////////////////////////////
	// Constructors
	//////////////////////////////////////////////////////////////////////////////////////////////////
	public PumpConnectPage(BaseActivity activity, ScreenNavigator host) {
		// The base title-bar screen must exist before the inflated layout is added beneath it and
		// the title calls are made.
		super(activity);
		// Initialize variables
		this.host = host;

		// Initialize view
		View view = View.inflate(activity, R.layout.layout_conncet, null);
		this.addView(view, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		rootView = view.findViewById(R.id.lay_rootview);
		// The root view gets this click listener with sound off, but onClick matches none of its
		// branches for the root id, so a background tap has no effect here.
		rootView.setSoundEffectsEnabled(false);
		rootView.setOnClickListener(this);

		setTitle(R.string.str_001);

		// The right title button opens the device list; applyTheme hides it and drops its listener
		// when no device is stored.
		setTitleRightBtnImage(R.drawable.search_device);
		setOnTitleRightBtnClick(this);

		pumpImageView = (View) findViewById(R.id.view_pumpimage);
		progressView = (View) findViewById(R.id.view_pumpprogress);
		stateText = (TextView) findViewById(R.id.txt_connectstate);
		deviceText = (TextView) findViewById(R.id.txt_connectdevice);
		connectButton = (Button) findViewById(R.id.btn_connect);
		selectButton = (Button) findViewById(R.id.btn_selectdevice);
		ceImage = (ImageView) findViewById(R.id.img_ce);

		DrawableUtils.applyPressedBackground(connectButton);
		DrawableUtils.applyPressedColors(selectButton, 2130706432, -1308622848);
		connectButton.setOnClickListener(this);
		selectButton.setOnClickListener(this);

		blockChecker = HttpClientProvider.getInstance(context).getClient();
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// Private methods
	//////////////////////////////////////////////////////////////////////////////////////////////////
	private void cancelPairing() {
		// Run by retryTask 1.5 s after a BlePairingRequest is queued on a pairing-step error,
		// unless an accepted response cancels it first.
		PumpManager.getInstance( context).disconnectAndReset();
	}

	private void resetPump() {
		// Cancel action of the progress message shown in startPairing; sends a pairing result of 0
		// to the pump.
		PumpManager.getInstance( context).sendPairingResult( 0);
	}


	/**
	 * Called through stateListener when the pairing key view is dismissed. Both keys are stored in
	 * prefs as Base64 text, decoded here, and handed to BleCommendUtil together with a flag byte
	 * of 0.
	 */
	private void startPairing() {
		// Pairing...
		byte [] key1 = Base64.decode( prefs.getString( "PREF_KEY_PAIRING_KEY"), Base64.DEFAULT);
		byte [] key2 = Base64.decode( prefs.getString( "PREF_KEY_RANDOM_PAIRING_KEY"), Base64.DEFAULT);

		// 페어링 키 설정
		BleCommendUtil.getInstance().setPairingKeys(key1, key2, (byte) 0);

		// Display progress message and register cancel listener
		activity.showMessageNoTimeout( context.getString( R.string.str_331), this::resetPump);
	}

	/**
	 * Callback of the location dialog; both arguments are ignored, and it only opens the system
	 * location settings.
	 */
	private void openLocationSettings(int responseId, Object data) {
		Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		activity.startActivity(intent);
	}

	/**
	 * Runs when the device list screen is shown; the result is ignored, and it only speaks the
	 * list prompt.
	 */
	private void announceDeviceList(int result) {
		SpeechPlayer.getInstance(context).speakText(SpeechPlayer.getStringResource(R.string.str_006));
	}

	/**
	 * Type 1 is used for a stored BLE device and 2 for a classic one (see onClick). Only when
	 * connectBonded returns true does the counter rise and the image get posted; on false nothing
	 * else happens here.
	 */
	private void connectDevice(int type, String address, final Bitmap image) {
		if ( PumpManager.getInstance(context).connectBonded( type, address, false)) {	// 디바이스 연결 시도
			connectCount++;
			post(() -> showPairingImage(image));
		}
	}

	private void showPairingImage(Bitmap image) {
		// onClick always passes null, so a reconnect from the button shows no blurred background.
		if(image != null)  activity.showBlurredBackground( context.getString( R.string.str_236), image);
	}

	private void showPairingImageNow(Bitmap image) {
		// No null check: its only caller passes a fresh bitmap copied from the host view.
		activity.showBlurredBackground( context.getString( R.string.str_236), image);
	}

	private void showNetworkError() {
		OkCancelDialog.showWithCallback( activity, host,"Error_Network", null,activity.getString( R.string.str_718)
				, activity.getString( R.string.str_133), null);
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////
	// Tasks
	//////////////////////////////////////////////////////////////////////////////////////////////////
	// Pairing timeout task, posted 20 seconds after the passcode is confirmed
	private final Runnable timeoutTask = new Runnable() {
		@Override
		public void run() {
			// Clears any still pending copy of itself, then waits for hideMessage to finish before
			// marking user activity and dropping the connection, so the disconnect follows the
			// message teardown.
			DialogUtil.showDialog( context, null, context.getString( R.string.str_272), null);
			removeCallbacks( timeoutTask);
			activity.hideMessage( () -> {
				MainActivity.markUserActivity();
				PumpManager.getInstance( context).disconnectAndReset();
			});
		}
	};

	//////////////////////////////////////////////////////////////////////////////////////////////////
	// Redefined methods
	//////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void onShow() {
		// Refreshes the layout for the stored device, queues the title speech and re-registers the
		// Bluetooth broadcast receiver.
		applyTheme();

		prefs.getString( "PREF_KEY_CONNECT_DEVICE_NAME");

		SpeechPlayer.getInstance(context).speakQueued(SpeechPlayer.getStringResource(R.string.str_001), 1);


		IntentFilter filter = new IntentFilter();
		filter.addAction( BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		// ACTION_PAIRING_REQUEST is only added from API 19 on; bond state changes are always
		// received.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
		}
		// Unregistering first keeps a repeated onShow from registering the same receiver twice;
		// the exception thrown when it isn't registered is ignored.
		try	{ context.unregisterReceiver(pairingReceiver); }  catch(Exception ignored) {}  // 이전에 등록한 Receiver 가 있다면 해제
		context.registerReceiver(pairingReceiver, filter);
	}

	//////////// Receive Pairing
	private final BroadcastReceiver pairingReceiver = new BroadcastReceiver() {
		// Only pairing requests are acted on, and only by logging the pairing variant; bond state
		// change broadcasts fall through with no action.
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if( BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {
				logger.logDebug(tag,"ACTION_PAIRING_REQUEST");
				if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, -1);
					Log.e(tag, "" + intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, -1));
				}
			}
		}
	};

	@Override
	public void onLocationDisabled() {
		super.onLocationDisabled();
		// Tapping the dialog's button opens the system location settings through
		// openLocationSettings.
		DoneDialog.showWithCallback( activity, host, "", this::openLocationSettings, null
				, context.getString( R.string.popup_content_location_on), context.getString( R.string.str_300));
	}

	@Override
	public void onPause() {
		super.onPause();
		logger.logDebug(tag, "onPause");
	}

	@Override
	public void onResume() {
		super.onResume();
		logger.logDebug(tag, "onResume");
		// Re-adds the listeners that createTransition removed. From Android P on, it also opens
		// the location dialog when location services are off.
		PumpManager.getInstance(context).addConnectionCallback(connectionListener);
		PumpManager.getInstance(context).addPairingListener(passcodeListener);
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			LocationManager locationManager = (LocationManager) context.getSystemService( Context.LOCATION_SERVICE);
			if ( locationManager != null && !LocationManagerCompat.isLocationEnabled( locationManager)) {
				onLocationDisabled();
			}
		}
	}

	@Override
	public void applyTheme() {
		super.applyTheme();
		// A null or empty stored name selects the search layout: select button shown, connect
		// button and progress hidden, and the title button made invisible and unclickable.
		String deviceName = prefs.getString( "PREF_KEY_CONNECT_DEVICE_NAME");
		if ( deviceName != null && !deviceName.equals( "")) {
			stateText.setText( R.string.str_003);
			deviceText.setText( deviceName);
			connectButton.setVisibility( View.VISIBLE);
			selectButton.setVisibility( View.GONE);
			progressView.setVisibility( View.VISIBLE);
			pumpImageView.setBackgroundResource( R.drawable.device_icon);
			setTitleRightBtnAlpha( 1.0f);
			setOnTitleRightBtnClick( this);
		} else {
			stateText.setText( R.string.str_002);
			deviceText.setText( "");
			connectButton.setVisibility( View.GONE);
			selectButton.setVisibility( View.VISIBLE);
			progressView.setVisibility( View.GONE);
			pumpImageView.setBackgroundResource( R.drawable.device_search);
			setTitleRightBtnAlpha( 0.0f);
			setOnTitleRightBtnClick( null);
		}
		PrefsHelper.getInstance( context).getStringWithDefault( "PREF_KEY_THEME_NAME", "Blue");
		// Theme colors are strings parsed by Color.parseColor, which throws
		// IllegalArgumentException on a malformed value.
		rootView.setBackgroundColor( Color.parseColor( ThemeColors.getInstance( context).mainColor));
		connectButton.setTextColor( Color.parseColor( ThemeColors.getInstance( context).buttonTextColor));
		// INVISIBLE hides the image but keeps its layout space.
		ceImage.setVisibility( View.INVISIBLE);
	}

	@Override
	public Animator createTransition(BaseScreen.Direction type, BaseScreen screen, BaseScreen.ResultCallback listener) {
		// Both listeners are removed whenever this screen starts a transition animation. onShown
		// and onResume add them back.
		PumpManager.getInstance(context).removeConnectionCallback(connectionListener);
		PumpManager.getInstance(context).removePairingListener(passcodeListener);
		return super.createTransition(type, screen, listener);
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////
	// Implemented Interfaces
	//////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void onShown() {
		// Applies the current theme and registers both listeners once the screen is fully shown.
		super.onShown();
		applyTheme();
		PumpManager.getInstance(context).addConnectionCallback(connectionListener);
		PumpManager.getInstance(context).addPairingListener(passcodeListener);
	}

	// Register callback for connection
	private final PumpManager.ConnectionCallback connectionListener = new PumpManager.ConnectionCallback() {
		@Override	// This method is called when connection state is changed.
		public void onConnectionChanged(boolean connected, boolean error, boolean errorResponseReceived, boolean dataError, boolean remoteDisconnection, BluetoothDevice device, boolean is_ble, boolean pairingStepResponse) {
			// A connection with a pairing-step response enters pairing. Any other successful
			// connection finishes. Failures are then checked in order: busy, data error, remote
			// disconnection, anything else, so the first matching flag decides the dialog.
			if ( connected && device != null) {
				if(pairingStepResponse) {
					String deviceName = device.getName();
					// An 8-character name gets "00" inserted after its first 3 characters, e.g.
					// "ABC12345" becomes "ABC0012345".
					if( deviceName !=null && deviceName.length() == 8) deviceName = deviceName.substring(0,3)+ "00"+ deviceName.substring(3);
					prefs.put( "PREF_KEY_CONNECT_DEVICE_IS_BLE", is_ble);
					prefs.put( "PREF_KEY_CONNECT_DEVICE_ADDRESS", device.getAddress());
					prefs.put( "PREF_KEY_CONNECT_DEVICE_NAME", deviceName);
					// On error, a BlePairingRequest is queued and retryTask is armed 1.5 s out on
					// the separate handler. onResponse must cancel it through that same handler,
					// because View.removeCallbacks would not reach it.
					if(error){
						BlePairingRequest cmd = new BlePairingRequest();
						PumpManager.getInstance( context).queueCommand( cmd, false);
						handler.postDelayed(retryTask,1500);
					}else post(this::postRegisterStateListener);
				}else{
					connectCount = 0;
					String devName = device.getName();
					if( is_ble){
						// 8자 BLE 기기명은 앞 3자 뒤에 "00"을 삽입
						if(devName != null && devName.length() == 8) devName = devName.substring(0,3)+ "00"+ devName.substring(3);
					}else{
						// Classic device names are cut to their first 10 characters; shorter names
						// are kept as they are.
						if(devName != null && devName.length() > 10) devName = devName.substring(0,10);
					}
					prefs.put( "PREF_KEY_CONNECT_DEVICE_IS_BLE", is_ble);
					prefs.put( "PREF_KEY_CONNECT_DEVICE_ADDRESS", device.getAddress());
					prefs.put( "PREF_KEY_CONNECT_DEVICE_NAME", devName);
					// Show main screen
					if(!is_ble){
						StatusPacket cmd = new StatusPacket();
						PumpManager.getInstance( context).sendCommand( cmd);
					}else{
						PumpManager.getInstance(context).removeConnectionCallback(connectionListener);
						post(this::postShowMainScreen);
					}
				}
			} else if ( !connected && errorResponseReceived) { 	// Pump busy
				post(this::postShowPumpBusy);	
			}else if (!connected && dataError) { 	// 	펌프 오류 발생
				post(this::postShowPumpError);
			}else if (!connected && remoteDisconnection) { 	//	펌프 업데이트
				post(this::postShowPumpUpdate);
			} else {								// Display connection failed message
				post(this::checkPopupThenFail);
			}
		}

		@Override	// This method is called when connection command is responded.
		public void onResponse(TaggedCodec packet) {
			// A StatusPacket reply ends the classic connect flow by returning to the main screen.
			if ( packet instanceof StatusPacket) {
				
				PumpManager.getInstance(context).removeConnectionCallback(connectionListener);
	
				post(this::postReturnToMainScreen);
			}else if( packet instanceof BlePairingRequest){
				PumpManager.getInstance(context).removeConnectionCallback(connectionListener);
				BlePairingRequest result = (BlePairingRequest) packet;
				// A nonzero result returns with the listener already removed and retryTask still
				// pending, so the connection is later dropped by cancelPairing.
				if(result.getResult() !=0) return;
				connectCount = 0;
				handler.removeCallbacks(retryTask);
				post(this::postReturnToMainScreenWithResult);
			}
		}

		// Order matters: the dismiss listener is added before the key view is shown, so dismissing
		// it triggers startPairing.
		private void registerStateListener() {
			activity.addPairingDismissListener( stateListener);
			activity.showPairingKey( true);
		}
		private void postRegisterStateListener() {
			activity.hideMessage( this::registerStateListener);
		}

		private void showMainScreen() {
			host.showScreen( AppResources.Screen.v_Main, BaseScreen.Direction.IN_UP, null);
		}
		private void postShowMainScreen() {
			activity.hideMessage( this::showMainScreen);
		}
		private void showPumpBusy() {
			MainActivity.markUserActivity();
			PumpManager.getInstance( context).disconnectAndReset();
			DoneDialog.show( activity, host, "PUMP BUSY", null, context.getString( R.string.str_205), context.getString( R.string.str_206));
		}
		private void returnToMainScreen() {
			host.showScreen( AppResources.Screen.v_Main, BaseScreen.Direction.IN_UP, null);
		}
		private void postReturnToMainScreen() {
			activity.hideMessage( this::returnToMainScreen);
		}

		private void returnToMainScreenWithResult() {
			host.showScreen( AppResources.Screen.v_Main, BaseScreen.Direction.IN_UP, resultCode -> {});
		}
		private void postReturnToMainScreenWithResult() { activity.hideMessage( this::returnToMainScreenWithResult); }

		private void postShowPumpBusy() {
			activity.hideMessage( this::showPumpBusy);
		}

		private void showPumpError() {
			MainActivity.markUserActivity();
			PumpManager.getInstance( context).disconnectAndReset();
			DoneDialog.show( activity, host, "PUMP ERROR", null, context.getString( R.string.str_205), context.getString( R.string.str_274));
		}
		private void postShowPumpError() {
			activity.hideMessage( this::showPumpError);
		}

		private void showPumpUpdate() {
			MainActivity.markUserActivity();
			PumpManager.getInstance( context).disconnectAndReset();
			DoneDialog.show( activity, host, "PUMP UPDATE", null, context.getString( R.string.str_224), context.getString( R.string.str_225));
		}
		private void postShowPumpUpdate() {
			activity.hideMessage( this::showPumpUpdate);
		}

		// Removes the dismiss listener and hides the pairing key view, then builds the failure
		// message. After two attempts whose connectBonded returned true with no reset in between,
		// e.g. connectCount 2, the formatted hint with the shown device name is appended. The
		// connection is reset last.
		private void showConnectFailed() {
			activity.removePairingDismissListener( stateListener);
			activity.hidePairingKey( true);
			String message = context.getString( R.string.str_139);
			logger.logDebug(tag, "connectCount = " + connectCount);
			if( connectCount >= 2) {
				message += " " + String.format(context.getString(R.string.connect_not_pairing_content),deviceText.getText().toString());
			}
			DoneDialog.show( activity, host, "", null, null, message);
			PumpManager.getInstance( context).disconnectAndReset();
		}
		// If the passcode confirm dialog is on top, it is closed first so the failure dialog does
		// not stack on it.
		private void checkPopupThenFail() {
			if ( activity.isPopupShowing()) {
				View view = activity.getCurrentView();
				if( view instanceof OkCancelDialog) {
					OkCancelDialog dlg = (OkCancelDialog) view;
					String dlgID = dlg.getPopupId();
					if( dlgID != null && dlgID.equals( "PASSCODEGET_CONFIRM")) host.finishCurrentView(null);
				}
			}
			activity.hideMessage( this::showConnectFailed);
		}
	};

	//////////// Receive Pairing Code
	private final PumpManager.PairingListener passcodeListener = new PumpManager.PairingListener() {
		@Override
		public void onPairingStarted() {
			// Pairing has progressed, so any pending 20-second timeout is cancelled.
			removeCallbacks( timeoutTask);
		}

		@Override
		public void onPairingComplete() {
			// Hides the current message, then asks the user to confirm the passcode with a dialog
			// whose id checkPopupThenFail looks for.
			post(this::postShowPasscodeConfirm);
		}

		private void showPasscodeConfirm() {
			OkCancelDialog.show( activity, host, "PASSCODEGET_CONFIRM", this::handleResult, context.getString( R.string.str_270));
		}
		private void postShowPasscodeConfirm() {
			activity.hideMessage( this::showPasscodeConfirm);
		}
		// Removing before posting keeps exactly one timeout pending, e.g. a second confirm
		// restarts the full 20000 ms. Any other result code drops the connection at once.
		private void handleResult( int resultCode, Object popup) { 	// success -> resultCode is 1
			if ( resultCode == 1) {
				activity.showBlurredSpinner( context.getString( R.string.str_271), host);

				removeCallbacks( timeoutTask);
				postDelayed( timeoutTask, 20000);
				PumpManager.getInstance( context).requestPumpInfo();
				SpeechPlayer.getInstance(context).speakText(activity.getString(R.string.easy_voice_passkey_confirm));
			} else {
				MainActivity.markUserActivity();
				PumpManager.getInstance( context).disconnectAndReset();
			}
		}
	};

	// Stops the pump when the pairing request got no answer in time
	private final Runnable retryTask = () -> cancelPairing();

	// Starts the pairing once the state listener fires
	private final PairingKeyView.DismissListener stateListener = () -> startPairing();

	/**
	 * Created on the constructing thread's looper; it is used only to arm and cancel retryTask.
	 */
	private final Handler handler = new Handler();

	//////////////////////////////////////////////////////////////////////////////////////////////////
	// Event Handling
	//////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void onClick(View v) {
		final int id = v.getId();
		if ( id == R.id.btn_connect) {
			// The callback is added before the Bluetooth check, so it stays registered even when
			// the method returns early with the toast.
			PumpManager.getInstance(context).addConnectionCallback(connectionListener);
			SpeechPlayer.getInstance(context).speakQueued("펌프와 연결합니다.", 0);

			if(!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
				Toast.makeText( context, activity.getString( R.string.str_723), Toast.LENGTH_SHORT).show();
				return;
			}


			// Without a stored address, the click only speaks the prompt and registers the
			// callback.
			String address = prefs.getString( "PREF_KEY_CONNECT_DEVICE_ADDRESS");
			if ( address != null && !address.equals( "")) {
				// A missing flag defaults to BLE, i.e. type 1.
				boolean is_stored_ble = prefs.getBooleanWithDefault( "PREF_KEY_CONNECT_DEVICE_IS_BLE", true);
				activity.showLoadingMessage( context.getString( R.string.str_236));
				if(!is_stored_ble){
					connectDevice( 2, address, null);
				}else {
					connectDevice( 1, address, null);
				}
			}
		} else if ( id == R.id.img_titlebase_right || id == R.id.btn_selectdevice) {
			showDeviceList();
		}
	}

	/**
	 * Only a DeviceSelection that is marked selected starts a connection; any other result is
	 * ignored.
	 */
	private void onDeviceSelected(Object result) {
		if ( result instanceof DeviceListView.DeviceSelection) // 검색 목록에서 펌프 선택
		{
			DeviceListView.DeviceSelection selection = (DeviceListView.DeviceSelection) result;
			if ( selection.isSelected()) {

				// Type mapping matches connectDevice: 1 for an LE scan result, 2 for classic.
				int type = 0;
				if (selection.isLeScan() == true) {
					type = 1;
				} else {
					type = 2;
				}
				final BluetoothDevice device = selection.getDevice();

				// Bitmap.createBitmap copies the host's drawing cache, so the cache can be
				// switched off before the copy is shown as the pairing background.
				View view = host; 					// capture the screen for the pairing image
				view.setDrawingCacheEnabled(true);	//set cache on
				Bitmap b=view.getDrawingCache(); 	//take a screenshot
				Bitmap image=Bitmap.createBitmap(b);
				view.setDrawingCacheEnabled(false);

				// A new device starts fresh: stored pairing and sync keys and the first-auth flag
				// are cleared, and the pump manager forgets the address before connecting with its
				// third argument true.
				prefs.remove( "PREF_KEY_PAIRING_KEY");
				prefs.remove( "PREF_KEY_RANDOM_PAIRING_KEY");
				prefs.remove( "PREF_KEY_RANDOM_SYNC_KEY");
				prefs.put( "PREF_KEY_AUTH_FIRST", false);
				PumpManager.getInstance( context).forgetDevice( device.getAddress());

				// Unlike connectDevice, this path does not increase connectCount.
				if ( PumpManager.getInstance( context).connectBonded( type, device.getAddress(), true)) {
					post(() -> showPairingImageNow(image));
				}
			}
		}
	}

	private void showDeviceList() {
		// The selection result goes to onDeviceSelected, and announceDeviceList runs once the list
		// screen is shown.
		host.showScreenWithData( AppResources.Screen.v_DeviceList, null, this::onDeviceSelected
				, BaseScreen.Direction.IN_LEFT, this::announceDeviceList);
	}
}
