package com.nortedor.util;

import java.io.IOException;

/**this implements a timeout on any method implemented as TimedMethod */
public class MethodTimer implements Runnable {

    boolean success = false;

	boolean isSuccessful() {
		return success;
	}

    /**set once either the {@link TimedMethod#timedMethod()} or the timeout has finished first.*/
    boolean isFinished = false;
    Boolean finishedMonitor = new Boolean(true);
    Exception runException;


    /**
     * Only the first call, from either thread, records success and interrupts the other thread.
     * Later calls change nothing.
     */
    private void finish(boolean success, final Thread toInterrupt) {
        synchronized (finishedMonitor) {
            if (!isFinished) {
                isFinished = true;
                this.success = success;
                toInterrupt.interrupt();
            }
        }
    }

    protected TimedMethod toDo;
    Thread alarm;

    /**runs the method timedMethod() once on the blocker thread and calls finish
     * when it returns or throws, which wakes the alarm thread.*/
    @Override
    public void run() {
        runException = null;
        try {
            toDo.timedMethod();
            finish(true, alarm);
        } catch (Exception ex) {
            System.err.println(getClass().getName() + ".run exception");
            ex.printStackTrace();
            runException = ex;
            finish(true, alarm); //true: the method ended in time; timeMethod rethrows the exception.
        }
    }

    /**Time this method for millis and nanos. Throws InterruptedException if it times out*/
  public void timeMethod(long timeOutMillis, int timeOutNanos, TimedMethod toDo) throws Exception {
      this.toDo = toDo;
      alarm = Thread.currentThread();
      // Reset so one instance can time several calls in turn.
      success = false;
      runException = null;
      isFinished = false;

      // The method runs on this new thread while the calling thread sleeps as the alarm.
      Thread blocker = new Thread(this);
      blocker.start();
      try {
        Thread alarm = this.alarm;
          // An early return through InterruptedException means the blocker finished first. A full
          // sleep marks failure and interrupts the blocker.
          Thread.sleep(timeOutMillis, timeOutNanos);
          finish(false, blocker);
      } catch (InterruptedException ignored) {}


      // After a timeout, success stays false even if the method ends later.
      if (!isSuccessful()) {
          throw new InterruptedException("Timeout");

      } else {
          if (runException != null) {
             System.err.println(getClass().getName() + ".runException");
              runException.printStackTrace();
              throw runException;
          }
      }
    }

    /** This test method runs for 4 seconds
     and traps reads from stdin */
    public static void main(String[] args) {
        MethodTimer blocker = new MethodTimer();
        try {
            blocker.timeMethod(4000, 0, new TimedMethod(){
               @Override
               public void timedMethod() throws IOException {
                 int value = System.in.read();
                 System.out.println("Read " + value);
              }
          });
        } catch (Exception ex) {
            ex.printStackTrace();
        }

  }

}
