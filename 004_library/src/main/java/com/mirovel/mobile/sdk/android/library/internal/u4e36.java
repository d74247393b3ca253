package com.mirovel.mobile.sdk.android.library.internal;

/**
 * Empty marker type: the service module argument of u1d4e's factories.
 */
public final class u4e36 {}
