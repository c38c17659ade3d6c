package coroutines;

public final class CoroutinesKt extends CoroutinesBase {

    public static m2.a_2 intercepted(m2.a_2 continuation) {

        return InterceptedContinuation.intercepted(continuation);
    }

    /**
     * Delegates to CoroutinesBase, whose version always throws UnsupportedOperationException.
     */
    public static Object getCoroutineSuspended() {
        return CoroutinesBase.getCoroutineSuspended();
    }
}
