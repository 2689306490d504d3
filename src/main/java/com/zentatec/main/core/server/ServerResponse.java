package com.zentatec.main.core.server;

/**
 * Instances of <code>ServerResponse</code> are passed to the listening
 * <code>ServerRequestListener</code>.
 * <p>
 * This class as no knowledge about success and error information. The exact
 * intepretation of the result fields is left to the
 * {@link ServerRequestListener}.
 * <p>
 */
public class ServerResponse {

    /**
     * One shared empty array stands in for every missing payload, so getRawData never returns
     * null.
     */
    private static final byte[] NO_DATA = new byte[0];
    /**
     * The {@link ServerRequest} that was sent to the server resulting in this
     * ServerResponse.
     */
    private final ServerRequest serverRequest;
    /* from the packet: */
    private final int resultCode;
    private final String resultText;
    private final int resultCount;
    private int packetResultCount;
    private int geoAtomsCount;
    private int routesCount;
    /**
     * The encoding the server gave for rawData. Readers of rawData should decode with it.
     */
    private final String encoding;
    private final byte[] rawData;
    /* from the encapsulating HTTP response: */
    private final int httpError;
    private final String httpErrorMessage;
    private final int backendResultCode;
    

    /**
     * Creates a server response based on the processing of a packet.
     * 
     * @param request
     * @param resultCode
     * @param resultText
     * @param resultCount
     * @param encoding the encoding of the receivedData byte stream (as returned
     *        by the server)
     * @param rawData the data as received from the server
     */
    public ServerResponse(ServerRequest request, int resultCode,
            String resultText, int resultCount, int packetResultCount, int geoAtomsCount, int routesCount, String encoding,
            byte[] rawData, int httpError, String httpErrorMessage, int backendResultCode) {
        this.serverRequest = request;
        this.resultCode = resultCode;
        this.resultText = resultText;
        this.resultCount = resultCount;
        this.packetResultCount = packetResultCount;
        this.geoAtomsCount = geoAtomsCount;
        this.routesCount = routesCount;
        this.encoding = encoding;
        // A null payload becomes NO_DATA. A non-null array is stored as given, not copied.
        this.rawData = (rawData == null) ? NO_DATA : rawData;
        this.httpError = httpError;
        this.httpErrorMessage = httpErrorMessage;
        this.backendResultCode = backendResultCode;
    }

    public int getBackendResultCode() {
		return backendResultCode;
	}
     
     public String getEncoding() {
         return encoding;
     }
     
     public int getGeoAtomsCount() {
         return geoAtomsCount;
     }

    public int getHttpError() {
        return httpError;
    }

    public String getHttpErrorMessage() {
        return httpErrorMessage;
    }

    public int getPacketResultCount() {
		return packetResultCount;
	}
    
    /**
     * Returns the data received from the server. NEVER null.
     * 
     * @return
     */
    public byte[] getRawData() {
        // The stored array itself is returned, so a caller who changes it also changes this
        // response.
        return rawData;
    }

    public int getResultCode() {
        return resultCode;
    }

    public int getResultCount() {
        return resultCount;
    }

    public String getResultText() {
        return resultText;
    }

    public int getRoutesCount() {
        return routesCount;
    }
    
    public ServerRequest getServerRequest() {
        return serverRequest;
    }
    
    public String toString() {
        // backendResultCode is not printed. rawData is shown only by its length.
        return "com.zentatec.main.core.server.ServerResponse[" + "serverRequest="
                        + serverRequest + ", " + "resultCode=" + resultCode + ", "
                        + "resultText='" + resultText + '\'' + ", "
                        + "resultCount=" + resultCount + ", "
                        + "packetResultCount=" + packetResultCount + ", "
                        + "geoAtomsCount=" + geoAtomsCount + ", "
                        + "routesCount=" + routesCount + ", "
                        + "encoding='" + encoding + '\'' + ", "
                        + "rawData" + (rawData == null ? "=null" : ".length=" + rawData.length) + ", "
                        + "httpError=" + httpError + ", "
                        + "httpErrorMessage='" + httpErrorMessage + '\'' + ']';
    }
}
