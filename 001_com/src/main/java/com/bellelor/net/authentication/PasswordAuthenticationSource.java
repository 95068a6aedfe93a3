package com.bellelor.net.authentication;

import java.net.PasswordAuthentication;
import java.net.URL;

/**
 * Supplies the credentials a protocol handler answers authentication challenges with.
 */
public interface PasswordAuthenticationSource {

    /**
     * @return the user name and password for the URL's server, or null if none are known
     */
    PasswordAuthentication getPasswordAuthentication(URL url);

    /**
     * @return the user name and password for the proxy used to reach the URL, or null
     */
    PasswordAuthentication getProxyAuthentication(URL url);
}
