package com.mirovel.mobile.sdk.android.library.internal;

public final class ReflectiveProvider implements u30fd {

    @Override
    public final Object ˊ() {
        try {
            try {
                // InvocationTargetException and similar reflective wrappers are replaced by their
                // cause, so callers see the constructor's own exception.
                return Class.forName("com.mirovel.mobile.sdk.android.library.internal.\u14bd").getDeclaredConstructor().newInstance();
            } catch (final Throwable e) {
                // reflective failures are unwrapped to their underlying cause
                throw e.getCause();
            }
        } catch (final Throwable thrown) {
            // Rethrows checked throwables unchanged, even though ˊ() declares none.
            throw sneakyThrow(thrown);
        }
    }

    private final u1466 module;

    private ReflectiveProvider(final u1466 module) {
        assert module != null;
        this.module = module;
    }

    public static ReflectiveProvider create(final u1466 module) {
        return new ReflectiveProvider(module);
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // The cast is unchecked and erased at runtime, so the original throwable propagates as is.
        throw (T) thrown;
    }
}
