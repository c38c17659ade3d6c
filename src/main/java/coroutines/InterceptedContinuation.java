package coroutines;

import u2.f_2;

class InterceptedContinuation  {

    // Swaps in the intercepted continuation when the given one provides it.
    public static <T> m2.a_2<T> intercepted(m2.a_2<? super T> continuation) {
        f_2.f(continuation, "<this>");
        // Anything that is not an o2.c_2, or whose f() yields null, is returned unchanged.
        o2.c_2 continuationImpl = continuation instanceof o2.c_2 ? (o2.c_2) continuation : null;
        if (continuationImpl != null ) {
            m2.a_2<Object> intercepted = continuationImpl.f();
            if (intercepted != null) {
                continuation = intercepted;
            }
        }
        return (m2.a_2<T>) continuation;
    }

}
