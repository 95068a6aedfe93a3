package com.bellelor.swing;

import com.bellelor.swing.action.BaseAction;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;

import javax.swing.JOptionPane;

import org.apache.commons.logging.Log;

/**
 * Opens its URL in the user's web browser. Where java.awt.Desktop cannot browse, as on a Unix
 * system without a desktop environment, the URL is handed to xdg-open, which uses the browser
 * named by the BROWSER environment variable. Disabled while there is no URL.
 */
public class ViewInBrowserAction extends BaseAction {

    private static Log LOG = com.bellelor.log.Factory.getJCLog(ViewInBrowserAction.class);

    private URL url;

    public ViewInBrowserAction() {
        super("Browse");
        setDescription("View in Browser");
        setEnabled(false);
    }

    public ViewInBrowserAction(URL url) {
        this();
        setUrl(url);
    }

    public URL getUrl() {
        return url;
    }

    /**
     * @param url the page to show; null disables the action
     */
    public void setUrl(URL url) {
        this.url = url;
        setEnabled(url != null);
    }

    /**
     * A failure to start the browser is reported in a dialog.
     */
    public void actionPerformed(ActionEvent e) {
        URL u = this.url;
        if (u != null) {
            try {
                browse(u);
            } catch (IOException | URISyntaxException ex) {
                LOG.warn("Cannot browse " + u, ex);
                JOptionPane.showMessageDialog(WindowUtilities.getParentForDialog(e),
                        MessagePane.createExceptionMessagePane("The page cannot be shown in a browser.",
                                u.toString(), ex),
                        "Browse",
                        JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    private static void browse(final URL url) throws IOException, URISyntaxException {
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            Desktop.getDesktop().browse(url.toURI());
        } else {
            Process process = new ProcessBuilder("xdg-open", url.toExternalForm()).inheritIO().start();
            process.onExit().thenAccept(p -> {
                if (p.exitValue() != 0) {
                    LOG.warn("xdg-open " + url + " exited with " + p.exitValue());
                }
            });
        }
    }
}
