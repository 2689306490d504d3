package com.zentatec.main.core.server;

/**
 * Implementation of the registration request over HTTP
 * 
 */
public class HTTPRegisterRequest extends HTTPRequest {

    // the deviceID
    private String deviceID;

    // the username
    private String username;

    // the password to login with
    private String password;

    // if it is trial version
    private boolean trial;

    private String clientType;

    /**
     * Constructor.
     * 
     * @param trial
     *        if it is trial version
     * @param listener
     *        the request listener
     */
    public HTTPRegisterRequest(String deviceID, boolean trial, String username, String password, String clientType, ServerRequestListener listener) {
        super(COMMAND_REGISTER, listener);
        this.deviceID = deviceID;
        this.trial = trial;
        this.username = username;
        this.password = password;
        this.clientType = clientType;
    }

    /**
     * Gets the specific data for the current request
     * 
     * @param buffer
     *        the string buffer to add the data to
     */
    void encodeParams(StringBuffer buffer) {
        if (trial) {
            if (deviceID != null) {
                encodeParam(buffer, REQPARAM_DEVICEID, encode(deviceID), false);
            }
            if (clientType != null) {
                encodeParam(buffer, REQPARAM_CLIENT_TYPE, encode(clientType), false);
            }
            encodeParam(buffer, REQPARAM_TRIAL, encode("true"), true);
        } else {
            encodeParam(buffer, REQPARAM_USERNAME, encode(username), false);
            encodeParam(buffer, REQPARAM_PASSWORD, encode(password), true);
        }
    }

}
