package com.mirovel.mobile.sdk.android.library.internal.security;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * This service provides a cryptographically secure way for generating random numbers.
 */
public class SecureRandomProvider {

  /**
   * Number of invocations after which the generator is reseeded.
   */
  private static final int INVOCATIONS_TILL_NEXT_SEED = Integer.valueOf(1_000);
 
  /**
   * Singleton wrapping SHA1PRNG that reseeds itself every 1000 calls.
   */
  private final SecureRandom secureRandom;

  private int invocationsCount;
  
  private static SecureRandomProvider instance;
  
  /**
   * Lazy creation is not synchronized; concurrent first calls may build two instances.
   */
  public static SecureRandomProvider getInstance() {
    if(instance == null) {
      instance = new SecureRandomProvider();
    }
    
    return instance;
  }

  private SecureRandomProvider() {
    try {
      secureRandom = SecureRandom.getInstance("SHA1PRNG");

      // Initial seeding and flush the beginning of output
      reseed();
      // Discards the first 32 bytes produced after seeding.
      secureRandom.nextBytes(new byte[32]);
    } catch (NoSuchAlgorithmException exception) {
      // An absent SHA1PRNG provider is unrecoverable, so it surfaces unchecked.
      throw new RuntimeException(exception);
    }
  }
  
  /**
   * Returns the shared SecureRandom instance. Use only where a SecureRandom object is required.
   *
   * @return the shared SecureRandom
   */
  public SecureRandom get() {
    // Counts as one invocation even though the caller may draw many values from the returned
    // object.
    runSeedValidation();
    
    return secureRandom;
  }

  public int nextInt() {
    runSeedValidation();
    
    return secureRandom.nextInt();
  }
  
  public int nextInt(final int max) {
    runSeedValidation();

    return secureRandom.nextInt(max);
  }

  public long nextLong() {
    runSeedValidation();

    return secureRandom.nextLong();
  }
  
  public byte[] nextByte(final int numberOfBytes) {
    runSeedValidation();

    final byte[] bytes = new byte[numberOfBytes];
    secureRandom.nextBytes(bytes);

    return bytes;
  }

  private void reseed() {
    // setSeed on SecureRandom adds to the existing state rather than replacing it.
    secureRandom.setSeed(secureRandom.generateSeed(32));

    invocationsCount = 0;
  }

  private void runSeedValidation() {
    invocationsCount++;

    // Reseeds on the 1000th call, then counting restarts from zero.
    if (invocationsCount >= INVOCATIONS_TILL_NEXT_SEED) {
      reseed();
    }
  }
}
