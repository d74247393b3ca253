/*
 * OkHttp interceptor that passes each request through RequestSigner.sign, using the key from
 * SigningKeyHolder, and sends the result down the chain.
 */
package com.mirovel.mobile.sdk.android.library.internal;

import javax.inject.Inject;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Response;

import java.io.IOException;

public final class SignatureInterceptor implements Interceptor {
    private final SigningKeyHolder signingKeyHolder;

    @Inject
    public SignatureInterceptor(SigningKeyHolder signingKeyHolder) {
        this.signingKeyHolder = signingKeyHolder;
    }

    @Override
    public final Response intercept(Chain chain) throws IOException {
        // Calls getSigningKey for every request rather than once at construction.
        return chain.proceed(RequestSigner.sign(chain.request(), signingKeyHolder.getSigningKey()));
    }

}
