package com.lormenix.danar.util;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Arrays;

/**
 * Stand-in for the native library libBleCommendUtil, which the tree lacks: a Robolectric shadow of
 * the JNI methods of BleCommendUtil, registered in robolectric.properties. It builds and reads the
 * BLE frames that PumpManager scans for:
 * A5 A5 | length | type | opcode | data | CRC high | CRC low | 5A 5A, where length counts type,
 * opcode and data, and the CRC (CRC-16/XMODEM, as on the classic link) covers the same bytes.
 * Requests get type 0x01 for the handshake opcodes and 0xA1 for commands; the device name that
 * comes with opcode 0 is sent as its data. The pump's cipher is unknown: the session layer passes
 * bytes through unchanged and the keys are not used.
 */
@Implements(BleCommendUtil.class)
public class ShadowBleCommendUtil {
    private static byte pumpModel;

    // Skips System.loadLibrary.
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static void setPumpModelJni(byte model) {
        pumpModel = model;
    }

    // The protocol versions that PumpManager treats as extended, 7 to 10; 10 is the easy model.
    @Implementation
    protected static boolean isPumpModelDanaIJni() {
        return pumpModel >= 7 && pumpModel <= 10;
    }

    @Implementation
    protected static boolean isPumpModelDanaIEasyJni() {
        return pumpModel == 10;
    }

    @Implementation
    protected static byte[] getSecurityDescriptionPacketJni(Object context, byte[] inputData) {
        return inputData;
    }

    @Implementation
    protected static byte[] getSecurityEncryptionPacketJni(Object context, byte[] inputData) {
        return inputData;
    }

    // Returns type, opcode and data, or an empty array when the CRC does not match.
    @Implementation
    protected static byte[] getDescriptionPacketJni(Object context, byte[] inputData) {
        int length = inputData[2] & 0xFF;
        byte[] message = Arrays.copyOfRange(inputData, 3, 3 + length);
        int crc = crc16(message);
        if (inputData[3 + length] != (byte) (crc >> 8) || inputData[4 + length] != (byte) crc) {
            return new byte[0];
        }
        return message;
    }

    @Implementation
    protected static byte[] getEncryptionPacketJni(Object context, int opcode, byte[] inputData, String pairingKey) {
        byte[] data = pairingKey != null ? pairingKey.getBytes() : inputData != null ? inputData : new byte[0];
        boolean handshake = opcode == 0x00 || opcode == 0x01 || opcode == 0xD0 || opcode == 0xD1 || opcode == 0xF3 || opcode == 0xF4;
        byte[] frame = new byte[data.length + 9];
        frame[0] = frame[1] = (byte) 0xA5;
        frame[2] = (byte) (data.length + 2);
        frame[3] = (byte) (handshake ? 0x01 : 0xA1);
        frame[4] = (byte) opcode;
        System.arraycopy(data, 0, frame, 5, data.length);
        int crc = crc16(Arrays.copyOfRange(frame, 3, data.length + 5));
        frame[data.length + 5] = (byte) (crc >> 8);
        frame[data.length + 6] = (byte) crc;
        frame[data.length + 7] = frame[data.length + 8] = 0x5A;
        return frame;
    }

    @Implementation
    protected static void setPairingKeysJni(byte[] pairingKey, byte[] randomPairingKey, byte pairingKeyLength) {
    }

    @Implementation
    protected static void setSecurityVersionJni(boolean bsSecurityVersion) {
    }

    public static int crc16(byte[] data) {
        int crc = 0;
        for (byte b : data) {
            crc ^= (b & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }
}
