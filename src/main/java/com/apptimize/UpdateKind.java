package com.apptimize;

/** Whether a variant reaches everyone as an instant update or as a test's winner. */
public enum UpdateKind {
    /**
     * VariantInfo tells these apart by which id it holds.
     */
    INSTANT_UPDATE,
    WINNER
}
