/*
 * Supplies AuthorizationController instances to Dagger by calling
 * ControllerModule.provideAuthorizationController with values pulled from ten injected providers.
 * The constructor or the static create method wires in a module plus one provider per dependency.
 * get then resolves every provider in argument order and hands the results to the module. Nothing
 * is cached here, so each get call builds a fresh controller, and any singleton reuse must come
 * from whatever wraps this factory. A null result from the module is turned into a
 * NullPointerException instead of being returned.
 */
package com.mirovel.mobile.sdk.android.library.internal.module;

import com.mirovel.mobile.sdk.android.library.internal.controller.AuthorizationController;
import com.mirovel.mobile.sdk.android.library.internal.model.ClientConfigModel;
import com.mirovel.mobile.sdk.android.library.internal.model.DCRModel;
import com.mirovel.mobile.sdk.android.library.internal.model.OAuthModel;
import com.mirovel.mobile.sdk.android.library.internal.security.storage.refreshtoken.AuthorizationAttemptsStorage;
import com.mirovel.mobile.sdk.android.library.internal.security.storage.refreshtoken.FingerprintRefreshTokenProvider;
import com.mirovel.mobile.sdk.android.library.internal.security.storage.refreshtoken.PinRefreshTokenProvider;
import com.mirovel.mobile.sdk.android.library.internal.service.OAuthCredentialsService;
import com.mirovel.mobile.sdk.android.library.internal.service.OAuthService;
import com.mirovel.mobile.sdk.android.library.model.MirovelClientConfigModel;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ControllerModule_ProvideAuthorizationControllerFactory implements Factory<AuthorizationController> {
    /**
     * The module instance's provide method does the construction; the factory only gathers its
     * inputs.
     */
    private final ControllerModule module;

    /**
     * Two providers share the AuthorizationAttemptsStorage type, so only field and argument
     * position tell them apart: this one must feed the fingerprint storage, and the next one the
     * pin storage.
     */
    private final Provider<AuthorizationAttemptsStorage> fingerprintAttemptsStorageProvider;

    private final Provider<AuthorizationAttemptsStorage> pinAttemptsStorageProvider;

    private final Provider<PinRefreshTokenProvider> pinRefreshTokenProvider;

    private final Provider<FingerprintRefreshTokenProvider> fingerprintRefreshTokenProvider;

    /**
     * The remaining providers follow the parameter order of provideAuthorizationController, not
     * the AuthorizationController constructor, because get passes them straight to the module
     * method.
     */
    private final Provider<OAuthModel> oAuthModelProvider;

    private final Provider<OAuthService> oAuthServiceProvider;

    private final Provider<MirovelClientConfigModel> configModelProvider;

    private final Provider<ClientConfigModel> clientConfigModelProvider;

    private final Provider<DCRModel> dcrModelProvider;

    private final Provider<OAuthCredentialsService> oAuthCredentialsServiceProvider;

    /**
     * Each argument is checked with assert, which runs only when Java assertions are enabled.
     * Otherwise a null provider is stored silently and surfaces as a NullPointerException in get.
     */
    public ControllerModule_ProvideAuthorizationControllerFactory(
            final ControllerModule module,
            final Provider<AuthorizationAttemptsStorage> fingerprintAttemptsStorageProvider,
            final Provider<AuthorizationAttemptsStorage> pinAttemptsStorageProvider,
            final Provider<PinRefreshTokenProvider> pinRefreshTokenProvider,
            final Provider<FingerprintRefreshTokenProvider> fingerprintRefreshTokenProvider,
            final Provider<OAuthModel> oAuthModelProvider,
            final Provider<OAuthService> oAuthServiceProvider,
            final Provider<MirovelClientConfigModel> configModelProvider,
            final Provider<ClientConfigModel> clientConfigModelProvider,
            final Provider<DCRModel> dcrModelProvider,
            final Provider<OAuthCredentialsService> oAuthCredentialsServiceProvider) {
        assert module != null;
        this.module = module;
        assert fingerprintAttemptsStorageProvider != null;
        this.fingerprintAttemptsStorageProvider = fingerprintAttemptsStorageProvider;
        assert pinAttemptsStorageProvider != null;
        this.pinAttemptsStorageProvider = pinAttemptsStorageProvider;
        assert pinRefreshTokenProvider != null;
        this.pinRefreshTokenProvider = pinRefreshTokenProvider;
        assert fingerprintRefreshTokenProvider != null;
        this.fingerprintRefreshTokenProvider = fingerprintRefreshTokenProvider;
        assert oAuthModelProvider != null;
        this.oAuthModelProvider = oAuthModelProvider;
        assert oAuthServiceProvider != null;
        this.oAuthServiceProvider = oAuthServiceProvider;
        assert configModelProvider != null;
        this.configModelProvider = configModelProvider;
        assert clientConfigModelProvider != null;
        this.clientConfigModelProvider = clientConfigModelProvider;
        assert dcrModelProvider != null;
        this.dcrModelProvider = dcrModelProvider;
        assert oAuthCredentialsServiceProvider != null;
        this.oAuthCredentialsServiceProvider = oAuthCredentialsServiceProvider;
    }

    @Override
    public AuthorizationController get() {
        // Java evaluates these get calls left to right, so dependencies resolve in this order. If
        // one provider throws, the later ones are not called and no controller is built.
        final AuthorizationController provided = module
                .provideAuthorizationController(fingerprintAttemptsStorageProvider.get(),
                        pinAttemptsStorageProvider.get(),
                        pinRefreshTokenProvider.get(),
                        fingerprintRefreshTokenProvider.get(),
                        oAuthModelProvider.get(),
                        oAuthServiceProvider.get(),
                        configModelProvider.get(),
                        clientConfigModelProvider.get(),
                        dcrModelProvider.get(),
                        oAuthCredentialsServiceProvider.get());
        // The module method is not annotated @Nullable, so a null here breaks its contract and is
        // reported at once rather than passed on to dependents.
        if (provided == null) {
            throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
        }
        return provided;
    }

    /**
     * A static shorthand for the constructor, with the same argument order. Returning the Factory
     * interface hides the concrete type from callers.
     */
    public static Factory<AuthorizationController> create(
            final ControllerModule module,
            final Provider<AuthorizationAttemptsStorage> fingerprintAttemptsStorageProvider,
            final Provider<AuthorizationAttemptsStorage> pinAttemptsStorageProvider,
            final Provider<PinRefreshTokenProvider> pinRefreshTokenProvider,
            final Provider<FingerprintRefreshTokenProvider> fingerprintRefreshTokenProvider,
            final Provider<OAuthModel> oAuthModelProvider,
            final Provider<OAuthService> oAuthServiceProvider,
            final Provider<MirovelClientConfigModel> configModelProvider,
            final Provider<ClientConfigModel> clientConfigModelProvider,
            final Provider<DCRModel> dcrModelProvider,
            final Provider<OAuthCredentialsService> oAuthCredentialsServiceProvider) {
        return new ControllerModule_ProvideAuthorizationControllerFactory(module,
                fingerprintAttemptsStorageProvider,
                pinAttemptsStorageProvider,
                pinRefreshTokenProvider,
                fingerprintRefreshTokenProvider,
                oAuthModelProvider,
                oAuthServiceProvider,
                configModelProvider,
                clientConfigModelProvider,
                dcrModelProvider,
                oAuthCredentialsServiceProvider);
    }
}
