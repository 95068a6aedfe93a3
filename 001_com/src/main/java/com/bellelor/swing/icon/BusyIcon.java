package com.bellelor.swing.icon;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.Timer;

/**
 * A spinning busy indicator: spokes round a circle, the brightest one moving on with time.
 * The icon keeps no animation state; each paint picks the frame from the clock, so one icon can
 * be shown in many places and a timer only has to repaint them.
 */
public class BusyIcon implements Icon {

    private static final int SPOKES = 12;

    /** Milliseconds each frame is shown; also the delay of the timers from createTimer. */
    private static final int FRAME_DELAY = 100;

    private final int size;
    private Color foreground;

    /**
     * @param size width and height in pixels
     */
    public BusyIcon(int size) {
        this.size = size;
    }

    /**
     * @param foreground the spoke colour; null uses the foreground of the component painted on
     */
    public void setForeground(Color foreground) {
        this.foreground = foreground;
    }

    /**
     * @return a timer, not yet started, that calls the listener often enough to animate the icon
     */
    public static Timer createTimer(ActionListener listener) {
        return new Timer(FRAME_DELAY, listener);
    }

    public int getIconWidth() {
        return size;
    }

    public int getIconHeight() {
        return size;
    }

    public void paintIcon(Component c, Graphics g, int x, int y) {
        Color color = foreground;
        if (color == null) {
            color = c != null ? c.getForeground() : Color.BLACK;
        }
        int frame = (int) ((System.currentTimeMillis() / FRAME_DELAY) % SPOKES);
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.translate(x + size / 2.0, y + size / 2.0);
            float width = Math.max(1f, size / 8f);
            g2.setStroke(new BasicStroke(width, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            double outer = size / 2.0 - width / 2.0;
            double inner = outer / 2.0;
            for (int i = 0; i < SPOKES; i++) {
                // The spoke of the current frame is opaque; those behind it fade out.
                int age = (frame - i + SPOKES) % SPOKES;
                int alpha = 255 - age * 200 / SPOKES;
                g2.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), alpha));
                double angle = 2 * Math.PI * i / SPOKES;
                double sin = Math.sin(angle);
                double cos = Math.cos(angle);
                g2.drawLine((int) Math.round(inner * sin), (int) Math.round(-inner * cos),
                        (int) Math.round(outer * sin), (int) Math.round(-outer * cos));
            }
        } finally {
            g2.dispose();
        }
    }
}
