package com.apptimize;

/** A config-tree node that opens a scope, tracked by IdentityStack. */
interface ScopeNode extends ConfigNode {
}
