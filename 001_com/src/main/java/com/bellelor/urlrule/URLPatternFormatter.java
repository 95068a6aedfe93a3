/*
 * Renders a URLPatternCondition as readable text from a localized resource bundle. The two anchor
 * flags pick one of four condition labels, and an optional property name is put in front. One of
 * two message formats, chosen by the case flag, then fills in the label and the match string. The
 * bundle and every label and format are read once when the class initializes, so a missing key
 * fails class loading rather than a later call. One shared instance serves all callers.
 */
package com.bellelor.urlrule;

import java.text.FieldPosition;
import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Formats a URLPatternCondition as readable text using localized resources.
 */
public class URLPatternFormatter {
    private static URLPatternFormatter instance = new URLPatternFormatter();
    public static URLPatternFormatter getInstance() {
        return instance;
    }
    private static ResourceBundle RESOURCES = ResourceBundle.getBundle("com/bellelor/urlrule/Resources");

    public static final String
        COND_STARTS_WITH = RESOURCES.getString("COND_STARTS_WITH"),
        COND_CONTAINS = RESOURCES.getString("COND_CONTAINS"),
        COND_ENDS_WITH = RESOURCES.getString("COND_ENDS_WITH"),
        COND_EQUALS = RESOURCES.getString("COND_EQUALS");

    public static final String[] COND_TYPES = {
        COND_STARTS_WITH,
        COND_CONTAINS,
        COND_ENDS_WITH,
        COND_EQUALS};

    public static final String
        MATCH_CASE = RESOURCES.getString("MATCH_CASE"),
        IGNORE_CASE = RESOURCES.getString("IGNORE_CASE");

    private static final MessageFormat TO_STRING_FORMAT_MATCH_CASE = new MessageFormat(RESOURCES.getString("PATTERN_TO_STRING_MATCH_CASE")),
                                       TO_STRING_FORMAT_IGNORE_CASE = new MessageFormat(RESOURCES.getString("PATTERN_TO_STRING_IGNORE_CASE"));
    public String toString(URLPatternCondition condition) {
        if (condition == null) {
            // This key is read on each call, so if it is missing, only formatting a null condition
            // fails.
            return RESOURCES.getString("NULL_CONDITION");
        } else {
            String type;
            // Both anchors give equals, start alone gives starts with, end alone gives ends with,
            // and neither gives contains, the same way URLPatternCondition anchors its expression.
            if (condition.isMatchStart()) {
                if (condition.isMatchEnd()) {
                    type = COND_EQUALS;
                } else {
                    type = COND_STARTS_WITH;
                }
            } else {
                if (condition.isMatchEnd()) {
                    type = COND_ENDS_WITH;
                } else {
                    type = COND_CONTAINS;
                }
            }

            String match = condition.getMatch();
            if (match == null) match = RESOURCES.getString("MATCH_NULL");

            StringBuffer returns = new StringBuffer();
            String propName = condition.getUrlProperty();
            // The whole-URL property is the default and gets no prefix. For example, a Host Name
            // condition yields Host Name and a space, followed by the formatted text.
            if (propName != null && !URLPatternCondition.URL_PROPERTY_ADDRESS.equals(propName))
                returns.append(propName).append(' ');

            // Argument 0 is the type label and argument 1 the match string; format appends its
            // output to the buffer after any prefix.
            MessageFormat formatter = condition.isMatchCase() ? TO_STRING_FORMAT_MATCH_CASE : TO_STRING_FORMAT_IGNORE_CASE;
            /**
             *
             * Format the condition type and the match string, appending
             * the result to the buffer.
             *
             */
            formatter.format(new Object [] {
                type,
                match
                }, returns, new FieldPosition(0));
            return returns.toString();
        }
    }
}
