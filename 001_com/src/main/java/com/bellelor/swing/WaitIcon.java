/*
 * Supplies one shared icon loaded from the wait.gif resource next to this class, with Wait as its
 * description.
 */
package com.bellelor.swing;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class WaitIcon extends ImageIcon {

    public WaitIcon() {
        super(WaitIcon.class.getResource("wait.gif"), "Wait");
    }

    private static final WaitIcon singleton = new WaitIcon();

    public static Icon getWaitIcon() {
        return singleton;
    }
}
