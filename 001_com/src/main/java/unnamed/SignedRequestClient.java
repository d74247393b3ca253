/*
 * Runs a two-round exchange with the server, driven by a JpakeSession built from the device ID and
 * a PIN, and stores the derived session key. In each round a SessionEnvelope holding the session
 * ID and the session's payload is serialized to JSON. buildRequest posts it with app headers, and
 * parseResponse maps the reply. A non-success status from either round ends the exchange early.
 * The jpakeSession field is shared state, replaced at the start of each call.
 */
package unnamed;

import com.google.gson.Gson;
import com.mirovel.mobile.sdk.android.library.model.MirovelClientConfigModel;
import com.mirovel.mobile.sdk.android.library.model.SdkComponents;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.bouncycastle.crypto.CryptoException;

public final class SignedRequestClient {
    /**
     * Media type of every request body, parsed once in the static block.
     */
    private static final MediaType JSON_MEDIA_TYPE;
    private final MirovelClientConfigModel configModel;
    private final Gson gson;
    /**
     * Replaced by each performKeyExchange; processRound2 is called on it before deriveKey.
     */
    private JpakeSession jpakeSession;
    public SignedRequestClient(MirovelClientConfigModel model) {
        this.configModel = model;
        this.gson = new Gson();
    }

    // Runs the two-round key exchange with the server and stores the derived key; returns a status code.
    public final int performKeyExchange(Interceptor.Chain chain) {
        try {
            try {
                String sessionId = SdkComponents.getSessionManager().getSessionId();
                String deviceId = SdkComponents.getSessionManager().getDeviceId();
                Object pinProvider;
                try {
                    // The PIN comes from an object returned by a static no-argument method on a
                    // class resolved by name, then read through a no-argument method on that
                    // object.
                    pinProvider = ClassResolver.resolve("\u02c9").getMethod("\u02ca", null).invoke(null, null);
                } catch (Throwable e) {
                    throw e.getCause();
                }
                String pin;
                try {
                    pin = (String) ClassResolver.resolve("\u02c9").getMethod("\u02cb", null).invoke(pinProvider, null);
                } catch (Throwable e) {
                    throw e.getCause();
                }
                // A null PIN throws NullPointerException at toCharArray.
                this.jpakeSession = JpakeSession.create(deviceId, pin.toCharArray());
                // Round 1 posts the session's first payload. A 200 reply is parsed as
                // Round1Payload; any other code becomes a status-only result.
                ParticipantPayload response = parseResponse(chain.proceed(buildRequest(this.gson.toJson(new SessionEnvelope<>(sessionId, this.jpakeSession.createRound1Payload())), this.configModel.getBaseUrl() + decodeString((short) 50, (byte) encodedData[58], (byte) (encodedData[13] + 1)))), Round1Payload.class);
                // Flags other than CODE_ONE are returned as they are, and round 2 is skipped.
                if (StatusCode.CODE_ONE != response.getFlags()) {
                    return response.getFlags();
                }
                Round1Payload round1Payload = (Round1Payload) response;
                // Round 2 posts the session's answer to the server's round-1 payload, and a 200
                // reply is parsed as JpakeMessage.
                ParticipantPayload response2 = parseResponse(chain.proceed(buildRequest(this.gson.toJson(new SessionEnvelope<>(sessionId, this.jpakeSession.processRound1(round1Payload))), this.configModel.getBaseUrl() + decodeString((short) 50, (byte) -encodedData[11], (short) 93))), JpakeMessage.class);
                if (StatusCode.CODE_ONE != response2.getFlags()) {
                    return response2.getFlags();
                }
                JpakeMessage round2Message = (JpakeMessage) response2;
                this.jpakeSession.processRound2(round2Message);
                // The key is stored in the session manager only after both rounds succeed.
                SdkComponents.getSessionManager().setSessionKey(this.jpakeSession.deriveKey(round2Message));
                return StatusCode.CODE_ONE;
            } catch (CryptoException e) {
                return StatusCode.CODE_FOUR;
            } catch (IOException e2) {
                return StatusCode.CODE_FOUR;
            }
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }
    private <T extends ParticipantPayload> ParticipantPayload parseResponse(Response response, Class<T> messageType) throws IOException {
        int code = response.code();
        // The body is read even for non-200 codes; ResponseBody.string also closes it.
        String responseBody = response.body().string();
        if (200 == code) {
            return this.gson.fromJson(responseBody, messageType);
        }
        // 409 maps to pending, 410 to failed, and any other non-200 code, such as 500, to
        // completed; the body is ignored in those cases.
        return 409 == code ? ResultState.ofPending() : 410 == code ? ResultState.ofFailed() : ResultState.ofCompleted();
    }
    private Request buildRequest(String json, String url) {
        // Three headers carry the app identifier, platform and version from the config, with
        // header names built by decodeString.
        Request.Builder builder = new Request.Builder().addHeader(decodeString((byte) encodedData[39], (byte) -encodedData[40], (short) 117), this.configModel.getAppIdentifier());
        byte b = (byte) encodedData[39];
        // While seed keeps its initial value, seed & 0x16e is 216 & 366 = 72.
        return builder.addHeader(decodeString(b, b, (byte) (seed & 0x16e)), this.configModel.getAppPlatform()).addHeader(decodeString((byte) encodedData[39], (byte) encodedData[45], (byte) encodedData[20]), this.configModel.getAppVersion()).post(RequestBody.create(JSON_MEDIA_TYPE, json)).url(url).build();
    }

    private static final byte[] encodedData = {68, -27, 113, 85, -44, 33, 30, -10, 1, 1, 4, -6, -61, 19, 46, -1, -68, 40, 14, 12, 0, -11, 5, -2, 67, -15, -3, 12, -66, 70, -70, -3, 56, -8, 12, -11, 14, -12, -8, 9, -7, -55, 57, 4, -6, 10, 14, -1, -5, -4, -7, -3, 18, -12, 5, -2, -64, 58, 8, -5, -2, -52, -28, 66, 4, -8, 16, 0, -15, 14, -56, 55, -2, -15, -58, 10, -44, 33, 30, -10, 1, 1, 4, -6, -61, 19, 46, -1, -68, 34, 27, -12, 18, -15, 8, 2, -6, 67, -15, -3, 12, -66, 70, -70, -3, 56, -8, 12, -11, 14, -12, -8, 9, -7, -55, 54, 2, 4, -6, 9, -12, -44, 33, 30, -10, 1, 1, 4, -6, -61, 19, 46, -1, -68, 27, 26, 0, 8, 5, -12, -4, 2, -5, 12};
    private static int seed = 216;

    // Decodes an obfuscated string from encodedData.
    private static String decodeString(short s, short s2, short s3) {
        // The first byte is 97 - s and the output holds 31 - s2 bytes. Each later byte adds the
        // next encodedData entry plus one, reading from index s3 + 4.
        int i = 97 - s;
        int i2 = 31 - s2;
        byte[] bArr = encodedData;
        int i3 = s3 + 4;
        int i4 = 0;
        byte[] bArr2 = new byte[i2];
        while (true) {
            bArr2[i4] = (byte) i;
            i4++;
            if (i4 == i2) {
                // The result is interned here, so callers receive canonical instances.
                return new String(bArr2, 0).intern();
            }
            int i5 = i3 + 1;
            i += bArr[i3] + 1;
            i3 = i5;
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Generic erasure removes the cast, so the Throwable passed in is thrown unchanged.
        throw (T) thrown;
    }

    static {
        byte b = (byte) encodedData[20];
        byte b2 = b;
        // Static fields and blocks initialize in textual order, and this block comes after
        // encodedData, which decodeString reads.
        JSON_MEDIA_TYPE = MediaType.parse(decodeString(b, b2, (byte) (b2 | 42)));
    }
}
