/*
 * Supplies a getCoroutineSuspended that always throws UnsupportedOperationException.
 */
package coroutines;

abstract class CoroutinesBase {

    public static Object getCoroutineSuspended() {
        throw new UnsupportedOperationException();
    }
}
