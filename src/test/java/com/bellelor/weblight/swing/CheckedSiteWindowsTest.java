/*
 * Drives the whole Swing program on a fresh directory. Setup runs the setup wizard to create a
 * project, checks a two-page loopback site from the Check window, and keeps a snapshot of the
 * completion window's text. Each test opens a main window, waits for its data to load, and reads
 * component values on the event thread through onEdt. Saving goes through the file chooser, and
 * the saved file is then read from disk. The site's good page, missing link and broken markup are
 * the source of the counts and rows asserted below.
 */
package com.bellelor.weblight.swing;

import static com.bellelor.test.ProgramDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bellelor.swing.table.EditableTable;
import com.bellelor.test.LoopbackSite;
import com.bellelor.wrt.swing.diagnostics.ErrorTableTree;

import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.tree.TreePath;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.netbeans.swing.outline.Outline;

/**
 * The program started on an empty data directory: the setup wizard creates a project, a loopback
 * site is checked from the Check window, and the other windows show and save the results.
 */
public class CheckedSiteWindowsTest {

    private static final String PAGE = "<!DOCTYPE html>\n<html><head><title>Page</title></head>\n<body>\n%s\n</body></html>\n";

    private static File dir;
    private static LoopbackSite site;
    private static String completeText;

    @BeforeClass
    public static void startAndCheckSite() throws Exception {
        dir = Files.createTempDirectory("windows").toFile();
        site = new LoopbackSite();
        site.page("/index.html", "text/html", String.format(PAGE,
                "<a href=\"a.html\">a</a> <a href=\"missing.html\">missing</a> <b>bold</p>"));
        site.page("/a.html", "text/html", String.format(PAGE, "<p>a</p>"));
        // The setup wizard runs on the empty directory and hands back the Check window.
        Window check = startWithNewProject(dir, "Site");
        Window complete = checkSite(check, site.url("/index.html"));
        // The text of every text pane is read once on the event thread, so the tests check a fixed
        // snapshot.
        completeText = onEdt(() -> {
            StringBuilder text = new StringBuilder();
            for (JTextPane pane : findAll(complete, JTextPane.class)) {
                text.append(pane.getText()).append('\n');
            }
            return text.toString();
        });
    }

    @AfterClass
    public static void closeSite() {
        if (site != null) site.close();
    }

    @Test
    public void setupWizardCreatesProjectAndCheckReportsCounts() {
        assertTrue(new File(dir, "home/WebLight Projects/Site/wlhsqldb.properties").isFile());
        // The three URLs are the index, a.html and the missing page.
        assertTrue(completeText, completeText.contains("There are 3 URLs in this project."));
        assertTrue(completeText, completeText.contains("3 potential problems have been identified."));
    }

    @Test
    public void diagnosticsWindowListsErrorsAndReportSavesThem() throws Exception {
        Window diagnostics = openMainWindow("Diagnostics");
        ErrorTableTree tree = find(diagnostics, ErrorTableTree.class);
        String missing = site.url("/missing.html");
        // The test waits for the broken-link row, since the tree may fill after the window opens.
        waitFor("the broken link", () -> rows(tree).contains("4 Not Found " + missing));
        List<String> rows = onEdt(() -> rows(tree));
        // The first row is the summary row for the index page, shown as its URI.
        assertEquals(site.url("/index.html"), rows.get(0));
        // A line-4 row must mention the stray closing tag.
        assertTrue(rows.toString(), rows.stream().anyMatch(row -> row.startsWith("4 ") && row.contains("</p>")));

        click(button(diagnostics, "Report"));
        Window report = window("Create Diagnostics Report");
        click(button(report, "Save As..."));
        File file = new File(dir, "report.html");
        chooseFile("Save Diagnostics Report As", file);
        String wrote = "Wrote " + file.getCanonicalPath();
        // The label must show the canonical path of the saved file.
        find(report, JLabel.class, label -> wrote.equals(label.getText()));
        String html = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        assertTrue(html, html.contains("<h2><a href=\"" + site.url("/index.html") + "\">"));
        assertTrue(html, html.contains("Not Found <a href=\"" + missing + "\">"));
    }

