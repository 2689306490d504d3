package com.zentatec.main.core.server;

/**
 * This class encapsulates everything related to an HTTP-based request for loging in at the server.
 */
public class HTTPLoginRequest extends HTTPRequest {

    /**
     * The client user's login name.
     */
    protected String username;

    /**
     * The user's authentification token to be verified by the server.
     */
    protected String token;

    /**
     * <code>true</code> if the client is currently a guest.
     */
    protected boolean trial;

    /**
     * A unique device identifier.
     */
    protected String deviceID;

    /**
     * Creates a new {@link HTTPLoginRequest} instance using the arguments given.
     * <p>
     * If the user is a guest, the device ID is used to log in.
     * 
     * @param user
     *            the client user's login name
     * @param token
     *            the user's authentification token to be verified by the server
     * @param deviceID
     *            a unique device identifier
     * @param trial
     *            <code>true</code> if the client is currently a guest
     * @param listener
     *            the listener that gets called when processing finishes
     */
    public HTTPLoginRequest(final String user, final String token, final String deviceID, final boolean trial,
            final ServerRequestListener listener) {
        // COMMAND_LOGIN; the proxy always places these on the maintenance queue.
        super(COMMAND_LOGIN, listener);
        this.username = user;
        this.token = token;
        this.deviceID = deviceID;
        this.trial = trial;
    }

    /**
     * Sets the details required by this particular command in the given {@link StringBuffer}.
     * <p>
     * Sets: device ID for guests, otherwise username and token.
     */
    @Override
    void encodeParams(final StringBuffer sb) {
        // A guest sends only the device ID. Username and token are not sent in that case, and the
        // device ID is not sent otherwise.
        if (this.trial) {
            this.encodeParam(sb, HTTPRequest.REQPARAM_DEVICEID, this.encode(this.deviceID), true);
        } else {
            // The token is written last, so only it passes true.
            this.encodeParam(sb, HTTPRequest.REQPARAM_USERNAME, this.encode(this.username), false);
            this.encodeParam(sb, HTTPRequest.REQPARAM_AUTH_TOKEN, this.encode(this.token), true);
        }
    }
}
