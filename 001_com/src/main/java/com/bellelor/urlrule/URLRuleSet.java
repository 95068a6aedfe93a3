package com.bellelor.urlrule;

import com.bellelor.weblight.URLAction;

import java.net.URL;

/**
 * Holds an ordered list of rules, where the first rule a URL meets decides its actions.
 */
public class URLRuleSet {
    private URLRule[] rules;
    public void setRules(URLRule[] rules) {
        this.rules = rules;
    }
    public URLRule[] getRules() {
        return rules;
    }

    /**
     * Returns the actions of the first rule met by the URL.
     * Returns default actions if none of the rules is met.
     */
    public Object [] getActions(URL url) {
        if (rules != null) {
            for (int rulesIndex = 0;rulesIndex < rules.length;rulesIndex++) {
                URLRule rule = rules[rulesIndex];
                // Null entries are skipped. A later rule is consulted only when every earlier one
                // fails.
                if (rule != null && rule.isMet(url)) {
                    return rule.getActions();
                }
            }
        }

        // Reached when there are no rules or none is met. Both return paths hand out the stored
        // arrays, not copies.
        return getDefaultActions();
    }

    /**
     * Default actions that apply when none of the rules are satisfied.
     */
    private Object [] defaultActions = {URLAction.getLeaf()};
    public Object [] getDefaultActions() {
        return defaultActions;
    }
    public void setDefaultActions(Object [] actions) {
        defaultActions = actions;
    }
}
