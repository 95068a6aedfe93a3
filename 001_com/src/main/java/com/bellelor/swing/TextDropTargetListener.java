/*
 * Accepts text dropped into a JTextComponent with a copy or move action. dragEnter and
 * dropActionChanged accept the drag when DataFlavor.selectBestTextFlavor finds a text flavor among
 * those offered, and they focus the target. drop puts the caret at the drop point, reads the best
 * text flavor through a Reader and inserts it with replaceSelection. enableDrop attaches one
 * shared default instance, which keeps no state between drops.
 */
package com.bellelor.swing;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.IOException;
import java.io.Reader;

import javax.swing.JComponent;
import javax.swing.text.JTextComponent;

public class TextDropTargetListener implements DropTargetListener {
public void dragEnter(DropTargetDragEvent dropTargetDragEvent) {
  if (isAcceptable(dropTargetDragEvent)) {
		dropTargetDragEvent.acceptDrag(dropTargetDragEvent.getDropAction());
		dropTargetDragEvent.getDropTargetContext().getComponent().requestFocus();
        } else dropTargetDragEvent.rejectDrag();
}

protected boolean isAcceptable(DropTargetDragEvent dropTargetDragEvent) {
  return
    isActionAcceptable(dropTargetDragEvent.getDropAction()) && 
    isDataAcceptable(dropTargetDragEvent);
}

/**
 * The drop-time counterpart of the drag check; a target that is not a JComponent is rejected.
 */
protected boolean isAcceptable(DropTargetDropEvent event) {
  try {
  return
    isActionAcceptable(event.getDropAction()) && 
    canImport((JComponent)event.getDropTargetContext().getComponent(), event.getCurrentDataFlavors());
  } catch (ClassCastException cce) {
    cce.printStackTrace();
    return false;
  }
}

protected boolean isActionAcceptable(int action) {
  return
    action == DnDConstants.ACTION_COPY ||
    action == DnDConstants.ACTION_MOVE;
}

static DataFlavor plainText = null;

protected DataFlavor[] acceptedFlavors =
  new DataFlavor[] {
                   DataFlavor.stringFlavor
                  ,DataFlavor.getTextPlainUnicodeFlavor()
                  ,plainText
  };

static {
    try {
      // This constructor declares ClassNotFoundException; on any failure the Unicode plain-text
      // flavor is used instead.
      plainText = new DataFlavor("text/plain");
    } catch (Exception ex) {
      ex.printStackTrace();
      plainText = DataFlavor.getTextPlainUnicodeFlavor();
    }
}

/**
 * Static initializers run in textual order, so plainText is already set when this instance's
 * acceptedFlavors array is built.
 */
private static TextDropTargetListener defaultInstance =
    new TextDropTargetListener();

/**
 * comp is not consulted; null flavors, or flavors with no text type that selectBestTextFlavor
 * accepts, give false.
 */
public boolean canImport(JComponent comp, DataFlavor[] transferFlavors) {
  if (transferFlavors == null) return false;

  DataFlavor selectedFlavor =
    DataFlavor.selectBestTextFlavor(transferFlavors);

  return selectedFlavor != null;
}

protected boolean isDataAcceptable(DropTargetDragEvent dropTargetDragEvent) {
  try {
  return canImport((JComponent)dropTargetDragEvent.getDropTargetContext().getComponent(), dropTargetDragEvent.getCurrentDataFlavors());
  } catch (ClassCastException cce) {
    cce.printStackTrace();
    return false;
  }
}

public void dragExit(DropTargetEvent dropTargetEvent) {
}

public void dragOver(DropTargetDragEvent dropTargetDragEvent) {
}

public boolean importData(JComponent comp, Transferable transferable) {
  boolean isSuccessful = false;

  DataFlavor selectedFlavor =
    DataFlavor.selectBestTextFlavor(transferable.getTransferDataFlavors());

  if (selectedFlavor != null) try {
    JTextComponent textComp = (JTextComponent)comp;
	Reader reader = selectedFlavor.getReaderForText(transferable);
	// Reads in chunks of 64 characters until read reports the end of the stream.
	char[] buffer = new char[64];
	StringBuffer text = new StringBuffer();
	for (int numRead = reader.read(buffer); numRead > 0; numRead = reader.read(buffer))
	  text.append(buffer, 0, numRead);
	reader.close();

      // Inserts at the caret set by drop, leaving the caret after the inserted text.
      textComp.replaceSelection(text.toString());
      isSuccessful = true;
  } catch (ClassCastException cce)     { cce.printStackTrace(); }
  catch (UnsupportedFlavorException ufe) { ufe.printStackTrace();}
  catch (IOException ioe)                { ioe.printStackTrace(); }
  return isSuccessful;
}

public void drop(DropTargetDropEvent dropTargetDropEvent) {
  // Only the action is checked here; if no usable text flavor is offered, importData returns false
  // and the drop completes as failed.
  if (isActionAcceptable(dropTargetDropEvent.getDropAction())) {
    dropTargetDropEvent.acceptDrop(dropTargetDropEvent.getDropAction());
    try {
      JTextComponent textComp = (JTextComponent)dropTargetDropEvent.getDropTargetContext().getComponent();
      // setCaretPosition also clears any selection, so the drop inserts the text rather than
      // replacing selected text.
      textComp.setCaretPosition(textComp.viewToModel(dropTargetDropEvent.getLocation()));
     if (importData(textComp, dropTargetDropEvent.getTransferable())) {
      dropTargetDropEvent.dropComplete(true);
     } else dropTargetDropEvent.dropComplete(false);
    } catch (ClassCastException cce) {
      dropTargetDropEvent.dropComplete(false);
    }
  } else {
    dropTargetDropEvent.rejectDrop();
  }
}

public void dropActionChanged(DropTargetDragEvent dropTargetDragEvent) {
	dragEnter(dropTargetDragEvent);
}

public static void enableDrop(JTextComponent text) {
	// The DropTarget constructor registers itself on the component, so the returned object need
	// not be kept.
	new DropTarget(text, defaultInstance);
}

}
