/*
 * Holds the Android Context and client config passed at construction and hands the same two
 * instances back through package-private getters; ClientConfigProvider reads the config from here.
 */
package com.mirovel.mobile.sdk.android.library.internal;

import javax.inject.Singleton;
import android.content.Context;

import com.mirovel.mobile.sdk.android.library.model.MirovelClientConfigModel;

public final class ClientConfigContext {

    private final Context context;
    private final MirovelClientConfigModel config;

    /**
     * Neither argument is checked for null; a null config is only caught later, when
     * ClientConfigProvider.get throws NullPointerException.
     */
    public ClientConfigContext(final Context context, final MirovelClientConfigModel config) {
        this.context = context;
        this.config = config;
    }

    @Singleton
    final Context getContext() {
        return context;
    }

    @Singleton
    final MirovelClientConfigModel getConfig() {
        return config;
    }
}
