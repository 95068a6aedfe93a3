package com.bellelor.print;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.lang.reflect.InvocationTargetException;

import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;

/**
 * Prints the document of an editor pane as it is laid out on screen, cut into pages one below the
 * other. With scale width to fit, a pane wider than the page is scaled down to the page width.
 */
public class DocumentRenderer implements Printable {

    private static Log LOG = com.bellelor.log.Factory.getJCLog(DocumentRenderer.class);

    private boolean scaleWidthToFit;
    private JEditorPane pane;

    public DocumentRenderer() {
    }

    public void setScaleWidthToFit(boolean scaleWidthToFit) {
        this.scaleWidthToFit = scaleWidthToFit;
    }

    /**
     * Asks the user for the printer, then prints. May be called off the event thread; the pane
     * is painted on it.
     */
    public void print(JEditorPane pane) {
        this.pane = pane;
        if (pane.getWidth() == 0 || pane.getHeight() == 0) {
            Dimension size = pane.getPreferredSize();
            pane.setSize(size);
        }
        PrinterJob job = PrinterJob.getPrinterJob();
        job.setPrintable(this);
        if (job.printDialog()) {
            try {
                job.print();
            } catch (PrinterException e) {
                LOG.warn("Cannot print", e);
            }
        }
    }

    public int print(Graphics g, PageFormat pageFormat, int pageIndex) throws PrinterException {
        double scale = 1.0;
        if (scaleWidthToFit && pane.getWidth() > pageFormat.getImageableWidth()) {
            scale = pageFormat.getImageableWidth() / pane.getWidth();
        }
        // the height of one page in the pane's coordinates
        double pageHeight = pageFormat.getImageableHeight() / scale;
        double top = pageIndex * pageHeight;
        if (top >= pane.getHeight()) {
            return NO_SUCH_PAGE;
        }
        final Graphics2D g2 = (Graphics2D) g.create();
        g2.translate(pageFormat.getImageableX(), pageFormat.getImageableY());
        g2.scale(scale, scale);
        g2.translate(0, -top);
        g2.clip(new Rectangle2D.Double(0, top, pane.getWidth(), pageHeight));
        try {
            if (SwingUtilities.isEventDispatchThread()) {
                pane.print(g2);
            } else {
                SwingUtilities.invokeAndWait(new Runnable() {
                    public void run() {
                        pane.print(g2);
                    }
                });
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new PrinterException("Printing interrupted");
        } catch (InvocationTargetException e) {
            throw new PrinterException(String.valueOf(e.getCause()));
        } finally {
            g2.dispose();
        }
        return PAGE_EXISTS;
    }
}
