package com.mirovel.mobile.sdk.android.library.internal;

import com.mirovel.mobile.sdk.android.library.internal.service.PushAuthorizationService;
import com.mirovel.mobile.sdk.android.library.model.MirovelClientConfigModel;
import dagger.internal.Factory;
import javax.inject.Provider;

/**
 * Provides the push authentication controller.
 */
public final class AuthenticationRequestHandlerFactory implements Factory {
    private final ControllerModule module;
    private final Provider configProvider;
    private final Provider pushCryptorProvider;
    private final Provider storageProvider;
    private final Provider pushServiceProvider;
    private final Provider pinTokensProvider;
    private final Provider fingerprintTokensProvider;
    private final Provider profilesProvider;
    private final Provider sessionProvider;
    private final Provider tokenServiceProvider;
    private final Provider credentialsProvider;

    /**
     * Nulls are rejected only when assertions are enabled; otherwise a null provider fails with
     * NullPointerException in get().
     */
    private AuthenticationRequestHandlerFactory(final ControllerModule module, final Provider configProvider, final Provider pushCryptorProvider, final Provider storageProvider, final Provider pushServiceProvider, final Provider pinTokensProvider, final Provider fingerprintTokensProvider, final Provider profilesProvider, final Provider sessionProvider, final Provider tokenServiceProvider, final Provider credentialsProvider) {
        assert module != null;
        this.module = module;
        assert configProvider != null;
        this.configProvider = configProvider;
        assert pushCryptorProvider != null;
        this.pushCryptorProvider = pushCryptorProvider;
        assert storageProvider != null;
        this.storageProvider = storageProvider;
        assert pushServiceProvider != null;
        this.pushServiceProvider = pushServiceProvider;
        assert pinTokensProvider != null;
        this.pinTokensProvider = pinTokensProvider;
        assert fingerprintTokensProvider != null;
        this.fingerprintTokensProvider = fingerprintTokensProvider;
        assert profilesProvider != null;
        this.profilesProvider = profilesProvider;
        assert sessionProvider != null;
        this.sessionProvider = sessionProvider;
        assert tokenServiceProvider != null;
        this.tokenServiceProvider = tokenServiceProvider;
        assert credentialsProvider != null;
        this.credentialsProvider = credentialsProvider;
    }

    public static AuthenticationRequestHandlerFactory ˊ(final ControllerModule module, final Provider configProvider, final Provider pushCryptorProvider, final Provider storageProvider, final Provider pushServiceProvider, final Provider pinTokensProvider, final Provider fingerprintTokensProvider, final Provider profilesProvider, final Provider sessionProvider, final Provider tokenServiceProvider, final Provider credentialsProvider) {
        return new AuthenticationRequestHandlerFactory(module, configProvider, pushCryptorProvider, storageProvider, pushServiceProvider, pinTokensProvider, fingerprintTokensProvider, profilesProvider, sessionProvider, tokenServiceProvider, credentialsProvider);
    }

    /**
     * Each call builds a new handler with fresh values from every provider.
     */
    @Override
    public final Object get() {
        final MirovelClientConfigModel config = (MirovelClientConfigModel) configProvider.get();
        // The push cryptor is passed on uncast, so no type check happens here.
        final Object pushCryptor = pushCryptorProvider.get();
        final ProfileStorageFactory storage = (ProfileStorageFactory) storageProvider.get();
        final PushAuthorizationService pushService = (PushAuthorizationService) pushServiceProvider.get();
        final SecureTokenStore pinTokens = (SecureTokenStore) pinTokensProvider.get();
        final FingerprintTokenStorage fingerprintTokens = (FingerprintTokenStorage) fingerprintTokensProvider.get();
        final UserProfileRepository profiles = (UserProfileRepository) profilesProvider.get();
        final SecureSession session = (SecureSession) sessionProvider.get();
        final TokenService tokenService = (TokenService) tokenServiceProvider.get();
        final CredentialsManager credentials = (CredentialsManager) credentialsProvider.get();
        // The argument order follows the AuthenticationRequestHandler constructor: the push
        // service comes before storage, the reverse of the provider order.
        return new AuthenticationRequestHandler(config, pushService, storage, pushCryptor, pinTokens, fingerprintTokens, profiles, session, tokenService, credentials);
    }
}
