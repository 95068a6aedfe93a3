package com.bellelor.wrt.validator.css;

/**
 * Which CSS warnings the MarkupValidator reports.
 */
public enum WarningLevel {
    None,
    All
}
