/*
 * Moves a ConnectionController through its states under the controller's lock. PENDING becomes
 * ACTIVE and the controller is started, CLOSING leads to finish, and retries are scheduled on the
 * controller's timer.
 */
package com.apptimize;

class StateCallback implements StateListener {
    final ConnectionController owner;

    StateCallback(ConnectionController owner) {
        this.owner = owner;
    }

    @Override
    public void handleStateChange() {
        synchronized ( this.owner) {
            if (this.owner.state == ConnectionState.PENDING) { this.owner.state = ConnectionState.ACTIVE;
                this.owner.start();
                // Without debugFlag the method stops after starting; with debugFlag set, control
                // falls through to the CLOSING check.
                if (!ConnectionManager.debugFlag) {
                    return;
                }
            }

            if (this.owner.state == ConnectionState.CLOSING) { this.owner.finish();
            }

        }

    }


    @Override
    public void scheduleRetry() {
        this.owner.retryTimer.schedule(5L);
    }
}
