package com.apptimize;

/** The result kept for one active test: the test as the metadata gave it. */
class CachedResource {
    private final ApptimizeTest test;

    CachedResource(ApptimizeTest test) {
        this.test = test;
    }

    static CachedResource create(ApptimizeTest test) {
        return new CachedResource(test);
    }

    /**
     * The previous result is not read; the new one holds only the given test.
     */
    static CachedResource create(ApptimizeTest test, CachedResource previous) {
        return new CachedResource(test);
    }
}
