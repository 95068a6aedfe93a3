/*
 * Builds and runs the "Export Sitemap" dialog, and reads and writes the export settings kept in
 * the WebLight project. Choosing the action builds a dialog from the shared saveAsTextPanel and
 * commandPanel. Save marks the dialog busy and starts a TextWriterRunnable thread, which asks for
 * an output file and streams webLight.writeURLsStatusAsText into it. The thread then hands status
 * text and the busy reset back to the event thread. The getters return null, or false, when
 * webLight is unset or storage fails, logging a warning rather than throwing. setWebLight must be
 * called first, because Save does nothing and the savers dereference webLight without a check.
 */
package com.bellelor.weblight.swing;

import com.bellelor.net.LogFactory;
import com.bellelor.swing.ActionComponentFactory;
import com.nortedor.swing.CommandPanel;
import com.bellelor.swing.WindowUtilities;
import com.bellelor.swing.filechooser.FileChooser;
import com.bellelor.urlrule.URLRule;
import com.nortedor.nortedor.StorageException;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;

/**
 * Displays a Swing dialog to export sitemap data.
 */
public class ExportAction extends AbstractAction {

   private static Log LOG = LogFactory.getJCLog(ExportAction.class);
   /**
    * Each key is the full class name plus a suffix, for example
    * "com.bellelor.weblight.swing.ExportAction.excludeParameters", which keeps these entries apart
    * from other keys in the same project storage.
    */
   private static final String PROJECT_PROPERTY_EXCLUDE_PARAMS = ExportAction.class.getName() + ".excludeParameters";
   private static final String PROJECT_PROPERTY_EXCLUDE_URL_RULES = ExportAction.class.getName() + ".excludeUrlRules";
   private static final String PROJECT_PROPERTY_BASE_URL = ExportAction.class.getName() + ".baseUrl";
   private static final String PROJECT_PROPERTY_COMPRESS_SITEMAP = ExportAction.class.getName() + ".compressSitemap";
      
   public ExportAction() {
      super();
      // Called here rather than in a field initializer: instance initializers such as status,
      // okButton and cancelButton have already run before the constructor body, so the panel can
      // add them.
      initCommandPanel();
      webLight = null;
      putValue(Action.NAME, "Export...");
      putValue(Action.LONG_DESCRIPTION, "Export text file");
      putValue(Action.SHORT_DESCRIPTION, "Export text file");
      putValue(Action.SMALL_ICON, IconFactory.getResourceIcon( "resources/Save.gif"));
      putValue(Action.ACCELERATOR_KEY, ActionComponentFactory.getMenuAcceleratorKeystroke( (int) 'S'));
   }

   public void actionPerformed(ActionEvent actionEvent) {
      // A new dialog is built on every invocation, and the same saveAsTextPanel and commandPanel
      // are added to it; Swing removes a component from its old container when it is added to a
      // new one.
      JDialog dialog = createDialog(actionEvent);
      dialog.setVisible(true);
   }
   
   private SaveAsTextPanel saveAsTextPanel = new SaveAsTextPanel();

   private transient JDialog dialog;

   /**
    * Get the saved baseUrl in the Nortedor file (if any)
    */
   public String getSavedBaseUrl() {
      String returns;
      if (webLight == null) {
         returns = null;
      } else {
         try {
            // Reads through webLight.getNortedor().getProperty, while saveBaseUrl writes through
            // webLight.setProperty.
            returns = webLight.getNortedor().getProperty( PROJECT_PROPERTY_BASE_URL);
         } catch (StorageException se) {
            LOG.warn("Unexpected error getting " + PROJECT_PROPERTY_BASE_URL, se);
            returns = null;
         }
      }
      return returns;
   }
   
   /**
    * Save the baseUrl in the Nortedor file
    */
   public void saveBaseUrl(String baseUrl) {
      try {
         // webLight must already be set here; storage failures are logged and swallowed, so
         // callers get no sign that the value was not kept.
         webLight.setProperty(PROJECT_PROPERTY_BASE_URL, baseUrl);
      } catch (StorageException se) {
         LOG.warn("Cannot save " + PROJECT_PROPERTY_BASE_URL, se);
      }
   }
   
