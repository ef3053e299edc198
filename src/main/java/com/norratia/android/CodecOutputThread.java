/*
 * A thread that calls VideoWriter.drainVideoCodec over and over until requestStop, then 20 more
 * times. awaitStart and awaitFinish block on latches that run counts down at its start and in its
 * finally block.
 */
package com.norratia.android;

import java.util.concurrent.CountDownLatch;

/**
 * Drains the codecs' output into the Video through VideoWriter.drainVideoCodec: whenever a drain is
 * asked for, and at least every 10 ms. After a stop request it drains what the codecs still hold.
 */
class CodecOutputThread extends Thread {
    private static final int FINAL_DRAINS = 20;

    private final VideoWriter writer;
    private final CountDownLatch started = new CountDownLatch(1);
    private final CountDownLatch finished = new CountDownLatch(1);
    private volatile boolean stopRequested;
    private boolean drainRequested;

    CodecOutputThread(VideoWriter writer) {
        super("codec-output");
        this.writer = writer;
    }

    @Override
    public void run() {
        started.countDown();
        try {
            while (!stopRequested) {
                synchronized (this) {
                    if (!drainRequested && !stopRequested) {
                        // Waits at most 10 ms unless a drain is already pending; requestDrain and
                        // wakeUp notify on the same monitor and end the wait early. requestStop
                        // does not notify, so the loop sees it within about 10 ms.
                        wait(10);
                    }
                    drainRequested = false;
                }
                writer.drainVideoCodec();
            }
            for (int i = 0; i < FINAL_DRAINS; i++) {
                writer.drainVideoCodec();
            }
        } catch (InterruptedException e) {
            Norratia.NorratiaLog.error("Codec output thread interrupted.");
        } finally {
            // Counted down even after an interrupt, so awaitFinish cannot block forever once run
            // has started.
            finished.countDown();
        }
    }

    synchronized void requestDrain() {
        drainRequested = true;
        notifyAll();
    }

    synchronized void wakeUp() {
        notifyAll();
    }

    void requestStop() {
        stopRequested = true;
    }

    void awaitStart() {
        await(started);
    }

    void awaitFinish() {
        await(finished);
    }

    private static void await(CountDownLatch latch) {
        try {
            latch.await();
        } catch (InterruptedException e) {
            // Restores the interrupt flag and returns without waiting any longer.
            Thread.currentThread().interrupt();
        }
    }
}
