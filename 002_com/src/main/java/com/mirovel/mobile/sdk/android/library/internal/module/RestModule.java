/*
 * Provides singleton networking pieces: an InterceptorHelper, a DebugModeInterceptor, a
 * RootDetectedInterceptor, and a RetrofitClientProvider. The RetrofitClientProvider is built from
 * the client config, a Context from the included ContextModule, and the two interceptors.
 * InterceptorHelper is not passed into any other provider in this module.
 */
package com.mirovel.mobile.sdk.android.library.internal.module;

import android.content.Context;

import com.mirovel.mobile.sdk.android.library.internal.interceptor.DebugModeInterceptor;
import com.mirovel.mobile.sdk.android.library.internal.interceptor.InterceptorHelper;
import com.mirovel.mobile.sdk.android.library.internal.interceptor.RootDetectedInterceptor;
import com.mirovel.mobile.sdk.android.library.internal.utils.infinum.RetrofitClientProvider;
import com.mirovel.mobile.sdk.android.library.model.MirovelClientConfigModel;

import dagger.Module;
import dagger.Provides;

import javax.inject.Singleton;

@Module(includes = {ContextModule.class})
public class RestModule {

  @Provides
  @Singleton
  InterceptorHelper provideInterceptorHelper() {
    return new InterceptorHelper();
  }

  @Provides
  @Singleton
  DebugModeInterceptor provideDebugModeInterceptor() {
    return new DebugModeInterceptor();
  }

  @Provides
  @Singleton
  RootDetectedInterceptor provideRootModeInterceptor() {
    return new RootDetectedInterceptor();
  }

  // The debug and root interceptors injected here are the singleton instances returned by the
  // methods above. The Context comes from ContextModule.
  @Provides
  @Singleton
  RetrofitClientProvider provideRetrofitClientProvider(final MirovelClientConfigModel configModel, final Context context,
                                                  final DebugModeInterceptor debugModeInterceptor, final RootDetectedInterceptor rootDetectedInterceptor) {
    // The arguments arrive as config before context, but the constructor takes context first, so
    // this call reorders them.
    return new RetrofitClientProvider(context, configModel, debugModeInterceptor, rootDetectedInterceptor);
  }
}
