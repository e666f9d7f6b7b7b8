package com.apptimize;

/** A value of the user profile; its key also names a URL template. */
class KeySelector extends Selector {
    KeySelector(String key) {
        super("", key);
    }

    String getKey() {
        return name;
    }

    @Override
    Object resolve(Request request) {
        // Looked up by the full key on every resolve.
        return request.getConfigStore().getValue(name);
    }
}
