package com.bellelor.net.url;

import java.util.ArrayList;
import java.util.List;

/**
 * Removes named parameters from a query string, e.g. session ids.
 */
public class ParameterDeleter {

    private String[] parameterNames;

    public ParameterDeleter() {
    }

    /**
     * @param names the parameters to delete; null deletes nothing
     */
    public void setParameterName(String[] names) {
        parameterNames = names;
    }

    /**
     * Deletes the "&amp;"-separated parameters whose name, the text before "=", is one of the
     * names. "a=1&amp;b=2" without "a" gives "b=2"; without both it gives "". Kept parameters
     * stay as they are, so a query with none of the names comes back equal.
     */
    public String deleteParameters(String query) {
        if (parameterNames == null) {
            return query;
        }
        List<String> kept = new ArrayList<>();
        for (String parameter : query.split("&", -1)) {
            int equals = parameter.indexOf('=');
            String name = equals >= 0 ? parameter.substring(0, equals) : parameter;
            if (!isDeleted(name)) {
                kept.add(parameter);
            }
        }
        return String.join("&", kept);
    }

    private boolean isDeleted(String name) {
        for (String parameterName : parameterNames) {
            if (name.equals(parameterName)) {
                return true;
            }
        }
        return false;
    }
}
