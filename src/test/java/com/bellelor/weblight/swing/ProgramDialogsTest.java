/*
 * Drives the running program through its menus on one project, "Site", that the first-run wizard
 * creates once in a temporary directory. Every test starts from the Check window and closes or
 * saves the dialogs it opens. All tests share the program, that directory and its project state.
 * The licence test routes traffic through a loopback proxy and sets a direct connection again in
 * its finally block. The project test creates a second project and then reopens the first.
 */
package com.bellelor.weblight.swing;

import static com.bellelor.test.ProgramDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bellelor.swing.net.NetworkConnectionPanel;
import com.bellelor.test.LoopbackSite;
import com.bellelor.weblight.swing.preferences.WebLightPreferences;

import java.awt.Window;
import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Objects;
import java.util.prefs.Preferences;

import javax.help.JHelp;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The program's dialogs and helper windows, on a project made by the first-run setup wizard:
 * Help, About, Preferences, the licence dialog and the project dialogs.
 */
public class ProgramDialogsTest {

    private static File dir;

    @BeforeClass
    public static void startProgram() throws Exception {
        // The project, its home folder ("home/WebLight Projects/...") and its "data" folder all
        // live under this directory, so the file checks in the licence and project tests resolve
        // against it.
        dir = Files.createTempDirectory("dialogs").toFile();
        // Starts the program once for the whole class and runs the setup wizard for a project
        // named "Site".
        startWithNewProject(dir, "Site");
    }

    /** The Check window of the open project; opening a project replaces it. */
    private static Window check() {
        // Looked up by title on every call instead of being kept in a field, because a test that
        // opens another project gets a new Check window.
        return window("Check - WebLight");
    }

    @Test
    public void helpContentsShowsTheHelpPage() {
        click(menuItem(check(), "Help", "Contents"));
        JHelp help = find(window("WebLight Help"), JHelp.class);
        // The help viewer loads its page asynchronously and has no current URL until the first
        // page arrives, so the null check comes before the suffix check.
        waitFor("the help page", () -> help.getContentViewer().getCurrentURL() != null
                && help.getContentViewer().getCurrentURL().toString().endsWith("/UserGuide/html/help.html"));
        // The help model is read on the event thread through onEdt.
        assertEquals("help", onEdt(() -> help.getModel().getCurrentID().id));
    }

    @Test
    public void aboutShowsVersionsAndCloses() {
        click(menuItem(check(), "Help", "About"));
        Window about = window("About - WebLight");
        JTextArea area = find(about, JTextArea.class);
        String text = onEdt(area::getText);
        // The About text must start with exactly the version line, including its newline.
        assertTrue(text, text.startsWith("WebLight 5.0.22\n"));
        assertTrue(text, text.contains("Java version " + System.getProperty("java.version")));
        click(button(about, "Close"));
        // Waits until the About window has really gone, not just until the button was pressed.
        closed("About - WebLight");
    }

    @Test
    public void preferencesStoreTheChangedTimeout() {
        click(menuItem(check(), "File", "Preferences"));
        JTabbedPane tabs = find(window("Preferences - WebLight"), JTabbedPane.class);
        run(() -> tabs.setSelectedIndex(tabs.indexOfTab("Performance")));
        JSpinner timeout = find(window("Preferences - WebLight"), JSpinner.class,
                s -> "Number of seconds to wait for response".equals(s.getToolTipText()));
        // No save button is pressed, so the spinner change must already be in the user Preferences
        // node when run returns.
        run(() -> timeout.setValue(45));
        assertEquals(45, Preferences.userNodeForPackage(WebLightPreferences.class)
                .getInt(WebLightPreferences.PROPERTY_UPDATE_TIMEOUT, 0));
    }

