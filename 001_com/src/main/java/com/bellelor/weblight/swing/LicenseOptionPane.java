/*
 * Static dialogs that obtain a license, either by downloading it with an e-mail address and serial
 * number or by reading a chosen local file, and then hand the resulting properties to Metadata.
 * Both paths parse the data as java.util.Properties, install it with setLicenseProperties and save
 * it only when that call returns true. A rejected license shows a notice built from the status
 * property. The download dialog loops so the user can correct input or retry after a failure, and
 * both public methods return a flag telling the caller whether the license properties changed.
 */
package com.bellelor.weblight.swing;

import com.bellelor.log.Factory;
import com.bellelor.swing.ExtensionFileFilter;
import com.bellelor.swing.LayoutGuide;
import com.bellelor.swing.MessagePane;
import com.bellelor.swing.filechooser.FileChooser;
import com.nortedor.nortedor.Metadata;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Properties;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;

import org.apache.commons.logging.Log;

/**
 * JOptionPanes for downloading or choosing a license.
 *
 */
public class LicenseOptionPane {
    private static Log LOG = Factory.getJCLog( LicenseOptionPane.class );

    /**
     * Shows "Download License" dialog.
     *
     * @return true if license parameters changed, false if no change or cancel action.
     * User's settings are saved if they were changed by a successful download.
     */
    public static boolean downloadLicense( Component parent ) {
        // Set only after an accepted license has been saved, so every cancel or failure path
        // returns false.
        boolean paramsChanged = false;
        // Built once outside the loop so the entered text survives each retry.
        JPanel serialNoPanel = new JPanel( new GridBagLayout(), true );
        GridBagConstraints lgbc = new GridBagConstraints();
        // Label constraints end without a row break, while the field constraints use REMAINDER, so
        // each label and field pair forms one row.
        LayoutGuide.setInsets( lgbc.insets, false, false );
        lgbc.fill = GridBagConstraints.NONE;
        lgbc.anchor = GridBagConstraints.WEST;

        GridBagConstraints vgbc = new GridBagConstraints();
        LayoutGuide.setInsets( vgbc.insets, false, true );
        vgbc.gridwidth = GridBagConstraints.REMAINDER;
        vgbc.fill = GridBagConstraints.NONE;
        vgbc.anchor = GridBagConstraints.WEST;

        serialNoPanel.add( new JLabel( "Email Address" ), lgbc );
        JTextField emailInput = new JTextField( 32 );
        serialNoPanel.add( emailInput, vgbc );
        serialNoPanel.add( new JLabel( "Serial Number" ), lgbc );
        JTextField serialNoInput = new JTextField( 12 );
        serialNoPanel.add( serialNoInput, vgbc );

        boolean isDone = false;
        // Each pass shows the form; the flag is set by Cancel, by a saved license, or by the
        // answer to a follow-up dialog.
        while ( !isDone ) {
            String retry;
            Object[] options = { "OK", "Cancel" };
            // Shows the form panel as the message with custom OK and Cancel buttons; the result is
            // the index of the chosen button.
            int opt = JOptionPane.showOptionDialog(
                    parent,                      // parentComponent,
                    serialNoPanel,               // message,
                    "Download License",          // title,
                    JOptionPane.YES_NO_OPTION,   // optionType,
                    JOptionPane.QUESTION_MESSAGE,// messageType,
                    null,                        // icon,
                    options,                     // options,
                    options[ 0 ] );              // initialValue
            // Index 0 is OK; Cancel gives 1 and closing the window gives -1, and both are handled
            // by the else branch.
            if ( opt == 0 ) {
                String email = emailInput.getText();
                if ( email != null ) email = email.trim();
                String serialNo = serialNoInput.getText();
                if ( serialNo != null ) serialNo = serialNo.trim();
                // Only lengths are checked after trimming: "a@b" passes with three characters,
                // "ab" fails, and a blank serial number fails.
                if ( email == null || email.length() < 3 || serialNo == null || serialNo.length() < 1 ) {
                    retry = "E-Mail Address and Serial Number must be entered.";
                    String[] openFileOptions = { "Retry", "Cancel" };
                    JComponent informationTextPane = MessagePane.createMessagePane(
                            // primary text
                            retry,
                            // secondary text lines
                            new String[] {
                                "You must enter the E-Mail address used to acquire the license, and the serial number provided to download the license file.",
                                "If you need assistance go to <http://www.vendor.example/Support>"
                            } );
                    int retryOpt = JOptionPane.showOptionDialog(
                            parent,                      // parentComponent,
                            informationTextPane,         // message,
                            "Address and Serial Number Required - WebLight",   // title,
                            JOptionPane.YES_NO_OPTION,   // optionType,
                            JOptionPane.ERROR_MESSAGE,   // messageType,
                            null,                        // icon,
                            openFileOptions,             // options,
                            openFileOptions[ 0 ] );           // initialValue
                    // Retry (index 0) shows the form again; Cancel or closing the dialog ends the
                    // loop.
                    isDone = retryOpt != 0;
                }
                else {
                    try {
                        // A malformed result raises MalformedURLException, which falls into the
                        // catch below like any network error.
                        String dl = WebLight.getDownloadLicenseUrl( email, serialNo );
                        URL url = new URL( dl );
                        LOG.info( "Download License from " + url );
                        URLConnection conn = url.openConnection();
                        // Input and user interaction are enabled before connecting; getInputStream
                        // then returns the response body.
                        conn.setDoInput( true );
                        conn.setAllowUserInteraction( true );
                        conn.connect();
                        InputStream in = conn.getInputStream();
                        Properties lp = new Properties();
                        lp.load( in );
                        in.close();
                        // A server-side failure arrives as an "error" property and is turned into
                        // an exception so it takes the same retry path as a connection failure.
                        String error = lp.getProperty( "error" );
                        if ( error != null ) {
                            throw new Exception( error );
                        }
                        // Saved only after Metadata accepts the properties, so a rejected license
                        // is not saved here.
                        if ( Metadata.setLicenseProperties( lp ) ) {
                            Metadata.saveLicenseProperties( lp );
                            isDone = true;
                            paramsChanged = true;
                        }
                        else {
                            // The returned flag decides whether the loop stops; false shows the
                            // form again with the same inputs.
                            isDone = handleSetLicensePropertiesFailed( parent, lp );
                        }
                    } catch ( Exception mue ) {
                        LOG.info( "Download Failed", mue );
                        String[] licenseFileOptions = { "Retry", "Cancel" };
                        JComponent informationTextPane = MessagePane.createExceptionMessagePane(
                                // primary text
                                "A problem occurred while attempting to download your license file.",
                                // exception to list
                                mue,
                                // secondary text lines
                                new String[] {
                                "If you need assistance go to <http://www.vendor.example/Support>.",
                                "Select \"" + licenseFileOptions[ 0 ] + "\" if you would like to try again, or \""
                                + licenseFileOptions[ 1 ] + "\""
                                } );
                        int retryOpt = JOptionPane.showOptionDialog(
                                parent,                      // parentComponent,
                                informationTextPane,         // message,
                                "Download Failed - WebLight",// title,
                                JOptionPane.YES_NO_OPTION,   // optionType,
                                JOptionPane.ERROR_MESSAGE,   // messageType,
                                null,                        // icon,
                                licenseFileOptions,          // options,
                                licenseFileOptions[ 0 ] );   // initialValue
                        isDone = retryOpt != 0;
                    }
                }
            }
            else {
                isDone = true;
            }
        }

        return paramsChanged;
    }

