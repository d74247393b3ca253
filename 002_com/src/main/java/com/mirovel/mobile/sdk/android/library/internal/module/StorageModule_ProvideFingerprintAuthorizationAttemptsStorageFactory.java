/*
 * Supplies the fingerprint-attempts AuthorizationAttemptsStorage by delegating to
 * StorageModule.provideFingerprintAuthorizationAttemptsStorage. The module and two providers are
 * fixed at construction, either directly or through create(). Every get() pulls a storage and the
 * client config from those providers and passes them on. The factory keeps no instance of its own.
 */
package com.mirovel.mobile.sdk.android.library.internal.module;

import com.mirovel.mobile.sdk.android.library.internal.security.storage.refreshtoken.AuthorizationAttemptsStorage;
import com.mirovel.mobile.sdk.android.library.internal.utils.SharedPreferencesStorage;
import com.mirovel.mobile.sdk.android.library.model.MirovelClientConfigModel;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class StorageModule_ProvideFingerprintAuthorizationAttemptsStorageFactory
        implements Factory<AuthorizationAttemptsStorage> {
    private final StorageModule module;
    private final Provider<SharedPreferencesStorage> attemptsStorageProvider;
    private final Provider<MirovelClientConfigModel> configModelProvider;

    public StorageModule_ProvideFingerprintAuthorizationAttemptsStorageFactory(
            StorageModule module,
            Provider<SharedPreferencesStorage> attemptsStorageProvider,
            Provider<MirovelClientConfigModel> configModelProvider) {
        // Assertions are off by default on the JVM, so these checks normally do nothing, and a
        // null provider fails only when get() dereferences it.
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
                module.provideFingerprintAuthorizationAttemptsStorage(
                        attemptsStorageProvider.get(), configModelProvider.get());
        // A @Provides method without @Nullable may not yield null, so a null is rejected here
        // before it reaches an injection site.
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
        return new StorageModule_ProvideFingerprintAuthorizationAttemptsStorageFactory(
                module, attemptsStorageProvider, configModelProvider);
    }
}
