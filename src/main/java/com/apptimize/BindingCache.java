/*
 * Holds two maps keyed by tracked object, bindings and component lists, both weak or both strong
 * as chosen at construction. Every method is synchronized on the cache, so the two maps are always
 * read and written under one lock.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/** ViewTracker's bindings and component lists by tracked object; weakly keyed for Activities and fragments. */
class BindingCache<K> {
    private final Map<K, ViewBinding> bindings;
    private final Map<K, List<Component>> components;

    BindingCache(boolean weakKeys) {
        // With weak keys, an entry disappears once nothing else strongly references its key, so
        // the cache does not keep Activities or fragments alive.
        bindings = weakKeys ? new WeakHashMap<K, ViewBinding>() : new HashMap<K, ViewBinding>();
        components = weakKeys ? new WeakHashMap<K, List<Component>>() : new HashMap<K, List<Component>>();
    }

    synchronized ViewBinding getBinding(K key) {
        return bindings.get(key);
    }

    /**
     * Same as getBinding, but takes an untyped key for callers that hold the object only as
     * Object.
     */
    synchronized ViewBinding lookup(Object key) {
        return bindings.get(key);
    }

    synchronized void putBinding(K key, ViewBinding binding) {
        bindings.put(key, binding);
    }

    /**
     * Records the key with a null binding without replacing an existing one. keys() then includes
     * it, while bindings() skips it.
     */
    synchronized void track(K key) {
        if (!bindings.containsKey(key)) {
            bindings.put(key, null);
        }
    }

    synchronized List<Component> getComponents(K key) {
        return components.get(key);
    }

    synchronized void putComponents(K key, List<Component> list) {
        components.put(key, list);
    }

    /**
     * Returns a copy so callers can iterate without holding the lock or being disturbed by later
     * changes.
     */
    synchronized Collection<K> keys() {
        return new ArrayList<>(bindings.keySet());
    }

    synchronized Collection<ViewBinding> bindings() {
        List<ViewBinding> all = new ArrayList<>();
        for (ViewBinding binding : bindings.values()) {
            if (binding != null) {
                all.add(binding);
            }
        }
        return all;
    }
}
