package kotlin.core;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.DefaultConstructorMarker;

import java.io.Serializable;

/**
 * A result is held as the plain value on success or as a {@link Failure} instance.
 */
public final class Result<T> implements Serializable {

    public static final Companion Companion = new Companion(null);

    /**
     * Nothing is wrapped: a success value comes back as is. Callers can tell a failure apart only
     * by instanceof Failure.
     */
    public static <T> Object of(Object value) {
        return value;
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * The DefaultConstructorMarker parameter only separates this public constructor from the private
         * one.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    /**
     * Holds the exception of a failed result.
     */
    public static final class Failure implements Serializable {
        public final Throwable exception;

        public Failure(Throwable exception) {
            Intrinsics.checkNotNullParameter(exception, "exception");
            this.exception = exception;
        }

        @Override
        public boolean equals(Object o) {
            // Two failures are equal when their exceptions match. A non-Failure is never equal to
            // a Failure.
            if (o instanceof Failure) return Intrinsics.areEqual(this.exception, ((Failure) o).exception);
            return false;
        }

        @Override
        public int hashCode() {
            return exception.hashCode();
        }

        @Override
        public String toString() {
            return "Failure(" + this.exception + ')';
        }
    }
}
