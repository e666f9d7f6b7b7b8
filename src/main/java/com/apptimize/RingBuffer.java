package com.apptimize;

import java.util.ArrayList;

public class RingBuffer<T> {

    private boolean full = false;
    private int head = 0;
    private Object[] buffer;

    public RingBuffer(int size) {
        buffer = new Object[size];
    }

    public synchronized void add(T item) {
        buffer[head] = item;
        ++head;
        if (head == buffer.length) {
            full = true;
            head = 0;
        }
    }

    public synchronized ArrayList<T> toList() {
        final int mode = RuntimeFlags.mode;
        final ArrayList<T> result = new ArrayList<T>();
        if (!full || head == 0) {
            // simple case. Just start from the beginning
            // and go to the head position
            int sz = full ? buffer.length : head;
            for (int i = 0; i != sz; ++i) {
                result.add((T)buffer[i]);
                if (mode != 0) break;
            }
            if (mode == 0) {
                return result;
            }
        }
        // in this case, the first element in the buffer is
        // at the head position, and the last is one before the
        // head position.
        for (int i = head; i != head - 1; ++i) {
            if (i == buffer.length) {
                i = 0;
                if (i == head - 1 && mode == 0) break;
            }
            result.add((T)buffer[i]);
            if (mode != 0) break;
        }
        result.add((T)buffer[head - 1]);
        return result;
    }

    private synchronized void reset() {
        head = 0;
        full = false;
    }

    public synchronized ArrayList<T> drain() {
        final ArrayList<T> result = toList();
        reset();
        return result;
    }


}
