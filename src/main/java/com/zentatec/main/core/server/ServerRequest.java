package com.zentatec.main.core.server;

import com.zentatec.main.core.simulation.SysLogFile;

/**
 * Holds the listener that receives the response when the request is finished.
 */
public abstract class ServerRequest {

    /* Listens to results send by the server */
    private ServerRequestListener listener;

    /**
     * @param listener receives the response once the request is finished
     */
    protected ServerRequest(ServerRequestListener listener) {
        // The listener must be non-null, because getClass() is called on it here.
        SysLogFile.getInstance().saveLogs("Listener is " + listener.getClass().getName());
        this.listener = listener;
    }

    /**
     * Notifies the listener that server request is finished.
     * 
     * @param response
     */
    void notifyServerRequestFinished(ServerResponse response) {

        // Without a listener the response is dropped.
        if (listener != null) {
            SysLogFile.getInstance().saveLogs("Listener is " + listener.getClass().getName());
            listener.serverRequestFinished(response);
        }
    }

    public String toString() {
        return "com.zentatec.main.core.server.ServerRequest[]";
    }
}
