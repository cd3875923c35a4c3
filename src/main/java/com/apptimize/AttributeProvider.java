/*
 * App-supplied source of named attributes, set through ApptimizeOptions.
 */
package com.apptimize;

import java.util.Map;

public interface AttributeProvider {
    Map<String, Object> getAttributes();

    Object getAttribute(String name);

    boolean hasAttribute(String name);
}
