package com.bellelor.weblight.swing.project;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JTextPane;

/**
 * The panel used to display a message that the project is being opened.
 */
public class ProjectOpeningPanel extends JPanel {

  /**
   * Creates new form ProjectOpeningPanel
   */
  public ProjectOpeningPanel() {
    initComponents();
  }

  /** This method is called from within the constructor to
   * initialize the form.
   */
  private void initComponents() {
    textPane = new JTextPane();

    // The text pane fills the panel.
    setLayout(new BorderLayout());

    // Fixed text; the panel only tells the user to wait while a project opens.
    textPane.setText("Opening WebLight Project.\n\nPlease wait.");
    add(textPane, BorderLayout.CENTER);

  }

  private JTextPane textPane;

}
