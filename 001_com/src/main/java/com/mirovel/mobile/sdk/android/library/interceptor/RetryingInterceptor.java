/*
 * Sends each call through SignedHttpClient, which rewrites the request before it is sent and
 * unwraps the response afterwards. Before sending, the session manager is asked whether to
 * refresh, and if so SessionInterceptor runs on the chain and retryCount goes up. A response with
 * status 400 or above, or one missing a required header, is closed and ends in an IOException. The
 * exception is a 410 below the cap, which invalidates the session and re-enters intercept.
 * retryCount returns to zero on success or when the cap is hit.
 */
package com.mirovel.mobile.sdk.android.library.interceptor;

import com.mirovel.mobile.sdk.android.library.model.MirovelClientConfigModel;
import com.mirovel.mobile.sdk.android.library.model.SdkComponents;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.security.GeneralSecurityException;

import unnamed.SessionInterceptor;
import unnamed.SignedHttpClient;

public final class RetryingInterceptor implements Interceptor {

    private static final byte[] encodedMessages = {10, -45, -86, 4, -23, -4, 1, 11, 5, 72, -80, 9, 83, -63, -8, 6, 4, -4, 11, 9, 10, 6, -15, 19, 73, -83, 18, -7, 16, 76, -62, 5, 2, -4, 10, -5, 14, 72, -69, -1, 12, -8, 21, -14, 3, 6, 1, 22, -13, 3, 7, 17, 47, -30, -27, 13, 2, 2, -1, 9, 64, -24, -41, -23, -4, 1, 11, 5, 72, -80, 9, 83, -63, -11, 17, 8, -15, 19, 73, -61, 69, -68, 11, -9, 14, -11, 15, 11, -6, 10};
    private final SignedHttpClient requestRewriter;
    private final SessionInterceptor signer;

    /**
     * Per-instance count of session refreshes. ErrorResponseInterceptor creates a new instance for
     * each call, so there it starts at zero.
     */
    private int retryCount = 0;

    public RetryingInterceptor(MirovelClientConfigModel config) {
        signer = new SessionInterceptor(config);
        requestRewriter = new SignedHttpClient(config.getBaseUrl());
    }

    @Override
    public final Response intercept(Chain chain) throws IOException {
        if (SdkComponents.getSessionManager().shouldRefreshSession()) {
            retryCount++;
            // Anything the signer returns is ignored, and the request sent below is still taken
            // from the chain.
            signer.intercept(chain);
        }
        return proceedWithRetry(chain);
    }

    private Response proceedWithRetry(Chain chain) throws IOException {
        try {
            final Request request = chain.request();
            final Response response = chain.proceed(requestRewriter.buildSignedRequest(request));

            // error status or missing required header
            if (response.code() >= 400 || isNullOrEmpty(response.header(decode((byte) 37, (byte) encodedMessages[6], (byte) encodedMessages[7]).intern()))) {
                // The body is closed before any throw or re-entry, so the failed response does not
                // hold its connection.
                response.body().close();
                // This check comes before the 410 branch, so after three counted refreshes even a
                // 410 ends in an IOException and the count is reset for the next call.
                if (retryCount >= 3) {
                    retryCount = 0;
                    throw new IOException(decode((byte) encodedMessages[42], (byte) (encodedMessages[6] - 1), (byte) (encodedMessages[6] - 1)).intern());
                }
                if (response.code() == 410) {
                    SdkComponents.getSessionManager().invalidateSession();
                    // Re-entering counts another refresh if the session manager asks for one. For
                    // example, a server that answers 410 every time, with a refresh requested each
                    // round, ends in the IOException once the count reaches 3.
                    return this.intercept(chain);
                }
                throw new IOException(decode((byte) (encodedMessages[6] - 1), (byte) (encodedMessages[6] - 1), (byte) (encodedMessages[6] - 1 | 0x3b)).intern());
            }

            retryCount = 0;
            // Unwrapping receives the chain's original request, not the rewritten one that was
            // sent.
            return requestRewriter.unwrapResponse(response, chain.request());
        } catch (GeneralSecurityException e) {
            // Signing failures become IOException, the only checked type intercept may throw.
            throw new IOException(e);
        }
    }

    private static boolean isNullOrEmpty(String value) {
        return value == null || "".equals(value);
    }

    // Decodes a string stored in the byte table.
    private static String decode(int keyOffset, int dataOffset, short length) {
        // The output has 49 − keyOffset bytes. k is incremented before each read, so the first
        // entry read is at 63 − length. The first byte is 70 + 18·dataOffset, and each later byte
        // adds 4 minus the table entry to the running value.
        byte[] strBytes = new byte[49 - keyOffset];
        for (int i = 0, k = 62 - length, b = 70 + 18 * dataOffset; ; i++) {
            k++;
            strBytes[i] = (byte) b;
            if (i == strBytes.length - 1) {
                return new String(strBytes, 0);
            }
            b += 4 - encodedMessages[k];
        }
    }

}
