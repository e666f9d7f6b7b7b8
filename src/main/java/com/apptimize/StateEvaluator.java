package com.apptimize;

import java.util.List;

public class StateEvaluator extends InstanceStack<Jsonable, ConfigFlags>
{
    private final Request config;
    
    public StateEvaluator(final Request config) {
        super(Jsonable.class, ConfigFlags.createDefault());
        this.config = config;
    }
    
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
    
    private static boolean anyTrue(final List<Condition> list, final Request request) {
        final int instanceCount = InstanceStack.instanceCount;
        for (final Condition condition : list) {
            final Boolean evaluate = condition.evaluate(request);
            if (evaluate != null && (boolean)evaluate) {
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
        final boolean b = anyTrue(jsonable.getAnyConditions(), this.config);
        final boolean b2 = allTrue(jsonable.getAllConditions(), this.config);
        boolean b3 = this.isSampled();
        if (b) {
            b3 = false;
        }
        if (!b && !b2) {
            b3 = true;
        }
        final ConfigFlags configFlags = new ConfigFlags(b3 ? SamplingMode.ENABLED : SamplingMode.DISABLED, b ? AnyMatch.MATCHED : AnyMatch.NOT_MATCHED, b2 ? AllMatch.MATCHED : AllMatch.NOT_MATCHED);
        if (instanceCount != 0) {
            RuntimeFlags.active = !RuntimeFlags.active;
        }
        return configFlags;
    }
    
    public boolean isEnabled() {
        return ((ConfigFlags)this.peek()).isFirstKind;
    }
    
    public boolean isSampled() {
        return ((ConfigFlags)this.peek()).isPrimaryMode;
    }
    
    public boolean isTracked() {
        return ((ConfigFlags)this.peek()).isActive;
    }
}
