package com.mirovel.mobile.sdk.android.library.internal;

/**
 * Empty marker type: the REST client module argument of u1d4e's factories.
 */
public final class u4c0 {}
