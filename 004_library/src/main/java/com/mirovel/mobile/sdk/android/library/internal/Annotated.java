package com.mirovel.mobile.sdk.android.library.internal;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@u4e00
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface Annotated {
  String value() default "";
}
