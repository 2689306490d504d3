/*
 * Serializable record of a map bug report: location, status, text, dates, device details, address
 * and the latest comment, plus two text buffers that start empty.
 */
package com.zentatec.main.core;

import java.io.Serializable;
import java.util.Date;

/**
 * OsmBug object containing all the data required by OSM
 **/
public class OsmBug implements Serializable {
    public long id;
    public Coordinate point;
    public String status;
    public String type;
    public String description;
    public Date date;
    public boolean defaultText;
    public String gpsSource;
    public String phoneType;
    public String phoneModel;
    public String lastComment;
    public String lastCommentUserName;
    public Date lastCommentDate;
    public Address address;
    /**
     * Each instance gets its own empty buffers, which are serialized with the other fields.
     */
    public StringBuffer actualRouteInfo = new StringBuffer();
    public StringBuffer serverRequests = new StringBuffer();

    @Override
    public String toString() {
        // Delegates to Object.toString, so the output is the class name and hash code, not field
        // values.
        return super.toString();
    }
}
