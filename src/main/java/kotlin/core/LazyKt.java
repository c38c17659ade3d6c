package kotlin.core;

import function.Initializer;
import internal.Checks;

class LazyKt  {
    /**
     * Creates a lazy value that is computed once by the initializer,
     * synchronized on the lazy instance itself.
     */
    public static  <T> LazyValue<T> lazy(Initializer<? extends T> initializer) {
        Checks.checkNotNullParameter(initializer, "initializer");
        // Mask bit 2 marks the lock as defaulted, so the lazy synchronizes on itself.
        return new SynchronizedLazyImpl<>(initializer, null, 2, null);
    }
}
