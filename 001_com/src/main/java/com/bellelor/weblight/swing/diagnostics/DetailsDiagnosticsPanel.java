package com.bellelor.weblight.swing.diagnostics;

import com.bellelor.wrt.swing.diagnostics.ErrorTableCellRenderer;
import com.bellelor.wrt.swing.diagnostics.ErrorTableModel;
import com.bellelor.wrt.swing.diagnostics.SourceError;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Point;
import java.io.IOException;
import java.io.Reader;
import java.util.Collection;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.BadLocationException;

/**
 * The source text of one resource above the list of its diagnostics. Selecting a diagnostic puts
 * the caret at its position; the caret position is the bound property
 * {@link #PROPERTY_NAME_CURSOR_POINT}, a Point whose x is the column and y the line, both from 1.
 */
public class DetailsDiagnosticsPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    public static final String PROPERTY_NAME_CURSOR_POINT = "cursorPoint";

    public DetailsDiagnosticsPanel() {
        super(new BorderLayout());
        sourceTextArea.setEditable(false);
        sourceTextArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, sourceTextArea.getFont().getSize()));
        sourceTextArea.addCaretListener(new CaretListener() {
            public void caretUpdate(CaretEvent e) {
                updateCursorPoint(e.getDot());
            }
        });

        ErrorTableCellRenderer renderer = new ErrorTableCellRenderer();
        errorTable.setDefaultRenderer(Object.class, renderer);
        errorTable.setDefaultRenderer(Integer.class, renderer);
        errorTable.getColumnModel().getColumn(ErrorTableModel.COLUMN_LINE_NUMBER).setPreferredWidth(50);
        errorTable.getColumnModel().getColumn(ErrorTableModel.COLUMN_CHARACTER_NUMBER).setPreferredWidth(50);
        errorTable.getColumnModel().getColumn(ErrorTableModel.COLUMN_MESSAGE).setPreferredWidth(500);
        errorTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        errorTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                if (!e.getValueIsAdjusting()) {
                    errorSelected();
                }
            }
        });

        JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT,
                new JScrollPane(sourceTextArea), new JScrollPane(errorTable));
        splitPane.setResizeWeight(0.7);
        splitPane.setBorder(null);
        add(splitPane, BorderLayout.CENTER);
    }

    /**
     * Show the source read from in, like JTextComponent.read.
     *
     * @param in The source text.
     * @param desc Describes the stream, such as its URL.
     */
    public void read(Reader in, Object desc) throws IOException {
        sourceTextArea.read(in, desc);
        sourceTextArea.setCaretPosition(0);
    }

    /**
     * Show a text in place of the source, such as a message why there is none.
     */
    public void setText(String text) {
        sourceTextArea.setText(text);
        sourceTextArea.setCaretPosition(0);
    }

    /**
     * Show these diagnostics in place of the current ones.
     */
    public void setSourceErrors(Collection<SourceError> errors) {
        errorTableModel.clear();
        errorTableModel.addAll(errors);
    }

    /**
     * Show these diagnostics, keeping the rows of those already shown.
     */
    public void updateSourceErrors(Collection<SourceError> errors) {
        errorTableModel.setErrors(errors);
    }

    public int getSourceErrorCount() {
        return errorTableModel.getRowCount();
    }

    /**
     * Highlights the diagnostics with the selected message and moves the caret to the selected
     * one; a diagnostic without a line leaves the caret alone.
     */
    private void errorSelected() {
        errorTableModel.setSelectedIndexes(errorTable.getSelectedRows());
        SourceError error = errorTableModel.getError(errorTable.getSelectedRow());
        if ((error != null) && (error.getLineNumber() != null)) {
            try {
                int line = Math.min(error.getLineNumber(), sourceTextArea.getLineCount()) - 1;
                int position = sourceTextArea.getLineStartOffset(line);
                if (error.getCharacterNumber() != null) {
                    position = Math.min(sourceTextArea.getLineEndOffset(line),
                            position + error.getCharacterNumber() - 1);
                }
                sourceTextArea.setCaretPosition(Math.min(position, sourceTextArea.getDocument().getLength()));
            } catch (BadLocationException ex) {
                // the text is not the one the diagnostic was found in; the caret stays
            }
        }
    }

    private void updateCursorPoint(int offset) {
        try {
            int line = sourceTextArea.getLineOfOffset(offset);
            int column = offset - sourceTextArea.getLineStartOffset(line);
            Point old = cursorPoint;
            cursorPoint = new Point(column + 1, line + 1);
            firePropertyChange(PROPERTY_NAME_CURSOR_POINT, old, cursorPoint);
        } catch (BadLocationException ex) {
            // an offset outside the text; the old point stays
        }
    }

    private final JTextArea sourceTextArea = new JTextArea();

    private final ErrorTableModel errorTableModel = new ErrorTableModel();

    private final JTable errorTable = new JTable(errorTableModel, errorTableModel.createColumnModel());

    private Point cursorPoint;
}
