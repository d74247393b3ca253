/*
 * Wraps an OkHttp request into an encrypted POST and unwraps the encrypted reply. encryptRequest
 * turns the whole request into JSON through HttpJsonMapper, encrypts it with a key built from the
 * stored secret and UUID, and posts the first part of the result to baseUrl plus a fixed path,
 * with the UUID and the base64 second part in headers. decryptResponse pairs the reply body with
 * that second header, decrypts it to JSON and lets the mapper rebuild a Response tied to the
 * original request. Both directions call createSecretKey, so both fail once the storage is empty.
 */
package com.mirovel.mobile.sdk.android.library.internal;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.crypto.spec.SecretKeySpec;

public final class EncryptingRequestHandler {

    private final CryptoUtils encryptor;
    private final PasswordKeySpecFactory keyFactory;
    private final HttpJsonMapper converter;
    private final String baseUrl;

    /**
     * Each handler owns its own HttpJsonMapper, and that mapper keeps per-call URL state in
     * fields.
     */
    public EncryptingRequestHandler(final String baseUrl) {
        this.baseUrl = baseUrl;
        this.encryptor = new CryptoUtils();
        this.keyFactory = new PasswordKeySpecFactory();
        this.converter = new HttpJsonMapper();
    }

    public final Request encryptRequest(final Request originalRequest) throws GeneralSecurityException, IOException {
        // The method, path, headers and body are all serialized before encryption, and the key is
        // rebuilt on every call, so a change in storage applies to the next request.
        final ByteValuePair encrypted = CryptoUtils.encrypt(converter.toJson(originalRequest), createSecretKey());
        // The decoded path is appended to baseUrl as is, with no separator added; the first header
        // carries the same UUID that feeds key creation.
        return new Request.Builder().url(baseUrl + decode((byte) -encodedStrings[103], (byte) 50, (byte) encodedStrings[79]))
                .addHeader(decode((byte) (decodeKey & 0xbc), (byte) encodedStrings[20], (byte) encodedStrings[33]), ClientInstanceHolder.getStorage().getUuid())
                .addHeader(decode((byte) encodedStrings[0], (byte) encodedStrings[20], (byte) encodedStrings[5]), encrypted.secondAsBase64())
                .post(RequestBody.create(MediaType.parse(decode((byte) encodedStrings[5], (byte) encodedStrings[5], (byte) encodedStrings[20])), encrypted.getFirst()))
                .build();
    }

    public final Response decryptResponse(final Response encryptedResponse, final Request originalRequest) throws IOException, GeneralSecurityException {
        // body().bytes() reads the whole reply into memory and consumes it; the header name
        // matches the one encryptRequest writes, so the reply has to carry it back.
        final String json = CryptoUtils.decrypt(ByteValuePair.of(encryptedResponse.body().bytes(), encryptedResponse.header(decode((byte) encodedStrings[0], (byte) encodedStrings[20], (byte) encodedStrings[5]))), createSecretKey());
        return converter.toResponse(json, originalRequest);
    }

    /**
     * The IV of an encrypted response, read under the header name that encryptRequest writes.
     */
    public final String ivHeader(final Response encryptedResponse) {
        return encryptedResponse.header(decode((byte) encodedStrings[0], (byte) encodedStrings[20], (byte) encodedStrings[5]));
    }

    /**
     * Throws instead of returning a key when the ClientInstanceHolder check at the next line is true, so both
     * encrypt and decrypt fail together.
     */
    private static SecretKeySpec createSecretKey() throws GeneralSecurityException {
        if (ClientInstanceHolder.getStorage().isEmpty()) {
            throw new GeneralSecurityException(decode((byte) (decodeKey & 0x1da), (byte) (decodeKey & 0x1c), (byte) encodedStrings[22]));
        } else {
            // The key comes from the stored value and the UUID, so decrypting a reply only works
            // if both are unchanged since the request was encrypted.
            return PasswordKeySpecFactory.createKeySpec(ClientInstanceHolder.getStorage().get(), ClientInstanceHolder.getStorage().getUuid());
        }
    }

    // Decodes a string from the encoded table: count is the table position, start the length minus 12.
    private static String decode(short count, byte offset, int start) {int max = start + 12;
        // The first character is 97 minus offset, and each later one subtracts the next table
        // entry, starting at index count + 4.
        int r0 = 97 - offset;
        byte[] chars = new byte[max];
        int i = 0;
        int j = count + 3;
        while (true) {
            chars[i] = (byte)r0;
            if (i == max-1) {
                // With a high byte of zero each byte becomes one char from 0 to 255; for example
                // start 5 yields 17 chars.
                return new String(chars, 0).intern();
            }
            j++;
            r0 += -encodedStrings[j];
            i++;
        }
    }

    /**
     * Only its masked values are used, as decode arguments for two header names and the
     * empty-storage message.
     */
    private static int decodeKey=111;
    private static final byte[] encodedStrings = {63,-46,6,-59,-15,0,4,3,6,2,-19,11,-6,1,63,-54,-9,11,-15,-7,9,-4,15,1,-68,14,2,-13,65,-71,69,2,-62,8,-14,0,18,-6,2,56,-56,-19,21,-5,7,-13,7,2,43,-34,-31,9,-2,-2,-5,5,60,-38,-18,-14,0,10,-6,1,65,-28,-27,43,-34,-31,9,-2,-2,-5,5,60,-28,-45,-25,13,-1,-10,7,69,-84,5,79,-67,-15,13,4,-19,15,69,-83,14,2,-15,13,-15,84,-75,6,-20};
}
