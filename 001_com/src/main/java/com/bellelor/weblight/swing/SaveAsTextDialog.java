/*
 * Dialog that asks for an output file and a base URL, then has the WebLight given to setWebLight
 * write URL status text to that file. createDialog picks the constructor that matches the parent
 * window; both constructors build the widgets and then set a default file name in the user's home
 * directory. The confirmed flag records whether Browse already accepted the file name. Editing the
 * name clears it, so Save asks FileChooser.confirmOutput again. After the dialog hides, getFile
 * returns the chosen file, or null after Cancel or reset.
 */
package com.bellelor.weblight.swing;

import com.bellelor.swing.WindowUtilities;
import com.bellelor.swing.filechooser.FileChooser;

import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Dialog to allow user to save project data as a text file.
 */
public class SaveAsTextDialog extends JDialog {
    static private Log LOG = LogFactory.getLog(SaveAsTextDialog.class);

    static public SaveAsTextDialog createDialog(ActionEvent event, boolean modal) {
        return createDialog(WindowUtilities.getParentForDialog(event), modal);
    }

    static public SaveAsTextDialog createDialog(Window parent, boolean modal) {
        SaveAsTextDialog returns;
        // A Window that is neither a Dialog nor a Frame, or null, gets an ownerless dialog;
        // setLocationRelativeTo with a null parent centers it on the screen.
        if (parent instanceof Dialog) {
            returns = new SaveAsTextDialog((Dialog)parent, modal);
        } else if (parent instanceof Frame) {
            returns = new SaveAsTextDialog((Frame)parent, modal);
        } else {
            returns = new SaveAsTextDialog((Frame)null, modal);
        }
        returns.setLocationRelativeTo(parent);
        return returns;
    }

    public SaveAsTextDialog(Dialog parent, boolean modal) {
        super(parent, modal);
        initComponents();
        initProperties();
    }

    public SaveAsTextDialog(Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
        initProperties();
    }

    private void initProperties() {
        // The default path is set before the document listener exists, so it does not fire it;
        // confirmed starts false either way, so the first Save still asks for confirmation.
        setFileName(new File(System.getProperty("user.home"), "SiteData.txt").getAbsolutePath());
        // Pressing Enter in the dialog triggers Save.
        getRootPane().setDefaultButton(saveButton);
        // editing the file name requires a new overwrite confirmation
        fileNameTextField.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                confirmed = false;
            }

            public void removeUpdate(DocumentEvent e) {
                confirmed = false;
            }

