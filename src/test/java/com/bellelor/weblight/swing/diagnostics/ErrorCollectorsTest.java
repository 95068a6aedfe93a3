/*
 * Builds a fresh project database and fills its metadata cache with a page answering 200, a
 * missing page answering 404, and a link from the page to the missing one. It also adds two stored
 * content errors. The content-error collector and the broken-link collector then fill one shared
 * collection of source errors, and the test checks the collection's order and contents. The
 * Nortedor is detached from WebLight and closed before the results are checked.
 */
package com.bellelor.weblight.swing.diagnostics;

import static org.junit.Assert.assertEquals;

import com.bellelor.weblight.URLAction;
import com.bellelor.weblight.swing.WebLight;
import com.bellelor.weblight.swing.project.hsqldb.ProjectCreator;
import com.bellelor.wrt.swing.diagnostics.LinkError;
import com.bellelor.wrt.swing.diagnostics.SourceError;
import com.bellelor.wrt.validator.WebLink;
import com.nortedor.nortedor.ContentError;
import com.nortedor.nortedor.Metadata;
import com.nortedor.nortedor.MetadataCache;
import com.nortedor.nortedor.SqlNortedor;

import java.net.URL;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ErrorCollectorsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * A page's stored content errors and broken links, read the way the URL details pane reads
     * them, become one list of source errors: URI, then line (unknown first), then character.
     */
    @Test
    public void storedDiagnosticsBecomeSortedSourceErrors() throws Exception {
        ProjectCreator creator = new ProjectCreator();
        creator.setDirectory(folder.newFolder("project"));
        // Creates the project's database in the temporary folder; getURL and
        // getConnectionProperties then give its JDBC connection.
        creator.createProject();
        SqlNortedor nortedor = new SqlNortedor(
                DriverManager.getConnection(creator.getURL(), creator.getConnectionProperties()));
        URL page = new URL("http://127.0.0.1/page.html");
        URL missing = new URL("http://127.0.0.1/missing.html");
        MetadataCache cache = nortedor.getMetadataCache();
        Metadata pageMetadata = new Metadata(page, cache);
        pageMetadata.setResponseCode(200);
        cache.put(pageMetadata);
        Metadata missingMetadata = new Metadata(missing, cache);
        // The 404 response is what makes the link to this URL broken.
        missingMetadata.setResponseCode(404);
        cache.put(missingMetadata);
        WebLink link = new WebLink();
        link.setURL(missing);
        link.setLineNumber(3);
        link.setCharacterNumber(7);
        cache.setReferences(page, new WebLink[] {link});
        WebLight webLight = new WebLight();
        webLight.setNortedor(nortedor);
        // Content errors are stored only for URLs whose rules check HTML.
        webLight.setDefaultURLActions(new Object[] {URLAction.getCheckHtml(), URLAction.getCheckLinks()});
        nortedor.getHTMLMetadataCache().addContentError(page, new ContentError("unknown tag", 5, 2));
        // The position (0, 0) comes back as an unknown line and character, null and null, which
        // sorts first.
        nortedor.getHTMLMetadataCache().addContentError(page, new ContentError("no title", 0, 0));

        ContentErrorCollector contentErrors = new ContentErrorCollector();
        webLight.foreachContentError(page, contentErrors);
        Collection<SourceError> errors = contentErrors.getSourceErrors();
        // The content collector's collection is handed to the link collector, so link errors join
        // the same sorted collection.
        webLight.foreachBrokenLinkFrom(nortedor.getMetadata(page), new BrokenLinkCollector(errors));
        // Detached before closing, so WebLight keeps no closed Nortedor.
        webLight.setNortedor(null);
        nortedor.close();

        List<String> found = new ArrayList<String>();
        for (SourceError error : errors) {
            assertEquals(page.toExternalForm(), error.getSystemId());
            found.add(error.getLineNumber() + ":" + error.getCharacterNumber() + " " + error.getLongMessage());
        }
        // Sorted by line with unknown first: "no title" (null), then the link at 3:7, then
        // "unknown tag" at 5:2. The link's long message is the 404 text followed by the missing
        // URL.
        assertEquals(Arrays.asList("null:null no title",
                "3:7 " + LinkErrorFactory.getResponseMessage(404) + " " + missing,
                "5:2 unknown tag"), found);
        // The middle entry is the broken link, and it keeps the response code 404.
        assertEquals(404, ((LinkError) new ArrayList<SourceError>(errors).get(1)).getResponseCode());
    }
}
