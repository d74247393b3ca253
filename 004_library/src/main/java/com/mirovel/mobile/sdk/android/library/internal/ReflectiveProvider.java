package com.mirovel.mobile.sdk.android.library.internal;

import dagger.internal.Factory;

public final class ReflectiveProvider implements Factory {

    @Override
    public final Object get() {
        try {
            try {
                // InvocationTargetException and similar reflective wrappers are replaced by their
                // cause, so callers see the constructor's own exception.
                return Class.forName("com.mirovel.mobile.sdk.android.library.internal.interceptor.DebugModeInterceptor").getDeclaredConstructor().newInstance();
            } catch (final Throwable e) {
                // reflective failures are unwrapped to their underlying cause
                throw e.getCause();
            }
        } catch (final Throwable thrown) {
            // Rethrows checked throwables unchanged, even though ˊ() declares none.
            throw sneakyThrow(thrown);
        }
    }

    private final AppComponent module;

    private ReflectiveProvider(final AppComponent module) {
        assert module != null;
        this.module = module;
    }

    public static ReflectiveProvider create(final AppComponent module) {
        return new ReflectiveProvider(module);
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // The cast is unchecked and erased at runtime, so the original throwable propagates as is.
        throw (T) thrown;
    }
}
