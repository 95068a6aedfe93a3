/*
 * Lets the user drag text out of a JTextComponent: any component allows a copy, and only an
 * editable one allows a move. caretUpdate keeps the last dot and mark in oldDot and oldMark.
 * dragGestureRecognized restores that selection and starts a drag of its text, or of all text for
 * a read-only component, as a StringSelection. dragDropEnd deletes the dragged range after a
 * successful move. createDragGestureRecognizer wires a single instance as caret listener, gesture
 * listener and drag source listener, so those three callbacks share the two offsets.
 */
package com.bellelor.swing;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragGestureRecognizer;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceContext;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.InvalidDnDOperationException;
import java.awt.event.MouseEvent;

import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

/*
 * This class watches text selection 
 * and initiates drag copies or moves
 *
*/


public class TextDragGestureListener implements DragGestureListener, DragSourceListener, CaretListener {
private int oldMark;
private int oldDot;

/**
 * Seeds the offsets from the current caret, so a drag before any caret event still sees the
 * present selection; read-only components are offered copy only.
 */
public static DragGestureRecognizer createDragGestureRecognizer(JTextComponent textComponent) {
	TextDragGestureListener dragListener = new TextDragGestureListener();
	dragListener.setOldDot(textComponent.getCaret().getDot());
	dragListener.setOldMark(textComponent.getCaret().getMark());

	textComponent.addCaretListener(dragListener);

	return DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer(textComponent, 
                                            textComponent.isEditable() ? DnDConstants.ACTION_COPY_OR_MOVE : DnDConstants.ACTION_COPY, 
                                            dragListener);
}

/*********************** DragGestureListener *******************************/
public void dragGestureRecognized(DragGestureEvent dragGestureEvent) {
        try {
 
            JTextComponent textComp = (JTextComponent)dragGestureEvent.getComponent();
 
            int action = dragGestureEvent.getDragAction();
 
            if (action == DnDConstants.ACTION_MOVE && !textComp.isEditable()) {
              System.err.println(getClass().getName()+" Attempting to move uneditable text");
              return;
            }
 
            // Links and other actions are ignored; only copy and move start a drag.
            if (action != DnDConstants.ACTION_COPY && action != DnDConstants.ACTION_MOVE) return;

            Transferable trans = null;
 
            if (!textComp.isEditable()) {
              // A read-only component drags its whole text, whatever is selected.
              trans = new StringSelection(textComp.getText());
            } else {
              textComp.getCaret();
              
              // The mark may come after the dot when text is selected backwards; for example, mark
              // 10 and dot 4 give lower 4 and upper 10.
              int lower = Math.min(oldDot, oldMark);
              int upper = Math.max(oldDot, oldMark);
              if (oldDot == oldMark) return;
              
              // only drag when the gesture starts inside the selection
              try {
                MouseEvent mEvent = (MouseEvent)dragGestureEvent.getTriggerEvent();
                    Point p = new Point(mEvent.getX(), mEvent.getY());
                    int pos = textComp.viewToModel(p);
                  // Both bounds are exclusive: for a selection from 4 to 10, presses that map to 5
                  // through 9 start a drag, while 4 or 10 do not. A trigger that is not a
                  // MouseEvent is printed and the drag goes ahead.
                  if (pos <= lower || pos >= upper) return;
              } catch (ClassCastException ignored) {
                ignored.printStackTrace();
              }

              // Reapplies the stored selection in mark-to-dot order before its text is copied.
              textComp.setSelectionStart(oldMark);
              textComp.setSelectionEnd(oldDot);
            
              // a move removes the text in dragDropEnd
              try {
                trans = new StringSelection(textComp.getText(lower, upper-lower));
              } catch (BadLocationException ble) {
                // Thrown when the stored offsets lie outside the document; the offsets are
                // resynchronised from the component's selection and no drag starts.
                oldMark = textComp.getSelectionEnd();
                oldDot = textComp.getSelectionStart();
                return;
              }
            }
            try {
              dragGestureEvent.startDrag(getCursor(dragGestureEvent), trans, getDragSourceListener(dragGestureEvent));
            } catch (InvalidDnDOperationException ioe) {
              ioe.printStackTrace();
              // Resets the recognizer and retries once; a second InvalidDnDOperationException
              // propagates out of this method.
              dragGestureEvent.getSourceAsDragGestureRecognizer().resetRecognizer();
              dragGestureEvent.startDrag(getCursor(dragGestureEvent), trans, getDragSourceListener(dragGestureEvent));
            }
 
        } catch (ClassCastException cce) {
          cce.printStackTrace();
        }
    }

/**
 * The no-drop cursors serve only as the starting cursor, chosen to match the gesture's action.
 */
Cursor getCursor(DragGestureEvent dragGestureEvent) {
        switch (dragGestureEvent.getDragAction()) {
          case DnDConstants.ACTION_MOVE : 
            return DragSource.DefaultMoveNoDrop;
          default :
            return DragSource.DefaultCopyNoDrop;
        }
      }

/**
 * Returns this instance, so dragDropEnd sees the same offsets; an override can supply another
 * listener.
 */
DragSourceListener getDragSourceListener(DragGestureEvent dragGestureEvent) {
  return this;
}

public void caretUpdate(CaretEvent caretEvent) {
     oldMark = caretEvent.getMark();
     oldDot  = caretEvent.getDot();
}


public int getOldDot() {
  return oldDot;
}

public void setOldDot(int oldDot) {
  this.oldDot = oldDot;
}

public int getOldMark() {
  return oldMark;
}

public void setOldMark(int oldMark) {
  this.oldMark = oldMark;
}
	
/**
 * Deletes the source text only after a successful move, and only while the source is still
 * editable.
 */
public void dragDropEnd(DragSourceDropEvent dragSourceDropEvent) {
  if (dragSourceDropEvent.getDropSuccess()) { 
    int action = dragSourceDropEvent.getDropAction();
    if (action == DnDConstants.ACTION_MOVE) {
                DragSourceContext context =dragSourceDropEvent.getDragSourceContext();
                try {
                  JTextComponent tc = (JTextComponent)context.getComponent();
                  Document doc = tc.getDocument();
                  if (tc.isEditable()) {
    
              int start = Math.min(oldDot, oldMark);
              int end = Math.max(oldDot, oldMark);
              int len = end - start;
              try {
                // adjust for text dropped into the same component
                if (tc.getSelectionStart() == tc.getSelectionEnd()) {
                  // If there is no selection after the drop, the caret is taken as the end of the
                  // inserted copy, where TextDropTargetListener's replaceSelection leaves it, so
                  // insertedAt is where the copy starts. Example with start 10 and end 15: a copy
                  // at 2 gives start 15 and removes 15 to 20; a copy at 20 removes 10 to 15
                  // unchanged.
                  int insertedAt = tc.getSelectionStart()-len;
                  if (insertedAt < start) start += len;
                  else if (insertedAt < end) {
                    // A copy inside the range splits the original: for a copy at 12, remove(17, 3)
                    // deletes the original tail that now follows the copy, then len becomes 2 and
                    // remove(10, 2) deletes the head.
                    doc.remove(insertedAt+len, len - (insertedAt - start));
                    len = insertedAt-start;
                  }
                }
                doc.remove(start, len);
                     // The offsets are refreshed from the component so the next gesture starts
                     // from the current selection.
                     oldDot = tc.getSelectionStart();
                     oldMark  = tc.getSelectionEnd();
              } catch (BadLocationException ble) {
                ble.printStackTrace();
              }
              }
                } catch (ClassCastException cce) {
                  cce.printStackTrace();
                }
              }
  }
}

/**
 * The remaining DragSourceListener callbacks need no action.
 */
public void dragEnter(DragSourceDragEvent dragSourceDragEvent) {
}

public void dragExit(DragSourceEvent dragSourceEvent) {
}

public void dragOver(DragSourceDragEvent dragSourceDragEvent) {
}

public void dropActionChanged(DragSourceDragEvent dragSourceDragEvent) {
}


}  // eof TextDragGestureListener
