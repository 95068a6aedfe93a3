/*
 * Accepts URLs one at a time through a single addURL method.
 */
package com.nortedor.nortedor;

import java.net.URL;

public interface URLHandler {
    void addURL(URL url);
}
