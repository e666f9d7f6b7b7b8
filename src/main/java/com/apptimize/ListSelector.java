package com.apptimize;

/** A named set of test groups the user is in. */
class ListSelector extends Selector {
    ListSelector(String name) {
        super("", name);
    }

    @Override
    Object resolve(Request request) {
        return request.getTestGroups().get(name);
    }
}
