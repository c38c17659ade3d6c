/*
 * A lazy value that runs its initializer once under a lock, using double-checked locking. The
 * volatile value is read without the lock first, and read again inside synchronized. The
 * UNINITIALIZED_VALUE sentinel separates "not computed yet" from a computed null. LazyKt builds it
 * with mask 2, so the instance locks on itself.
 */
package kotlin.core;

import kotlin.Lazy;
import kotlin.UNINITIALIZED_VALUE;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.DefaultConstructorMarker;

import java.io.Serializable;

final class SynchronizedLazyImpl<T> implements Lazy<T>, Serializable {
    private Function0<? extends T> initializer;
    private volatile Object value;
    private final Object lock;

    public SynchronizedLazyImpl(Function0<? extends T> initializer, Object lock) {
        Intrinsics.checkNotNullParameter(initializer, "initializer");
        this.initializer = initializer;
        this.value = UNINITIALIZED_VALUE.INSTANCE;
        // With no lock given, the instance synchronizes on itself.
        this.lock = lock == null ? this : lock;
    }

    public SynchronizedLazyImpl(Function0 initializer, Object lock, int mask, DefaultConstructorMarker marker) {
        // Bit 2 in mask marks the lock argument as omitted, so null is passed in and the lock
        // becomes this.
        this(initializer, (mask & 2) != 0 ? null : lock);
    }

    public boolean isInitialized() {
        return value != UNINITIALIZED_VALUE.INSTANCE;
    }

    @Override
    public T getValue() {
        Object _v1 = value;
        T tmp;
        // This fast path takes no lock once a value has been stored.
        if (_v1 != UNINITIALIZED_VALUE.INSTANCE) {
            tmp = (T) _v1;
        } else {
            synchronized (lock) {
                Object _v2 = value;
                // A second check is needed because another thread may have stored the value while
                // this one waited for the lock.
                if (_v2 != UNINITIALIZED_VALUE.INSTANCE) {
                    tmp = (T) _v2;
                } else {
                    Function0<? extends T> initializer = this.initializer;
                    Intrinsics.checkNotNull(initializer);
                    _v2 = initializer.invoke();
                    tmp = (T) _v2;
                    this.value = _v2;
                    // The initializer is dropped only after a value is stored. If invoke throws,
                    // the value stays uninitialized and the next call runs the initializer again.
                    this.initializer = null;
                }
            }
        }
        return tmp;
    }

    @Override
    public String toString() {
        // An uninitialized value is reported without running the initializer.
        return isInitialized() ? String.valueOf(getValue()) : "Lazy value not initialized yet.";
    }
}
