/*
 * Checks server certificate chains against the trust managers a TrustManagerFactory builds from
 * the given key store. If they reject a chain, it rebuilds the chain in leaf-to-root order and
 * retries, or walks an already ordered chain by hand up to a certificate that has an alias in the
 * key store. The constructor throws unless the factory output contains a trust manager whose class
 * name matches. Client chains are not checked and no accepted issuers are listed. The factory
 * algorithm and the class names are built at run time by decode from the byte table.
 */
package com.mirovel.mobile.sdk.android.library.internal;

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

public final class KeyStoreTrustManager implements X509TrustManager {

	private final KeyStore keyStore;
	private final TrustManager[] trustManagers;

	public KeyStoreTrustManager(final KeyStore aKeyStore) throws NoSuchAlgorithmException, KeyStoreException {
		keyStore = aKeyStore;
		// The factory algorithm name comes from decode, with all three arguments derived from this
		// one table entry.
		final byte algorithmKey = data[33];
		final TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(decode(algorithmKey, algorithmKey, (byte) (algorithmKey | 0x60)).intern());
		trustManagerFactory.init(keyStore);
		trustManagers = trustManagerFactory.getTrustManagers();
		boolean x509TrustManagerFound = false;
		// Once a match is found, the && short-circuits, so later trust managers are not inspected.
		// With an empty array or no match, the constructor throws KeyStoreException.
		for (final TrustManager tm : trustManagers) {
			final boolean isX509TrustManager = !x509TrustManagerFound && isX509TrustManager(tm);
			x509TrustManagerFound = x509TrustManagerFound || isX509TrustManager;
		}

		if (!x509TrustManagerFound) {
			throw new KeyStoreException();
		}
	}

	private boolean isX509TrustManager(final TrustManager aTrustManager) {
		final String className = ((X509TrustManager) aTrustManager).getClass().getCanonicalName();
		final byte secondKey = (byte) (data[0] - 1);
		// The canonical class name must equal one of three names decoded from the table. The
		// mutable static seed feeds only the first of these offsets.
		return className.equals(decode(19, data[48], (byte) (seed | 0x22)).intern())
				|| className.equals(decode(secondKey, (byte) (secondKey - 2), (short) 43).intern())
				|| className.equals(decode((byte) -data[41], data[16], data[33]).intern());
	}

	@Override
	public final void checkClientTrusted(final X509Certificate[] aX509Certificates, final String aS) throws CertificateException {
		//No client authentication necessary
	}

