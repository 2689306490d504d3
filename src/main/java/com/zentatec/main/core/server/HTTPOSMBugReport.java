package com.zentatec.main.core.server;

import com.zentatec.main.core.Coordinate;
import com.zentatec.main.core.simulation.SysLogFile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

public class HTTPOSMBugReport extends HTTPRequest {

    // the type of bug
    private String type;

    // the coordinates of the bug
    private Coordinate where;

    // the description
    private String description;

    // actual road to report
    private String actual_route;

    // GPS SRC
    private String gps_source;

    // phone model
    private String phone_model;

    // OS version
    private String phone_type;

    // latest server requests
    private String server_requests;

    // default text
    private boolean default_text;

    // request parameters

    // the description
    static String REQPARAM_DESCRIPTION = "description";

    // actual road to report
    static String REQPARAM_ACTUAL_ROUTE = "actual_route";

    // GPS SRC
    static String REQPARAM_GPS_SOURCE = "gps_source";

    // phone model
    static String REQPARAM_PHONE_MODEL = "phone_model";

    // OS version
    static String REQPARAM_PHONE_TYPE = "phone_type";

    // latest server requests
    static String REQPARAM_SERVER_REQUEST = "server_requests";

    // default text
    static String REQPARAM_DEFAULT_TEXT = "default_text";

    // the listener
    private ServerRequestListener listener;

    /**
     * The main constructor
     * 
     * @param type
     *        the type
     * @param where
     *        the coordinates
     * @param description
     *        the description
     * @param actual_route
     *        the actual road
     * @param gps_source
     *        the source of the GPS signal
     * @param phone_model
     *        phone model
     * @param phone_type
     *        the OS version
     * @param server_requests
     *        latest server requests
     * @param default_text
     *        default text
     * @param listener
     */
    public HTTPOSMBugReport(String type, Coordinate where, String description, String actual_route, String gps_source, String phone_model, String phone_type, String server_requests, boolean default_text, ServerRequestListener listener) {
        super(COMMAND_OSM_BUG_REPORT, listener);
        this.type = type;
        this.where = where;
        this.description = description;
        this.actual_route = actual_route;
        this.gps_source = gps_source;
        this.phone_model = phone_model;
        this.phone_type = phone_type;
        this.server_requests = server_requests;
        this.default_text = default_text;
        this.listener = listener;
    }

    /**
     * Gets the specific data for the current request
     * 
     * @param buffer
     *        the string buffer to add the data to
     */

    void encodeParams(StringBuffer buffer) {

    }

    public UrlEncodedFormEntity getData() throws ClientProtocolException, IOException {
        List<NameValuePair> paramList = new ArrayList<NameValuePair>(4);

        // add the command parameter
        paramList.add(new BasicNameValuePair(REQPARAM_COMMAND, REQVAL_COMMAND_OSM_BUG_RPEORT));
        // add the type parameter
        paramList.add(new BasicNameValuePair(REQPARAM_TYPE, type));
        // add the where parameter
        StringBuffer whereBuffer = new StringBuffer();
        whereBuffer.append((int) (where.longitude * 100000)).append(";").append((int) (where.latitude * 100000));
        paramList.add(new BasicNameValuePair(REQPARAM_WHERE, whereBuffer.toString()));

        // add the description parameter
        paramList.add(new BasicNameValuePair(REQPARAM_DESCRIPTION, description));

        // add the actual_route parameter
        paramList.add(new BasicNameValuePair(REQPARAM_ACTUAL_ROUTE, actual_route));
        // add the gps_source parameter
        paramList.add(new BasicNameValuePair(REQPARAM_GPS_SOURCE, gps_source));
        // add the phone_model parameter
        paramList.add(new BasicNameValuePair(REQPARAM_PHONE_MODEL, phone_model));
        // add the phone_type parameter
        paramList.add(new BasicNameValuePair(REQPARAM_PHONE_TYPE, phone_type));

        // add the server_request parameter
        paramList.add(new BasicNameValuePair(REQPARAM_SERVER_REQUEST, server_requests));
        
        //add the default text parameter
        paramList.add(new BasicNameValuePair(REQPARAM_DEFAULT_TEXT, encode(default_text)));
        for (int i = 0; i < paramList.size(); i++) {
            SysLogFile.getInstance().saveLogs("the info sent to server when reporting an OSM bug " + paramList.get(i));
        }
        // return the entity
        return new UrlEncodedFormEntity(paramList, "UTF-8");
    }

    @Override
    public String getUrl(String location, String modifiers, boolean includeParams) {
        StringBuffer tempURL = new StringBuffer();
        // append the protocol and the host
        tempURL.append("http://bugreport.example");
        return tempURL.toString();

    }

}
