/*
 * Static setup that clears HookBootstrap's interopOk and hooksReady flags at class load, then
 * marks hooks ready once initialize runs verifyAndRelease.
 */
package com.apptimize;

class AppStateInitializer {
    private static void initAppState(final String delegateClassName) {
        HookBootstrap.verifyAndRelease();
        HookBootstrap.hooksReady = true;
    }

    static void initialize(String delegateClassName) {
        initAppState(delegateClassName);
    }

    private AppStateInitializer() {
    }

    static {
        HookBootstrap.interopOk = false;
        HookBootstrap.hooksReady = false;
    }
}
