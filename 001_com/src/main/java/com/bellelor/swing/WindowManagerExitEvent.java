/*
 * Event for a window manager exit; it keeps the source as a typed WindowManager, so listeners need
 * no cast.
 */
package com.bellelor.swing;

import java.util.EventObject;

public class WindowManagerExitEvent extends EventObject {

    public WindowManagerExitEvent(WindowManager source) {
        super(source);
        this.windowManager = source;
    }

    public WindowManager getWindowManager() {
        return this.windowManager;
    }

    private WindowManager windowManager;
}
