/*
 * claim returns true only the first time a name is given and false for every repeat, so each name
 * goes to one claimant.
 */
package com.apptimize;

import java.util.HashSet;
import java.util.Set;

/**
 * Gives each variable name to the first active node that outputs it.
 */
class DefaultOutput implements FilterContext {
    private final Set<String> claimed = new HashSet<String>();

    boolean claim(String name) {
        return claimed.add(name);
    }
}
