package kotlin.core;

import kotlin.Lazy;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

class LazyKt  {
    /**
     * Creates a lazy value that is computed once by the initializer,
     * synchronized on the lazy instance itself.
     */
    public static  <T> Lazy<T> lazy(Function0<? extends T> initializer) {
        Intrinsics.checkNotNullParameter(initializer, "initializer");
        // Mask bit 2 marks the lock as defaulted, so the lazy synchronizes on itself.
        return new SynchronizedLazyImpl<>(initializer, null, 2, null);
    }
}
