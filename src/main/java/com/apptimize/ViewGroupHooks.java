/*
 * Hooks ViewGroup methods that take a View, routing all of them to one ViewRemovalHook tied to
 * this instance. The constructor takes the scheduler from its owner and installs the hooks at
 * once. Below API 23 two methods are hooked, plus two more only when BindingListener.legacyHooks
 * is set; from API 23 on only those two.
 */
package com.apptimize;

import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

/**
 * Hooks for methods of {@link ViewGroup}.
 */
public class ViewGroupHooks {
    static final String className = ViewGroupHooks.class.getSimpleName();

    BindingListener owner;
    ActivityScheduler scheduler;

    private static final String[] strings = { decode(""), decode(""), decode(""), decode(""), decode("") };

    public ViewGroupHooks(BindingListener owner) {
        this.owner = owner;
        scheduler = owner.getScheduler();

        installHooks();
    }

    // Stored strings are masked with a repeating five-value XOR key.
    private static String decode(String masked) {
        char[] chars = masked.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 17;
                    break;
                case 1:
                    mask = 48;
                    break;
                case 2:
                    mask = 43;
                    break;
                case 3:
                    mask = 70;
                    break;
                default:
                    mask = 90;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        return new String(chars).intern();
    }

    private void installHooks() {
        // Nothing to hook without an active engine
        if (!HookBootstrap.isEngineActive()) {
            return;
        }

        try {
            // One hook instance serves every method hooked below.
            ViewRemovalHook linked = new ViewRemovalHook(this, null);

            if (Build.VERSION.SDK_INT < 23) {
                HookBootstrap.addHookIfMissing(ViewGroup.class.getDeclaredMethod(strings[4], View.class), linked);
                HookBootstrap.addHookIfMissing(ViewGroup.class.getDeclaredMethod(strings[0], View.class), linked);
                if (!BindingListener.legacyHooks) {
                    // Returning here still runs the finally block, so the engine is stopped.
                    return;
                }
            }
            HookBootstrap.addHookIfMissing(ViewGroup.class.getDeclaredMethod(strings[2], View.class), linked);
            HookBootstrap.addHookIfMissing(ViewGroup.class.getDeclaredMethod(strings[1], View.class), linked);

        } catch (NoSuchMethodException e) {
            // A NoSuchMethodException skips the remaining installs; hooks already added stay in
            // place.
            Log2.error(className, strings[3], e);
        } finally {
            // Runs on every path past the engine check, including errors and the early return, but
            // not when the engine was inactive.
            HookBootstrap.stopEngine();
        }
    }
}
