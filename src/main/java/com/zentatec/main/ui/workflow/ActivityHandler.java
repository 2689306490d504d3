package com.zentatec.main.ui.workflow;

/**
 * Interface used to be called by the activities for custom actions after handling a menu or back command
 * 
 */
public interface ActivityHandler {

    /**
     * Called when the back command is requested
     */
    public void handleBackCommand();

}
