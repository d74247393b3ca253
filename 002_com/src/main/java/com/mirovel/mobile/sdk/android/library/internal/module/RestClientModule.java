/*
 * Supplies singleton Retrofit service interfaces for OAuth and authentication calls. Both
 * interfaces are built the same way, from a rest adapter made from the client config and the HTTP
 * client held by RetrofitClientProvider. That provider comes from the included RestModule.
 */
package com.mirovel.mobile.sdk.android.library.internal.module;

import com.mirovel.mobile.sdk.android.library.internal.retrofit.AuthenticationClient;
import com.mirovel.mobile.sdk.android.library.internal.retrofit.OAuthClient;
import com.mirovel.mobile.sdk.android.library.internal.utils.RetrofitUtils;
import com.mirovel.mobile.sdk.android.library.internal.utils.infinum.RetrofitClientProvider;
import com.mirovel.mobile.sdk.android.library.model.MirovelClientConfigModel;

import dagger.Module;
import dagger.Provides;

import javax.inject.Singleton;

@Module(includes = {RestModule.class})
public class RestClientModule {

  // With @Singleton, the component creates this OAuthClient once and reuses it for every
  // injection.
  @Provides
  @Singleton
  OAuthClient provideOAuthClient(final MirovelClientConfigModel model, final RetrofitClientProvider retrofitClientProvider) {
    return RetrofitUtils.getRestAdapter(model, retrofitClientProvider.getClient())
        .create(OAuthClient.class);
  }

  @Provides
  @Singleton
  AuthenticationClient provideAuthenticationClient(final MirovelClientConfigModel model, final RetrofitClientProvider retrofitClientProvider) {
    // Each method builds its own adapter through RetrofitUtils.getRestAdapter, so the two
    // interfaces do not share an adapter object in this code.
    return RetrofitUtils.getRestAdapter(model, retrofitClientProvider.getClient())
        .create(AuthenticationClient.class);
  }
}
