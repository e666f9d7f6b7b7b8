package com.apptimize;

import java.util.Date;
import java.util.List;

/** A variant of the metadata as an instant update or a winner sees it: its name, kind, dates and what it targets. */
public class VariantInfo {
    private final String name;
    private final Long instantUpdateId;
    private final Long winnerId;
    private final Date updatedAt;
    private final Date createdAt;
    private final List<TargetedObject> targets;

    /**
     * The dates and the targets list are kept as given, not copied, so changes made to them later
     * show here.
     */
    VariantInfo(String name, Long instantUpdateId, Long winnerId, Date updatedAt, Date createdAt, List<TargetedObject> targets) {
        this.name = name;
        this.instantUpdateId = instantUpdateId;
        this.winnerId = winnerId;
        this.updatedAt = updatedAt;
        this.createdAt = createdAt;
        this.targets = targets;
    }

    String getName() { return name; }
    /**
     * The kind follows from which id is set; nothing here stops both, or neither, being set.
     */
    boolean isInstantUpdate() { return instantUpdateId != null; }
    Long getInstantUpdateId() { return instantUpdateId; }
    boolean isWinner() { return winnerId != null; }
    Long getWinnerId() { return winnerId; }
    Date getUpdatedAt() { return updatedAt; }
    Date getCreatedAt() { return createdAt; }
    List<TargetedObject> getTargets() { return targets; }
}
