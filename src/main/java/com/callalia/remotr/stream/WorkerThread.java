/*
 * Runs a subclass's step() repeatedly between one onStart() and one onStop(); interruption ends
 * the loop, while running set false makes it spin without stepping.
 */
package com.callalia.remotr.stream;

public abstract class WorkerThread extends Thread {
    public volatile boolean running;

    protected abstract void step() throws InterruptedException;

    protected abstract void onStart();

    protected abstract void onStop();

    @Override
    public void run() {
        running = true;
        onStart();
        try {
            while (!isInterrupted()) {
                if (running) {
                    step();
                }
            }
        } catch (InterruptedException e) {
        }
        onStop();
    }
}
