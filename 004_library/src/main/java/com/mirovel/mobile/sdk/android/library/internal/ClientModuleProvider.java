package com.mirovel.mobile.sdk.android.library.internal;

import android.content.Context;

import com.mirovel.mobile.sdk.android.library.model.MirovelClientConfigModel;
import com.squareup.okhttp.Interceptor;

public final class ClientModuleProvider implements u30fd {

    @Override
    public final Object ˊ() {
        // The providers are resolved in this order on every call, and each result is cast to the
        // type the u1d6a constructor expects. A wrong type fails with ClassCastException before
        // any construction.
        final MirovelClientConfigModel config = (MirovelClientConfigModel)configProvider.ˊ();
        final Context context = (Context)contextProvider.ˊ();
        final Interceptor interceptor = (Interceptor)interceptorProvider.ˊ();
        final u1d4b keyStore = (u1d4b)keyStoreProvider.ˊ();
        final u1d36 httpClient = (u1d36)httpClientProvider.ˊ();
        final u1421 token = (u1421)tokenProvider.ˊ();
        return new u1d6a(context, config, interceptor, keyStore, httpClient, token);
    }

    private final u1466 module;
    private final u1eca configProvider;
    private final u1eca contextProvider;
    private final u1eca interceptorProvider;
    private final u1eca keyStoreProvider;
    private final u1eca httpClientProvider;
    private final u1eca tokenProvider;

    /**
     * Every dependency is required. The asserts check for null only when assertions are enabled,
     * and module is stored without being used in ˊ().
     */
    private ClientModuleProvider(final u1466 module, final u1eca configProvider, final u1eca contextProvider, final u1eca interceptorProvider, final u1eca keyStoreProvider, final u1eca httpClientProvider, final u1eca tokenProvider) {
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

    public static ClientModuleProvider create(final u1466 module, final u1eca configProvider, final u1eca contextProvider, final u1eca interceptorProvider, final u1eca keyStoreProvider, final u1eca httpClientProvider, final u1eca tokenProvider) {
        return new ClientModuleProvider(module, configProvider, contextProvider, interceptorProvider, keyStoreProvider, httpClientProvider, tokenProvider);
    }
}
