/*
 * Builds and wires the object graph that MirovelClient receives through inject. Builder collects
 * eight module instances, creating defaults for all but ContextModule, and build hands them to the
 * private constructor, which calls initialize once to connect 30 providers. Each factory takes its
 * module plus the providers of its dependencies, and 28 of them are wrapped in ScopedProvider so
 * that one instance per component is shared. None of the bound objects is built during initialize.
 * The chain is walked lazily when inject asks for an SDKClient, which pulls in controllers,
 * models, services, REST and storage objects through their providers.
 */
package com.mirovel.mobile.sdk.android.library.internal;

import android.content.Context;

import com.mirovel.mobile.sdk.android.library.MirovelClient;
import com.mirovel.mobile.sdk.android.library.MirovelClient_MembersInjector;
import com.mirovel.mobile.sdk.android.library.internal.controller.AuthorizationController;
import com.mirovel.mobile.sdk.android.library.internal.controller.PushAuthorizationController;
import com.mirovel.mobile.sdk.android.library.internal.interceptor.DebugModeInterceptor;
import com.mirovel.mobile.sdk.android.library.internal.interceptor.RootDetectedInterceptor;
import com.mirovel.mobile.sdk.android.library.internal.model.ClientConfigModel;
import com.mirovel.mobile.sdk.android.library.internal.model.ClientConfigModel_Factory;
import com.mirovel.mobile.sdk.android.library.internal.model.DCRModel;
import com.mirovel.mobile.sdk.android.library.internal.model.EnrollmentModel;
import com.mirovel.mobile.sdk.android.library.internal.model.OAuthModel;
import com.mirovel.mobile.sdk.android.library.internal.model.OpenIdConnectModel;
import com.mirovel.mobile.sdk.android.library.internal.module.ContextModule;
import com.mirovel.mobile.sdk.android.library.internal.module.ContextModule_ProvideConfigModelFactory;
import com.mirovel.mobile.sdk.android.library.internal.module.ContextModule_ProvideContextFactory;
import com.mirovel.mobile.sdk.android.library.internal.module.ControllerModule;
import com.mirovel.mobile.sdk.android.library.internal.module.ControllerModule_ProvideAuthorizationControllerFactory;
import com.mirovel.mobile.sdk.android.library.internal.module.ControllerModule_ProvidePushAuthorizationControllerFactory;
import com.mirovel.mobile.sdk.android.library.internal.module.ModelModule;
import com.mirovel.mobile.sdk.android.library.internal.module.ModelModule_ProvideDCRModelFactory;
import com.mirovel.mobile.sdk.android.library.internal.module.ModelModule_ProvideEnrollmentModelFactory;
import com.mirovel.mobile.sdk.android.library.internal.module.ModelModule_ProvideOAuthModelFactory;
import com.mirovel.mobile.sdk.android.library.internal.module.ModelModule_ProvideOpenIdConnectModelFactory;
import com.mirovel.mobile.sdk.android.library.internal.module.RestClientModule;
import com.mirovel.mobile.sdk.android.library.internal.module.RestClientModule_ProvideAuthenticationClientFactory;
import com.mirovel.mobile.sdk.android.library.internal.module.RestClientModule_ProvideOAuthClientFactory;
import com.mirovel.mobile.sdk.android.library.internal.module.RestModule;
import com.mirovel.mobile.sdk.android.library.internal.module.RestModule_ProvideDebugModeInterceptorFactory;
import com.mirovel.mobile.sdk.android.library.internal.module.RestModule_ProvideRetrofitClientProviderFactory;
import com.mirovel.mobile.sdk.android.library.internal.module.RestModule_ProvideRootModeInterceptorFactory;
import com.mirovel.mobile.sdk.android.library.internal.module.SecurityModule;
import com.mirovel.mobile.sdk.android.library.internal.module.SecurityModule_ProvidePushMessageCryptorFactory;
import com.mirovel.mobile.sdk.android.library.internal.module.ServiceModule;
import com.mirovel.mobile.sdk.android.library.internal.module.ServiceModule_ProvideOAuthCredentialsServiceFactory;
import com.mirovel.mobile.sdk.android.library.internal.module.ServiceModule_ProvideOAuthServiceFactory;
import com.mirovel.mobile.sdk.android.library.internal.module.ServiceModule_ProvidePushAuthorizationServiceFactory;
import com.mirovel.mobile.sdk.android.library.internal.module.StorageModule;
import com.mirovel.mobile.sdk.android.library.internal.module.StorageModule_ProvideCredentialsStorageFactory;
import com.mirovel.mobile.sdk.android.library.internal.module.StorageModule_ProvideFingerprintAuthorizationAttemptsStorageFactory;
import com.mirovel.mobile.sdk.android.library.internal.module.StorageModule_ProvideFingerprintRefreshTokenProviderFactory;
import com.mirovel.mobile.sdk.android.library.internal.module.StorageModule_ProvideFingerprintsAttemptsStorageFactory;
import com.mirovel.mobile.sdk.android.library.internal.module.StorageModule_ProvidePinAttemptsStorageFactory;
import com.mirovel.mobile.sdk.android.library.internal.module.StorageModule_ProvidePinAuthorizationAttemptsStorageFactory;
import com.mirovel.mobile.sdk.android.library.internal.module.StorageModule_ProvidePinRefreshTokenProviderFactory;
import com.mirovel.mobile.sdk.android.library.internal.module.StorageModule_ProvidePushWithFingerprintAuthorizationAttemptsStorageFactory;
import com.mirovel.mobile.sdk.android.library.internal.module.StorageModule_ProvidePushWithFingerprintsAttemptsStorageFactory;
import com.mirovel.mobile.sdk.android.library.internal.module.StorageModule_ProvidePushWithPinAttemptsStorageFactory;
import com.mirovel.mobile.sdk.android.library.internal.module.StorageModule_ProvidePushWithPinAuthorizationAttemptsStorageFactory;
import com.mirovel.mobile.sdk.android.library.internal.retrofit.AuthenticationClient;
import com.mirovel.mobile.sdk.android.library.internal.retrofit.OAuthClient;
import com.mirovel.mobile.sdk.android.library.internal.security.PushMessageCryptor;
import com.mirovel.mobile.sdk.android.library.internal.security.storage.refreshtoken.AuthorizationAttemptsStorage;
import com.mirovel.mobile.sdk.android.library.internal.security.storage.refreshtoken.FingerprintRefreshTokenProvider;
import com.mirovel.mobile.sdk.android.library.internal.security.storage.refreshtoken.PinRefreshTokenProvider;
import com.mirovel.mobile.sdk.android.library.internal.service.OAuthCredentialsService;
import com.mirovel.mobile.sdk.android.library.internal.service.OAuthService;
import com.mirovel.mobile.sdk.android.library.internal.service.PushAuthorizationService;
import com.mirovel.mobile.sdk.android.library.internal.utils.SharedPreferencesStorage;
import com.mirovel.mobile.sdk.android.library.internal.utils.infinum.RetrofitClientProvider;
import com.mirovel.mobile.sdk.android.library.model.MirovelClientConfigModel;

