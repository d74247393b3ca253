/*
 * Runtime-retained qualifier annotation whose optional string value, empty by default, tells apart
 * injected bindings of the same type.
 */
package com.mirovel.mobile.sdk.android.library.internal;

import javax.inject.Qualifier;
import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Qualifier
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface Annotated {
  String value() default "";
}
