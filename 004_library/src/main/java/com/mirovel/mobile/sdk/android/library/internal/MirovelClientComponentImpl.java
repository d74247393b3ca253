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
    private Provider modelProvider;
    private Provider contextProvider;
    private Provider contextDataProvider;
    private Provider baseProvider;
    private Provider secretStoreProvider;
    private Provider secretProvider;
    private Provider secondSecretStoreProvider;
    private Provider secondSecretProvider;
    private Provider interceptorHelperProvider;
    private Provider firstInterceptorProvider;
    private Provider secondInterceptorProvider;
    private Provider thirdInterceptorProvider;
    private Provider fourthInterceptorProvider;
    private Provider httpClientProvider;
    private Provider storageProvider;
    private Provider storageWrapperProvider;
    private Provider firstModelProvider;
    private Provider secondModelProvider;
    private Provider firstRestClientProvider;
    private Provider firstServiceProvider;
    private Provider thirdModelProvider;
    private Provider fourthModelProvider;
    private Provider secondStorageProvider;
    private Provider secondStorageWrapperProvider;
    private Provider firstControllerProvider;
    private ConfigReflectionFactory securityProvider;
    private Provider secondSecurityProvider;
    private Provider secondRestClientProvider;
    private Provider secondServiceProvider;
    private Provider secondControllerProvider;
    private Provider thirdRestClientProvider;
    private Provider thirdServiceProvider;
    private Provider thirdStorageProvider;
    private Provider thirdControllerProvider;
    private MirovelClientFacadeFactory clientFactory;
    private com.mirovel.mobile.sdk.android.library.MirovelClient_MembersInjector clientInjector;
    /**
     * Read once when the class loads. When assertions are off, the null check on the builder is
     * skipped.
     */
    private static boolean assertionsDisabled = !MirovelClientComponentImpl.class.desiredAssertionStatus();

    // Wires the providers of all modules together in dependency order.
    private MirovelClientComponentImpl(MirovelClientComponentBuilder builder) {
        // This check runs only with assertions enabled. Without it, a null builder fails at the
        // first module read with a NullPointerException.
        if (!assertionsDisabled && builder == null) {
            throw new AssertionError();
        }
        // Order matters. Each provider is passed field values that must already be assigned;
        // moving a line above one of its inputs would pass null into that factory.
        this.modelProvider = ScopedProvider.create(SecureSessionFactory.ˊ(builder.modelModule));
        this.contextProvider = ScopedProvider.create(ContextFactory.ˊ(builder.contextModule));
        this.contextDataProvider = ScopedProvider.create(ClientConfigProvider.create(builder.contextModule));
        // baseProvider takes both context providers, so the two lines above must stay before it.
        this.baseProvider = ScopedProvider.create(ProfileStorageFactoryFactory.ˊ(builder.providerModule, this.contextProvider, this.contextDataProvider));
        this.secretStoreProvider = ScopedProvider.create(ModuleFactory.create(builder.secretStoreModule, this.contextProvider, this.baseProvider));
        this.secretProvider = ScopedProvider.create(EncryptorFactory.create(builder.providerModule, this.secretStoreProvider, this.contextProvider));
        this.secondSecretStoreProvider = ScopedProvider.create(FingerprintSecretKeyStoreFactory.ˊ(builder.secretStoreModule, this.contextProvider, this.baseProvider));
        this.secondSecretProvider = ScopedProvider.create(FingerprintTokenStorageFactory.ˊ(builder.providerModule, this.secondSecretStoreProvider, this.contextProvider));
        // The debug and root interceptors send the InterceptorHelper's validation request in place
        // of the caller's; the helper reads the client's credentials.
        this.storageProvider = ScopedProvider.create(ClientCredentialsStoreFactory.ˊ(builder.storageModule, this.contextProvider));
        this.storageWrapperProvider = ScopedProvider.create(CredentialsManagerFactory.ˊ(builder.providerModule, this.storageProvider));
        final MembersInjector<InterceptorHelper> helperInjector = InterceptorHelper_MembersInjector.create(this.storageWrapperProvider);
        this.interceptorHelperProvider = ScopedProvider.create(() -> {
            final InterceptorHelper helper = new InterceptorHelper();
            helperInjector.injectMembers(helper);
            return helper;
        });
        this.firstInterceptorProvider = ScopedProvider.create(ReflectiveProvider.create(builder.restInterceptorModule,
                DebugModeInterceptor_MembersInjector.create(this.interceptorHelperProvider)));
        this.secondInterceptorProvider = ScopedProvider.create(RootDetectionInterceptorFactory.ˊ(builder.restInterceptorModule, this.interceptorHelperProvider));
        this.thirdInterceptorProvider = ScopedProvider.create(HttpClientProvider.create(builder.restInterceptorModule, this.modelProvider));
        this.fourthInterceptorProvider = ScopedProvider.create(SessionProvider.create(builder.restInterceptorModule, this.modelProvider));
        // The HTTP client provider takes all four interceptor providers, so those must be assigned
        // first.
        this.httpClientProvider = ScopedProvider.create(ClientModuleProvider.create(builder.restInterceptorModule, this.contextDataProvider, this.contextProvider, this.firstInterceptorProvider, this.secondInterceptorProvider, this.thirdInterceptorProvider, this.fourthInterceptorProvider));
        this.firstModelProvider = ScopedProvider.create(JwksVerifierFactory.ˊ(builder.modelModule, this.contextProvider, this.contextDataProvider, this.httpClientProvider, this.storageWrapperProvider));
        this.secondModelProvider = ScopedProvider.create(ClientRegistrarFactory.ˊ(builder.modelModule, this.contextProvider, this.contextDataProvider, this.httpClientProvider, this.firstModelProvider, this.storageWrapperProvider));
        this.firstRestClientProvider = ScopedProvider.create(TokenApiProvider.create(builder.restClientModule, this.contextDataProvider, this.httpClientProvider));
        this.firstServiceProvider = ScopedProvider.create(TokenServiceFactory.ˊ(builder.serviceModule, this.firstModelProvider, this.secondModelProvider, this.modelProvider, this.firstRestClientProvider, this.storageWrapperProvider));
        this.thirdModelProvider = ScopedProvider.create(ClientPinValidatorFactory.ˊ(builder.modelModule));
        this.fourthModelProvider = ScopedProvider.create(UserProfileStoreFactory.ˊ(builder.modelModule));
        this.secondStorageProvider = ScopedProvider.create(ProfilesStoreFactory.ˊ(builder.storageModule, this.contextProvider));
        this.secondStorageWrapperProvider = ScopedProvider.create(UserProfileRepositoryFactory.ˊ(builder.providerModule, this.secondStorageProvider));
        this.firstControllerProvider = ScopedProvider.create(AuthenticationManagerFactory.ˊ(builder.controllerModule, this.secretProvider, this.secondSecretProvider, this.modelProvider, this.firstServiceProvider, this.contextDataProvider, this.thirdModelProvider, this.secondModelProvider, this.storageWrapperProvider, this.fourthModelProvider, this.baseProvider, this.secondStorageWrapperProvider));
        // Unlike the others, this is kept as the ConfigReflectionFactory returned, not wrapped by Provider.ˊ. It feeds
        // both secondSecurityProvider and thirdControllerProvider.
        this.securityProvider = ConfigReflectionFactory.create(builder.securityModule, this.contextDataProvider, this.contextProvider);
        this.secondSecurityProvider = ScopedProvider.create(StorageReflectionFactory.create(builder.securityModule, this.baseProvider, this.securityProvider));
        this.secondRestClientProvider = ScopedProvider.create(AuthApiProvider.create(builder.restClientModule, this.contextDataProvider, this.httpClientProvider));
        this.secondServiceProvider = ScopedProvider.create(PushAuthorizationServiceFactory.ˊ(builder.serviceModule, this.secondRestClientProvider, this.storageWrapperProvider));
        this.secondControllerProvider = ScopedProvider.create(AuthenticationRequestHandlerFactory.ˊ(builder.controllerModule, this.contextDataProvider, this.secondSecurityProvider, this.baseProvider, this.secondServiceProvider, this.secretProvider, this.secondSecretProvider, this.secondStorageWrapperProvider, this.modelProvider, this.firstServiceProvider, this.storageWrapperProvider));
        this.thirdRestClientProvider = ScopedProvider.create(EnrollmentApiFactory.ˊ(builder.restClientModule, this.contextDataProvider, this.httpClientProvider));
        this.thirdServiceProvider = ScopedProvider.create(EnrollmentServiceFactory.ˊ(builder.serviceModule, this.thirdRestClientProvider));
        this.thirdStorageProvider = ScopedProvider.create(AppResourcesFactory.ˊ(builder.storageModule, this.contextProvider));
        this.thirdControllerProvider = ScopedProvider.create(ClientFactory.create(builder.controllerModule, this.contextProvider, this.modelProvider, this.storageWrapperProvider, this.thirdServiceProvider, this.fourthModelProvider, this.baseProvider, this.thirdStorageProvider, this.securityProvider));
        // The factory takes all three controller providers, so it comes after them; only the
        // injector follows.
        this.clientFactory = MirovelClientFacadeFactory.create(this.contextProvider, this.contextDataProvider, this.firstControllerProvider, this.secondControllerProvider, this.thirdControllerProvider, this.httpClientProvider, this.thirdModelProvider, this.firstModelProvider);
        this.clientInjector = com.mirovel.mobile.sdk.android.library.MirovelClient_MembersInjector.create(this.clientFactory);
    }

    /**
     * Returns a fresh builder. Its build() fills unset modules with defaults and needs
     * contextModule set.
     */
    public static MirovelClientComponentBuilder ˊ() {
        return new MirovelClientComponentBuilder();
    }

    @Override
    public final void ˊ(MirovelClient client) {
        // Hands the client to the injector built in the constructor.
        this.clientInjector.injectMembers(client);
    }

    /**
     * Called by the builder's build(). The byte argument is ignored and only sets this constructor
     * apart from the private one.
     */
    MirovelClientComponentImpl(MirovelClientComponentBuilder builder, byte b) {
        this(builder);
    }
}
