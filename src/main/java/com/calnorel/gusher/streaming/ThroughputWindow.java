/*
 * Records the size and arrival time of each sent message and computes the bit rate over a recent
 * time span. Methods are synchronized so that adding and reading from different threads stay
 * consistent.
 */
package com.calnorel.gusher.streaming;

/**
 * Ring buffer of the last output sizes (as many as its capacity), stored in bits, with their arrival times.
 */
class ThroughputWindow {
    private int capacity;
    private int head;
    private int count;
    private int[] sizes;
    private long[] times;

    public ThroughputWindow(int window) {
        capacity = window;
        sizes = new int[window];
        times = new long[window];
    }

    public synchronized void addSample(int byteCount) {
        // Writes to the slot after the newest; once full, it overwrites the oldest and advances
        // head.
        int pos = (head + count) % capacity;
        sizes[pos] = byteCount * 8;
        times[pos] = BitrateController.nowMillis();

        if (count < capacity) {
            count++;
        } else {
            head = (head + 1) % capacity;
        }
    }

    public synchronized int computeBitrate(int windowTimeMs) {
        if (count < 2) {
            return 0;
        }

        long sum = 0;

        long startMs = Long.MAX_VALUE;
        long now = BitrateController.nowMillis();
        long splitPointMs = now - windowTimeMs;
        for (int i = 0; i < count; i++) {
            int pos = (head + i) % capacity;
            // Times never decrease, so startMs ends as the newest sample older than the cutoff, or
            // the oldest sample; its bits are excluded because it marks the interval's start.
            // Samples of 8000 bits at 0, 1000 and 2000 ms, with now 2000 and a 3000 ms window,
            // give start 0, sum 16000 and end 2000, so 8000 bps.
            if (times[pos] < splitPointMs || i == 0) {
                startMs = times[pos];
            } else {
                sum += sizes[pos];
            }
        }

        long endMs = times[(head + count - 1) % capacity];

        // Returns 0 when every sample shares one timestamp.
        return startMs != Long.MAX_VALUE && startMs != endMs ? (int) (sum * 1000 / (endMs - startMs)) : 0;
    }
}
