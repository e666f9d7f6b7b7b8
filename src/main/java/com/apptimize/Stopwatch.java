package com.apptimize;

public interface Stopwatch {

    void start();

    void stop();

    void reset();

    long elapsed();
}
