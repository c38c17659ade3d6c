/*
 * Offers a null-safe string equality check and a one-call way to close the soft keyboard from a
 * view.
 */
package util;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Small helpers for comparing keys and Bluetooth addresses and for closing the soft keyboard.
 */
public class AddressUtils {

    /**
     * True when both strings are null or both are equal.
     */
    public static boolean isEqual(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The view's window token picks the window to act on; flag 0 asks for no special hiding
        // behavior.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
