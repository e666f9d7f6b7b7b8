package com.apptimize;

/** One step of a completion chain: told once whether the work before it succeeded. */
public abstract class Callback {
    public abstract void onSuccess();

    /**
     * Called instead of onSuccess when the work before this step failed.
     */
    public abstract void onFailure();
}
