/*
 * Decides whether a URL should have its links checked. It asks the configured URLRuleSet for the
 * actions that match the URL and looks for the check-links action among them. If the rule set or
 * the URL is missing, it logs at debug level and refuses.
 */
package com.bellelor.weblight;

import com.bellelor.log.Factory;
import com.bellelor.urlrule.URLRuleSet;
import com.nortedor.nortedor.URLPolicy;

import java.io.Serializable;
import java.net.URL;

import org.apache.commons.logging.Log;

/**
 * An URLPolicy adapter.
 */
public class CheckReferencePolicy
    implements URLPolicy, Serializable
{
    private static Log LOG = Factory.getJCLog( ContentErrorPolicy.class);

    public boolean isAllowed( URL url)
    {
        if (ruleSet == null || url == null)
        {
            LOG.debug(
                "isAllowed(url=" + url
                + ", ruleSet=" + ruleSet);
            return false;
        }
        Object[] actions = ruleSet.getActions( url);
        return URLAction.containsCheckLinks( actions);
    }
    
    private URLRuleSet ruleSet;

    public URLRuleSet getRuleSet()
    {
        return this.ruleSet;
    }

    public void setRuleSet( URLRuleSet ruleSet)
    {
        this.ruleSet = ruleSet;
    }
}
