package com.mirovel.mobile.sdk.android.library.internal;

/**
 * Empty marker type: the model module argument of u1d4e's factories.
 */
public final class u1d67 {}
