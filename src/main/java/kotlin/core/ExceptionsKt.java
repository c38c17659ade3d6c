package kotlin.core;

import kotlin.jvm.internal.Intrinsics;

class ExceptionsKt  {

    /**
     * Adds the given exception to the suppressed exceptions of the receiver,
     * unless both are the same instance.
     */
    public static void addSuppressed(Throwable $receiver, Throwable exception) {
        Intrinsics.checkNotNullParameter($receiver, "<this>");
        Intrinsics.checkNotNullParameter(exception, "exception");

        // Throwable.addSuppressed throws IllegalArgumentException for self-suppression, so the
        // same instance is never added.
        if ($receiver != exception) {
            kotlin.internal.PlatformImplementationsKt.IMPLEMENTATIONS.addSuppressed($receiver, exception);
        }
    }
}
