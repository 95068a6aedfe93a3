/*
 * Combo box model of the ChangeFreq values with an empty-string "unknown" entry inserted at index
 * 0; getSelectedItem turns that entry into null, so callers see "no frequency" as null.
 */
package com.bellelor.weblight.swing.xmlsitemap;

import com.bellelor.wrt.validator.sitemap.ChangeFreq;

public class ChangeFreqComboBoxModel extends javax.swing.DefaultComboBoxModel {
    
    public static final String UNKNOWN = "";
    
    public ChangeFreqComboBoxModel() {
        super(ChangeFreq.getChangeFreqs());
        
        insertElementAt(UNKNOWN, 0);
    }
    
    public Object getSelectedItem() {
        
        Object  returns = super.getSelectedItem();
        
        if ( UNKNOWN.equals(returns) ) {
            returns = null;
        }
        
        return returns;
    }
}
