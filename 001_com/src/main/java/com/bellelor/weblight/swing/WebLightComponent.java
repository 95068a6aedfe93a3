/*
 * Lets a component receive its WebLight, or release it when given null.
 */
package com.bellelor.weblight.swing;

public interface WebLightComponent {
    public void setWebLight(WebLight webLight);
}
