package com.bellelor.swing;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * Static spacing rules shared by every caller; the setters change them globally and affect only
 * later calls.
 */
public class LayoutGuide {
    /** Set the insets parameter to the default spacing for the component at the
     * point of the screen, as defined by if the component is before/after
     * another component, and if the component is above/below another component.
     *
     * @param insets the insets instance to be set
     * @param relatedAbove whether the component being inset is directly below another
     *                     component of the same logical group.
     * @param relatedLeft  whether the component being inset is directly to the immediate
     *                     right of another component of the same logical group.
     */
    public static void setInsets(Insets insets,
                                 boolean relatedAbove,
                                 boolean relatedLeft)
    {
        // Right and bottom come from SpacingRight and SpacingBelow, both 0 by default.
        setInsets(insets, relatedAbove, relatedLeft, false , false);
    }
    
    /**
     * One shared instance: changes made by any caller are seen by all others.
     */
    public static Insets getHorizontalSeparatorInsets()
    {
        return horizontalSeparatorInsets;
    }

    /** Get an Insets object for the component at the point of the screen,
     *  as defined by if the component is before/after another component,
     *  and if the component is above/below another component.
     *
     * @see #setInsets(java.awt.Insets,
     *                 boolean,
     *                 boolean,
     *                 boolean,
     *                 boolean)
     */
    public static Insets getInsets(boolean relatedAbove,
                                   boolean relatedLeft)
    {
        // A fresh Insets on every call, so the caller may modify it.
        Insets returns = new Insets(0,0,0,0);
        setInsets(returns, relatedAbove, relatedLeft);
        return returns;
    }
    
    
    /** Get an Insets object for the component at the point of the screen,
     *  as defined by if the component is before/after another component,
     *  and if the component is above/below another component.
     *
     * @see #setInsets(java.awt.Insets,
     *                 boolean,
     *                 boolean,
     *                 boolean,
     *                 boolean)
     */
    public static Insets getInsets(boolean relatedAbove,
                                   boolean relatedLeft,
                                   boolean isBottomMost,
                                   boolean isRightMost)
    {
        Insets returns = new Insets(0,0,0,0);
        setInsets(returns, relatedAbove, relatedLeft, isBottomMost, isRightMost);
        return returns;
    }

    /** Set the insets parameter to the default spacing for the componentat the
     *  point of the screen, as defined by if the component is before/after
     *  another component, and if the component is above/below another component,
     *  and if the component is the bottom-most and/or right-most within a group.
     *
     * @param relatedAbove  whether the component being inset is directly below another
     *                      component of the same logical group.
     * @param relatedLeft   whether the component being inset is directly to the right of
     *                      another component of the same logical group.
     * @param isRightMost   whether the component being inset is the right-most component
     *                      in a given group.
     */
    public static void setInsets(Insets insets,
                                 boolean relatedAbove,
                                 boolean relatedLeft,
                                 boolean isBottomMost,
                                 boolean isRightMost)
    {
        // The defaults give 6 next to a related neighbour and 12 otherwise. Example: relatedAbove,
        // not relatedLeft, bottom-most, not right-most yields top 6, left 12, bottom 12, right 0.
        int leftSpacing;
        if (relatedLeft)
        {
            leftSpacing = getSpacingLeftRelated();
        }
        else
        {
            leftSpacing = getSpacingLeftUnrelated();
        }
        int topSpacing;
        if (relatedAbove)
        {
            topSpacing = getSpacingAboveRelated();
        }
        else
        {
            topSpacing = getSpacingAboveUnrelated();
        }
        // The insets passed in are overwritten in place, and all four fields are set.
        insets.top = topSpacing;
        insets.left = leftSpacing;
        
        // The outer edge of a group reuses the unrelated spacing: the left value for the right
        // side and the above value for the bottom.
        if (isRightMost)
        {
            insets.right = getSpacingLeftUnrelated();
        }
        else
        {
            insets.right = getSpacingRight();
        }
        if (isBottomMost)
        {
            insets.bottom = getSpacingAboveUnrelated();
        }
        else
        {
            insets.bottom = getSpacingBelow();
        }
    }
    
