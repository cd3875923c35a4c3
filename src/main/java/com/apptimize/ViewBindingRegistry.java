/*
 * A registry of view bindings grouped first by the class name of the bound target and then by
 * binding name, used both to find one binding for a view object and to describe every binding that
 * applies to a view. Lookups follow the Java superclass chain, so a binding registered on a
 * superclass also applies to its subclasses. addBinding registers a binding and then tries to hook
 * its setter, and hooks are installed only when a BindingListener has been set beforehand through
 * setListener; otherwise the attempt is just logged.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;
import android.view.View;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewBindingRegistry {
    public static final String TAG = ViewBindingRegistry.class.getSimpleName();
    /**
     * The outer key is Class.getName() of the binding's target type and the inner key is the
     * binding name; a later binding with the same pair replaces the earlier one.
     */
    private final Map<String,Map<String,ViewBinding<?,?,?>>> registry = new HashMap<String, Map<String, ViewBinding<?, ?, ?>>>();
    /**
     * Null until setListener is called; attachMethod installs no hook while it is null.
     */
    private BindingListener listener;
    private static final String[] MESSAGES;

    // Decodes the obfuscated message strings
    static {
        // Eight message slots are filled one per pass, each pass writing the slot chosen by the
        // previous one, so slots 0 through 7 fill in order and case 6 ends the loop.
        String[] decoded = new String[8];
        String[] target = decoded;
        int slot = 0;
        String encoded = "";
        int step = -1;
        decode:
        while (true) {
            int current = step;
            char[] buffer = encoded.toCharArray();
            int limit = buffer.length;
            int pos = 0;
            int mode;
            if (limit == 1) {
                mode = 0;
            } else {
                mode = 1;
            }
            while (true) {
                if (mode == 0) {
                    char[] work = buffer;
                    int at = pos;
                    while (true) {
                        char ch = work[at];
                        int key;
                        // The key cycles by pos % 5, and positions 0 and 4 both use 34, so index 9
                        // (9 % 5 = 4) gets the same key as index 5 (5 % 5 = 0).
                        switch (pos % 5) {
                            case 0:
                                key = 34;
                                break;
                            case 1:
                                key = 21;
                                break;
                            case 2:
                                key = 72;
                                break;
                            case 3:
                                key = 105;
                                break;
                            default:
                                key = 34;
                                break;
                        }
                        work[at] = (char) (ch ^ key);
                        pos++;
                        if (limit != 0) {
                            break;
                        }
                        work = buffer;
                        at = limit;
                    }
                    mode = 1;
                    continue;
                }
                if (limit <= pos) {
                    String value = new String(buffer).intern();
                    switch (current) {
                        case 0:
                            target[slot] = value;
                            target = decoded;
                            slot = 2;
                            encoded = "";
                            step = 1;
                            continue decode;
                        case 1:
                            target[slot] = value;
                            target = decoded;
                            slot = 3;
                            encoded = "";
                            step = 2;
                            continue decode;
                        case 2:
                            target[slot] = value;
                            target = decoded;
                            slot = 4;
                            encoded = "";
                            step = 3;
                            continue decode;
                        case 3:
                            target[slot] = value;
                            target = decoded;
                            slot = 5;
                            encoded = "";
                            step = 4;
                            continue decode;
                        case 4:
                            target[slot] = value;
                            target = decoded;
                            slot = 6;
                            encoded = "";
                            step = 5;
                            continue decode;
                        case 5:
                            target[slot] = value;
                            target = decoded;
                            slot = 7;
                            encoded = "";
                            step = 6;
                            continue decode;
                        case 6:
                            target[slot] = value;
                            break decode;
                        default:
                            target[slot] = value;
                            target = decoded;
                            slot = 1;
                            encoded = "";
                            step = 0;
                            continue decode;
                    }
                }
                mode = 0;
            }
        }
        MESSAGES = decoded;
    }

    /**
     * Only logs: a binding whose value type is a Drawable or ViewWrapper and whose name
     * EventBatchQueue.isObservable rejects is still registered by the caller.
     */
    private static void checkDrawableSupport(ViewBinding<?,?,?> binding) {
        Class<?> objectClass = binding.getValueType().getType();
        if ((Drawable.class.isAssignableFrom(objectClass) || ViewWrapper.class.isAssignableFrom(objectClass)) &&
                !EventBatchQueue.isObservable(binding.getName())) {
            Log2.info(TAG, MESSAGES[2] + binding.getName() + MESSAGES[3]);
        }
    }

    /**
     * Add the ViewBinding but don't attach an event method
     */
    public ViewBinding registerBinding(ViewBinding<?,?,?> binding) {
        boolean flag = RuntimeFlags.flag;
        // Bindings are filed under the target type's class name, which findBindingInClass later
        // matches against a view's runtime class and each of its superclasses.
        String className = binding.getTarget().getType().getName();
        checkDrawableSupport(binding);
        // The inner map is created on the first binding for a class.
        if (!registry.containsKey(className)) {
            registry.put(className, new HashMap<String, ViewBinding<?,?,?>>());
        }
        registry.get(className).put(binding.getName(), binding);
        if (BaseRunnable.counter != 0) {
            RuntimeFlags.flag = !flag;
        }
        return binding;
    }

    private void attachMethod(ViewBinding<?,?,?> binding, Method method) {
        // There are three outcomes: a null method is logged; with a listener the method is hooked
        // through HookBootstrap and recorded on the binding; without a listener only a log entry
        // is written and setEventMethod is not called.
        if (method == null) {
            Log2.info(TAG, MESSAGES[0] + binding);
        }
        else if (listener != null) {
            HookBootstrap.addHook(method, new MethodInvocationListener(listener, binding, method));
            binding.setEventMethod(method);
            if (RuntimeFlags.flag) {
                Log2.info(TAG, MESSAGES[1]);
            }
        }
        else {
            Log2.info(TAG, MESSAGES[1]);
        }
    }

    /**
     * Registration comes before the setter lookup, so a binding whose setter cannot be found stays
     * registered and is still returned, with only the hook missing.
     */
    public <S,T,V> ViewBinding<S,T,V> addBinding(ViewBinding<S,T,V> binding)  {
        registerBinding(binding);
        try {
            attachMethod(binding, binding.getTarget().getSetter());
        }
        catch (NoSuchMethodException e) {
            Log2.error(TAG, MESSAGES[4] + binding.getName(), e);
        }
        return binding;
    }

    public void bindMethod(ViewBinding<?,?,?> binding, Method method) {
        attachMethod(binding, method);
    }

    public ViewBinding<?,?,?> findBinding(Object viewObject, String path) {
        // viewObject must be non-null, since its runtime class starts the search.
        return findBindingInClass(viewObject.getClass(), path);
    }

    private ViewBinding<?,?,?> findBindingInClass(Class<?> objectClass, String path) {
        // Reaching null means the search has passed Object with no match, so the lookup fails with
        // null; for example, with a path registered only for android.view.View, a TextView lookup
        // misses at TextView and then finds it one level up at View.
        if (objectClass == null) {
            return null;
        }

        Map<String,ViewBinding<?,?,?>> byClass = registry.get(objectClass.getName());

        if ((byClass == null) || (! byClass.containsKey(path))) {
            return findBindingInClass(objectClass.getSuperclass(), path);
        }

        return byClass.get(path);
    }

    public JSONArray describeView(View v) {
        boolean flag = RuntimeFlags.flag;

        // Unlike findBinding, this walks the whole superclass chain and collects bindings from
        // every level, so a name registered on both a class and its superclass contributes two
        // entries.
        Class<?> objectClass = v.getClass();
        JSONArray bindings = new JSONArray();
        while (objectClass != null) {
            Map<String,ViewBinding<?,?,?>> byClass = registry.get(objectClass.getName());
            if ((byClass != null) || (flag)) {
                for (ViewBinding<?,?,?> binding : byClass.values()) {
                    try {
                        // A null JSON result is only logged at verbose level, a JSONException at
                        // debug level, and other SdkExceptions are warned about, except that
                        // UnsupportedDrawableException is warned about only when BuildFlags.debug
                        // or the runtime flag is set.
                        JSONObject bindingValue = binding.toJson(v);
                        if (bindingValue == null) {
                            Log2.verbose(TAG, String.format(MESSAGES[5], binding.getName(), v));
                            if (flag) {
                                bindings.put(bindingValue);
                            }
                        }
                        else {
                            bindings.put(bindingValue);
                        }
                    }
                    catch (JSONException e) {
                        Log2.debug(TAG, String.format(MESSAGES[6], binding.getName(), v), e);
                    }
                    catch (SdkException e) {
                        if (!(e instanceof UnsupportedDrawableException) || BuildFlags.debug || flag) {
                            Log2.warn(TAG, String.format(MESSAGES[7], binding.getName(), v), e);
                        }
                    }
                    if (flag) {
                        break;
                    }
                }
            }
            objectClass = objectClass.getSuperclass();
            if (flag) {
                break;
            }
        }

        return bindings;
    }

    public void setListener(BindingListener listener) {
        // This affects only later attachMethod calls; bindings attached earlier without a listener
        // do not get hooked afterwards.
        this.listener = listener;
    }
}
