/*
 * Shows the panel displayed after a project check: a summary label and rows that pair a button
 * with read-only text for buying, diagnostics, exploring URLs and sitemap export. Callers wire the
 * buttons through the set...Action methods or addActionListener, may hide the buy or diagnostics
 * rows, and push counts through setURLCount and setDiagnosticCount. Those two methods compare each
 * count with the session-start values stored by setURLCountSessionStart and
 * setDiagnosticCountSessionStart and pick one of several MessageFormat patterns from the result.
 * The start values must therefore be set before the counts are pushed, or the plain wording is
 * shown instead of the change wording.
 */
package com.bellelor.weblight.swing;

import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Action;

/**
 * Form panel whose layout is built in initComponents, with public methods that fill in its texts
 * and attach button behaviour.
 */
public class CheckCompletePanel extends javax.swing.JPanel {

    /**
     * All components are created in initComponents, so every field below stays null until the
     * constructor has run it.
     */
    private javax.swing.JButton buyButton;
    private javax.swing.JTextPane buyTextArea;
    private javax.swing.JButton diagnosticsButton;
    private javax.swing.JTextPane diagnosticsTextArea;
    private javax.swing.JButton exploreButton;
    private javax.swing.JTextPane exploreTextArea;
    private javax.swing.JButton exportButton;
    private javax.swing.JTextPane exportTextArea;
    private javax.swing.JLabel summaryLabel;
    /**
     * Creates new form CheckCompletePanel
     */
    public CheckCompletePanel() {
        // Must run before any setter, because every button and text pane is created here.
        initComponents();
    }

    /**
     * Unlike the other setters, this replaces the button's action, so the button's text and other
     * properties are taken from the given action and override the values set in initComponents.
     */
    public void setBuyAction(Action a) {
        buyButton.setAction(a);
    }
    public void setDiagnosticsAction(Action a) {
        // Adds the action only as a listener: its name, icon and enabled state are not applied to
        // the button, and each call adds another listener rather than replacing the earlier one.
        diagnosticsButton.addActionListener(a);
    }
    public void setExploreAction(Action a) {
        exploreButton.addActionListener(a);
    }
    public void setExportAction(Action a) {
        exportButton.addActionListener(a);
    }
    
    /**
     * Hides both the buy button and its text so the whole buy row disappears together.
     */
    public void hideLicense() {
        buyButton.setVisible(false);
        buyTextArea.setVisible(false);
    }
    
    public void hideDiagnostics() {
        diagnosticsTextArea.setVisible(false);
        diagnosticsButton.setVisible(false);
    }

    private static final Logger logger = Logger.getLogger(CheckCompletePanel.class.getName());
    /**
     * In all these patterns argument 0 is the current count and argument 1 is the change since the
     * session start; patterns without {1} ignore the change.
     */
    private String diagnosticsFormat = "{0,number,integer} potential problems have been identified.";
    private String diagnosticsFormatUnchanged = "The number of potential problems identified, {0,number,integer}, has not changed.";
    /**
     * The number pattern has a positive subpattern with the prefix "increased by " and a negative
     * one with "decreased by ", so a change of -5 prints as "decreased by 5" with no minus sign.
     */
    private String diagnosticsFormatUpdated = "The number of potential problems identified has {1,number,increased by #,##0;decreased by #,##0} "
            + "to {0,number,integer}.";
    private String diagnosticsPrompt = "\nYou can review, categorize, and retest problems using the Diagnostics window.";
    private String exploreFormatUnchanged = "The number of URLs in this project, {0,number,integer}, has not changed.\nYou can review the status of and links between URLs using the Explore window.";
    private String exploreFormatUpdated = "The number of URLs in this project has {1,number,increased by #,##0;decreased by #,##0} "
            + "to {0,number,integer}.\nYou can review the status of and links between URLs using the Explore window.";
    private String exploreFormat = "There are {0,number,integer} URLs in this project.\nYou can review the status of and links between URLs using the Explore window.";

    public void setURLCount(long count) {
        // StringBuffer is used because it is the buffer type that MessageFormat.format(Object[],
        // StringBuffer, FieldPosition) appends to.
        StringBuffer text = new StringBuffer();
        try {
            MessageFormat format;
            // Worked example: start 120, count 150 gives change 30 and "has increased by 30 to
            // 150"; with start 150 the unchanged text is chosen.
            long change = count - urlCountSessionStart;
            // A start of 0 or the default -1 counts as no known start, so only the plain "There
            // are N URLs" text is produced.
            if (urlCountSessionStart > 0) {
                if (change != 0) {
                    format = new MessageFormat(exploreFormatUpdated);
                } else {
                    format = new MessageFormat(exploreFormatUnchanged);
                }
            } else {
                format = new MessageFormat(exploreFormat);
            }
            Object[] args = new Object[]{count, change};
            format.format(args, text, null);
        } catch (Exception ex) {
            // On failure the text area still receives whatever was appended before the error,
            // which can be an empty string.
            logger.log(Level.WARNING, "Cannot format url count", ex);
        }
        exploreTextArea.setText(text.toString());
    }

