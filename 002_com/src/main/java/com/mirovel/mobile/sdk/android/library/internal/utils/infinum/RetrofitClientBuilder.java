/*
 * Builds an OkHttp-backed Retrofit client whose setters all change one shared OkHttpClient and
 * return the builder, so calls can be chained before build() wraps it. Pinning opens a raw
 * resource, hashes it and compares the hash with the expected value, then rewinds the stream. It
 * loads the stream as a BKS key store and installs an SSL socket factory made from it, together
 * with a strict hostname verifier. Validation has to run before loading, because hashing reads the
 * stream to its end.
 */
package com.mirovel.mobile.sdk.android.library.internal.utils.infinum;

import com.mirovel.mobile.sdk.android.library.internal.KeyStoreTrustManager;

import android.content.res.Resources;

import com.mirovel.mobile.sdk.android.library.internal.CipherUtils;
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

public class RetrofitClientBuilder {

    /**
     * The one client that every setter changes in place and that build() wraps, so each builder
     * instance configures exactly one client.
     */
    protected OkHttpClient okHttpClient = new OkHttpClient();
    /**
     * An empty password is used both to load the key store and to read its keys, so a store that
     * needs a non-empty password is not supported here.
     */
    private static final char[] NO_PASSWORD = new char[0];

    public RetrofitClientBuilder setConnectionTimeout(final int connectionTimeout) {
        okHttpClient.setConnectTimeout(connectionTimeout, TimeUnit.MILLISECONDS);
        return this;
    }

    public RetrofitClientBuilder setReadTimeout(final int readTimeout) {
        okHttpClient.setReadTimeout(readTimeout, TimeUnit.MILLISECONDS);
        return this;
    }

    public RetrofitClientBuilder setCookieStore(CookieHandler cookieHandler) {
        okHttpClient.setCookieHandler(cookieHandler);
        return this;
    }

    /**
     * Create the SSL socket factory that implements certificate pinning
     */
    private RetrofitClientBuilder pinCertificates(InputStream keyStoreInputStream) throws KeyStoreException, CertificateException,
            NoSuchAlgorithmException, IOException, UnrecoverableKeyException, KeyManagementException {

        // The stream must be at its first byte, which the public overload ensures by resetting it
        // after hashing.
        KeyStore trustStore = KeyStore.getInstance("BKS");
        trustStore.load(keyStoreInputStream, NO_PASSWORD);

        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        TrustManager[] trustManagers = new TrustManager[]{new KeyStoreTrustManager(trustStore)};
        // The same store supplies the key managers and is handed to KeyStoreTrustManager, so its
        // entries serve as client key material and as the input for server trust decisions.
        kmf.init(trustStore, NO_PASSWORD);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(kmf.getKeyManagers(), trustManagers, null);

        // Hostnames are checked strictly as well as certificates, so a valid certificate issued
        // for another host is still refused.
        okHttpClient.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
        okHttpClient.setSslSocketFactory(sslContext.getSocketFactory());

        return this;
    }

    /**
     * This method will attempt to configure the SSL factory with the key store that is used to check that the certificate pinning key store wasn't
     * tampered with.
     *
     * @throws SecurityException when the key store's hash was tampered with.
     */
    public RetrofitClientBuilder pinCertificates(final Resources resources, final int resourceId, String keyStoreHash) throws CertificateException,
            NoSuchAlgorithmException, KeyStoreException, IOException, UnrecoverableKeyException, KeyManagementException {
        // Validation runs before loading. A SecurityException stops pinning before any socket
        // factory or verifier is set on the client.
        final InputStream keyStoreInputStream = resources.openRawResource(resourceId);
        validateKeyStoreNotTampered(keyStoreHash, keyStoreInputStream);
        pinCertificates(keyStoreInputStream);

        return this;
    }

    private void validateKeyStoreNotTampered(final String configuredKeyStoreHash, final InputStream keyStoreInputStream) throws IOException {
        final String keyStoreHash = CipherUtils.hashStream(keyStoreInputStream);
        // Rewinds so the key store load reads from the start. This depends on the stream
        // supporting reset; otherwise an IOException propagates.
        keyStoreInputStream.reset();
        // Rejects a null or empty computed hash as well as any mismatch. The comparison ignores
        // case, so "AB12" matches "ab12". SecurityException is unchecked, so it is not declared.
        if (keyStoreHash == null || keyStoreHash.equals("") || !keyStoreHash.equalsIgnoreCase(configuredKeyStoreHash)) {
            throw new SecurityException("The certificate pinning key store was tampered.");
        }
    }

    public RetrofitClientBuilder addInterceptor(final Interceptor interceptor) {
        // Interceptors are appended, so the order of addInterceptor calls is the order in which
        // they are registered on the client.
        okHttpClient.interceptors().add(interceptor);
        return this;
    }

    public OkClient build() {
        return new OkClient(okHttpClient);
    }
}
