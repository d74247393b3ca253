package com.mirovel.mobile.sdk.android.library.internal;

/**
 * Empty marker type: the per-profile storage module argument of u1d4e's factories.
 */
public final class ufe7c {}
