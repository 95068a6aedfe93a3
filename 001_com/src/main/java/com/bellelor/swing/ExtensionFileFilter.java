/*
 * Extensions are stored lower-cased when added, and accept lower-cases the text after a file
 * name's last dot the same way before a list lookup, so matching ignores case on both sides.
 */
package com.bellelor.swing;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.filechooser.FileFilter;

/**
 * Accepts directories and the files whose extension, ignoring case, is one of a list.
 */
public class ExtensionFileFilter extends FileFilter {

    private final List<String> extensions = new ArrayList<String>();
    private String description;

    public ExtensionFileFilter() {
    }

    /**
     * @param extension without the dot, for example "ilf"
     */
    public ExtensionFileFilter(String extension, String description) {
        this(new String[] { extension }, description);
    }

    public ExtensionFileFilter(String[] extensions, String description) {
        for (int i = 0; i < extensions.length; i++) {
            addExtension(extensions[i]);
        }
        setDescription(description);
    }

    public void addExtension(String extension) {
        // Locale.ROOT keeps the result independent of the default locale, so "ILF" always becomes
        // "ilf".
        extensions.add(extension.toLowerCase(Locale.ROOT));
    }

    public boolean accept(File f) {
        if (f.isDirectory()) {
            return true;
        }
        String name = f.getName();
        int dot = name.lastIndexOf('.');
        // Only the last dot counts: "a.tar.GZ" is tested as "gz"; a name without a dot is
        // rejected.
        return dot >= 0 && extensions.contains(name.substring(dot + 1).toLowerCase(Locale.ROOT));
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
