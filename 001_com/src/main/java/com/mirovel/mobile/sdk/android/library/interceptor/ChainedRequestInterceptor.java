/*
 * Adds the inherited user-agent header to each outgoing Retrofit request, then passes the same
 * request to an optional second interceptor supplied at construction.
 */
package com.mirovel.mobile.sdk.android.library.interceptor;

import com.mirovel.mobile.sdk.android.library.model.MirovelClientConfigModel;

import retrofit.RequestInterceptor;

public final class ChainedRequestInterceptor extends UserAgentRequestInterceptor {

    private final RequestInterceptor delegate;

    public ChainedRequestInterceptor(MirovelClientConfigModel config, RequestInterceptor delegate) {
        super(config);
        this.delegate = delegate;
    }

    @Override
    public final void intercept(RequestFacade request) {
        super.intercept(request);
        // A null delegate is allowed, and then only the inherited header is added.
        if (delegate == null) {
            return;
        }
        delegate.intercept(request);
    }
}
