package com.bellelor.swing;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.text.JTextComponent;

/**
 * Gives labels and text fields the look of a status line.
 */
public class StatusComponent {

    private static final int STATUS_FONT_SIZE = 10;

    /**
     * @return the point size of status text, also used as the pixel size of status icons
     */
    public static int getStatusFontSize() {
        return STATUS_FONT_SIZE;
    }

    /**
     * Sets the status font size; a text component also loses its border and background, so it
     * reads like a label.
     */
    public static void configureStatusComponent(JComponent c) {
        c.setFont(c.getFont().deriveFont((float) getStatusFontSize()));
        if (c instanceof JTextComponent) {
            c.setBorder(BorderFactory.createEmptyBorder());
            c.setOpaque(false);
        }
    }
}
