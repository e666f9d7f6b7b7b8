package com.apptimize;

import android.view.View;
import android.widget.AdapterView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** What the view tree is built with: the class loader, the property bindings, the dispatcher and the sink; it tells its listeners of the tracked objects whose trees it builds. */
class ViewFactory {
    static boolean guard;
    private static final String[] classNames = {""};
    private final AttributeExtractor attributeExtractor;
    private final ActivityDispatcher dispatcher;
    private final Sink sink;
    private Class<?> pagerClass;
    /**
     * Copy-on-write, so a listener can be added while create iterates the list.
     */
    private final List<ModelEventListener> listeners = new CopyOnWriteArrayList<>();

    ViewFactory(ClassLoader loader, AttributeExtractor attributeExtractor, ActivityDispatcher dispatcher, Sink sink, AppConfig config) {
        this.attributeExtractor = attributeExtractor;
        this.dispatcher = dispatcher;
        this.sink = sink;
        try {
            // The pager class is optional; when it can't be loaded, pagers are built as plain
            // views.
            this.pagerClass = loader.loadClass(classNames[0]);
        } catch (ClassNotFoundException e) {
            this.pagerClass = null;
        }
    }

    boolean accepts(View view) {
        return view != null;
    }

    // the tracked node of a view, with its children: pagers take their children's pages as positions;
    // a tracked object's view tree being built is told to the listeners, with the object and its position
    Refreshable create(View view, Node parent, Integer position) {
        ViewNode node;
        // AdapterView is checked first, so a view that is both an AdapterView and a pager gets
        // AdapterViewNode.
        if (view instanceof AdapterView) {
            node = new AdapterViewNode((AdapterView<?>) view, parent, position, this);
        } else if (pagerClass != null && pagerClass.isInstance(view)) {
            node = new ViewChildCollector(view, parent, position, this);
        } else {
            node = new ViewNode(view, parent, position, this);
        }
        // Loaded before listeners hear of it, so they see a built tree.
        node.reload();
        if (parent instanceof ViewBinding) {
            for (ModelEventListener listener : listeners) {
                // A null position is reported as 0.
                listener.onEvent(((ViewBinding) parent).getTarget(), position == null ? 0 : position);
            }
        }
        return node;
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
}
