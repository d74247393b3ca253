/*
 * Single callback that hands over an entered PIN as a char array.
 */
package com.mirovel.mobile.sdk.android.library.handlers;

public interface MirovelPinProvidedHandler {

    public void onPinProvided(char[] pinRef);
}
