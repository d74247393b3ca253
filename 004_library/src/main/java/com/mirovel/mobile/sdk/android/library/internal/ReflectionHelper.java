package com.mirovel.mobile.sdk.android.library.internal;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Calls a static method by name; a method that a hooking framework has made native is recorded in
 * the registry.
 */
final class ReflectionHelper {

    private ReflectionHelper() {
    }

    /**
     * Only a public method with no parameters can be found. It must be static, since it is invoked
     * with a null receiver. The name is recorded before invoking, so it stays recorded even if the
     * call throws.
     */
    static Object invokeMethod(final String methodName, final Class<?> owner, final HookRegistry registry) throws Exception {
        final Method method = owner.getMethod(methodName);
        if (Modifier.isNative(method.getModifiers())) {
            registry.entries.add(owner.getName() + "." + methodName);
        }
        return method.invoke(null);
    }
}
