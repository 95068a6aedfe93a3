/*
 * Shows HTML read-only inside a scroll pane and can save or print it. Content comes from a string,
 * a Reader or a URL, and the url field remembers whether the last content came from a URL.
 * writeHtml copies the raw source from that URL when one is set, and otherwise writes out the
 * editor's current document. Printing runs on its own thread, scaled to the page width.
 */
package com.bellelor.weblight.swing;

import com.bellelor.print.DocumentRenderer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

import javax.swing.text.Document;
import javax.swing.text.html.HTMLEditorKit;

public class HTMLViewerPanel extends javax.swing.JPanel {
   
   /** Creates new form HTMLViewerPanel */
   public HTMLViewerPanel() {
      initComponents();
   }
   
   /** This method is called from within the constructor to
    * initialize the form.
    */
   private void initComponents() {
      htmlScrollPane = new javax.swing.JScrollPane();
      htmlPane = new javax.swing.JEditorPane();

      setLayout(new java.awt.BorderLayout());

      setPreferredSize(new java.awt.Dimension(600, 400));
      setMinimumSize(new java.awt.Dimension(320, 240));
      htmlPane.setEditable(false);
      htmlPane.setContentType("text/html");
      htmlScrollPane.setViewportView(htmlPane);

      add(htmlScrollPane, java.awt.BorderLayout.CENTER);

   }
   
   public void setHtml(String htmlString) {
      // Clears url so that writeHtml writes the pane's content instead of re-reading an old page.
      htmlPane.setText(htmlString);
      htmlPane.setCaretPosition(1);
      url = null;
   }
   
   public void setHtml(java.io.Reader htmlFile) throws IOException {
      url = null;
      // A fresh HTMLEditorKit and an empty document are installed, and the Reader is parsed into
      // that document.
      HTMLEditorKit htmlKit = new HTMLEditorKit();
      htmlPane.setEditorKit(htmlKit);
      Document htmlDocument = htmlKit.createDefaultDocument();

      htmlPane.read(htmlFile, htmlDocument);
   }
   
   private URL url = null;
   
   public void setURL(URL urlValue) throws IOException {
      // url is assigned only after setPage returns, so a failed load leaves the previous value in
      // place.
      htmlPane.setPage(urlValue);
      url = urlValue;
   }
   
   public void writeHtml(java.io.Writer out) throws IOException {
      if (url != null) {
         // The stream is decoded with the platform default charset and copied 512 characters at a
         // time until read returns -1.
         InputStreamReader in = new InputStreamReader( url.openStream());
         char[] triple = new char[512];
         int numRead = in.read( triple);
         while (numRead >= 0) {
            out.write( triple, 0, numRead);
            numRead = in.read( triple);
         }
         in.close();
      } else {
         htmlPane.write( out);
      }
   }
   
   public void print() {
      // Printing runs on a new thread so the caller is not blocked while the page is rendered.
      new Thread(new Runnable() {
         public void run() {
            DocumentRenderer renderer = new DocumentRenderer();
            renderer.setScaleWidthToFit( true);
            renderer.print(htmlPane);
         }
      }).start();
   }
   
   
   private javax.swing.JScrollPane htmlScrollPane;
   private javax.swing.JEditorPane htmlPane;
   
}
