package com.mirovel.mobile.sdk.android.library.internal;

import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Response;

import java.io.IOException;

/**
 * Adds the client's access token (client credentials grant) that the session holds to each request as a bearer Authorization header; a
 * request goes out unchanged while the session holds none.
 */
public final class ClientTokenInterceptor implements Interceptor {
    private final SecureSession session;

    public ClientTokenInterceptor(final SecureSession session) {
        this.session = session;
    }

    @Override
    public Response intercept(final Chain chain) throws IOException {
        // Same bearer logic as UserTokenInterceptor; only the token differs. The session's
        // secondary access token is read on every request, not cached here.
        return UserTokenInterceptor.proceedWithBearer(chain, session.getSecondaryAccessToken());
    }
}
