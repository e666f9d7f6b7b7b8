/*
 * Walks a config tree depth first: metadata, variants, experiments and payloads only descend,
 * while tests and states go to the handler, and a test's children are walked only when the handler
 * accepts it. Around each child, every filter's stack is pushed before the child is visited and
 * popped after it.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Walks the metadata tree, keeping its filters' stacks in step, and hands tests and states to its handler. */
class ConfigVisitor implements TypeVisitor {
    private final NodeHandler handler;
    private final List<InstanceStack<?, ?>> filters = new ArrayList<>();
    final Set<Long> visited = new HashSet<>();

    ConfigVisitor(String clientKey, String env, NodeHandler handler) {
        this.handler = handler;
    }

    ConfigVisitor addFilter(InstanceStack<?, ?> filter) {
        filters.add(filter);
        return this;
    }

    private boolean descend(ConfigNode node) {
        for (ConfigNode child : node.getChildren()) {
            for (InstanceStack<?, ?> filter : filters) {
                filter.push(child);
            }
            child.accept(this);
            // Pops run in reverse order of the pushes, so a filter added later unwinds before the
            // ones added earlier.
            for (int i = filters.size() - 1; i >= 0; i--) {
                filters.get(i).pop(child);
            }
        }
        // Each child's result is ignored, so a rejected test stops only its own subtree, not its
        // siblings.
        return true;
    }

    @Override
    public boolean visit(MetaData metaData) {
        return descend(metaData);
    }

    @Override
    public boolean visit(ApptimizeTest test) {
        if (!handler.visit(test)) {
            return false;
        }
        // Ids are recorded only for tests the handler accepts, before their children are walked.
        visited.add(test.getId());
        return descend(test);
    }

    @Override
    public boolean visit(DebugFlags debug) {
        return handler.visit(debug);
    }

    @Override
    public boolean visit(NoResponse noResponse) {
        return true;
    }

    @Override
    public boolean visit(Variant variant) {
        return descend(variant);
    }

    @Override
    public boolean visit(ExperimentConfig experiment) {
        return descend(experiment);
    }

    @Override
    public boolean visit(ConfigPayload config) {
        return descend(config);
    }

    @Override
    public boolean visit(ModifiedConfig modifiedConfig) {
        return true;
    }
}
