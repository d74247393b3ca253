/*
 * Encrypts text with a cipher whose transformation name decode builds at run time, and returns the
 * ciphertext with the IV the cipher chose. decrypt rebuilds the same name from identical arguments
 * and reverses the operation with that pair, so both methods must keep the same decode call.
 */
package unnamed;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AesCipher {

	public static KeyMaterial encrypt(String plaintext, SecretKeySpec key) throws GeneralSecurityException {
	 	Cipher cipher = Cipher.getInstance(decode((byte)(stringBytes[16] + (byte)1), (byte)(stringBytes[16] + (byte)1), (byte)(stringBytes[16] + (byte)1)).intern());
	    
	 	cipher.init(Cipher.ENCRYPT_MODE, key);
	   
	 	byte[] rawBytes = plaintext.getBytes();
	    byte[] ciphertext = cipher.doFinal(rawBytes);
	    // init was given no parameters, so the provider picks the IV. It is read back after
	    // doFinal because decrypt cannot work without it.
	    byte[] ivBytes = cipher.getParameters().getParameterSpec(IvParameterSpec.class).getIV();
	    KeyMaterial materials = KeyMaterial.of(ciphertext, ivBytes);
	    return materials;
	  }

	public static String decrypt(KeyMaterial keyMaterial, SecretKeySpec secretKeySpec) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance(decode((byte)(stringBytes[16] + (byte)1), (byte)(stringBytes[16] + (byte)1), (byte)(stringBytes[16] + (byte)1)).intern());
		// Mode 2 is Cipher.DECRYPT_MODE. getKeyBytes supplies the IV and getRawBytes the
		// ciphertext.
		cipher.init(2, secretKeySpec, new IvParameterSpec(keyMaterial.getKeyBytes()));
		byte[] plainBytes = cipher.doFinal(keyMaterial.getRawBytes());
		return new String(plainBytes);
	}

	// Decodes an obfuscated string from the byte table.
	private static String decode(int firstChar, int length, int tableOffset) {
		// The output holds 3 * length + 17 bytes. The first byte is 65 + 4 * firstChar, and each
		// later byte subtracts the table entry at m plus 1 from the previous one, with m starting
		// at 2 * tableOffset + 4.
		int j = 3 * length + 17;
		byte[] decoded = new byte[j];
		int k = 65 + 4 * firstChar;
		int i = 0;
		int m = 2 * tableOffset + 4;
		for (;;) {
			decoded[i] = ((byte)k);
			if (i == j - 1) {
				break;
			}
			k = k - stringBytes[m] - 1;
			m += 1;
			i += 1;
		}
		// The high-byte constructor with 0 maps each byte to the char of the same low eight bits.
		return new String(decoded, 0);
	}

	private static final byte[] stringBytes = { 17, -29, 112,  2, -5, -15, 35, -25, 3, 
		                                   -11,  29, -32, -34, 30, -18, -4, -1, -6, -6,
		                                   6 };
}
