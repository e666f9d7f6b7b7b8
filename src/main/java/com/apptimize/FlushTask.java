package com.apptimize;

import java.util.TimerTask;

/** Each second: when trace lines were written since the last dump, EventLog dumps the current state after them. */
class FlushTask extends TimerTask {
    @Override
    public void run() {
        if (EventLog.active && EventLog.lastFlushTime == 0) {
            // Setting the time before sending stops the next tick from dumping again.
            EventLog.lastFlushTime = System.currentTimeMillis();
            EventLog.sendStartup();
        }
    }
}
