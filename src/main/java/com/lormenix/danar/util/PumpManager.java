/*
 * Manages one pump connection over either BLE GATT or classic Bluetooth. It runs the BLE key
 * handshake, reassembles incoming frames and matches replies to queued commands. Callers connect
 * through connectBonded and send TaggedCodec packets with sendCommand or queueCommand. In BLE
 * mode, packets are built by BleCommendUtil, split into 20-byte writes and released one per write
 * callback; in classic mode, PacketManager queues and parses them. Bytes from both transports flow
 * into processReceivedData, which frames them in a shared 256-byte buffer, drives the handshake
 * opcodes and passes decoded packets to registered ConnectionCallbacks. Three Handler timers run
 * alongside: a retrying connect timeout, a 5-second kill timer for missing replies and a
 * 105-second idle ping.
 */
package com.lormenix.danar.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.lormenix.anydana.AppResources;
import com.lormenix.anydana.MainActivity;
import com.lormenix.anydana.chain.R;

import app.theme.DialogUtil;
import app.theme.FileLogger;
import app.theme.GlucoseUtils;
import app.theme.LocaleUtil;
import app.theme.SpeechPlayer;

import codec.tags.TaggedCodec;

import device.AlarmCodePacket;
import device.BolusCompletePacket;
import device.MissedBolusPacket;

import app.bluetooth.packet.BolusStopPacket;
import app.bluetooth.packet.StatusPacket;

import control.BlePairingRequest;

import com.google.gson.reflect.TypeToken;

import util.Logger;
import util.PrefsHelper;

import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * One shared instance held in a static field. Its mutable state is read and written from Bluetooth
 * callbacks, Handler runnables and public calls, and only the chunk queue is taken under a lock.
 */
public class PumpManager {
    /**
     * Cleared by the adapter-state receiver when Bluetooth turns off, so the next getInstance
     * builds a new manager.
     */
    private static PumpManager instance;
    /**
     * Frame parser state, reset at the start of every processReceivedData call. frameComplete and
     * headerFound mark progress on the current frame, frameEnd is the index of the first byte of
     * its end pair, and scanIndex is where the start pair sits, which is always 0 after the shift.
     */
    private boolean frameComplete;
    private int frameEnd;
    private boolean headerFound;
    private int scanIndex;
    private final String TAG = PumpManager.class.getSimpleName();
    private Context context;
    private Handler handler;
    private boolean parsing = false;
    /**
     * Count of valid bytes at the front of receiveBuffer; it carries a partial frame from one
     * received chunk to the next.
     */
    private int receiveLength = 0;
    /**
     * Start and end marker bytes used for framing. startConnection sets one pair for BLE and
     * another for classic mode, and processReceivedData swaps in a third pair, chosen by
     * isExtendedProtocol, once encryption and key are both ready.
     */
    private byte header1 = (byte) -91;
    private byte header2 = (byte) 90;
    /**
     * Both listener lists are created lazily by the add methods, so null means nothing has
     * registered yet; every notify method checks for null.
     */
    private ArrayList<ConnectionCallback> connectionCallbacks = null;
    private ArrayList<PairingListener> pairingListeners = null;
    /**
     * Commands sent but not yet answered, in order. Each decoded reply is compared by class name
     * with the head; on a match the head is popped, which stops or restarts the kill timer.
     */
    private ArrayList<TaggedCodec> pendingMessages = new ArrayList<>();
    /**
     * 20-byte pieces of an outgoing BLE packet that are still waiting to be written;
     * sendPendingCommand and onCharacteristicWrite touch it only under the same "SEND_KEY" lock.
     */
    private ArrayList<byte[]> pendingChunks = new ArrayList<>();
    /**
     * Bit set: 1 means BLE GATT, 2 classic Bluetooth, 4 a reported connection. resetState clears
     * it to 0, after which the mode-dependent send and disconnect paths do nothing.
     */
    private int connectionMode = 0;
    /**
     * lastMode and deviceAddress keep the arguments of the last startConnection so connectTimeout
     * can retry; notifyConnectionChanged clears both once a connection is reported.
     */
    private int lastMode = 0;
    private String deviceAddress = "";
    /**
     * Set by connectBonded. In the 14-byte handshake reply it decides whether the bond key digits
     * are read from the reply and saved, rather than looked up from storage.
     */
    private boolean bondedRequest = false;
    /**
     * synced and extraFlag come from bytes 2 and 3 of the -12 handshake reply; each is true only
     * when its byte equals 1.
     */
    private boolean synced = false;
    private boolean extraFlag = false;
    /**
     * Last model byte seen in the handshake. isExtendedProtocol and isProtocolV2 test it, and
     * setProtocolVersion also pushes it into BleCommendUtil.
     */
    private int protocolVersion = 0;
    /**
     * Mirrored into BleCommendUtil by setEncrypted, so change it only through that method to keep
     * both in step.
     */
    private boolean encrypted = false;
    /**
     * Together with encrypted, this gates the conversion of incoming bytes and the switch to the
     * encrypted frame markers.
     */
    private boolean keyReady = false;
    /**
     * Connect attempts made since the last success or bonding event; connectTimeout compares it
     * with AppResources.retryLimit.
     */
    private int retryCount = 0;
    private BleGattManager gattClient;
    private Logger logger;
    /**
     * rfcommClient carries classic Bluetooth traffic. commandTransport wraps it and, in that mode,
     * queues outgoing packets and parses incoming frames.
     */
    private BluetoothService rfcommClient;
    private PacketManager commandTransport;
    /**
     * Posted 10 s after a connect starts and 5 s after a failed or dropped link; it does nothing
     * once bit 4 is set. Below the retry limit it rebuilds the client for the current mode, shows
     * the attempt count (for example 2 of 3 with a limit of 3) and reconnects with the saved mode
     * and address. At the limit it resets the count, tears the link down, speaks the failure
     * message and reports a disconnected state.
     */
    private final Runnable connectTimeout = new Runnable() {
        @Override
        public void run() {
            if (!isAborting()) {
                if (retryCount < AppResources.retryLimit) {
                    retryCount++;
                    Toast.makeText(context,
                            context.getString(R.string.str_722, Integer.valueOf(retryCount), Integer.valueOf(AppResources.retryLimit)),
                            Toast.LENGTH_SHORT).show();
                    // connectionMode still holds the failed attempt's bits here; startConnection
                    // below resets it.
                    if ((connectionMode & 1) == 1) {
                        logger.logError(TAG, "새로운 ACME BLE UTIL 생성");
                        gattClient = BleGattManager.recreate(context, gattCallback);
                    } else if ((connectionMode & 2) == 2) {
                        rfcommClient = BluetoothService.recreate(context, rfcommCallback);
                    }
                    // startConnection clears lastMode and deviceAddress in resetState, but the
                    // arguments are read before the call, so the same mode and address are used
                    // again.
                    startConnection(lastMode, deviceAddress);
                    return;
                }
                retryCount = 0;
                disconnectAndReset();
                disconnectDevice();
                SpeechPlayer.getInstance(context).speakText(context.getString(R.string.easy_voice_connect_fail));
                notifyConnectionChanged(false, false, false, false, false, null, (connectionMode & 1) == 1, false);
            }
        }
    };
    /**
     * Receives BleGattManager events. Reads and notifications both feed processReceivedData, and
     * each completed write releases the next queued chunk.
     */
    private final BleGattManager.GattCallbackListener gattCallback = new BleGattManager.GattCallbackListener() {
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            processReceivedData(characteristic.getValue());
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Locks the interned string literal that sendPendingCommand also uses, so taking a
            // chunk here never overlaps with appending chunks there. BleGattManager receives one
            // chunk per completed write, and the ping timer restarts each time.
            synchronized ("SEND_KEY") {
                if (pendingChunks != null && pendingChunks.size() > 0) {
                    byte[] data = pendingChunks.get(0);
                    pendingChunks.remove(0);
                    gattClient.enqueueWrite(gattClient.getWriteCharacteristic(), data);
                    startPingTimer();
                }
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Any state change ends the pending connect timeout. The connected case returns
            // without further work, because the handshake starts later from onDescriptorWrite.
            handler.removeCallbacks(connectTimeout);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                return;
            }
            // Status 133 on disconnect counts as a retryable failure: the GATT is closed, the
            // encryption flags are cleared and connectTimeout is scheduled in 5 s, which retries
            // while under the limit. Other disconnects close and reset everything and report the
            // link as down.
            if (status == 133 && newState == BluetoothProfile.STATE_DISCONNECTED) {
                disconnectDevice();
                setEncrypted(false);
                keyReady = false;
                handler.postDelayed(connectTimeout, 5000);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                disconnectDevice();
                resetState();
                notifyConnectionChanged(false, false, false, false, false, null, true, false);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            Log.e(TAG, "onDescriptorWrite: status = " + status);
            // Starts the key handshake. Opcode 0 is sent with the device name, and the kill timer
            // drops the link if the reply, handled as case 0 in processReceivedData, does not
            // arrive within 5 s.
            byte[] data = BleCommendUtil.getInstance().getEncryptionPacket(context, 0, null, gattClient.getDeviceName());
            gattClient.enqueueWrite(gattClient.getWriteCharacteristic(), data);
            startKillTimer();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            processReceivedData(characteristic.getValue());
        }
    };
    private final BluetoothService.ConnectionListener rfcommCallback = new BluetoothService.ConnectionListener() {
        @Override
        public void onConnectionStateChanged(boolean connected, BluetoothDevice device) {
            if (!connected) {
                // An empty deviceAddress means notifyConnectionChanged already reported success
                // and cleared it, or nothing was connecting, so the drop is reported at once.
                // Otherwise a connect was in progress and connectTimeout is scheduled to retry in
                // 5 s.
                if (deviceAddress == null || deviceAddress.equals("")) {
                    connectionMode = 0;
                    setEncrypted(false);
                    keyReady = false;
                    handler.removeCallbacks(connectTimeout);
                    notifyConnectionChanged(false, keyReady, false, false, false, device, false, encrypted);
                    return;
                }
                connectionMode = 0;
                setEncrypted(false);
                keyReady = false;
                handler.removeCallbacks(connectTimeout);
                handler.postDelayed(connectTimeout, 5000);
                return;
            }
            // Setting bit 4 stops connectTimeout from retrying if it is still posted.
            handler.removeCallbacks(connectTimeout);
            connectionMode |= 4;
        }

        @Override
        public void onDataReceived(byte[] data) {
            processReceivedData(data);
        }
    };
    /**
     * Events from PacketManager in classic mode; each one that reports a link also ends the
     * connect timeout.
     */
    private final PacketManager.PacketListener commandCallback = new PacketManager.PacketListener() {
        @Override
        public void onStatusChanged(boolean connected, boolean paired) {
            handler.removeCallbacks(connectTimeout);
            notifyConnectionChanged(connected, keyReady, false, false, paired, rfcommClient.getConnectedDevice(), false, encrypted);
        }

        @Override
        public void onPacketProcessed(TaggedCodec packet) {
            // Only packets decoded from received bytes count as replies. The head of
            // pendingMessages is popped when its class name matches, and the kill timer then
            // restarts for the next waiting command or is cancelled when none remain.
            if (packet != null && packet.isFromBytes()) {
                if (pendingMessages.size() > 0) {
                    TaggedCodec pending = pendingMessages.get(0);
                    if (pending != null && pending.getClass().getName().equals(packet.getClass().getName())) {
                        pendingMessages.remove(0);
                        if (pendingMessages.size() > 0) {
                            startKillTimer();
                        } else {
                            cancelKillTimer();
                        }
                    }
                }
                notifyMessageReceived(packet);
            }
        }

        @Override
        public void onConnectionChanged(boolean connected) {
            // Only a connect is reported; a false value is ignored here.
            if (connected) {
                handler.removeCallbacks(connectTimeout);
                notifyConnectionChanged(false, false, true, false, false, rfcommClient.getConnectedDevice(), false, encrypted);
            }
        }
    };
    /**
     * Reassembly buffer for incoming frames. A chunk larger than 256 bytes is ignored, and
     * buffered bytes are dropped when new data would overflow the buffer.
     */
    private byte[] receiveBuffer = new byte[256];
    /**
     * Implemented by listeners that want decoded replies and connection changes; a callback that
     * throws from either method is removed from the list.
     */
    public interface ConnectionCallback {
        void onResponse(TaggedCodec packet);

