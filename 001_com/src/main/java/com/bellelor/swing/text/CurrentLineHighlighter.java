/*
 * Draws a full-width band behind the line that holds the caret. Each caret update removes the last
 * highlight and repaints its line, then adds a zero-length highlight at the start of the caret's
 * line and repaints that line. The painter fills the component's whole width at that offset's line
 * height. The tag and lineStart fields carry the highlight from one update to the next, so one
 * instance serves only one component.
 */
package com.bellelor.swing.text;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;

import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.Highlighter;
import javax.swing.text.JTextComponent;

/**
 * Highlights the whole width of the line holding the caret. Add one instance as the
 * <code>CaretListener</code> of one text component.
 */
public class CurrentLineHighlighter implements CaretListener {

    public CurrentLineHighlighter() {
    }

    /**
     * Moves the highlight to the line of the new caret position.
     */
    public void caretUpdate(CaretEvent e) {
        JTextComponent c = (JTextComponent) e.getSource();
        Highlighter highlighter = c.getHighlighter();
        if (highlighter == null) {
            return;
        }
        if (tag != null) {
            highlighter.removeHighlight(tag);
            tag = null;
            // The removed highlight was empty, so its old line must be repainted here to clear the
            // band.
            repaintLine(c, lineStart);
        }
        Element root = c.getDocument().getDefaultRootElement();
        int dot = Math.min(e.getDot(), c.getDocument().getLength());
        lineStart = root.getElement(root.getElementIndex(dot)).getStartOffset();
        try {
            // Zero length is enough, since the painter draws the whole line from p0 alone.
            tag = highlighter.addHighlight(lineStart, lineStart, painter);
        } catch (BadLocationException ble) {
            return;
        }
        repaintLine(c, lineStart);
    }

    /**
     * The highlighter repaints only the highlighted text, so the rest of the line is repainted
     * here.
     */
    private static void repaintLine(JTextComponent c, int offset) {
        Rectangle line = getLineBounds(c, offset);
        if (line != null) {
            c.repaint(line);
        }
    }

    private static Rectangle getLineBounds(JTextComponent c, int offset) {
        try {
            // A stored lineStart may lie past the end once text has been removed, so no bounds are
            // given for it.
            if (offset > c.getDocument().getLength()) {
                return null;
            }
            Rectangle2D r = c.modelToView2D(offset);
            if (r == null) {
                return null;
            }
            return new Rectangle(0, (int) r.getY(), c.getWidth(), (int) Math.ceil(r.getHeight()));
        } catch (BadLocationException ble) {
            return null;
        }
    }

    private Object tag;
    private int lineStart;

    private Highlighter.HighlightPainter painter = new Highlighter.HighlightPainter() {
        public void paint(Graphics g, int p0, int p1, Shape bounds, JTextComponent c) {
            Rectangle line = getLineBounds(c, p0);
            if (line != null) {
                g.setColor(LINE_COLOR);
                g.fillRect(line.x, line.y, line.width, line.height);
            }
        }
    };

    private static final Color LINE_COLOR = new Color(232, 242, 254);
}
