package com.bellelor.wrt.validator.html;

/**
 * Tests HTML attribute values that hold a list of tokens separated by white space, like rel.
 */
public class SpaceSeparatedList {

    /**
     * @param list the attribute value, may be null
     * @return true when token is one of the tokens of list
     */
    public static boolean contains(String list, String token, boolean ignoreCase) {
        if (list == null)
            return false;
        for (String item : list.split("[ \t\n\f\r]+")) {
            if (ignoreCase ? item.equalsIgnoreCase(token) : item.equals(token))
                return true;
        }
        return false;
    }

    private SpaceSeparatedList() {
    }
}
