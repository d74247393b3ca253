/*
 * Hands out the PIN-attempts AuthorizationAttemptsStorage by calling
 * StorageModule.providePinAuthorizationAttemptsStorage with values pulled from two providers.
 * Construction, directly or via create(), stores the module and providers. Each get() asks the
 * providers again and forwards their results, so nothing is cached at this level.
 */
package com.mirovel.mobile.sdk.android.library.internal.module;

import com.mirovel.mobile.sdk.android.library.internal.security.storage.refreshtoken.AuthorizationAttemptsStorage;
import com.mirovel.mobile.sdk.android.library.internal.utils.SharedPreferencesStorage;
import com.mirovel.mobile.sdk.android.library.model.MirovelClientConfigModel;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class StorageModule_ProvidePinAuthorizationAttemptsStorageFactory
        implements Factory<AuthorizationAttemptsStorage> {
    private final StorageModule module;
    /**
     * Must yield the store registered under the PIN-attempts qualifier; that choice is made where
     * this factory is wired, not checked here.
     */
    private final Provider<SharedPreferencesStorage> attemptsStorageProvider;
    private final Provider<MirovelClientConfigModel> configModelProvider;

    public StorageModule_ProvidePinAuthorizationAttemptsStorageFactory(
            StorageModule module,
            Provider<SharedPreferencesStorage> attemptsStorageProvider,
            Provider<MirovelClientConfigModel> configModelProvider) {
        // These run only when assertions are enabled, so null arguments are normally not caught at
        // construction.
        assert module != null;
        this.module = module;
        assert attemptsStorageProvider != null;
        this.attemptsStorageProvider = attemptsStorageProvider;
        assert configModelProvider != null;
        this.configModelProvider = configModelProvider;
    }

    @Override
    public AuthorizationAttemptsStorage get() {
        AuthorizationAttemptsStorage provided =
                module.providePinAuthorizationAttemptsStorage(
                        attemptsStorageProvider.get(), configModelProvider.get());
        // The module method carries no @Nullable, so a null from it becomes a NullPointerException
        // here.
        if (provided == null) {
            throw new NullPointerException(
                    "Cannot return null from a non-@Nullable @Provides method");
        }
        return provided;
    }

    public static Factory<AuthorizationAttemptsStorage> create(
            StorageModule module,
            Provider<SharedPreferencesStorage> attemptsStorageProvider,
            Provider<MirovelClientConfigModel> configModelProvider) {
        return new StorageModule_ProvidePinAuthorizationAttemptsStorageFactory(
                module, attemptsStorageProvider, configModelProvider);
    }
}
