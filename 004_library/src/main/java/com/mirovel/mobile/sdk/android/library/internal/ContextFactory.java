package com.mirovel.mobile.sdk.android.library.internal;

import dagger.internal.Factory;

/**
 * Provides the app context.
 */
public final class ContextFactory implements Factory {
    private final ClientConfigContext module;

    private ContextFactory(final ClientConfigContext module) {
        assert module != null;
        this.module = module;
    }

    public static ContextFactory ˊ(final ClientConfigContext module) {
        return new ContextFactory(module);
    }

    @Override
    public final Object get() {
        // Runs on every get(). The component wraps this factory in a ScopedProvider, so it runs
        // once per component.
        return module.getContext();
    }
}
