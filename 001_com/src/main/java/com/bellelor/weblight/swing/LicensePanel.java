/*
 * Builds a license panel that shows how long a trial has left, the current license text, and
 * either an upgrade section or a buy section, plus a modal dialog for installing a license from a
 * file or by download. setWebLight has to be called with a WebLight before the panel reflects real
 * state: it refreshes the expiry label, reads any upgrade license to decide which section is
 * visible, and hooks the WebLight's buy action onto the visible buy button. The install buttons
 * open the dialog, and importing a file or downloading one hands the resulting properties to
 * Metadata to accept and save. On success the panel switches to showing the installed license
 * text. The fields licensedTo, serialNumber and installedLicense carry state between these steps:
 * the first two prefill the download form, and the last supplies the status shown when an install
 * fails.
 */
package com.bellelor.weblight.swing;

import com.bellelor.swing.MessagePane;
import com.bellelor.swing.ViewInBrowserAction;
import com.bellelor.swing.action.BaseAction;
import com.bellelor.swing.action.CloseWindowAction;
import com.bellelor.weblight.LicenseText;
import com.nortedor.nortedor.Metadata;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.UIManager;

public class LicensePanel extends JPanel {

    private static final Logger logger = Logger.getLogger(LicensePanel.class.getName());

    /** Creates new form LicensePanel */
    public LicensePanel() {
        // All child components and the install dialog are created here, so they exist before
        // setWebLight shows, hides or relabels any of them.
        initComponents();

    }

    private Action closeWindowAction = new CloseWindowAction("Close");

    /**
     * initComponents replaces this with an action bound to installDialog, and that replacement is
     * the one the dialog's Close button uses.
     */
    private CloseWindowAction closeInstallDialogAction = new CloseWindowAction("Close");

    private javax.swing.JButton buyNewButton;

    private javax.swing.JLabel buyNewLabel;

    private javax.swing.JPanel buyPanel;

    private javax.swing.JButton buyTrialPayButton;

    private javax.swing.JButton buyUpgradeButton;

    private javax.swing.JLabel buyUpgradeLabel;

    private javax.swing.JButton closeButton;

    private javax.swing.JLabel dowloadSerialLabel;

    private javax.swing.JButton downloadLicenseButton;

    private javax.swing.JPanel downloadPanel;

    private javax.swing.JLabel downloadPromptLabel;

    private javax.swing.JTextField downloadSerialNumber;

    private javax.swing.JTextField emailAddress;

    private javax.swing.JLabel emailAddressLabel;

    private javax.swing.JLabel expiresLabel;

    private javax.swing.JButton importFileButton;

    private javax.swing.JLabel importFileLabel;

    private javax.swing.JPanel importPanel;

    /**
     * The dialog is modal, so each handler that calls setVisible(true) on it blocks until the
     * dialog is hidden or closed.
     */
    private javax.swing.JDialog installDialog;

    private javax.swing.JButton installNewButton;

    private javax.swing.JLabel installNewLabel;

    private javax.swing.JButton installUpgradeButton;

    private javax.swing.JLabel installUpgradeLabel;

    private javax.swing.JLabel jLabel1;

    private javax.swing.JLabel jLabel4;

    private javax.swing.JTextArea licenseTextArea;

    private javax.swing.JLabel promptLabel;

    private javax.swing.JPanel upgradePanel;

    /**
     * Null until setWebLight is called; updateExpiresLabel and downloadLicense both dereference
     * it, so they need a non-null value set first.
     */
    private WebLight webLight;

    /**
     * Set together with serialNumber from the upgrade license in setWebLight's trial branch, and
     * copied into the download form by installUpgradeButtonActionPerformed.
     */
    private String licensedTo;

    private String serialNumber;

    /**
     * Holds the last properties passed to installLicense, whether or not they were accepted, so
     * getLicenseError can report their status after a failed install.
     */
    private Properties installedLicense;

