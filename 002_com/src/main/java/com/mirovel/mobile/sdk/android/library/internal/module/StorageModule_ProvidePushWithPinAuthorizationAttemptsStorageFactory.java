/*
 * Builds the push-with-PIN AuthorizationAttemptsStorage by calling
 * StorageModule.providePushWithPinAuthorizationAttemptsStorage with a SharedPreferencesStorage and
 * the client config taken from two providers. The constructor or create() fixes those inputs.
 * Every get() re-reads both providers and delegates, refusing a null result, and holds no instance
 * of its own.
 */
package com.mirovel.mobile.sdk.android.library.internal.module;

import com.mirovel.mobile.sdk.android.library.internal.security.storage.refreshtoken.AuthorizationAttemptsStorage;
import com.mirovel.mobile.sdk.android.library.internal.utils.SharedPreferencesStorage;
import com.mirovel.mobile.sdk.android.library.model.MirovelClientConfigModel;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class StorageModule_ProvidePushWithPinAuthorizationAttemptsStorageFactory
        implements Factory<AuthorizationAttemptsStorage> {
    private final StorageModule module;
    private final Provider<SharedPreferencesStorage> attemptsStorageProvider;
    private final Provider<MirovelClientConfigModel> configModelProvider;

    public StorageModule_ProvidePushWithPinAuthorizationAttemptsStorageFactory(
            StorageModule module,
            Provider<SharedPreferencesStorage> attemptsStorageProvider,
            Provider<MirovelClientConfigModel> configModelProvider) {
        // Assertions are off by default, so a null module or provider usually passes here and
        // fails later inside get().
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
                module.providePushWithPinAuthorizationAttemptsStorage(
                        attemptsStorageProvider.get(), configModelProvider.get());
        // A null from this non-@Nullable module method is turned into an immediate
        // NullPointerException.
        if (provided == null) {
            throw new NullPointerException(
                    "Cannot return null from a non-@Nullable @Provides method");
        }
        return provided;
    }

    /**
     * Static alternative to the public constructor; it returns the concrete factory typed as
     * Factory<AuthorizationAttemptsStorage>.
     */
    public static Factory<AuthorizationAttemptsStorage> create(
            StorageModule module,
            Provider<SharedPreferencesStorage> attemptsStorageProvider,
            Provider<MirovelClientConfigModel> configModelProvider) {
        return new StorageModule_ProvidePushWithPinAuthorizationAttemptsStorageFactory(
                module, attemptsStorageProvider, configModelProvider);
    }
}
