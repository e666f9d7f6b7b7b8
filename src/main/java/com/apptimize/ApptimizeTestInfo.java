/*
 * Immutable description of a test the user is enrolled in, handed to the app's listeners. Package
 * code builds it in one constructor call, and the public getters return each stored value
 * unchanged.
 */
package com.apptimize;

import java.util.Date;

/** What the app's listeners are told about a test that the user takes part in. */
public class ApptimizeTestInfo {
    private final String testName;
    private final Long enrolledVariantId;
    private final String experimentKey;
    private final String enrolledVariantName;
    private final Long testId;
    private final Date testStartedDate;
    private final Date testEnrolledDate;
    private final boolean participated;
    private final long cycle;
    private final int policy;
    private final Integer timesEnrolled;
    private final String userId;
    private final String apiKey;

    /**
     * Stores every argument as given, with no checks. The boxed Long and Integer fields and the
     * reference fields may therefore be null, and their getters return that null.
     */
    ApptimizeTestInfo(String testName, Long enrolledVariantId, String experimentKey, String enrolledVariantName, Long testId, Date testStartedDate, Date testEnrolledDate, boolean participated, long cycle, int policy, Integer timesEnrolled, String userId, String apiKey) {
        this.testName = testName;
        this.enrolledVariantId = enrolledVariantId;
        this.experimentKey = experimentKey;
        this.enrolledVariantName = enrolledVariantName;
        this.testId = testId;
        this.testStartedDate = testStartedDate;
        this.testEnrolledDate = testEnrolledDate;
        this.participated = participated;
        this.cycle = cycle;
        this.policy = policy;
        this.timesEnrolled = timesEnrolled;
        this.userId = userId;
        this.apiKey = apiKey;
    }

    public String getTestName() { return testName; }
    public Long getTestId() { return testId; }
    public String getEnrolledVariantName() { return enrolledVariantName; }
    public Long getEnrolledVariantId() { return enrolledVariantId; }
    public String getExperimentKey() { return experimentKey; }
    /**
     * Both date getters return the stored Date objects themselves, so a caller that mutates one
     * changes what every later caller of this instance sees.
     */
    public Date getTestStartedDate() { return testStartedDate; }
    public Date getTestEnrolledDate() { return testEnrolledDate; }
    /**
     * Reports the participated flag given at construction. It is separate from enrollment: an
     * enrolled user may not have participated.
     */
    public boolean userHasParticipated() { return participated; }
    public long getCycle() { return cycle; }
    public int getPolicy() { return policy; }
    public Integer getTimesEnrolled() { return timesEnrolled; }
    public String getUserId() { return userId; }
    public String getApiKey() { return apiKey; }
}
