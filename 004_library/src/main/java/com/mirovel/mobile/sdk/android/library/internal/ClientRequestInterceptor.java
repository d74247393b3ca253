/*
 * Runs a two-round key agreement with the application gateway through an OkHttp interceptor chain
 * and stores the derived key. execute gets a UUID, the client id and a passphrase that
 * SecurityControls.getBinaryHash returns through reflection, and builds a JpakeSession from them.
 * It POSTs round-one data, and only after a CODE_ONE reply does it POST the processed answer. Once
 * round two is processed, the derived key goes to ClientInstanceHolder storage. The clientKeys
 * field holds the session between the rounds, so concurrent execute calls on one instance
 * overwrite each other's session.
 */
package com.mirovel.mobile.sdk.android.library.internal;

import com.google.gson.Gson;
import com.mirovel.mobile.sdk.android.library.model.MirovelClientConfigModel;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.URL;

import org.bouncycastle.crypto.CryptoException;

import unnamed.JpakeMessage;
import unnamed.JpakeSession;
import unnamed.ParticipantPayload;
import unnamed.ResultState;
import unnamed.Round1Payload;
import unnamed.SessionEnvelope;
import unnamed.StatusCode;

/**
 * The class is responsible for calling the application gateway with proper header fields (see build request) and to
 * make the handshake with the gateway.
 */
public final class ClientRequestInterceptor {

    /**
     * Assigned once in the static initializer from a decoded string.
     */
    private static final MediaType MEDIA_TYPE;

    private final Gson gson;
    private final MirovelClientConfigModel configModel;

    /**
     * Replaced on every execute call; processRound1, processRound2 and deriveKey all act on this
     * one session.
     */
    private JpakeSession clientKeys;

    public ClientRequestInterceptor(final MirovelClientConfigModel configModel) {
        this.configModel = configModel;
        gson = new Gson();
    }

