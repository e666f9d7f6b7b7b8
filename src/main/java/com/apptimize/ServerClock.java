/*
 * Supplies wall-clock and elapsed-time readings and converts between them. A process-wide base
 * time, wall time minus elapsed realtime captured on first use, is shared by all instances through
 * an AtomicLong, so now() is that base plus the current elapsed time. The per-instance
 * baseWallTime and baseElapsed start at zero, so readings come from System.currentTimeMillis and
 * SystemClock.elapsedRealtime; a nonzero value is returned and incremented on each call instead.
 * adjustTime uses the base time to map a client timestamp onto this clock.
 */
package com.apptimize;

import android.os.SystemClock;

import java.util.concurrent.atomic.AtomicLong;

public class ServerClock {

    /**
     * Shared by every instance; zero means the base time has not been captured yet.
     */
    private final static AtomicLong lastWallTimeRef = new AtomicLong(0);

    private long baseWallTime = 0;
    private long baseElapsed = 0;

    public ServerClock()
    {
    }

    public long now()
    {
        return getBaseTime() + nextElapsed();
    }

    public long nextWallTime()
    {
        if ( baseWallTime != 0 ) {
            // Post-increment: returns the fixed value, then advances it by one for the next call.
            return baseWallTime++;
        }
        return System.currentTimeMillis();
    }

    public long nowSeconds()
    {
        return nextWallTime() / 1000;
    }

    public long nextElapsed()
    {
        if ( baseElapsed != 0 ) {
            return baseElapsed++;
        }
        return SystemClock.elapsedRealtime();
    }

    /**
     * Same as elapsedSince(0).
     */
    public long elapsed()
    {
        return nextElapsed();
    }

    public long elapsedSince( long elapsed )
    {
        return nextElapsed() - elapsed;
    }

    public long getBaseTime()
    {
        long baseTime = lastWallTimeRef.get();
        if ( baseTime == 0 ) {
            // Example: wall time 1,000,000 and elapsed time 400 give a base of 999,600.
            // compareAndSet lets only the first writer win, and a thread that lost rereads and
            // returns the winner's value.
            long time = nextWallTime() - nextElapsed();
            lastWallTimeRef.compareAndSet( 0, time );
            baseTime = lastWallTimeRef.get();
        }
        return baseTime;
    }

    public long clampedDelay( long ts )
    {
        long elapsedDelay = ts - getBaseTime();
        // Never larger than the current elapsed time; a ts earlier than the base time gives a
        // negative result.
        return Math.min(elapsedDelay, nextElapsed() );
    }

    /**
     * getBaseTime() - 1 hour
     */
    public long oneHourAgo()
    {
        // Subtracts 3,600,000 milliseconds from the base time.
        return getBaseTime() - ( 60 * 60 * 1000 );
    }

    /**
     * 600,000 milliseconds, ten minutes: the widest allowed gap between the two base dates.
     */
    private final static long serverDateInMillisecondsPast = 60 * 10 * 1000;

    // Shifts the difference of both timestamps onto the base time when it is plausible,
    // otherwise falls back to oneHourAgo().
    public long adjustTime(long clientDate, long clientClockBaseDate)
    {
        final long serverClockBaseDate = getBaseTime();

        long clientElapsed = now() - serverClockBaseDate;
        long dt = clientDate - clientClockBaseDate;

        long serverMillisecondsPast =
            Math.min( dt, serverDateInMillisecondsPast );

        // Example with base B: dt 5,000, elapsed 60,000 and client base B+3,000 give B+5,000,
        // while a client base of B+9,000 lies outside the 5,000 window and gives oneHourAgo(). A
        // negative dt makes the window empty, so it always falls back.
        boolean mightBeTheCorrectServerLinkDate = dt <= clientElapsed;
        boolean hasMatchedClocks =
            clientClockBaseDate >= ( serverClockBaseDate - serverMillisecondsPast )
                &&
                clientClockBaseDate <= ( serverClockBaseDate + serverMillisecondsPast );

        final long mySetupDate =
            ( mightBeTheCorrectServerLinkDate && hasMatchedClocks )
                ? ( serverClockBaseDate + dt )
                : oneHourAgo();

        return mySetupDate;
    }

}