    /**
     * Builds every component, the install dialog and the four layouts, and wires each button to
     * its handler. The expiresLabel and promptLabel texts set here are overwritten once
     * setWebLight receives a non-null WebLight.
     */
    private void initComponents() {
        installDialog = new javax.swing.JDialog();
        importPanel = new javax.swing.JPanel();
        importFileButton = new javax.swing.JButton();
        importFileLabel = new javax.swing.JLabel();
        jLabel4 = new javax.swing.JLabel();
        downloadPanel = new javax.swing.JPanel();
        dowloadSerialLabel = new javax.swing.JLabel();
        downloadPromptLabel = new javax.swing.JLabel();
        downloadLicenseButton = new javax.swing.JButton();
        downloadSerialNumber = new javax.swing.JTextField();
        emailAddress = new javax.swing.JTextField();
        emailAddressLabel = new javax.swing.JLabel();
        closeButton = new javax.swing.JButton();
        expiresLabel = new javax.swing.JLabel();
        upgradePanel = new javax.swing.JPanel();
        buyUpgradeButton = new javax.swing.JButton();
        buyUpgradeLabel = new javax.swing.JLabel();
        installUpgradeButton = new javax.swing.JButton();
        installUpgradeLabel = new javax.swing.JLabel();
        buyPanel = new javax.swing.JPanel();
        buyNewButton = new javax.swing.JButton();
        buyNewLabel = new javax.swing.JLabel();
        installNewButton = new javax.swing.JButton();
        buyTrialPayButton = new javax.swing.JButton();
        installNewLabel = new javax.swing.JLabel();
        jLabel1 = new javax.swing.JLabel();
        promptLabel = new javax.swing.JLabel();
        licenseTextArea = new javax.swing.JTextArea();

        // Closing the dialog from its window frame disposes it; a later setVisible(true) displays
        // it again with the same components.
        installDialog.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        installDialog.setTitle("Install WebLight License");
        installDialog.setModal(true);
        installDialog.setName("installDialog");
        // Binding the close action to installDialog makes the Close button close only this dialog
        // and not the window that holds the panel.
        closeInstallDialogAction = CloseWindowAction.createCloseWindowAction(installDialog, "Close");
        importPanel.setBorder(javax.swing.BorderFactory.createTitledBorder("Install License File"));
        importPanel.setName("importPanel");
        importFileButton.setText("Install License...");
        importFileButton.setName("importFileButton");
        importFileButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                importFileButtonActionPerformed(evt);
            }
        });

        importFileLabel.setText("If you have downloaded a license file, or saved one that was emailed to you");
        importFileLabel.setName("importFileLabel");
        org.jdesktop.layout.GroupLayout importPanelLayout = new org.jdesktop.layout.GroupLayout(importPanel);
        importPanel.setLayout(importPanelLayout);
        // The trailing container gap can grow to Short.MAX_VALUE, so extra width collects to the
        // right of the label and button instead of stretching them.
        importPanelLayout.setHorizontalGroup(
            importPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(importPanelLayout.createSequentialGroup()
                .addContainerGap()
                .add(importPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(importFileLabel)
                    .add(importFileButton))
                .addContainerGap(31, Short.MAX_VALUE))
        );
        importPanelLayout.setVerticalGroup(
            importPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(importPanelLayout.createSequentialGroup()
                .add(11, 11, 11)
                .add(importFileLabel)
                .add(18, 18, 18)
                .add(importFileButton)
                .addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        jLabel4.setText("You can either install a WebLight license, or download one.");
        jLabel4.setName("jLabel4");
        downloadPanel.setBorder(javax.swing.BorderFactory.createTitledBorder("Download License"));
        downloadPanel.setName("downloadPanel");
        dowloadSerialLabel.setLabelFor(downloadSerialNumber);
        dowloadSerialLabel.setText("Serial Number");
        dowloadSerialLabel.setName("dowloadSerialLabel");
        downloadPromptLabel.setText("If you know your serial number and email address used to purchase a license");
        downloadPromptLabel.setName("downloadPromptLabel");
        downloadLicenseButton.setText("Download License");
        downloadLicenseButton.setName("downloadLicenseButton");
        downloadLicenseButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                downloadLicenseButtonActionPerformed(evt);
            }
        });

        // The column counts (12 and 32) set the fields' preferred widths, and the layout adds them
        // at PREFERRED_SIZE, so they keep those widths when the dialog is resized.
        downloadSerialNumber.setColumns(12);
        downloadSerialNumber.setToolTipText("Enter WebLight serial number");
        downloadSerialNumber.setName("downloadSerialNumber");
        emailAddress.setColumns(32);
        emailAddress.setToolTipText("Enter email address used to purchase or upgrade WebLight");
        emailAddress.setName("emailAddress");
        emailAddressLabel.setLabelFor(emailAddress);
        emailAddressLabel.setText("Email Address");
        emailAddressLabel.setName("emailAddressLabel");
        org.jdesktop.layout.GroupLayout downloadPanelLayout = new org.jdesktop.layout.GroupLayout(downloadPanel);
        downloadPanel.setLayout(downloadPanelLayout);
        downloadPanelLayout.setHorizontalGroup(
            downloadPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(downloadPanelLayout.createSequentialGroup()
                .addContainerGap()
                .add(downloadPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(downloadPanelLayout.createSequentialGroup()
                        .add(5, 5, 5)
                        .add(downloadPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                            .add(emailAddressLabel)
                            .add(emailAddress, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                            .add(dowloadSerialLabel)
                            .add(downloadSerialNumber, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                            .add(downloadLicenseButton)))
                    .add(downloadPromptLabel))
                .addContainerGap())
        );
        downloadPanelLayout.setVerticalGroup(
            downloadPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(downloadPanelLayout.createSequentialGroup()
                .addContainerGap()
                .add(downloadPromptLabel)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(emailAddressLabel)
                .add(2, 2, 2)
                .add(emailAddress, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .add(7, 7, 7)
                .add(dowloadSerialLabel)
                .add(6, 6, 6)
                .add(downloadSerialNumber, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                .add(downloadLicenseButton)
                .addContainerGap(17, Short.MAX_VALUE))
        );
        // setAction copies the action's name onto the button; the setText call after it then fixes
        // the visible label independently of that name.
        closeButton.setAction(closeInstallDialogAction);
        closeButton.setText("Close");
        closeButton.setName("closeButton");
        org.jdesktop.layout.GroupLayout installDialogLayout = new org.jdesktop.layout.GroupLayout(installDialog.getContentPane());
        installDialog.getContentPane().setLayout(installDialogLayout);
        installDialogLayout.setHorizontalGroup(
            installDialogLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(installDialogLayout.createSequentialGroup()
                .addContainerGap()
                .add(installDialogLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(downloadPanel, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(jLabel4)
                    .add(importPanel, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(org.jdesktop.layout.GroupLayout.TRAILING, closeButton))
                .addContainerGap())
        );
        installDialogLayout.setVerticalGroup(
            installDialogLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(installDialogLayout.createSequentialGroup()
                .addContainerGap()
                .add(jLabel4)
                .add(18, 18, 18)
                .add(importPanel, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .add(18, 18, 18)
                .add(downloadPanel, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .add(18, 18, 18)
                .add(closeButton)
                .addContainerGap(23, Short.MAX_VALUE))
        );
        // Packing once here sizes the dialog from the layouts' preferred sizes before its first
        // display.
        installDialog.pack();
        expiresLabel.setText("Your trial period ends in 30 days. ");
        expiresLabel.setName("expiresLabel");
        upgradePanel.setName("upgradePanel");
        buyUpgradeButton.setText("Buy Upgrade");
        buyUpgradeButton.setName("buyUpgradeButton");
        buyUpgradeLabel.setLabelFor(buyUpgradeButton);
        buyUpgradeLabel.setText("Buy your upgrade for $8.00 at vendor.example.");
        buyUpgradeLabel.setName("buyUpgradeLabel");
        installUpgradeButton.setText("Install License");
        installUpgradeButton.setName("installUpgradeButton");
        installUpgradeButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                installUpgradeButtonActionPerformed(evt);
            }
        });

        installUpgradeLabel.setText("After you've paid for your upgrade, install your new license.");
        installUpgradeLabel.setName("installUpgradeLabel");
        org.jdesktop.layout.GroupLayout upgradePanelLayout = new org.jdesktop.layout.GroupLayout(upgradePanel);
        upgradePanel.setLayout(upgradePanelLayout);
        upgradePanelLayout.setHorizontalGroup(
            upgradePanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(upgradePanelLayout.createSequentialGroup()
                .add(upgradePanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(upgradePanelLayout.createSequentialGroup()
                        .add(buyUpgradeButton)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(buyUpgradeLabel))
                    .add(upgradePanelLayout.createSequentialGroup()
                        .add(installUpgradeButton)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(installUpgradeLabel)))
                .addContainerGap(37, Short.MAX_VALUE))
        );
        // Linking the sizes gives both upgrade buttons the width of the wider one, so the labels
        // beside them start at the same x position.
        upgradePanelLayout.linkSize(new java.awt.Component[] {buyUpgradeButton, installUpgradeButton}, org.jdesktop.layout.GroupLayout.HORIZONTAL);

        upgradePanelLayout.setVerticalGroup(
            upgradePanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(org.jdesktop.layout.GroupLayout.TRAILING, upgradePanelLayout.createSequentialGroup()
                .addContainerGap(20, Short.MAX_VALUE)
                .add(upgradePanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(buyUpgradeButton)
                    .add(buyUpgradeLabel))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(upgradePanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(installUpgradeButton)
                    .add(installUpgradeLabel)))
        );
        buyPanel.setName("buyPanel");
        buyNewButton.setText("Buy License");
        buyNewButton.setName("buyNewButton");
        buyNewLabel.setLabelFor(buyNewButton);
        buyNewLabel.setText("Buy licenses for $33.00 each from vendor.example");
        buyNewLabel.setName("buyNewLabel");
        installNewButton.setText("Install License");
        installNewButton.setName("installNewButton");
        installNewButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                installNewButtonActionPerformed(evt);
            }
        });

        // The action supplies the tooltip and the name "Free Offers". Because setText comes after
        // setAction, the button reads "Get it Free" while keeping the action's tooltip.
        buyTrialPayButton.setAction(getTrialPayBuyAction());
        buyTrialPayButton.setText("Get it Free");
        buyTrialPayButton.setName("buyTrialPayButton");
        installNewLabel.setLabelFor(installNewButton);
        installNewLabel.setText("After you've paid for your license, download and install it.");
        installNewLabel.setName("installNewLabel");
        jLabel1.setText("Get WebLight free with great deals on popular brands. ");
        jLabel1.setName("jLabel1");
        org.jdesktop.layout.GroupLayout buyPanelLayout = new org.jdesktop.layout.GroupLayout(buyPanel);
        buyPanel.setLayout(buyPanelLayout);
        buyPanelLayout.setHorizontalGroup(
            buyPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(buyPanelLayout.createSequentialGroup()
                .add(buyNewButton)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(buyNewLabel))
            .add(buyPanelLayout.createSequentialGroup()
                .add(buyTrialPayButton)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(jLabel1))
            .add(buyPanelLayout.createSequentialGroup()
                .add(installNewButton)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                .add(installNewLabel))
        );
        // The three buy-section buttons share one width so their labels line up in a column.
        buyPanelLayout.linkSize(new java.awt.Component[] {buyNewButton, buyTrialPayButton, installNewButton}, org.jdesktop.layout.GroupLayout.HORIZONTAL);

        buyPanelLayout.setVerticalGroup(
            buyPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(buyPanelLayout.createSequentialGroup()
                .addContainerGap()
                .add(buyPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(buyNewButton)
                    .add(buyNewLabel))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(buyPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(buyTrialPayButton)
                    .add(jLabel1))
                .add(18, 18, Short.MAX_VALUE)
                .add(buyPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(installNewButton)
                    .add(installNewLabel)))
        );
        promptLabel.setText("You can upgrade your license securely and easily");
        promptLabel.setName("promptLabel");
        // Taking the panel's background and the UI's inactive text colour makes the read-only text
        // area read as static text and not as an input field.
        licenseTextArea.setBackground(getBackground());
        licenseTextArea.setColumns(32);
        licenseTextArea.setEditable(false);
        licenseTextArea.setForeground(UIManager.getDefaults().getColor("TextPane.inactiveForeground"));
        licenseTextArea.setRows(5);
        licenseTextArea.setName("licenseTextArea");
        // Stacks the expiry label, prompt, license text (indented 24 and 531 wide), upgrade panel
        // and buy panel from top to bottom; only the buy panel may grow vertically to take
        // leftover height.
        org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(upgradePanel, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                    .add(expiresLabel)
                    .add(promptLabel)
                    .add(layout.createSequentialGroup()
                        .add(24, 24, 24)
                        .add(licenseTextArea, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 531, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                    .add(buyPanel, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .addContainerGap(65, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(expiresLabel)
                .add(18, 18, 18)
                .add(promptLabel)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(licenseTextArea, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(upgradePanel, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                .add(buyPanel, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }

    /**
     * Prefills the form with the licensee and serial read from the upgrade license in setWebLight,
     * so an upgrading user only has to confirm them; either value may be null if setWebLight never
     * took the trial branch.
     */
    private void installUpgradeButtonActionPerformed(java.awt.event.ActionEvent evt) {
        emailAddress.setText(licensedTo);
        downloadSerialNumber.setText(serialNumber);
        installDialog.setLocationRelativeTo(this);
        installDialog.setVisible(true);
    }

    /**
     * chooseLicenseFile returns true only when a license was installed. The panel then reads the
     * now-current properties back from Metadata to display them. The dialog stays open on false so
     * the user can retry or try a download.
     */
    private void importFileButtonActionPerformed(java.awt.event.ActionEvent evt) {
        boolean installed = LicenseOptionPane.chooseLicenseFile(installDialog);
        if (installed) {
            installedLicense(Metadata.getLicenseProperties());
            installDialog.setVisible(false);
        }
    }

    /**
     * There are three outcomes. If downloadLicense returns false, the error dialog shows the
     * rejected license's status. If it returns true, the install dialog closes. If an IOException
     * occurs, it is logged and reported with its details. In both failure cases the install dialog
     * stays open.
     */
    private void downloadLicenseButtonActionPerformed(java.awt.event.ActionEvent evt) {
        try {
            if (!downloadLicense(emailAddress.getText(), downloadSerialNumber.getText())) {
                showLicenseErrorDialog();
            } else {
                installDialog.setVisible(false);
            }
        } catch (java.io.IOException ex) {
            logger.log(Level.SEVERE, "License could not be downloaded", ex);
            showDownloadLicenseDialog(ex);
        }

    }

    /**
     * Clears both fields so a new purchase does not reuse the licensee or serial loaded for an
     * upgrade.
     */
    private void installNewButtonActionPerformed(java.awt.event.ActionEvent evt) {
        emailAddress.setText("");
        downloadSerialNumber.setText("");
        installDialog.setLocationRelativeTo(this);
        installDialog.setVisible(true);
    }

    public WebLight getWebLight() {
        return webLight;
    }

    /**
     * Chooses the trial message from WebLight's license limit and expiry date. Only a zero limit
     * with a non-null expiry shows a day count; a zero limit without a date hides the label, and
     * any non-zero limit shows the ended message.
     */
    private void updateExpiresLabel() {
        if (webLight.getLicenseLimit() == 0) {
            Date expires = webLight.getLicenseExpires();
            if (expires != null) {
                // Integer division truncates toward zero. Expiry 36 hours ahead gives 129600000 /
                // 86400000 = 1, which reads "ends in 1 day". Expiry 12 hours ahead gives 0, which
                // reads "ends today". Expiry 12 hours in the past also gives 0, so it still reads
                // "today"; the days value only goes negative once the expiry is more than a full
                // day past.
                long days =
                        (expires.getTime() - System.currentTimeMillis()) /
                                86400000L; // milliseconds per day

                String expiresText;
                if (days < 0) {
                    expiresText = "Your WebLight 5.0 trial period has ended.";
                } else if (days < 1) {
                    expiresText = "Your WebLight 5.0 trial period ends today.";
                } else {
                    // Only a count of exactly 1 uses the singular, so 2 reads "ends in 2 days".
                    String units = (days == 1) ? "day" : "days";
                    expiresText = String.format(
                            "Your WebLight 5.0 trial period ends in %d %s.", days, units);
                }
                expiresLabel.setText(expiresText);

                expiresLabel.setVisible(true);
            } else {
                // With no expiry date there is nothing to count down, so the label is hidden
                // rather than left showing its text from initComponents.
                expiresLabel.setVisible(false);
            }
        } else {
            // Any non-zero license limit takes this branch, whatever the expiry date is.
            expiresLabel.setText("Your WebLight 5.0 trial period has ended.");

            expiresLabel.setVisible(true);
        }

    }

    /**
     * Returns an action that opens the offer page in a browser. The same name and descriptions are
     * put on the action whichever way it was built, so the button still gets its tooltip.
     */
    private Action getTrialPayBuyAction() {
        Action action;
        try {
            action =
                    new ViewInBrowserAction(
                            new URL(
                                    "http://www.trialpay.com/stores/vendor/wl5buy?tid=TRIALPAY_TID"));
        } catch (MalformedURLException ex) {
            logger.log(Level.SEVERE, "TrialPayBuy url error", ex);
            // If the URL cannot be parsed, a plain BaseAction is used instead, so the button keeps
            // its labels without opening a page.
            action = new BaseAction();
        }
        action.putValue(Action.NAME, "Free Offers");
        action.putValue(Action.SHORT_DESCRIPTION, "Get WebLight for Free");
        action.putValue(
                Action.LONG_DESCRIPTION,
                "Try or buy one offer from your preferred brands and get your WebLight\u2014free.");
        return action;
    }

    /**
     * Stores the WebLight and, when it is non-null, updates the expiry label and picks the upgrade
     * or buy section. A null argument only clears the field and leaves the display as it was. The
     * same BuyAction is attached to whichever buy button ends up visible.
     */
    public void setWebLight(WebLight webLight) {
        this.webLight = webLight;
        if (webLight != null) {
            updateExpiresLabel();
            BuyAction action = webLight.getBuyAction();

            // In trial mode an existing upgrade license decides the layout. The upgrade section
            // appears only when both licensed-to and serial-no are present and Metadata reports
            // the license's version as not compatible; every other trial case shows the buy
            // section.
            if (webLight.isTrial()) {
                try {
                    Properties userLicense = webLight.getLicenseUpgradeProperties();

                    licensedTo = userLicense.getProperty("licensed-to");
                    serialNumber = userLicense.getProperty("serial-no");

                    String version = userLicense.getProperty("version");

                    if (licensedTo != null && serialNumber != null &&
                            !Metadata.isLicenseVersionCompatible(version))
                    {
                        // Removing the listener before adding it keeps repeated setWebLight calls
                        // from registering the same action twice, which would fire it once per
                        // registration. Removing a listener that was never added has no effect.
                        buyUpgradeButton.removeActionListener(action);
                        buyUpgradeButton.addActionListener(action);

                        // Shows the text of the user's existing license, so the upgrade section
                        // sits under the license it would replace.
                        licenseTextArea.setText(LicenseText.getLicenseText(userLicense));
                        promptLabel.setText("You can upgrade your license securely and easily.");
                        licenseTextArea.setVisible(true);

                        upgradePanel.setVisible(true);
                        buyPanel.setVisible(false);
                    } else {
                        // The no-argument form is used because no upgradable license was found.
                        // Its text then sits above the buy section.
                        licenseTextArea.setText(LicenseText.getLicenseText());
                        upgradePanel.setVisible(false);
                        promptLabel.setText("You can buy licenses securely and easily.");
                        buyPanel.setVisible(true);

                        buyNewButton.removeActionListener(action);
                        buyNewButton.addActionListener(action);
                    }
                } catch (java.io.IOException ex) {
                    logger.log(Level.SEVERE, "License file cannot be read", ex);
                    upgradePanel.setVisible(false);
                    buyPanel.setVisible(true);
                }
            } else {
                // Outside trial mode there is no upgrade path, so the buy section is always shown,
                // under a plain "WebLight License" heading.
                licenseTextArea.setText(LicenseText.getLicenseText());
                upgradePanel.setVisible(false);
                promptLabel.setText("WebLight License");
                buyPanel.setVisible(true);

                buyNewButton.removeActionListener(action);
                buyNewButton.addActionListener(action);
            }
        }
    }

    /**
     * Marks the install as done and shows the new license's text. The upgrade and buy panels keep
     * their current visibility.
     */
    private void installedLicense(Properties license) {
        expiresLabel.setText("Your WebLight 5.0 license has been installed.");
        promptLabel.setVisible(false);
        licenseTextArea.setVisible(true);
        licenseTextArea.setText(LicenseText.getLicenseText(license));
    }

    /**
     * Returns true only when Metadata accepts the properties and they are also saved.
     */
    private boolean installLicense(Properties licenseProperties) {
        // This is stored before validation so getLicenseError can read the status of a license
        // that Metadata rejects.
        installedLicense = licenseProperties;

        boolean accepted = Metadata.setLicenseProperties(licenseProperties);

        if (accepted) {
            try {
                // A save failure makes the result false even though setLicenseProperties has
                // already accepted the properties.
                Metadata.saveLicenseProperties(licenseProperties);
            } catch (java.io.IOException ex) {
                logger.log(Level.SEVERE, "License file cannot be saved", ex);
                accepted = false;
            }
        }

        return accepted;
    }

    /**
     * License error status.
     *
     * @return The status from the attempted installed license, or a default message.
     */
    private String getLicenseError() {
        String licenseError;

        if (installedLicense != null) {
            // Falls back to "Unknown error" when the rejected license has no status property; if
            // no license was attempted at all, the "No license was installed" message is used.
            licenseError =
                    installedLicense.getProperty("status",
                            "Unknown error");
        } else {
            licenseError = "No license was installed";
        }

        return licenseError;
    }

    /**
     * Fetches a license for the given email and serial through WebLight's connection, parses it
     * and passes it to installLicense. It returns that result, and on success it updates the
     * panel. An IOException from connecting, reading or parsing propagates to the caller after
     * cleanup.
     */
    private boolean downloadLicense(String emailAddress, String serialNumber 
    )
        throws IOException 
    {
        boolean returns = false; // The installed-or-not status

        URLConnection conn = null;
        InputStream in = null;

        try {
            // getInputStream performs the request and throws an IOException if the response cannot
            // be read, which skips installation entirely.
            conn = webLight.openLicenseUrlConnection(emailAddress, serialNumber );
            in = conn.getInputStream();

            Properties lp = new Properties();
            // Properties.load parses key=value lines from the response using ISO 8859-1, so the
            // body must be in that properties format.
            lp.load(in);

            returns = installLicense(lp);

            // A rejection is only logged here; the caller shows the dialog, using getLicenseError
            // to read the same status from installedLicense.
            if (!returns) {
                logger.warning("License not accepted - " +
                        lp.getProperty(Metadata.LICENSE_PROPERTY_STATUS));
            } else {
                installedLicense(lp);
            }
        } finally {
            // Cleanup runs on success and on exceptions. A failure to close is logged at FINE
            // only, so it does not replace the result or the original exception.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ex) {
                    logger.log(Level.FINE, "Cannot close response stream", ex);
                }
            }

            // Only HTTP connections can be disconnected. The instanceof test is also false when
            // conn is still null because opening the connection failed.
            if (conn instanceof HttpURLConnection) {
                ((HttpURLConnection) conn).disconnect();
            }

        }

        return returns;
    }

    /**
     * Accessor for the {@link #closeWindowAction} property.
     * @return Value of property closeWindowAction.
     */
    public Action getCloseWindowAction() {
        return closeWindowAction;
    }

    /**
     * Setter for property closeWindowAction.
     * @param closeWindowAction New value of property closeWindowAction.
     */
    public void setCloseWindowAction(Action closeWindowAction) {
        this.closeWindowAction = closeWindowAction;
    }

    private void showLicenseErrorDialog() {
        // The first info line is the rejected license's status, so the user sees why the download
        // was refused.
        String message = "There is a problem with the license file.";
        String[] info =
                {
                        getLicenseError(),
                        "If you continue to have problems installing your license email support@vendor.example",
                        "Sorry for the inconvenience."
                };
        JComponent messagePane = MessagePane.createMessagePane(message, info);
        String[] options =
                {
                        "Close"
                };
        // A null parent centres the dialog on the screen. The single custom option gives one Close
        // button, and the returned choice is not needed.
        JOptionPane.showOptionDialog(null,
                messagePane,
                "License Download Failed",
                JOptionPane.DEFAULT_OPTION,
                JOptionPane.ERROR_MESSAGE,
                null,
                options,
                options[0]);
    }

    private void showDownloadLicenseDialog(Exception ex) {
        String message = "Your license could not be downloaded at this time.";
        String[] info =
                {
                        "You may want to install a license file that you have downloaded or recieved by email.",
                        "Sorry for the inconvenience."
                };
        // The exception pane adds the IOException's details below the message, since here the
        // failure came from the connection or the read and not from the license content.
        JComponent messagePane =
                MessagePane.createExceptionMessagePane(message, info, ex);
        String[] options =
                {
                        "Close"
                };
        JOptionPane.showOptionDialog(null,
                messagePane,
                "License Download Failed",
                JOptionPane.DEFAULT_OPTION,
                JOptionPane.ERROR_MESSAGE,
                null,
                options,
                options[0]);
    }
}
