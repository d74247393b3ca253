/*
 * Calls constructors, static methods and instance methods through reflection. Calls to native
 * members are treated specially. When the class loads, it looks up an optional hook class by a
 * name decoded from the byte table. A native constructor toggles a static boolean of that class
 * around instantiation. Native methods are dispatched through a static method of the hook class,
 * and their call fails with AntiHooking$UnknownHookException when no hook class was found. Every
 * name and log message comes from decode(), which rebuilds strings from deltas in the table.
 */
package renverex.util;

/**
 * Invokes constructors and methods reflectively, routing native methods
 * through an optional hook class.
 */
final class AntiHooking
{
    /**
     * The hook class, if any. The class is retrieved at initialization time.
     */
    private static Class hookClass;

    // Encoded string data.
    private static final byte[] encodedData = {
        41, -2, 119, -10, 11, 7, 12, -16, 3, 12,
        -5, -27, 41, 2, -2, 10, 7, 10, -5, -2,
        -4, -20, 37, -7, 0, 4, 7, -11, 13, -29,
        26, 17, -10, 9, -9, 41, 2, -2, -4, 1,
        -66, 68, 25, -87, 87, -5, -1, 5, 3, 10,
        -7, -76, 72, 14, -15, 14, -6, 20, -6, 5,
        -5, -59, -12, 10, -6, -24, 47, 8, -9, -31,
        41, 2, -2, 0, 7, -5, -8, -59, 53, 23,
        9, 8, -7, -6, -66, 68, 5, -67, 87, -5,
        6, -11, -2, 4, 7, -5, 3, 12, -5, -53,
        3, -53, 70, -1, -11, 22, -70, 53, 15, -8,
        16, -1, -4, -3, -52, 76, -6, 1, 6, -12,
        1, -52, 44, 26, 1, 6, -12, 1, -32, 50,
        -7, -3, 5, 0
    };

    /**
     * Only used in arithmetic that forms decode() arguments.
     */
    private static int offset = 32;

    /**
     * Runs once, when the class is initialised, so every later call sees the same hookClass, which
     * may be null.
     */
    static
    {
        hookClass = loadHookClass();
    }


    /**
     * Retrieves the hook class, or <code>null</code> if there is none.
     */
    private static Class loadHookClass()
    {
        try
        {
            // The true argument initialises the class on lookup. A ClassNotFoundException leaves
            // hookClass null, and the native paths then behave as described for invokeHooked.
            return Class.forName(decode((byte)encodedData[24], (byte)encodedData[39], (byte)encodedData[41]),
                                 true,
                                 ClassLoader.getSystemClassLoader());
        }
        catch (ClassNotFoundException e)
        {
            // No hook class available.
            return null;
        }
    }


    public static Object invokeConstructor(java.lang.Class clazz, java.lang.Class[] parameterTypes, Object[] args)
    throws Exception
    {
        java.lang.reflect.Constructor constructor = null;
        try
        {
            // Only public constructors are found. A missing one throws NoSuchMethodException to
            // the caller, and the finally block does nothing because constructor is still null.
            constructor = clazz.getConstructor(parameterTypes);

            // Is the constructor declared native?
            if ((constructor.getModifiers() &
                    java.lang.reflect.Modifier.NATIVE) != 0)
            {
                // setHookFlag writes the inverse of its argument, so false here stores true in the
                // field before instantiation.
                setHookFlag(false);
            }

            return constructor.newInstance(args);
        }
        catch (java.lang.reflect.InvocationTargetException e)
        {
            // Unwraps the exception thrown inside the constructor, so callers see the original
            // exception rather than the reflection wrapper.
            throw (Exception)e.getCause();
        }
        catch (java.lang.InstantiationException e)
        {
            // Falls through to return null.
        }
        finally
        {
            // Runs on success and on every exception once the constructor is known, writing false
            // back into the field after a native constructor.
            if (constructor != null &&
                (constructor.getModifiers() &
                    java.lang.reflect.Modifier.NATIVE) != 0)
            {
                setHookFlag(true);
            }
        }

        // Reached only after an InstantiationException, for example when the class is abstract.
        return null;
    }


    public static Object invokeStatic(String methodName, Class clazz)
    throws Exception
    {
        // A null parameter-type array selects the public method with no parameters.
        java.lang.reflect.Method method =
            clazz.getMethod(methodName, null);

        // Is the method declared native?
        if ((method.getModifiers() &
                java.lang.reflect.Modifier.NATIVE) != 0)
        {
            // Native static methods go through the hook class with a null receiver and null
            // arguments.
            return invokeHooked(method, null, null);
        }

        return method.invoke(null, null);
    }