   /**
    * Get the saved exclude parameter names
    */
   public String[] getSavedExcludeParams() {
      String[] returns;
      if (webLight == null) {
         returns = null;
      } else {
         Object returnObject;
         try {
            // The stored object is type-checked: a String[] is returned, and a missing value or an
            // object of any other type (which is logged) both yield null.
            returnObject = webLight.loadXml( PROJECT_PROPERTY_EXCLUDE_PARAMS);
            if (returnObject instanceof String[]) {
               returns = (String[]) returnObject;
            } else if (returnObject == null) {
               returns = null;
            } else {
               LOG.warn("Unexpected " + PROJECT_PROPERTY_EXCLUDE_PARAMS + " " + returnObject.getClass().getName());
               returns = null;
            }
         } catch (StorageException se) {
            LOG.warn("Unexpected error getting " + PROJECT_PROPERTY_EXCLUDE_PARAMS , se);
            returns = null;
         }
      }
      return returns;
   }

   /**
    * Save the excluded parameter names
    */
   public void saveExcludeParams(String[] excludeParams) {
      try {
         webLight.saveAsXml(PROJECT_PROPERTY_EXCLUDE_PARAMS, excludeParams);
      } catch (StorageException se) {
         LOG.warn("Cannot save " + PROJECT_PROPERTY_EXCLUDE_PARAMS, se);
      }
   }

   /**
    * Get the saved exclude URL rules
    */
   public URLRule[] getSavedExcludeUrlRules() {
      URLRule[] returns;
      if (webLight == null) {
         returns = null;
      } else {
         Object returnObject;
         try {
            // Same pattern as getSavedExcludeParams, accepting only a URLRule[].
            returnObject = webLight.loadXml( PROJECT_PROPERTY_EXCLUDE_URL_RULES);
            if (returnObject instanceof URLRule[]) {
               returns = (URLRule[]) returnObject;
            } else if (returnObject == null) {
               returns = null;
            } else {
               LOG.warn("Unexpected " + PROJECT_PROPERTY_EXCLUDE_URL_RULES + " " + returnObject.getClass().getName());
               returns = null;
            }
         } catch (StorageException se) {
            LOG.warn("Unexpected error getting " + PROJECT_PROPERTY_EXCLUDE_URL_RULES , se);
            returns = null;
         }
      }
      return returns;
   }

   /**
    * Save the excluded URL rules
    */
   public void saveExcludeUrlRules(URLRule[] excludeUrlRules) {
      try {
         webLight.saveAsXml(PROJECT_PROPERTY_EXCLUDE_URL_RULES, excludeUrlRules);
      } catch (StorageException se) {
         LOG.warn("Cannot save " + PROJECT_PROPERTY_EXCLUDE_URL_RULES, se);
      }
   }

   /**
    * Get the saved compress sitemap flag
    */
   public boolean getSavedCompressSitemap() {
      boolean returns;
      if (webLight == null) {
         returns = false;
      } else {
         try {
            // Boolean.parseBoolean gives true only for "true" in any case, so a missing (null)
            // property reads as false.
            returns = Boolean.parseBoolean(webLight.getProperty( PROJECT_PROPERTY_COMPRESS_SITEMAP));
         } catch (StorageException se) {
            LOG.warn("Cannot restore " + PROJECT_PROPERTY_COMPRESS_SITEMAP , se);
            returns = false;
         }
      }
      return returns;
   }

   /**
    * Save the compress sitemap flag
    */
   public void saveCompressSitemap(boolean compressSitemap) {
      try {
         // Stored as the text "true" or "false", which getSavedCompressSitemap parses back.
         webLight.setProperty(PROJECT_PROPERTY_COMPRESS_SITEMAP, Boolean.toString( compressSitemap));
      } catch (StorageException se) {
         LOG.warn("Cannot save " + PROJECT_PROPERTY_COMPRESS_SITEMAP, se);
      }
   }

   /**
    * Get the list of base URLs
    */
   public String[] getBaseUrls() {
      URL[] startingUrls;
      if (webLight != null) {
         // With no webLight the loop below runs zero times and an empty array is returned;
         // otherwise each starting URL becomes its external string form, in the same order.
         startingUrls = webLight.getStartingUrls();
      } else {
         startingUrls = new URL[0];
      }
      ArrayList<String> urlList = new ArrayList<String>(startingUrls.length);
      for (int urlIndex=0; urlIndex < startingUrls.length; urlIndex++) {
         urlList.add(startingUrls[urlIndex].toExternalForm());
      }
      String[] urls = urlList.toArray(new String[urlList.size()]);
      return urls;
   }

