/*
 * The operator names, each looked up from its exact name.
 */
package com.apptimize;

enum Operator {
    AND, OR, NOT, EQUALS, NOT_EQUALS, GREATER_THAN, GREATER_THAN_OR_EQUAL, LESS_THAN, LESS_THAN_OR_EQUAL,
    MATCHES_REGEX, NOT_MATCHES_REGEX, IS_TRUE, IN_LIST, NOT_IN_LIST, INTERSECTS, IS_DEFINED, IS_UNDEFINED,
    IS_NULL, IS_NOT_NULL, EXISTS, NOT_EXISTS, IS_SUPPORTED, IS_NOT_SUPPORTED, UNRECOGNIZED;

    /**
     * Matching is exact and case-sensitive; null, an unknown name and the literal "UNRECOGNIZED"
     * all give UNRECOGNIZED.
     */
    static Operator fromString(String name) {
        for (Operator operator : values()) {
            if (operator != UNRECOGNIZED && operator.name().equals(name)) {
                return operator;
            }
        }
        return UNRECOGNIZED;
    }
}
