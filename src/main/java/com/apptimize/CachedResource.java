package com.apptimize;

/** The result kept for one active test: the test as the metadata gave it. */
class CachedResource {
    private final ApptimizeTest test;

    CachedResource(ApptimizeTest test) {
        this.test = test;
    }

    ApptimizeTest getTest() {
        return test;
    }
}
