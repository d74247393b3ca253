/*
 * Produces the push-with-fingerprint AuthorizationAttemptsStorage by forwarding to
 * StorageModule.providePushWithFingerprintAuthorizationAttemptsStorage. The constructor or
 * create() binds one module and two providers. Each get() reads fresh values from both providers,
 * calls the module, and rejects a null result. No instance is kept here.
 */
package com.mirovel.mobile.sdk.android.library.internal.module;

import com.mirovel.mobile.sdk.android.library.internal.security.storage.refreshtoken.AuthorizationAttemptsStorage;
import com.mirovel.mobile.sdk.android.library.internal.utils.SharedPreferencesStorage;
import com.mirovel.mobile.sdk.android.library.model.MirovelClientConfigModel;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class StorageModule_ProvidePushWithFingerprintAuthorizationAttemptsStorageFactory
        implements Factory<AuthorizationAttemptsStorage> {
    private final StorageModule module;
    /**
     * The wiring decides which qualified storage this provider returns; the type alone does not
     * tell the four attempt stores apart.
     */
    private final Provider<SharedPreferencesStorage> attemptsStorageProvider;
    private final Provider<MirovelClientConfigModel> configModelProvider;

    public StorageModule_ProvidePushWithFingerprintAuthorizationAttemptsStorageFactory(
            StorageModule module,
            Provider<SharedPreferencesStorage> attemptsStorageProvider,
            Provider<MirovelClientConfigModel> configModelProvider) {
        // Assertions are disabled unless the JVM enables them, so on a default run these lines
        // only assign the fields.
        assert module != null;
        this.module = module;
        assert attemptsStorageProvider != null;
        this.attemptsStorageProvider = attemptsStorageProvider;
        assert configModelProvider != null;
        this.configModelProvider = configModelProvider;
    }

    @Override
    public AuthorizationAttemptsStorage get() {
        // Both providers are queried on every call, storage first and then config, before the
        // module method runs.
        AuthorizationAttemptsStorage provided =
                module.providePushWithFingerprintAuthorizationAttemptsStorage(
                        attemptsStorageProvider.get(), configModelProvider.get());
        // Because the module method is not @Nullable, a null result fails fast instead of being
        // injected.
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
        return new StorageModule_ProvidePushWithFingerprintAuthorizationAttemptsStorageFactory(
                module, attemptsStorageProvider, configModelProvider);
    }
}
