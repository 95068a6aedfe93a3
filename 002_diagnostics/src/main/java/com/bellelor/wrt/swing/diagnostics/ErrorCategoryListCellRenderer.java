package com.bellelor.wrt.swing.diagnostics;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.SwingConstants;

/**
 * Item renderer for the error category lists.
 */
public class ErrorCategoryListCellRenderer extends DefaultListCellRenderer {

    /**
     * Constructs a new category list cell renderer.
     */
    public ErrorCategoryListCellRenderer() {
        // If setFont runs during superclass construction, this class's field initializers have not
        // run yet and count is still null. The null check in calcSize covers that case.
        super();
        setIconTextGap(6);
        // Recalculates now that count holds "999" and the fields are initialized.
        calcSize();
        // Sets the size from the preferred size, which includes the counter width.
        super.setSize(getPreferredSize());
        setVerticalAlignment(SwingConstants.CENTER);
    } // default constructor

    /** Text to show in the counter box. */
    private String count = "999";

    /** Counter box background color. */
    private Color counterBackgroundColor;

    /** Counter text color. */
    private Color counterForegroundColor;

    /**
     * Overridden to update the sizes when the font changes.
     *
     * @param font The new font.
     */
    @Override
    public void setFont(final Font font) {
        // Sizes from the argument because getFont still returns the old font until super.setFont
        // runs.
        calcSize(font);
        super.setFont(font);
    } // set Font

    /**
     * Shows the category name and remembers its row count and counter colors.
     *
     * @param list List being rendered.
     * @param value Value to render.
     * @param index Index of the item in the list.
     * @param isSelected Is selected?
     * @param cellHasFocus Has the list item got the focus?
     *
     * @return Component to use to render the list item.
     */
    @Override
    public Component getListCellRendererComponent(final JList list,
                                                  Object value,
                                                  final int index,
                                                  final boolean isSelected,
                                                  final boolean cellHasFocus) {
        if (value instanceof ErrorCategoryTableModel) {
            final ErrorCategoryTableModel cat =
                    (ErrorCategoryTableModel)value;
            // The renderer is shared, so count and the counter colors hold whatever the last call
            // set. paintComponent draws those values.
            count = String.valueOf(cat.getRowCount());
            value = cat.getName();
        } // if category model
        else {
            // Values that are not category table models show "?" as their count.
            count = "?";
        } // else category unknown

        final Component returns =
                super.getListCellRendererComponent(list, value, index,
                                                   isSelected, cellHasFocus);

        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("renderer for " + value + " = " + returns);
        } // if logging values

        // The counter uses the opposite colors to its row. Selected rows get the list's normal
        // colors and other rows get the selection colors, so the box always contrasts with its
        // row.
        if (isSelected) {
            counterBackgroundColor = list.getBackground();
            counterForegroundColor = list.getForeground();
        } // if selected
        else {
            counterBackgroundColor = list.getSelectionBackground();
            counterForegroundColor = list.getSelectionForeground();
        } // else not selected

