/*
 * Configures one OkHttpClient through chained calls and wraps it in a Retrofit OkClient. Each
 * setter changes the shared client and returns the builder, so settings belong before build().
 * pinCertificate hashes a raw resource and compares the hash with an expected value. Only on a
 * match does it load the same resource as a key store, build an SSL socket factory from it and
 * turn on strict hostname checking. A mismatch throws SecurityException.
 */
package com.mirovel.mobile.sdk.android.library.internal;

import android.content.res.Resources;

import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.CookieHandler;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

import retrofit.client.OkClient;

public final class OkClientBuilder {
    private OkHttpClient client = new OkHttpClient();
    /**
     * Used both to load the key store and to unlock its keys, so the bundled store must open with
     * an empty password.
     */
    private static final char[] EMPTY_PASSWORD = new char[0];
    private static final byte[] ENCODED_DATA = new byte[] {10, 8, 119, -31, -21, 2, 68, -68, -3, -14, -3, 10, 2, -4, 5, 1, -20, 14, 68, -81, 6, -6, -1, 4, -6, 6, 70, -76, 5, -21, 88, -84, -2, 4, -4, 12, 68, -88, 21, -19, 82, -85, 18, -13, -4, 10, -14, 12, 0, 53, -10, -9, 7, -8};

    /** Sets the default connect timeout for new connections. */
    public final OkClientBuilder connectTimeout(final int timeout) {
        // The unit is milliseconds, so passing 15000 gives a 15-second connect timeout.
        client.setConnectTimeout(timeout, TimeUnit.MILLISECONDS);
        return this;
    }

    /** Sets the default read timeout for new connections. */
    public final OkClientBuilder readTimeout(final int timeout) {
        client.setReadTimeout(timeout, TimeUnit.MILLISECONDS);
        return this;
    }

    /** Sets the cookie handler. */
    public final OkClientBuilder cookieHandler(final CookieHandler cookieHandler) {
        client.setCookieHandler(cookieHandler);
        return this;
    }

    /**
     * The single loaded store is used twice: as key material through the KeyManagerFactory and as
     * trust material through KeyStoreTrustManager.
     */
    private OkClientBuilder applyCertificate(final InputStream certificate) throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException, UnrecoverableKeyException, KeyManagementException {
        final KeyStore trustStore = KeyStore.getInstance(decode(23, (byte) ENCODED_DATA[15], (byte) ENCODED_DATA[48]).intern());
        trustStore.load(certificate, EMPTY_PASSWORD);

        final KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        final TrustManager[] manager = new TrustManager[] { new KeyStoreTrustManager(trustStore) };
        // Fails with UnrecoverableKeyException if any private key in the store needs a non-empty
        // password.
        factory.init(trustStore, EMPTY_PASSWORD);

        final SSLContext sslContext = SSLContext.getInstance(decode(24, (byte) ENCODED_DATA[48], (byte) ENCODED_DATA[48]).intern());
        // A null SecureRandom lets the SSL context choose its default source of randomness.
        sslContext.init(factory.getKeyManagers(), manager, null);

        // Both the hostname verifier and the socket factory are set on the shared client, so every
        // connection it makes afterwards uses them.
        client.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
        client.setSslSocketFactory(sslContext.getSocketFactory());


        return this;
    }

    /** Sets the certificate with the provided resourceId and sha256 **/
    public final OkClientBuilder pinCertificate(Resources resources, int resourceId, String sha256) throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException, UnrecoverableKeyException, KeyManagementException {
        InputStream stream = resources.openRawResource(resourceId);
        String fingerPrint = CipherUtils.hashStream(stream);
        // hashStream reads through the stream, so it is rewound before the key store loads it. A
        // stream without mark/reset support makes this throw IOException.
        stream.reset();

        // A null or empty fingerprint never matches, even when sha256 is also empty. Case is
        // ignored, so upper-case and lower-case hex compare equal.
        boolean fingerPrintMatch = fingerPrint != null && !fingerPrint.equals("") && fingerPrint.equalsIgnoreCase(sha256);

        if (fingerPrintMatch){
            return applyCertificate(stream);
        }

        // SecurityException is unchecked, so callers receive it in addition to the declared
        // checked exceptions.
        throw new SecurityException(decode((byte) ENCODED_DATA[48], (byte) ENCODED_DATA[48], (byte) ENCODED_DATA[15]).intern());
    }

    /** Adds a custom interceptor */
    public final OkClientBuilder addInterceptor(final Interceptor interceptor) {
        // Application interceptors run in the order in which they were added.
        client.interceptors().add(interceptor);
        return this;
    }


    /** Create the okhttp retrofit client */
    public final OkClient build() {
        return new OkClient(client);
    }

    // Decodes a string constant from ENCODED_DATA.
    private static String decode(final int offset, final short start, final byte lengthBase) {
        int value = 84 - start * 18;
        int index = 2 * offset + 4;
        final int length = lengthBase * 44 + 3;
        final byte[] out = new byte[length];
        int position = 0;
        while (true) {
            // Only the low eight bits of the running value are stored, so values outside the byte
            // range wrap.
            out[position] = (byte) value;
            if (position == length - 1) {
                return new String(out, 0);
            }
            position++;
            final byte step = ENCODED_DATA[index];
            index++;
            value = value - step - 1;
        }
    }
}
