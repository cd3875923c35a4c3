/*
 * Value key built from a name, a parameter type, a return type and a modifier Integer, any of
 * which may be null. equals and hashCode both use all four fields, so equal keys always hash
 * alike. hashCode also increments BaseRunnable.counter whenever ExperimentInfo.trackingEnabled is
 * set.
 */
package com.apptimize;

class MethodKey {

    private final String name;
    private final Class<?> paramType;
    private final Class<?> returnType;
    private final Integer modifiers;

    public MethodKey(String name, Class<?> paramType, Class<?> returnType, Integer modifiers) {
        this.name = name;
        this.paramType = paramType;
        this.returnType = returnType;
        this.modifiers = modifiers;
    }

    @Override
    public boolean equals(Object o) {
        //check for reference equality.
        if (this == o) {
            return true;
        }
        //check for type mismatch
        if (o == null || getClass() != o.getClass())
            return false;

        MethodKey that = (MethodKey) o;

        // Each field is compared null-safely: two nulls match, while a null and a non-null value
        // do not.
        if (name != null ? !name.equals(that.name) : that.name != null)
            return false;
        if (paramType != null ? !paramType.equals(that.paramType)
                              : that.paramType != null)
            return false;

        if (modifiers != null ? !modifiers.equals(that.modifiers)
                              : that.modifiers != null)
            return false;

        return returnType != null ? returnType.equals(that.returnType)
                                  : that.returnType == null;
    }


    @Override
    public int hashCode() {
        boolean tracking = ExperimentInfo.trackingEnabled;
        int result = name != null ? name.hashCode() : 0;
        // Each field's hash is added after scaling by 31, 37 or 41, and a null field adds 0. For
        // example, all four null gives 0.
        result = 31 * result + (paramType != null ? paramType.hashCode() : 0);
        result = 37 * result + (returnType != null ? returnType.hashCode() : 0);
        result = 41 * result + (modifiers != null ? modifiers.hashCode() : 0);
        // Every hashCode call while tracking is on increments the counter, including the calls a
        // HashMap makes during lookups.
        if (tracking) {
            BaseRunnable.counter++;
        }
        return result;
    }

}
