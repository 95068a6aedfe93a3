package com.bellelor.swing.net;

import static org.junit.Assert.assertEquals;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JTextField;
import javax.swing.text.DefaultEditorKit;

import org.junit.Test;

/**
 * A double click in a URL field selects one part of the URL: the caret runs the text component's
 * select-word action, which install replaces.
 */
public class SelectURLWordActionTest {

    @Test
    public void doubleClickSelectsOneHostOrPathPart() {
        String url = "http://www.example.test/dir/page.html?q=1";
        JTextField field = new JTextField(url);
        SelectURLWordAction.install(field);
        Action selectWord = field.getActionMap().get(DefaultEditorKit.selectWordAction);

        field.setCaretPosition(url.indexOf("example") + 2);
        selectWord.actionPerformed(new ActionEvent(field, ActionEvent.ACTION_PERFORMED, null));
        assertEquals("example", field.getSelectedText());

        // A caret at the end of a segment selects that segment.
        field.setCaretPosition(url.indexOf("/page"));
        selectWord.actionPerformed(new ActionEvent(field, ActionEvent.ACTION_PERFORMED, null));
        assertEquals("dir", field.getSelectedText());
    }
}