import dagger.MembersInjector;
import dagger.internal.ScopedProvider;

import javax.inject.Provider;

/**
 * Component that builds the object graph behind MirovelClient. Every binding except
 * ClientConfigModel and SDKClient is wrapped in ScopedProvider, so each of those resolves to one
 * instance that this component instance caches and shares.
 */
public final class DaggerMirovelClientComponent implements MirovelClientComponent {
  /**
   * Roots of almost every chain. As scoped providers, the Context and config model are asked of
   * ContextModule once, and the same values are then handed to every dependent binding.
   */
  private Provider<Context> provideContextProvider;
  private Provider<MirovelClientConfigModel> provideConfigModelProvider;
  /**
   * The four storage pairs below work alike: a SharedPreferencesStorage built from the Context
   * feeds the AuthorizationAttemptsStorage of the same flow, which also reads the config model.
   * All four lower storages share one type, so only the field passed to each factory keeps the
   * fingerprint, PIN, push-with-PIN and push-with-fingerprint data apart.
   */
  private Provider<SharedPreferencesStorage> provideFingerprintsAttemptsStorageProvider;
  private Provider<AuthorizationAttemptsStorage> provideFingerprintAuthorizationAttemptsStorageProvider;
  private Provider<SharedPreferencesStorage> providePinAttemptsStorageProvider;
  private Provider<AuthorizationAttemptsStorage> providePinAuthorizationAttemptsStorageProvider;
  private Provider<PinRefreshTokenProvider> providePinRefreshTokenProvider;
  private Provider<FingerprintRefreshTokenProvider> provideFingerprintRefreshTokenProvider;
  private Provider<OAuthModel> provideOAuthModelProvider;
  private Provider<DebugModeInterceptor> provideDebugModeInterceptorProvider;
  private Provider<RootDetectedInterceptor> provideRootModeInterceptorProvider;
  private Provider<RetrofitClientProvider> provideRetrofitClientProvider;
  private Provider<SharedPreferencesStorage> provideCredentialsStorageProvider;
  private Provider<OAuthCredentialsService> provideOAuthCredentialsServiceProvider;
  private Provider<OpenIdConnectModel> provideOpenIdConnectModelProvider;
  private Provider<DCRModel> provideDCRModelProvider;
  private Provider<OAuthClient> provideOAuthClientProvider;
  private Provider<OAuthService> provideOAuthServiceProvider;
  /**
   * One of only two unscoped providers. Every get on it builds a new ClientConfigModel rather than
   * returning a cached one.
   */
  private Provider<ClientConfigModel> clientConfigModelProvider;
  private Provider<AuthorizationController> provideAuthorizationControllerProvider;
  private Provider<SharedPreferencesStorage> providePushWithPinAttemptsStorageProvider;
  private Provider<AuthorizationAttemptsStorage> providePushWithPinAuthorizationAttemptsStorageProvider;
  private Provider<SharedPreferencesStorage> providePushWithFingerprintsAttemptsStorageProvider;
  private Provider<AuthorizationAttemptsStorage> providePushWithFingerprintAuthorizationAttemptsStorageProvider;
  private Provider<EnrollmentModel> provideEnrollmentModelProvider;
  private Provider<PushMessageCryptor> providePushMessageCryptorProvider;
  private Provider<AuthenticationClient> provideAuthenticationClientProvider;
  private Provider<PushAuthorizationService> providePushAuthorizationServiceProvider;
  private Provider<PushAuthorizationController> providePushAuthorizationControllerProvider;
  /**
   * Unscoped as well, so each get produces a new SDKClient, while its scoped dependencies stay
   * shared.
   */
  private Provider<SDKClient> sDKClientProvider;
  /**
   * Holds sDKClientProvider, so it can only be created after that provider exists.
   */
  private MembersInjector<MirovelClient> mirovelClientMembersInjector;

