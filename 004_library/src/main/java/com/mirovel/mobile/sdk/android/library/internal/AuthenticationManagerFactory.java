package com.mirovel.mobile.sdk.android.library.internal;

import com.mirovel.mobile.sdk.android.library.model.MirovelClientConfigModel;
import dagger.internal.Factory;
import javax.inject.Provider;

/**
 * Provides the authentication controller.
 */
public final class AuthenticationManagerFactory implements Factory {
    private final ControllerModule module;
    private final Provider pinTokensProvider;
    private final Provider fingerprintTokensProvider;
    private final Provider sessionProvider;
    private final Provider tokenServiceProvider;
    private final Provider configProvider;
    private final Provider pinValidatorProvider;
    private final Provider registrarProvider;
    private final Provider credentialsProvider;
    private final Provider currentProfileProvider;
    private final Provider storageProvider;
    private final Provider profilesProvider;

    private AuthenticationManagerFactory(final ControllerModule module, final Provider pinTokensProvider, final Provider fingerprintTokensProvider, final Provider sessionProvider, final Provider tokenServiceProvider, final Provider configProvider, final Provider pinValidatorProvider, final Provider registrarProvider, final Provider credentialsProvider, final Provider currentProfileProvider, final Provider storageProvider, final Provider profilesProvider) {
        assert module != null;
        this.module = module;
        assert pinTokensProvider != null;
        this.pinTokensProvider = pinTokensProvider;
        assert fingerprintTokensProvider != null;
        this.fingerprintTokensProvider = fingerprintTokensProvider;
        assert sessionProvider != null;
        this.sessionProvider = sessionProvider;
        assert tokenServiceProvider != null;
        this.tokenServiceProvider = tokenServiceProvider;
        assert configProvider != null;
        this.configProvider = configProvider;
        assert pinValidatorProvider != null;
        this.pinValidatorProvider = pinValidatorProvider;
        assert registrarProvider != null;
        this.registrarProvider = registrarProvider;
        assert credentialsProvider != null;
        this.credentialsProvider = credentialsProvider;
        assert currentProfileProvider != null;
        this.currentProfileProvider = currentProfileProvider;
        assert storageProvider != null;
        this.storageProvider = storageProvider;
        assert profilesProvider != null;
        this.profilesProvider = profilesProvider;
    }

    /**
     * The only way to build this factory, as the constructor is private.
     */
    public static AuthenticationManagerFactory ˊ(final ControllerModule module, final Provider pinTokensProvider, final Provider fingerprintTokensProvider, final Provider sessionProvider, final Provider tokenServiceProvider, final Provider configProvider, final Provider pinValidatorProvider, final Provider registrarProvider, final Provider credentialsProvider, final Provider currentProfileProvider, final Provider storageProvider, final Provider profilesProvider) {
        return new AuthenticationManagerFactory(module, pinTokensProvider, fingerprintTokensProvider, sessionProvider, tokenServiceProvider, configProvider, pinValidatorProvider, registrarProvider, credentialsProvider, currentProfileProvider, storageProvider, profilesProvider);
    }

    /**
     * Each call builds a new AuthenticationManager with fresh values from every provider. The
     * module field is not used here.
     */
    @Override
    public final Object get() {
        // Each cast throws ClassCastException if a provider yields an object of another type.
        final SecureTokenStore pinTokens = (SecureTokenStore) pinTokensProvider.get();
        final FingerprintTokenStorage fingerprintTokens = (FingerprintTokenStorage) fingerprintTokensProvider.get();
        final SecureSession session = (SecureSession) sessionProvider.get();
        final TokenService tokenService = (TokenService) tokenServiceProvider.get();
        final MirovelClientConfigModel config = (MirovelClientConfigModel) configProvider.get();
        final ClientPinValidator pinValidator = (ClientPinValidator) pinValidatorProvider.get();
        final ClientRegistrar registrar = (ClientRegistrar) registrarProvider.get();
        final CredentialsManager credentials = (CredentialsManager) credentialsProvider.get();
        final UserProfileStore currentProfile = (UserProfileStore) currentProfileProvider.get();
        final ProfileStorageFactory storage = (ProfileStorageFactory) storageProvider.get();
        final UserProfileRepository profiles = (UserProfileRepository) profilesProvider.get();
        // The argument order follows the AuthenticationManager constructor, not the provider
        // order: session and config come first, and the token stores follow the registrar and
        // token service.
        return new AuthenticationManager(session, config, pinValidator, registrar, tokenService, pinTokens, fingerprintTokens, credentials, currentProfile, storage, profiles);
    }
}
