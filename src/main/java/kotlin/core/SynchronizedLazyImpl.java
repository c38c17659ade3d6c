package kotlin.core;

import function.Initializer;
import internal.Checks;
import internal.ConstructorMarker;

import java.io.Serializable;

final class SynchronizedLazyImpl<T> implements LazyValue<T>, Serializable {
    private Initializer<? extends T> initializer;
    private volatile Object value;
    private final Object lock;

    public SynchronizedLazyImpl(Initializer<? extends T> initializer, Object lock) {
        Checks.checkNotNullParameter(initializer, "initializer");
        this.initializer = initializer;
        this.value = UninitializedValue.INSTANCE;
        // A null lock means the instance synchronizes on itself.
        this.lock = lock == null ? this : lock;
    }

    public SynchronizedLazyImpl(Initializer initializer, Object lock, int mask, ConstructorMarker marker) {
        // When bit 2 of mask is set, the lock argument is ignored and treated as null.
        this(initializer, (mask & 2) != 0 ? null : lock);
    }

    public boolean isInitialized() {
        return value != UninitializedValue.INSTANCE;
    }

    @Override
    public T getValue() {
        // The volatile read lets every call after initialization skip the lock.
        Object _v1 = value;
        T tmp;
        if (_v1 != UninitializedValue.INSTANCE) {
            tmp = (T) _v1;
        } else {
            synchronized (lock) {
                // The value is read again under the lock, because another thread may have finished
                // initializing while this one waited.
                Object _v2 = value;
                if (_v2 != UninitializedValue.INSTANCE) {
                    tmp = (T) _v2;
                } else {
                    Initializer<? extends T> initializer = this.initializer;
                    Checks.checkNotNull(initializer);
                    _v2 = initializer.create();
                    tmp = (T) _v2;
                    this.value = _v2;
                    // The initializer is dropped only after a value is stored. If create throws,
                    // the value stays uninitialized and the next call runs the initializer again.
                    this.initializer = null;
                }
            }
        }
        return tmp;
    }

    @Override
    public String toString() {
        return isInitialized() ? String.valueOf(getValue()) : "Lazy value not initialized yet.";
    }
}
