/*
 * Supplies PushAuthorizationController instances to Dagger by feeding six provider results into
 * ControllerModule.providePushAuthorizationController. One of those inputs is the
 * AuthorizationController provider, so every get also resolves that controller first. Each get
 * call invokes the module afresh, with no caching in this class, and a null result raises a
 * NullPointerException.
 */
package com.mirovel.mobile.sdk.android.library.internal.module;

import com.mirovel.mobile.sdk.android.library.internal.controller.AuthorizationController;
import com.mirovel.mobile.sdk.android.library.internal.controller.PushAuthorizationController;
import com.mirovel.mobile.sdk.android.library.internal.security.PushMessageCryptor;
import com.mirovel.mobile.sdk.android.library.internal.security.storage.refreshtoken.AuthorizationAttemptsStorage;
import com.mirovel.mobile.sdk.android.library.internal.service.PushAuthorizationService;
import com.mirovel.mobile.sdk.android.library.model.MirovelClientConfigModel;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ControllerModule_ProvidePushAuthorizationControllerFactory implements Factory<PushAuthorizationController> {
    private final ControllerModule module;

    private final Provider<AuthorizationAttemptsStorage> pinAttemptsStorageProvider;

    private final Provider<AuthorizationAttemptsStorage> fingerprintAttemptsStorageProvider;

    private final Provider<MirovelClientConfigModel> configModelProvider;

    /**
     * The value from this provider is passed straight through. Whether the push controller shares
     * the AuthorizationController used elsewhere depends entirely on this provider, since nothing
     * here keeps one.
     */
    private final Provider<AuthorizationController> authorizationControllerProvider;

    private final Provider<PushMessageCryptor> pushMessageCryptorProvider;

    private final Provider<PushAuthorizationService> pushAuthorizationServiceProvider;

    /**
     * Null checks use assert, so they run only with assertions enabled. With assertions off, a
     * missing provider shows up later as a NullPointerException inside get.
     */
    public ControllerModule_ProvidePushAuthorizationControllerFactory(
            final ControllerModule module,
            final Provider<AuthorizationAttemptsStorage> pinAttemptsStorageProvider,
            final Provider<AuthorizationAttemptsStorage> fingerprintAttemptsStorageProvider,
            final Provider<MirovelClientConfigModel> configModelProvider,
            final Provider<AuthorizationController> authorizationControllerProvider,
            final Provider<PushMessageCryptor> pushMessageCryptorProvider,
            final Provider<PushAuthorizationService> pushAuthorizationServiceProvider) {
        assert module != null;
        this.module = module;
        assert pinAttemptsStorageProvider != null;
        this.pinAttemptsStorageProvider = pinAttemptsStorageProvider;
        assert fingerprintAttemptsStorageProvider != null;
        this.fingerprintAttemptsStorageProvider = fingerprintAttemptsStorageProvider;
        assert configModelProvider != null;
        this.configModelProvider = configModelProvider;
        assert authorizationControllerProvider != null;
        this.authorizationControllerProvider = authorizationControllerProvider;
        assert pushMessageCryptorProvider != null;
        this.pushMessageCryptorProvider = pushMessageCryptorProvider;
        assert pushAuthorizationServiceProvider != null;
        this.pushAuthorizationServiceProvider = pushAuthorizationServiceProvider;
    }

    @Override
    public PushAuthorizationController get() {
        // Arguments are resolved left to right: pin storage, fingerprint storage, config,
        // authorization controller, cryptor, then service. A failure in any of them stops the
        // rest, and nothing is built.
        final PushAuthorizationController provided = module
                .providePushAuthorizationController(pinAttemptsStorageProvider.get(), fingerprintAttemptsStorageProvider.get(),
                        configModelProvider.get(),
                        authorizationControllerProvider.get(), pushMessageCryptorProvider.get(), pushAuthorizationServiceProvider.get());
        // Guards the non-@Nullable contract of the module method so that dependents never receive
        // null.
        if (provided == null) {
            throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
        }
        return provided;
    }

    /**
     * Takes the same inputs in the same order as the constructor and returns them as the Factory
     * interface.
     */
    public static Factory<PushAuthorizationController> create(
            final ControllerModule module,
            final Provider<AuthorizationAttemptsStorage> pinAttemptsStorageProvider,
            final Provider<AuthorizationAttemptsStorage> fingerprintAttemptsStorageProvider,
            final Provider<MirovelClientConfigModel> configModelProvider,
            final Provider<AuthorizationController> authorizationControllerProvider,
            final Provider<PushMessageCryptor> pushMessageCryptorProvider,
            final Provider<PushAuthorizationService> pushAuthorizationServiceProvider) {
        return new ControllerModule_ProvidePushAuthorizationControllerFactory(module,
                pinAttemptsStorageProvider,
                fingerprintAttemptsStorageProvider,
                configModelProvider,
                authorizationControllerProvider,
                pushMessageCryptorProvider,
                pushAuthorizationServiceProvider);
    }
}
