/*
 * Wraps one intercepted method call. get() first writes the method, receiver and arguments with a
 * stack trace to FileLogger, then passes the same values plus the stored result to
 * HookBootstrap.invokeWithHooks and returns what that call returns. All state is fixed at
 * construction.
 */
package com.apptimize;

import java.lang.reflect.Method;

/**
 * Logs a hooked call and then runs it through {@link HookBootstrap}.
 */
final class ReflectiveCall extends ApiCall {
    /**
     * Log tag shared by every instance, built once when the class loads.
     */
    private static final String tag = decode("");

    final Method method;
    final Object thisObj;
    final Object[] args;
    /**
     * Passed through unchanged to invokeWithHooks; this class never reads it.
     */
    final Object result;

    ReflectiveCall(
            Method method,
            Object thisObj,
            Object[] args,
            Object result)
    {
        this.method = method;
        this.thisObj = thisObj;
        this.args = args;
        this.result = result;
    }

    // Stored strings are masked with a repeating five-value XOR key.
    private static String decode(String masked) {
        char[] chars = masked.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 80;
                    break;
                case 1:
                    mask = 127;
                    break;
                case 2:
                    mask = 87;
                    break;
                case 3:
                    mask = 125;
                    break;
                default:
                    mask = 1;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        return new String(chars).intern();
    }

    @Override
    public Object get() {

        // Logging comes first, so the call is recorded even when the invocation throws.
        FileLogger.logDetailsWithStack(tag, this.method, this.thisObj, this.args);
        // Argument order here is receiver, method, result, arguments, unlike the constructor's.
        return HookBootstrap.invokeWithHooks(thisObj, method, result, args);
    }
}
