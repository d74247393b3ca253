/*
 * Intercepts each OkHttp call and asks a SecurityControls singleton, through reflection, whether
 * the device is rooted. If it is, the call proceeds with the request that the injected holder
 * supplies instead of the caller's request. Reflective failures are unwrapped to their cause and
 * rethrown without a checked-exception declaration through rethrow$.
 */
package com.mirovel.mobile.sdk.android.library.internal;

import javax.inject.Inject;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

public final class RequestInterceptor implements Interceptor {

    @Inject
    Object requestHolder;

    @Override
    public final Response intercept(final Chain chain) throws IOException {
        try {
            Object state;
            try {
                // The null arguments select a method with no parameters and invoke it statically
                // with no arguments.
                state = Class.forName("com.mirovel.mobile.sdk.android.library.internal.security.SecurityControls").getMethod("getInstance", null)
                        .invoke(null, null);
            } catch (Throwable e) {
                // Reflection wraps an exception thrown by the target in InvocationTargetException,
                // so its cause is what propagates.
                throw e.getCause();
            }
            boolean useHeldRequest;
            try {
                useHeldRequest = (Boolean) Class.forName("com.mirovel.mobile.sdk.android.library.internal.security.SecurityControls")
                        .getMethod("isDeviceRooted", null).invoke(state, null);
            } catch (Throwable e) {
                throw e.getCause();
            }
            // Proceed with the held request instead of the original one when the flag is set
            if (useHeldRequest) {
                // getIdentifierRequest is an InterceptorHelper method invoked on this object, so
                // the injected holder has to be an InterceptorHelper for the call to succeed.
                Object holder = requestHolder;
                Request request;
                try {
                    request = (Request) Class.forName("com.mirovel.mobile.sdk.android.library.internal.interceptor.InterceptorHelper")
                            .getMethod("getIdentifierRequest", null).invoke(holder, null);
                } catch (Throwable e) {
                    throw e.getCause();
                }
                return chain.proceed(request);
            } else {
                return chain.proceed(chain.request());
            }
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    /**
     * The cast to T is erased, so any Throwable, checked or not, leaves intercept unchanged
     * without being declared. The RuntimeException return type only lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
