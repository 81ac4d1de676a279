package com.valvatec.kidslock;

/**
 * Callbacks from WidgetContainer. Every call checks that a listener is set.
 */
public interface WidgetContainer$IWidgetListener {
    void onClick();
    /**
     * Return true to consume the key release. Return false to let normal dispatch continue.
     */
    boolean onBackPressed();
    boolean onMenuPressed();
    void onOutsideTouch();
}
