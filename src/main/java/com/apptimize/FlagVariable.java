/*
 * Reports its type through the same FLAG_KIND constant it passes to the superclass.
 */
package com.apptimize;

/**
 * A feature flag: a variable that is on or off.
 */
class FlagVariable extends VariableValue {
    FlagVariable(String name, boolean on) {
        super(name, FLAG_KIND, on);
    }

    @Override
    public String getTypeName() {
        return FLAG_KIND;
    }
}
