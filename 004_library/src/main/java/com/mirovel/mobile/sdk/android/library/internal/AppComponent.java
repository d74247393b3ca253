/*
 * Empty final class with no fields or methods, so its instances carry no state.
 */
package com.mirovel.mobile.sdk.android.library.internal;

public final class AppComponent {}
