/*
 * An InstanceStack of ScopeNode values that pushes each node unchanged, starting from null.
 */
package com.apptimize;

class IdentityStack extends InstanceStack<ScopeNode, ScopeNode> {

    public IdentityStack() {
        super(ScopeNode.class, null);
    }

    @Override
    protected ScopeNode wrap(final ScopeNode value) {
        return value;
    }
}
