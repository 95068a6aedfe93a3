package com.bellelor.threads;

/**
 * Interface for objects that schedule runnables.
 */
public interface RunnableQueue {
    /**
     * Adds a runnable to the queue of runnables.
     */
    void add(Runnable runnable);
    /**
     * Remove all pending runnables.
     */
    void clear();
    /**
     * Removes a runnable that is still pending in the queue.
     */
    void remove(Runnable runnable);
    /**
     * True when no runnables are pending.
     */
    boolean isEmpty();
}