   private JDialog createDialog(ActionEvent actionEvent) {
      Window parentWindow = WindowUtilities.getParentForDialog(actionEvent);
      dialog = WindowUtilities.createDialog(parentWindow , "Export Sitemap - WebLight" , false);
      getSavedBaseUrl();
      Container dialogContentPane = dialog.getContentPane();
      dialogContentPane.setLayout(new GridBagLayout());
      GridBagConstraints constraints = new GridBagConstraints();
      constraints.anchor = GridBagConstraints.WEST;
      constraints.insets = new Insets(12, 12, 0, 12);
      constraints.fill = GridBagConstraints.BOTH;
      constraints.weightx = 1.0d;
      constraints.weighty = 1.0d;
      constraints.gridwidth = GridBagConstraints.REMAINDER;
      dialogContentPane.add(saveAsTextPanel, constraints);

      // Clears any message left from a previous export before the dialog is shown again.
      setStatus("");

      constraints = new GridBagConstraints();
      constraints.anchor = GridBagConstraints.WEST;
      constraints.insets = new Insets(0, 12, 12, 12);
      constraints.fill = GridBagConstraints.HORIZONTAL;
      constraints.weightx = 1.0d;
      // The command panel spans the remaining rows, so it sits under the settings panel and only
      // stretches horizontally.
      constraints.gridheight = GridBagConstraints.REMAINDER;
      dialogContentPane.add(commandPanel, constraints);

      dialog.pack();
      dialog.setTitle( "Export Sitemap - WebLight");
      // Pressing Enter in the dialog triggers SaveAction through the OK button.
      dialog.getRootPane().setDefaultButton( okButton);
      dialog.setLocationRelativeTo( parentWindow);

      installActions( dialog.getRootPane());
      return dialog;
   }