  private DaggerMirovelClientComponent(Builder builder) {  
    // This check runs only when Java assertions are enabled. The sole caller is build, which
    // always passes its own builder.
    assert builder != null;
    initialize(builder);
  }

  /**
   * Single way to obtain a component, since the constructor is private. Setters are chained on the
   * returned Builder and finished with build.
   */
  public static Builder builder() {  
    return new Builder();
  }

  private void initialize(final Builder builder) {  
    // Order matters throughout this method: each factory captures the provider references it is
    // given at the moment of creation. If a line ran before the field it reads had been assigned,
    // the factory would keep null and fail only later, on its first get.
    this.provideContextProvider = ScopedProvider.create(ContextModule_ProvideContextFactory.create(builder.contextModule));
    this.provideConfigModelProvider = ScopedProvider.create(ContextModule_ProvideConfigModelFactory.create(builder.contextModule));
    this.provideFingerprintsAttemptsStorageProvider = ScopedProvider.create(StorageModule_ProvideFingerprintsAttemptsStorageFactory.create(builder.storageModule, provideContextProvider));
    this.provideFingerprintAuthorizationAttemptsStorageProvider = ScopedProvider.create(StorageModule_ProvideFingerprintAuthorizationAttemptsStorageFactory.create(builder.storageModule, provideFingerprintsAttemptsStorageProvider, provideConfigModelProvider));
    this.providePinAttemptsStorageProvider = ScopedProvider.create(StorageModule_ProvidePinAttemptsStorageFactory.create(builder.storageModule, provideContextProvider));
    this.providePinAuthorizationAttemptsStorageProvider = ScopedProvider.create(StorageModule_ProvidePinAuthorizationAttemptsStorageFactory.create(builder.storageModule, providePinAttemptsStorageProvider, provideConfigModelProvider));
    this.providePinRefreshTokenProvider = ScopedProvider.create(StorageModule_ProvidePinRefreshTokenProviderFactory.create(builder.storageModule, provideContextProvider));
    this.provideFingerprintRefreshTokenProvider = ScopedProvider.create(StorageModule_ProvideFingerprintRefreshTokenProviderFactory.create(builder.storageModule, provideContextProvider));
    this.provideOAuthModelProvider = ScopedProvider.create(ModelModule_ProvideOAuthModelFactory.create(builder.modelModule));
    this.provideDebugModeInterceptorProvider = ScopedProvider.create(RestModule_ProvideDebugModeInterceptorFactory.create(builder.restModule));
    this.provideRootModeInterceptorProvider = ScopedProvider.create(RestModule_ProvideRootModeInterceptorFactory.create(builder.restModule));
    // One RetrofitClientProvider, built from the config model, the Context and the two
    // interceptors just above. It is shared by the OpenID Connect, DCR and enrollment models, by
    // both REST clients, by ClientConfigModel and by SDKClient.
    this.provideRetrofitClientProvider = ScopedProvider.create(RestModule_ProvideRetrofitClientProviderFactory.create(builder.restModule, provideConfigModelProvider, provideContextProvider, provideDebugModeInterceptorProvider, provideRootModeInterceptorProvider));
    this.provideCredentialsStorageProvider = ScopedProvider.create(StorageModule_ProvideCredentialsStorageFactory.create(builder.storageModule, provideContextProvider));
    // Being scoped, this single OAuthCredentialsService instance, backed by the credentials
    // storage from the line above, reaches the models, services, controllers, push cryptor and
    // ClientConfigModel. Every one of them therefore sees the same credential state.
    this.provideOAuthCredentialsServiceProvider = ScopedProvider.create(ServiceModule_ProvideOAuthCredentialsServiceFactory.create(builder.serviceModule, provideCredentialsStorageProvider));
    this.provideOpenIdConnectModelProvider = ScopedProvider.create(ModelModule_ProvideOpenIdConnectModelFactory.create(builder.modelModule, provideContextProvider, provideConfigModelProvider, provideRetrofitClientProvider, provideOAuthCredentialsServiceProvider));
    // DCRModel takes the OpenIdConnectModel provider, so it has to follow the previous line. Both
    // models also get the same Retrofit provider and credentials service.
    this.provideDCRModelProvider = ScopedProvider.create(ModelModule_ProvideDCRModelFactory.create(builder.modelModule, provideContextProvider, provideConfigModelProvider, provideRetrofitClientProvider, provideOpenIdConnectModelProvider, provideOAuthCredentialsServiceProvider));
    this.provideOAuthClientProvider = ScopedProvider.create(RestClientModule_ProvideOAuthClientFactory.create(builder.restClientModule, provideConfigModelProvider, provideRetrofitClientProvider));
    // OAuthService joins five earlier bindings: the OpenID Connect, DCR and OAuth models, the
    // OAuth REST client and the credentials service. All five must be assigned above it.
    this.provideOAuthServiceProvider = ScopedProvider.create(ServiceModule_ProvideOAuthServiceFactory.create(builder.serviceModule, provideOpenIdConnectModelProvider, provideDCRModelProvider, provideOAuthModelProvider, provideOAuthClientProvider, provideOAuthCredentialsServiceProvider));
    // Unlike its neighbours this is not wrapped in ScopedProvider. The scoped
    // AuthorizationController keeps the ClientConfigModel it received when it was first built, and
    // any later get on this provider builds a separate instance.
    this.clientConfigModelProvider = ClientConfigModel_Factory.create(provideConfigModelProvider, provideRetrofitClientProvider, provideOAuthCredentialsServiceProvider);
    // The widest binding, with ten dependencies. Because it is scoped, the AuthorizationController
    // built here is the same object that EnrollmentModel, PushAuthorizationController and
    // SDKClient later receive.
    this.provideAuthorizationControllerProvider = ScopedProvider.create(ControllerModule_ProvideAuthorizationControllerFactory.create(builder.controllerModule, provideFingerprintAuthorizationAttemptsStorageProvider, providePinAuthorizationAttemptsStorageProvider, providePinRefreshTokenProvider, provideFingerprintRefreshTokenProvider, provideOAuthModelProvider, provideOAuthServiceProvider, provideConfigModelProvider, clientConfigModelProvider, provideDCRModelProvider, provideOAuthCredentialsServiceProvider));
    this.providePushWithPinAttemptsStorageProvider = ScopedProvider.create(StorageModule_ProvidePushWithPinAttemptsStorageFactory.create(builder.storageModule, provideContextProvider));
    this.providePushWithPinAuthorizationAttemptsStorageProvider = ScopedProvider.create(StorageModule_ProvidePushWithPinAuthorizationAttemptsStorageFactory.create(builder.storageModule, providePushWithPinAttemptsStorageProvider, provideConfigModelProvider));
    this.providePushWithFingerprintsAttemptsStorageProvider = ScopedProvider.create(StorageModule_ProvidePushWithFingerprintsAttemptsStorageFactory.create(builder.storageModule, provideContextProvider));
    this.providePushWithFingerprintAuthorizationAttemptsStorageProvider = ScopedProvider.create(StorageModule_ProvidePushWithFingerprintAuthorizationAttemptsStorageFactory.create(builder.storageModule, providePushWithFingerprintsAttemptsStorageProvider, provideConfigModelProvider));
    // EnrollmentModel depends on the AuthorizationController provider, so it must come after it.
    // PushMessageCryptor on the next line in turn depends on EnrollmentModel.
    this.provideEnrollmentModelProvider = ScopedProvider.create(ModelModule_ProvideEnrollmentModelFactory.create(builder.modelModule, provideContextProvider, provideConfigModelProvider, provideOAuthModelProvider, provideAuthorizationControllerProvider, provideRetrofitClientProvider, provideOAuthCredentialsServiceProvider));
    this.providePushMessageCryptorProvider = ScopedProvider.create(SecurityModule_ProvidePushMessageCryptorFactory.create(builder.securityModule, provideEnrollmentModelProvider, provideOAuthCredentialsServiceProvider));
    // The authentication REST client is built the same way as the OAuth client, from the config
    // model and the shared Retrofit provider. It feeds only PushAuthorizationService.
    this.provideAuthenticationClientProvider = ScopedProvider.create(RestClientModule_ProvideAuthenticationClientFactory.create(builder.restClientModule, provideConfigModelProvider, provideRetrofitClientProvider));
    this.providePushAuthorizationServiceProvider = ScopedProvider.create(ServiceModule_ProvidePushAuthorizationServiceFactory.create(builder.serviceModule, provideAuthenticationClientProvider, provideOAuthCredentialsServiceProvider));
    // The push controller combines both push attempt storages, the config model, the shared
    // AuthorizationController, the push cryptor and the push service. Resolving it first time
    // builds every one of those that is not yet cached.
    this.providePushAuthorizationControllerProvider = ScopedProvider.create(ControllerModule_ProvidePushAuthorizationControllerFactory.create(builder.controllerModule, providePushWithPinAuthorizationAttemptsStorageProvider, providePushWithFingerprintAuthorizationAttemptsStorageProvider, provideConfigModelProvider, provideAuthorizationControllerProvider, providePushMessageCryptorProvider, providePushAuthorizationServiceProvider));
    // Top of the graph, assigned last because it reads eight of the providers above. A first get
    // here triggers construction of both controllers, EnrollmentModel, the Retrofit provider and
    // the OpenID Connect model, each through its own dependencies.
    this.sDKClientProvider = SDKClient_Factory.create(provideContextProvider, provideConfigModelProvider, provideAuthorizationControllerProvider, providePushAuthorizationControllerProvider, provideEnrollmentModelProvider, provideRetrofitClientProvider, clientConfigModelProvider, provideOpenIdConnectModelProvider);
    // The injector holds only the SDKClient provider. Nothing is resolved until injectMembers
    // runs.
    this.mirovelClientMembersInjector = MirovelClient_MembersInjector.create(sDKClientProvider);
  }

