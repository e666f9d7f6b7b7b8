package com.apptimize;

/** The user's sample bucket that SampleRangeMatcher checks against sample ranges. */
class SamplingSession {
    /**
     * Boxed, so it can be null; whatever reads it must handle that case.
     */
    Integer sampleValue;

    SamplingSession(Integer sampleValue) {
        this.sampleValue = sampleValue;
    }
}
