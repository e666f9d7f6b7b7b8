package com.apptimize;

/** A change that is reported when its view starts or stops. */
class Trigger {
    private final String type;
    /**
     * Any object; this class never reads it.
     */
    private final Object change;

    Trigger(String type, Object change) {
        this.type = type;
        this.change = change;
    }

    String getType() {
        return type;
    }

    Object getChange() {
        return change;
    }
}
