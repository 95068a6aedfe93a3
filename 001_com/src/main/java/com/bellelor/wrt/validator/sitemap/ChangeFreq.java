package com.bellelor.wrt.validator.sitemap;

/**
 * The values of a sitemap &lt;changefreq&gt; element.
 */
public enum ChangeFreq {
    always, hourly, daily, weekly, monthly, yearly, never;

    /**
     * @return the values as written in a sitemap, from the most to the least frequent
     */
    public static String[] getChangeFreqs() {
        ChangeFreq[] values = values();
        String[] returns = new String[values.length];
        for (int i = 0; i < values.length; i++)
            returns[i] = values[i].name();
        return returns;
    }
}
