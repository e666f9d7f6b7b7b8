package com.apptimize;

/** The developer-mode settings of this device, as Rollout reads them. */
interface DeveloperMode {
    boolean isProblematic();

    boolean mightBeDeveloperMode();

    /**
     * By default enabled follows mightBeDeveloperMode and locked follows isProblematic.
     */
    default boolean isEnabled() {
        return mightBeDeveloperMode();
    }

    default boolean isLocked() {
        return isProblematic();
    }
}
