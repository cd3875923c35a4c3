/*
 * Loads and initializes every class file that sits next to Apptimize.class, collecting each
 * Throwable so that one failure message names every class that failed to link or initialize.
 */
package com.apptimize;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClassLoadingTest {
    @Test
    public void everyClassOfThePackageLoads() throws Exception {
        // Finds the package directory from the compiled Apptimize class; File(URI) needs a file:
        // URI, so the classes must be on disk rather than in a jar.
        File dir = new File(getClass().getClassLoader().getResource("com/apptimize/Apptimize.class").toURI()).getParentFile();
        File[] files = dir.listFiles((d, name) -> name.endsWith(".class"));
        List<String> failed = new ArrayList<>();
        for (File file : files) {
            // Nested and anonymous classes keep their $ names, which Class.forName accepts as
            // binary names.
            String name = "com.apptimize." + file.getName().replace(".class", "");
            try {
                // Passing true runs static initializers, which catches failures that loading alone
                // would miss.
                Class.forName(name, true, getClass().getClassLoader());
            } catch (Throwable e) {
                failed.add(name + ": " + e);
            }
        }
        // The floor on the file count keeps the test from passing with nothing checked if the
        // lookup finds the wrong or an empty directory.
        assertTrue(files.length > 500);
        assertTrue(String.join("\n", failed), failed.isEmpty());
    }
}
