package com.zentatec.main.core.server;

public class HTTPOSMBugDetails extends HTTPRequest {
    // the id of the bug
    private long bugId;

    // request parameters
    // the id of the bug
    static String REQPARAM_BUG_ID = "bug_id";

    // the listener
    private ServerRequestListener listener;

    /**
     * The main constructor
     * 
     * @param bugId
     *        the id of the bug
     * @param listener
     */
    public HTTPOSMBugDetails(long bugId, ServerRequestListener listener) {
        super(COMMAND_OSM_BUG_DETAILS, listener);
        this.bugId = bugId;
        this.listener = listener;
    }

    /**
     * Gets the specific data for the current request
     * 
     * @param buffer
     *        the string buffer to add the data to
     */
    @Override
    void encodeParams(StringBuffer buffer) {
        encodeParam(buffer, REQPARAM_BUG_ID, encode(bugId), true);
    }

}