    /** The tree's rows as "uri" for summary rows and "line description" for the others. */
    private static List<String> rows(ErrorTableTree tree) {
        List<String> rows = new ArrayList<String>();
        for (int row = 0; row < tree.getRowCount(); row++) {
            // Summary rows give the error's system id; other rows join column 1 (line) and column
            // 3 (description).
            rows.add(tree.isSummaryRow(row) ? tree.getSourceError(row).getSystemId()
                    : tree.getValueAt(row, 1) + " " + tree.getValueAt(row, 3));
        }
        return rows;
    }

    @Test
    public void exploreWindowShowsUrlTreeWithStatusAndGetInfoOpensDetails() throws Exception {
        Window explore = openMainWindow("Explore");
        Outline outline = find(explore, Outline.class);
        waitFor("the checked URLs", () -> statuses(outline).contains("/missing.html 404"));
        assertTrue(onEdt(() -> statuses(outline)).containsAll(Arrays.asList("/index.html 200", "/a.html 200")));

        run(() -> {
            // The row is looked up inside run, because statuses expands nodes and can shift row
            // numbers.
            int row = statuses(outline).indexOf("/a.html 200");
            outline.setRowSelectionInterval(row, row);
        });
        click(button(explore, "Get Info"));
        // The details window is found by its title, which is the URL followed by the program name.
        Window details = window(site.url("/a.html") + " - WebLight");
        find(details, JTextField.class, field -> "200 OK".equals(field.getText()));
        find(details, JTextField.class, field -> "text/html".equals(field.getText()));
    }

    /** Expands the outline and answers each row as "node status"; on the event thread. */
    private static List<String> statuses(Outline outline) {
        List<String> rows = new ArrayList<String>();
        // The column is found by its header name, not by position.
        int status = outline.getColumnModel().getColumnIndex("Status");
        for (int row = 0; row < outline.getRowCount(); row++) {
            TreePath path = outline.getLayoutCache().getPathForRow(row);
            // Expanding a node adds its children as later rows. getRowCount is read again on each
            // pass, so those rows are visited too.
            outline.expandPath(path);
            rows.add(path.getLastPathComponent() + " " + outline.getValueAt(row, status));
        }
        return rows;
    }

    @Test
    public void exploreSaveAsExportsUrlStatusText() throws Exception {
        Window explore = openMainWindow("Explore");
        click(menuItem(explore, "File", "Save As..."));
        click(button(window("Export Sitemap - WebLight"), "Save"));
        File file = new File(dir, "urls.txt");
        chooseFile("Save Text File as - WebLight", file);
        // Unlike the diagnostics report, this label is compared with the File's plain toString,
        // not its canonical path.
        find(window("Export Sitemap - WebLight"), JLabel.class, label -> ("Wrote " + file).equals(label.getText()));
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        assertTrue(lines.toString(), lines.get(0).startsWith("URL\tContent Type\tResponse Code\t"));
        String missing = site.url("/missing.html") + "\ttext/html\t404\tNot Found\t";
        assertTrue(lines.toString(), lines.stream().anyMatch(line -> line.startsWith(missing)));
        // The file holds four lines: the header plus one for each of the three URLs.
        assertEquals(4, lines.size());
    }

    @Test
    public void sitemapWindowListsOkUrlsUnderBaseAndSavesThem() throws Exception {
        Window sitemap = openMainWindow("Sitemap");
        JComboBox<?> base = find(sitemap, JComboBox.class);
        // Waiting before and after choosing the base lets the list load first and then refresh for
        // the new base.
        waitForTasks();
        run(() -> base.setSelectedItem(site.url("/")));
        waitForTasks();
        EditableTable table = find(sitemap, EditableTable.class);
        // Only the 200 URLs under the base are listed, in this order. The missing page is left
        // out.
        assertEquals(Arrays.asList(site.url("/a.html"), site.url("/index.html")), onEdt(() -> column(table, 0)));

        click(button(sitemap, "Save As..."));
        File file = new File(dir, "sitemap.xml");
        chooseFile("Save Sitemap File as - WebLight", file);
        window("Sitemap Generation Complete - WebLight");
        String xml = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // Each url element holds only loc, in this exact layout, and the urlset closes right after
        // the last entry.
        assertTrue(xml, xml.contains("<url><loc>" + site.url("/a.html") + "</loc></url>\n"
                + "  <url><loc>" + site.url("/index.html") + "</loc></url>\n</urlset>"));
    }
}
