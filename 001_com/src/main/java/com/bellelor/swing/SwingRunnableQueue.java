/*
 * Runs queued Runnables one at a time on the Swing event thread. A background QueueRunner takes
 * each one from the shared list, posts it with invokeLater wrapped in a NotifyAfterRunnable, and
 * waits until that wrapper calls finish once the task has run. add starts a new runner when none
 * is alive; the runner ends when the list is empty, and the next add starts another.
 */
package com.bellelor.swing;

import com.bellelor.threads.RunnableQueue;

import java.util.LinkedList;
import java.util.NoSuchElementException;

import javax.swing.SwingUtilities;

/**
 * Uses a LinkedList to process its Runnables through SwingUtilities.invokeLater().
 * Once a Runnable finishes, the next one is handled in the queue
 * 
*/
public class SwingRunnableQueue implements RunnableQueue {
    public synchronized void add(Runnable runnable) {
      runnables.add(runnable);
      runQueue();
    }
    
    public synchronized void clear() {
      runnables.clear();
    }
    
    public synchronized void remove(Runnable runnable) {
      runnables.remove(runnable);
    }
    
    private LinkedList runnables = new LinkedList();
  
protected synchronized void runQueue() {
  if (!isRunning()) startQueue();
  else notify();
}

private Thread queueThread = null;

protected boolean isRunning() {
  return queueThread != null && queueThread.isAlive();
}

protected synchronized void startQueue() {
  queueThread = new QueueRunner();
  queueThread.start();
}


   /**
    * A task still being processed keeps the runner alive, so the queue does not report empty until
    * the runner's loop has ended.
    */
   public boolean isEmpty() {
     return !isRunning() && runnables.isEmpty();
   }

public class QueueRunner extends Thread {
public QueueRunner() {
  super("QueueRunner-"+SwingRunnableQueue.this.hashCode());
}

public void run() {
  while (!runnables.isEmpty()) {
    try {
      // If clear or remove empties the list between the check and removeFirst, the exception is
      // dropped and the loop checks again.
      process((Runnable)runnables.removeFirst());
    } catch (NoSuchElementException nse) {}
  }
}

protected synchronized void finish() {
  notify();
}

// Hands the runnable to the event thread and waits until it has run
protected synchronized void process(Runnable runnable) {
  // process holds the runner's monitor from here until wait releases it, so finish on the event
  // thread cannot notify before the wait starts.
  SwingUtilities.invokeLater(decorate(runnable));
  try {
    wait();
  } catch (InterruptedException ie) {
    ie.printStackTrace();
  }
}

protected Runnable decorate(Runnable processor) {
  return new NotifyAfterRunnable(processor);
}

public class NotifyAfterRunnable implements Runnable {
  private Runnable decorates;

  protected NotifyAfterRunnable() {
  }

  public NotifyAfterRunnable(Runnable toDecorate) {
    this();
    decorates = toDecorate;
  }

  public void run() {
    if (decorates != null) decorates.run();
    finish();
  }
}

}
}
