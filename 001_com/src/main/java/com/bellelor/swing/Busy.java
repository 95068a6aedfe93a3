package com.bellelor.swing;

/**
 * Implemented by objects that can be busy, for example while loading, so views can show it.
 */
public interface Busy {
    boolean isBusy();
}
