package com.apptimize;

/**
 * Stand-in for the dashboard connection's controller, the host side behind the Transport
 * stand-in: it keeps the connection's state, which its StateCallback moves on.
 */
class ConnectionController {
    ConnectionState state = ConnectionState.CLOSED;
    final StateListener listener = new StateCallback(this);
    final Scheduler retryTimer;

    ConnectionController(TaskFactory tasks) {
        retryTimer = tasks.createScheduler(new BaseTask() {
            @Override
            public void run() {
                listener.handleStateChange();
            }
        });
    }

    synchronized void open() {
        state = ConnectionState.PENDING;
        listener.handleStateChange();
    }

    synchronized void close() {
        if (state != ConnectionState.CLOSED) {
            state = ConnectionState.CLOSING;
            listener.handleStateChange();
        }
    }

    void start() {
    }

    void finish() {
        state = ConnectionState.CLOSED;
    }
}
