/*
 * Supplies the Context and MirovelClientConfigModel passed in at construction to a Dagger graph.
 * Each request returns those same two objects rather than building new ones.
 */
package com.mirovel.mobile.sdk.android.library.internal.module;

import android.content.Context;

import com.mirovel.mobile.sdk.android.library.model.MirovelClientConfigModel;

import dagger.Module;
import dagger.Provides;

import javax.inject.Singleton;

@Module
public class ContextModule {

    private final Context context;
    private final MirovelClientConfigModel configModel;

    /**
     * Both values are stored as given, and nothing here rejects null.
     */
    public ContextModule(final Context context, final MirovelClientConfigModel configModel) {
        this.context = context;
        this.configModel = configModel;
    }

    @Provides
    @Singleton
    Context provideContext() {
        return context;
    }

    @Provides
    @Singleton
    MirovelClientConfigModel provideConfigModel() {
        return configModel;
    }
}
