package com.bellelor.swing;

import com.bellelor.swing.filechooser.FileChooser;
import com.nortedor.swing.FileLoader;
import com.nortedor.swing.FileSaver;

import java.awt.Component;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.swing.JOptionPane;

import org.apache.commons.logging.Log;

/**
 * Loads and saves a document through a FileLoader or FileSaver, remembering the file it was last
 * loaded from or saved to.
 */
public class FileManager {

    private static Log LOG = com.bellelor.log.Factory.getJCLog(FileManager.class);

    private String fileName;

    public FileManager() {
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * @param requestFileName whether to ask for the file even when one is set
     * @return true if the file was loaded; false if the user cancelled or loading failed, which
     *         is reported in a dialog
     */
    public boolean attemptLoad(Component parent, String title, FileLoader loader, boolean requestFileName) {
        File file = getFile();
        if (requestFileName || file == null) {
            file = FileChooser.selectExistingFile(parent, null, title);
            if (file == null) {
                return false;
            }
        }
        try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
            loader.load(in);
        } catch (IOException e) {
            return failed(parent, title, "The file could not be loaded.", file, e);
        }
        fileName = file.getPath();
        return true;
    }

    /**
     * @param requestFileName whether to ask for the file even when one is set (Save As)
     * @return true if the file was saved; false if the user cancelled or saving failed, which
     *         is reported in a dialog
     */
    public boolean attemptSave(Component parent, String title, FileSaver saver, boolean requestFileName) {
        File file = getFile();
        if (requestFileName || file == null) {
            file = FileChooser.selectOutputFile(parent, file, title);
            if (file == null) {
                return false;
            }
        }
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
            saver.save(out);
        } catch (IOException e) {
            return failed(parent, title, "The file could not be saved.", file, e);
        }
        fileName = file.getPath();
        return true;
    }

    private File getFile() {
        return fileName != null ? new File(fileName) : null;
    }

    private boolean failed(Component parent, String title, String message, File file, IOException e) {
        LOG.warn(message + " " + file, e);
        JOptionPane.showMessageDialog(parent,
                MessagePane.createExceptionMessagePane(message, file.getPath(), e),
                title,
                JOptionPane.ERROR_MESSAGE);
        return false;
    }
}
