package com.bellelor.swing;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;

/**
 * A see-through glass pane that takes the window's mouse and key input while it is visible,
 * so the controls underneath cannot be used. Components added to it still show.
 */
public class BlockingPanel extends JPanel {

    public BlockingPanel() {
        setOpaque(false);
        setFocusable(true);
        MouseAdapter mouseBlocker = new MouseAdapter() {
            public void mousePressed(MouseEvent e) { e.consume(); }
            public void mouseReleased(MouseEvent e) { e.consume(); }
            public void mouseClicked(MouseEvent e) { e.consume(); }
            public void mouseDragged(MouseEvent e) { e.consume(); }
            public void mouseMoved(MouseEvent e) { e.consume(); }
        };
        addMouseListener(mouseBlocker);
        addMouseMotionListener(mouseBlocker);
        addMouseWheelListener(mouseBlocker);
        addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) { e.consume(); }
            public void keyReleased(KeyEvent e) { e.consume(); }
            public void keyTyped(KeyEvent e) { e.consume(); }
        });
        // Tab must not move the focus out to the blocked controls.
        setFocusTraversalKeysEnabled(false);
    }
}