    /** Figure out the appropriate compoundborder given the component's border and the spacing.
     *
     * @param relatedAbove  whether the component being inset is directly below another component
     *                      of the same logical group.
     * @param relatedLeft   whether the component being inset is directly to the right of another
     *                      component of the same logical group.
     */
    public static void relateComponent(JComponent component, boolean relatedAbove, boolean relatedLeft)
    {
        int leftSpacing;
        if (relatedLeft)
        {
            leftSpacing = getSpacingLeftRelated();
        }
        else
        {
            leftSpacing = getSpacingLeftUnrelated();
        }
        int topSpacing;
        if (relatedAbove)
        {
            topSpacing = getSpacingAboveRelated();
        }
        else
        {
            topSpacing = getSpacingAboveUnrelated();
        }
        
        int rightSpacing = getSpacingRight();
        int bottomSpacing = getSpacingBelow();
        
        javax.swing.border.Border newBorder;
        // An existing border is kept as the inner part of a compound border, except an
        // EmptyBorder, which is replaced and whose own insets are dropped.
        javax.swing.border.Border border = component.getBorder();
        if ( border != null)
        {
            // Diagnostics go to standard error on every call.
            System.err.println("relateComponent component class="+component.getClass().getName()+" border="+border.getClass().getName()+" "+border.getBorderInsets(component));
        
            // Bevel borders get one pixel less spacing on the right and bottom.
            if ( border instanceof javax.swing.border.BevelBorder)
            {
                // With the default SpacingRight and SpacingBelow of 0, this gives -1.
                rightSpacing--;
                bottomSpacing--;
                
                System.err.println("BevelBorder adjustment");
                javax.swing.border.Border outsideBorder =
                        BorderFactory.createEmptyBorder(topSpacing,
                        leftSpacing,
                        bottomSpacing,
                        rightSpacing);
                newBorder = BorderFactory.createCompoundBorder(outsideBorder, border);
            }
            else if ( border instanceof EmptyBorder )
            {
                newBorder = BorderFactory.createEmptyBorder(topSpacing,
                        leftSpacing,
                        bottomSpacing,
                        rightSpacing);
            }
            else
            {
                javax.swing.border.Border outsideBorder =
                        BorderFactory.createEmptyBorder(topSpacing,
                        leftSpacing,
                        bottomSpacing,
                        rightSpacing);
                newBorder = BorderFactory.createCompoundBorder(outsideBorder, border);
            }
        }
        else
        {
            System.err.println("relateComponent component class="+component.getClass().getName()+" border=null");
            
            newBorder = BorderFactory.createEmptyBorder(topSpacing,
                        leftSpacing,
                        bottomSpacing,
                        rightSpacing);
        }
        
        // Calling this again on the same component wraps the previous compound border once more,
        // so the spacing adds up.
        component.setBorder(newBorder);
        System.err.println(component.getInsets());
    }
    
    /**
     * These values become empty-border insets, in pixels.
     */
    private static int SpacingAboveRelated = 6;
    public static int getSpacingAboveRelated(){ return SpacingAboveRelated; }
    public static void setSpacingAboveRelated(int spacing) { SpacingAboveRelated = spacing; }
    
    private static int SpacingAboveUnrelated = 12;
    public static int getSpacingAboveUnrelated(){ return SpacingAboveUnrelated; }
    public static void setSpacingAboveUnrelated(int spacing) { SpacingAboveUnrelated = spacing; }
    
    private static int SpacingLeftRelated = 6;
    public static int getSpacingLeftRelated() { return SpacingLeftRelated; }
    public static void setSpacingLeftRelated(int spacing) { SpacingLeftRelated = spacing; }
    
    private static int SpacingLeftUnrelated = 12;
    public static int getSpacingLeftUnrelated() { return SpacingLeftUnrelated; }
    public static void setSpacingLeftUnrelated(int spacing) { SpacingLeftUnrelated = spacing; }
    
    private static int SpacingRight = 0;
    public static int getSpacingRight() { return SpacingRight; }
    public static void setSpacingRight(int spacing) { SpacingRight = spacing; }
    
    private static int SpacingBelow = 0;
    public static int getSpacingBelow() { return SpacingBelow; }
    public static void setSpacingBelow(int spacing) { SpacingBelow = spacing; }
    
    public static JPanel createContentPane(java.awt.LayoutManager layout,
                                                  boolean isDoubleBuffered)
    {
        JPanel returns = new JPanel(layout,isDoubleBuffered);
        returns.setBorder(createOuterBorder());
        return returns;
    }
    
    public static JPanel createContentPane()
    {
        JPanel returns = new JPanel();
        returns.setBorder(createOuterBorder());
        return returns;
    }
    
    public static javax.swing.border.Border createOuterBorder()
    {
        // Only bottom and right are set, each one less than the unrelated spacing: 11 and 11 by
        // default.
        return BorderFactory.createEmptyBorder(0, 0,
        getSpacingAboveUnrelated()-1,
        getSpacingLeftUnrelated()-1);
    }
    
    public static javax.swing.border.Border createInnerBorder()
    {
        // Only top and left are set: 12 and 12 by default. Bottom and right are 0.
        return BorderFactory.createEmptyBorder(getSpacingAboveUnrelated(),
        getSpacingLeftUnrelated(), 0,0);
    }
    
    /**
     * Taken once when the class loads; later setSpacingAboveUnrelated calls do not change it.
     */
    private static Insets horizontalSeparatorInsets = new Insets(LayoutGuide.SpacingAboveUnrelated,0,0,0);
    
    /** Puts the window in the center of the screen.
     */
    public static void centerOnScreen(Window window)
    {
        // Uses the window's current size, so size or pack it first. A window larger than the
        // screen gets negative coordinates.
        Dimension screensize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension size = window.getSize();
        int x = (screensize.width-size.width)/2;
        int y = (screensize.height-size.height)/2;
        
        window.setLocation(x,y);
    }
    
    /**
     * The system property Swing reads for the default look and feel class name.
     */
    public static final String PROPERTY_NAME_LOOK_AND_FEEL =
            "swing.defaultlaf";
}
