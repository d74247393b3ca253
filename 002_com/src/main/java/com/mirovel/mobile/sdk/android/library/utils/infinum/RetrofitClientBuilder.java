/*
 * Configures one OkHttpClient through chained setters and wraps it in a Retrofit OkClient on
 * build. Certificate pinning opens a BKS key store from a raw resource, hashes it and rewinds the
 * stream. It rejects the store when the hash differs from the configured one, and only then loads
 * it into a TLS context with strict hostname checking. The setters change the shared client at
 * once, so call them all before build.
 */
package com.mirovel.mobile.sdk.android.library.utils.infinum;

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

  protected OkHttpClient okHttpClient = new OkHttpClient();
  /**
   * The bundled key store is opened, and its keys are read, with an empty password.
   */
  private static final char[] NO_PASSWORD = new char[]{};

  public RetrofitClientBuilder setConnectionTimeout(final int connectionTimeout) {
    okHttpClient.setConnectTimeout(connectionTimeout, TimeUnit.MILLISECONDS);
    return this;
  }

  public RetrofitClientBuilder setReadTimeout(final int readTimeout) {
    okHttpClient.setReadTimeout(readTimeout, TimeUnit.MILLISECONDS);
    return this;
  }

  public RetrofitClientBuilder setCookieStore(final CookieHandler cookieStore) {
    okHttpClient.setCookieHandler(cookieStore);
    return this;
  }

  /**
   * The same store feeds both the key managers and the KeyStoreTrustManager, so its entries act as
   * client keys and as the pinned trust anchors. The stream must already be positioned at its
   * start.
   */
  private RetrofitClientBuilder pinCertificates(final InputStream certificateStream) throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException, UnrecoverableKeyException, KeyManagementException {
    final KeyStore keyStore = KeyStore.getInstance("BKS");
    keyStore.load(certificateStream, NO_PASSWORD);
    final KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    final TrustManager[] trustManagers = {new KeyStoreTrustManager(keyStore)};
    kmf.init(keyStore, NO_PASSWORD);

    final SSLContext sslContext = SSLContext.getInstance("TLS");
    sslContext.init(kmf.getKeyManagers(), trustManagers, null);

    // Replaces the client's hostname verifier and socket factory, so TLS connections from this
    // client use the pinned context.
    okHttpClient.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
    okHttpClient.setSslSocketFactory(sslContext.getSocketFactory());
    return this;
  }

  /**
   * Supports certificate pinning with a BKS trust store loaded from a raw resource,
   * after checking the store against the configured SHA-256 hash.
   */
  public RetrofitClientBuilder pinCertificates(final Resources resources, final int certificateRawResource, final String keyStoreHash)
      throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException, UnrecoverableKeyException, KeyManagementException {

    final InputStream keyStoreInputStream = resources.openRawResource(certificateRawResource);

    validateKeyStoreNotTampered(keyStoreHash, keyStoreInputStream);

    pinCertificates(keyStoreInputStream);
    return this;
  }

  private void validateKeyStoreNotTampered(final String configuredKeyStoreHash, final InputStream keyStoreInputStream) throws IOException {

    final String keyStoreHash = CipherUtils.hashStream(keyStoreInputStream);

    // Rewinds after hashing so the key store is loaded from the same bytes that were checked. A
    // stream without mark support makes reset throw IOException.
    keyStoreInputStream.reset();

    // Letter case is ignored, so a configured hash that differs only in case still matches. A null
    // or empty computed hash always fails.
    if (keyStoreHash == null || keyStoreHash.equals("") || !keyStoreHash.equalsIgnoreCase(configuredKeyStoreHash)) {
      throw new SecurityException("The certificate pinning key store was tampered.");
    }
  }

  public RetrofitClientBuilder addInterceptor(final Interceptor interceptor) {
    okHttpClient.interceptors().add(interceptor);
    return this;
  }

  public OkClient build() {
    return new OkClient(okHttpClient);
  }
}
