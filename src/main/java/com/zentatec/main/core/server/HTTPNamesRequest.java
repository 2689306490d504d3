package com.zentatec.main.core.server;

import com.zentatec.main.core.Address;

/**
 * Implementation of the names request over HTTP
 * 
 */
public class HTTPNamesRequest extends HTTPRequest {

    // request parameters
    private static String REQPARAM_COUNTRY = "country";
    private static String REQPARAM_STATE = "state";
    private static String REQPARAM_CITY = "city";
    private static String REQPARAM_POSTALCODE = "postal_code";
    private static String REQPARAM_STREET = "street";
    private static String REQPARAM_HOUSENUMBER = "house_number";
    private static String REQPARAM_CROSSSTREET = "cross_street";
    private static String REQPARAM_FUZZY = "fuzzy";

    // the address
    protected Address address;

    // the version of address information to be retrieved
    protected int version;

    // build all addresses that match the query with missing information
    protected boolean fuzzy;

    // the maximum number of results
    protected int maxResults;

    /**
     * Constructor.
     * 
     * @param address
     *        the address
     * @param fuzzy
     *        build all addresses that match the query with missing information
     * @param maxResults
     *        the maximum number of results
     * @param version
     *        the version of address information to be retrieved
     */
    public HTTPNamesRequest(Address address, boolean fuzzy, int maxResults, int version, ServerRequestListener listener) {
        super(COMMAND_ADDRESS, listener);
        this.address = address;
        this.fuzzy = fuzzy;
        this.maxResults = maxResults;
        this.version = version;
    }

    /**
     * Gets the specific data for the request
     * 
     * @param buffer
     *        the string buffer to add the data to
     */
    void encodeParams(StringBuffer buffer) {
        if (address != null) {
            encodeParam(buffer, REQPARAM_COUNTRY, encode(address.countryISO), false);
            if ((address.state != null) && (address.state.length() > 0)) {
                encodeParam(buffer, REQPARAM_STATE, encode(address.state), false);
            }
            encodeParam(buffer, REQPARAM_CITY, encode(address.city), false);
            encodeParam(buffer, REQPARAM_POSTALCODE, encode(address.postalCode), false);
            encodeParam(buffer, REQPARAM_STREET, encode(address.street), false);
            encodeParam(buffer, REQPARAM_HOUSENUMBER, encode(address.houseNumber), false);
            encodeParam(buffer, REQPARAM_CROSSSTREET, encode(address.crossStreet), false);
        }
        encodeParam(buffer, REQPARAM_FUZZY, encode(fuzzy), false);
        encodeParam(buffer, REQPARAM_MAXRESULTS, encode(maxResults), false);
        encodeParam(buffer, REQPARAM_VERSION, encode(version), false);
        encodeParam(buffer, REQPARAM_FORMAT, encodeResponseFormat(RESPONSE_FORMAT_SSV), true);
    }

}
