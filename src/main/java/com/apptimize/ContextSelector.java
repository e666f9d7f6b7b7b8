/*
 * Resolves a selector by reading the feature flag of the same name from the request.
 */
package com.apptimize;

/** A feature flag. */
class ContextSelector extends Selector {
    ContextSelector(String name, AppConfig resolver) {
        super("", name);
    }

    @Override
    Object resolve(Request request) {
        return request.getFeatureFlags().get(name);
    }
}
