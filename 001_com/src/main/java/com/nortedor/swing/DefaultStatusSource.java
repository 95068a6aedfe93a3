package com.nortedor.swing;

/** A central source of status events.  Useful for all kinds of tasks. */
public class DefaultStatusSource {
  /**
   * Every static method delegates to this single instance, so listeners added here see tasks begun
   * anywhere through this class.
   */
  private static StatusSource sharedInstance= new StatusSource();
  public static StatusSource getInstance() { return(sharedInstance); }
  
  public static void addStatusChangeListener(StatusChangeListener listener) {
    getInstance().addStatusChangeListener(listener);
  }
  
  public static void removeStatusChangeListener(StatusChangeListener listener) {
    getInstance().removeStatusChangeListener(listener);
  }
  
  public static boolean isBusy() {
    return(getInstance().isBusy());
  }
  public static void beginTask(String desc) {
    getInstance().beginTask(desc);
  }
  public static void endTask() {
    getInstance().endTask();
  }
  public static String getStatus() {
    return getInstance().getStatus();
  }
  /** Set the status that is to be shown to the user.  */
  public static void setStatus(String status) {
    getInstance().setStatus(status);
  }
}