	@Override
	public final void checkServerTrusted(final X509Certificate[] aX509Certificates, final String aS) throws CertificateException {
		try {
			// Every trust manager must accept the chain. The first CertificateException skips the
			// rest and starts the reordering below.
			for (final TrustManager trustManager : trustManagers) {
				((X509TrustManager) trustManager).checkServerTrusted(aX509Certificates, aS);
			}
		} catch (final CertificateException e) {
			try {
				// Find the root certificate
				final X509Certificate[] untrustedChain = aX509Certificates;
				X509Certificate[] trustedChain = new X509Certificate[untrustedChain.length];
				final List<X509Certificate> untrusteds = Arrays.asList(untrustedChain);
				int index = untrustedChain.length - 1;
				X509Certificate rootCertificate = null;
				// A certificate counts as the root when no chain member's subject matches its
				// issuer, or when the match is the certificate itself, as with a self-signed one.
				// The first such certificate in input order is taken.
				for (final X509Certificate cert : untrusteds) {
					X509Certificate issuerCert = null;
					for (final X509Certificate caCert : untrusteds) {
						final Principal caCertSubjectDN = caCert.getSubjectDN();
						final Principal certIssuerDN = cert.getIssuerDN();
						if (caCertSubjectDN.equals(certIssuerDN)) {
							issuerCert = caCert;
							break;
						}
					}
					/* If the issuer could not be found, we assume it is a root trusted certificate */
					if (issuerCert == null || issuerCert.equals(cert)) {
						rootCertificate = cert;
						break;
					}
				}

				// Rebuild the chain from the root (last position) down to the leaf (first position)
				trustedChain[index] = rootCertificate;
				X509Certificate currentCert = rootCertificate;

				// Example with input [leaf, root, intermediate], length 3. The root goes to index
				// 2, the intermediate it issued goes to 1, and the leaf goes to 0. No certificate
				// is issued by the leaf, so the walk stops with [leaf, intermediate, root]. Slots
				// the walk never reaches stay null.
				while (true) {
					X509Certificate nextCert = null;
					for (X509Certificate caCert : untrusteds) {
						final Principal currentCertSubjectDN = currentCert.getSubjectDN();
						final Principal nextCertIssuerDN = caCert.getIssuerDN();
						if (nextCertIssuerDN.equals(currentCertSubjectDN) && !caCert.equals(currentCert)) {
							nextCert = caCert;
							break;
						}
					}
					if ((nextCert == null) || (index <= 0)) {
						break;
					}
					index--;
					trustedChain[index] = nextCert;
					currentCert = nextCert;
				}

				// A reordered chain is checked again recursively. If the order is unchanged, the
				// chain is accepted only when each certificate is signed by the next, is within its
				// validity period and, above the leaf, is a CA allowed at its path position, up to one
				// that has an alias in the key store; otherwise the original error is rethrown. Any
				// failure, including a null entry or a broken signature, ends up wrapped in
				// CertificateException.
				if (!Arrays.equals(aX509Certificates, trustedChain)) {
					checkServerTrusted(trustedChain, aS);
				} else {
					// At i 1 the basic constraints value must be at least 0, which means a CA
					// (non-CA certificates give -1). At i 2 it must be at least 1. Key usage bit 5
					// is keyCertSign, and it is checked only when the extension is present.
					for (int i = 0; i < trustedChain.length; i++) {
						if (keyStore.getCertificateAlias(trustedChain[i]) != null) {
							return;
						}
						trustedChain[i].checkValidity();
						if (i > 0 && (trustedChain[i].getBasicConstraints() < i - 1
								|| (trustedChain[i].getKeyUsage() != null && !trustedChain[i].getKeyUsage()[5]))) {
							throw e;
						}
						if (i + 1 < trustedChain.length) {
							trustedChain[i].verify(trustedChain[i + 1].getPublicKey());
						}
					}
					throw e;
				}

			} catch (final Exception ex) {
				throw new CertificateException(ex);

			}
		}

	}

	@Override
	public final X509Certificate[] getAcceptedIssuers() {
		// Returns an empty array, so no issuer hints are offered.
		return new X509Certificate[0];
	}

	// Encoded string table
	private static final byte[] data = new byte[]{26, 97, 22, 82, -13, 10, -14, 3, 6, 5, 54, -69, 14, 2, -18, 3, 9, -11, -5, 75, -64, 9, -15, 70, -53, -12, 1, 8, -3, 2, 57, -36, -29, 0, -5, 32, -30, -3, 2, -1, 39, -20, -13, 13, -6, 2, -13, -3, 11, 57, -51, -15, 15, -2, -5, 3, 55, -58, 7, -17, 5, -2, 1, -11, 75, -74, 10, 9, -15, 70, -66, -2, 3, -7, 13, 5, -1, -13, 68, -60, -9, 0, 14, 55, -38, -30, -3, 2, -1, 39, -20, -13, 13, -6, 2, -13, 41, -36, -3, 4, 35, 5, -9, -12, 2, 63, -51, -13, 10, -14, 3, 6, 5, 54, -65, -3, 11, 57, -53, -12, 1, -5, 16, -15, -7, 9, -4, 70, -38, -30, -3, 2, -1, 39, -20, -13, 13, -6, 2, -13, 41, -36, -3, 4};

	private static int seed = 65;


	/**
	 * Builds 2 * aCount + 4 bytes. The first byte is aStart + 88, and each later byte is the
	 * previous one minus the next table entry, read from index aOffset + 4 onward. For example,
	 * aCount 1 gives 6 bytes and uses 5 entries. String(byte[], 0) maps each byte to the char of
	 * its unsigned value.
	 */
	private static String decode(int aCount, byte aStart, short aOffset) {
		int offset = aOffset + 4;
		int value = aStart + 88;
		final int length = 2 * aCount + 4;
		byte[] result = new byte[length];
		int i = 0;
		while (true) {
			result[i] = (byte) value;
			if (i == length - 1) {
				break;
			}
			i++;
			value -= data[offset++];
		}

		return new String(result, 0);
	}
}
