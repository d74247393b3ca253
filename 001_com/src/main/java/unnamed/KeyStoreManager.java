/*
 * Keeps secret keys in a KeyStore that exists only as a Base64 string in a PreferencesStore, saved
 * under the alias given for the entry. Each public call first runs ensureLoaded. On first use it
 * creates and saves an empty store, then rebuilds the KeyStore from the saved string, using the
 * caller's keyStoreKey bytes as the password. setKey and deleteKey write the whole store back
 * afterwards. Failures are logged with Log.w and swallowed, so callers see null or no change
 * instead of an exception.
 */
package unnamed;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class KeyStoreManager {

	/**
	 * Holds the serialized store. Its preference name comes from the decode call in the
	 * constructor.
	 */
	private final PreferencesStore prefs;
	/**
	 * Set once ensureLoaded has restored the store and never cleared. Later calls on this instance
	 * reuse the loaded store whatever alias they pass.
	 */
	private boolean loaded = false;
	/**
	 * Stays null if getInstance in the constructor fails. ensureLoaded later replaces it with a
	 * freshly loaded instance.
	 */
	private KeyStore keyStore;

	/**
	 * Construction à partir d'un contexte 
	 */
	public KeyStoreManager(Context context) 
	{
		String parameter = decode((byte)(stringBytes[6] + (byte)1), (byte)(stringBytes[6] + (byte)1), (byte)((stringBytes[6] + (byte)1) | 17)).intern();
		this.prefs = new PreferencesStore(context, parameter);

		try {
			// The decoded value is the KeyStore type. ensureLoaded requests the same type again
			// when it reloads.
			String identifier = decode((byte)(0xAD & mask), (byte)stringBytes[15], (byte)(stringBytes[15] + (byte)4)).intern();
			this.keyStore = KeyStore.getInstance(identifier);
		}
		 catch (KeyStoreException exception) {
			 String messageTag = decode((byte)(0x1C & mask), (byte)((0x1C & mask) >>> 2), (byte)(stringBytes[6] + (byte)1)).intern();
			 Log.w(messageTag, exception.getMessage());
		}
		return;
	}

	private boolean loadKeyStore() {
		try {
			// Loading with a null stream and null password initializes an empty store, which a
			// fresh instance needs before store can be called on it.
			this.keyStore.load(null, null);
			return true;
		}
		catch (NoSuchAlgorithmException exception) {
			String messageTag = decode((byte)(0x1C & mask), (byte)((0x1C & mask) >>> 2), (byte)(stringBytes[6] + (byte)1)).intern();
			String exceptionMessage = exception.getMessage();
			Log.w(messageTag, exceptionMessage);
		}
		catch (CertificateException exception) {
			String messageTag = decode((byte)(0x1C & mask), (byte)((0x1C & mask) >>> 2), (byte)(stringBytes[6] + (byte)1)).intern();
			String exceptionMessage = exception.getMessage();
			Log.w(messageTag, exceptionMessage);
		}
		catch (IOException exception) {
			String messageTag = decode((byte)(0x1C & mask), (byte)((0x1C & mask) >>> 2), (byte)(stringBytes[6] + (byte)1)).intern();
			String exceptionMessage = exception.getMessage();
			Log.w(messageTag, exceptionMessage);
		}
		return false;
	}

	private boolean saveKeyStore(String alias, SecretKeySpec key) {
		try {
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			// The store password is the key bytes turned into a String with the platform charset.
			// getKey, setKey and ensureLoaded rebuild it the same way, so every call must pass the
			// same keyStoreKey.
			char[] keyPass = new String(key.getEncoded()).toCharArray();

			this.keyStore.store(outputStream, keyPass);
			outputStream.close();

			byte[] keyStoreBytes = outputStream.toByteArray();

			// The entire store is written under the alias, so each alias gets its own Base64 copy
			// of the store as it stood at that moment.
			String value = Base64.encodeToString(keyStoreBytes, Base64.DEFAULT);
			this.prefs.putString(alias, value);
			return true;
		} catch (NoSuchAlgorithmException exception) {
			String messageTag = decode((byte)(0x1C & mask), (byte)((0x1C & mask) >>> 2), (byte)(stringBytes[6] + (byte)1)).intern();
			String exceptionMessage = exception.getMessage();
			Log.w(messageTag, exceptionMessage);
		} catch (CertificateException exception) {
			String messageTag = decode((byte)(0x1C & mask), (byte)((0x1C & mask) >>> 2), (byte)(stringBytes[6] + (byte)1)).intern();
			String exceptionMessage = exception.getMessage();
			Log.w(messageTag, exceptionMessage);
		} catch (IOException exception) {
			String messageTag = decode((byte)(0x1C & mask), (byte)((0x1C & mask) >>> 2), (byte)(stringBytes[6] + (byte)1)).intern();
			String exceptionMessage = exception.getMessage();
			Log.w(messageTag, exceptionMessage);
		} catch (KeyStoreException exception) {
			String messageTag = decode((byte)(0x1C & mask), (byte)((0x1C & mask) >>> 2), (byte)(stringBytes[6] + (byte)1)).intern();
			String exceptionMessage = exception.getMessage();
			Log.w(messageTag, exceptionMessage);
		}
		return false;
	}

	public final SecretKey getKey(String alias, SecretKeySpec keyStoreKey) {
		ensureLoaded(alias, keyStoreKey);
		try {
			// The entry is protected with the same password, derived from keyStoreKey, that
			// protects the store itself.
			char[] password = new String(keyStoreKey.getEncoded()).toCharArray();
			KeyStore.PasswordProtection passwordProtection = new KeyStore.PasswordProtection(password);
			
			// A missing alias gives null. An entry of another type makes the cast throw, and the
			// broad catch below turns that into null as well.
			KeyStore.SecretKeyEntry entry = (KeyStore.SecretKeyEntry) this.keyStore.getEntry(alias, passwordProtection);
			return entry == null ? null : entry.getSecretKey();
		} catch (Exception e) {
			Log.w(decode((byte)(0x1C & mask), (byte)((0x1C & mask) >>> 2), (byte)(stringBytes[6] + (byte)1)).intern(), e.getMessage());
			return null;
		} 
	}
	
	public final void setKey(String alias, SecretKeySpec secretKeySpec, SecretKeySpec keyStoreKey) {
	    ensureLoaded(alias, keyStoreKey);
	    KeyStore.SecretKeyEntry secretKeyEntry = new KeyStore.SecretKeyEntry(secretKeySpec);
	    try {
	      char[] password = new String(keyStoreKey.getEncoded()).toCharArray();
	      KeyStore.PasswordProtection passwordProtection = new KeyStore.PasswordProtection(password);
	      this.keyStore.setEntry(alias, secretKeyEntry, passwordProtection);
	      // Saving makes the new entry survive a restart. The boolean result is ignored, so a
	      // failed save shows only as a log line.
	      saveKeyStore(alias, keyStoreKey);
	    } catch (KeyStoreException e) {
	      Log.w(decode((byte)(mask & 0x1C), (byte)((mask & 0x1C) >>> 2), (byte)(stringBytes[6] + (byte)1)).intern(), e.getMessage());
	    } 
	  }
	
	 public final void deleteKey(String alias, SecretKeySpec keyStoreKey) {
		 ensureLoaded(alias, keyStoreKey);
		 try {
			 this.keyStore.deleteEntry(alias);
			 // The store is saved right away so the removal also reaches the preferences copy.
			 saveKeyStore(alias, keyStoreKey);
		 } catch (KeyStoreException exception) { 
			 Log.w(decode((byte)(mask & 0x1C), (byte)((mask & 0x1C) >>> 2), (byte)(stringBytes[6] + (byte)1)).intern(), exception.getMessage());
		 }

	 }
	 
	 // Restores the key store from its Base64 copy in the preferences, creating that copy first if missing.
	 private boolean ensureLoaded(String key, SecretKeySpec secretKeySpec)
	  {
	    if (this.loaded) {
	      return true;
	    }
	    // The first time an alias is seen, an empty store is initialized and saved, so the read
	    // below normally finds a value. If that save failed, the empty default is read instead.
	    if (!this.prefs.contains(key))
	    {
	      loadKeyStore();
	      saveKeyStore(key, secretKeySpec);
	    }
	    try
	    {
	      String keyStoreValue = this.prefs.getStringOrDefault(key, "");
	      byte[] keyStoreBytes = Base64.decode(keyStoreValue, Base64.DEFAULT);
	      InputStream inputStream = new ByteArrayInputStream(keyStoreBytes);
	      String businessName = decode((byte)(mask & 0xAD), (byte)stringBytes[15], (byte)(stringBytes[15] + (byte)4)).intern();
	      // A new instance is created rather than reloading the current one, which replaces
	      // whatever store the constructor or loadKeyStore set up.
	      this.keyStore = KeyStore.getInstance(businessName);
	      // The password must match the one saveKeyStore used, so the same secretKeySpec bytes are
	      // required. If load throws, loaded stays false and the next call tries again.
	      this.keyStore.load(inputStream, new String(secretKeySpec.getEncoded()).toCharArray());
	      inputStream.close();
	      this.loaded = true;
	      return true;
	    }
	    catch (KeyStoreException exception)
	    {
	      String businessName = decode((byte)(mask & 0x1C), (byte)((mask & 0x1C) >>> 2), (byte)(stringBytes[6] + (byte)1)).intern();
	      String alertName = exception.getMessage();
	      Log.w(businessName, alertName);
	    } catch (CertificateException exception) {
			String messageTag = decode((byte)(0x1C & mask), (byte)((0x1C & mask) >>> 2), (byte)(stringBytes[6] + (byte)1)).intern();
			String exceptionMessage = exception.getMessage();
			Log.w(messageTag, exceptionMessage);
	    }catch (IOException exception) {
			String messageTag = decode((byte)(0x1C & mask), (byte)((0x1C & mask) >>> 2), (byte)(stringBytes[6] + (byte)1)).intern();
			String exceptionMessage = exception.getMessage();
			Log.w(messageTag, exceptionMessage);
	    }catch (NoSuchAlgorithmException exception) {
			String messageTag = decode((byte)(0x1C & mask), (byte)((0x1C & mask) >>> 2), (byte)(stringBytes[6] + (byte)1)).intern();
			String exceptionMessage = exception.getMessage();
			Log.w(messageTag, exceptionMessage);
	    }
	    return false;
	  }
	 
	 // Decodes an obfuscated string from the byte table.
	 private static String decode(byte firstChar, int lengthDelta, short tableOffset)
	 {
		 int i = -1;
		 // The result holds 18 - lengthDelta bytes. The first byte is 111 - firstChar, and each
		 // later byte adds the table entry at j, which starts at 23 - tableOffset and moves
		 // forward by one per byte.
		 int j = 23 - tableOffset;
		 int k = 18 - lengthDelta;
		 byte[] decoded = new byte[k];
		 int m = 111 - firstChar;
		 for (;;) {
			 decoded[(i + 1)] = ((byte)m);
			 if ((i + 1) == k - 1) {
				 break;
			 }
			 m += stringBytes[j];
			 i += 1;
			 j += 1;
		 }
		 String resultAsString = new String(decoded, 0);
		 return resultAsString;
	  }

	 private static final byte[] stringBytes = new byte[] { 37, 110, -74, -34, 9, 8, -1, -9, 2, 2,
	                                                        5, -5 , -22,  18, -2, 15, -13, 15, -33, 33,
	                                                       -5,  3, -13,  18, -2, 15, -13, 15, -33, 33,
	                                                       -5,  3, -13 };
	 	                                               
	 /**
	  * Every masked decode argument in this class is combined with this value, so changing it
	  * changes each decoded log tag and key store type.
	  */
	 private static int mask = 127;
}
