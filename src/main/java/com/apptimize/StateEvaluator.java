/*
 * Evaluates a Jsonable's "any" and "all" condition lists against one Request and packs the
 * outcome, together with a sampling mode, into ConfigFlags. It extends InstanceStack starting from
 * ConfigFlags.createDefault(). isEnabled, isSampled and isTracked read fields of the ConfigFlags
 * returned by peek().
 */
package com.apptimize;

import java.util.List;

public class StateEvaluator extends InstanceStack<Jsonable, ConfigFlags>
{
    private final Request config;
    
    public StateEvaluator(final Request config) {
        super(Jsonable.class, ConfigFlags.createDefault());
        this.config = config;
    }
    
    /**
     * A null list counts as satisfied, and a condition that evaluates to null counts as false, so
     * a list yielding true and then null fails.
     */
    private static boolean allTrue(final List<Condition> list, final Request request) {
        final int instanceCount = InstanceStack.instanceCount;
        if (list == null) {
            return true;
        }
        for (final Condition condition : list) {
            final Boolean evaluate = condition.evaluate(request);
            if (evaluate == null || !evaluate) {
                return false;
            }
            if (instanceCount != 0) {
                break;
            }
        }
        return true;
    }
    
    /**
     * A condition that evaluates to null counts as not matching, and an empty list gives false.
     */
    private static boolean anyTrue(final List<Condition> list, final Request request) {
        final int instanceCount = InstanceStack.instanceCount;
        for (final Condition condition : list) {
            final Boolean evaluate = condition.evaluate(request);
            if (evaluate != null && evaluate) {
                return true;
            }
            if (instanceCount != 0) {
                break;
            }
        }
        return false;
    }
    
    @Override
    protected ConfigFlags wrap(final Jsonable jsonable) {
        final int instanceCount = InstanceStack.instanceCount;
        final boolean anyMatched = anyTrue(jsonable.getAnyConditions(), this.config);
        final boolean allMatched = allTrue(jsonable.getAllConditions(), this.config);
        // Sampling starts from the current top value. Any "any" match turns it off, and matching
        // neither list turns it on. An "all"-only match keeps the inherited value, so an inherited
        // true with anyMatched false and allMatched true stays true.
        boolean sampled = this.isSampled();
        if (anyMatched) {
            sampled = false;
        }
        if (!anyMatched && !allMatched) {
            sampled = true;
        }
        // Each boolean maps to its enum: sampled to ENABLED or DISABLED, and each match result to
        // MATCHED or NOT_MATCHED.
        final ConfigFlags configFlags = new ConfigFlags(sampled ? SamplingMode.ENABLED : SamplingMode.DISABLED, anyMatched ? AnyMatch.MATCHED : AnyMatch.NOT_MATCHED, allMatched ? AllMatch.MATCHED : AllMatch.NOT_MATCHED);
        if (instanceCount != 0) {
            RuntimeFlags.active = !RuntimeFlags.active;
        }
        return configFlags;
    }
    
    public boolean isEnabled() {
        return this.peek().isFirstKind;
    }
    
    public boolean isSampled() {
        return this.peek().isPrimaryMode;
    }
    
    public boolean isTracked() {
        return this.peek().isActive;
    }
}
