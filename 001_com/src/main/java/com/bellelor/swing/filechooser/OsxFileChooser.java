/*
 * Replaces each JFileChooser dialog of FileChooser with an AWT FileDialog owned by the parent's
 * window. Each method builds a dialog with createDialog, presets its directory, file or filter,
 * then hands it to show, which blocks while it is visible and joins the chosen directory and name
 * into a File. Unlike the base class, these methods do not re-ask when the chosen file is missing.
 */
package com.bellelor.swing.filechooser;

import com.bellelor.swing.WindowUtilities;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.io.FilenameFilter;

import javax.swing.filechooser.FileFilter;

/**
 * Uses the native Mac OS X file dialogs through java.awt.FileDialog. The native save dialog asks
 * itself before a file is replaced.
 */
public class OsxFileChooser extends FileChooser {

    /** Makes the Mac OS X FileDialog choose directories instead of files. */
    private static final String DIRECTORIES_PROPERTY_NAME = "apple.awt.fileDialogForDirectories";

    public OsxFileChooser() {
    }

    protected File showOutputFileDialog(Component parent, File defaultFile, String title) {
        FileDialog dialog = createDialog(parent, title, FileDialog.SAVE);
        if (defaultFile != null) {
            // Made absolute so a bare name such as "out.txt" still has a parent directory to
            // preset.
            File absolute = defaultFile.getAbsoluteFile();
            dialog.setDirectory(absolute.getParent());
            dialog.setFile(absolute.getName());
        }
        return show(dialog);
    }

    protected File showExistingFileDialog(Component parent, final FileFilter filter, String title) {
        FileDialog dialog = createDialog(parent, title, FileDialog.LOAD);
        if (filter != null) {
            // FileDialog filters by name alone, so each name is joined with its directory to let
            // the Swing FileFilter judge a File.
            dialog.setFilenameFilter(new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    return filter.accept(new File(dir, name));
                }
            });
        }
        return show(dialog);
    }

    protected File showDirectoryDialog(Component parent, File defaultDirectory, String title, boolean allowNew) {
        FileDialog dialog = createDialog(parent, title, FileDialog.LOAD);
        if (defaultDirectory != null) {
            dialog.setDirectory(defaultDirectory.getAbsolutePath());
        }
        // Set only while the dialog shows and cleared in finally, even if show throws, so later
        // FileDialogs choose files again.
        System.setProperty(DIRECTORIES_PROPERTY_NAME, "true");
        try {
            return show(dialog);
        } finally {
            System.clearProperty(DIRECTORIES_PROPERTY_NAME);
        }
    }

    private FileDialog createDialog(Component parent, String title, int mode) {
        // Without a window that is a Dialog or Frame, the FileDialog gets a null Frame owner.
        Window window = parent != null ? WindowUtilities.getParentForDialog(parent) : null;
        if (window instanceof Dialog) {
            return new FileDialog((Dialog) window, title, mode);
        }
        return new FileDialog(window instanceof Frame ? (Frame) window : null, title, mode);
    }

    /**
     * @return the chosen file, or null if the dialog was cancelled
     */
    private File show(FileDialog dialog) {
        dialog.setVisible(true);
        String name = dialog.getFile();
        // getFile is null when the user cancelled.
        File returns = name != null ? new File(dialog.getDirectory(), name) : null;
        dialog.dispose();
        return returns;
    }
}
