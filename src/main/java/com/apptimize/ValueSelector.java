package com.apptimize;

/** A device property; string values compare as versions. */
class ValueSelector extends Selector {
    ValueSelector(String name) {
        super("", name);
    }

    @Override
    boolean usesVersionComparison(Request request) {
        // Every request compares this property's strings as versions.
        return true;
    }

    @Override
    Object resolve(Request request) {
        return request.getDeviceData().get(name);
    }
}
