/*
 * Stacks two icons into one, painting the background first and then the foreground over it at the
 * same origin, so neither is centred on the other. Either layer may be null; it is then skipped
 * and adds nothing to the size.
 */
package com.bellelor.swing;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

public class OverlayIcon implements Icon
{
    private Icon background;
    private Icon foreground;
    
    public OverlayIcon()
    {
    }
    
    public OverlayIcon(Icon foreground, Icon background)
    {
        this();
        setForeground(foreground);
        setBackground(background);
    }
    
    /**
     * Returns the taller of the two layers, or 0 when both are null; a 16x16 foreground over a
     * 24x20 background gives height 20, and the width method gives 24.
     */
    public int getIconHeight()
    {
        int retValue = 0;
        
        Icon fg = getForeground();
        if ( fg != null)
            retValue = fg.getIconHeight();
        
        Icon bg = getBackground();
        if ( bg != null)
            retValue = Math.max(retValue, bg.getIconHeight());
        
        return retValue;
    }
    
    public int getIconWidth()
    {
        int retValue = 0;
        
        Icon fg = getForeground();
        if ( fg != null)
            retValue = fg.getIconWidth();
        
        Icon bg = getBackground();
        if ( bg != null)
            retValue = Math.max(retValue, bg.getIconWidth());
        
        return retValue;
    }
    
    /**
     * The foreground is painted last, so it covers the background wherever the two overlap.
     */
    public void paintIcon(Component component, Graphics graphics, int x, int y)
    {
        Icon bg = getBackground();
        if ( bg != null)
            bg.paintIcon(component, graphics, x, y);
        
        Icon fg = getForeground();
        if ( fg != null)
            fg.paintIcon(component, graphics, x, y);
    }
    
    public Icon getBackground()
    {
        return background;
    }
    
    public void setBackground(Icon background)
    {
        this.background = background;
    }
    
    public Icon getForeground()
    {
        return foreground;
    }
    
    public void setForeground(Icon foreground)
    {
        this.foreground = foreground;
    }
}
