package com.apptimize;

/**
 * The options that an app hands to {@link Apptimize#setup}.
 */
public class ApptimizeOptions {

    public enum LogLevel {
        VERBOSE,
        DEBUG,
        INFO,
        WARNING,
        ERROR;

        public String getTag() {
            // The tag is the first letter of the constant's name, e.g. "W" for WARNING.
            return name().substring(0, 1);
        }
    }

    /**
     * The log level is WARNING unless the app sets another one.
     */
    private LogLevel logLevel = LogLevel.WARNING;
    private String deviceName;
    private String serverUrl;
    /**
     * Boxed so that null can mean "not set", which is different from false.
     */
    private Boolean offline;

    /**
     * Each setter returns this, so calls can be chained.
     */
    public ApptimizeOptions setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
        return this;
    }

    public LogLevel getLogLevel() {
        return logLevel;
    }

    public ApptimizeOptions setDeviceName(String deviceName) {
        this.deviceName = deviceName;
        return this;
    }

    public String getDeviceName() {
        return deviceName;
    }

    /** The address of the server that serves the metadata and takes the events. */
    public ApptimizeOptions setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
        return this;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    /** Starts the library offline (true) or online (false); unset, it keeps the mode last set. */
    public ApptimizeOptions setOffline(boolean offline) {
        // Once this is set, getOffline never returns null again for this object.
        this.offline = offline;
        return this;
    }

    public Boolean getOffline() {
        return offline;
    }

    /**
     * Both flags are false unless the app sets them.
     */
    private boolean devicePairingEnabled;
    private boolean developerModeDisabled;

    /** Whether the app may pair with the dashboard for previews (off unless set). */
    public ApptimizeOptions setDevicePairingEnabled(boolean enabled) {
        this.devicePairingEnabled = enabled;
        return this;
    }

    public boolean isDevicePairingEnabled() {
        return devicePairingEnabled;
    }

    /** Whether a debuggable build stays out of the dashboard's developer mode. */
    public ApptimizeOptions setDeveloperModeDisabled(boolean disabled) {
        this.developerModeDisabled = disabled;
        return this;
    }

    public boolean isDeveloperModeDisabled() {
        return developerModeDisabled;
    }
}