        return returns;
    } // get List Cell Renderer Component

    /**
     * Accessor for the counter box background color.
     *
     * @return The color.
     */
    protected Color getCounterBackgroundColor() {

        if (counterBackgroundColor != null) {
            return counterBackgroundColor;
        } // if set

        // Before any row is rendered, the label's foreground and background are used, swapped.
        return getForeground();
    } // get Counter Background Color

    /**
     * Accessor for the counter text color.
     *
     * @return The color.
     */
    protected Color getCounterForegroundColor() {

        if (counterForegroundColor != null) {
            return counterForegroundColor;
        } // if set

        return getBackground();
    } // get Counter Foreground Color

    /**
     * Paints the item using anti-aliased text, with the count in a rounded box.
     *
     * @param g The graphics context.
     */
    @Override
    protected void paintComponent(final Graphics g) {
        // Drawing is done on a copy so rendering hints and the translate do not leak into the
        // caller's Graphics. The copy is disposed at the end.
        final Graphics graphics = g.create();

        try {
            final Graphics2D g2 = (Graphics2D)graphics;
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                                RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                                RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        } // try to turn on anti-aliasing
        catch (Throwable thrown) {
            logger.log(Level.WARNING, "Rendering hints not available", thrown);
        } // if it can't be set, oh well

        // super.paintComponent is not called, so an opaque renderer fills its own background.
        if (isOpaque()) {
            graphics.setColor(getBackground());
            graphics.fillRect(0, 0, getWidth(), getHeight());
        } // if opaque

        final Font f = getFont();
        final Color fg = getForeground();
        final Font myFont = f;
        final FontMetrics metrics = graphics.getFontMetrics(myFont);

        if (logger.isLoggable(Level.FINE)) {
            logger.fine("painting label " + getText() + " color=" + fg
                                + " font=" + f);
        } // if logging detail

        graphics.setColor(fg);
        graphics.setFont(f);
        // The name starts at the icon text gap (6) with its baseline at the font ascent.
        graphics.drawString(getText(), getIconTextGap(), metrics.getAscent());

        final int spaceWidth = metrics.charWidth(' ');
        // The box fits the count plus one space on each side. For example, "12" with 7-pixel
        // digits and a 3-pixel space gives 14 + 6 = 20.
        final int tw = metrics.stringWidth(count) + (2 * spaceWidth);
        final int th = metrics.getHeight();

        final Insets insets = getInsets();
        // x is the width minus the right inset, minus twice the left inset, minus the box width.
        // For example, 200 - 1 - 2 - 20 = 177. The box is centered vertically.
        final Rectangle rect =
                new Rectangle(getWidth() - insets.right - (insets.left * 2) - tw,
                              (getHeight() - th) / 2, tw, th);

        // After this translate, the box and its text use box-relative coordinates.
        graphics.translate(rect.x, rect.y);
        graphics.setColor(getCounterBackgroundColor());
        // Arcs equal to the height give fully rounded ends.
        graphics.fillRoundRect(0, 0, rect.width, rect.height, rect.height,
                               rect.height);

        if (logger.isLoggable(Level.FINE)) {
            logger.fine("painting count " + count + " color=" + fg + " font="
                                + f);
        } // if logging detail

        graphics.setColor(getCounterForegroundColor());
        graphics.setFont(f);
        // The text starts one space width inside the box.
        graphics.drawString(count, spaceWidth, metrics.getAscent());
        graphics.dispose();
    } // paintComponent

    /** Maximum width of the counter. */
    private int maxCounterWidth = 0;

    /**
     * Recalculate the dimensions of the counter.
     */
    private void recalcSize() {
        // A width of zero means the sizes were never computed or no font or metrics were
        // available.
        if (maxCounterWidth == 0) {
            calcSize();
        } // if not initialized
    } // recalc Size

    /** Width of the counter text. */
    private int counterWidth;

    /** Height of the counter. */
    private int counterHeight;

    /**
     * Calculate width of the counter. Assumes font is set.
     */
    private void calcSize() {
        calcSize(getFont());
    } // calculate size

    /**
     * Calculate width of the counter, with the assumption that the component's
     * font is different.
     *
     * @param font New font to use in size calculations.
     */
    private void calcSize(final Font font) {

        if (font != null) {
            final FontMetrics metrics = getFontMetrics(font);
            if (metrics != null) {
                maxCounterWidth = metrics.stringWidth(MAX_COUNTER_SAMPLE);
                if (count != null) {
                    counterWidth = metrics.stringWidth(count);
                } // if not null

                // The counter height includes the top and bottom insets, so the preferred height
                // fits the box inside the border.
                counterHeight = metrics.getHeight();
                final Insets insets = getInsets();

                if (insets != null) {
                    counterHeight += insets.top + insets.bottom;
                } // if insets

            } // if metrics
            else {
                maxCounterWidth = 0;
            } // else no metrics
        } // if font
        else {
            maxCounterWidth = 0;
        } // else no font

    } // calculate size

    /**
     * Include the counter in the preferred width.
     *
     * @return The preferred dimension.
     */
    @Override
    public Dimension getPreferredSize() {
        final Dimension returns = super.getPreferredSize();
        // counterWidth reflects count as of the last calcSize call, which happens at construction
        // or on a font change.
        returns.width += counterWidth;
        returns.height = Math.max(returns.height, counterHeight);
        return returns;
    } // getPreferredSize

    /** Sample of counter text, used to size control. */
    private static final String MAX_COUNTER_SAMPLE = " 000 ";

    /** Serial version. */
    private static final long serialVersionUID = 1L;

    /** Logger (child). */
    private static Logger logger =
            Logger.getLogger(ErrorCategoryListCellRenderer.class.getName());
}