  /**
   * Fills MirovelClient's injected members from this graph. Injecting several MirovelClient
   * objects shares all scoped bindings between them, but not SDKClient or ClientConfigModel.
   */
  @Override
  public void inject(MirovelClient mirovelClient) {
    // On the first call, resolving SDKClient builds and caches every scoped object it reaches.
    // Later calls reuse those cached objects and build only the unscoped ones again.
    mirovelClientMembersInjector.injectMembers(mirovelClient);
  }

  /**
   * Collects module instances before the component exists. Every setter rejects null, and a second
   * call to the same setter replaces the earlier module.
   */
  public static final class Builder {
    /**
     * Each field stays null until its setter is called. build replaces a null with a default
     * instance, except for contextModule.
     */
    private ServiceModule serviceModule;
    private StorageModule storageModule;
    private ContextModule contextModule;
    private ModelModule modelModule;
    private RestClientModule restClientModule;
    private RestModule restModule;
    private ControllerModule controllerModule;
    private SecurityModule securityModule;
  
    private Builder() {  
    }
  
    /**
     * Fills in default modules for anything not set, then creates the component. Calling build
     * again on the same Builder yields a second, independent component: it reuses the same module
     * objects but has its own scoped caches, so no cached instances are shared between the two.
     */
    public MirovelClientComponent build() {  
      if (controllerModule == null) {
        this.controllerModule = new ControllerModule();
      }
      if (serviceModule == null) {
        this.serviceModule = new ServiceModule();
      }
      if (storageModule == null) {
        this.storageModule = new StorageModule();
      }
      if (contextModule == null) {
        // ContextModule has no default here, so omitting it fails at build with
        // IllegalStateException rather than later inside a factory.
        throw new IllegalStateException("contextModule must be set");
      }
      if (modelModule == null) {
        this.modelModule = new ModelModule();
      }
      if (restClientModule == null) {
        this.restClientModule = new RestClientModule();
      }
      if (restModule == null) {
        this.restModule = new RestModule();
      }
      if (securityModule == null) {
        this.securityModule = new SecurityModule();
      }
      return new DaggerMirovelClientComponent(this);
    }
  
