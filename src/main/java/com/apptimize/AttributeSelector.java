/*
 * Resolves to the value stored under this selector's name in the request's attribute map.
 */
package com.apptimize;

/** A user attribute. */
class AttributeSelector extends Selector {
    AttributeSelector(String name) {
        super("", name);
    }

    @Override
    Object resolve(Request request) {
        return request.getAttributes().get(name);
    }
}
