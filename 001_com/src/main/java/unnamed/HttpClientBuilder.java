/*
 * Configures one OkHttpClient through chained setters and wraps it in a Retrofit OkClient.
 * Timeouts, the cookie handler and interceptors go straight onto the held client. pinCertificate
 * checks a raw keystore resource against an expected hash. It then hands the stream to
 * loadKeyStore, which builds an SSLContext from that keystore and installs its socket factory with
 * strict hostname checking. Each setter returns this same builder, so calls chain freely before
 * build.
 */
package unnamed;

import com.mirovel.mobile.sdk.android.library.internal.CipherUtils;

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

public final class HttpClientBuilder {
    /**
     * Zero-length password used both to load the keystore and to unlock its keys, so the keystore
     * resource has to open with an empty password or load and init throw.
     */
    private static final char[] EMPTY_PASSWORD = new char[0];
    private OkHttpClient client = new OkHttpClient();

    /**
     * The value is taken as milliseconds; for example, 60000 means one minute.
     */
    public final HttpClientBuilder setConnectTimeout(int timeout) {
        this.client.setConnectTimeout(timeout, TimeUnit.MILLISECONDS);
        return this;
    }

    public final HttpClientBuilder setReadTimeout(int timeout) {
        this.client.setReadTimeout(timeout, TimeUnit.MILLISECONDS);
        return this;
    }

    public final HttpClientBuilder setCookieHandler(CookieHandler cookieHandler) {
        this.client.setCookieHandler(cookieHandler);
        return this;
    }

    /**
     * Builds an SSLContext whose key managers and single trust manager both come from the given
     * keystore. It then makes that context's socket factory the client's. The keystore type and
     * the context algorithm name are both produced by decodeString.
     */
    private HttpClientBuilder loadKeyStore(InputStream keyStoreInputStream) throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException, UnrecoverableKeyException, KeyManagementException {
        byte b = (byte) encodedData[22];
        KeyStore keyStore = KeyStore.getInstance(decodeString(b, b, (byte) encodedData[48]).intern());
        // The stream has to be positioned at the keystore's first byte, which is why
        // pinCertificate rewinds it after hashing.
        keyStore.load(keyStoreInputStream, EMPTY_PASSWORD);
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // Trust is limited to a KeyStoreTrustManager over this same keystore instead of the
        // platform default trust managers.
        TrustManager[] trustManagers = {new KeyStoreTrustManager(keyStore)};
        keyManagerFactory.init(keyStore, EMPTY_PASSWORD);
        byte b2 = (byte) encodedData[48];
        byte b3 = b2;
        SSLContext sslContext = SSLContext.getInstance(decodeString(b2, b3, b3).intern());
        // A null SecureRandom lets the SSLContext use its default randomness source.
        sslContext.init(keyManagerFactory.getKeyManagers(), trustManagers, null);
        this.client.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
        this.client.setSslSocketFactory(sslContext.getSocketFactory());
        return this;
    }
    /**
     * Hashes the whole resource with CipherUtils.hashStream and compares the result
     * case-insensitively with keyStoreHash. A null, empty or differing hash throws
     * SecurityException before anything is installed on the client.
     */
    public final HttpClientBuilder pinCertificate(Resources resources, int keyStoreResId, String keyStoreHash) throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException, UnrecoverableKeyException, KeyManagementException {
        InputStream inputStream = resources.openRawResource(keyStoreResId);
        String hashed = CipherUtils.hashStream(inputStream);
        // Rewinds after hashing so loadKeyStore reads the keystore from the start; this depends on
        // the resource stream supporting reset.
        inputStream.reset();
        if (hashed == null || hashed.equals("") || !hashed.equalsIgnoreCase(keyStoreHash)) {
            byte b = (byte) encodedData[48];
            throw new SecurityException(decodeString(b, (byte) (b | 24), (byte) encodedData[22]).intern());
        }
        loadKeyStore(inputStream);
        return this;
    }
    public final HttpClientBuilder addInterceptor(Interceptor interceptor) {
        // OkHttp runs application interceptors in list order, so the order of addInterceptor calls
        // is the order they see each request.
        this.client.interceptors().add(interceptor);
        return this;
    }
    public final OkClient build() {
        return new OkClient(this.client);
    }

    private static final byte[] encodedData = {48, -63, 92, -51, 21, -2, -68, 68, 3, 14, 3, -10, -2, 4, -5, -1, 20, -14, -68, 81, -6, 6, 1, -4, 6, -6, -70, 76, -5, 21, -88, 84, 2, -4, 4, -12, -68, 88, -21, 19, -82, 85, -18, 13, 4, -10, 14, -12, 0, -53, 10, 9, -7, 8};

    // Decodes an obfuscated string from encodedData.
    private static String decodeString(int i, byte b, byte b2) {
        byte[] bArr = encodedData;
        // The read index is advanced before each read, so the first delta comes from
        // encodedData[52 - 2*b].
        int i2 = 51 - (b * 2);
        // Output length is 44*b2 + 3 bytes; for example, b2 = 1 gives 47.
        int i3 = (b2 * 44) + 3;
        // The first output byte is 84 - 18*i; each later byte is the previous one plus the next
        // encodedData entry minus one.
        int i4 = 84 - (i * 18);
        int i5 = -1;
        byte[] bArr2 = new byte[i3];
        int i6 = i3 - 1;
        while (true) {
            i5++;
            i2++;
            bArr2[i5] = (byte) i4;
            if (i5 == i6) {
                // The String(byte[], int) constructor uses the given high byte for every char, so
                // each byte becomes a char in 0 to 255.
                return new String(bArr2, 0);
            }
            i4 = (i4 + bArr[i2]) - 1;
        }
    }
}
