/*
 * Collects a component list for an ItemsEvent; setItems keeps the list it is given and returns
 * self() so calls chain.
 */
package com.apptimize;

import java.util.List;

public abstract class ItemsBuilder<T extends ItemsBuilder<T>> extends EventBuilder<T, ItemsEvent> {
    List<Component> items;

    public ItemsBuilder(EventType type) {
        super(type);
    }

    public T setItems(List<Component> items) {
        this.items = items;
        return self();
    }

    @Override
    public ItemsEvent build() {
        return new ItemsEvent(this);
    }
}