    /**
     * Lets user select a license file on local machine.
     */
    public static boolean chooseLicenseFile( Component parent ) {
        boolean licensePropertiesChanged = false;

        // Restricts the chooser to files with the ilf extension.
        FileFilter preferencesFilter = new ExtensionFileFilter( "ilf", "License Files" );
        File file = FileChooser.selectExistingFile( parent, preferencesFilter, "Select WebLight License File" );
        // Nothing is read when no file comes back, and false is returned.
        if ( file != null ) {
            try {
                FileInputStream in = new FileInputStream( file );
                Properties lp = new Properties();
                lp.load( in );
                in.close();
                // Marked as changed before installing, and cleared again if Metadata rejects the
                // properties.
                licensePropertiesChanged = true;
                if ( Metadata.setLicenseProperties( lp ) ) {
                    Metadata.saveLicenseProperties( lp );
                }
                else {
                    licensePropertiesChanged = false;
                    // The dialog's result is ignored here; the method returns false either way.
                    handleSetLicensePropertiesFailed( parent, lp );
                }
            } catch ( Exception ex ) {
                // Open, read or save failures are reported to the user rather than thrown.
                Notifier.notifyError(
                        parent,
                        "Read License Notice - WebLight",
                        "The selected license \"" + file + "\" file could not be be read.",
                        ex );
            }
        }
        return licensePropertiesChanged;
    }

    /**
     * Display message for failed license setting.
     * @return true if the dialog returns option index 1.
     */
    protected static boolean handleSetLicensePropertiesFailed( Component parent, Properties properties ) {
        String[] options = { "OK" };
        // The secondary line is whatever the properties hold under the status key, which is null
        // if that key is absent.
        JComponent informationTextPane = MessagePane.createMessagePane(
                // primary text
                "The license was not accepted.",
                // secondary text lines
                new String[] {
            properties.getProperty( Metadata.LICENSE_PROPERTY_STATUS ),
        } );
        int opt = JOptionPane.showOptionDialog(
                parent,                        // parentComponent,
                informationTextPane,            // message,
                "License Notice - WebLight",   // title,
                JOptionPane.YES_NO_OPTION,     // optionType,
                JOptionPane.ERROR_MESSAGE,     // messageType,
                null,                          // icon,
                options,                       // options,
                options[ 0 ] );                // initialValue

        return opt == 1;
    }

    // Do not allow construction.
    private LicenseOptionPane() {
    }
}
