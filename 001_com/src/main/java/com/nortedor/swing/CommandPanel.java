/*
 * Horizontal row of command buttons pushed to the right edge: a fixed strut and stretching glue
 * come before a panel that lays the buttons out in one grid row. Callers add buttons through
 * addCommand or getButtonsContainer.
 */
package com.nortedor.swing;

import com.bellelor.swing.LayoutGuide;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.LayoutManager;

import javax.swing.JPanel;

public class CommandPanel extends javax.swing.JPanel
{
  public CommandPanel() {
    initBorder();
    setLayout(new javax.swing.BoxLayout(this, javax.swing.BoxLayout.X_AXIS));
    
    add(javax.swing.Box.createHorizontalStrut
        (LayoutGuide.getSpacingLeftUnrelated()));
    add(javax.swing.Box.createHorizontalGlue());
    
    buttonsPanel = new ButtonsPanel();
    add(buttonsPanel);
  }
  
  protected void initBorder() {
    setBorder(LayoutGuide.createInnerBorder());
  }
  
  /** Container which holds the command buttons. */
  public Container getButtonsContainer() { return(buttonsPanel); }
  protected JPanel buttonsPanel;
  
  public void addCommand(java.awt.Component comp) {
    getButtonsContainer().add(comp);
  }
  
  public static class ButtonsPanel extends JPanel
  {
    public ButtonsPanel(LayoutManager layout) { super(layout); }
    public ButtonsPanel() { this(getDefaultLayoutManager()); }
    protected static LayoutManager getDefaultLayoutManager() {
      // A default GridLayout has one row, so each added button gets a new column and all share the
      // widest button's width.
      GridLayout buttonsLayout= new java.awt.GridLayout();
      buttonsLayout.setHgap(LayoutGuide.getSpacingLeftRelated());
      return(buttonsLayout);
    }
    /**
     * Capping at preferred size stops BoxLayout from stretching the buttons, so the glue takes the
     * extra width.
     */
    public java.awt.Dimension getMaximumSize() {
      Dimension maxSize= getPreferredSize();
      return(maxSize);
    }
  }

}
