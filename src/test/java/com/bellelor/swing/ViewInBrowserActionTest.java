/*
 * Checks that ViewInBrowserAction is disabled until it is given a URL and then passes that URL to
 * an external browser. The stub browser writes the URL to a log file, which the test polls until
 * the URL appears.
 */
package com.bellelor.swing;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;

import org.junit.Assume;
import org.junit.Test;

public class ViewInBrowserActionTest {

    /**
     * Without a desktop that can browse, the URL goes through xdg-open to the browser named by
     * BROWSER: here stubs/browser, which records it in BROWSER_LOG.
     */
    @Test
    public void handsUrlToBrowser() throws Exception {
        String browser = System.getenv("BROWSER");
        // Unless BROWSER names the stub and the desktop cannot browse, the test is skipped rather
        // than failed.
        Assume.assumeTrue(browser != null && browser.endsWith("stubs/browser"));
        Assume.assumeFalse(Desktop.isDesktopSupported()
                && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE));
        String logName = System.getenv("BROWSER_LOG");
        Path log = Paths.get(logName != null ? logName : "/tmp/stub-browser.log");

        ViewInBrowserAction action = new ViewInBrowserAction();
        assertFalse(action.isEnabled());
        // A random id makes the URL unique, so a line left in the log by an earlier run cannot
        // satisfy the check.
        String url = "http://127.0.0.1/report?id=" + UUID.randomUUID();
        action.setUrl(new URL(url));
        assertTrue(action.isEnabled());
        action.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "Browse"));

        boolean found = false;
        // Polls up to 100 times at 100 ms, about ten seconds, because the browser is launched
        // outside the test and may write the log after actionPerformed returns.
        for (int i = 0; i < 100 && !found; i++) {
            Thread.sleep(100);
            found = Files.exists(log)
                    && Files.readAllLines(log, StandardCharsets.UTF_8).contains(url);
        }
        assertTrue(found);
    }
}
