/*
 * Wraps OkHttp requests in an encrypted envelope and unwraps the encrypted replies.
 * buildSignedRequest serializes the request, encrypts it with a key from createSessionKey, and
 * posts the ciphertext to baseUrl plus a decoded path with two decoded headers. unwrapResponse
 * reads the body and the same metadata header back, rebuilds the key the same way, and decrypts.
 * Both directions depend on createSessionKey returning the same key, so the session-manager values
 * must not change between them.
 */
package unnamed;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;

import javax.crypto.spec.SecretKeySpec;

public final class SignedHttpClient {

    private static final byte[] encodedStrings = {38, 60, 112, -105, 15, 0, -4, -3, -6, -2, 19, -11, 6, -1, -63, 54, 9, -11, 15, 7,
            -9, 4, -15, -1, 68, -14, -2, 13, -65, 71, -69, -2, 62, -8, 14, 0, -18, 6, -2, -56, 56, 19, -21, 5, -7, 13,
            -7, -2, -43, 34, 31, -9, 2, 2, 5, -5, -60, 38, 18, 14, 0, -10, 6, -1, -65, 28, 27, -43, 34, 31, -9, 2, 2, 5,
            -5, -60, 28, 45, 25, -13, 1, 10, -7, -69, 84, -5, -79, 67, 15, -13, -4, 19, -15, -69, 83, -14, -2, 15, -13,
            15, -84, 75, -6, 20};

    private final String baseUrl;
    private final AesCipher crypto;
    private final JsonHttpConverter cipher;
    private final KeyDeriver keyDeriver;

    public final Request buildSignedRequest(final Request request)
            throws GeneralSecurityException, IOException {
        final byte[] payload = cipher.serializeRequest(request);
        final SecretKeySpec encryptionKey = createSessionKey();
        // The result has two parts: getRawBytes goes into a header and getKeyBytes becomes the
        // POST body.
        final KeyMaterial keySpec = AesCipher.encrypt(payload, encryptionKey);
        final byte urlSeed = encodedStrings[15];
        // The decoded suffix is appended directly, with no separator added, so baseUrl must end
        // the way the suffix expects.
        final String url = new StringBuilder().append(baseUrl)
                .append(decodeString(urlSeed, (byte) (urlSeed - 4), encodedStrings[52])).toString();
        return new Request.Builder().url(url)
                .addHeader(decodeString((byte) (encodedStrings[50] - 1), encodedStrings[16], encodedStrings[19]),
                        com.mirovel.mobile.sdk.android.library.model.SdkComponents.getSessionManager().getAuthRequestManager())
                .addHeader(decodeString((byte) -encodedStrings[11], encodedStrings[16], encodedStrings[4]), keySpec.getRawBytes())
                .post(RequestBody.create(MediaType.parse(decodeString((byte) (encodedStrings[101] - 1), encodedStrings[5],
                        encodedStrings[12])), keySpec.getKeyBytes())).build();
    }

    public final Response unwrapResponse(final Response response, final Request originalRequest)
            throws IOException, GeneralSecurityException {
        // The OkHttp body can be read only once; it is consumed here.
        final byte[] body = response.body().bytes();
        // Decoded with the same arguments as the header name in buildSignedRequest, so it reads
        // back the value sent there.
        final String metadata = response.header(decodeString((byte) -encodedStrings[11], encodedStrings[16], encodedStrings[4]));
        final KeyMaterial keySpec = KeyMaterial.ofBase64(body, metadata);
        final SecretKeySpec decryptionKey = createSessionKey();
        final String plaintext = AesCipher.decrypt(keySpec, decryptionKey);
        return cipher.toResponse(plaintext, originalRequest);
    }

    private static SecretKeySpec createSessionKey() throws GeneralSecurityException {
        // While the token manager returns true, no key is derived and both directions fail with a
        // GeneralSecurityException carrying a decoded message.
        if (com.mirovel.mobile.sdk.android.library.model.SdkComponents.getSessionManager().getTokenManager()) {
            byte messageSeed = encodedStrings[5];
            throw new GeneralSecurityException(decodeString(messageSeed, (byte) (messageSeed | 0xc), encodedStrings[5]));
        } else {
            // BigInteger(String) parses a decimal string and throws NumberFormatException for
            // non-numeric input.
            final BigInteger base = new BigInteger(com.mirovel.mobile.sdk.android.library.model.SdkComponents.getSessionManager().getRegistrationManager());
            final String salt = com.mirovel.mobile.sdk.android.library.model.SdkComponents.getSessionManager().getAuthRequestManager();
            return KeyDeriver.deriveKey(base, salt);
        }
    }

    // Decodes a string from the obfuscated table.
    private static String decodeString(byte offsetSeed, int valueSeed, short lengthSeed) {
        // Output length is 27 - lengthSeed and the first byte is 97 - valueSeed. position starts
        // at 77 - offsetSeed but is incremented before use, so the first delta added is
        // encodedStrings[78 - offsetSeed], with no extra offset.
        int value = 97 - valueSeed;
        int position = 77 - offsetSeed;
        int lastIndex = 27 - lengthSeed;
        int index = -1;
        byte[] decoded = new byte[lastIndex];
        lastIndex--;
        while (true) {
            index++;
            decoded[index] = (byte) value;
            position++;
            if (index == lastIndex) {
                return new String(decoded, 0).intern();
            }
            value += encodedStrings[position];
        }
    }

    public SignedHttpClient(final String baseUrl) {
        super();
        this.baseUrl = baseUrl;
        this.crypto = new AesCipher();
        this.keyDeriver = new KeyDeriver();
        this.cipher = new JsonHttpConverter();
    }
}
