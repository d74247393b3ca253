/*
 * Injects a MirovelClientFacade into MirovelClient.component, taking it from a
 * MirovelClientFacadeFactory. create wraps the factory in a new injector. injectMembers then
 * rejects a null target with NullPointerException and otherwise sets the field from the factory. A
 * static initializer records whether assertions are off, which controls the constructor's null
 * check.
 */
package com.mirovel.mobile.sdk.android.library;

import com.mirovel.mobile.sdk.android.library.internal.MirovelClientFacade;
import dagger.MembersInjector;
import com.mirovel.mobile.sdk.android.library.internal.MirovelClientFacadeFactory;

/**
 * Fills MirovelClient.component from the provider. MirovelClient's graph build runs this during
 * construction.
 */
public final class MirovelClient_MembersInjector implements MembersInjector<MirovelClient> {
  private final MirovelClientFacadeFactory provider;
  private static final byte[] ENCODED_STRINGS = { 26, 97, 22, 82, 31, 14, 1, 2, 6, -83, 74, 6, -3, -4, -1, 18, -83, 78, -7, 9, -10, 4, 14, 2, -82, 74, 6, 7, -4, -78, 66, -64, 79, 8, -8, 1, -75, 83, -12, 2, 0, 14, -12, 10, -10, 3 };

  static {
    assertionsDisabled = !MirovelClient_MembersInjector.class.desiredAssertionStatus();
  }

  @Override
  public final void injectMembers(final MirovelClient mirovelClient) {
    if (mirovelClient == null) {
      throw new NullPointerException(decodeString(ENCODED_STRINGS[40], ENCODED_STRINGS[40], ENCODED_STRINGS[40]).intern());
    }
    // Queries the provider anew on every injection and casts the result to MirovelClientFacade.
    mirovelClient.component = (MirovelClientFacade)this.provider.get();
  }

  private MirovelClient_MembersInjector(final MirovelClientFacadeFactory provider) {
    // The null check on provider runs only when assertions are enabled; otherwise a null provider
    // is stored and fails later in injectMembers.
    if (!assertionsDisabled && provider == null) {
      throw new AssertionError();
    }
    this.provider = provider;
  }

  public static MirovelClient_MembersInjector create(final MirovelClientFacadeFactory provider) {
    return new MirovelClient_MembersInjector(provider);
  }

  /**
   * Builds the message byte by byte: the first byte comes from base, and each later byte adds the
   * next ENCODED_STRINGS entry, minus one, to the previous byte. The array size is 4 × length +
   * 43.
   */
  private static String decodeString(final int base, final int length, final byte start) {
    int lastIndex = 4 * length + 43;
    final byte[] array = new byte[lastIndex];
    final byte[] encoded = MirovelClient_MembersInjector.ENCODED_STRINGS;
    int value = 67 - 4 * base;
    int index = 0;
    int source = 4 - 3 * start;
    --lastIndex;
    while (true) {
      array[index] = (byte)value;
      if (index++ == lastIndex) {
        break;
      }
      value += encoded[source];
      ++source;
      --value;
    }
    return new String(array, 0);
  }

  private static boolean assertionsDisabled;
}
