/*
 * Builds the SDK's object graph from a MirovelClientComponentBuilder and injects it into a
 * MirovelClient. The constructor creates one provider per dependency and passes earlier providers
 * into later ones, so a provider must be created before any that take it. Nearly all are wrapped
 * in ScopedProvider. It asks its factory only on the first get() and returns that same instance
 * afterwards, so each such dependency is shared across the graph. ˊ(MirovelClient) runs the
 * members injector built last.
 */
package com.mirovel.mobile.sdk.android.library.internal;

import dagger.MembersInjector;
import dagger.internal.ScopedProvider;
import javax.inject.Provider;

import com.mirovel.mobile.sdk.android.library.internal.interceptor.DebugModeInterceptor_MembersInjector;
import com.mirovel.mobile.sdk.android.library.internal.interceptor.InterceptorHelper;
import com.mirovel.mobile.sdk.android.library.internal.interceptor.InterceptorHelper_MembersInjector;

import com.mirovel.mobile.sdk.android.library.MirovelClient;

/**
 * Holds the object graph that is injected into an MirovelClient. Every provider field is assigned
 * once, in the constructor, and never reassigned.
 */
public final class MirovelClientComponentImpl implements ClientComponent {
    /**
     * Scoped and built from the model module; interceptors, the token service and several managers
     * below all take this one provider.
     */
    private Provider sessionProvider;
    private Provider contextProvider;
    private Provider configProvider;
    private Provider profileStorageFactoryProvider;
    private Provider pinKeyStoreProvider;
    private Provider pinTokenStorageProvider;
    private Provider fingerprintKeyStoreProvider;
    private Provider fingerprintTokenStorageProvider;
    private Provider interceptorHelperProvider;
    private Provider debugModeInterceptorProvider;
    private Provider rootDetectionInterceptorProvider;
    private Provider userTokenInterceptorProvider;
    private Provider clientTokenInterceptorProvider;
    private Provider httpClientProvider;
    private Provider clientCredentialsStoreProvider;
    private Provider credentialsManagerProvider;
    private Provider jwksVerifierProvider;
    private Provider clientRegistrarProvider;
    private Provider tokenApiProvider;
    private Provider tokenServiceProvider;
    private Provider pinValidatorProvider;
    private Provider userProfileStoreProvider;
    private Provider profilesStoreProvider;
    private Provider userProfileRepositoryProvider;
    private Provider authenticationManagerProvider;
    private ConfigReflectionFactory cryptoUtilityProvider;
    private Provider pushMessageCryptorProvider;
    private Provider authApiProvider;
    private Provider pushAuthorizationServiceProvider;
    private Provider authenticationRequestHandlerProvider;
    private Provider enrollmentApiProvider;
    private Provider enrollmentServiceProvider;
    private Provider appResourcesProvider;
    private Provider enrollmentManagerProvider;
    private MirovelClientFacadeFactory facadeFactory;
    private com.mirovel.mobile.sdk.android.library.MirovelClient_MembersInjector clientInjector;
    private static boolean assertionsDisabled = !MirovelClientComponentImpl.class.desiredAssertionStatus();