    public static Object invokeInstance(String            methodName,
                                        Runtime           receiver,
                                        java.lang.Class[] parameterTypes,
                                        Object[]          args)
    throws Exception
    {
        // The lookup uses the receiver's runtime class, so overriding public methods of a subclass
        // are found.
        java.lang.reflect.Method method =
            receiver.getClass().getMethod(methodName, parameterTypes);

        // Is the method declared native?
        if ((method.getModifiers() &
                java.lang.reflect.Modifier.NATIVE) != 0)
        {
            return
                invokeHooked(method, receiver, args);
        }

        return
            method.invoke(receiver, args);
    }


    /**
     * Invokes the given method through the hook class. Returns
     * <code>null</code> if the hook class can't be used, and throws if there
     * is no hook class.
     */
    private static Object invokeHooked(java.lang.reflect.Method method,
                                       Runtime                  receiver,
                                       Object[]                 args)
    throws Exception
    {
        // When a hook class exists, reflection failures are logged and null is returned. When it
        // is absent, the call always throws.
        if (hookClass != null)
        {
            try
            {
                // The hook method is looked up by its decoded name with the signature (Member,
                // Object, Object[]) and called statically.
                return
                    hookClass.getMethod(decode(84, (byte)encodedData[110], (byte)(encodedData[52] + 1)),
                                         java.lang.reflect.Member.class,
                                         Object.class,
                                         Object[].class)
                             .invoke(null, method, receiver, args);
            }
            catch (java.lang.reflect.InvocationTargetException e)
            {
                // Exceptions thrown by the hook method reach the caller unwrapped.
                throw (Exception)e.getCause();
            }
            catch (IllegalAccessException e)
            {
                // After logging, execution falls through to return null.
                Logger.error(e,
                             decode((byte)(offset + 3),
                                    (byte)encodedData[24],
                                    (byte)-encodedData[61]));
            }
            catch (java.lang.NoSuchMethodException e)
            {
                Logger.error(e,
                             decode((byte)(offset + 3),
                                    (byte)encodedData[24],
                                    (byte)-encodedData[61]));
            }
        }
        else
        {
            // No hook class available: log and throw.
            Logger.log(decode(
                           65,
                           (byte)encodedData[47],
                           (byte)(offset | 8)
                       ) +
                       method.getName() +
                       decode((byte)(offset | 0x40),
                              (byte)(offset + 2),
                              (byte)encodedData[24])
                      );

            // The log line above contains the method name between two decoded fragments.
            throw new AntiHooking$UnknownHookException();
        }

        return null;
    }


    /**
     * Sets a static boolean field of the hook class to the inverse of the
     * given value. Returns whether this was successful.
     */
    private static boolean setHookFlag(boolean enable)
    {
        // Returns true only when the field was found and written. A missing field returns false
        // without logging, and an access failure is logged and then returns false.
        if (hookClass != null)
        {
            try
            {
                java.lang.reflect.Field field =
                    hookClass.getDeclaredField(decode(95, (byte)-encodedData[65], (byte)encodedData[41]));

                if (field != null)
                {
                    field.setAccessible(true);
                    // A null target is used because the field is static.
                    field.setBoolean(null, !enable);
                    return true;
                }
            }
            catch (java.lang.NoSuchFieldException e)
            {
                return false;
            }
            catch (IllegalAccessException e)
            {
                Logger.error(e,
                             decode((byte)(offset + 3),
                                    (byte)encodedData[24],
                                    (byte)-encodedData[61]));
            }
        }

        return false;
    }


    /**
     * Decodes a string from the encoded data.
     */
    private static String decode(int start, short length, int value)
    {
        // The start argument counts down from 100: start 98 begins reading deltas at index 2.
        byte[] data    = encodedData;
        int    dataIdx = 100 - start;
        // The output length is 36 minus length, so length 31 produces 5 bytes. A length of 36 or
        // more leaves no room and fails.
        int    last    = 36 - length;
        int    i       = 0;

        // The first output byte is value plus 32: value 40 gives 72.
        value += 32;

        // Allocate the output buffer.
        byte[] chars = new byte[last];
        last--;

        // Each character is derived from the previous one plus a delta.
        while (true)
        {
            chars[i] = (byte)value;

            if (i == last)
            {
                // This String constructor builds each char from a zero high byte and the unsigned
                // byte, so every char falls in 0 to 255. intern() returns the canonical instance.
                return new String(chars, 0).intern();
            }

            i++;
            byte delta = data[dataIdx];
            dataIdx++;
            // Each following byte is the previous one plus the next table delta minus 2.
            // Continuing the example, the second byte is 72 plus the delta at index 2, minus 2,
            // truncated to a byte when stored.
            value = value + delta - 2;
        }
    }
}
