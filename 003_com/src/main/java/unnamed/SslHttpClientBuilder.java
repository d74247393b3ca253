/*
 * Configures an OkHttpClient step by step and wraps it as a Retrofit OkClient. Callers chain the
 * timeout and cookie setters, then verifyPinnedCertificate. It hashes a raw resource, compares the
 * hash with an expected hex value and, only on a match, loads the resource as a key store. That
 * store then backs an SSL socket factory with strict hostname checking. createOkClient wraps the
 * client as configured so far.
 */
package unnamed;

import com.mirovel.mobile.sdk.android.library.internal.CipherUtils;

import android.content.res.Resources;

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

public final class SslHttpClientBuilder {
    /**
     * The empty password both loads the key store and unlocks its keys, so the resource must open
     * with an empty password.
     */
    private static final char[] emptyPassword = new char[0];
    /**
     * Each builder owns its own client; every with-method changes it and returns this.
     */
    private OkHttpClient httpClient = new OkHttpClient();
    private static final byte[] table = new byte[]{(byte)88, (byte)2, (byte)-69, (byte)-15, (byte)-7, (byte)8, (byte)10, (byte)9, (byte)21, (byte)-2, (byte)-68, (byte)68, (byte)3, (byte)14, (byte)3, (byte)-10, (byte)-2, (byte)4, (byte)-5, (byte)-1, (byte)20, (byte)-14, (byte)-68, (byte)81, (byte)-6, (byte)6, (byte)1, (byte)-4, (byte)6, (byte)-6, (byte)-70, (byte)76, (byte)-5, (byte)21, (byte)-88, (byte)84, (byte)2, (byte)-4, (byte)4, (byte)-12, (byte)-68, (byte)88, (byte)-21, (byte)19, (byte)-82, (byte)85, (byte)-18, (byte)13, (byte)4, (byte)-10, (byte)14, (byte)-12, (byte)0, (byte)-53};

    public SslHttpClientBuilder() {
    }

    public SslHttpClientBuilder withConnectTimeout() {
        // Ten seconds, expressed in milliseconds.
        this.httpClient.setConnectTimeout(10000L, TimeUnit.MILLISECONDS);
        return this;
    }

    public SslHttpClientBuilder withReadTimeout() {
        this.httpClient.setReadTimeout(10000L, TimeUnit.MILLISECONDS);
        return this;
    }

    public SslHttpClientBuilder withCookieHandler(CookieHandler cookieHandler) {
        this.httpClient.setCookieHandler(cookieHandler);
        return this;
    }

    private SslHttpClientBuilder configureSsl(InputStream inputStream) throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException, UnrecoverableKeyException, KeyManagementException {

        // The key store type is rebuilt by decodeString from one table byte used as all three
        // arguments.
        byte secType = SslHttpClientBuilder.table[26];
        String secTypeString = SslHttpClientBuilder.decodeString(secType, secType, secType).intern();
        KeyStore keyStore;
        keyStore = KeyStore.getInstance(secTypeString);
        // load must run before the trust manager and key manager factory use the store. It reads
        // from the stream's current position, which verifyPinnedCertificate has rewound to the
        // start.
        keyStore.load(inputStream, emptyPassword);
        KeyManagerFactory keyManagerFactory;
        keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // The same store supplies keys to the key manager factory and certificates to
        // ChainAwareTrustManager, which takes the place of the default trust managers in this
        // context.
        TrustManager[] trustManagers = new TrustManager[]{new ChainAwareTrustManager(keyStore)};
        keyManagerFactory.init(keyStore, emptyPassword);
        String ctxString = SslHttpClientBuilder.decodeString(SslHttpClientBuilder.table[52], SslHttpClientBuilder.table[26], SslHttpClientBuilder.table[52]).intern();
        SSLContext ctx;
        ctx = SSLContext.getInstance(ctxString);
        // A null SecureRandom lets SSLContext use its default source of randomness.
        ctx.init(keyManagerFactory.getKeyManagers(), trustManagers, null);
        // Hostnames must match the server certificate under the Apache library's strict rules.
        this.httpClient.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
        this.httpClient.setSslSocketFactory(ctx.getSocketFactory());
        return this;
    }

    public SslHttpClientBuilder verifyPinnedCertificate(Resources resources, int certResId, String controlHexHash) throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException, UnrecoverableKeyException, KeyManagementException {
        InputStream inputStream;
        inputStream = resources.openRawResource(certResId);
        String certHash;
        // reset rewinds the stream after hashing so configureSsl loads the same bytes; a stream
        // that cannot reset throws IOException here.
        certHash = CipherUtils.hashStream(inputStream);
        inputStream.reset();
        // A null or empty computed hash is rejected before the case-insensitive comparison. "AB12"
        // and "ab12" match, but a null or empty expected hash never does.
        if (certHash != null && !certHash.equals("") && certHash.equalsIgnoreCase(controlHexHash)) {
            this.configureSsl(inputStream);
            return this;
        }
        // On a mismatch no SSL setup happens, and a SecurityException with a decoded message ends
        // the build.
        String secException = SslHttpClientBuilder.decodeString(SslHttpClientBuilder.table[1], SslHttpClientBuilder.table[52], SslHttpClientBuilder.table[52]).intern();
        throw new SecurityException(secException);
    }

    public OkClient createOkClient() {
        return new OkClient(this.httpClient);
    }

    /**
     * The length is 47 - 44 * size. The first byte is 84 - 18 * seed, and each later one adds
     * table[position] minus 1, reading from index 2 * offset + 4 onward.
     */
    private static String decodeString(int offset, int size, int seed) {
        int position = 2 * offset;
        position += 4;
        int value = 84 - seed * 18;
        int length = 47 - size * 44;
        byte[] source = table;
        int index = 0;
        byte[] out = new byte[length];
        int last = length - 1;

        while (true) {
            out[index] = (byte) value;
            if (index == last) {
                return new String(out, 0);
            }
            index++;
            byte delta = source[position];
            position++;
            value = value + delta - 1;
        }
    }

}
