/*
 * Routes each OkHttp call through classes found at runtime via ReflectiveBootstrap. It gets an
 * object from one static method and asks that object for a boolean. When the boolean is true, it
 * sends a Request built by another static method instead of the chain's own request; otherwise it
 * proceeds with the original. Any failure, checked or not, leaves intercept unchecked through
 * rethrow.
 */
package com.mirovel.mobile.sdk.android.library.interceptor;

import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.lang.reflect.Method;

import unnamed.ReflectiveBootstrap;

public final class ReflectiveProxyInterceptor implements Interceptor {

    @Override
    public final Response intercept(final Chain chain) throws IOException {
        try {
            final Object instance = getObject();
            final boolean result = getBoolean(instance);

            // When true, the chain's original request is never sent, and the request comes only
            // from the reflected factory.
            if (result) {
                final Request proxyRequest = getRequest();
                return chain.proceed(proxyRequest);
            } else {
                final Request request = chain.request();
                return chain.proceed(request);
            }
        } catch (Throwable t) {
            throw ReflectiveProxyInterceptor.<RuntimeException>rethrow(t);
        }
    }

    // The helpers below resolve classes and methods by name at runtime; any failure is rethrown as its cause.
    private Request getRequest() throws Throwable {
        try {
            final Class<?> clazz = ReflectiveBootstrap.loadClass("com.mirovel.mobile.sdk.android.library.interceptor.\u02cb");
            final Method method = clazz.getMethod("\u02ca");

            return (Request) method.invoke(null);
        } catch (Throwable t) {
            // Method.invoke wraps an exception thrown by the target in InvocationTargetException,
            // and getCause returns the target's own exception.
            throw t.getCause();
        }
    }

    private boolean getBoolean(final Object instance) throws Throwable {
        try {
            final Class<?> clazz = ReflectiveBootstrap.loadClass("\u02c9");
            final Method method = clazz.getMethod("\u02bc");

            return (Boolean) method.invoke(instance);
        } catch (Throwable t) {
            throw t.getCause();
        }
    }

    private Object getObject() throws Throwable {
        try {
            final Class<?> clazz = ReflectiveBootstrap.loadClass("\u02c9");
            final Method method = clazz.getMethod("\u02ca");

            return method.invoke(null);
        } catch (Throwable t) {
            throw t.getCause();
        }
    }

    /**
     * The cast to a type variable is erased, so a checked Throwable passes through without being
     * declared. The RuntimeException return type only lets callers write throw.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
