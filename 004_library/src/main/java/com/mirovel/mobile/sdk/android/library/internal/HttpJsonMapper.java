/*
 * Converts between OkHttp messages and a JSON envelope. toJson copies the body into memory as
 * base64, gets a random nonce through reflection, cuts the URL down to path, query and fragment,
 * gathers the headers plus the body's content type and serializes all of that as a
 * RequestMessageBody. toResponse parses a ResponseData, supplies a default content type when none
 * is given, decodes the base64 body and builds an HTTP/1.1 Response with the parsed status and the
 * caller's original request. One Gson instance serves both directions, and the URI and path
 * builder fields are rewritten by every toJson call.
 */
package com.mirovel.mobile.sdk.android.library.internal;

import com.mirovel.mobile.sdk.android.library.internal.security.SecureRandomProvider;
import com.google.gson.Gson;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Protocol;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;

import okio.Buffer;

import org.spongycastle.util.encoders.Base64;

public final class HttpJsonMapper {

    private final Gson gson = new Gson();

    /**
     * Set only inside pathQueryFragment and read nowhere else; each call replaces the previous
     * values.
     */
    private URI uri;
    private StringBuilder pathBuilder;

    public String toJson(final Request request) throws IOException {
        try {
            byte[] bodyBytes;
            final RequestBody requestBody = request.body();
            if (null == requestBody) {
                // A missing body becomes zero bytes, so the base64 body field is an empty string.
                bodyBytes = new byte[0];
            } else {
                final Buffer bodyBuffer = new Buffer();
                // writeTo copies the entire body into an in-memory okio Buffer, so large bodies
                // are held whole.
                requestBody.writeTo(bodyBuffer);
                bodyBytes = bodyBuffer.readByteArray();
            }
            final String base64Body = Base64.toBase64String(bodyBytes);
            final Object random;
            try {
                random = Class.forName("com.mirovel.mobile.sdk.android.library.internal.security.SecureRandomProvider").getMethod("getInstance").invoke(null);
            } catch (final Throwable e) {
                // Reflective failures are rethrown as their cause; a failure with no cause makes
                // getCause return null, and throwing null raises NullPointerException instead.
                throw e.getCause();
            }
            final int randomValue;
            try {
                // The value from nextInt(100), unboxed from Integer, is the argument passed to
                // nextString below.
                randomValue = (Integer) Class.forName("com.mirovel.mobile.sdk.android.library.internal.security.SecureRandomProvider")
                        .getMethod("nextInt", int.class).invoke(random, 100);
            } catch (final Throwable e) {
                throw e.getCause();
            }
            final Object nonceGenerator;
            try {
                // A new generator is built through its no-argument constructor on every call, so
                // no generator state carries over between requests.
                nonceGenerator = Class.forName("com.mirovel.mobile.sdk.android.library.security.RandomStringGenerator")
                        .getDeclaredConstructor().newInstance();
            } catch (final Throwable e) {
                throw e.getCause();
            }
            final String nonce;
            try {
                nonce = (String) Class.forName("com.mirovel.mobile.sdk.android.library.security.RandomStringGenerator")
                        .getMethod("nextString", int.class).invoke(nonceGenerator, randomValue);
            } catch (final Throwable e) {
                throw e.getCause();
            }
            // Scheme, host and port are dropped here; the encrypted request is sent to the
            // handler's own base URL instead.
            final String pathQueryFragment = pathQueryFragment(request.urlString());
            final RequestMessageBody requestData=new RequestMessageBody(pathQueryFragment,request.method(),headerMap(request,requestBody),base64Body,nonce);
            return gson.toJson(requestData);
        } catch (final Throwable thrown) {
            // Any throwable, checked or not, leaves unchanged, even types the method does not
            // declare.
            throw sneakyThrow(thrown);
        }
    }