    /**
     * Executes the interceptor.
     *
     * @return the result code of the handshake.
     */
    public int execute(final Interceptor.Chain chain) {
        // The outer try hands every Throwable, including those unwrapped from reflection, to
        // rethrow, so execute declares no checked exceptions.
        try {
            try {
                final String uuid = ClientInstanceHolder.getStorage().generateUuid();
                final String clientIdentifier = ClientInstanceHolder.getStorage().getId();

                final Object instance;
                try {
                    instance = Class.forName("com.mirovel.mobile.sdk.android.library.internal.security.SecurityControls")
                            .getMethod("getInstance", null).invoke(null, null);
                } catch (Throwable e) {
                    // Method.invoke wraps an exception thrown by the target in
                    // InvocationTargetException; getCause rethrows the original.
                    throw e.getCause();
                }
                final String passphrase;
                try {
                    passphrase = (String) Class.forName("com.mirovel.mobile.sdk.android.library.internal.security.SecurityControls")
                            .getMethod("getBinaryHash", null).invoke(instance, null);
                } catch (Throwable e) {
                    throw e.getCause();
                }

                // A fresh session is created per call from the client identifier and the
                // passphrase's characters.
                clientKeys = JpakeSession.create(clientIdentifier, passphrase.toCharArray());
                final String dataHandshake = gson.toJson(new SessionEnvelope(uuid, clientKeys.createRound1Payload()));

                final byte seed = ENCODED_DATA[0];
                // The path is resolved with java.net.URL relative resolution, so if the base URL
                // has no trailing slash, its last path segment is replaced.
                final Request handshakeRequest = buildRequest(dataHandshake, new URL(new URL(configModel.getBaseUrl()), decodeString(seed, (byte)(seed | 0x61), ENCODED_DATA[23])));
                final ParticipantPayload handshakeResponse = parseResponse(chain.proceed(handshakeRequest), Round1Payload.class);

                // A non-200 reply becomes a ResultState in parseResponse, and its flag is returned
                // here unless it equals CODE_ONE.
                if (StatusCode.CODE_ONE != handshakeResponse.getFlags()) {
                    return handshakeResponse.getFlags();
                }

                // For a 200 reply parseResponse built a Round1Payload, which is what this cast
                // expects.
                final String dataConfirmation = gson.toJson(new SessionEnvelope(uuid, clientKeys.processRound1(
                        (Round1Payload)handshakeResponse)));

                final Request confirmationRequest = buildRequest(dataConfirmation, new URL(new URL(configModel.getBaseUrl()), decodeString(seed,
                    (byte)(seed | 0x18), ENCODED_DATA[49])));
                final ParticipantPayload confirmationResponse = parseResponse(chain.proceed(confirmationRequest), JpakeMessage.class);

                if (StatusCode.CODE_ONE != confirmationResponse.getFlags()) {
                    return confirmationResponse.getFlags();
                }

                // The derived key is stored only after both rounds succeed; the earlier returns
                // leave storage untouched.
                clientKeys.processRound2((JpakeMessage)confirmationResponse);
                ClientInstanceHolder.getStorage().set(clientKeys.deriveKey((JpakeMessage)confirmationResponse));

            } catch (CryptoException | IOException e) {
                // Network and crypto failures become CODE_FOUR instead of propagating; other
                // throwables reach the outer catch.
                return StatusCode.CODE_FOUR;
            }

            return StatusCode.CODE_ONE;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Only a 200 body is parsed into responseType. 409 maps to pending, 410 to failed, and any
     * other code to completed. The body is read in every case, which consumes it.
     */
    private <T extends ParticipantPayload> ParticipantPayload parseResponse(final Response response, Class<T> responseType) throws IOException {
        ParticipantPayload apiResponse = null;

        final int responseCode = response.code();
        final String responseBody = response.body().string();

        if (200 == responseCode) {
            apiResponse = gson.fromJson(responseBody, responseType);
        } else if (409 == responseCode) {
            apiResponse = ResultState.ofPending();
        } else if (410 == responseCode) {
            apiResponse = ResultState.ofFailed();
        } else {
            apiResponse = ResultState.ofCompleted();
        }

        return apiResponse;
    }

    /**
     * Every handshake request is a POST that carries the app identifier, platform and version from
     * the config model under header names decoded at call time.
     */
    private Request buildRequest(final String requestData, final URL requestUrl) {
        return new Request.Builder().addHeader(decodeString(41, ENCODED_DATA[0], ENCODED_DATA[26]), configModel.getAppIdentifier())
                .addHeader(decodeString(41, 45, ENCODED_DATA[15]), configModel.getAppPlatform())
                .addHeader(decodeString(41, 117, ENCODED_DATA[0]), configModel.getAppVersion())
                .post(RequestBody.create(MEDIA_TYPE, requestData))
                .url(requestUrl)
                .build();
    }

    /**
     * The result has length+21 chars, and the first is value+47. Each later char subtracts
     * data[dataIndex] and adds 1, reading from 121-offsetSeed; offsetSeed 45, for example, starts
     * at index 76. The result is interned.
     */
    private static String decodeString(int value, int offsetSeed, int length) {
        length += 21;
        value += 47;
        int index = -1;
        int dataIndex = 121 - offsetSeed;
        final byte[] data = ENCODED_DATA;
        final byte[] decoded = new byte[length];
        length--;
        while (true) {
            index++;
            decoded[index] = (byte) value;
            if (index == length) {
                return new String(decoded, 0).intern();
            }
            final byte delta = data[dataIndex];
            dataIndex++;
            value = value - delta + 1;
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable propagates unchanged; the
        // RuntimeException return type only lets callers write throw rethrow(...).
        throw (T) thrown;
    }

    private static final byte[] ENCODED_DATA = {  0, -123, 127, -66, 44, -33, -30, 10, -1
, -1, -4, 6, 61, -19, -46, 1, 68, -40, -14, -12, 0, 11, -5, 2, -67, 15, 3, -12
, 66, -70, 70, 3, -56, 8, -12, 11, -14, 12, 8, -9, 7, 55, -57, -4, 6, -10, -14
, 1, 5, 4, 7, 3, -18, 12, -5, 2, 64, -58, -8, 5, 2, 52, 28, -66, -4, 8, -16, 0
, 15, -14, 56, -55, 2, 15,  58, -10, 44, -33, -30, 10, -1, -1, -4, 6, 61, -19, -46
, 1, 68, -34, -27,  12, -18, 15, -8, -2, 6,  -67, 15, 3, -12, 66, -70, 70, 3, -56, 8
, -12, 11, -14, 12, 8, -9, 7,  55, -54, -2, -4, 6, -9, 12, 44, -33, -30, 10, -1, -1, -4, 6
, 61, -19, -46, 1, 68, -27, -26, 0, -8, -5, 12, 4, -2, 5, -12};

    static {
        // Runs at class load. Static initializers execute in textual order, so ENCODED_DATA,
        // declared above, is already filled when decodeString reads it.
        MEDIA_TYPE = MediaType.parse(decodeString(50, 75, ENCODED_DATA[7]));
    }
}
