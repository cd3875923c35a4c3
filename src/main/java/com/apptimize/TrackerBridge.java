/*
 * Forwards experiment data to an optional class found by reflection. The constructor resolves that
 * class and two of its methods by name from the string table, and sets available only if both were
 * found; a missing class or method is logged, not thrown. Before each putValue, ensureInitialized
 * pulls an instance from nested maps in a static field of that class, invokes the accessor on it
 * to get a handle, and resolves the handle's track method, retrying on later calls until an
 * instance is held. The Map overload then calls the record method on the instance, and the array
 * overload calls the track method on the handle.
 */
package com.apptimize;

import android.text.TextUtils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class TrackerBridge implements ExperimentFilter {

    private final static String TAG = TrackerBridge.class.getSimpleName();

    private Class<?> targetClass;
    private Method recordMethod;
    private Method getInstanceMethod;
    /**
     * Set after the first initialization failure is logged, so later failures stay silent; only
     * the constructor clears it.
     */
    private boolean warned;
    private Method trackMethod;

    private Object instance;
    /**
     * The result of invoking getInstanceMethod on instance, and the receiver for trackMethod.
     */
    private Object handle;

    private boolean available;

    public TrackerBridge() {
        try {
            targetClass = Class.forName(strings[5]);
            recordMethod = targetClass.getDeclaredMethod(strings[4], String.class, Map.class);
            getInstanceMethod = targetClass.getDeclaredMethod(strings[2]);
            Log2.debug(TAG, strings[0]);
        } catch (ClassNotFoundException e) {
            Log2.debug(TAG, strings[1]);
        } catch (NoSuchMethodException e) {
            Log2.warn(TAG, strings[3]);
        } finally {
            // Computed in finally so it is set on every path; a missing class leaves both methods
            // null and available false.
            available = recordMethod != null && getInstanceMethod != null;
            warned = false;
        }
        if (disabled != 0) {
            FlowCounter.count++;
        }
    }

    // Returns the first value found in the nested maps held by a static field of the target class
    private Object findFirstValue() throws NoSuchFieldException, IllegalAccessException {
        final List<Object> vals = new ArrayList<>();
        final Field cache = targetClass.getDeclaredField(strings[8]);
        // setAccessible allows a private field to be read, and get(null) below works only because
        // the field is static.
        if (!cache.isAccessible()) {
            cache.setAccessible(true);
        }
        Map map = (Map) cache.get(null);
        // Each outer value is cast to Map, and a ClassCastException or NullPointerException here
        // is caught by ensureInitialized. For example, {a={x=1, y=2}} collects [1, 2] and returns
        // 1; a nonzero disabled stops after the first value.
        for (Object value : map.values()) {
            Map m2 = (Map) value;
            for (Object v : m2.values()) {
                vals.add(v);
                if (disabled != 0) break;
            }
            if (disabled != 0) break;
        }

        return vals.isEmpty() ? null : vals.get(0);
    }

    private boolean ensureInitialized() {
        // The lookup runs only while instance is null; once one is held, this returns true without
        // checking again.
        if (instance == null) {
            String error = null;

            try {
                instance = findFirstValue();
                if (instance != null) {
                    handle = getInstanceMethod.invoke(instance);
                    // If the handle's class lacks the track method, the catch below resets
                    // instance to null, so the next call retries.
                    loadTrackMethod(handle);
                }
                // A nonzero disabled flag makes this attempt report failure even when an instance
                // was found.
                if (instance == null || disabled != 0) {
                    error = strings[12];
                }
            } catch (Exception e) {
                instance = null;
                error = e.getLocalizedMessage();
            }

            if (!TextUtils.isEmpty(error) && !warned) {
                final String formatted = String.format(strings[13], error);
                Log2.warn(TAG, formatted);
                warned = true;
            }

            return TextUtils.isEmpty(error) && instance != null;
        }
        return true;
    }

    private void loadTrackMethod(Object handle) throws NoSuchMethodException {
        if (handle == null) return;
        trackMethod = handle.getClass().getDeclaredMethod(strings[11],
            String.class, Object.class);
    }

    @Override
    public boolean isActive() {
        return available;
    }

    @Override
    public String getEndpoint() {
        return strings[14];
    }

    @Override
    public void putValue(String tag, Map<String, String> map) {
        if (!available) return;
        if (!ensureInitialized()) return;

        try {
            // An InvocationTargetException wraps whatever the invoked method itself threw.
            recordMethod.invoke(instance, tag, map);
        } catch (IllegalAccessException e) {
            Log2.warn(TAG, strings[10]);
        } catch (InvocationTargetException e) {
            Log2.warn(TAG, strings[9]);
        }
    }

    @Override
    public void putValue(String tag, String[] array) {
        if (!available) return;
        if (!ensureInitialized()) return;

        try {
            // The array is sent as a single string; for example, {"a", "b"} becomes "[a, b]".
            trackMethod.invoke(handle, tag, Arrays.toString(array));
        } catch (IllegalAccessException e) {
            Log2.warn(TAG, strings[6]);
        } catch (InvocationTargetException e) {
            Log2.warn(TAG, strings[7]);
        }
    }

    /**
     * Public and static, so it is shared by all instances; it is read during construction and
     * lookup.
     */
    public static int disabled = 0;

    private static final String[] strings;

    // Decodes the obfuscated string table
    static {
        String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
        strings = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] c = encoded[n].toCharArray();
            // The key cycles by index modulo 5; for example, index 9 gives 9 % 5 = 4, so the
            // default case uses 126.
            for (int i = 0; i < c.length; i++) {
                int k;
                switch (i % 5) {
                    case 0:
                        k = 115;
                        break;
                    case 1:
                        k = 9;
                        break;
                    case 2:
                        k = 102;
                        break;
                    case 3:
                        k = 68;
                        break;
                    default:
                        k = 126;
                        break;
                }
                c[i] = (char) (c[i] ^ k);
            }
            strings[n] = new String(c).intern();
        }
    }
}
