/*
 * Wraps a native library, loaded once when the class initializes, whose static functions take the
 * pump model, pairing keys and security version and turn byte arrays into packets. Every instance
 * method forwards straight to one native function. Any state those setters establish therefore
 * lives in the native code and is shared across the process rather than held per instance.
 */
package com.lormenix.danar.util;

import android.content.Context;
import android.util.Log;

public class BleCommendUtil {

    private static BleCommendUtil instance = null;
    private final String tag = getClass().getSimpleName();


    static {
        // Runs once at class initialization; if the library cannot be loaded, the class fails to
        // initialize and none of the native methods below can be reached.
        System.loadLibrary("BleCommendUtil");
    }

    private static native void setPumpModelJni(byte pumpModel);
    private static native boolean isPumpModelDanaIJni();
    private static native boolean isPumpModelDanaIEasyJni();
    private static native byte[] getSecurityDescriptionPacketJni(Object context, byte[] inputData);
    private static native byte[] getSecurityEncryptionPacketJni(Object context, byte[] inputData);
    private static native byte[] getDescriptionPacketJni(Object context, byte[] inputData);
    private static native byte[] getEncryptionPacketJni(Object context, int opcode, byte[] inputData, String pairingKey);
    private static native void setPairingKeysJni(byte[] pairingKey, byte[]randomPairingKey, byte pairingKeyLength);
    private static native void setSecurityVersionJni(boolean bsSecurityVersion);


    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static BleCommendUtil getInstance(){
        if(instance == null){
            instance = new BleCommendUtil();
        }
        return  instance;
    }


    void setPumpModel(byte pumpModel){
        setPumpModelJni(pumpModel);
    }

    public boolean isPumpModelDanaI(){
        return isPumpModelDanaIJni();
    }


    public boolean isPumpModelDanaIEasy(){
        return isPumpModelDanaIEasyJni();
    }

    byte[] getSecurityDescriptionPacket(Context context, byte[] inputData){
        return getSecurityDescriptionPacketJni(context,inputData);
    }

    byte[] getSecurityEncryptionPacket(Context context, byte[] inputData){
        return getSecurityEncryptionPacketJni(context,inputData);
    }

    byte[] getDescriptionPacket(Context context, byte[] inputData){
        return getDescriptionPacketJni(context,inputData);
    }

    /**
     * Logs the opcode, then hands it with the data and pairing key to native code, which returns
     * the packet bytes.
     */
    byte[] getEncryptionPacket(Context context, int opcode, byte[] inputData, String pairingKey){
        Log.d(tag,"opcode = "+opcode);
        return getEncryptionPacketJni(context,opcode,inputData,pairingKey);
    }

    /**
     * The key length travels separately from both arrays; the native side receives all three as
     * given.
     */
    public void setPairingKeys(byte[] pairingKey, byte[]randomPairingKey, byte pairingKeyLength){
        setPairingKeysJni(pairingKey,randomPairingKey,pairingKeyLength);
    }

    public void setSecurityVersion(boolean bsSecurityVersion){
        setSecurityVersionJni(bsSecurityVersion);
    }


}
