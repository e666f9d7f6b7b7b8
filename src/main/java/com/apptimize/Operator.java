/*
 * The operators of conditions, each with a name kept in names; fromString maps a name back to its
 * constant.
 */
package com.apptimize;

enum Operator {
    EQUALS, NOT_EQUALS, MATCHES_REGEX, NOT_MATCHES_REGEX, GREATER_THAN, GREATER_THAN_OR_EQUAL, LESS_THAN, LESS_THAN_OR_EQUAL, IS_TRUE,
    IN, NOT_IN, INTERSECTS, AND, OR, NOT, IS_UNDEFINED, IS_DEFINED,
    VALUE_IS_NULL, VALUE_IS_NOT_NULL, KEY_EXISTS, KEY_NOT_EXISTS, VALID_OPERATOR, INVALID_OPERATOR, UNKNOWN;

    /**
     * Indexed by ordinal, so this needs one entry per constant in declaration order. A constant
     * added without a name makes toString throw.
     */
    private static final String[] names = {
            "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""
    };

    @Override
    public String toString() {
        return names[ordinal()];
    }

    static Operator fromString(String name) {
        for (Operator operator : values()) {
            if (operator.toString().equals(name)) {
                return operator;
            }
        }
        // A name that matches no constant gives UNKNOWN rather than null or an exception.
        return UNKNOWN;
    }
}
