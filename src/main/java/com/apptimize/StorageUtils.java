/*
 * Resolves files in the app's files directory and opens or creates a named store by running a
 * StoreLoadTask on the app's storage runner, returning the entry that the task places in a shared
 * reference.
 */
package com.apptimize;

import android.content.Context;
import android.os.StrictMode;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Simple I/O utilities.
 */
public class StorageUtils
{
    public static final String TAG = StorageUtils.class.getSimpleName();

    public static File getFilesDir( final Context context )
    {
        // StrictMode disk reads are allowed only for this call, and the finally block restores the
        // caller's policy even if getFilesDir throws.
        final StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskReads();
        try
        {
            return context.getFilesDir();
        } finally
        {
            StrictMode.setThreadPolicy( oldPolicy );
        }
    }

    public static File getFile( final Context context, final String name )
    {
        return new File( getFilesDir( context ), name );
    }

    public static CacheEntry openStore( Context context, AppContext runner, String name )
    {
        return fetchStore( context, runner, name, false );
    }

    public static CacheEntry createStore( Context context, AppContext runner, String name )
    {
        return fetchStore( context, runner, name, true );
    }

    private static CacheEntry fetchStore( Context context, AppContext runner, String name, boolean create )
    {
        // The task reports its result through this reference, so the method returns whatever the
        // task has set by the time run returns, or null if nothing was set.
        final AtomicReference<CacheEntry> result = new AtomicReference<>(null);

        final StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try
        {
            // The create flag passed to the task is the only difference between openStore and
            // createStore.
            runner.getStorageRunner().run( new StoreLoadTask( context, name, result, create ) );
        }
        finally
        {
            StrictMode.setThreadPolicy( oldPolicy );
        }

        return result.get();
    }

}
