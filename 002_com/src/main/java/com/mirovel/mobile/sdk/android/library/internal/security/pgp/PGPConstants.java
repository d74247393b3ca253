/*
 * Shared string constants for the PGP utilities: the security provider name and algorithm passed
 * to the JCA/JCE builders, and the messages put into MirovelPgpException when key generation, key
 * decoding, encryption or decryption fails.
 */
package com.mirovel.mobile.sdk.android.library.internal.security.pgp;

public class PGPConstants {

  /**
   * Every provider-aware builder looks providers up by this name, so it must match the name of the
   * provider that the utilities insert into java.security.Security.
   */
  public static final String PROVIDER_BOUNCY_CASTLE = "SC";
  public static final String ALGORITHM_RSA = "RSA";
  public static final String MESSAGE_KEY_PAIR_GENERATION_FAILED = "Failed to generate key pair";
  public static final String MESSAGE_PUB_KEY_GENERATION_FAILED = "Failed to generate public key";
  public static final String MESSAGE_ENCRYPTION_FAILED = "Failed to encrypt data";
  public static final String MESSAGE_DECRYPTION_FAILED = "Failed to decrypt data";
  public static final String MESSAGE_DECRYPTION_FAILED_MARKER_MISSING = "Failed to decrypt data due to missing marker packet";
  public static final String MESSAGE_DECODING_PUB_KEY_FAILED = "Failed to decode public key";
  public static final String MESSAGE_LOADING_PRIV_KEY_FAILED = "Failed to find private key";
}
