/*
 * Looks up an optional class by a decoded name when constructed and binds two of its static
 * methods, one taking (String, Map) and one taking (String, String[]). If the class or either
 * method is missing, isActive reports false and both putValue overloads return at once. Otherwise
 * each overload forwards its name and params to the matching method, and it only logs a warning
 * when access is denied or the target throws. getEndpoint returns a decoded constant.
 */
package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * Invokes two static methods of an optional class via reflection, or does nothing if they
 * can't be found.
 */
public class ReflectiveLogSink implements ExperimentFilter {
    private static final String logTag = ReflectiveLogSink.class.getSimpleName();

    private static final String logClassPath = decode("");

    private static final String logMethodName = decode("");

    private static final String logArrayMethodName = decode("");

    private static final String filterError1 = decode("");

    private static final String filterError2 = decode("");

    private static final String filterError3 = decode("");

    private static final String filterError4 = decode("");

    private static final String filterError5 = decode("");

    private static final String filterError6 = decode("");

    /**
     * These stay null until found; if the map lookup succeeds but the array lookup fails,
     * mapMethod stays set but available is still false.
     */
    private Method mapMethod;
    private Method arrayMethod;
    private boolean available;

    public ReflectiveLogSink() {
        try {
            // getDeclaredMethod only finds methods declared by logClass itself, not inherited
            // ones.
            Class logClass = Class.forName(logClassPath);
            mapMethod = logClass.getDeclaredMethod(logMethodName, String.class, Map.class);
            arrayMethod = logClass.getDeclaredMethod(logArrayMethodName, String.class, String[].class);
            Log2.debug(logTag, filterError1);
        } catch (ClassNotFoundException e) {
            Log2.debug(logTag, filterError2);
        } catch (NoSuchMethodException e) {
            Log2.warn(logTag, filterError3);
        } finally {
            // Set in finally so it is computed whichever branch ran, including a partial lookup.
            available = (mapMethod != null && arrayMethod != null);
        }
    }

    @Override
    public boolean isActive() {
        return available;
    }

    @Override
    public String getEndpoint() {
        return decode("");
    }

    @Override
    public void putValue(String name, Map<String, String> params) {
        if(!available) return;

        try {
            // The receiver is null because the method is static; anything the method throws
            // arrives wrapped in InvocationTargetException and is logged, not rethrown.
            mapMethod.invoke(null, name, params);
        } catch (IllegalAccessException e) {
            Log2.warn(logTag, filterError4);
        } catch (InvocationTargetException e) {
            Log2.warn(logTag, filterError5);
        }
    }

    @Override
    public void putValue(String name, String[] params) {
        if(!available) return;

        try {
            arrayMethod.invoke(null, name, params);
        } catch (IllegalAccessException e) {
            Log2.warn(logTag, filterError6);
        } catch (InvocationTargetException e) {
            Log2.warn(logTag, decode(""));
        }
    }

    /**
     * Reverses the XOR masking applied to the string constants of this class.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            // Masks cycle by position; for example, index 8 gives 8 % 5 = 3, so the mask is 102.
            switch (i % 5) {
                case 0:
                    mask = 56;
                    break;
                case 1:
                    mask = 49;
                    break;
                case 2:
                    mask = 127;
                    break;
                case 3:
                    mask = 102;
                    break;
                default:
                    mask = 10;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