   private void installActions(JRootPane jRootPane) {
      // The action's name is the key that links the input-map entry to the action-map entry.
      Object name = cancelAction.getValue(Action.NAME);
      jRootPane.getActionMap().put(name, cancelAction);
      // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes the Close keystroke work wherever focus is inside
      // the dialog.
      jRootPane.getInputMap( JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put( (KeyStroke) cancelAction.getValue(Action.ACCELERATOR_KEY), name);
   }
   
   private SaveAction saveAction = new SaveAction();
   /**
    * Declaration order matters: field initializers run top to bottom, so saveAction must be
    * created above the button that wraps it.
    */
   private JButton okButton = new JButton(saveAction);

   private CancelAction cancelAction = new CancelAction();
   private JButton cancelButton = new JButton(cancelAction);
   

   private JLabel status = new JLabel();
   private JPanel commandPanel;
   
   private transient WebLight webLight;
   private transient Cursor savedCursor;
   private transient TextWriterRunnable textWriterRunnable;
   
   /**
    * Display status information
    */
   private void setStatus(final String text) {
      // Called from the export thread as well as the event thread; off the event thread it
      // re-posts itself via invokeLater so the label is only touched on the event thread.
      if (SwingUtilities.isEventDispatchThread()) {
         status.setText(text);
      } else {
         SwingUtilities.invokeLater(new Runnable() {
            public void run() {
               setStatus(text);
            }
         });
      }
   }

   /**
    * Construct the pane which contains the command buttons
    */
   private void initCommandPanel() {
      commandPanel = new JPanel();
      commandPanel.setLayout(new GridBagLayout());
      GridBagConstraints constraints = new GridBagConstraints();
      constraints.anchor = GridBagConstraints.WEST;
      constraints.insets = new Insets(12, 0, 0, 0);
      constraints.fill = GridBagConstraints.HORIZONTAL;
      constraints.weightx = 1.0d;
      // The status label takes all spare width (weightx 1), pushing the buttons panel added below
      // to the east edge.
      commandPanel.add(status, constraints);

      CommandPanel.ButtonsPanel buttonsPanel = new CommandPanel.ButtonsPanel();
      buttonsPanel.add(cancelButton);
      
      buttonsPanel.add(okButton);
      constraints.anchor = GridBagConstraints.EAST;
      constraints.insets = new Insets(12, 0, 0, 0);
      constraints.fill = GridBagConstraints.NONE;
      constraints.weightx = 0.0d;
      commandPanel.add(buttonsPanel, constraints);
   }

   public WebLight getWebLight() {
      return webLight;
   }
   
   public void setWebLight(final WebLight webLight) {
      this.webLight = webLight;
   }

   private void closeDialog() {
      if (dialog != null) {
         dialog.setVisible(false);
         // Resets the label and re-enables OK so the next time the dialog opens it starts from a
         // clean state even if an export left it busy.
         status.setText("");
         okButton.setEnabled(true);
      }
   }

   public class CancelAction extends AbstractAction {

      public CancelAction() {
         putValue(Action.NAME, "Close");
         putValue(Action.ACCELERATOR_KEY, ActionComponentFactory.getMenuAcceleratorKeystrokeClose());
      }
      
      public void actionPerformed(ActionEvent e) {
         // Stops the running export, if any, before the dialog is hidden.
         stopExport();
         closeDialog();
      }
   }

   /**
    * Indicate that the Dialog is busy with a wait cursor and disabled OK button.
    */
   private void busy() {
      // Runs on the event thread from SaveAction; the saved cursor is what notBusy puts back.
      savedCursor = dialog.getCursor();
      dialog.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      okButton.setEnabled(false);
   }

   /**
    * Set the dialog back to normal.
    */
   private void notBusy() {
      if (SwingUtilities.isEventDispatchThread()) {
         dialog.setCursor(savedCursor);
         okButton.setEnabled(true);
      } else {
         SwingUtilities.invokeLater(new Runnable() {
            public void run() {
               notBusy();
            }
         });
      }
   }

   public class SaveAction extends AbstractAction {

      public SaveAction() {
         putValue(Action.NAME, "Save");
      }

      public void actionPerformed(final ActionEvent actionEvent) {
         // With no WebLight attached, Save is ignored and no thread is started.
         if (webLight != null) {
            startExport();
            saveSettings();
         }
      }
   }

   private void saveSettings() {
   }

   /**
    * Do the text file write in a separate thread.
    */
   private void startExport() {
      // The OK button is disabled before the thread starts, so a second Save cannot be pressed
      // until notBusy re-enables it.
      busy();
      textWriterRunnable = new TextWriterRunnable();
      // The base URL is read from the panel on the event thread, before the worker starts.
      textWriterRunnable.setBaseURL(saveAsTextPanel.getBaseURL());
      new Thread(textWriterRunnable).start();
   }
   private void stopExport() {
      if (textWriterRunnable != null) {
         textWriterRunnable.stop();
      }
   }
   
   /**
    * Writes the text data on a background thread.
    */
   private class TextWriterRunnable implements Runnable {
      private boolean isStopped = false;
      private String baseURL = null;
      public TextWriterRunnable() {
         super();
      }
      
      public void setBaseURL(String url) {
         if (url != null) {
            // Surrounding whitespace is removed; null is kept as null.
            baseURL = url.trim();
         } else {
            baseURL = url;
         }
      }
      
      public void stop()  {
         isStopped = true;
      }
      
      public void run() {
         try {
            setStatus("Choose text file");
            // Default suggestion is SiteData.txt in the user's home directory.
            File file = new File(System.getProperty("user.home"), "SiteData.txt");
            file = selectOutputFile(file, "Save Text File as - WebLight");
            // A null file from the chooser is treated as the user cancelling.
            if (file != null) {
               setStatus("Writing " + file.getAbsolutePath());

               BufferedWriter writer = null;
               try {
                  // The writer is closed in the finally block whether writing succeeds or throws;
                  // close failures are only logged.
                  writer = new BufferedWriter( new FileWriter(file));
                  webLight.writeURLsStatusAsText( writer, baseURL);
               } catch (IOException ioe) {
                  webLight.handleException( ioe);
               } finally {
                  if (writer != null) {
                     try {
                        writer.close();
                     } catch (java.io.IOException ex) {
                        LOG.warn("Cannot close URL status file", ex);
                     }
                  }
               }
               setStatus("Wrote " + file);
            } else {
               setStatus("Cancelled");
            }
         } catch (Exception ex) {
            // Any other exception, including from the file chooser, is passed to
            // webLight.handleException so the thread still reaches the cleanup below.
            webLight.handleException( ex);
         }
         // Clearing the field means a later Close does not call stop on a finished runnable.
         textWriterRunnable = null;
         SwingUtilities.invokeLater(new Runnable() {
            public void run() {
               notBusy();
            }
         });
      }
   }

   /**
    * Prompt user for output file.
    * @param outputFile default file.
    */
   private File selectOutputFile(File outputFile, final String title) {
      return FileChooser.selectOutputFile( dialog, outputFile, title);
   }

}
