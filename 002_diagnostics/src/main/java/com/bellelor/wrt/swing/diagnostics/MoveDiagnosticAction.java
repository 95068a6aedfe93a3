/*
 * Swing action that moves a diagnostic string from one ErrorCategory to another. The factory sets
 * the source, diagnostic and destination, and each setter recomputes the enabled state.
 * actionPerformed adds the diagnostic to the destination before removing it from the source.
 */
package com.bellelor.wrt.swing.diagnostics;

import com.bellelor.swing.action.BaseAction;

import java.awt.event.ActionEvent;

public class MoveDiagnosticAction extends BaseAction {

    /**
     * The action is named after the destination when one is given; with a null destination it
     * keeps the name "Move".
     */
    public static MoveDiagnosticAction createMoveDiagnosticAction(ErrorCategory src, String diagnostic, ErrorCategory dest) {
        MoveDiagnosticAction action = new MoveDiagnosticAction();
        action.setSrc(src);
        action.setDiagnostic(diagnostic);
        action.setDest(dest);
        if (dest != null) {
            action.setName(dest.getName());
        }

        StringBuffer shortDescription = new StringBuffer();
        StringBuffer longDescription = new StringBuffer();
        shortDescription.append("Move diagnostic");
        longDescription.append("Move");

        if (diagnostic != null) {
            longDescription.append(' ').append(diagnostic);
        }
        if (src != null) {
            shortDescription.append(" from ").append(src.getName());
            longDescription.append(" from ").append(src.getName());
        }
        if (dest != null) {
            shortDescription.append(" to ").append(dest.getName());
            longDescription.append(" to ").append(dest.getName());
        }

        return action;

    }

    public MoveDiagnosticAction() {
        super("Move");
    }

    private void updateEnabled() {
        // Enabled only when all three values are set and source and destination are different
        // objects; the comparison is by identity.
        boolean isEnabled = src != null && dest != null && diagnostic != null && src != dest;
        setEnabled(isEnabled);
    }

    public void actionPerformed(ActionEvent e) {
        // Re-checked so that a disabled action invoked directly changes nothing.
        if (isEnabled()) {
            dest.add(diagnostic);
            src.remove(diagnostic);
        }
    }

    public ErrorCategory getSrc() {
        return src;
    }

    public void setSrc(ErrorCategory src) {
        this.src = src;
        updateEnabled();
    }

    public ErrorCategory getDest() {
        return dest;
    }

    public void setDest(ErrorCategory dest) {
        this.dest = dest;
        updateEnabled();
    }

    public String getDiagnostic() {
        return diagnostic;
    }

    public void setDiagnostic(String diagnostic) {
        this.diagnostic = diagnostic;
        updateEnabled();
    }

    private transient ErrorCategory src;

    private transient ErrorCategory dest;

    private String diagnostic;

}
