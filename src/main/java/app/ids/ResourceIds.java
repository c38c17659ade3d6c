/*
 * Holds three integer resource ids as static constants, assigned once in a static initializer.
 */
package app.ids;

// Raw resource ids.
public final class ResourceIds {
    public static final int firstResId;
    public static final int secondResId;
    public static final int thirdResId;

    static {
        firstResId = 2131492897;
        secondResId = 2131493010;
        thirdResId = 2131493036;
    }
}
