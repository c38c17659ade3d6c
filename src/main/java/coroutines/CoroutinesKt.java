/*
 * Static helpers: intercepted delegates to InterceptedContinuation, while getCoroutineSuspended
 * forwards to the base version, which always throws.
 */
package coroutines;

import kotlin.coroutines.Continuation;

public final class CoroutinesKt extends CoroutinesBase {

    public static Continuation intercepted(Continuation continuation) {

        return InterceptedContinuation.intercepted(continuation);
    }

    public static Object getCoroutineSuspended() {
        return CoroutinesBase.getCoroutineSuspended();
    }
}
