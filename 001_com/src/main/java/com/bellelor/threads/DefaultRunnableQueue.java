package com.bellelor.threads;

import com.bellelor.log.Factory;

import java.util.LinkedList;

import org.apache.commons.logging.Log;

/**
 * Runs queued runnables one at a time, first in first out, on one background thread. The thread is
 * started on demand and ends once it finds the queue empty.
 */
public class DefaultRunnableQueue implements RunnableQueue {
    private static Log LOG = Factory.getJCLog(DefaultRunnableQueue.class);

    private LinkedList runnables = new LinkedList();
    private Thread runningThread;
    public synchronized void add(Runnable runnable) {
        LOG.debug("Adding " + runnable);
        runnables.add(runnable);
        // Starting a runner here means an added item runs without any further call. While the
        // queue is stopped, the item waits until startQueue.
        runQueue();
    }
    public synchronized void clear() {
        runnables.clear();
    }
    public synchronized boolean isEmpty() {
        return runnables.isEmpty();
    }
    public synchronized void remove(Runnable runnable) {
        runnables.remove(runnable);
    }

    /**
     *
     * Returns true if there's a thread currently running the queue.
     *
     */
    protected synchronized boolean isRunning() {
        // A runner whose run() has returned is still referenced here, so liveness decides whether
        // a new thread is needed.
        return (runningThread != null && runningThread.isAlive());
    }

    private boolean daemon = true;
    /**
     *
     * Run the queue in a separate thread.
     *
     */
    protected synchronized void runQueue() {
        if (!isRunning() && !isStopped()) {
            runningThread = new QueueRunner();
            // The daemon flag is read only when a runner starts, so setDaemon affects later
            // runners, not the current one.
            runningThread.setDaemon(daemon);
            runningThread.start();
        }
    }

    /**
     * Starts the queue again once it's stopped.
     *
     */
    public synchronized void startQueue() {
        stopped = false;
        if (!isEmpty()) {
            runQueue();
        }
    }
    private boolean stopped = false;

    /**
     *
     * Stops new runs of the queue but leaves all work items on the
     * queue. A call to {@link #startQueue} later will resume
     * processing the queue.
     *
     */
    public synchronized void stopQueue() {
        // This does not halt a runner already going: nextRunnable ignores the flag, so that runner
        // drains the queue before it ends.
        stopped = true;
    }

    public synchronized boolean isStopped() {
        return stopped;
    }

    public boolean isDaemon() {
        return daemon;
    }
    public void setDaemon(boolean daemon) {
        this.daemon = daemon;
    }

    /**
     *
     * The class that runs the queue.
     *
     */
    protected class QueueRunner extends Thread {
        public QueueRunner() {
            super("QueueRunner-" + DefaultRunnableQueue.this.hashCode());
        }
        /**
         *
         * Take the next work item off the queue.
         *
         */
        protected Runnable nextRunnable() {
            Runnable retValue;
            // This locks the same monitor as add, remove and clear, so taking the head cannot
            // interleave with them.
            synchronized (DefaultRunnableQueue.this) {
                if (!isEmpty()) {
                    retValue = (Runnable)runnables.removeFirst();
                } else {
                    retValue = null;
                }
            }
            return retValue;
        }
        /**
         *
         * Runs all the queued work items in a loop until there's no
         * more work.
         *
         */
        public void run() {
            Runnable runnable = nextRunnable();
            while (runnable != null) {
                if (LOG.isDebugEnabled()) LOG.debug("Running " + runnable);
                // The item runs outside the lock, so other threads can add or remove while it
                // executes. An exception thrown here ends this runner, and the rest wait for the
                // next add.
                runnable.run();
                runnable = nextRunnable();
            }
            if (LOG.isDebugEnabled()) LOG.debug(this + ".run() finished");
        }
    }
}
