package com.apptimize;

/** The library's settings before the server or the app changes them. */
class ConfigDefaults {
    /**
     * Both are on unless stored settings say otherwise.
     */
    final boolean enabled = true;
    final boolean syncEnabled = true;
}
