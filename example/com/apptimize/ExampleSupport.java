package com.apptimize;

/**
 * Lets the example run the start with in-memory event storage: the event database's file name is one
 * of the library's hidden (empty) strings, which the platform rejects.
 */
public final class ExampleSupport {
    private ExampleSupport() {
    }

    public static void useMemoryStorage(boolean on) {
        SdkInitializer.storageOverride = on ? new EventsTest.MemoryStorage() : null;
    }
}
