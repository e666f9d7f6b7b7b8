/*
 * Carries one instant update or one test winner, in final fields set once by the package-private
 * constructor and read through getters. The kind alone decides isInstantUpdate and isWinner, by ==
 * against the UpdateKind constants; a null kind makes both false. The constructor checks no field,
 * so the id and name of the other kind, and any other field, may be null.
 */
package com.apptimize;

import java.util.Date;

/** What the app is told about an instant update or a test's winner that applies to the user. */
public class ApptimizeInstantUpdateOrWinnerInfo {
    private final UpdateKind kind;
    private final Long instantUpdateId;
    private final String instantUpdateName;
    private final Long winningExperimentId;
    private final String winningVariantName;
    private final Date updatedAt;
    private final Date createdAt;
    private final String userId;
    private final String apiKey;

    ApptimizeInstantUpdateOrWinnerInfo(UpdateKind kind, Long instantUpdateId, String instantUpdateName, Long winningExperimentId, String winningVariantName, Date updatedAt, Date createdAt, String userId, String apiKey) {
        this.kind = kind;
        this.instantUpdateId = instantUpdateId;
        this.instantUpdateName = instantUpdateName;
        this.winningExperimentId = winningExperimentId;
        this.winningVariantName = winningVariantName;
        this.updatedAt = updatedAt;
        this.createdAt = createdAt;
        this.userId = userId;
        this.apiKey = apiKey;
    }

    public boolean isInstantUpdate() { return kind == UpdateKind.INSTANT_UPDATE; }
    public boolean isWinner() { return kind == UpdateKind.WINNER; }
    public Long getInstantUpdateId() { return instantUpdateId; }
    public String getInstantUpdateName() { return instantUpdateName; }
    public Long getWinningExperimentId() { return winningExperimentId; }
    public String getWinningVariantName() { return winningVariantName; }
    public Date getUpdatedAt() { return updatedAt; }
    public Date getCreatedAt() { return createdAt; }
    public String getUserId() { return userId; }
    public String getApiKey() { return apiKey; }
}
