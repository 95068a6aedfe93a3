package com.bellelor.urlrule;

import java.net.URL;

/**
 * A condition that must be met before we allow a URL to be included
 * in the index.
 */
public interface Condition {
    /**
     * Returns true when the URL passes this condition.
     */
    boolean isMet(URL url);
}
