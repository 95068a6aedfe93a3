/*
 * Renders a SitemapPingTarget cell as its label or as a status icon, with the target's status
 * message as the tooltip. The one-argument constructor chooses text or icon; the no-argument one
 * shows text only. Any other value is rendered as an ordinary DefaultTableCellRenderer cell with
 * no icon.
 */
package com.bellelor.weblight.swing.xmlsitemap;

import com.bellelor.swing.icon.BusyIcon;
import com.bellelor.weblight.swing.IconFactory;
import com.bellelor.xmlsitemap.ping.SitemapPingTarget;

import java.awt.Component;
import java.io.Serializable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

@SuppressWarnings("serial")
public class SitemapPingTargetTableCellRenderer 
extends DefaultTableCellRenderer implements Serializable {

    private static final Logger logger = 
            Logger.getLogger(SitemapPingTargetTableCellRenderer.class.getName());
    
    private static final long serialVersionUID = 1L;
    
    /**
     * true gives the label without an icon. false gives a centred icon without a label.
     */
    public SitemapPingTargetTableCellRenderer (boolean showText) {
        this();
        setTextVisible (showText);
        setIconVisible (!showText);
    }

    public SitemapPingTargetTableCellRenderer () {
        super();
        setHorizontalTextPosition (SwingConstants.TRAILING);
        setVerticalTextPosition (SwingConstants.CENTER);
        setBorder (null);
    }
    
    private boolean textVisible = true;
    private boolean iconVisible = false;
    
    @Override
    public Component getTableCellRendererComponent(
                JTable table, Object value, boolean isSelected, 
                boolean hasFocus, int row, int column) {
        Component returns;
        if (value != null && value instanceof SitemapPingTarget) {
            SitemapPingTarget targetValue = (SitemapPingTarget) value;
            setToolTipText (targetValue.getStatusMessage());
            String text;
            if (isTextVisible()) {
                text = targetValue.getLabel();
            } else {
                text = "";
            }
            
            // The chosen text, not the target, is passed to super, so the label is what gets
            // drawn. Alignment and icon are set afterwards on the same reused component.
            returns = super.getTableCellRendererComponent(table, text, isSelected, hasFocus, row, column);
            Icon icon;
            if (isIconVisible()) {
                icon = getTargetIcon (targetValue);
            } else {
                icon= null;
            }
            int horizontalAlignment;
            if (isTextVisible()) {
                horizontalAlignment = SwingConstants.LEADING;
            } else {
                horizontalAlignment = SwingConstants.CENTER;
            }
            setHorizontalAlignment (horizontalAlignment);
            setIcon (icon);
            
        } else {
            if (logger.isLoggable (Level.FINE)) {
                logger.log (Level.FINE, "Unexpected value type {0}/{1}", 
                        new Object[]{value != null ? value.getClass().getName() : null,value});
            }
            
            returns = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);            
            // One renderer component serves every cell, so an icon left over from an earlier
            // target cell must be cleared.
            setIcon(null);
        }
        return returns;
    }
    
    /**
     * Created lazily and shared by every busy cell. It is transient and the getter recreates it
     * when null, so it comes back after deserialization.
     */
    private transient BusyIcon busyIcon = null;
    
    protected BusyIcon getBusyIcon() {
        if (busyIcon == null) {
            busyIcon = new BusyIcon (16);
        }
        return busyIcon;
    }
    
    private Icon getTargetIcon (SitemapPingTarget targetValue) {
            Icon icon;
            if (targetValue != null) {
                SitemapPingTarget.Status status = targetValue.getStatus();
                // Ready shows no icon. Busy uses the shared busy icon of size 16, Failed a warning
                // icon and Succeeded an OK icon. An unrecognized status logs a warning and shows
                // no icon.
                switch (status) {
                    case Ready: 
                        icon = null; 
                        break;
                    case Busy: 
                        icon = getBusyIcon(); 
                        break;
                    case Failed: 
                        icon = IconFactory.getResourceIcon ("WarningSmall"); 
                        break;
                    case Succeeded: 
                        icon = IconFactory.getResourceIcon ("OkSmall"); 
                        break;
                    default: 
                        icon = null; 
                        logger.warning("Unrecognized target status " + status); break;
                }
            } else {
                icon = null;
            }
        return icon;

        
    }

    public boolean isTextVisible() {
        return textVisible;
    }

    public void setTextVisible(boolean textVisible) {
        this.textVisible = textVisible;
    }

    public boolean isIconVisible() {
        return iconVisible;
    }

    public void setIconVisible(boolean iconVisible) {
        this.iconVisible = iconVisible;
    }

}
