/*
 * Draws a check box whose indicator is an inner JCheckBox painted at the left, with this
 * component's own text and icon drawn to its right. The inner box shares this component's button
 * model and receives its colours, enabled state, bounds and location. Changes to text, icon or
 * font pin the size, minimum size and maximum size to the preferred size.
 */
package com.bellelor.swing;

public class IconCheckBox
     extends javax.swing.JCheckBox
{
    /**
     * Never added as a child, only painted through its UI delegate; it is null until initBox runs,
     * hence the null checks in each override.
     */
    private javax.swing.JCheckBox box;
    private int textIconGap;
    
    public IconCheckBox()
    {
        initBox();
        textIconGap = 0;
        
        isInitialized = true;
        updateSizes();
    }
    /**
     * Stays false while the superclass constructor runs, so any overridden setter reached from
     * there skips updateSizes.
     */
    private boolean isInitialized = false;
    
    
    protected void updateSizes()
    {
        if ( isInitialized)
        {
            setSize(getPreferredSize());
            setMinimumSize(getPreferredSize());
            setMaximumSize(getPreferredSize());
        }
    }
    
    private void initBox()
    {
        box = new javax.swing.JCheckBox();
        box.setModel(getModel());
        box.setBorder(null);
    }
    
    public void setForeground(java.awt.Color color)
    {
        if ( box != null )
            box.setForeground(color);
        super.setForeground(color);
    }
    
    public void setEnabled(boolean enabled)
    {
        if ( box != null)
            box.setEnabled(enabled);
        super.setEnabled(enabled);
    }
    
    public java.awt.Dimension getPreferredSize()
    {
        java.awt.Dimension retValue = super.getPreferredSize();
        
        if ( !isPreferredSizeSet() && box != null)
        {
            java.awt.Dimension boxSize = box.getPreferredSize();
            retValue.height = Math.max(retValue.height, boxSize.height);
            // For example, a superclass size of 60x18, a box of 20x20 and a gap of 0 give 80x20.
            retValue.width += boxSize.width+textIconGap;
        }
        
        return retValue;
    }
    
    
    public void setBackground(java.awt.Color color)
    {
        if ( box != null )
            box.setBackground(color);
        super.setBackground(color);
    }
    
    
    protected void paintComponent(java.awt.Graphics graphics)
    {
        if ( box != null)
        {
            box.getUI().paint(graphics.create(),box);
            java.awt.Dimension boxSize = box.getUI().getPreferredSize(box);
            // Moves the origin past the box so the superclass draws text and icon to its right;
            // the box was painted on a copy of the graphics, so this translation does not affect
            // it.
            graphics.translate(boxSize.width+textIconGap,0);
        }
        
        super.paintComponent(graphics);
        
    }
    
    public void paintImmediately(int x, int y, int w, int h)
    {
        super.paintImmediately(x,y,w,h);
    }
    
    public void setBounds(java.awt.Rectangle rectangle)
    {
        setBounds(rectangle.x,rectangle.y,rectangle.width,rectangle.height);
    }
    
    public void setBounds(int x, int y, int width, int height)
    {
        super.setBounds(x,y,width,height);
        if ( box != null)
            box.setBounds(x,y,Math.min(width,box.getUI().getPreferredSize(box).width),height);
    }
    
    public void setLocation(int x, int y)
    {
        if ( box != null)
            box.setLocation(x,y);
        super.setLocation(x,y);
    }
    
    public void setLocation(java.awt.Point point)
    {
        setLocation(point.x,point.y);
    }
    
    public void setText(java.lang.String text)
    {
        super.setText(text);
        updateSizes();
    }
    
    public void setIcon(javax.swing.Icon icon)
    {
        super.setIcon(icon);
        updateSizes();
    }
    
    public void setFont(java.awt.Font font)
    {
        super.setFont(font);
        updateSizes();
    }
}
