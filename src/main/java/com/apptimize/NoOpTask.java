/*
 * A task whose run method returns at once without any effect.
 */
package com.apptimize;

final class NoOpTask extends BaseTask {
    @Override
    public void run() {
    }
}
