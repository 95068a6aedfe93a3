/*
 * Checks a small loopback site, opens the Sitemap window for its base URL and sorts the table in
 * descending order. It then checks that Browse, Get Info and Exclude act on the URL shown in the
 * selected row, not on the model row at the same index. The test runs only when the BROWSER
 * variable names a stubs/browser command and the desktop cannot browse. Each launched URL is
 * expected to show up in a log file.
 */
package com.bellelor.weblight.swing.xmlsitemap;

import static com.bellelor.test.ProgramDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bellelor.swing.table.EditableTable;
import com.bellelor.test.LoopbackSite;

import java.awt.Desktop;
import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;

import org.junit.Assume;
import org.junit.Test;

/**
 * The Sitemap window's actions on the selected row once its table is sorted: the table shows the
 * URLs in another order than its model holds them.
 */
public class SitemapSelectionTest {

    /**
     * A page template whose %s is filled with the body content.
     */
    private static final String PAGE = "<!DOCTYPE html>\n<html><head><title>Page</title></head>\n<body>\n%s\n</body></html>\n";

    @Test
    public void browseGetInfoAndExcludeActOnTheSelectedRowOfTheSortedTable() throws Exception {
        String browser = System.getenv("BROWSER");
        // The test is skipped unless BROWSER ends in stubs/browser and the desktop has no browse
        // action.
        Assume.assumeTrue(browser != null && browser.endsWith("stubs/browser"));
        Assume.assumeFalse(Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE));
        // The log read later to see which URL the browser command was given; a default path is
        // used when BROWSER_LOG is unset.
        Path log = Paths.get(System.getenv("BROWSER_LOG") != null ? System.getenv("BROWSER_LOG") : "/tmp/stub-browser.log");

        try (LoopbackSite site = new LoopbackSite()) {
            site.page("/index.html", "text/html", String.format(PAGE, "<a href=\"b.html\">b</a> <a href=\"c.html\">c</a>"));
            site.page("/b.html", "text/html", String.format(PAGE, "b"));
            site.page("/c.html", "text/html", String.format(PAGE, "c"));
            // Creates the project and checks the site starting from index.html.
            checkSite(startWithNewProject(Files.createTempDirectory("sitemap").toFile(), "Sitemap"), site.url("/index.html"));

            Window sitemap = openMainWindow("Sitemap");
            JComboBox<?> base = find(sitemap, JComboBox.class);
            // Waits for background tasks before and after choosing the base, so the table shows
            // the URLs under that base.
            waitForTasks();
            run(() -> base.setSelectedItem(site.url("/")));
            waitForTasks();
            EditableTable table = find(sitemap, EditableTable.class);
            // URLs sorted descending, as a second click on the header sorts them: the first row
            // shown is the model's last.
            run(() -> {
                table.setColumnSorted(0, false, 1);
                table.setRowSelectionInterval(0, 0);
            });
            String selected = site.url("/index.html");
            // In descending order "index.html" comes before "c.html" and then "b.html", so the
            // selected first row holds index.html.
            assertEquals(Arrays.asList(selected, site.url("/c.html"), site.url("/b.html")), onEdt(() -> column(table, 0)));

            AbstractButton browse = find(sitemap, AbstractButton.class, b -> "Browse".equals(b.getText()));
            assertTrue("Browse enabled by the selection", onEdt(browse::isEnabled));
            click(browse);
            // Reads the log on each poll, since the browser command runs on its own.
            waitFor("the browser stand-in to get " + selected,
                    () -> Files.exists(log) && Files.readAllLines(log, StandardCharsets.UTF_8).contains(selected));

            click(button(sitemap, "Get Info"));
            // The info window's title is the selected URL followed by " - WebLight".
            assertEquals(selected + " - WebLight", title(window("http://")));

            click(button(sitemap, "Exclude"));
            // Excluding index.html leaves two rows, still shown in descending order.
            waitFor("the excluded URL to go", () -> table.getRowCount() == 2);
            assertEquals(Arrays.asList(site.url("/c.html"), site.url("/b.html")), onEdt(() -> column(table, 0)));
        }
    }
}
