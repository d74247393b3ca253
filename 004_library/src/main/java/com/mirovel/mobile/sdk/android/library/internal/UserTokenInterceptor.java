package com.mirovel.mobile.sdk.android.library.internal;

import com.mirovel.mobile.sdk.android.library.utils.AuthenticationHeaderBuilder;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

/**
 * Adds the user's access token that the session holds to each request as a bearer Authorization header; a
 * request goes out unchanged while the session holds none.
 */
public final class UserTokenInterceptor implements Interceptor {
    private final SecureSession session;

    public UserTokenInterceptor(final SecureSession session) {
        this.session = session;
    }

    @Override
    public Response intercept(final Chain chain) throws IOException {
        // The token is read on each request, so a token set or cleared in the session applies from
        // the next request on.
        return proceedWithBearer(chain, session.getAccessToken());
    }

    /** Sends the request with the token as a bearer Authorization header, or unchanged without one. */
    static Response proceedWithBearer(final Chain chain, final String token) throws IOException {
        final Request request = chain.request();
        // Only null skips the header: an empty token is still sent.
        if (token == null) {
            return chain.proceed(request);
        }
        // header() replaces any Authorization header the request already had.
        return chain.proceed(request.newBuilder()
                .header("Authorization", new AuthenticationHeaderBuilder().withAccessToken(token).buildForResource())
                .build());
    }
}
