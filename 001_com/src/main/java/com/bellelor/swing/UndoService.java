/*
 * Keeps a Swing UndoManager and two Actions, Undo and Redo, whose enabled state follows canUndo
 * and canRedo. Edits reach the manager through the inner UndoableEditListener, which records each
 * one and refreshes the actions; undo and redo refresh them too. getDefault returns one shared
 * static instance.
 */
package com.bellelor.swing;

import com.bellelor.weblight.swing.IconFactory;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.event.UndoableEditEvent;
import javax.swing.undo.UndoManager;

public class UndoService {
private UndoManager undoManager = new UndoManager();

private Action undoAction = new UndoAction();
private Action redoAction = new RedoAction();

/****
****  DEFAULT INSTANCE
****/
	public UndoService() {
		// Field initializers run before this body, so the actions already exist; a new manager has
		// nothing to undo or redo, so both actions start disabled.
		updateActions();
	}	
	private static UndoService instance = new UndoService();	
	public  static UndoService getDefault() { return instance; }

public static Action getDefaultUndoAction() {
  return getDefault().getUndoAction();
}

public static Action getDefaultRedoAction() {
  return getDefault().getRedoAction();
}

public Action getRedoAction() {
  return redoAction;
}

public Action getUndoAction() {
  return undoAction;
}

public void undo() {
  // UndoManager throws CannotUndoException when there is nothing to undo; the disabled action
  // prevents that from a button, but not from direct calls.
  undoManager.undo();
  updateActions();
}

public void redo() {
  undoManager.redo();
  updateActions();
}

protected void updateActions() {
    getUndoAction().setEnabled(undoManager.canUndo());
    getRedoAction().setEnabled(undoManager.canRedo());
}

private UndoableEditListener undoableEditListener = new UndoableEditListener();
/**
 * Register this with a Document or another edit source; every edit it reports becomes undoable.
 */
public  javax.swing.event.UndoableEditListener getUndoableEditListener() {return undoableEditListener;	}

public class UndoableEditListener implements javax.swing.event.UndoableEditListener {
  public void undoableEditHappened(UndoableEditEvent undoableEditEvent) {
    undoManager.undoableEditHappened(undoableEditEvent);
    updateActions();
  }
}

public class UndoAction extends AbstractAction {
  public UndoAction() {
    putValue(LONG_DESCRIPTION, "Undo last edit");
    putValue(SHORT_DESCRIPTION, "Undo");
    putValue(NAME, "Undo");
    putValue(SMALL_ICON, IconFactory.getResourceIcon("resources/Undo16.gif"));
    putValue(MNEMONIC_KEY, new Integer('u'));
    putValue(ACCELERATOR_KEY, ActionComponentFactory.getMenuAcceleratorKeystroke('Z'));
  }
  public void actionPerformed(ActionEvent actionEvent) {
    undo();
  }
}

public class RedoAction extends AbstractAction {
  public RedoAction() {
    putValue(LONG_DESCRIPTION, "Redo last undo");
    putValue(SHORT_DESCRIPTION, "Redo");
    putValue(NAME, "Redo");
    putValue(SMALL_ICON, IconFactory.getResourceIcon("resources/Redo16.gif"));
    putValue(MNEMONIC_KEY, new Integer('r'));
    putValue(ACCELERATOR_KEY, ActionComponentFactory.getMenuAcceleratorKeystroke('Y'));
  }
  public void actionPerformed(ActionEvent actionEvent) {
    redo();
  }
}

}
