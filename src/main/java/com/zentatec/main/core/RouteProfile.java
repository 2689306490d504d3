/*
 * Holds route preferences and persists them in a versioned binary layout: a version int followed
 * by five ints.
 */
package com.zentatec.main.core;

import com.zentatec.main.core.server.ChromiumServer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;

public class RouteProfile implements Serializable {

    /**
     * Format version
     **/
    private static final int VERSION = 1;

    public int tollroadsPreferred;
    public int motorwaysPreferred;
    public int ferriesPreferred;
    /**
     * Car profile and short mode are the defaults until read or assignment changes them.
     */
    public int profile = ChromiumServer.VEHICLE_CAR;
    public int type = ChromiumServer.MODE_SHORT;

    public RouteProfile() {
    }

    /**
     * Fields are read in the same order write() emits them: ferries, motorways, profile,
     * tollroads, type. An unknown version throws IOException after consuming only the version int,
     * leaving all fields unchanged.
     */
    public void read(DataInputStream in) throws IOException {
        int version = in.readInt();

        switch (version) {
            case VERSION:
                ferriesPreferred = in.readInt();
                motorwaysPreferred = in.readInt();
                profile = in.readInt();
                tollroadsPreferred = in.readInt();
                type = in.readInt();
                break;
            default:
                throw new IOException("Unknown record store version");
        }
    }

    public void write(DataOutputStream out) throws IOException {
        out.writeInt(VERSION);
        out.writeInt(ferriesPreferred);
        out.writeInt(motorwaysPreferred);
        out.writeInt(profile);
        out.writeInt(tollroadsPreferred);
        out.writeInt(type);
    }
}
