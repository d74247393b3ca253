/*
 * Dagger factory that builds a RetrofitClientProvider from six injected providers. Each get pulls
 * config, context, interceptor and three more interceptors from their providers in a fixed order,
 * casts them and passes them to a new RetrofitClientProvider. Nothing is cached here, so every
 * call yields a fresh client provider and re-asks every dependency provider; any sharing comes
 * from those providers. Instances are made only through create, since the constructor is private.
 */
package com.mirovel.mobile.sdk.android.library.internal;

import com.mirovel.mobile.sdk.android.library.internal.utils.infinum.RetrofitClientProvider;
import dagger.internal.Factory;
import javax.inject.Provider;

import android.content.Context;

import com.mirovel.mobile.sdk.android.library.model.MirovelClientConfigModel;
import com.squareup.okhttp.Interceptor;

public final class ClientModuleProvider implements Factory {

    @Override
    public final Object get() {
        // The providers are resolved in this order on every call, and each result is cast to the
        // type the RetrofitClientProvider constructor expects. A wrong type fails with ClassCastException before
        // any construction.
        final MirovelClientConfigModel config = (MirovelClientConfigModel)configProvider.get();
        final Context context = (Context)contextProvider.get();
        final Interceptor interceptor = (Interceptor)interceptorProvider.get();
        final RequestInterceptor keyStore = (RequestInterceptor)keyStoreProvider.get();
        final UserTokenInterceptor httpClient = (UserTokenInterceptor)httpClientProvider.get();
        final ClientTokenInterceptor token = (ClientTokenInterceptor)tokenProvider.get();
        // The constructor argument order differs from the order the providers are read in: context
        // comes before config.
        return new RetrofitClientProvider(context, config, interceptor, keyStore, httpClient, token);
    }

    private final AppComponent module;
    private final Provider configProvider;
    private final Provider contextProvider;
    private final Provider interceptorProvider;
    private final Provider keyStoreProvider;
    private final Provider httpClientProvider;
    private final Provider tokenProvider;

    /**
     * The asserts only run when assertions are enabled; without them a null provider surfaces as
     * NullPointerException on get.
     */
    private ClientModuleProvider(final AppComponent module, final Provider configProvider, final Provider contextProvider, final Provider interceptorProvider, final Provider keyStoreProvider, final Provider httpClientProvider, final Provider tokenProvider) {
        assert module != null;
        this.module = module;
        assert configProvider != null;
        this.configProvider = configProvider;
        assert contextProvider != null;
        this.contextProvider = contextProvider;
        assert interceptorProvider != null;
        this.interceptorProvider = interceptorProvider;
        assert keyStoreProvider != null;
        this.keyStoreProvider = keyStoreProvider;
        assert httpClientProvider != null;
        this.httpClientProvider = httpClientProvider;
        assert tokenProvider != null;
        this.tokenProvider = tokenProvider;
    }

    /**
     * The only way to get an instance; it takes the same seven arguments in the same order as the
     * private constructor.
     */
    public static ClientModuleProvider create(final AppComponent module, final Provider configProvider, final Provider contextProvider, final Provider interceptorProvider, final Provider keyStoreProvider, final Provider httpClientProvider, final Provider tokenProvider) {
        return new ClientModuleProvider(module, configProvider, contextProvider, interceptorProvider, keyStoreProvider, httpClientProvider, tokenProvider);
    }
}
