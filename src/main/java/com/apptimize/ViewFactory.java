package com.apptimize;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** What the view tree is built with: the class loader, the property bindings, the dispatcher and the sink; it relays model events. */
class ViewFactory {
    final ClassLoader loader;
    private final AttributeExtractor attributeExtractor;
    private final ActivityDispatcher dispatcher;
    private final Sink sink;
    final AppConfig config;
    private final List<ModelEventListener> listeners = new CopyOnWriteArrayList<>();

    ViewFactory(ClassLoader loader, AttributeExtractor attributeExtractor, ActivityDispatcher dispatcher, Sink sink, AppConfig config) {
        this.loader = loader;
        this.attributeExtractor = attributeExtractor;
        this.dispatcher = dispatcher;
        this.sink = sink;
        this.config = config;
    }

    AttributeExtractor getAttributeExtractor() {
        return attributeExtractor;
    }

    ActivityDispatcher getDispatcher() {
        return dispatcher;
    }

    Sink getSink() {
        return sink;
    }

    ViewFactory getEventSource() {
        return this;
    }

    void addListener(ModelEventListener listener) {
        listeners.add(listener);
    }

    void onModelEvent(Object source, int code) {
        for (ModelEventListener listener : listeners) {
            listener.onEvent(source, code);
        }
    }
}
