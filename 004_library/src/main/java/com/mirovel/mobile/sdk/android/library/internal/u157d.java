package com.mirovel.mobile.sdk.android.library.internal;

/**
 * Empty marker type: the controller module argument of u1d4e's factories.
 */
public final class u157d {}