    /**
     * Same contract as the other setters: null throws NullPointerException immediately, otherwise
     * the module is stored and the Builder is returned for chaining.
     */
    public Builder controllerModule(ControllerModule controllerModule) {  
      if (controllerModule == null) {
        throw new NullPointerException("controllerModule");
      }
      // Supplying a module here stops build from creating a default ControllerModule, so the two
      // controller factories use this instance instead.
      this.controllerModule = controllerModule;
      return this;
    }
  
    public Builder serviceModule(ServiceModule serviceModule) {  
      if (serviceModule == null) {
        throw new NullPointerException("serviceModule");
      }
      this.serviceModule = serviceModule;
      return this;
    }
  
    public Builder storageModule(StorageModule storageModule) {  
      if (storageModule == null) {
        throw new NullPointerException("storageModule");
      }
      this.storageModule = storageModule;
      return this;
    }
  
    /**
     * This module is mandatory. It supplies the Context and the MirovelClientConfigModel that
     * almost every binding uses.
     */
    public Builder contextModule(ContextModule contextModule) {  
      if (contextModule == null) {
        throw new NullPointerException("contextModule");
      }
      // Must be called before build. It is the only module build checks for presence instead of
      // defaulting.
      this.contextModule = contextModule;
      return this;
    }
  
    public Builder modelModule(ModelModule modelModule) {  
      if (modelModule == null) {
        throw new NullPointerException("modelModule");
      }
      this.modelModule = modelModule;
      return this;
    }
  
    public Builder restClientModule(RestClientModule restClientModule) {  
      if (restClientModule == null) {
        throw new NullPointerException("restClientModule");
      }
      this.restClientModule = restClientModule;
      return this;
    }
  
    public Builder restModule(RestModule restModule) {  
      if (restModule == null) {
        throw new NullPointerException("restModule");
      }
      // A RestModule given here also decides the two interceptors and the RetrofitClientProvider,
      // because all three factories in initialize receive this same instance.
      this.restModule = restModule;
      return this;
    }
  
    public Builder securityModule(SecurityModule securityModule) {  
      if (securityModule == null) {
        throw new NullPointerException("securityModule");
      }
      // SecurityModule backs only the PushMessageCryptor binding, so replacing it affects the push
      // flow alone.
      this.securityModule = securityModule;
      return this;
    }
  }
}
