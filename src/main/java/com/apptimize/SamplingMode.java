/*
 * Two states for sampling, enabled or disabled.
 */
package com.apptimize;

enum SamplingMode {
    ENABLED, DISABLED
}
