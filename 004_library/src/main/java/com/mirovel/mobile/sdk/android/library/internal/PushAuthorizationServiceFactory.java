package com.mirovel.mobile.sdk.android.library.internal;

import com.mirovel.mobile.sdk.android.library.internal.retrofit.AuthenticationClient;
import com.mirovel.mobile.sdk.android.library.internal.service.PushAuthorizationService;
import dagger.internal.Factory;
import javax.inject.Provider;

/**
 * Provides the push transaction service.
 */
public final class PushAuthorizationServiceFactory implements Factory {
    private final ServiceModule module;
    private final Provider apiProvider;
    private final Provider credentialsProvider;

    /**
     * The asserts only run when assertions are enabled. Without them a null provider shows up
     * later, as a NullPointerException in get().
     */
    private PushAuthorizationServiceFactory(final ServiceModule module, final Provider apiProvider, final Provider credentialsProvider) {
        assert module != null;
        this.module = module;
        assert apiProvider != null;
        this.apiProvider = apiProvider;
        assert credentialsProvider != null;
        this.credentialsProvider = credentialsProvider;
    }

    /**
     * This is the only way to build a factory. The module is stored, but get() never reads it.
     */
    public static PushAuthorizationServiceFactory ˊ(final ServiceModule module, final Provider apiProvider, final Provider credentialsProvider) {
        return new PushAuthorizationServiceFactory(module, apiProvider, credentialsProvider);
    }

    @Override
    public final Object get() {
        // Each get() asks both providers again and builds a new service, so any sharing depends on
        // how the providers are scoped.
        final AuthenticationClient api = (AuthenticationClient) apiProvider.get();
        final CredentialsManager credentials = (CredentialsManager) credentialsProvider.get();
        return new PushAuthorizationService(api, credentials);
    }
}
