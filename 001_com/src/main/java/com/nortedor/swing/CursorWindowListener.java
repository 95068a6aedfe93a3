/*
 * Shows the wait cursor on a component while the status source reports busy, and puts back the
 * earlier cursor when it is idle. Attached to a window, it registers with the shared
 * DefaultStatusSource when the window opens and unregisters when it closes.
 */
package com.nortedor.swing;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public class CursorWindowListener extends WindowAdapter
  implements StatusChangeListener
{
  public static void addCursorWindowListener(Window window) {
    window.addWindowListener(new CursorWindowListener(window));
  }
  
  StatusSource statusSource;
  Component component;
  Cursor origCursor; // need to remember original to reset to it
  public CursorWindowListener(Component target) {
    this(target,DefaultStatusSource.getInstance());
  }
  public CursorWindowListener(Component target, StatusSource statusSource) {
    this.component=target;
    this.origCursor=target.getCursor();
    this.statusSource=statusSource;
    // Matches the cursor to the source's current state before any event arrives.
    setBusyState(statusSource.isBusy());
  }
  
  transient boolean isBusy=false;
  public void statusChanged(StatusChangeEvent statusChangeEvent) {
    traceStatusChangedEvent(statusChangeEvent);
    setBusyState(statusChangeEvent.isBusy());
  }
  
  /**
   * The isBusy guard makes repeat calls harmless: the cursor is saved only on the idle-to-busy
   * change, so a second busy call won't store the wait cursor as the original.
   */
  protected synchronized void setBusyState(boolean busyState) {
    if (busyState) {
      if (!isBusy) {
        origCursor=component.getCursor();
        component.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        isBusy=true;
      }
    } else {
      if (isBusy) {
        component.setCursor(origCursor);
        isBusy=false;
      }
    }
  }
  
  /**
   * Empty hooks for subclasses that want to log events.
   */
  protected void traceWindowEvent(String message, WindowEvent event) {}
  protected void traceStatusChangedEvent(StatusChangeEvent event) {}
  
  public void windowOpened(WindowEvent e) {
    traceWindowEvent(getClass().getName()+".windowOpened ",e);
    DefaultStatusSource.addStatusChangeListener(getStatusChangeListener());
    // Re-reads the busy state, since changes made before registering were not heard.
    setBusyState(statusSource.isBusy());
  }
  StatusChangeListener getStatusChangeListener() { return this; }
  
  public void windowClosed(WindowEvent e) {
    traceWindowEvent(getClass().getName()+".windowClosed ",e);
    DefaultStatusSource.removeStatusChangeListener(getStatusChangeListener());
  }
}
