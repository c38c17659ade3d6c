/*
 * Process-wide holder of one classic Bluetooth serial connection. connect resolves a device by
 * address and starts a SocketThread, which connects an RFCOMM socket, opens its streams and reads.
 * Incoming bytes are split into packets framed by a 0x7e 0x7e start and a 0x2e 0x2e end, and each
 * packet goes to the ConnectionListener. The state moves from 1 (socket created) to 2 (connected)
 * to 3 (streams open). Any failure or cancel sets 0, which ends the loop, reports disconnection
 * and closes the socket.
 */
package com.lormenix.danar.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import app.theme.FileLogger;
import util.Logger;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;

public class BluetoothService {
	/**
	 * Also the lock object: the SocketThread constructor and run synchronize on this constant, and
	 * run holds it for the thread's whole life, so creating another SocketThread waits until the
	 * previous one has exited.
	 */
	private static final String LOG_TAG = "i";

	private static BluetoothService instance = null;

	private Context context;
	private Logger logger = null;
	private ConnectionListener listener = null;

	private BluetoothManager bluetoothManager = null;
	private BluetoothAdapter bluetoothAdapter = null;
	private BluetoothDevice connectedDevice = null;

	private String deviceAddress = null;
	private String deviceName = null;

	private SocketThread connectThread = null;

	private BluetoothService(Context context) {
		this.context = context;
		this.logger = Logger.getInstance(context);

		initialize();
	}

	private BluetoothService(Context context, ConnectionListener listener) {
		this(context);
		setListener(listener);
	}

	public static BluetoothService getInstance(Context context, ConnectionListener listener) {

		// Only the first call's context is kept; later calls just replace the listener.
		if (instance == null) {
			instance = new BluetoothService(context, listener);
		} else {
			instance.setListener(listener);
		}
		return instance;
	}

	/**
	 * Returns false, leaving bluetoothAdapter null, when the system has no BluetoothManager or
	 * adapter; connect calls it again in that case.
	 */
	private boolean initialize() {

		logger.logDebug(LOG_TAG, "Initializing service.");

		if (bluetoothManager == null) {
			bluetoothManager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
			if (bluetoothManager == null) {
				logger.logError(LOG_TAG, "Unable to initialize BluetoothManager.");
				return false;
			}
		}

		bluetoothAdapter = bluetoothManager.getAdapter();
		if (bluetoothAdapter == null) {
			// Device does not support Bluetooth
			logger.logError(LOG_TAG, "Unable to obtain a BluetoothAdapter.");
			return false;
		}

		return true;
	}

	/**
	 * Disconnects the current instance, if any, and creates a new one.
	 */
	public static BluetoothService recreate(Context context, ConnectionListener listener) {

		if (instance != null) {
			instance.disconnect();
			instance = null;
		}
		instance = new BluetoothService(context, listener);

		return instance;
	}

	private void setListener(ConnectionListener listener) {
		this.listener = listener;
	}

