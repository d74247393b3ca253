/*
 * Wraps the platform trust managers built from a given key store and gives server chains they
 * reject a second chance. checkServerTrusted first runs every wrapped manager. If one throws, it
 * reorders the presented certificates into a path from the top certificate down to the leaf and
 * retries with that order. Once the order no longer changes, it walks the chain itself until it
 * meets a certificate stored in the key store. The key store passed to the constructor feeds both
 * the factory and that final lookup.
 */
package unnamed;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class ChainAwareTrustManager implements X509TrustManager {
    private final TrustManager[] trustManagers;
    private final KeyStore keyStore;
    private static final byte[] table = new byte[]{(byte)97, (byte)-113, (byte)-7, (byte)-46, (byte)-22, (byte)8, (byte)22};

    public ChainAwareTrustManager(KeyStore keyStore) throws NoSuchAlgorithmException, KeyStoreException {
        this.keyStore = keyStore;

        // The algorithm name for TrustManagerFactory is rebuilt by decodeString, and interning
        // yields the shared canonical String instance.
        String trustString = ChainAwareTrustManager.decodeString(-1).intern();

        TrustManagerFactory trustManagerFactory;
        trustManagerFactory = TrustManagerFactory.getInstance(trustString);
        // Initialising with the same store used by the manual walk keeps both trust decisions on
        // one set of certificates.
        trustManagerFactory.init(keyStore);
        this.trustManagers = trustManagerFactory.getTrustManagers();
    }

    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }

    public void checkClientTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        try {
            int length = this.trustManagers.length;
            int n = 0;
            // Every wrapped manager must accept the chain, and the first rejection leaves the loop
            // for the reordering path.
            while (n < length) {
                ((X509TrustManager)this.trustManagers[n]).checkServerTrusted(chain, authType);
                ++n;
            }
        } catch (CertificateException exception) {
            // the chain may be sent out of order: rebuild it from the root down and check again
            try {
                // The rebuilt chain is filled from the last slot backwards, so the top certificate
                // ends last and the leaf at index 0. Example: received [A, B, C] where C issued
                // itself, C issued A and A issued B; it becomes [B, A, C], which differs from the
                // input and is checked again.
                X509Certificate[] anotherPossibleTrustedChain = new X509Certificate[chain.length];
                List<X509Certificate> certificateList = Arrays.asList(chain);

                int index = certificateList.size() - 1;

                X509Certificate newStemCertificate = null;

                // Picks the first certificate whose issuer is absent from the list or is itself.
                // If none qualifies, the stem stays null and the later getSubjectDN call throws,
                // which the outer handler turns back into the first CertificateException.
                for (X509Certificate actualCert : certificateList) {
                    X509Certificate issuerCertificate = null;
                    for (X509Certificate variant : certificateList) {
                        if (variant.getSubjectDN().equals(actualCert.getIssuerDN())) {
                            issuerCertificate = variant;
                            break;
                        }
                    }
                    if (issuerCertificate == null || issuerCertificate.equals(actualCert)) {
                        newStemCertificate = actualCert;
                        break;
                    }
                }

                anotherPossibleTrustedChain[index] = newStemCertificate;

                X509Certificate currentCertificate = newStemCertificate;
                // Each pass finds a different certificate issued by the current one and puts it
                // one slot lower. The walk stops when no child is found or slot 0 is filled,
                // leaving any unfilled slots null.
                while (true) {
                    X509Certificate issuedCertificate = null;
                    for (X509Certificate childCert : certificateList) {
                        Principal subjectPrincipal = currentCertificate.getSubjectDN();
                        Principal issuerPrincipal = childCert.getIssuerDN();

                        if (issuerPrincipal.equals(subjectPrincipal) && !childCert.equals(currentCertificate)) {
                            issuedCertificate = childCert;
                            break;
                        }
                    }
                    currentCertificate = issuedCertificate;
                    if (issuedCertificate == null || index <= 0) {
                        // A changed order gets the full check again through recursion. An
                        // unchanged order runs the manual walk instead, which ends the recursion.
                        if (!Arrays.equals(chain, anotherPossibleTrustedChain)) {
                            this.checkServerTrusted(anotherPossibleTrustedChain, authType);
                            return;
                        }
                        // Going up from the leaf, each certificate must be within its validity
                        // dates. Every one above the leaf must be a CA (getBasicConstraints
                        // returns -1 otherwise) and must have signed the one below. The first
                        // certificate found in the key store ends the check successfully.
                        for (int z = 0; z < chain.length; ++z) {
                            X509Certificate test = anotherPossibleTrustedChain[z];
                            test.checkValidity();
                            if (z > 0) {
                                if (test.getBasicConstraints() < 0) throw exception;
                                anotherPossibleTrustedChain[z - 1].verify(test.getPublicKey());
                            }
                            if (this.keyStore.getCertificateAlias(test) == null) continue;
                            return;
                        }
                        // Reaching the end without a stored certificate rejects the chain with the
                        // wrapped managers' error.
                        throw exception;
                    }
                    index--;
                    anotherPossibleTrustedChain[index] = issuedCertificate;
                }
            } catch (Exception innerException) {
                // Any failure while reordering or checking by hand, runtime ones included,
                // surfaces as the first CertificateException.
                throw exception;
            }
        }
    }

    /**
     * Builds a four-byte string: each byte after the fixed first one is the previous value plus
     * the next table byte minus 13, reading from table[offset + 5] on. new String(bytes, 0) maps
     * each byte to a char with a zero high byte.
     */
    private static String decodeString(int offset) {
        offset += 4;
        int index = 0;
        int value = 0;
        value += 88;
        byte[] source = ChainAwareTrustManager.table;
        byte[] out = new byte[4];
        while (true) {
            out[index++] = (byte) value;
            if (index == 4) {
                return new String(out, 0);
            }
            offset++;
            value = value + source[offset] - 13;
        }
    }
}
