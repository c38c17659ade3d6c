package kotlin.core;

import kotlin.jvm.internal.Intrinsics;

public final class ResultKt  {
    public static final Object createFailure(Throwable exception) {
        Intrinsics.checkNotNullParameter(exception, "exception");
        return new Result.Failure(exception);
    }

    /**
     * Throws the held exception if the result is a failure.
     */
    public static final void throwOnFailure(Object $receiver) {
        // Any other value, including null, passes through with no effect.
        if ($receiver instanceof Result.Failure)
            throw sneakyThrow(((Result.Failure) $receiver).exception);
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable, even a checked one, propagates
        // unchanged. The return type only lets callers write "throw".
        throw (T) thrown;
    }
}
