package com.bellelor.urlrule;

import java.io.Serializable;
import java.net.URL;

/**
 * A URL checking rule: the actions to take for the URLs that meet its condition.
 * A null condition stands for no condition, so every URL meets it.
 */
public class URLRule implements Serializable {
    private Object[] actions;
    private Condition condition;
    private String description;

    public URLRule() {
    }

    /**
     * Returns true when the URL meets the rule's condition, or the rule has no condition.
     */
    public boolean isMet(URL url) {
        return condition == null || condition.isMet(url);
    }

    /**
     * The actions, URLAction instances, taken for a URL that meets the rule.
     */
    public Object[] getActions() {
        return actions;
    }

    public void setActions(Object[] actions) {
        this.actions = actions;
    }

    public Condition getCondition() {
        return condition;
    }

    public void setCondition(Condition condition) {
        this.condition = condition;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Returns the description, as shown in lists of rules.
     */
    public String toString() {
        return description;
    }
}
