/*
 * Menu action that opens the shared help window: the constructor sets its labels and a help ID,
 * and each event is forwarded to a listener taken from Help, which shows help for the event's
 * source on the shared broker.
 */
package com.bellelor.weblight.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.Serializable;

import javax.swing.AbstractAction;

/**
 * Displays the help contents.
 *
 */
public class HelpContentsAction extends AbstractAction implements Serializable {
    public HelpContentsAction() {
        putValue(AbstractAction.LONG_DESCRIPTION, "Display WebLight Manual");
        putValue(AbstractAction.SHORT_DESCRIPTION, "WebLight Help Contents");
        putValue(AbstractAction.NAME, "Contents");
        putValue("helpID", "help");
    }

    private ActionListener actionPerformedDelegate;

    {
        // Runs on every construction, which also triggers Help's lazy HelpSet and broker creation.
        HelpContentsAction.this.actionPerformedDelegate = com.bellelor.weblight.swing.Help.getDefaultSourceActionListener();
    }

    public void actionPerformed(ActionEvent actionEvent) {
        actionPerformedDelegate.actionPerformed( actionEvent );
    }
}
