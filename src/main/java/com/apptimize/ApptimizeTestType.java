package com.apptimize;

/** The kind of a test, by the name the metadata gives it. */
class ApptimizeTestType {
    private final String typeName;

    private ApptimizeTestType(String typeName) {
        this.typeName = typeName;
    }

    /**
     * Accepts any name, null included, and makes a new object on each call, so compare names, not
     * instances.
     */
    static ApptimizeTestType ParseName(String typeName) {
        return new ApptimizeTestType(typeName);
    }

    String getTypeName() {
        return typeName;
    }
}
