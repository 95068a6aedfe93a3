/*
 * Wizard page for starting URLs: a wrapped read-only prompt above a starting-URL editor, plus an
 * inner Step that ties the wizard's readiness to that editor. The Step registers a property-change
 * listener on the editor, and each change recomputes readiness as "no URL is currently being
 * added", which also gates finishing. setWebLight and nortedorChanged only forward to the editor.
 */
package com.bellelor.weblight.swing.project.wizard;

import com.bellelor.log.Factory;
import com.bellelor.weblight.swing.StartingURLsPanel;
import com.bellelor.weblight.swing.WebLight;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JPanel;
import javax.swing.JTextArea;

import org.apache.commons.logging.Log;

/**
 * Part of the Setup Project wizard for adding starting URLs.
 */
public class AddStartingURLsPanel extends JPanel {
    private static Log LOG = Factory.getJCLog(AddStartingURLsPanel.class);
    private JTextArea prompt;
    private StartingURLsPanel startingURLsPanel;

    /**
     * Creates a new instance of AddStartingURLsPanel
     */
    public AddStartingURLsPanel() {
        initComponents();
    }

    private void initComponents() {
        prompt = new JTextArea();
        startingURLsPanel = new StartingURLsPanel();

        setLayout(new GridBagLayout());

        prompt.setColumns(40);
        prompt.setEditable(false);
        prompt.setLineWrap(true);
        prompt.setText(
            "Starting URLs are the first URLs that WebLight checks.\n\n"
            + "Add the home page of the site(s) that you want checked by this project.\n\n"
            + "Add URLs/files that are only reachable from javascript or server side image maps.\n\n"
            + "You will be able to add and remove starting URLs later as your site changes.");
        prompt.setWrapStyleWord(true);
        prompt.setOpaque(false);

        GridBagConstraints gridBagConstraints = new GridBagConstraints();

        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        add(prompt, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.gridheight = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 0.5;
        // The 12-pixel top inset separates the editor from the prompt; the editor's row has weight
        // 0.5 while the prompt's has none, so the editor takes all extra height.
        gridBagConstraints.insets = new Insets(12, 0, 0, 0);
        add(startingURLsPanel, gridBagConstraints);

    }


    /**
     * Assign the main WebLight instance
     *
     * @param newWebLight
     */
    public void setWebLight(WebLight newWebLight) {
        startingURLsPanel.setWebLight(newWebLight);
    }

    /** call down to internal panels to update stuff when some model information
     * has been changed. */
    public void nortedorChanged() {
        // Passes the model change down so the editor can refresh; nothing happens if the editor
        // field is null.
        if(startingURLsPanel != null) startingURLsPanel.nortedorChanged();
    }

    /**
     * @return - the wizard step for this panel
     */
    public Step createStep() {
        // Each call builds a new Step that adds another listener to the same editor, so calling
        // this more than once registers several listeners.
        return new Step();
    }

    /**
     * Sets the completeness of this step based on whether adding a starting URL is in progress.
     */
    public class Step extends com.bellelor.swing.wizard.Step {
        public Step() {
            setDescription("Add Starting URLs");
            setPanel(AddStartingURLsPanel.this);

            // Any property change from the editor, whatever property it names, triggers a
            // readiness check; readiness is not computed in this constructor, only when the first
            // change arrives.
            AddStartingURLsPanel.this.startingURLsPanel.addPropertyChangeListener(new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent evt) {
                    updateReady();
                }
            });
        }

        public void updateReady() {
            // Ready is true exactly when the editor reports that no URL is being added.
            setReady(!AddStartingURLsPanel.this.startingURLsPanel.isAddingUrl());
        }

        /**
         * Finishing requires both the base step's own permission and this step's readiness flag.
         */
        public boolean isFinishAllowed() {
            return super.isFinishAllowed() && isReady();
        }
    }
}
