/*
 * OkHttp interceptor that switches a session to payload encryption when the server rejects a plain
 * request. If the stored setting is already on, the whole chain goes through a new
 * PayloadEncryptionInterceptor. Otherwise the request proceeds plainly and the body is read in
 * full. A 400 whose JSON error code equals a fixed four-character code turns the setting on and
 * repeats the request through the encrypting interceptor; any other response is returned with a
 * body rebuilt from the text already read.
 */
package com.mirovel.mobile.sdk.android.library.internal;

import com.mirovel.mobile.sdk.android.library.internal.interceptor.PayloadEncryptionInterceptor;
import com.mirovel.mobile.sdk.android.library.internal.security.storage.PayloadEncryptionSettingStorage;
import com.google.gson.Gson;
import com.mirovel.mobile.sdk.android.library.model.MirovelClientConfigModel;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;

public final class InvalidGrantInterceptor implements Interceptor {

    private final Gson gson = new Gson();
    private final MirovelClientConfigModel config;
    private final PayloadEncryptionSettingStorage sessionState;

    public InvalidGrantInterceptor(final MirovelClientConfigModel config, final PayloadEncryptionSettingStorage sessionState) {
        this.config = config;
        this.sessionState = sessionState;
    }

    @Override
    public final Response intercept(final Chain chain) throws IOException {
        if (sessionState.isEnabled()) {
            return new PayloadEncryptionInterceptor(config).intercept(chain);
        } else {
            final Response response = chain.proceed(chain.request());
            final ResponseBody responseBody = response.body();
            final MediaType mediaType = responseBody.contentType();
            // string() reads and closes the original body, which is why a new body is built before
            // the response is returned.
            final String body = responseBody.string();
            if (isInvalidGrantError(response.code(), body)) {
                // The setting is turned on before the retry, so later requests go straight to the
                // encrypting path.
                sessionState.enable();
                return new PayloadEncryptionInterceptor(config).intercept(chain);
            } else {
                // The rebuilt body keeps the original media type and holds the text already read.
                final ResponseBody clone = ResponseBody.create(mediaType, body);
                return response.newBuilder().body(clone).build();
            }
        }
    }

    private boolean isInvalidGrantError(int code, final String body) {
        try {
            // Only a 400 is parsed; any other code returns false without looking at the body.
            if (code == 400) {
                final ErrorResponse error = gson.fromJson(body, ErrorResponse.class);
                // decodes the expected error code from the encoded table
                final byte[] chars = new byte[4];
                // Each step subtracts the next table entry plus 3 from the running value, reading
                // from index 4 onward.
                int i = 0;
                int j = 3;
                int r0 = 54;
                while (true) {
                    chars[i++] = (byte)r0;
                    if (i == 4) {
                        // equals is called on the decoded code, so a null error code gives false
                        // instead of an exception.
                        return new String(chars, 0).intern().equals(error.getErrorCode());
                    }
                    j++;
                    r0 = r0 - encodedStrings[j] - 3;
                }
            } else
                return false;
        } catch (final Exception e) {
            // A body that fails to parse, or parses to null, lands here and counts as no match.
            return false;
        }
    }

    private static final byte[] encodedStrings = {53,26,-47,-37,3,-3,-3};
}
