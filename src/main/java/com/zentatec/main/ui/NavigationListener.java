package com.zentatec.main.ui;

/**
 * Listener for leaving the navigation
 */
public interface NavigationListener
{
    /**
     * Called when the navigation mode is quit
     */
    public void quitNavigation();
}