            public void changedUpdate(DocumentEvent e) {
                confirmed = false;
            }
        });
    }

    public void setFileName(String fileName) {
        fileNameTextField.setText(fileName);
    }

    public String getFileName() {
        return fileNameTextField.getText();
    }

    public void setBaseURL(String url) {
        urlTextField.setText(url);
    }

    public String getBaseURL() {
        return urlTextField.getText();
    }

    private void initComponents() {
        JTextArea promptTextArea = new JTextArea();
        JLabel fileLabel = new JLabel();
        fileNameTextField = new JTextField();
        browseButton = new JButton();
        JLabel urlLabel = new JLabel();
        urlTextField = new JTextField();
        jSeparator1 = new JSeparator();
        commandPanel = new JPanel();
        saveButton = new JButton();
        cancelButton = new JButton();

        getContentPane().setLayout(new GridBagLayout());

        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        setTitle("Export");
        promptTextArea.setColumns(40);
        promptTextArea.setEditable(false);
        promptTextArea.setLineWrap(true);
        promptTextArea.setRows(6);
        // Made read-only and transparent below so the prompt reads as a label; weighty 1.0 gives
        // it any extra height, and SOUTHWEST keeps it against the fields beneath.
        promptTextArea.setText("Select where you would like the status of URLs in this project stored as a tab delimited text file.\n\nSet the base URL if you only want to export URLs that start with the given base. Data for all URLs will be saved if the base URL is not set.");
        promptTextArea.setWrapStyleWord(true);
        promptTextArea.setOpaque(false);
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        // Each REMAINDER ends a row, giving rows for the prompt, the file label with field and
        // Browse, the URL label with field, the separator, and the buttons.
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.SOUTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(12, 12, 0, 12);
        getContentPane().add(promptTextArea, gridBagConstraints);
        fileLabel.setText("Where");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(12, 12, 0, 0);
        getContentPane().add(fileLabel, gridBagConstraints);
        fileNameTextField.setColumns(24);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(12, 6, 0, 0);
        getContentPane().add(fileNameTextField, gridBagConstraints);
        browseButton.setText("Browse");
        browseButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                browseButtonActionPerformed(evt);
            }
        });

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(12, 6, 0, 12);
        getContentPane().add(browseButton, gridBagConstraints);
        urlLabel.setLabelFor(urlTextField);
        urlLabel.setText("Base URL");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new Insets(12, 12, 0, 0);
        getContentPane().add(urlLabel, gridBagConstraints);
        urlTextField.setColumns(32);
        urlTextField.setToolTipText("Set base of URLs that you want to export, or leave blank to export all URLs");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(12, 6, 0, 12);
        getContentPane().add(urlTextField, gridBagConstraints);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(12, 12, 0, 12);
        getContentPane().add(jSeparator1, gridBagConstraints);
        // One row of equal-width buttons 5 pixels apart.
        commandPanel.setLayout(new GridLayout(1, 0, 5, 0));
        saveButton.setText("Save");
        saveButton.setToolTipText("Save  data");
        saveButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                saveButtonActionPerformed(evt);
            }
        });

        commandPanel.add(saveButton);
        cancelButton.setText("Cancel");
        cancelButton.setToolTipText("Do not save");
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });

        commandPanel.add(cancelButton);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.insets = new Insets(12, 12, 12, 12);
        getContentPane().add(commandPanel, gridBagConstraints);
        pack();
    }

    private void cancelButtonActionPerformed(ActionEvent evt) {
        // A null file is how callers of getFile can tell the user cancelled; the dialog is hidden,
        // not disposed, so it can be shown again.
        file = null;
        // close this dialog
        setVisible(false);
    }

    private void saveButtonActionPerformed(ActionEvent evt) {
        // Set before any check, so getFile returns this path even when nothing gets written.
        file = new File(getFileName());
        // Stays false unless the user declines the overwrite confirmation, in which case the
        // dialog remains open for a new name.
        boolean visible = false;
        LOG.debug("Save to " + (file != null ? file.getAbsolutePath() : "null"));
        // Without a WebLight nothing is written and the dialog still closes.
        if (webLight != null && file != null) {
            // A name chosen through Browse and left unedited skips the second prompt; otherwise
            // FileChooser.confirmOutput decides.
            if (!confirmed && !FileChooser.confirmOutput(this, file)) {
                // did not confirm output
                visible = true;
            } else {
                // confirmed output, do it
                BufferedWriter writer = null;
                try {
                    // FileWriter truncates an existing file and uses the platform default charset.
                    writer = new BufferedWriter(new FileWriter(file));
                    // Surrounding spaces are trimmed from the base URL before it is passed on.
                    webLight.writeURLsStatusAsText(writer, getBaseURL().trim());
                } catch (IOException ioe) {
                    // A write failure is passed to the WebLight, and the dialog still closes.
                    webLight.handleException(ioe);
                } finally {
                    // The writer is null only when opening the file failed; a close failure is
                    // only logged.
                    if (writer != null) {
                        try {
                            writer.close();
                        } catch (IOException ex) {
                            LOG.warn("Cannot close URL status file", ex);
                        }
                    }
                }
            }
        }
        // close this dialog
        if (!visible) {
            setVisible(false);
        }
    }

    /**
     * True only after Browse returned a file and the name has not been edited since.
     */
    private boolean confirmed = false;

    private void browseButtonActionPerformed(ActionEvent evt) {
        File f = FileChooser.selectOutputFile(this,
            new File(getFileName()), "Save Data As - WebLight");
        if (f != null) {
            // setFileName fires the document listener, which clears confirmed, so the flag must be
            // set after this call.
            setFileName(f.toString());
            confirmed = true;
        }
    }

    /**
     * Closing through the window frame disposes without touching file, so a value from an earlier
     * Save survives unless this is called.
     */
    public void reset() {
        file = null;
    }

    private File file = null;

    private javax.swing.JButton browseButton;
    private javax.swing.JButton cancelButton;
    private javax.swing.JPanel commandPanel;
    private javax.swing.JTextField fileNameTextField;
    private javax.swing.JSeparator jSeparator1;
    private javax.swing.JButton saveButton;
    private javax.swing.JTextField urlTextField;

    /**
     * Get the value of file
     *
     * @return the value of file
     */
    public File getFile() {
        // Null before Save is pressed, after Cancel and after reset.
        return file;
    }

    public static void main(String[] args) {
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                // Stand-alone preview run on the event thread; with no WebLight set, Save writes
                // nothing.
                new SaveAsTextDialog(new JFrame(), true).setVisible(true);
            }
        });
    }

    /**
     * Receives the status text and any write errors; while it is null, Save only closes the
     * dialog.
     */
    private WebLight webLight;

    /**
     * Get the value of webLight
     *
     * @return the value of webLight
     */
    public WebLight getWebLight() {
        return webLight;
    }

    /**
     * Set the value of webLight
     *
     * @param webLight new value of webLight
     */
    public void setWebLight(WebLight webLight) {
        this.webLight = webLight;
    }

}