    private String pathQueryFragment(final String rawUrl) throws IOException {try {
        uri = new URI(rawUrl);
            pathBuilder = new StringBuilder(uri.getRawPath());
        final String query = uri.getRawQuery();
        final boolean isQueryEmpty = null == query || query.isEmpty();
        if (!isQueryEmpty) {
            pathBuilder.append('?').append(query);
        }
        final String fragment = uri.getFragment();
        final boolean isFragmentEmpty = null == fragment || fragment.isEmpty();
        if (!isFragmentEmpty) {
            pathBuilder.append('#').append(fragment);
        }
        return pathBuilder.toString();
        } catch (URISyntaxException e) {
            // A URL that java.net.URI rejects is reported as an IOException whose cause is the
            // URISyntaxException.
            throw new IOException(decode((byte) (encodedStrings[10] + 1), (byte) -encodedStrings[5], (byte) encodedStrings[49]).intern(), e);
        }
    }

    private static HashMap headerMap(final Request request, final RequestBody requestBody) {
        final Headers headers = request.headers();
        final HashMap<String, String> headersMap = new HashMap<>();
        // OkHttp's Headers.get returns the last value for a name, so repeated header names
        // collapse to one entry holding the last value.
        for (int i = 0; i < headers.size(); i++) {
            headersMap.put(headers.name(i), headers.get(headers.name(i)));
        }
        final boolean shouldAddContentType = null != requestBody && requestBody.contentType() != null;
        // Only a body with a content type adds this entry; it replaces an existing entry only when
        // the key matches exactly, since HashMap is case-sensitive.
        if (shouldAddContentType) {
            headersMap.put(decode((byte) (encodedStrings[22] + 1), (byte) -encodedStrings[7], (byte) (-encodedStrings[7] - 5)).intern(), requestBody.contentType().toString());
        }
        return headersMap;
    }

    public Response toResponse(final String json, final Request originalRequest) {
        final ResponseData responseData = gson.fromJson(json, ResponseData.class);
        final Headers headers = Headers.of(responseData.getHeaders());
        String contentType = headers.get(decode((byte) (encodedStrings[22] + 1), (byte) -encodedStrings[7], (byte) (-encodedStrings[7] - 5)).intern());
        // A missing or empty Content-Type falls back to a fixed decoded default so MediaType.parse
        // gets a value.
        if (contentType == null || contentType.isEmpty()) {
            contentType = decode((byte) (encodedStrings[45] - 1), (byte) (encodedStrings[22] + 1), (byte) ((encodedStrings[22] + 1) | 0xc)).intern();
        }
        final ResponseBody responseBody;
        // A null or empty body yields an empty response body; otherwise the text is base64-decoded
        // into raw bytes.
        if (responseData.getBody() == null || responseData.getBody().isEmpty()) {
            responseBody = ResponseBody.create(MediaType.parse(contentType), "");
        } else {
            responseBody = ResponseBody.create(MediaType.parse(contentType), Base64.decode(responseData.getBody()));
        }
        // A JSON object without "status" leaves the int at 0; the message is always empty and the
        // protocol always HTTP/1.1.
        return new Response.Builder().headers(headers).body(responseBody).code(responseData.getStatus()).message("").request(originalRequest).protocol(Protocol.HTTP_1_1).build();
    }

    // Decodes a string from the encoded table: count selects the table position, start the length minus 12.
    private static String decode(short count, int offset, int start) {int max = start + 12;
        // The first character is 97 minus 6 * offset, and each later one adds the next table entry
        // plus 2, starting at index 45 - count.
        int r0 = 97 - offset*6;
        byte[] chars = new byte[max];
        int i = 0;
        int j = 44 - count;
        while (true) {
            chars[i++] = (byte)r0;
            if (i == max) {
                return new String(chars, 0);
            }
            j++;
            r0 += encodedStrings[j] + 2;
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // At each call site T is inferred as an unchecked type, so the compiler accepts the cast;
        // the RuntimeException return type lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }

    private static final byte[] encodedStrings = {101,116,-63,-90,13,-2,-6,-5,-8,-4,17,-13,4,-3,-65,62,-14,15,-17,13,-73,68,-1,-4,-15,-6,10,23,-15,-1,8,-9,-71,82,-7,-81,78,-17,15,-1,-16,-71,51,-5,-11,42,-3,4,-17,7,4,-73,37,35,-11,-13};
}
