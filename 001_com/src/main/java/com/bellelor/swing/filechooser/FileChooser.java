package com.bellelor.swing.filechooser;

import com.bellelor.swing.MessagePane;

import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

import org.apache.commons.logging.Log;

/**
 * Asks the user for files and directories. The static methods hand over to an instance of the
 * class named by the system property {@link #IMPLEMENTATION_PROPERTY_NAME}, so a platform can
 * use its own dialogs; without it, or if that class cannot be made, this class is used, with
 * JFileChooser.
 */
public class FileChooser {

    private static Log LOG = com.bellelor.log.Factory.getJCLog(FileChooser.class);

    /** The system property holding the name of the implementation class. */
    public static final String IMPLEMENTATION_PROPERTY_NAME =
            "com.bellelor.swing.filechooser.FileChooser.implementation";

    public FileChooser() {
    }

    /**
     * Asks for a file to write; an existing file is only returned once the user agrees to
     * replace it.
     *
     * @param defaultFile the file first offered; may be null
     * @return the file, or null if the user cancelled
     */
    public static File selectOutputFile(Component parent, File defaultFile, String title) {
        return getImplementation().showOutputFileDialog(parent, defaultFile, title);
    }

    /**
     * @return true if the file does not exist or the user agrees to replace it
     */
    public static boolean confirmOutput(Component parent, File file) {
        return getImplementation().confirmOutputFile(parent, file);
    }

    /**
     * @param filter the files offered; null offers all
     * @return an existing file, or null if the user cancelled
     */
    public static File selectExistingFile(Component parent, FileFilter filter, String title) {
        return getImplementation().showExistingFileDialog(parent, filter, title);
    }

    /**
     * @param defaultDirectory the directory first offered; may be null
     * @param allowNew whether a directory that does not exist yet may be chosen
     * @return the directory, or null if the user cancelled
     */
    public static File selectDirectory(Component parent, File defaultDirectory, String title, boolean allowNew) {
        return getImplementation().showDirectoryDialog(parent, defaultDirectory, title, allowNew);
    }

    protected static FileChooser getImplementation() {
        String name = System.getProperty(IMPLEMENTATION_PROPERTY_NAME);
        if (name != null) {
            try {
                return (FileChooser) Class.forName(name).getDeclaredConstructor().newInstance();
            } catch (Exception e) {
                LOG.warn("Cannot use file chooser " + name, e);
            }
        }
        return new FileChooser();
    }

    protected File showOutputFileDialog(Component parent, File defaultFile, String title) {
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle(title);
        if (defaultFile != null) {
            chooser.setSelectedFile(defaultFile);
        }
        while (chooser.showSaveDialog(parent) == JFileChooser.APPROVE_OPTION) {
            File file = chooser.getSelectedFile();
            if (confirmOutputFile(parent, file)) {
                return file;
            }
        }
        return null;
    }

    protected boolean confirmOutputFile(Component parent, File file) {
        if (!file.exists()) {
            return true;
        }
        int option = JOptionPane.showConfirmDialog(parent,
                MessagePane.createMessagePane("\"" + file.getName() + "\" already exists.",
                        "Do you want to replace it?"),
                "Replace File",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE);
        return option == JOptionPane.YES_OPTION;
    }

    protected File showExistingFileDialog(Component parent, FileFilter filter, String title) {
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle(title);
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        if (filter != null) {
            chooser.setFileFilter(filter);
        }
        while (chooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION) {
            File file = chooser.getSelectedFile();
            if (file.isFile()) {
                return file;
            }
            showNotFound(parent, file, title);
        }
        return null;
    }

    protected File showDirectoryDialog(Component parent, File defaultDirectory, String title, boolean allowNew) {
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle(title);
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        if (defaultDirectory != null) {
            chooser.setSelectedFile(defaultDirectory.getAbsoluteFile());
        }
        while (chooser.showDialog(parent, "Choose") == JFileChooser.APPROVE_OPTION) {
            File file = chooser.getSelectedFile();
            if (file.isDirectory() || (allowNew && !file.exists())) {
                return file;
            }
            showNotFound(parent, file, title);
        }
        return null;
    }

    private void showNotFound(Component parent, File file, String title) {
        JOptionPane.showMessageDialog(parent,
                MessagePane.createMessagePane("\"" + file.getName() + "\" cannot be found.",
                        "Check the name and try again."),
                title,
                JOptionPane.ERROR_MESSAGE);
    }
}
