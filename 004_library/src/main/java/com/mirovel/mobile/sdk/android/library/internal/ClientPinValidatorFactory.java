package com.mirovel.mobile.sdk.android.library.internal;

import dagger.internal.Factory;

/**
 * Provides the PIN validator.
 */
public final class ClientPinValidatorFactory implements Factory {
    private final ModelModule module;

    private ClientPinValidatorFactory(final ModelModule module) {
        assert module != null;
        this.module = module;
    }

    public static ClientPinValidatorFactory ˊ(final ModelModule module) {
        return new ClientPinValidatorFactory(module);
    }

    /**
     * Returns a new validator on each call; the module is kept but not consulted.
     */
    @Override
    public final Object get() {
        return new ClientPinValidator();
    }
}
