/*
 * Runs an Android Looper on its own thread and gives that Looper to other threads once it exists,
 * using a one-shot latch so getLooper blocks until run has prepared it.
 */
package com.apptimize;

import android.os.Looper;

import java.util.concurrent.CountDownLatch;

class LooperThread extends Thread
{
    private CountDownLatch latch;
    final EventQueue eventQueue;
    private Looper looper;
    
    LooperThread(final EventQueue eventQueue) {
        super();
        this.latch = new CountDownLatch(1);
        this.eventQueue = eventQueue;
    }
    
    /**
     * Blocks until run has published the looper, so start() must have been called or this waits
     * indefinitely; returns null if the waiting thread is interrupted.
     */
    public Looper getLooper() {
        try {
            this.latch.await();
            return this.looper;
        }
        catch (InterruptedException ex) {
            return null;
        }
    }
    
    @Override
    public void run() {
        Looper.prepare();
        this.looper = Looper.myLooper();
        // The latch is released after the looper is assigned and before loop(), which does not
        // return while the looper runs.
        this.latch.countDown();
        Looper.loop();
    }
}