	/**
	 * Returns true once the thread is started, not once connected; the listener reports the
	 * outcome later.
	 */
	public boolean connect(final String address) {

		if (bluetoothAdapter == null) {
			if (!initialize()) {
				return false;
			}
		}

		if (address == null) {
			logger.logInfo(LOG_TAG, "unspecified address.");
			return false;
		}

		BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
		if (device == null) {
			logger.logInfo(LOG_TAG, "Device not found.  Unable to connect.");
			return false;
		}

		logger.logDebug(LOG_TAG, "Trying to create a new connection.");
		connectedDevice = device;
		deviceAddress = address;
		deviceName = device.getName();

		try {
			connectThread = new SocketThread(device);
			connectThread.start();
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	public void disconnect() {

		logger.logInfo(LOG_TAG, "BluetoothAdapter disconnect");

		if (bluetoothAdapter == null) {
			return;
		}

		if (connectThread != null) {
			// cancel closes the socket, which makes a blocked connect or read in run fail, so the
			// loop ends.
			connectThread.cancel();
		}
	}

	public BluetoothDevice getConnectedDevice() {
		return connectedDevice;
	}

	private class SocketThread extends Thread {

		private BluetoothSocket socket;
		private InputStream inputStream;
		private OutputStream outputStream;
		/**
		 * 0 stopped, 1 socket created, 2 connected, 3 streams open; cancel writes it from another
		 * thread.
		 */
		private int state;
		private BluetoothDevice device;

		SocketThread(BluetoothDevice device) throws Exception {
			synchronized (LOG_TAG) {
				this.device = device;

				try {
					Method m = device
							.getClass()
							.getMethod("createRfcommSocket", new Class[]{int.class});

					// Uses the reflective createRfcommSocket(int) with 1 instead of a lookup by
					// service UUID.
					socket = (BluetoothSocket)m.invoke(device, 1);

					state = 1;

				} catch (Exception e) {
					logger.logError(LOG_TAG, "create() failed");

					state = 0;

					if (listener != null) {
						listener.onConnectionStateChanged(false, device);
					}
					throw new Exception();
				}
			}
		}

		public void cancel() {

			// Set first so run's loop stops at its next check; if close throws, the fields below
			// keep their values.
			state = 0;

			try {
				if (socket != null) {
					socket.close();
				}

				socket = null;
				inputStream = null;
				outputStream = null;
				connectThread = null;

			} catch (Exception e) {
				logger.logError(LOG_TAG, "close() of connect socket failed");
			}

		}

		public void write(byte[] buffer) {

			try {

				// outputStream is null until run reaches state 3; the resulting exception is only
				// logged, so early writes are dropped.
				outputStream.write(buffer);

				logger.logInfo(LOG_TAG, "[S] ::: " + BleGattManager
						.bytesToHex(buffer, buffer.length));

				FileLogger.getInstance()
						.verbose("BTLog", "[S] : "
								+ BleGattManager.bytesToHex(buffer, buffer.length));

			} catch (Exception e) {
				logger.logError(LOG_TAG, "Exception during write");
			}
		}

		@Override
		public void run() {

			synchronized (LOG_TAG) {

				try {

					byte[] buffer = new byte[1024];
					byte[] rawbuf = new byte[1024];
					int rawbufLen = 0;
					int length = 0;

					while (true) {

						if (state == 0) {
							break;
						}

						if (state == 1) {

							try {

								socket.connect();

								state = 2;

								continue;

							} catch (Exception e) {
							}

							state = 0;

						}

						if (state == 2) {

							// Connected is reported before the streams are opened, so an immediate
							// write can still find outputStream null.
							if (listener != null) {
								listener.onConnectionStateChanged(true, device);
							}

							try {

								inputStream = socket.getInputStream();
								outputStream = socket.getOutputStream();

								state = 3;

								continue;

							} catch (Exception e) {

								logger.logError(LOG_TAG, "temp sockets not created");
							}

							state = 0;

						}

						if (state == 3) {

							try {

								// inputStream will block in read() and return value > 0 until some data is available.
								// When an I/O error occurs, this stream will throw an IOException.
								length = inputStream.read(rawbuf);

								if (length == 0) {
									continue;
								}

								// make room by dropping the oldest unparsed bytes
								if (length > 0 && rawbufLen + length > buffer.length) {
									// Example: 1000 buffered bytes plus 100 new ones exceed 1024
									// by 76, so the oldest 76 are dropped and 924 remain before
									// the append.
									int drop = rawbufLen + length - buffer.length;
									System.arraycopy(buffer, drop, buffer, 0, rawbufLen - drop);
									rawbufLen = rawbufLen - drop;
								}

								// copy new received data
								System.arraycopy(rawbuf, 0, buffer, rawbufLen, length);
								rawbufLen += length;

								// buffering the received data
								boolean foundPacket = true;

								while (foundPacket) {

									int idx = 0;
									int start = 0;
									int end = 0;
									foundPacket = false;

									if (rawbufLen < 6) {
										break;
									}

									// find start flag: two consecutive 0x7e bytes
									boolean foundStart = false;
									for (idx = 0; idx < rawbufLen - 1; idx++) {
										if (buffer[idx] == 0x7e && buffer[idx + 1] == 0x7e) {
											foundStart = true;

											if (idx > 0) {
												// drop the bytes before the start flag
												System.arraycopy(buffer, idx, buffer, 0, rawbufLen - idx);
												rawbufLen = rawbufLen - idx;
												idx = 0;
											}

											break;
										}
									}
									// With no start flag, idx ends at rawbufLen - 1 and nothing is
									// discarded; the bytes wait for more data or for overflow
									// dropping.
									start = idx;

									// find end flag: two consecutive 0x2e bytes, accepted once
									// the length byte at index 2 fits before them.
									// Further trailing 0x2e bytes belong to the packet.
									boolean foundEnd = false;
									if (foundStart) {
										for (idx = start + 2; idx < rawbufLen - 1; idx++) {
											if (buffer[idx] == 0x2e && buffer[idx + 1] == 0x2e) {
												// buffer[2] is read unsigned; with a value of 3 an
												// end pair at index 7 or later is accepted, so an
												// earlier 0x2e 0x2e inside the body is skipped.
												if ((buffer[2] & 0xff) <= idx - 4) {
													foundEnd = true;
													break;
												}
											}
										}
										end = idx;

										// Example: an end pair at 7 and 8 followed by 0x2e at 9
										// gives end 8, so the packet spans indices 0 to 9.
										for (int i = idx + 2; i < rawbufLen; i++) {
											if (buffer[i] != 0x2e) {
												break;
											}
											end = i - 1;
										}
									}

									if (!foundEnd) {
										foundPacket = false;
										break;
									}

									// copy the packet from the buffer start up to and including the end flag
									byte[] datapacket = new byte[end + 2];
									// end + 2 bytes: with end 7 the packet is the 9 bytes at
									// indices 0 to 8.
									System.arraycopy(buffer, 0, datapacket, 0,
											end + 2);

									try {
										logger.logInfo(LOG_TAG, "[R] ::: " + BleGattManager.bytesToHex(datapacket, datapacket.length));

										if (listener != null) {
											// Runs on this thread with a new array per packet; an
											// exception from the listener is logged and parsing
											// continues.
											listener.onDataReceived(datapacket);
										}

									} catch (Exception e) {
										logger.logError(LOG_TAG, "read exception");
									}

									// remove the packet from the buffer
									System.arraycopy(buffer, end + 2, buffer, 0, rawbufLen - (end + 2));
									rawbufLen = rawbufLen - (end + 2);
									// Parsing repeats while at least 6 bytes remain, so all
									// packets from one read are delivered.
									if (rawbufLen < 6) {
										foundPacket = false;
									} else {
										foundPacket = true;
										foundStart = false;
										foundEnd = false;
									}

								}

							} catch (Exception e) {

								logger.logError(LOG_TAG, "disconnected");
								state = 0;
							}

							continue;
						}
					}

				} catch (Exception e) {
				}

				// Reached on every exit, so disconnected is reported even if the socket never
				// connected; clearing connectThread below turns write into a no-op.
				if (listener != null) {
					listener.onConnectionStateChanged(false, device);
				}

				try {
					if (socket != null) {
						socket.close();
					}

					socket = null;
					inputStream = null;
					outputStream = null;
					connectThread = null;

				} catch (Exception e) {
					logger.logError(LOG_TAG, "close() of connect socket failed");
				}

			}

		}
	}

	/**
	 * Callbacks come from the socket thread, except the disconnected report from a failed
	 * SocketThread constructor, which runs on connect's caller.
	 */
	public interface ConnectionListener {

		void onConnectionStateChanged(boolean connected, BluetoothDevice device);

		void onDataReceived(byte[] data);
	}

	public void write(byte[] data) {

		if (connectThread != null) {
			// Does nothing when no thread exists; otherwise errors are only logged.
			connectThread.write(data);
		}
	}
}