    /**
     * A download asks the licence address through the proxy set in Preferences; the stand-in
     * licence server there refuses, and so does Install License with a file that is no licence.
     */
    @Test
    public void licenceDownloadAndInstallAreRefused() throws Exception {
        try (LoopbackSite server = new LoopbackSite()) {
            // Only this exact path and query is served; the "@" of the address appears
            // percent-encoded as %40. The reply is key=value lines carrying the refusal message.
            server.page("/license?serial=S-1&email=buyer%40mail.test", "text/plain",
                    "error=No licence is issued\nstatus=No licence is issued\n");
            // The proxy port is taken from the server's own URL, so requests for the licence
            // address reach this loopback server.
            setProxy(new URL(server.url("/")).getPort());

            click(menuItem(check(), "File", "License..."));
            Window licence = window("License - WebLight");
            click(button(licence, "Install License"));
            Window install = window("Install WebLight License");
            JTextField email = find(install, JTextField.class, f -> "emailAddress".equals(f.getName()));
            JTextField serial = find(install, JTextField.class, f -> "downloadSerialNumber".equals(f.getName()));
            run(() -> {
                email.setText("buyer@mail.test");
                serial.setText("S-1");
            });
            click(button(install, "Download License"));
            Window failed = window("License Download Failed");
            // The label holds HTML, so the message is matched with the surrounding ">" and "<" to
            // hit the text node exactly.
            find(failed, JLabel.class, label -> label.getText() != null && label.getText().contains(">No licence is issued<"));
            // The recorded path carries no query string, so matching "/license" shows that the
            // download went through the proxy.
            assertTrue(server.requests.stream().anyMatch(request -> request.path.equals("/license")));
            click(button(failed, "Close"));

            File notALicence = new File(dir, "copied.ilf");
            // Written with ISO-8859-1 as a key=value file that is still no licence, so the install
            // must reject it.
            Files.write(notALicence.toPath(), "status=copied\n".getBytes(StandardCharsets.ISO_8859_1));
            click(button(install, "Install License..."));
            chooseFile("Select WebLight License File", notALicence);
            Window notice = window("License Notice - WebLight");
            find(notice, JLabel.class, label -> label.getText() != null && label.getText().contains(">The license was not accepted.<"));
            click(button(notice, "OK"));
            // A rejected file must not be copied into the project's data folder as the licence.
            assertFalse(new File(dir, "data/weblight.ilf").exists());
            click(button(install, "Close"));
            click(button(licence, "Close"));
            closed("License - WebLight");
        } finally {
            // Runs even when an assertion fails. The proxy shows up in the JVM-wide http.proxyHost
            // property, so leaving it set would send later tests to a closed server.
            setProxy(0);
        }
    }

    /** Sets a manual proxy on loopback in Preferences > Network Settings, or a direct connection. */
    private static void setProxy(int port) {
        click(menuItem(check(), "File", "Preferences"));
        Window preferences = window("Preferences - WebLight");
        JTabbedPane tabs = find(preferences, JTabbedPane.class);
        run(() -> tabs.setSelectedIndex(tabs.indexOfTab("Network Settings")));
        NetworkConnectionPanel network = find(preferences, NetworkConnectionPanel.class);
        run(() -> {
            // A port of 0 selects a direct connection; any other port selects a manual proxy on
            // 127.0.0.1.
            if (port == 0) {
                network.setConfigurationType(NetworkConnectionPanel.ConfigurationType.DIRECT);
            } else {
                network.setConfigurationType(NetworkConnectionPanel.ConfigurationType.MANUAL);
                network.setDefaultHost("127.0.0.1");
                network.setDefaultPort(port);
            }
        });
        click(button(preferences, "Save Settings"));
        // With a direct connection http.proxyHost is expected to be cleared, so the wait looks for
        // null. Objects.equals compares null safely.
        String host = port == 0 ? null : "127.0.0.1";
        // Saving applies the setting asynchronously, so this polls the system property instead of
        // checking it once.
        waitFor("the proxy setting", () -> Objects.equals(host, System.getProperty("http.proxyHost")));
    }

    @Test
    public void newProjectOpensItsSetupAndOpenProjectReopensTheFirst() {
        click(menuItem(check(), "File", "New Project..."));
        Window create = window("New Project - WebLight");
        JTextField name = find(create, JTextField.class, f -> "Enter name of new project.".equals(f.getToolTipText()));
        run(() -> name.setText("Second"));
        click(button(create, "Create Project"));
        // A new project opens the Setup Project dialog, and Finish accepts its defaults.
        click(button(window("Setup Project - WebLight"), "Finish"));
        closed("Setup Project - WebLight");
        StartingURLsPanel urls = find(check(), StartingURLsPanel.class);
        // The Check window is replaced, so the panel is fetched anew and polled until the project
        // name changes.
        waitFor("the new project", () -> "Second".equals(urls.getWebLight().getProjectName()));
        // Setup writes the new project's database properties under the home folder inside the
        // temporary directory.
        assertTrue(new File(dir, "home/WebLight Projects/Second/wlhsqldb.properties").isFile());

        click(menuItem(check(), "File", "Open Project..."));
        Window open = window("Open Project - WebLight");
        JList<?> projects = find(open, JList.class);
        // Both projects are listed, "Second" first and then "Site".
        assertEquals(Arrays.asList("Second", "Site"), onEdt(() -> Arrays.asList(
                projects.getModel().getElementAt(0), projects.getModel().getElementAt(1))));
        // The false argument selects the value without scrolling the list to it.
        run(() -> projects.setSelectedValue("Site", false));
        click(button(open, "Open"));
        // Reopening a project also goes through Setup Project before the Check window shows it.
        click(button(window("Setup Project - WebLight"), "Finish"));
        StartingURLsPanel reopened = find(check(), StartingURLsPanel.class);
        waitFor("the first project", () -> "Site".equals(reopened.getWebLight().getProjectName()));
    }
}
