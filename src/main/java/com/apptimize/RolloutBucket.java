package com.apptimize;

/** The rollout states; a device joins a bucket when its id's fraction is below the bucket's share. */
enum RolloutBucket {
    /**
     * A share of 0.0 has no non-negative fraction below it, so no device joins these three
     * buckets.
     */
    UNSET(-1, 0.0),
    DEFAULT(0, 0.0),
    INACTIVE(1, 0.0),
    ACTIVE(2, 0.5),
    WAITING(3, 0.1),
    FORCED(4, 0.2);

    private final int value;
    private final double fraction;

    RolloutBucket(int value, double fraction) {
        this.value = value;
        this.fraction = fraction;
    }

    int getValue() {
        return value;
    }

    double getFraction() {
        return fraction;
    }
}
