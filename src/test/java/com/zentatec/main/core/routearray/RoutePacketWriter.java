package com.zentatec.main.core.routearray;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Test helper: writes a one-route packet in RouteArray.readData's layout (destination, geo atoms,
 * route 0) and loads it into the manager's route array as the manager does.
 */
public final class RoutePacketWriter {
    private final ByteArrayOutputStream atoms = new ByteArrayOutputStream(), items = new ByteArrayOutputStream();
    private final DataOutputStream a = new DataOutputStream(atoms), r = new DataOutputStream(items);
    private int atomCount, itemCount;

    private static int fx(double v) {
        return (int) Math.round(v * 100000);
    }

    /** A geo atom of the given type and attributes with one name and its shape points (lon, lat, ...). */
    public RoutePacketWriter atom(int id, int type, int attributes, String name, double... lonLat) throws IOException {
        atomCount++;
        a.writeInt(id);
        a.writeShort(type);
        a.writeByte(0);
        a.writeByte(0);
        a.writeInt(attributes);
        a.writeShort(lonLat.length / 2);
        for (double v : lonLat) a.writeInt(fx(v));
        a.writeByte(0); // country
        for (int i = 0; i < 4; i++) a.writeInt(fx(lonLat[i % 2 == 0 ? 0 : 1]));
        a.writeShort(0); // speed limit
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        a.writeByte(1);
        a.writeByte(n.length);
        a.write(n);
        a.writeByte(0); // route names
        a.writeByte(0); // signposts
        return this;
    }

    /** A route item on geo atom id starting at (lon, lat); crossroads as {geoAtomId, lon, lat, type} quadruples. */
    public RoutePacketWriter item(int geoAtomId, double lon, double lat, int d2d, int attributes, double... crossroads) throws IOException {
        itemCount++;
        r.writeInt(fx(lon));
        r.writeInt(fx(lat));
        r.writeInt(d2d);
        r.writeInt(d2d / 10);
        r.writeInt(geoAtomId);
        r.writeInt(attributes);
        r.writeByte(0);
        r.writeByte(crossroads.length / 4);
        for (int i = 0; i < crossroads.length; i += 4) {
            r.writeInt((int) crossroads[i]);
            r.writeInt(fx(crossroads[i + 1]));
            r.writeInt(fx(crossroads[i + 2]));
            r.writeShort((int) crossroads[i + 3]);
            r.writeInt(2 << 9); // open in both directions
            r.writeByte(0);
        }
        r.writeByte(0);
        return this;
    }

    public byte[] bytes(int destGeoAtomId, double destLon, double destLat, int length) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        d.writeByte(1);
        d.writeInt(fx(destLon));
        d.writeInt(fx(destLat));
        d.writeInt(destGeoAtomId);
        d.writeByte(1);
        d.writeShort(atomCount);
        d.write(atoms.toByteArray());
        d.writeByte(1);
        d.writeShort(1);
        d.writeShort(0); // route 0
        d.writeByte(1);
        d.writeInt(length);
        d.writeInt(length / 10);
        d.writeShort(0xFFFF);
        d.writeInt(0);
        d.writeShort(itemCount);
        d.write(items.toByteArray());
        return out.toByteArray();
    }

    /** Loads the packet as the manager does: fresh route slots, packet index 1, readData under the array's lock. */
    public static RouteArray load(byte[] packet) throws IOException {
        RouteArray routeArray = RouteArrayManager.getRouteArrayInstance();
        synchronized (routeArray) {
            routeArray.setInformation(1, 1);
            routeArray.currentPacketDownloadedIndex = 1;
            routeArray.readData(packet);
        }
        return routeArray;
    }
}
