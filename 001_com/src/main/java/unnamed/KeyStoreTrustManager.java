/*
 * Trusts server certificates by delegating to the platform trust managers built from a given key
 * store, and on rejection tries a second pass. That pass rebuilds the presented chain from leaf to
 * top certificate by matching subject and issuer names. If the order changed, it retries
 * delegation on the rebuilt chain. Otherwise it walks the chain, checking validity and signatures,
 * until it reaches a certificate stored in the key store. Construction fails unless at least one
 * factory trust manager has one of two expected class names.
 */
package unnamed;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class KeyStoreTrustManager implements X509TrustManager {

    private final TrustManager[] trustManagers;
    private final KeyStore keyStore;

    /**
     * Main constructor.
     */
    public KeyStoreTrustManager(final KeyStore keyStore) throws NoSuchAlgorithmException,
            KeyStoreException {
        this.keyStore = keyStore;
        // The algorithm name is built from the byte table; getInstance throws
        // NoSuchAlgorithmException if the platform lacks it.
        TrustManagerFactory factory = TrustManagerFactory.getInstance(decodeString(ciphertext[38],
                (byte) -ciphertext[75],
                (byte) (ciphertext[38])).intern());
        factory.init(keyStore);
        this.trustManagers = factory.getTrustManagers();

        boolean foundType = false;
        for (final TrustManager trustManager : trustManagers) {
            // The short-circuit || skips validateByType once any trust manager has matched.
            foundType = foundType || validateByType(trustManager);
        }
        if (!foundType) {
            throw new KeyStoreException();
        }
    }

    @Override
    public final void checkClientTrusted(final X509Certificate[] chain,
                                         final String authType) throws CertificateException {
        // Client certificates are not checked.
    }

    @Override
    public final void checkServerTrusted(final X509Certificate[] chain,
                                         final String authType) throws CertificateException {
        try {
            // Every trust manager must accept the chain; the first CertificateException moves
            // control to the fallback below.
            for (final TrustManager trustManager : trustManagers) {
                ((X509TrustManager) trustManager).checkServerTrusted(chain, authType);
            }
        } catch (final CertificateException e) {
            // Rebuild the chain in issuer order and retry; an already ordered chain
            // is accepted if it is signed, link by link, up to a certificate in the key store.
            try {

                // orderedChain has the same length as chain; any slot the rebuild cannot fill
                // stays null.
                X509Certificate[] orderedChain = new X509Certificate[chain.length];

                List<X509Certificate> certs = Arrays.asList(chain);
                X509Certificate rootCert = null;
                // A candidate is the top certificate when the first certificate whose subject DN
                // equals its issuer DN is itself or does not exist. Example: for [leaf,
                // intermediate, selfSigned], leaf maps to intermediate and intermediate maps to
                // selfSigned, so selfSigned is chosen. If no candidate qualifies, rootCert stays
                // null and the later dereference ends in the outer catch.
                for (X509Certificate candidate : certs) {
                    X509Certificate root = candidate;
                    for (X509Certificate issuer : certs) {
                        if (issuer.getSubjectDN().equals(root.getIssuerDN())) {
                            root = issuer;
                            break;
                        }
                    }
                    if (root.equals(candidate)) {
                        rootCert = candidate;
                        break;
                    }
                }
                orderedChain[orderedChain.length - 1] = rootCert;
                X509Certificate child = rootCert;
                // Fills the slots from the end toward index 0, each time taking the first other
                // certificate issued by the current child's subject, so index 0 ends up holding
                // the leaf; the loop stops early when no such certificate exists.
                for (int i=orderedChain.length-2;i>=0;i--) {
                    X509Certificate nextChild = null;
                    for (X509Certificate cert : certs) {
                        if (cert.getIssuerDN().equals(child.getSubjectDN()) && !cert.equals(child)) {
                            nextChild = cert;
                            break;
                        }
                    }
                    if (nextChild == null) {
                        break;
                    } else {
                        orderedChain[i] = nextChild;
                        child = nextChild;
                    }
                }

                // A different order reruns the whole check on the rebuilt chain; any exception
                // from that call, including one caused by null slots, reaches the outer catch,
                // which rethrows the original exception.
                if (!Arrays.equals(chain, orderedChain)) {
                    checkServerTrusted(orderedChain, authType);
                } else {
                    // Walks up from the leaf: each certificate must be in its validity period, and
                    // the walk succeeds at the first one found in the key store. Otherwise the
                    // next certificate must be a CA (getBasicConstraints is -1 for non-CA
                    // certificates) and must verify the current one's signature. Example: for
                    // [leaf, intermediate], the leaf is checked against the intermediate's key,
                    // and the walk succeeds if the intermediate is stored.
                    boolean found = false;
                    for (int i=0;i<chain.length;i++) {
                        orderedChain[i].checkValidity();
                        if (null != keyStore.getCertificateAlias(orderedChain[i])) {
                            found = true;
                            break;
                        }
                        if (i + 1 >= chain.length) {
                            break;
                        }
                        if (orderedChain[i + 1].getBasicConstraints() < 0) {
                            throw e;
                        }
                        orderedChain[i].verify(orderedChain[i + 1].getPublicKey());
                    }
                    if (!found) {
                        throw e;
                    }
                }

            } catch (final Exception e2) {
                //That's all, let's just throw original exception
                throw e;
            }

        }
    }

    @Override
    public final X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }

    // Matches the trust manager's class against the two expected class names.
    private final boolean validateByType(final TrustManager trustManager) {
        boolean typeOk = false;
        String query = ((X509TrustManager) trustManager).getClass().getCanonicalName();
        if (query.equals(decodeString((byte) 19,
                (byte) ciphertext[3],
                (byte) ciphertext[5]).intern())) {
            typeOk = true;
        } else if (query.equals(decodeString((byte) 25,
                (byte) (ciphertext[38]),
                (byte) (ciphertext[38] | 0x17)).intern())) {
            typeOk = true;
        }
        return typeOk;
    }

    private static final byte[] ciphertext = {
            45, 114, 71, 56, -3, 11, 57, -51,
            -15, 15, -2, -5, 3, 55, -58, 7,
            -17, 5, -2, 1, -11, 75, -74, 10,
            9, -15, 70, -66, -2, 3, -7, 13,
            5, -1, -13, 68, -60, -9, 0, 14,
            55, -38, -30, -3, 2, -1, 39, -20,
            -13, 13, -6, 2, -13, 41, -36, -3,
            4, 35, 5, -9, -12, 2, 63, -51,
            -13, 10, -14, 3, 6, 5, 54, -65,
            -3, 11, 57, -53, -12, 1, -5, 16,
            -15, -7, 9, -4, 70, -38, -30, -3,
            2, -1, 39, -20, -13, 13, -6, 2,
            -13, 41, -36, -3, 4 };

    // Decodes an obfuscated string from the ciphertext table.
    private static String decodeString(
            int length,
            int offset,
            int current
    ) {
        // Builds 2*length+4 bytes. The first byte is current+88, and each following byte subtracts
        // the next table entry, starting at offset+4. Example: length 1 gives 6 bytes and uses
        // entries offset+4 through offset+8. new String(bytes, 0) maps each byte to a char with a
        // zero high byte.
        int count = 0;
        offset += 4;
        current += 88;
        final int size = 2 * length + 4;
        final byte[] codes = ciphertext;
        final byte[] chars = new byte[size];
        while (true) {
            chars[count++] = (byte) current;
            if (count == size) {
                return new String(chars, 0);
            }
            current -= codes[offset++];
        }
    }

}
