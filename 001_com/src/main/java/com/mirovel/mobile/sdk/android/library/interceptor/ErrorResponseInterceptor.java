/*
 * Wraps each OkHttp call and chooses, per call, whether to send it directly or through a new
 * RetryingInterceptor. When the StartupFlagStore flag is already set, the call skips the direct
 * send and takes the retrying path. The flag is set when a 400 response has one particular error
 * code in its JSON body, and that call is then sent again through the retrying path. In every
 * other case the response is rebuilt around its body text, which has already been read, and
 * returned.
 */
package com.mirovel.mobile.sdk.android.library.interceptor;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.mirovel.mobile.sdk.android.library.model.MirovelClientConfigModel;
import com.mirovel.mobile.sdk.android.library.model.entity.CodeResponse;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;

public final class ErrorResponseInterceptor implements Interceptor {

    private static final byte[] encodedCode = {34, -122, -65, 114, -3, 3, 3};
    private final Gson gson = new Gson();
    private final MirovelClientConfigModel configModel;
    private final StartupFlagStore flagStore;

    public ErrorResponseInterceptor(MirovelClientConfigModel configModel, StartupFlagStore flagStore) {
        this.configModel = configModel;
        this.flagStore = flagStore;
    }

    @Override
    public final Response intercept(Chain chain) throws IOException {
        // The flag is checked on every call, so once it is set, every later call goes straight to
        // the retrying path.
        if (flagStore.isFlagSet()) {
            return new RetryingInterceptor(configModel).intercept(chain);
        }

        final Response response = chain.proceed(chain.request());

        final MediaType contentType = response.body().contentType();
        // Reading the body consumes it, so its text and content type are kept here to build a
        // replacement body at the end.
        final String bodyString = response.body().string();

        boolean matchesErrorCode = false;

        if (response.code() == 400) {
            CodeResponse codeResponse = null;
            try {
                codeResponse = gson.fromJson(bodyString, CodeResponse.class);
            } catch (JsonParseException e) {
                // A body that is not JSON leaves the match false.
            }
            // Builds the four bytes of the expected error code from the table, so the code does
            // not appear as a literal.
            final byte[] stringBytes = new byte[4];
            int b = 54;
            for (int i = 0; i < 4; i++) {
                if (i > 0) {
                    b += encodedCode[i + 3] - 3;
                }
                stringBytes[i] = (byte) b;
            }
            // Gson returns null for an empty body, and that case leaves the match false, just like
            // a body that is not JSON.
            matchesErrorCode = codeResponse != null
                    && new String(stringBytes, 0).intern().equals(codeResponse.getErrorCode());
        }

        if (matchesErrorCode) {
            flagStore.setFlag();
            // The direct response is abandoned and the chain proceeds again, so the server
            // receives this request a second time.
            return new RetryingInterceptor(configModel).intercept(chain);
        }

        final ResponseBody body = ResponseBody.create(contentType, bodyString);
        return response.newBuilder().body(body).build();
    }

}
