/*
 * Runs handleMessage on its own background thread: start launches the HandlerThread and binds a
 * Handler to its Looper, and subclasses override handleMessage to process the messages sent to
 * that handler.
 */
package com.draronex.diagnostic.fwcom;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

/**
 * A named thread with its own Looper; the messages sent to its handler reach {@link #handleMessage(Message)}.
 */
public class ScheduleMachine {
    private final HandlerThread thread;
    private Handler scheduleHandler;

    public ScheduleMachine(String name) {
        thread = new HandlerThread(name);
    }

    public synchronized void start() {
        thread.start();
        // getScheduleHandler returns null until start has run, and a second start throws from
        // Thread.start.
        scheduleHandler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                ScheduleMachine.this.handleMessage(msg);
            }
        };
    }

    public boolean isRunning() {
        return thread.isAlive();
    }

    public Handler getScheduleHandler() {
        return scheduleHandler;
    }

    protected void handleMessage(Message message) {
    }
}
