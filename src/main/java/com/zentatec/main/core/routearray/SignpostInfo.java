/*
 * Holds signpost text for one geo atom: description, route name and exit number, set only from
 * within the package and read through public getters.
 */
package com.zentatec.main.core.routearray;

public class SignpostInfo {

    public static final int SIGNTYPE_MAINROAD = 0;

    public static final int SIGNTYPE_HIGHWAY = 1;

    /**
     * Stays 0, and the strings stay null, until package code sets them.
     */
    private int geoAtomID;

    private String description;

    private String routeName;

    private String exitNumber;

    SignpostInfo() {
    }

    public String getDescription() {
        return description;
    }

    public String getExitNumber() {
        return exitNumber;
    }

    public int getGeoAtomID() {
        return geoAtomID;
    }

    public String getRouteName() {
        return routeName;
    }

    void setDescription(String description) {
        this.description = description;
    }

    void setExitNumber(String exitNumber) {
        this.exitNumber = exitNumber;
    }

    void setGeoAtomID(int geoAtomID) {
        this.geoAtomID = geoAtomID;
    }

    void setRouteName(String routeName) {
        this.routeName = routeName;
    }

}