    public void setDiagnosticCount(long count) {
        StringBuffer text = new StringBuffer();
        try {
            MessageFormat format;
            // The difference uses the diagnostic start value, but the branch below tests
            // urlCountSessionStart, so the URL start value decides which wording is chosen.
            long change = count - diagnosticCountSessionStart;
            // Worked example: URL start 200, diagnostic start 10, count 7 gives change -3 and "has
            // decreased by 3 to 7."
            if (urlCountSessionStart > 0) {
                if (change != 0) {
                    format = new MessageFormat(diagnosticsFormatUpdated);
                } else {
                    format = new MessageFormat(diagnosticsFormatUnchanged);
                }
            } else {
                format = new MessageFormat(diagnosticsFormat);
            }
            Object[] args = new Object[]{count, change};
            format.format(args, text, null);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Cannot format url count", ex);
        }
        // The review prompt is added only when there is at least one problem; a count of zero
        // shows the sentence without it.
        if (count > 0) {
            text.append(diagnosticsPrompt);
        }
        // Text is empty only when formatting failed before appending anything and the count is not
        // positive; in that case the whole diagnostics row is hidden instead of showing a blank
        // pane.
        if (text.length() > 0) {
            diagnosticsTextArea.setText(text.toString());
        } else {
            hideDiagnostics();
        }
    }

    /**
     * Attaches the listener to the buy, explore and diagnostics buttons but not to the export
     * button.
     */
    public void addActionListener(ActionListener actionListener) {
        buyButton.addActionListener(actionListener);
        exploreButton.addActionListener(actionListener);
        diagnosticsButton.addActionListener(actionListener);
    }

    /**
     * Mirrors addActionListener, removing the listener from the same three buttons.
     */
    public void removeActionListener(ActionListener actionListener) {
        buyButton.removeActionListener(actionListener);
        exploreButton.removeActionListener(actionListener);
        diagnosticsButton.removeActionListener(actionListener);
    }
    /**
     * Defaults to -1 so that until a start value is given, setURLCount and setDiagnosticCount use
     * the plain wording.
     */
    private long urlCountSessionStart = -1;

    public void setURLCountSessionStart(long count) {
        this.urlCountSessionStart = count;
    }
    /**
     * Used only to compute the diagnostic change; whether change wording is shown depends on
     * urlCountSessionStart.
     */
    private long diagnosticCountSessionStart = -1;

    public void setDiagnosticCountSessionStart(long count) {
        this.diagnosticCountSessionStart = count;
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        summaryLabel = new javax.swing.JLabel();
        diagnosticsButton = new javax.swing.JButton();
        diagnosticsTextArea = new javax.swing.JTextPane();
        exploreButton = new javax.swing.JButton();
        exploreTextArea = new javax.swing.JTextPane();
        exportButton = new javax.swing.JButton();
        exportTextArea = new javax.swing.JTextPane();
        buyButton = new javax.swing.JButton();
        buyTextArea = new javax.swing.JTextPane();

        // The summary text is fixed; only the diagnostics and explore panes are rewritten by the
        // count setters.
        summaryLabel.setText("The project has been checked"); // NOI18N

        diagnosticsButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/bellelor/weblight/swing/resources/IssueSearch.png"))); // NOI18N
        diagnosticsButton.setText("Diagnostics");
        diagnosticsButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        diagnosticsButton.setIconTextGap(0);
        diagnosticsButton.setVerticalAlignment(javax.swing.SwingConstants.TOP);
        diagnosticsButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);

        // Each text pane is read-only and non-opaque so it looks like a label but still wraps
        // multi-line text.
        diagnosticsTextArea.setEditable(false);
        diagnosticsTextArea.setText("The number of potential problems identified has increased by 999999 to 999999.\nYou can review, categorize, and retest problems using the Diagnostics window."); // NOI18N
        diagnosticsTextArea.setMargin(new java.awt.Insets(6, 0, 0, 0));
        diagnosticsTextArea.setOpaque(false);

        exploreButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/bellelor/weblight/swing/resources/Explore22.png"))); // NOI18N
        exploreButton.setText("Explore");
        exploreButton.setToolTipText("Explore project resources");
        exploreButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        exploreButton.setIconTextGap(0);
        exploreButton.setName("explore"); // NOI18N
        exploreButton.setVerticalAlignment(javax.swing.SwingConstants.TOP);
        exploreButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);

        exploreTextArea.setEditable(false);
        exploreTextArea.setText("The number of URLs identified has increased by 999999 to 999999.\nYou can review URL status and links between them using the Explore window."); // NOI18N
        exploreTextArea.setMargin(new java.awt.Insets(6, 0, 0, 0));
        exploreTextArea.setOpaque(false);

        exportButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/bellelor/weblight/swing/resources/Sitemap22.png"))); // NOI18N
        exportButton.setText("Sitemap");
        exportButton.setToolTipText("Edit and export xml sitemap");
        exportButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        exportButton.setIconTextGap(0);
        exportButton.setName("explore"); // NOI18N
        exportButton.setVerticalAlignment(javax.swing.SwingConstants.TOP);
        exportButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);

        exportTextArea.setEditable(false);
        exportTextArea.setText("You can edit and export the collected data as a sitemap file for search engines using the Sitemap window."); // NOI18N
        exportTextArea.setMargin(new java.awt.Insets(6, 0, 0, 0));
        exportTextArea.setOpaque(false);

        // The action is set before the icon, text and tooltip, so those explicit values set
        // afterwards replace the ones taken from the action.
        buyButton.setAction(com.bellelor.weblight.swing.BuyAction.getDefaultInstance());
        buyButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/bellelor/weblight/swing/resources/shopping_cart_24.png"))); // NOI18N
        buyButton.setText("Buy");
        buyButton.setToolTipText("Buy WebLight");
        buyButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        buyButton.setIconTextGap(0);
        buyButton.setInheritsPopupMenu(true);
        buyButton.setVerticalAlignment(javax.swing.SwingConstants.TOP);
        buyButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);

        buyTextArea.setEditable(false);
        buyTextArea.setText("Some URLs were not checked due to usage restriction.\nYou can buy licenses at https://store.example/buy"); // NOI18N
        buyTextArea.setMargin(new java.awt.Insets(6, 0, 0, 0));
        buyTextArea.setOpaque(false);

        // Horizontally each row is button, related gap, then a text pane that prefers 520 pixels
        // and can grow to fill the width.
        org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(org.jdesktop.layout.GroupLayout.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING)
                    .add(org.jdesktop.layout.GroupLayout.LEADING, summaryLabel)
                    .add(layout.createSequentialGroup()
                        .add(diagnosticsButton)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(diagnosticsTextArea, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 520, Short.MAX_VALUE))
                    .add(layout.createSequentialGroup()
                        .add(exportButton)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(exportTextArea, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 520, Short.MAX_VALUE))
                    .add(org.jdesktop.layout.GroupLayout.LEADING, layout.createSequentialGroup()
                        .add(exploreButton)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(exploreTextArea, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 520, Short.MAX_VALUE))
                    .add(org.jdesktop.layout.GroupLayout.LEADING, layout.createSequentialGroup()
                        .add(buyButton)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(buyTextArea, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 520, Short.MAX_VALUE)))
                .addContainerGap())
        );

        // Gives all four buttons the same width so their text panes line up in one column.
        layout.linkSize(new java.awt.Component[] {buyButton, diagnosticsButton, exploreButton, exportButton}, org.jdesktop.layout.GroupLayout.HORIZONTAL);

        // Vertically the rows run summary, buy, diagnostics, explore, export, with a fixed
        // 12-pixel gap between the diagnostics and explore rows and the remaining space left at
        // the bottom.
        layout.setVerticalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(summaryLabel)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING, false)
                    .add(buyTextArea)
                    .add(buyButton, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING, false)
                    .add(diagnosticsTextArea)
                    .add(diagnosticsButton))
                .add(12, 12, 12)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING, false)
                    .add(exploreTextArea)
                    .add(exploreButton))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING, false)
                    .add(exportTextArea)
                    .add(exportButton))
                .addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // Only the diagnostics and explore buttons share a height; the buy button instead
        // stretches to its row's height through its maximum size.
        layout.linkSize(new java.awt.Component[] {diagnosticsButton, exploreButton}, org.jdesktop.layout.GroupLayout.VERTICAL);

        diagnosticsButton.getAccessibleContext().setAccessibleDescription("Open diagnostic view");
    }// </editor-fold>//GEN-END:initComponents
}
