package com.mirovel.mobile.sdk.android.library.internal;

import dagger.internal.Factory;
import javax.inject.Provider;

/**
 * Provides the token service.
 */
public final class TokenServiceFactory implements Factory {
    private final ServiceModule module;
    private final Provider verifierProvider;
    private final Provider registrarProvider;
    private final Provider sessionProvider;
    private final Provider apiProvider;
    private final Provider credentialsProvider;

    /**
     * The asserts only run when assertions are enabled. Without them a null provider surfaces at
     * get().
     */
    private TokenServiceFactory(final ServiceModule module, final Provider verifierProvider, final Provider registrarProvider, final Provider sessionProvider, final Provider apiProvider, final Provider credentialsProvider) {
        assert module != null;
        this.module = module;
        assert verifierProvider != null;
        this.verifierProvider = verifierProvider;
        assert registrarProvider != null;
        this.registrarProvider = registrarProvider;
        assert sessionProvider != null;
        this.sessionProvider = sessionProvider;
        assert apiProvider != null;
        this.apiProvider = apiProvider;
        assert credentialsProvider != null;
        this.credentialsProvider = credentialsProvider;
    }

    /**
     * The module is stored but never read. Provider order must match the constructor's.
     */
    public static TokenServiceFactory ˊ(final ServiceModule module, final Provider verifierProvider, final Provider registrarProvider, final Provider sessionProvider, final Provider apiProvider, final Provider credentialsProvider) {
        return new TokenServiceFactory(module, verifierProvider, registrarProvider, sessionProvider, apiProvider, credentialsProvider);
    }

    @Override
    public final Object get() {
        // Each cast throws ClassCastException if a provider is wired to the wrong type. The order
        // matches TokenService's constructor.
        final JwksVerifier verifier = (JwksVerifier) verifierProvider.get();
        final ClientRegistrar registrar = (ClientRegistrar) registrarProvider.get();
        final SecureSession session = (SecureSession) sessionProvider.get();
        final OAuthService api = (OAuthService) apiProvider.get();
        final CredentialsManager credentials = (CredentialsManager) credentialsProvider.get();
        // Every get() builds a new service from fresh provider calls. A single shared instance
        // relies on how this factory is scoped.
        return new TokenService(verifier, registrar, session, api, credentials);
    }
}
