package com.apptimize;

/** A dynamic variable that the app declares: its name, type and default value. */
public class ApptimizeVar<T> {
    private final String name;
    private final String type;
    private final T defaultValue;

    /**
     * Package-private: apps get instances from the library, not by construction.
     */
    ApptimizeVar(String name, String type, T defaultValue) {
        this.name = name;
        this.type = type;
        this.defaultValue = defaultValue;
    }

    /** The value that the applied metadata gives this variable for the user, else its default. */
    public T value() {
        // Asks Apptimize.getValue on every call; nothing is cached here.
        return Apptimize.getValue(this);
    }

    public String getName() {
        return name;
    }

    String getType() {
        return type;
    }

    T getDefaultValue() {
        return defaultValue;
    }
}
