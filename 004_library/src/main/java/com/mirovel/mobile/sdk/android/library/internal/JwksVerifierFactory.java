package com.mirovel.mobile.sdk.android.library.internal;

import android.content.Context;
import com.mirovel.mobile.sdk.android.library.internal.utils.infinum.RetrofitClientProvider;
import com.mirovel.mobile.sdk.android.library.model.MirovelClientConfigModel;
import dagger.internal.Factory;
import javax.inject.Provider;

/**
 * Provides the id_token verifier.
 */
public final class JwksVerifierFactory implements Factory {
    private final ModelModule module;
    private final Provider contextProvider;
    private final Provider configProvider;
    private final Provider clientProviderProvider;
    /**
     * Must be the credentials manager provider, which the component assigns before this factory is
     * created.
     */
    private final Provider credentialsProvider;

    private JwksVerifierFactory(final ModelModule module, final Provider contextProvider, final Provider configProvider, final Provider clientProviderProvider, final Provider credentialsProvider) {
        assert module != null;
        this.module = module;
        assert contextProvider != null;
        this.contextProvider = contextProvider;
        assert configProvider != null;
        this.configProvider = configProvider;
        assert clientProviderProvider != null;
        this.clientProviderProvider = clientProviderProvider;
        assert credentialsProvider != null;
        this.credentialsProvider = credentialsProvider;
    }

    public static JwksVerifierFactory ˊ(final ModelModule module, final Provider contextProvider, final Provider configProvider, final Provider clientProviderProvider, final Provider credentialsProvider) {
        return new JwksVerifierFactory(module, contextProvider, configProvider, clientProviderProvider, credentialsProvider);
    }

    @Override
    public final Object get() {
        // Each cast relies on MirovelClientComponentImpl passing context, client config, the HTTP
        // client provider and the credentials manager in this order. A mismatch throws
        // ClassCastException only when get() first runs.
        final Context context = (Context) contextProvider.get();
        final MirovelClientConfigModel config = (MirovelClientConfigModel) configProvider.get();
        final RetrofitClientProvider clientProvider = (RetrofitClientProvider) clientProviderProvider.get();
        final CredentialsManager credentials = (CredentialsManager) credentialsProvider.get();
        // Each call builds a new verifier. The component's ScopedProvider keeps the first, which
        // the client registrar, the token service and the facade then share.
        return new JwksVerifier(context, config, clientProvider, credentials);
    }
}
