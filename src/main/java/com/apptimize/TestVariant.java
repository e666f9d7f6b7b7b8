package com.apptimize;

/** The variant of a test that the user is given: the test's name and id with the variant's. */
public class TestVariant {
    private final long testId;
    private final String name;
    private final String description;
    private final Long variantId;
    private final String variantName;
    private final String experimentKey;
    private final Long startTime;
    private final long cycle;
    private final int policy;

    TestVariant(long testId, String name, String description, Long variantId, String variantName, String experimentKey, Long startTime, long cycle, int policy) {
        this.testId = testId;
        this.name = name;
        this.description = description;
        this.variantId = variantId;
        this.variantName = variantName;
        this.experimentKey = experimentKey;
        this.startTime = startTime;
        this.cycle = cycle;
        this.policy = policy;
    }

    public Long getId() { return testId; }
    public String getName() { return name; }
    public String getDescription() { return description; }
    public Long getVariantId() { return variantId; }
    public String getVariantName() { return variantName; }
    public String getExperimentKey() { return experimentKey; }
    public Long getStartTime() { return startTime; }
    public long getCycle() { return cycle; }
    public int getPolicy() { return policy; }
}
