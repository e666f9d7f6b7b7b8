package com.apptimize;

/** The code's own control-flow flag; it keeps its zero value. */
class FlowState {
    static int branch;
}
