package com.apptimize;

/**
 * Holds a count that is read and written through the static accessors below.
 */
class SharedCounter {

    private int count = 0;

    private SharedCounter() {}

    SharedCounter(ReservedHolder access) {
        this();
    }

    static int getCount(SharedCounter counter) {
        return counter.count;
    }

    /**
     * Stores the given count and returns it.
     */
    static int setCount(SharedCounter counter, int count) {
        counter.count = count;
        return count;
    }
}
