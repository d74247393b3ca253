/*
 * Dagger factory that creates a new DebugModeInterceptor by reflection on every get, runs the
 * members injector on it and returns it. Any failure is rethrown unchecked after unwrapping the
 * reflective wrapper.
 */
package com.mirovel.mobile.sdk.android.library.internal;

import dagger.MembersInjector;
import dagger.internal.Factory;

public final class ReflectiveProvider implements Factory {

    @Override
    public final Object get() {
        try {
            final Object interceptor;
            try {
                // Constructor failures arrive wrapped in InvocationTargetException; a failure with
                // no cause makes getCause null, which raises NullPointerException.
                interceptor = Class.forName("com.mirovel.mobile.sdk.android.library.internal.interceptor.DebugModeInterceptor").getDeclaredConstructor().newInstance();
            } catch (final Throwable e) {
                // reflective failures are unwrapped to their underlying cause
                throw e.getCause();
            }
            // The injector is not checked at construction, so a null one fails here after the
            // instance is built.
            membersInjector.injectMembers(interceptor);
            return interceptor;
        } catch (final Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    private final AppComponent module;
    private final MembersInjector membersInjector;

    private ReflectiveProvider(final AppComponent module, final MembersInjector membersInjector) {
        assert module != null;
        this.module = module;
        this.membersInjector = membersInjector;
    }

    public static ReflectiveProvider create(final AppComponent module, final MembersInjector membersInjector) {
        return new ReflectiveProvider(module, membersInjector);
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}
