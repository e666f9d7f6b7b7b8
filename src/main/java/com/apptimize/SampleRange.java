package com.apptimize;

/** A sample bucket range [lower, upper), read from a two-number JSON array. */
class SampleRange {
    /**
     * lowerBound is inclusive and upperBound exclusive. For example, [0, 10) holds 10 buckets, 0
     * through 9.
     */
    private final int lowerBound;
    private final int upperBound;

    SampleRange(int lowerBound, int upperBound) {
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
    }

    int getLowerBound() {
        return lowerBound;
    }

    int getUpperBound() {
        return upperBound;
    }
}
