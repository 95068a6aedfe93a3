/*
 * Wizard page that stacks a read-only explanatory text above a headers editor and hands the
 * application's WebLight instance straight to that editor; the panel keeps no state of its own
 * beyond these two child components.
 */
package com.bellelor.weblight.swing.project.wizard;

import com.bellelor.weblight.swing.HeadersPanel;
import com.bellelor.weblight.swing.WebLight;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * A panel to add headers that are sent with requests
 *
 */
public class AddHeadersPanel extends JPanel {
    private JTextArea prompt;
    private HeadersPanel headersPanel;

    public AddHeadersPanel() {
        initComponents();
    }

    private void initComponents() {
        prompt = new JTextArea();
        headersPanel = new HeadersPanel();

        setLayout(new GridBagLayout());

        prompt.setWrapStyleWord(true);
        prompt.setLineWrap(true);
        prompt.setEditable(false);
        prompt.setColumns(40);
        prompt.setText(
            "If the web application that you are checking requires specific headers to be sent with all requests " +
            "(e.g. User-Agent) you can add them now.");
        // The prompt is a non-editable, transparent, word-wrapping text area, so it reads like a
        // label over the panel's own background.
        prompt.setOpaque(false);

        GridBagConstraints gridBagConstraints = new GridBagConstraints();

        // REMAINDER ends the row, so the prompt takes the first row alone and stretches only
        // horizontally; with weighty left at 0 it gets none of the spare height.
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        gridBagConstraints.weightx = 1.0;
        add(prompt, gridBagConstraints);

        // The editor asks for 556x117 but may shrink to 125 wide; its height stays at least 117.
        headersPanel.setPreferredSize(new Dimension(556, 117));
        headersPanel.setMinimumSize(new Dimension(125, 117));
        headersPanel.setFont(new Font("Dialog", 0, 11));

        gridBagConstraints = new GridBagConstraints();

        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.gridheight = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        // Since the prompt row has zero vertical weight, all extra height goes to the headers
        // editor's row.
        gridBagConstraints.weighty = 0.5;
        add(headersPanel, gridBagConstraints);
    }

    /**
     * Assign the main WebLight instance.
     *
     * @param newWebLight
     */
    public void setWebLight(WebLight newWebLight) {
        headersPanel.setWebLight(newWebLight);
    }
}