        void onConnectionChanged(boolean bleConnected, boolean passkeyVerified, boolean securityEnabled, boolean pumpSelected, boolean protocolReady, BluetoothDevice device, boolean hasEnv, boolean pumpConnected);
    }

    /**
     * Told when the pump sends a passkey (onPairingStarted) and when pairing finishes or needs no
     * passkey (onPairingComplete); a listener that throws is removed.
     */
    public interface PairingListener {
        void onPairingComplete();

        void onPairingStarted();
    }

    /**
     * Assigned in the constructor. It fires 5 s after startKillTimer unless a reply cancels it,
     * and then drops the link through onKillTimeout.
     */
    private final Runnable killRunnable;
    /**
     * Posted by startPingTimer 105 s after the most recent write. It sends a BlePairingRequest
     * through the normal command queue, but only when LocaleUtil.isCurrentLocale returns true.
     */
    private Runnable pingRunnable = new Runnable() {
        @Override
        public void run() {
            if (LocaleUtil.isCurrentLocale(context)) {
                BlePairingRequest request = new BlePairingRequest();
                sendCommand(request);
            }
        }
    };
    /**
     * Fallback after a 243 request: if no -13 reply cancels it within 2 or 2.5 s, opcode 1 is
     * written instead.
     */
    private Runnable statusRunnable = new Runnable() {
        @Override
        public void run() {
            byte[] data = BleCommendUtil.getInstance().getEncryptionPacket(context, 1, null, null);
            gattClient.enqueueWrite(gattClient.getWriteCharacteristic(), data);
        }
    };

