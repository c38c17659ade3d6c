package kotlin.core;

import internal.Checks;

class ExceptionsKt  {

    /**
     * Adds the given exception to the suppressed exceptions of the receiver,
     * unless both are the same instance.
     */
    public static void addSuppressed(Throwable $receiver, Throwable exception) {
        Checks.checkNotNullParameter($receiver, "<this>");
        Checks.checkNotNullParameter(exception, "exception");

        // Throwable.addSuppressed throws IllegalArgumentException for self-suppression, so the
        // same instance is never added.
        if ($receiver != exception) {
            platform.Platform.INSTANCE.addSuppressed($receiver, exception);
        }
    }
}
