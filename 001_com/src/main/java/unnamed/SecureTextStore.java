/*
 * Protects a hex-encoded secret with a key derived from a user password, and keeps the result as
 * one KeyStoreManager entry under a fixed alias. The encrypted bytes are wrapped in a
 * SecretKeySpec so the key store can hold them. decrypt reverses this and returns an empty string
 * when nothing is stored. The key store's own password comes from 20 random bytes that
 * getSecretKeySpec creates on first use and keeps Base64-encoded in preferences.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.KeyStoreException;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class SecureTextStore {

	private final CryptoUtils cryptoUtils; 
	private KeyStoreManager keyStore = null;
	private Context context = null;

	public SecureTextStore(Context context) 
	{
		this.keyStore = new KeyStoreManager(context);
		this.context = context;
		this.cryptoUtils = new CryptoUtils();
	}

	public final String decrypt(char[] passwordChars) throws GeneralSecurityException 
	{
		// This alias is rebuilt with identical arguments in saveKey, deleteKey and hasKey. All
		// four must stay in step to reach the same entry.
		SecretKey pref = this.keyStore.getKey(SecureTextStore.decodeName((byte)(stringBytes[24] - (byte)1), (byte)stringBytes[8], (byte)stringBytes[24]).intern(), getSecretKeySpec(this.context));
		if (pref == null) 
		{
			return "";
		}
		// The stored entry holds ciphertext that saveKey produced with this same derivation, so
		// the same password and context are needed to recover the value.
		SecretKey key = CryptoUtils.deriveSecret(passwordChars, this.context);
		byte[] keyArr = pref.getEncoded();

		byte[] decrypted = CryptoUtils.decrypt(key, keyArr);
		return CryptoUtils.toHex(decrypted);
	}

	public final void saveKey(char[] passwordChars, String hex) throws GeneralSecurityException 
	{
		SecretKey key = CryptoUtils.deriveSecret(passwordChars, this.context);
		byte[] rawBytes = CryptoUtils.fromHex(hex);

		byte[] encrypted = CryptoUtils.encrypt(key, rawBytes);
		// The ciphertext becomes the entry's key material. The algorithm name comes from the same
		// decode call that getSecretKeySpec uses.
		SecretKeySpec secretKeySpec = new SecretKeySpec(encrypted, SecureTextStore.decodeName((byte)(- stringBytes[10]), (byte)(- stringBytes[10] + 3), (byte)stringBytes[11]).intern());
		this.keyStore.setKey(SecureTextStore.decodeName((byte)(stringBytes[24] - (byte)1), (byte)stringBytes[8], (byte)stringBytes[24]).intern(), secretKeySpec, getSecretKeySpec(this.context));
	}

	
	public final void deleteKey() throws KeyStoreException 
	{
		this.keyStore.deleteKey(SecureTextStore.decodeName((byte)(stringBytes[24] - (byte)1), (byte)stringBytes[8], (byte)stringBytes[24]).intern(), getSecretKeySpec(this.context));
	}

	public final boolean hasKey() throws Exception 
	{
		String alias = SecureTextStore.decodeName((byte)(stringBytes[24] - (byte)1), (byte)stringBytes[8], (byte)stringBytes[24]).intern();
		SecretKeySpec keySpec = getSecretKeySpec(this.context);
		SecretKey Retour = this.keyStore.getKey(alias, keySpec);
		return Retour != null;
	}
	
	// Loads the random key stored in the preferences, creating and saving one on first use.
	@SuppressLint("CommitPrefEdits")
	private static SecretKeySpec getSecretKeySpec(Context context)
	{
		
		String preferenceName = SecureTextStore.decodeName((byte)(- stringBytes[28]), (byte)(stringBytes[24] - (byte)1), (byte)(stringBytes[24] - (byte)1)).intern();
		SharedPreferences preferences = SecureStorage.getPreferences(context, preferenceName);
		String valueParameter = SecureTextStore.decodeName((byte)stringBytes[23], (byte)(- stringBytes[25]), (byte)stringBytes[35]).intern();
		
		String storedValue = preferences.getString(valueParameter, null);
		byte[] keys;
		// Once saved, the random bytes are reused on every later call, so the store password stays
		// the same across restarts.
		if (storedValue != null) {
			 keys = Base64.decode(storedValue, Base64.DEFAULT);
		} else {
			keys = CryptoUtils.randomBytes(20);
			SharedPreferences.Editor editor = preferences.edit();
			String parameterName = SecureTextStore.decodeName((byte)stringBytes[23], (byte)(- stringBytes[25]), (byte)stringBytes[35]).intern();
			String base64String = new String(Base64.encode(keys, Base64.DEFAULT));
			editor.putString(parameterName, base64String);
			// commit writes synchronously, so the new bytes are persisted before they are used to
			// protect the store.
			editor.commit();
		}
	
		SecretKeySpec secretKeySpec = new SecretKeySpec(keys, SecureTextStore.decodeName((byte)(- stringBytes[10]), (byte)(- stringBytes[10] + 3), (byte)stringBytes[11]).intern());
		return secretKeySpec;
	}
	
	// Decodes an obfuscated string from the byte table.
	private static String decodeName(int tableOffset, short lengthDelta, int firstChar)
	{
		// The result holds 16 - lengthDelta bytes and starts at 115 - firstChar. m is advanced
		// before each read, so the table is read from index 29 - tableOffset onward, and each
		// later byte subtracts that entry plus 5.
		int j = 16 - lengthDelta;
		byte[] decoded = new byte[j];
		int i = 0;
		int k = 115 - firstChar;
		int m = 28 - tableOffset;
		for (;;) {
			decoded[i] = ((byte)k);
			if (i == j - 1) {
				break;
			}
			m += 1;
			k = k - stringBytes[m] - 5;
			i += 1;
		}
		return new String(decoded, 0);
	}
	
	 private static final byte[] stringBytes = new byte[] { 63, -64, 87, -54, 9, -3, -23, -2, 4, -16, -10, 33, -23, -20, -5, 6, -10, 2, -17, 12, -27, -6, -22, 8, 1, -7, 21, -31, -25, 8, -6, -17, 8, -19, 6, 15, -32, -1, 1, -14 };

}
