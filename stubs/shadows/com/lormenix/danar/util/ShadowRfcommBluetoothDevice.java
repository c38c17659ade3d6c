package com.lormenix.danar.util;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.function.Consumer;

/**
 * The host's part of the classic (RFCOMM) link, which Robolectric, the app's host, lacks: a shadow of BluetoothDevice,
 * registered in robolectric.properties, that keeps all of ShadowBluetoothDevice and adds the hidden
 * createRfcommSocket(int) that BluetoothService calls through reflection. Each call makes a new socket, as the parent
 * shadow makes one for createRfcommSocketToServiceRecord; a device stand-in gets it through the interceptor and
 * serves its streams (ShadowBluetoothSocket's input feeder and output sink).
 */
@Implements(BluetoothDevice.class)
public class ShadowRfcommBluetoothDevice extends ShadowBluetoothDevice {
    private Consumer<BluetoothSocket> rfcommInterceptor;

    /** Hands each socket that the app creates for this device to the device's stand-in. */
    public void setRfcommInterceptor(Consumer<BluetoothSocket> interceptor) {
        rfcommInterceptor = interceptor;
    }

    @Implementation
    protected BluetoothSocket createRfcommSocket(int channel) {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        if (rfcommInterceptor != null) {
            rfcommInterceptor.accept(socket);
        }
        return socket;
    }
}
