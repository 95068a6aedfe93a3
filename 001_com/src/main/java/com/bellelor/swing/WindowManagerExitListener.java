/*
 * Callback interface told through exitPerformed when a window manager exits.
 */
package com.bellelor.swing;

import java.util.EventListener;

public interface WindowManagerExitListener extends EventListener {

    public void exitPerformed(WindowManagerExitEvent event);
}
