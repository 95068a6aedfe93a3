package com.bellelor.swing.net;

import com.bellelor.net.URLConnectionUtilities;

import javax.swing.DefaultComboBoxModel;

/**
 * The known User-Agent header values, for an editable combo box. The first one is the desktop
 * browser default.
 */
public class UserAgentComboBoxModel extends DefaultComboBoxModel {

    public UserAgentComboBoxModel() {
        super(URLConnectionUtilities.userAgents);
    }

    /**
     * Selects the desktop browser agent, the first of the list.
     */
    public void selectDesktop() {
        setSelectedItem(URLConnectionUtilities.userAgents[0]);
    }

    /**
     * Selects the first agent of the list which names itself a mobile one. Without such an agent
     * the selection is kept.
     */
    public void selectMobile() {
        for (String agent : URLConnectionUtilities.userAgents) {
            if (agent.indexOf(MOBILE) >= 0) {
                setSelectedItem(agent);
                return;
            }
        }
    }

    /** The token mobile browsers put in their User-Agent. */
    private static final String MOBILE = "Mobile";
}