    // Wires the providers of all modules together in dependency order.
    private MirovelClientComponentImpl(MirovelClientComponentBuilder builder) {
        // assertionsDisabled is true when assertions are off, so this check runs only with
        // assertions enabled. Otherwise a null builder fails at the next line's field read with
        // NullPointerException.
        if (!assertionsDisabled && builder == null) {
            throw new AssertionError();
        }
        this.sessionProvider = ScopedProvider.create(SecureSessionFactory.ˊ(builder.modelModule));
        // Both this and the config provider come from the builder's contextModule, which build()
        // requires to be set.
        this.contextProvider = ScopedProvider.create(ContextFactory.ˊ(builder.contextModule));
        this.configProvider = ScopedProvider.create(ClientConfigProvider.create(builder.contextModule));
        // profileStorageFactoryProvider takes both context providers, so the two lines above must
        // stay before it.
        this.profileStorageFactoryProvider = ScopedProvider.create(ProfileStorageFactoryFactory.ˊ(builder.providerModule, this.contextProvider, this.configProvider));
        // The PIN and fingerprint key stores take the same module and inputs but different
        // factories; each token storage below is built from its own key store.
        this.pinKeyStoreProvider = ScopedProvider.create(ModuleFactory.create(builder.secretStoreModule, this.contextProvider, this.profileStorageFactoryProvider));
        this.pinTokenStorageProvider = ScopedProvider.create(EncryptorFactory.create(builder.providerModule, this.pinKeyStoreProvider, this.contextProvider));
        this.fingerprintKeyStoreProvider = ScopedProvider.create(FingerprintSecretKeyStoreFactory.ˊ(builder.secretStoreModule, this.contextProvider, this.profileStorageFactoryProvider));
        this.fingerprintTokenStorageProvider = ScopedProvider.create(FingerprintTokenStorageFactory.ˊ(builder.providerModule, this.fingerprintKeyStoreProvider, this.contextProvider));
        // The debug and root interceptors send the InterceptorHelper's validation request in place
        // of the caller's; the helper reads the client's credentials.
        this.clientCredentialsStoreProvider = ScopedProvider.create(ClientCredentialsStoreFactory.ˊ(builder.storageModule, this.contextProvider));
        this.credentialsManagerProvider = ScopedProvider.create(CredentialsManagerFactory.ˊ(builder.providerModule, this.clientCredentialsStoreProvider));
        final MembersInjector<InterceptorHelper> helperInjector = InterceptorHelper_MembersInjector.create(this.credentialsManagerProvider);
        // Scoped, so a single InterceptorHelper is created, gets its credentials manager injected,
        // and is then shared by the debug and root interceptors.
        this.interceptorHelperProvider = ScopedProvider.create(() -> {
            final InterceptorHelper helper = new InterceptorHelper();
            helperInjector.injectMembers(helper);
            return helper;
        });
        // Gets the helper through a members injector bound to interceptorHelperProvider, while the
        // root interceptor's factory takes that provider directly; both reach the one scoped
        // helper.
        this.debugModeInterceptorProvider = ScopedProvider.create(ReflectiveProvider.create(builder.restInterceptorModule,
                DebugModeInterceptor_MembersInjector.create(this.interceptorHelperProvider)));
        this.rootDetectionInterceptorProvider = ScopedProvider.create(RootDetectionInterceptorFactory.ˊ(builder.restInterceptorModule, this.interceptorHelperProvider));
        // The two interceptors built here both take the scoped session provider, so they read one
        // shared session.
        this.userTokenInterceptorProvider = ScopedProvider.create(HttpClientProvider.create(builder.restInterceptorModule, this.sessionProvider));
        this.clientTokenInterceptorProvider = ScopedProvider.create(SessionProvider.create(builder.restInterceptorModule, this.sessionProvider));
        // The HTTP client takes all four interceptors, so they must exist first. The JWKS
        // verifier, the client registrar and the token, auth and enrollment APIs below all share
        // this one client.
        this.httpClientProvider = ScopedProvider.create(ClientModuleProvider.create(builder.restInterceptorModule, this.configProvider, this.contextProvider, this.debugModeInterceptorProvider, this.rootDetectionInterceptorProvider, this.userTokenInterceptorProvider, this.clientTokenInterceptorProvider));
        this.jwksVerifierProvider = ScopedProvider.create(JwksVerifierFactory.ˊ(builder.modelModule, this.contextProvider, this.configProvider, this.httpClientProvider, this.credentialsManagerProvider));
        // Takes the JWKS verifier, so that provider has to be created on the line above.
        this.clientRegistrarProvider = ScopedProvider.create(ClientRegistrarFactory.ˊ(builder.modelModule, this.contextProvider, this.configProvider, this.httpClientProvider, this.jwksVerifierProvider, this.credentialsManagerProvider));
        this.tokenApiProvider = ScopedProvider.create(TokenApiProvider.create(builder.restClientModule, this.configProvider, this.httpClientProvider));
        // Combines the verifier, registrar, session, token API and credentials manager; the
        // authentication manager and the request handler both take this single scoped service.
        this.tokenServiceProvider = ScopedProvider.create(TokenServiceFactory.ˊ(builder.serviceModule, this.jwksVerifierProvider, this.clientRegistrarProvider, this.sessionProvider, this.tokenApiProvider, this.credentialsManagerProvider));
        this.pinValidatorProvider = ScopedProvider.create(ClientPinValidatorFactory.ˊ(builder.modelModule));
        this.userProfileStoreProvider = ScopedProvider.create(UserProfileStoreFactory.ˊ(builder.modelModule));
        this.profilesStoreProvider = ScopedProvider.create(ProfilesStoreFactory.ˊ(builder.storageModule, this.contextProvider));
        this.userProfileRepositoryProvider = ScopedProvider.create(UserProfileRepositoryFactory.ˊ(builder.providerModule, this.profilesStoreProvider));
        // Takes eleven providers, every one created earlier in this constructor; adding a
        // dependency means creating its provider above this line.
        this.authenticationManagerProvider = ScopedProvider.create(AuthenticationManagerFactory.ˊ(builder.controllerModule, this.pinTokenStorageProvider, this.fingerprintTokenStorageProvider, this.sessionProvider, this.tokenServiceProvider, this.configProvider, this.pinValidatorProvider, this.clientRegistrarProvider, this.credentialsManagerProvider, this.userProfileStoreProvider, this.profileStorageFactoryProvider, this.userProfileRepositoryProvider));
        // Unlike the others, this is kept as the ConfigReflectionFactory returned, not wrapped in a
        // ScopedProvider. It feeds both pushMessageCryptorProvider and enrollmentManagerProvider.
        this.cryptoUtilityProvider = ConfigReflectionFactory.create(builder.securityModule, this.configProvider, this.contextProvider);
        // Whether this cryptor and the enrollment manager receive the same crypto utility instance
        // depends on ConfigReflectionFactory.get(), since no ScopedProvider caches it.
        this.pushMessageCryptorProvider = ScopedProvider.create(StorageReflectionFactory.create(builder.securityModule, this.profileStorageFactoryProvider, this.cryptoUtilityProvider));
        this.authApiProvider = ScopedProvider.create(AuthApiProvider.create(builder.restClientModule, this.configProvider, this.httpClientProvider));
        this.pushAuthorizationServiceProvider = ScopedProvider.create(PushAuthorizationServiceFactory.ˊ(builder.serviceModule, this.authApiProvider, this.credentialsManagerProvider));
        // Takes ten providers. It shares the scoped PIN and fingerprint storages, session, token
        // service and credentials manager with the authentication manager.
        this.authenticationRequestHandlerProvider = ScopedProvider.create(AuthenticationRequestHandlerFactory.ˊ(builder.controllerModule, this.configProvider, this.pushMessageCryptorProvider, this.profileStorageFactoryProvider, this.pushAuthorizationServiceProvider, this.pinTokenStorageProvider, this.fingerprintTokenStorageProvider, this.userProfileRepositoryProvider, this.sessionProvider, this.tokenServiceProvider, this.credentialsManagerProvider));
        this.enrollmentApiProvider = ScopedProvider.create(EnrollmentApiFactory.ˊ(builder.restClientModule, this.configProvider, this.httpClientProvider));
        this.enrollmentServiceProvider = ScopedProvider.create(EnrollmentServiceFactory.ˊ(builder.serviceModule, this.enrollmentApiProvider));
        this.appResourcesProvider = ScopedProvider.create(AppResourcesFactory.ˊ(builder.storageModule, this.contextProvider));
        // Takes eight providers, among them the enrollment service, which sits on the enrollment
        // API and so on the shared HTTP client.
        this.enrollmentManagerProvider = ScopedProvider.create(ClientFactory.create(builder.controllerModule, this.contextProvider, this.sessionProvider, this.credentialsManagerProvider, this.enrollmentServiceProvider, this.userProfileStoreProvider, this.profileStorageFactoryProvider, this.appResourcesProvider, this.cryptoUtilityProvider));
        // Not wrapped in a ScopedProvider. It gathers the authentication manager, request handler
        // and enrollment manager plus the context, config, HTTP client, PIN validator and JWKS
        // verifier.
        this.facadeFactory = MirovelClientFacadeFactory.create(this.contextProvider, this.configProvider, this.authenticationManagerProvider, this.authenticationRequestHandlerProvider, this.enrollmentManagerProvider, this.httpClientProvider, this.pinValidatorProvider, this.jwksVerifierProvider);
        // Built last because it needs the facade factory; ˊ(MirovelClient) uses only this field.
        this.clientInjector = com.mirovel.mobile.sdk.android.library.MirovelClient_MembersInjector.create(this.facadeFactory);
    }

    /**
     * Entry point for creating a component: set modules on the returned builder, then call
     * build().
     */
    public static MirovelClientComponentBuilder ˊ() {
        return new MirovelClientComponentBuilder();
    }

    @Override
    public final void ˊ(MirovelClient client) {
        // Injects through the facade factory, so a call may trigger the first get() on the scoped
        // providers; later calls reuse the instances those providers already hold.
        this.clientInjector.injectMembers(client);
    }

    /**
     * Package-private bridge for MirovelClientComponentBuilder.build(); the byte is ignored.
     */
    MirovelClientComponentImpl(MirovelClientComponentBuilder builder, byte b) {
        this(builder);
    }
}
