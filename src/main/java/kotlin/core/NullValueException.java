/*
 * A NullPointerException subtype with a no-message constructor and a message constructor.
 */
package kotlin.core;

public class NullValueException extends NullPointerException {
    public NullValueException() {
    }

    public NullValueException(String s) {
        super(s);
    }
}
