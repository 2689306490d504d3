/*
 * Callback that receives the ServerResponse when a request finishes.
 */
package com.zentatec.main.core.server;

/**
 * <code>ServerRequestListener</code>
 * <p>
 */
public interface ServerRequestListener {

    void serverRequestFinished(ServerResponse requestResult);
}