    /**
     * Handler() binds to the Looper of the constructing thread, so every timer and posted dialog
     * below runs on that thread. The BLE client, the classic client and PacketManager are shared
     * instances fetched with this manager's callbacks.
     */
    public PumpManager(Context context) {
        killRunnable = () -> onKillTimeout();
        handler = new Handler();
        this.context = context;
        logger = Logger.getInstance(context);
        gattClient = BleGattManager.getInstance(this.context, this.gattCallback);
        rfcommClient = BluetoothService.getInstance(this.context, this.rfcommCallback);
        commandTransport = PacketManager.initialize(this.context, rfcommClient, commandCallback);
        // Watches adapter state and bonding. Switching Bluetooth off drops the singleton, and a
        // system pairing prompt is not cut short by the connect timeout.
        BroadcastReceiver btReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("android.bluetooth.adapter.action.STATE_CHANGED".equals(action)) {
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                    // STATE_OFF drops the singleton so the next getInstance builds a new manager;
                    // STATE_TURNING_OFF first reports everything as disconnected.
                    if (state == BluetoothAdapter.STATE_OFF) {
                        instance = null;
                    } else if (state == BluetoothAdapter.STATE_TURNING_OFF) {
                        notifyConnectionChanged(false, false, false, false, false, null, false, false);
                    }
                } else if ("android.bluetooth.device.action.BOND_STATE_CHANGED".equals(action)) {
                    int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                    if (bondState == BluetoothDevice.BOND_BONDED) {
                        return;
                    }
                    // While bonding, or when a pairing request arrives, the retry timer is removed
                    // and the retry count cleared, so answering the system prompt does not race a
                    // reconnect.
                    if (bondState == BluetoothDevice.BOND_BONDING) {
                        Log.e(TAG, "onReceive: remove mConnectTimeOutCheck 111");
                        handler.removeCallbacks(connectTimeout);
                        retryCount = 0;
                    }
                } else if ("android.bluetooth.device.action.PAIRING_REQUEST".equals(action)) {
                    Log.e(TAG, "onReceive: remove mConnectTimeOutCheck 222");
                    handler.removeCallbacks(connectTimeout);
                    retryCount = 0;
                }
            }
        };

        try {
            this.context.unregisterReceiver(btReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        IntentFilter bluetoothFilter = new IntentFilter();
        bluetoothFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        bluetoothFilter.addAction("android.bluetooth.device.action.BOND_STATE_CHANGED");
        // The pairing-request action is only registered on KitKat and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            bluetoothFilter.addAction("android.bluetooth.device.action.PAIRING_REQUEST");
        }
        this.context.registerReceiver(btReceiver, bluetoothFilter);
    }

    /**
     * Starts a connect on the transport chosen by the mode bits, with BLE taking priority if both
     * are set. Returns false when no Bluetooth manager or adapter exists, or when neither bit 1
     * nor bit 2 is set; otherwise it returns the client's connect result.
     */
    private boolean startConnection(int mode, String address) {
        // Clears all session state first, so a retry begins the handshake from the start.
        resetState();
        connectionMode = mode;
        lastMode = mode;
        deviceAddress = address;
        if ((mode & 1) == 1) {
            header1 = (byte) -91;
            header2 = (byte) 90;
            BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (manager == null) {
                return false;
            }
            BluetoothAdapter adapter = manager.getAdapter();
            if (adapter == null) {
                return false;
            }
            // The timeout is armed before connect, so an attempt that never produces a callback
            // still ends in connectTimeout.
            handler.postDelayed(connectTimeout, 10000);
            return gattClient.connect(address);
        }
        if ((mode & 2) == 2) {
            header1 = (byte) 126;
            header2 = (byte) 46;
            handler.postDelayed(connectTimeout, 10000);
            return rfcommClient.connect(address);
        }
        return false;
    }

    /**
     * Returns the shared manager. On later calls the caller's context replaces the stored one, and
     * later dialogs, strings and preferences use it.
     */
    public static PumpManager getInstance(Context context) {
        if (instance == null) {
            instance = new PumpManager(context);
        } else {
            instance.context = context;
        }
        return instance;
    }

    /**
     * Returns to the idle state: mode bits, encryption flags, saved connect target, handshake
     * flags and model. retryCount, bondedRequest and both queues are left unchanged.
     */
    private void resetState() {
        connectionMode = 0;
        setEncrypted(false);
        keyReady = false;
        lastMode = 0;
        deviceAddress = "";
        synced = false;
        extraFlag = false;
        protocolVersion = 0;
    }

    /**
     * Runs when a reply has not arrived within 5 s of a send or handshake step; the link is
     * dropped and state reset.
     */
    private void onKillTimeout() {
        logger.logError(TAG, "mReturnKillRun");
        disconnectAndReset();
    }

    private void showDefaultDialog() {
        DialogUtil.showDialog(context, null, context.getString(R.string.str_269), null);
    }

    private void showAlertWithTitle(String message) {
        String str_283 = context.getString(R.string.str_283);
        DialogUtil.showDialog(context, str_283, message, null);
    }

    private void showAlertMessage(String message) {
        DialogUtil.showDialog(context, "", message, null);
    }

    /**
     * setPumpModel receives the value truncated to a byte.
     */
    private void setProtocolVersion(int version) {
        protocolVersion = version;
        BleCommendUtil.getInstance().setPumpModel((byte) version);
    }

    /**
     * Entry point for every received chunk from either transport. Chunks are appended to
     * receiveBuffer. Frames are then cut out one at a time between a start pair and an end pair
     * and dispatched by mode. Bytes of an incomplete frame stay buffered for the next call.
     */
    private void processReceivedData(byte[] paramArray) {
        byte[] data = paramArray;
        if (paramArray == null) return;
        if (paramArray.length == 0) return;
        // Once encryption and key are both ready, the chunk goes through
        // getSecurityDescriptionPacket and is framed with a different marker pair, chosen by
        // isExtendedProtocol.
        if (encrypted && keyReady) {
            header1 = (byte) (isExtendedProtocol() ? 170 : 122);
            header2 = (byte) (isExtendedProtocol() ? 238 : 46);
            data = BleCommendUtil.getInstance().getSecurityDescriptionPacket(context, paramArray);
        }
        // A null result, or a chunk bigger than the whole buffer, is dropped without touching what
        // is already buffered.
        if (data == null || data.length > receiveBuffer.length) {
            return;
        }
        // A negative count also restarts the buffer. Example: with 250 bytes buffered and a
        // 10-byte chunk, 260 exceeds 256, so the 250 are discarded and only the chunk is kept.
        if (receiveLength < 0 || receiveLength + data.length > receiveBuffer.length) {
            // Buffered bytes that never formed a frame are dropped to make room
            receiveLength = 0;
        }
        System.arraycopy(data, 0, receiveBuffer, receiveLength, data.length);
        receiveLength += data.length;
        // Parser state starts fresh on every call; only receiveBuffer and receiveLength carry
        // over.
        parsing = true;
        frameComplete = false;
        headerFound = false;
        frameEnd = 0;
        scanIndex = 0;
        while (parsing) {
            // Look for the two start bytes and drop anything in front of them
            if (receiveLength >= 6) {
                // The search needs at least 6 buffered bytes. Example: a start pair at index 3 of
                // 10 buffered bytes moves bytes 3..9 to 0..6 and leaves receiveLength at 7.
                scanIndex = 0;
                for (int i = scanIndex; i < receiveLength - 1; ++i) {
                    if (receiveBuffer[i] == header1 && receiveBuffer[i + 1] == header1) {
                        scanIndex = i;
                        if (scanIndex > 0) {
                            System.arraycopy(receiveBuffer, scanIndex, receiveBuffer, 0, receiveLength - scanIndex);
                            receiveLength -= scanIndex;
                            scanIndex = 0;
                        }
                        headerFound = true;
                        break;
                    }
                }
            }
            // Look for the two end bytes; byte 2 holds the payload length
            if (headerFound) {
                boolean found = false;
                for (int i = scanIndex + 2; i < receiveLength - 1; ++i) {
                    if (receiveBuffer[i] == header2 && receiveBuffer[i + 1] == header2) {
                        // The length byte at index 2 must fit before the candidate end: a pair at
                        // i counts only if length <= i - 5, so at least length + 2 bytes lie
                        // between byte 2 and the pair. With length 4 the earliest accepted pair
                        // starts at index 9, which skips marker bytes inside the payload.
                        if ((receiveBuffer[2] & 0xff) <= i - 5) {
                            found = true;
                            frameEnd = i;
                            break;
                        }
                    }
                }
                if (found) {
                    frameComplete = true;
                    int i = frameEnd + 2;
                    // Extra end-marker bytes right after the pair are taken into the frame.
                    // Example: with the pair at 9 and 10 and another marker at 11, frameEnd moves
                    // to 10, so the frame is bytes 0..11 and its length frameEnd + 2 is 12.
                    for (; i < receiveLength; ++i) {
                        if (receiveBuffer[i] == header2) {
                            frameEnd = i - 1;
                        } else {
                            break;
                        }
                    }
                }
            }
            if (frameComplete) {
                // The frame runs from index 0 through the second byte of its end pair.
                byte[] buf = new byte[frameEnd + 2];
                System.arraycopy(receiveBuffer, 0, buf, 0, frameEnd + 2);
                FileLogger.getInstance().verbose("BTLog", "[R] : " + BleGattManager.bytesToHex(buf, buf.length));
                try {
                    // The mode is read once per frame; with neither bit 1 nor bit 2 set, the frame
                    // is consumed without being handled.
                    int mode = connectionMode;
                    if ((mode & 1) == 1) {
                        // In BLE mode getDescriptionPacket turns the frame into readData.
                        // readData[0] == 2 sends it to the handshake switch on readData[1];
                        // anything else is parsed as a TaggedCodec reply.
                        byte[] readData = BleCommendUtil.getInstance().getDescriptionPacket(context, buf);
                        Logger.debug(context, TAG, "readData = " + BleGattManager.bytesToHex(readData, readData.length));
                        if (readData.length > 1) {
                            if (readData[0] == 2) {
                                // Opcodes arrive as signed bytes: -48, -47, -13 and -12 are the
                                // signed forms of 208, 209, 243 and 244, the opcodes this class
                                // writes, and -46 is 210.
                                switch (readData[1]) {
                                    case -48:
                                        // -48 with a zero status requests 243 and arms
                                        // statusRunnable, which sends opcode 1 after 2.5 s unless
                                        // a -13 reply cancels it. Any other status tells pairing
                                        // listeners that pairing is complete.
                                        if (readData[2] == 0) {
                                            byte[] request = BleCommendUtil.getInstance().getEncryptionPacket(context, 243, null, null);
                                            gattClient.enqueueWrite(gattClient.getWriteCharacteristic(), request);
                                            handler.removeCallbacks(statusRunnable);
                                            handler.postDelayed(statusRunnable, 2500);
                                        } else {
                                            notifyPairingComplete();
                                        }
                                        break;
                                    case -47:
                                        // -47 with a non-zero status shows the default dialog on
                                        // the handler thread and drops the link.
                                        if (readData[2] != 0) {
                                            handler.post(() -> showDefaultDialog());
                                            MainActivity.markUserActivity();
                                            disconnectAndReset();
                                        }
                                        break;
                                    case -46: {
                                        // -46 carries two passkey bytes at indexes 2 and 3. They
                                        // are stored as hex so a later 4-byte case-0 reply can
                                        // send them back with opcode 208. Opcode 243 is then
                                        // requested, with a 2 s fallback.
                                        byte[] passkey = new byte[]{readData[2], readData[3]};
                                        PrefsHelper.getInstance(context).put("PREF_KEY_PASSKEY", GlucoseUtils.bytesToHex(passkey));
                                        notifyPairingStarted();
                                        byte[] request = BleCommendUtil.getInstance().getEncryptionPacket(context, 243, null, null);
                                        gattClient.enqueueWrite(gattClient.getWriteCharacteristic(), request);
                                        handler.removeCallbacks(statusRunnable);
                                        handler.postDelayed(statusRunnable, 2000);
                                        break;
                                    }
                                    case -13:
                                        handler.removeCallbacks(statusRunnable);
                                        // -13 records the model from byte 2 and cancels the
                                        // fallback; model 5 continues with opcode 1 and all others
                                        // with 244.
                                        setProtocolVersion(readData[2]);
                                        if (readData[2] == 5) {
                                            byte[] request = BleCommendUtil.getInstance().getEncryptionPacket(context, 1, null, null);
                                            gattClient.enqueueWrite(gattClient.getWriteCharacteristic(), request);
                                        } else {
                                            byte[] request = BleCommendUtil.getInstance().getEncryptionPacket(context, 244, null, null);
                                            gattClient.enqueueWrite(gattClient.getWriteCharacteristic(), request);
                                        }
                                        break;
                                    case -12:
                                        // -12 after encryption: V2 models report success directly.
                                        // Other models succeed only when both stored keys exist;
                                        // the keys are then loaded with the stored sync key,
                                        // parsed as hex, so "a3" gives 163, cast to -93, and 0 is
                                        // used if unset. Without encryption, opcode 1 follows.
                                        synced = readData[2] == 1;
                                        extraFlag = readData[3] == 1;
                                        if (encrypted) {
                                            if (isProtocolV2()) {
                                                sendPairingResult(0);
                                            } else {
                                                String random = PrefsHelper.getInstance(context).getStringWithDefault("PREF_KEY_RANDOM_PAIRING_KEY", "");
                                                String pairing = PrefsHelper.getInstance(context).getStringWithDefault("PREF_KEY_PAIRING_KEY", "");
                                                if (random.length() > 0 && pairing.length() > 0) {
                                                    byte[] pairingKey = Base64.decode(pairing, 0);
                                                    byte[] randomKey = Base64.decode(random, 0);
                                                    byte syncKey = PrefsHelper.getInstance(context).getString("PREF_KEY_RANDOM_SYNC_KEY").length() > 0
                                                            ? (byte) Integer.parseInt(PrefsHelper.getInstance(context).getString("PREF_KEY_RANDOM_SYNC_KEY"), 16)
                                                            : (byte) 0;
                                                    BleCommendUtil.getInstance().setPairingKeys(pairingKey, randomKey, syncKey);
                                                    sendPairingResult(0);
                                                } else {
                                                    sendPairingResult(1);
                                                }
                                            }
                                        } else {
                                            byte[] request = BleCommendUtil.getInstance().getEncryptionPacket(context, 1, null, null);
                                            gattClient.enqueueWrite(gattClient.getWriteCharacteristic(), request);
                                        }
                                        break;
                                    case 0:
                                        // Case 0 answers the opcode 0 sent from onDescriptorWrite,
                                        // so the kill timer armed there is stopped first. The
                                        // reply length and bytes 2 and 3 select the outcome: 4
                                        // bytes for an unencrypted pump, 9 or 14 for encrypted
                                        // ones, a 6-byte marker reported as securityEnabled, and
                                        // anything else reported as pumpSelected.
                                        cancelKillTimer();
                                        if (readData.length == 4 && readData[2] == 79 && readData[3] == 75) {
                                            // 4-byte reply: encryption is turned off and the
                                            // stored sync, random and pairing keys are removed. A
                                            // stored passkey is sent back with opcode 208; without
                                            // one, pairing is reported complete at once.
                                            setEncrypted(false);
                                            PrefsHelper.getInstance(context).remove("PREF_KEY_RANDOM_SYNC_KEY");
                                            PrefsHelper.getInstance(context).remove("PREF_KEY_RANDOM_PAIRING_KEY");
                                            PrefsHelper.getInstance(context).remove("PREF_KEY_PAIRING_KEY");
                                            String storedPasskey = PrefsHelper.getInstance(context).getString("PREF_KEY_PASSKEY");
                                            boolean missingPasskey;
                                            if (storedPasskey != null && !storedPasskey.equals("")) {
                                                byte[] passkey = GlucoseUtils.hexToBytes(storedPasskey);
                                                byte[] request = BleCommendUtil.getInstance().getEncryptionPacket(context, 208, passkey, null);
                                                gattClient.enqueueWrite(gattClient.getWriteCharacteristic(), request);
                                                missingPasskey = false;
                                            } else {
                                                missingPasskey = true;
                                            }

                                            if (missingPasskey) {
                                                notifyPairingComplete();
                                            }
                                        } else if (readData.length == 9 && readData[2] == 79 && readData[3] == 75) {
                                            // 9-byte reply: encryption is on, the passkey is
                                            // discarded and the last byte is saved as two hex
                                            // digits, so -93 becomes "a3". Models 6 and 8 go
                                            // straight to 244. The rest load the stored keys and
                                            // send result 0, or send result 1 when either key is
                                            // missing.
                                            setEncrypted(true);
                                            PrefsHelper.getInstance(context).remove("PREF_KEY_PASSKEY");
                                            PrefsHelper.getInstance(context).put("PREF_KEY_RANDOM_SYNC_KEY", String.format("%02x", readData[readData.length - 1]));
                                            String random = PrefsHelper.getInstance(context).getStringWithDefault("PREF_KEY_RANDOM_PAIRING_KEY", "");
                                            String pairing = PrefsHelper.getInstance(context).getStringWithDefault("PREF_KEY_PAIRING_KEY", "");
                                            setProtocolVersion(readData[5]);
                                            byte model = readData[5];
                                            if (model != 6 && model != 8) {
                                                if (random.length() > 0 && pairing.length() > 0) {
                                                    byte[] pairingKey = Base64.decode(pairing, 0);
                                                    byte[] randomKey = Base64.decode(random, 0);
                                                    byte syncKey = PrefsHelper.getInstance(context).getString("PREF_KEY_RANDOM_SYNC_KEY").length() > 0
                                                            ? (byte) Integer.parseInt(PrefsHelper.getInstance(context).getString("PREF_KEY_RANDOM_SYNC_KEY"), 16)
                                                            : (byte) 0;
                                                    BleCommendUtil.getInstance().setPairingKeys(pairingKey, randomKey, syncKey);
                                                    sendPairingResult(0);
                                                } else {
                                                    sendPairingResult(1);
                                                }
                                            } else {
                                                byte[] request = BleCommendUtil.getInstance().getEncryptionPacket(context, 244, null, null);
                                                gattClient.enqueueWrite(gattClient.getWriteCharacteristic(), request);
                                            }
                                        } else if (readData.length == 14 && readData[2] == 79 && readData[3] == 75) {
                                            // 14-byte reply: bytes 8 to 13 hold the bond key. All
                                            // zeros means the key must come from the stored
                                            // per-address map. Otherwise, when connectBonded asked
                                            // for it, the six bytes are read as text in three
                                            // two-digit decimal numbers, so "120734" gives 12, 7
                                            // and 34, and the result is saved under deviceAddress.
                                            setEncrypted(true);
                                            setProtocolVersion(readData[5]);
                                            if (readData[8] == 0 && readData[9] == 0 && readData[10] == 0 && readData[11] == 0 && readData[12] == 0 && readData[13] == 0) {
                                                String bonded = PrefsHelper.getInstance(context).getStringWithDefault("PREF_KEY_BONDED_PAIRING_KEY", "");
                                                // With no stored map, or no entry for this address,
                                                // the device is unbonded and reported as not
                                                // connected; break leaves the switch without sending
                                                // a result.
                                                if (bonded.length() <= 0) {
                                                    gattClient.unbondDevice(deviceAddress);
                                                    notifyConnectionChanged(false, keyReady, false, false, false, null, true, encrypted);
                                                    break;
                                                }
                                                Type type = new TypeToken<HashMap<String, String>>() {
                                                }.getType();
                                                HashMap<String, String> bondedKeys = (HashMap<String, String>) new Gson().fromJson(bonded, type);
                                                if (!bondedKeys.containsKey(deviceAddress)) {
                                                    gattClient.unbondDevice(deviceAddress);
                                                    notifyConnectionChanged(false, keyReady, false, false, false, null, true, encrypted);
                                                    break;
                                                }
                                                byte[] bondedKey = Base64.decode(bondedKeys.get(deviceAddress), 0);
                                                BleCommendUtil.getInstance().setPairingKeys(bondedKey, null, (byte) 0);
                                            } else if (bondedRequest) {
                                                // Text that is not six digits makes parseInt throw;
                                                // the handler after the frame catches it and the
                                                // frame is discarded.
                                                String digits = new String(readData, 8, 6);
                                                byte[] bondedKey = new byte[]{(byte) Integer.parseInt(digits.substring(0, 2)),
                                                        (byte) Integer.parseInt(digits.substring(2, 4)),
                                                        (byte) Integer.parseInt(digits.substring(4, 6))};
                                                HashMap<String, String> bondedKeys = new HashMap<>();
                                                bondedKeys.put(deviceAddress, Base64.encodeToString(bondedKey, 0));
                                                // A fresh map holding only this address replaces
                                                // whatever was stored before.
                                                PrefsHelper.getInstance(context).put("PREF_KEY_BONDED_PAIRING_KEY", new Gson().toJson(bondedKeys));
                                                BleCommendUtil.getInstance().setPairingKeys(bondedKey, null, (byte) 0);
                                            } else {
                                                String bonded = PrefsHelper.getInstance(context).getStringWithDefault("PREF_KEY_BONDED_PAIRING_KEY", "");
                                                if (bonded.length() <= 0) {
                                                    gattClient.unbondDevice(deviceAddress);
                                                    notifyConnectionChanged(false, keyReady, false, false, false, null, true, encrypted);
                                                    break;
                                                }
                                                Type type = new TypeToken<HashMap<String, String>>() {
                                                }.getType();
                                                HashMap<String, String> bondedKeys = (HashMap<String, String>) new Gson().fromJson(bonded, type);
                                                // In this branch a missing entry is reported without
                                                // unbonding.
                                                if (!bondedKeys.containsKey(deviceAddress)) {
                                                    notifyConnectionChanged(false, keyReady, false, false, false, null, true, encrypted);
                                                    break;
                                                }
                                                byte[] bondedKey = Base64.decode(bondedKeys.get(deviceAddress), 0);
                                                BleCommendUtil.getInstance().setPairingKeys(bondedKey, null, (byte) 0);
                                            }
                                            // Model 10 continues with opcode 244; other models
                                            // send pairing result 0 directly.
                                            if (readData[5] == 10) {
                                                byte[] request = BleCommendUtil.getInstance().getEncryptionPacket(context, 244, null, null);
                                                logger.logError(TAG, "data easy = " + BleGattManager.bytesToHex(request, request.length));
                                                gattClient.enqueueWrite(gattClient.getWriteCharacteristic(), request);
                                            } else {
                                                sendPairingResult(0);
                                            }
                                        } else if (readData.length == 6 && readData[2] == 66 && readData[3] == 85 && readData[4] == 83 && readData[5] == 89) {
                                            notifyConnectionChanged(false, keyReady, true, false, false, null, true, encrypted);
                                        } else {
                                            notifyConnectionChanged(false, keyReady, false, true, false, null, true, encrypted);
                                        }
                                        break;
                                    case 1:
                                        if (!encrypted) {
                                            // Case 1 before encryption: the last two bytes form a
                                            // 16-bit value, with the last byte as the high byte.
                                            // Addition binds tighter than ^, so the sum is XORed
                                            // with 0xd87 and stored as hex. Example: an ending of
                                            // 0x34, 0x12 gives 0x1234 ^ 0xd87 = 0x1fb3, stored as
                                            // "1fb3". The link is then reported connected.
                                            AppResources.lastMessage = Integer.toHexString(((readData[readData.length - 1] & 0xff) << 8) + (readData[readData.length - 2] & 0xff) ^ 0xd87);
                                            notifyConnectionChanged(true, keyReady, false, false, false, gattClient.getDevice(), true, encrypted);
                                        } else if (readData[2] == 0) {
                                            if (isProtocolV2()) {
                                                keyReady = true;
                                            } else {
                                                String random = PrefsHelper.getInstance(context).getStringWithDefault("PREF_KEY_RANDOM_PAIRING_KEY", "");
                                                String pairing = PrefsHelper.getInstance(context).getStringWithDefault("PREF_KEY_PAIRING_KEY", "");
                                                keyReady = random.length() > 0 && pairing.length() > 0;
                                            }
                                            notifyConnectionChanged(true, keyReady, false, false, false, gattClient.getDevice(), true, encrypted);
                                        }
                                        break;
                                }
                            } else {
                                // Other frames are decoded into packets. Alarm packets show a
                                // message and may drop the link, missed-bolus packets show their
                                // time window, and all others pop the matching head of
                                // pendingMessages and trigger the next send.
                                TaggedCodec tagged = TaggedCodec.create(readData);
                                if (tagged == null || !tagged.isFromBytes()) {
                                    Logger.error(context, PumpManager.class.getSimpleName(), "Error Buffer = " + BleGattManager.bytesToHex(readData, readData.length));
                                } else if (tagged instanceof AlarmCodePacket) {
                                    if (handleErrorCode(((AlarmCodePacket) tagged).getValue())) {
                                        MainActivity.markUserActivity();
                                        disconnectAndReset();
                                    }
                                } else if (tagged instanceof MissedBolusPacket) {
                                    MissedBolusPacket settings = (MissedBolusPacket) tagged;
                                    NumberFormat format = new DecimalFormat("00");
                                    String message = context.getString(R.string.str_284, format.format(settings.getStartHour()),
                                            format.format(settings.getStartMinute()), format.format(settings.getEndHour()), format.format(settings.getEndMinute()));
                                    handler.post(() -> showAlertWithTitle(message));
                                } else {
                                    if (pendingMessages.size() > 0) {
                                        TaggedCodec pending = pendingMessages.get(0);
                                        if (pending != null && pending.getClass().getName().equals(tagged.getClass().getName())) {
                                            pendingMessages.remove(0);
                                            if (pendingMessages.size() > 0) {
                                                startKillTimer();
                                                // BLE has no transport queue, so the next waiting
                                                // command is sent here once the previous one is
                                                // answered.
                                                sendPendingCommand();
                                            } else {
                                                cancelKillTimer();
                                            }
                                        }
                                    }
                                    logger.logError(TAG, "response ret = " + BleGattManager.bytesToHex(readData, readData.length));
                                    notifyMessageReceived(tagged);
                                }
                            }
                        }
                    } else if ((mode & 2) == 2) {
                        // Classic mode hands the whole frame to PacketManager for decoding.
                        TaggedCodec tagged = commandTransport.parseResponse(buf);
                        if (tagged != null && tagged.isFromBytes()) {
                            if (tagged instanceof AlarmCodePacket) {
                                if (handleErrorCode(((AlarmCodePacket) tagged).getValue())) {
                                    MainActivity.markUserActivity();
                                    disconnectAndReset();
                                }
                            } else {
                                if (pendingMessages.size() > 0) {
                                    TaggedCodec pending = pendingMessages.get(0);
                                    // A pending BolusStopPacket is answered by a
                                    // BolusCompletePacket, so that pair is matched by type rather
                                    // than by identical class name.
                                    if (pending instanceof BolusStopPacket && tagged instanceof BolusCompletePacket) {
                                        pendingMessages.remove(0);
                                        if (pendingMessages.size() <= 0) {
                                            cancelKillTimer();
                                        } else {
                                            startKillTimer();
                                        }
                                    } else if (pending != null && pending.getClass().getName().equals(tagged.getClass().getName())) {
                                        pendingMessages.remove(0);
                                        if (pendingMessages.size() <= 0) {
                                            cancelKillTimer();
                                        } else {
                                            startKillTimer();
                                        }
                                    }
                                }
                                notifyMessageReceived(tagged);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Shifts the bytes after the frame to the front; another pass runs only when at
                // least 6 bytes remain, the minimum the start search needs.
                System.arraycopy(receiveBuffer, frameEnd + 2, receiveBuffer, 0, receiveBuffer.length - (frameEnd + 2));
                receiveLength -= (frameEnd + 2);
                headerFound = false;
                frameComplete = false;
                if (receiveLength >= 6) {
                    continue;
                }
            }
            parsing = false;
        }
    }

    private void cancelPingTimer() {
        handler.removeCallbacks(pingRunnable);
    }

    private void cancelKillTimer() {
        handler.removeCallbacks(killRunnable);
    }

    /**
     * Restarts the 5 s kill timer; calling it again pushes the deadline back instead of adding a
     * second timer.
     */
    private void startKillTimer() {
        handler.removeCallbacks(killRunnable);
        handler.postDelayed(killRunnable, 5000);
    }

    /**
     * Central state report. A true bleConnected marks success: retries stop, the saved connect
     * target is cleared so later drops are reported instead of retried, bit 4 is set and the idle
     * ping starts. A false value stops both timers and empties every outgoing queue, including
     * PacketManager's. Listeners are called over a copy of the list, so removing a failing one
     * does not disturb the loop.
     */
    private void notifyConnectionChanged(boolean bleConnected, boolean passkeyVerified, boolean securityEnabled, boolean pumpSelected, boolean protocolReady, BluetoothDevice device, boolean hasEnv, boolean pumpConnected) {
        if (bleConnected) {
            retryCount = 0;
            lastMode = 0;
            deviceAddress = "";
            connectionMode |= 4;
            startPingTimer();
        } else {
            cancelPingTimer();
            cancelKillTimer();
            pendingChunks.clear();
            pendingMessages.clear();
            commandTransport.clearQueue();
        }

        if (connectionCallbacks != null) {
            for (ConnectionCallback cb : new ArrayList<>(connectionCallbacks)) {
                try {
                    cb.onConnectionChanged(bleConnected, passkeyVerified, securityEnabled, pumpSelected, protocolReady, device, hasEnv, pumpConnected);
                } catch (Exception e) {
                    connectionCallbacks.remove(cb);
                }
            }
        }

    }

    /**
     * Walks the list from the end, so removing a throwing callback by index does not skip the next
     * one. Packets not decoded from bytes are never forwarded.
     */
    private void notifyMessageReceived(TaggedCodec packet) {
        if (packet != null && packet.isFromBytes() && connectionCallbacks != null) {
            int size = connectionCallbacks.size();
            for (int i = size - 1; i >= 0; --i) {
                ConnectionCallback cb = connectionCallbacks.get(i);
                try {
                    cb.onResponse(packet);
                } catch (Exception e) {
                    connectionCallbacks.remove(i);
                }
            }
        }
    }

    /**
     * Writes the head of pendingMessages over BLE without removing it; the head stays until its
     * reply arrives. A head already marked as decoded from bytes is not sent. The command is
     * framed by getEncryptionPacket from its tag and encoded body, then passed through
     * getSecurityEncryptionPacket when encryption is on.
     */
    private void sendPendingCommand() {
        synchronized ("SEND_KEY") {
            if (pendingMessages == null || pendingMessages.size() <= 0) {
                return;
            }
            TaggedCodec pending = pendingMessages.get(0);
            if (pending == null || pending.isFromBytes()) {
                return;
            }
            byte[] data = BleCommendUtil.getInstance().getEncryptionPacket(context, pending.getTag(), pending.encode(), null);
            if (encrypted) {
                data = BleCommendUtil.getInstance().getSecurityEncryptionPacket(context, data);
            }
            // Writes go out in chunks of at most 20 bytes
            if (pendingChunks != null && pendingChunks.size() > 0) {
                byte[] remainder;
                for (; data.length > 20; data = remainder) {
                    byte[] chunk = new byte[20];
                    System.arraycopy(data, 0, chunk, 0, 20);
                    remainder = new byte[data.length - 20];
                    System.arraycopy(data, 20, remainder, 0, data.length - 20);
                    pendingChunks.add(chunk);
                }
                pendingChunks.add(data);
            } else if (data.length > 20) {
                byte[] firstChunk = new byte[20];
                System.arraycopy(data, 0, firstChunk, 0, 20);
                byte[] remainder = new byte[data.length - 20];
                System.arraycopy(data, 20, remainder, 0, data.length - 20);
                gattClient.enqueueWrite(gattClient.getWriteCharacteristic(), firstChunk);
                startPingTimer();
                byte[] rest;
                for (; remainder.length > 20; remainder = rest) {
                    byte[] chunk = new byte[20];
                    System.arraycopy(remainder, 0, chunk, 0, 20);
                    rest = new byte[remainder.length - 20];
                    System.arraycopy(remainder, 20, rest, 0, remainder.length - 20);
                    pendingChunks.add(chunk);
                }
                pendingChunks.add(remainder);
            } else {
                gattClient.enqueueWrite(gattClient.getWriteCharacteristic(), data);
                startPingTimer();
            }
        }
    }

    /**
     * Reverse order lets a throwing listener be removed by index without skipping another.
     */
    private void notifyPairingComplete() {
        if (pairingListeners != null) {
            int size = pairingListeners.size();
            for (int i = size - 1; i >= 0; --i) {
                PairingListener l = pairingListeners.get(i);
                try {
                    l.onPairingComplete();
                } catch (Exception e) {
                    pairingListeners.remove(i);
                }
            }
        }
    }

    private void notifyPairingStarted() {
        if (pairingListeners != null) {
            int size = pairingListeners.size();
            for (int i = size - 1; i >= 0; --i) {
                PairingListener l = pairingListeners.get(i);
                try {
                    l.onPairingStarted();
                } catch (Exception e) {
                    pairingListeners.remove(i);
                }
            }
        }
    }

    /**
     * Maps a pump alarm code to a string resource and shows it in a dialog on the handler thread.
     * Returns true for codes 1, 2, 3, 5 and 9, which callers answer by dropping the link. Codes 4,
     * 6, 7, 8, 11, 253, 254 and 255 only show a message, and any other code shows nothing.
     */
    private boolean handleErrorCode(int code) {
        String message;
        boolean shouldReset = false;
        if (code == 11) {
            message = context.getString(R.string.str_904);
        } else {
            switch (code) {
                case 1:
                    message = context.getString(R.string.str_140);
                    shouldReset = true;
                    break;
                case 2:
                    message = context.getString(R.string.str_141);
                    shouldReset = true;
                    break;
                case 3:
                    message = context.getString(R.string.str_142);
                    shouldReset = true;
                    break;
                case 4:
                    message = context.getString(R.string.str_143);
                    break;
                case 5:
                    message = context.getString(R.string.str_144);
                    shouldReset = true;
                    break;
                case 6:
                    message = context.getString(R.string.str_145);
                    break;
                case 7:
                case 255:
                    message = context.getString(R.string.str_226);
                    break;
                case 8:
                case 254:
                    message = context.getString(R.string.str_227);
                    break;
                case 9:
                    message = context.getString(R.string.str_285);
                    shouldReset = true;
                    break;
                case 253: {
                    // Report the enabled time slot whose end time lies closest to now
                    long delta = Long.MAX_VALUE;
                    NumberFormat decimalFormat = new DecimalFormat("00");
                    long currentTimeMillis = System.currentTimeMillis();
                    int startHour = 0;
                    int startMinute = 0;
                    int endHour = 0;
                    int endMinute = 0;
                    // Calendar field 11 is HOUR_OF_DAY, 12 is MINUTE and 5 is DAY_OF_MONTH. Each
                    // of the four slots is enabled by one bit of lastField4 (1, 2, 4, 8) and takes
                    // its start time from the first two of its four fields and its end time from
                    // the last two.
                    if ((StatusPacket.lastField4 & 1) == 1) {
                        Calendar cal = Calendar.getInstance();
                        // An end hour later than the current hour is moved to the previous day, so
                        // each end falls today or earlier. Example at 10:30: an end of 14:00
                        // becomes yesterday 14:00, 20.5 h away, while an end of 09:00 stays today,
                        // 1.5 h away, so the 09:00 slot is chosen.
                        if (cal.get(11) < StatusPacket.lastField7) {
                            cal.add(5, -1);
                        }
                        cal.set(11, StatusPacket.lastField7);
                        cal.set(12, StatusPacket.lastField8);
                        long smallDelta = Math.abs(currentTimeMillis - cal.getTimeInMillis());
                        if (delta > smallDelta) {
                            delta = smallDelta;
                            startHour = StatusPacket.lastField5;
                            startMinute = StatusPacket.lastField6;
                            endHour = StatusPacket.lastField7;
                            endMinute = StatusPacket.lastField8;
                        }
                    }
                    if ((StatusPacket.lastField4 & 2) == 2) {
                        Calendar cal = Calendar.getInstance();
                        if (cal.get(11) < StatusPacket.lastField11) {
                            cal.add(5, -1);
                        }
                        cal.set(11, StatusPacket.lastField11);
                        cal.set(12, StatusPacket.lastField12);
                        long smallDelta = Math.abs(currentTimeMillis - cal.getTimeInMillis());
                        if (delta > smallDelta) {
                            delta = smallDelta;
                            startHour = StatusPacket.lastField9;
                            startMinute = StatusPacket.lastField10;
                            endHour = StatusPacket.lastField11;
                            endMinute = StatusPacket.lastField12;
                        }
                    }
                    if ((StatusPacket.lastField4 & 4) == 4) {
                        Calendar cal = Calendar.getInstance();
                        if (cal.get(11) < StatusPacket.lastField15) {
                            cal.add(5, -1);
                        }
                        cal.set(11, StatusPacket.lastField15);
                        cal.set(12, StatusPacket.lastField16);
                        long smallDelta = Math.abs(currentTimeMillis - cal.getTimeInMillis());
                        if (delta > smallDelta) {
                            delta = smallDelta;
                            startHour = StatusPacket.lastField13;
                            startMinute = StatusPacket.lastField14;
                            endHour = StatusPacket.lastField15;
                            endMinute = StatusPacket.lastField16;
                        }
                    }
                    if ((StatusPacket.lastField4 & 8) == 8) {
                        Calendar cal = Calendar.getInstance();
                        if (cal.get(11) < StatusPacket.lastField19) {
                            cal.add(5, -1);
                        }
                        cal.set(11, StatusPacket.lastField19);
                        cal.set(12, StatusPacket.lastField20);
                        if (delta > Math.abs(currentTimeMillis - cal.getTimeInMillis())) {
                            startHour = StatusPacket.lastField17;
                            startMinute = StatusPacket.lastField18;
                            endHour = StatusPacket.lastField19;
                            endMinute = StatusPacket.lastField20;
                        }
                    }
                    // With no slot bit set, all four values stay 0 and each is shown as "00".
                    message = context.getString(R.string.str_284, decimalFormat.format(startHour), decimalFormat.format(startMinute),
                            decimalFormat.format(endHour), decimalFormat.format(endMinute));
                    break;
                }
                default:
                    message = null;
                    break;
            }
        }
        // A null or empty message shows no dialog; the return value does not depend on it.
        if (message != null && !message.equals("")) {
            String text = message;
            handler.post(() -> showAlertMessage(text));
        }
        return shouldReset;
    }

    /**
     * A callback already in the list is not added twice.
     */
    public void addConnectionCallback(ConnectionCallback callback) {
        if (connectionCallbacks == null) {
            connectionCallbacks = new ArrayList<>();
        }

        if (!connectionCallbacks.contains(callback)) {
            connectionCallbacks.add(callback);
        }

    }

    /**
     * Only a newly added callback triggers a request. It sends the fully qualified
     * packet.StatusPacket through sendCommand; this is not the imported StatusPacket that
     * handleErrorCode reads.
     */
    public void addCallbackAndRequestInfo(ConnectionCallback callback) {
        if (connectionCallbacks == null) {
            connectionCallbacks = new ArrayList<>();
        }

        if (!connectionCallbacks.contains(callback)) {
            connectionCallbacks.add(callback);
            logger.logError(TAG, "SEND : DANAR_PACKET__OPCODE_REVIEW__INITIAL_SCREEN_INFORMATION ");
            sendCommand(new packet.StatusPacket());
        } else {
            logger.logError(TAG, "NOT SEND");
        }

    }

    public void addPairingListener(PairingListener listener) {
        if (pairingListeners == null) {
            pairingListeners = new ArrayList<>();
        }

        if (!pairingListeners.contains(listener)) {
            pairingListeners.add(listener);
        }

    }

    /**
     * Closes the GATT only when bit 1 is set; classic connections are untouched, and with mode 0
     * the method does nothing.
     */
    public void disconnectDevice() {
        if ((connectionMode & 1) == 1) {
            gattClient.close();
        }

    }

    /**
     * Public connect entry point. useBond is read later by the 14-byte case-0 reply to decide
     * whether the bond key comes from that reply.
     */
    public boolean connectBonded(int connectType, String address, boolean useBond) {
        bondedRequest = useBond;
        return startConnection(connectType, address);
    }

    /**
     * Disconnects whichever transport the mode bits name, then resets state and queues the spoken
     * disconnect message; with mode 0 only the reset and the speech happen.
     */
    public void disconnectAndReset() {
        if ((connectionMode & 1) == 1) {
            gattClient.disconnect();
        } else if ((connectionMode & 2) == 2) {
            rfcommClient.disconnect();
        }

        resetState();
        SpeechPlayer.getInstance(context).speakQueued(context.getString(R.string.easy_voice_disconnect), 1);
    }

    public int getConnectionMode() {
        return connectionMode;
    }

    /**
     * True once bit 4 of connectionMode is set, which notifyConnectionChanged and the classic
     * connect callback do; connectTimeout does nothing while it holds.
     */
    public boolean isAborting() {
        return (connectionMode & 4) == 4;
    }

    public boolean isSynced() {
        return synced;
    }

    /**
     * Models 7 to 10; isProtocolV2 covers the subset 9 and 10.
     */
    public boolean isExtendedProtocol() {
        return protocolVersion == 7 || protocolVersion == 8 || protocolVersion == 9 || protocolVersion == 10;
    }

    public boolean isProtocolV2() {
        return protocolVersion == 9 || protocolVersion == 10;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public boolean isExtraFlagSet() {
        return extraFlag;
    }

    /**
     * Writes opcode 209 directly, bypassing pendingMessages and chunking; the reply is handled as
     * case -47.
     */
    public void requestPumpInfo() {
        byte[] data = BleCommendUtil.getInstance().getEncryptionPacket(context, 209, null, null);
        gattClient.enqueueWrite(gattClient.getWriteCharacteristic(), data);
    }

    public void removeConnectionCallback(ConnectionCallback callback) {
        if (connectionCallbacks != null) {
            connectionCallbacks.remove(callback);
        }

    }

    /**
     * Unbonds only when BleGattManager reports the address as bonded.
     */
    public void forgetDevice(String address) {
        if (gattClient.isBondedDevice(address)) {
            gattClient.unbondDevice(address);
        }

    }

    public void removePairingListener(PairingListener listener) {
        if (pairingListeners != null) {
            pairingListeners.remove(listener);
        }

    }

    /**
     * Called after every write, so the ping fires only after 105 s without one;
     * startShortPingTimer replaces it with a 1 s delay.
     */
    void startPingTimer() {
        handler.removeCallbacks(pingRunnable);
        handler.postDelayed(pingRunnable, 105000);
    }

    void startShortPingTimer() {
        handler.removeCallbacks(pingRunnable);
        handler.postDelayed(pingRunnable, 1000);
    }

    /**
     * Every change of the flag is forwarded to BleCommendUtil.setSecurityVersion, keeping the two
     * in step.
     */
    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
        BleCommendUtil.getInstance().setSecurityVersion(this.encrypted);
    }

    /**
     * Sends as a request, so the first queued command arms the 5 s kill timer.
     */
    public void sendCommand(TaggedCodec packet) {
        queueCommand(packet, true);
    }

    /**
     * In BLE mode the packet is appended and sent at once only when it is the only one waiting;
     * later ones go out as replies pop the head, and a false isRequest cancels the kill timer
     * instead of arming it. In classic mode PacketManager must accept the packet first, and only
     * then is it tracked for reply matching, while PacketManager sends from its own queue. With
     * neither mode bit set the packet is dropped.
     */
    public void queueCommand(TaggedCodec packet, boolean isRequest) {
        if ((connectionMode & 1) == 1) {
            if (pendingMessages == null) {
                pendingMessages = new ArrayList<>();
            }

            pendingMessages.add(packet);
            if (pendingMessages.size() == 1) {
                if (isRequest) {
                    startKillTimer();
                } else {
                    cancelKillTimer();
                }
                sendPendingCommand();
            }
        } else if ((connectionMode & 2) == 2
                && commandTransport.addToQueue(packet)) {
            pendingMessages.add(packet);
            if (pendingMessages.size() == 1) {
                if (isRequest) {
                    startKillTimer();
                } else {
                    cancelKillTimer();
                }
            }
            startPingTimer();
        }
    }

    /**
     * Writes opcode 1 carrying the result byte, plus three fixed trailing bytes for extended
     * models. On an extended model, result 1 also deletes both stored pairing keys. keyReady is
     * cleared and unanswered commands are discarded; a later case-1 reply decides keyReady again.
     */
    public void sendPairingResult(int result) {
        byte[] payload;
        if (isExtendedProtocol()) {
            if (result == 1) {
                PrefsHelper.getInstance(context).remove("PREF_KEY_PAIRING_KEY");
                PrefsHelper.getInstance(context).remove("PREF_KEY_RANDOM_PAIRING_KEY");
            }

            payload = new byte[]{(byte) result, 10, 29, 3};
        } else {
            payload = new byte[]{(byte) result};
        }

        keyReady = false;
        pendingMessages.clear();
        byte[] packet = BleCommendUtil.getInstance().getEncryptionPacket(context, 1, payload, null);
        gattClient.enqueueWrite(gattClient.getWriteCharacteristic(), packet);
    }
}
