/*
 * Creates a RetrofitClientProvider by reading the config model, Context, DebugModeInterceptor and
 * RootDetectedInterceptor from their providers. It hands these to
 * RestModule.provideRetrofitClientProvider in that order. If the module returns null, get() throws
 * a NullPointerException instead of passing null on. The factory holds only providers and the
 * module, with no cached result.
 */
package com.mirovel.mobile.sdk.android.library.internal.module;

import android.content.Context;

import com.mirovel.mobile.sdk.android.library.internal.interceptor.DebugModeInterceptor;
import com.mirovel.mobile.sdk.android.library.internal.interceptor.RootDetectedInterceptor;
import com.mirovel.mobile.sdk.android.library.internal.utils.infinum.RetrofitClientProvider;
import com.mirovel.mobile.sdk.android.library.model.MirovelClientConfigModel;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class RestModule_ProvideRetrofitClientProviderFactory implements Factory<RetrofitClientProvider> {
  private final RestModule module;

  private final Provider<MirovelClientConfigModel> configModelProvider;

  private final Provider<Context> contextProvider;

  private final Provider<DebugModeInterceptor> debugModeInterceptorProvider;

  private final Provider<RootDetectedInterceptor> rootDetectedInterceptorProvider;

  /**
   * The constructor parameters follow the module method's order: config, context, debug
   * interceptor, root interceptor. Passing providers in another order with matching generic types
   * would not compile, because the four types all differ.
   */
  public RestModule_ProvideRetrofitClientProviderFactory(RestModule module,
      Provider<MirovelClientConfigModel> configModelProvider, Provider<Context> contextProvider,
      Provider<DebugModeInterceptor> debugModeInterceptorProvider,
      Provider<RootDetectedInterceptor> rootDetectedInterceptorProvider) {  
    // These run only with assertions on. Otherwise null providers are accepted here and fail
    // during get().
    assert module != null;
    this.module = module;
    assert configModelProvider != null;
    this.configModelProvider = configModelProvider;
    assert contextProvider != null;
    this.contextProvider = contextProvider;
    assert debugModeInterceptorProvider != null;
    this.debugModeInterceptorProvider = debugModeInterceptorProvider;
    assert rootDetectedInterceptorProvider != null;
    this.rootDetectedInterceptorProvider = rootDetectedInterceptorProvider;
  }

  @Override
  public RetrofitClientProvider get() {  
    // Each get() call pulls all four dependencies again. Whether the interceptors are shared
    // therefore depends on the scope of their providers.
    RetrofitClientProvider provided = module.provideRetrofitClientProvider(configModelProvider.get(), contextProvider.get(), debugModeInterceptorProvider.get(), rootDetectedInterceptorProvider.get());
    // The non-null contract of the provides method is enforced at this point.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  /**
   * This static entry point is equivalent to the constructor.
   */
  public static Factory<RetrofitClientProvider> create(RestModule module,
      Provider<MirovelClientConfigModel> configModelProvider, Provider<Context> contextProvider,
      Provider<DebugModeInterceptor> debugModeInterceptorProvider,
      Provider<RootDetectedInterceptor> rootDetectedInterceptorProvider) {  
    return new RestModule_ProvideRetrofitClientProviderFactory(module, configModelProvider, contextProvider, debugModeInterceptorProvider, rootDetectedInterceptorProvider);
  }
}
