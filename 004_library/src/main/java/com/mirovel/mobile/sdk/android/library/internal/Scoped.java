package com.mirovel.mobile.sdk.android.library.internal;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Scope annotation.
 */
@ScopeMarker
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface Scoped {
}
