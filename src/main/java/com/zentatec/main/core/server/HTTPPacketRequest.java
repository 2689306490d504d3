package com.zentatec.main.core.server;

import com.zentatec.main.core.Coordinate;

/**
 * Implementation of the packet request over HTTP
 * 
 */
public class HTTPPacketRequest extends HTTPRequest implements PacketRequest {
    // packet id
    static String REQPARAM_PACKETID = "packet_idx";

    // the current position in the current route
    static String REQPARAM_CURPOINT = "cur_point";

    static String REQPARAM_COMRESED = "compressed";

    // the packet ID
    protected int packetIndex;

    // the current position in the current route
    protected Coordinate curPoint;

    // the current geoAtomID
    protected int curGeoAtomID;

    // if the response will be compressed
    protected boolean compressed;

    /**
     * Constructor.
     * 
     * @param packetIndex
     *        the packet ID
     * @param curPoint
     *        the current position in the current route
     * @param listener
     *        the request listener
     */
    public HTTPPacketRequest(int packetIndex, Coordinate curPoint, int curGeoAtomID, boolean compressed, ServerRequestListener listener) {
        super(COMMAND_ROUTEPACKET, listener);
        this.packetIndex = packetIndex;
        this.curPoint = curPoint;
        this.curGeoAtomID = curGeoAtomID;
        this.compressed = compressed;
    }

    /**
     * Gets the specific data for the current request
     * 
     * @param buffer
     *        the string buffer to add the data to
     */
    void encodeParams(StringBuffer buffer) {
        encodeParam(buffer, REQPARAM_PACKETID, encode(packetIndex), false);
        encodeParam(buffer, REQPARAM_CURPOINT, encode(curPoint), false);
        encodeParam(buffer, REQPARAM_VERSION, encode(5), false);
        if (curGeoAtomID > 0) {
            encodeParam(buffer, REQPARAM_CURID, encode(curGeoAtomID), false);
        }
        encodeParam(buffer, REQPARAM_COMRESED, encode(compressed), true);

    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zentatec.main.core.server.PacketRequest#getPacketIndex()
     */
    public int getPacketIndex() {
        return packetIndex;
    }

    boolean isGzipCompressionRequested() {
        return true;
    }

}
