package com.apptimize;

/** What the dashboard tells to reload its features. */
interface FeatureSet {
    void reload();
}
