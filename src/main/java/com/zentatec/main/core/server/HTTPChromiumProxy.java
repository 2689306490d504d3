/*
 * Sends client requests to the Chromium server through a small array of started
 * HTTPConnectionQueue objects and tracks the login session that gates them. Each request method
 * builds a request object, usually calls validateLoggedIn, and enqueues the request on the queue
 * index chosen for its category. Queue 0 carries login, registration and other maintenance
 * traffic, and pause() and resume() never touch it; the other queues are paused at construction
 * and after a 3xx answer, and resumed after a successful login. Queues return responses through
 * notifyResponse, which turns the result headers into a ServerResponse for the request's listener.
 * Logins enqueued by validateLoggedIn name the proxy itself as listener, so their results come
 * back through serverRequestFinished and handleLRFinished, which set loggedIn and resume the
 * queues; the login tracking fields are shared across threads under serverRequestsLock.
 */
package com.zentatec.main.core.server;

import com.zentatec.main.core.Address;
import com.zentatec.main.core.Coordinate;
import com.zentatec.main.core.UserPreferences;
import com.zentatec.main.core.mapmatcher.EstimatedPosition;
import com.zentatec.main.core.simulation.SysLogFile;
import com.zentatec.main.ui.mapdrawer.TileDescriptor;

public class HTTPChromiumProxy extends ChromiumServer implements ServerRequestListener {

    public static final float COORDINATE_CONVERSION_FACTOR = 1e-5f;

    public static final String RESPONSEVALUEDELIMITER = ";";

    /**
     * Passed through setNumberOfActiveQueues, so it is clamped to 2..5 like any other count; with
     * 3 the map gets its own queue while positioning and navigation share queue 1.
     */
    private static final int DEFAULT_NUM_ACTIVE_QUEUES = 3;

    private static final int POSITIONINGSLOT = 1;

    private static final int MAPSLOT = 2;

    private static final int NAVIGATIONSLOT = 3;

    /**
     * Same index as POSITIONINGSLOT, so any category whose slot setNumberOfActiveQueues does not
     * assign lands on the positioning queue.
     */
    private static final int DEFAULTSLOT = 1;

    /**
     * Index 0 is the queue that pause() and resume() skip, which is why login requests placed here
     * can run while every other queue is paused.
     */
    private static final int MAINTENANCESLOT = 0;

    /**
     * the array of queues used for dispatching requests; each queue serves a request category like positioning
     * etc.
     */
    private HTTPConnectionQueue queues[];

    /**
     * Built by setPrefix and null until that method is called.
     */
    private String prefix;

    /**
     * Set to the empty string by the constructor; setPrefix takes its own suffix argument and does
     * not change this field.
     */
    private String suffix;

    /**
     * Written during response handling and by registerUser, and read by request methods without
     * taking serverRequestsLock, hence volatile.
     */
    private volatile boolean loggedIn;

    /**
     * Queue index per request category; these start from the defaults, are overwritten by
     * setNumberOfActiveQueues, and are read by every request method to pick a queue.
     */
    private int positioningSlot = POSITIONINGSLOT;

    private int mapSlot = DEFAULTSLOT;

    private int navigationSlot = DEFAULTSLOT;

    private int maintenanceSlot = MAINTENANCESLOT;

    /**
     * Set by setNumberOfActiveQueues before the array is built, so it also equals the length of
     * queues.
     */
    private int numActiveQueues;

    /**
     * The login most recently enqueued by validateLoggedIn; serverRequestFinished compares
     * responses to it by identity, so only this login is handled. Guarded by serverRequestsLock.
     */
    private ServerRequest loginRequest;

    /**
     * The request that triggered the pending login; loginFinished hands it back to
     * validateLoggedIn. Guarded by serverRequestsLock.
     */
    private ServerRequest loginCausingRequest;

    private final Object serverRequestsLock;

    /**
     * Replaced only when notifyResponse receives a non-empty session ID; read by getSessionID.
     */
    private volatile String sessionID;

    /**
     * Creates a new HTTPChromiumProxy by configuring and initializing the queues and queue-related data.
     */
    HTTPChromiumProxy() {
        this.suffix = "";
        this.loggedIn = false;
        // Overwritten by setNumberOfActiveQueues on the next lines.
        this.numActiveQueues = 2;
        this.serverRequestsLock = new Object();
        // With 3 the clamp keeps 3 and the switch falls through from case 3: mapSlot becomes 2,
        // positioningSlot 1 and maintenanceSlot 0, while navigationSlot keeps DEFAULTSLOT 1, so
        // route traffic shares the positioning queue.
        this.setNumberOfActiveQueues(DEFAULT_NUM_ACTIVE_QUEUES);
        // Sized after the clamp, so every slot index assigned above lies inside the array.
        this.queues = new HTTPConnectionQueue[this.numActiveQueues];
        for (int i = 0; i < this.numActiveQueues; i++) {
            this.queues[i] = new HTTPConnectionQueue(this, i);

            SysLogFile.getInstance().saveLogs("queues " + this.queues[i]);
            this.queues[i].start();
        }
        // Starts logged out: queues 1 and up are paused and only the maintenance queue at index 0
        // keeps running until a login succeeds and resume() is called.
        this.pause();
    }

    /**
     * Returns the value of the first header named x-chromium-ra-packets when isRaPackets is true,
     * or x-chromium-result-count when it is false. Names are matched case-insensitively and null
     * names are skipped. Returns -1 when the header is absent; a non-numeric value makes
     * Integer.parseInt throw NumberFormatException to the caller.
     */
    private int getChromiumResultCount(final String[] headerNames, final String[] headerValues, final boolean isRaPackets) {
        for (int i = 0, n = headerNames.length; i < n; ++i) {
            if (headerNames[i] != null) {
                if ((isRaPackets) && (headerNames[i].toLowerCase().equals("x-chromium-ra-packets"))) {
                    return Integer.parseInt(headerValues[i]);
                } else if ((!isRaPackets) && (headerNames[i].toLowerCase().equals("x-chromium-result-count"))) {
                    return Integer.parseInt(headerValues[i]);
                }
            }
        }
        return -1;
    }

    /**
     * Returns the value of the first header whose lowercased name equals headerName, or null when
     * none matches, so headerName must be given in lower case. headerValues is indexed alongside
     * headerNames. Any Throwable from one entry is printed and the scan continues with the next
     * entry.
     */
    private String getChromiumResultHeader(final String[] headerNames, final String[] headerValues, final String headerName) {
        for (int i = 0; i < headerNames.length; ++i) {
            try {
                if (headerNames[i] != null) {
                    if (headerNames[i].toLowerCase().equals(headerName)) {
                        return headerValues[i];
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Handles the response of the pending login request.
     * 
     * @param resp
     *            the response of the login request
     */
    private void handleLRFinished(final ServerResponse resp) {
        // Cleared first so that a second response for the same login no longer matches in
        // serverRequestFinished.
        synchronized (this.serverRequestsLock) {
            this.loginRequest = null;
        }
        // A transport error leaves loggedIn false and the worker queues paused; another login is
        // tried only when some request calls validateLoggedIn.
        if (resp.getHttpError() == HTTPRequest.HTTP_ERROR_NONE) {
            final int code = resp.getResultCode();
            switch (code) {
            case RESULT_CODE_OK:
                // Set before resume() so that request methods called once the queues run no longer
                // trigger another login.
                this.loggedIn = true;
                this.resume();
                break;

            // 303 is accepted silently: loggedIn stays false and the worker queues stay paused.
            // The case is reachable because notifyResponse re-queues 3xx results only when they
            // come from a queue other than the maintenance queue.
            case 303:
                break;

            default:
                SysLogFile.getInstance().saveLogs("unexpected result code: " + code + " | result text: \"" + resp.getResultText() + "\"");
                break;
            }
        }
        synchronized (this.serverRequestsLock) {
            // Cleared in every outcome, so a later loginFinished call passes null to
            // validateLoggedIn.
            this.loginCausingRequest = null;
        }
    }

    private void pause() {
        // Starts at 1 so the maintenance queue at index 0 keeps running and logins can still get
        // through while the session is being set up again.
        for (int i = 1; i < this.numActiveQueues; ++i) {
            this.queues[i].pause();
        }
    }

    private void resume() {
        // Also skips index 0, which pause() never stops; every other queue is resumed whatever the
        // value of loggedIn.
        for (int i = 1; i < this.numActiveQueues; ++i) {
            SysLogFile.getInstance().saveLogs("resuming queue" + i);
            this.queues[i].resumeThread();
        }
    }

    /**
     * Sets the given number of active queues and sets the queue-specific indices (as used by the
     * request methods) to the corresponding defaults.
     * 
     * @param n
     *            the given number of active queues
     */
    private void setNumberOfActiveQueues(final int n) {
        /* clamp the number of queues to the range 2..5 */
        final int queuesCount = n > 5 ? 5 : (n < 2 ? 2 : n);
        // The cases fall through: 4 sets the navigation, map, positioning and maintenance slots, 3
        // sets map and below, and 2 sets only positioning and maintenance. Slots that are not
        // reached keep their current value, and 5 has no case. Example: n = 7 clamps to 5, no slot
        // changes and numActiveQueues becomes 5.
        switch (queuesCount) {
        case 4:
            this.navigationSlot = NAVIGATIONSLOT;
        case 3:
            this.mapSlot = MAPSLOT;
        case 2:
            this.positioningSlot = POSITIONINGSLOT;
        case 1:
            this.maintenanceSlot = MAINTENANCESLOT;
        }
        // Stored after the switch so the constructor sizes the queue array from the clamped count.
        this.numActiveQueues = queuesCount;
    }

    /**
     * Returns whether the client is currently logged in to the server; if not, a login is requested
     * on behalf of the given causing request.
     * 
     * @param r
     *            the given causing request
     * @return <code>true</code>, if the client is currently logged in to the server
     */
    private boolean validateLoggedIn(final ServerRequest r) {
        boolean b = this.loggedIn;
        if (!b) {
            // Each call made while logged out enqueues a new login on the maintenance queue and
            // overwrites both tracking fields. With several callers only the last login and its
            // causing request are tracked, and the earlier logins end as an unexpected server
            // request in serverRequestFinished.
            synchronized (this.serverRequestsLock) {
                this.loginCausingRequest = r;
                this.loginRequest = this.requestLogin(this);
            }
            b = false;
        }
        // Request methods ignore this result and enqueue their request anyway, possibly on a queue
        // that pause() has stopped.
        return b;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zentatec.main.core.server.ChromiumServer#cancelRequests()
     */
    @Override
    public void cancelRequests() {
        // Forgets the pending login, so its response is later only logged as unexpected and does
        // not set loggedIn; loggedIn and the paused state are left as they are.
        synchronized (this.serverRequestsLock) {
            this.loginRequest = null;
            this.loginCausingRequest = null;
        }
        // Walks the whole array, including the maintenance queue; its length equals
        // numActiveQueues after construction.
        for (int i = 0; i < this.queues.length; ++i) {
            this.queues[i].clear();
            this.queues[i].abort();
        }
    }

    public String getPrefix() {
        return this.prefix;
    }

    protected String getSessionID() {
        return this.sessionID;
    }

    public String getSuffix() {
        return this.suffix;
    }

    /**
     * Runs the login check again for the request that caused the last login, and enqueues another
     * login if the client is still logged out. After handleLRFinished has run, the causing request
     * is null.
     */
    public void loginFinished() {
        this.validateLoggedIn(this.loginCausingRequest);
    }

    /**
     * Processes the received response from the server.
     * 
     * @param request
     * @param queueIdx
     * @param sessionID
     * @param header
     * @param headerValues
     * @param pathTilde
     * @param responseBody
     * @param httpError
     * @param contentEncoding
     */
    void notifyResponse(final HTTPRequest request, final int queueIdx, final String sessionID, final String[] header, final String[] headerValues, final String pathTilde, final byte[] responseBody, final int httpError, final String contentEncoding) {

        // A null or empty session ID in the response keeps the previous one.
        if ((sessionID != null) && (sessionID.length() > 0)) {
            this.sessionID = sessionID;
        }

        // Sound file and media responses skip result-code parsing: they are reported with
        // RESULT_CODE_OK and -1 for every count, whatever the result headers say.
        if ((request.cmdType == HTTPRequest.COMMAND_SOUND_FILE_DOWNLOAD) || (request.cmdType == HTTPRequest.COMMAND_MEDIA)) {
            final String resultText = this.getChromiumResultHeader(header, headerValues, "x-chromium-result-text");
            try {
                SysLogFile.getInstance().saveLogs("NOTIFY RESPONSE");
                request.notifyServerRequestFinished(new ServerResponse(request, RESULT_CODE_OK, resultText, -1, -1, -1, -1, pathTilde, responseBody, httpError, contentEncoding,
                        -1));
            } catch (final SecurityException e) {
                // Exceptions thrown while notifying the listener are printed and swallowed so that
                // they do not leave notifyResponse.
                e.printStackTrace();
            } catch (final RuntimeException e) {
                e.printStackTrace();
            }
        } else if (request.cmdType == HTTPRequest.COMMAND_OSM_SVG_TILE) {
            int resultCode;
            try {
                // Tile responses carry their code in x-sserver-result-code; a missing header makes
                // parseInt(null) throw NumberFormatException, so the code becomes -1.
                resultCode = Integer.parseInt(this.getChromiumResultHeader(header, headerValues, "x-sserver-result-code"));
            } catch (NumberFormatException e) {
                e.printStackTrace();
                resultCode = -1;
            }
            final String resultText = this.getChromiumResultHeader(header, headerValues, "x-sserver-result-text");
            try {
                request.notifyServerRequestFinished(new ServerResponse(request, resultCode, resultText, -1, -1, -1, -1, pathTilde, responseBody, httpError, contentEncoding,
                        -1));
            } catch (final SecurityException e) {
                e.printStackTrace();
            } catch (final RuntimeException e) {
                e.printStackTrace();
            }
        } else {
            int resultCode;
            try {
                // A missing or non-numeric x-chromium-result-code yields -1, which the checks
                // below treat like any other code under 100.
                resultCode = Integer.parseInt(this.getChromiumResultHeader(header, headerValues, "x-chromium-result-code"));
            } catch (NumberFormatException e) {
                e.printStackTrace();
                resultCode = -1;
            }

            String resultText = this.getChromiumResultHeader(header, headerValues, "x-chromium-result-text");

            // For codes under 100, including the -1 fallback, the response body replaces the
            // header text and is decoded with the platform default charset.
            if ((resultCode < 100) && (responseBody != null)) {
                resultText = new String(responseBody);
            }

            if (resultCode < 100) {
                resultText = responseBody != null ? new String(responseBody) : resultText;
            } else if ((resultCode >= 300) && (resultCode <= 399) && (queueIdx != this.maintenanceSlot)) {
                /* a 3xx result outside the maintenance queue: log in again and re-enqueue the request */
                this.loggedIn = false;
                // The steps run in order: the worker queues are paused, the maintenance queue is
                // resumed so the login can run, and a login is enqueued. Example: a map request
                // answered with 302 on queue 2 puts a login on queue 0 and goes back onto queue 2;
                // its listener gets nothing for the 302.
                this.pause();
                this.queues[this.maintenanceSlot].resumeThread();
                this.validateLoggedIn(request);
                // The request goes back to the queue that reported the response, which is not
                // necessarily its category slot.
                this.queues[queueIdx].enqueueRequest(request);
                return;
            }

            // packetCount comes from x-chromium-result-count and streamingSize from
            // x-chromium-ra-packets, and each is -1 when its header is missing.
            final int packetCount = this.getChromiumResultCount(header, headerValues, false);
            final int streamingSize = this.getChromiumResultCount(header, headerValues, true);

            int geoAtomsCount;
            try {
                final String geoAtomsCountAsString = this.getChromiumResultHeader(header, headerValues, "x-chromium-ra-geoatoms");
                // A missing header gives -1, and a malformed value is caught below and also gives
                // -1; routesCount follows the same rule.
                geoAtomsCount = (geoAtomsCountAsString == null) ? -1 : Integer.parseInt(geoAtomsCountAsString);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                geoAtomsCount = -1;
            }

            int routesCount;
            try {
                final String routesCountAsString = this.getChromiumResultHeader(header, headerValues, "x-chromium-ra-routes");
                routesCount = (routesCountAsString == null) ? -1 : Integer.parseInt(routesCountAsString);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                routesCount = -1;
            }
            try {
                // Reached for every code except a 3xx from a non-maintenance queue, so 3xx answers
                // to login and other maintenance requests reach their listeners here.
                request.notifyServerRequestFinished(new ServerResponse(request, resultCode, resultText, packetCount, streamingSize, geoAtomsCount, routesCount, pathTilde, responseBody, httpError,
                        contentEncoding, -1));
            } catch (final SecurityException e) {
                e.printStackTrace();
            } catch (final RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.zentatec.main.core.server.ChromiumServer#registerUser(java.lang.String, boolean, java.lang.String,
     * java.lang.String, java.lang.String, com.zentatec.main.core.server.ServerRequestListener)
     */
    @Override
    public ServerRequest registerUser(final String deviceID, final boolean trial, final String username, final String password, final String clientType, final ServerRequestListener listener) {
        final HTTPRegisterRequest r = new HTTPRegisterRequest(deviceID, trial, username, password, clientType, listener);
        // Marks the session as logged out before the registration is queued, so the next request
        // method that checks will enqueue a login; the worker queues are not paused here.
        this.loggedIn = false;
        this.queues[this.maintenanceSlot].enqueueRequest(r);
        return r;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.zentatec.main.core.server.ChromiumServer#requestAds(com.zentatec.main.core.Coordinate,
     * java.lang.String, java.lang.String, com.zentatec.main.core.server.ServerRequestListener)
     */
    @Override
    public ServerRequest requestAds(final Coordinate origin, final String keyword, final String size, final ServerRequestListener listener) {
        final HTTPLocalAdvertisement r = new HTTPLocalAdvertisement(origin, keyword, size, listener);
        // No login check: the advertisement is queued on the positioning queue without triggering
        // a login, so it depends on that queue's current paused state.
        this.queues[this.positioningSlot].enqueueRequest(r);
        return r;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.zentatec.main.core.server.ChromiumServer#requestBugOsmReport(java.lang.String,
     * com.zentatec.main.core.Coordinate, java.lang.String, java.lang.String, java.lang.String,
     * java.lang.String, java.lang.String, java.lang.String, boolean,
     * com.zentatec.main.core.server.ServerRequestListener)
     */
    @Override
    public ServerRequest requestBugOsmReport(final String type, final Coordinate where, final String description, final String actualRoute, final String gpsSource, final String phoneModel, final String phoneType, final String serverRequests,
            final boolean defaultText, final ServerRequestListener listener) {
        final HTTPRequest r = new HTTPOSMBugReport(type, where, description, actualRoute, gpsSource, phoneModel, phoneType, serverRequests, defaultText, listener);
        // Sent as POST and, like advertisements, queued without a login check.
        r.setRequestType(HTTPRequest.POST_METHOD);
        this.queues[this.positioningSlot].enqueueRequest(r);
        return r;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.zentatec.main.core.server.ChromiumServer#requestDownloadResourceRequest(java.lang.String,
     * com.zentatec.main.core.server.ServerRequestListener)
     */
    @Override
    public ServerRequest requestDownloadResourceRequest(final String url, final ServerRequestListener listener) {
        final HTTPDownloadResourceRequest r = new HTTPDownloadResourceRequest(url, listener);
        // The result of the check is ignored; the request is queued even while a login is pending,
        // and positioningSlot is 1 with the default queue count.
        this.validateLoggedIn(r);
        this.queues[this.positioningSlot].enqueueRequest(r);
        return r;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.zentatec.main.core.server.ChromiumServer#requestLocalSearchComments(long, int, int,
     * com.zentatec.main.core.server.ServerRequestListener)
     */
    @Override
    public ServerRequest requestLocalSearchComments(final long poiId, final int page, final int items, final ServerRequestListener listener) {
        final HTTPPoiCommentsRequest r = new HTTPPoiCommentsRequest(poiId, page, items, listener);
        this.validateLoggedIn(r);
        this.queues[this.positioningSlot].enqueueRequest(r);
        return r;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.zentatec.main.core.server.ChromiumServer#requestLocalSearchPoiList(java.lang.String,
     * com.zentatec.main.core.Coordinate, int, int, java.lang.String,
     * java.lang.String, java.lang.String, com.zentatec.main.core.server.ServerRequestListener)
     */
    @Override
    public ServerRequest requestLocalSearchPoiList(final String what, final Coordinate origin, final int radius, final int maxResults, final String sortMethod,
            final String category, final String keyword, final ServerRequestListener listener) {
        final HTTPPoiListRequest r = new HTTPPoiListRequest(what, origin, radius, maxResults, sortMethod, category, keyword, listener);
        this.validateLoggedIn(r);
        this.queues[this.positioningSlot].enqueueRequest(r);
        return r;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.zentatec.main.core.server.ChromiumServer#requestLocalSearchPoiList(java.lang.String,
     * java.lang.String, int, int, java.lang.String, java.lang.String, java.lang.String,
     * com.zentatec.main.core.server.ServerRequestListener)
     */
    @Override
    public ServerRequest requestLocalSearchPoiList(final String what, final String where, final int radius, final int maxResults, final String sortMethod, final String category, final String keyword,
            final ServerRequestListener listener) {
        final HTTPPoiListRequest r = new HTTPPoiListRequest(what, where, radius, maxResults, sortMethod, category, keyword, listener);
        this.validateLoggedIn(r);
        this.queues[this.positioningSlot].enqueueRequest(r);
        return r;
    }

    /**
     * Requests a login.
     * <p>
     * The call may return immediately, and the result(/eventual error) of the login can be checked by
     * means of the ServerRequest's methods.
     * 
     * @param listener
     *            further login processing can be handled by this listener
     */
    public ServerRequest requestLogin(final ServerRequestListener listener) {
        // Credentials come from the stored preferences userLogin, userToken, trialDeviceID and
        // isUserTrial; HTTPLoginRequest sends only the device ID when the trial flag is set,
        // otherwise the username and token.
        final UserPreferences up = UserPreferences.getInstance();
        final HTTPLoginRequest lr = new HTTPLoginRequest(up.getStringPreference("userLogin"), up.getStringPreference("userToken"), up
                .getStringPreference("trialDeviceID"), up.getBooleanPreference("isUserTrial"), listener);
        // Logins go on the maintenance queue, the one that pause() leaves running.
        this.queues[this.maintenanceSlot].enqueueRequest(lr);
        return lr;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.zentatec.main.core.server.ChromiumServer#requestLogin(java.lang.String, java.lang.String,
     * boolean, com.zentatec.main.core.server.ServerRequestListener)
     */
    @Override
    public ServerRequest requestLogin(final String user, final String token, final boolean trial, final ServerRequestListener listener) {
        final UserPreferences up = UserPreferences.getInstance();
        // Only the user and token come from the caller; the device ID and the trial flag are still
        // read from preferences.
        final HTTPLoginRequest lr = new HTTPLoginRequest(user, token, up.getStringPreference("trialDeviceID"), up.getBooleanPreference("isUserTrial"), listener);
        this.queues[this.maintenanceSlot].enqueueRequest(lr);
        return lr;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.zentatec.main.core.server.ChromiumServer#requestMap(com.zentatec.main.core.Coordinate,
     * int, int, int, int, int, boolean, int, com.zentatec.main.core.mapmatcher.EstimatedPosition,
     * boolean, int, boolean, boolean, boolean, int, boolean,
     * com.zentatec.main.core.server.ServerRequestListener)
     */
    @Override
    public ServerRequest requestMap(final Coordinate origin, final int resolution, final int width, final int height, final int rotationAngle, final int colorDepth, final boolean drawRoute, final int currentRoute,
            final EstimatedPosition currentPosition, final boolean traffic, final int mapFormat, final boolean nightView, final boolean isOverview, final boolean showPois, final int poiMode,
            final boolean showRouteArrows, final ServerRequestListener listener) {
        final HTTPMapRequest mr = new HTTPMapRequest(origin, resolution, width, height, rotationAngle, colorDepth, drawRoute, currentRoute, currentPosition, traffic, mapFormat, nightView, isOverview,
                showPois, poiMode, showRouteArrows, listener);
        this.validateLoggedIn(mr);
        // mapSlot is 2 with the default three queues, so map requests do not wait behind
        // positioning or route traffic.
        this.queues[this.mapSlot].enqueueRequest(mr);
        return mr;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.zentatec.main.core.server.ChromiumServer#requestMedia(java.lang.String,
     * com.zentatec.main.core.server.ServerRequestListener)
     */
    @Override
    public ServerRequest requestMedia(final String url, final ServerRequestListener listener) {
        final HTTPMediaRequest r = new HTTPMediaRequest(url, listener);
        // Media downloads skip the login check and run on the maintenance queue, which keeps
        // running while logged out.
        this.queues[this.maintenanceSlot].enqueueRequest(r);
        return r;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.zentatec.main.core.server.ChromiumServer#requestNamesList(com.zentatec.main.core.Address,
     * boolean, int, int, com.zentatec.main.core.server.ServerRequestListener)
     */
    @Override
    public ServerRequest requestNamesList(final Address address, final boolean fuzzy, final int maxResults, final int version, final ServerRequestListener listener) {
        final HTTPNamesRequest nr = new HTTPNamesRequest(address, fuzzy, maxResults, version, listener);
        this.validateLoggedIn(nr);
        this.queues[this.positioningSlot].enqueueRequest(nr);
        return nr;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.zentatec.main.core.server.ChromiumServer#requestOsmBugDetails(long,
     * com.zentatec.main.core.server.ServerRequestListener)
     */
    @Override
    public ServerRequest requestOsmBugDetails(final long bugId, final ServerRequestListener listener) {
        final HTTPOSMBugDetails r = new HTTPOSMBugDetails(bugId, listener);
        this.validateLoggedIn(r);
        this.queues[this.positioningSlot].enqueueRequest(r);
        return r;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.zentatec.main.core.server.ChromiumServer#requestOsmBugList(int, int,
     * com.zentatec.main.core.server.ServerRequestListener)
     */
    @Override
    public ServerRequest requestOsmBugList(final int items, final int page, final ServerRequestListener listener) {
        final HTTPOSMBugList r = new HTTPOSMBugList(items, page, listener);
        this.validateLoggedIn(r);
        this.queues[this.positioningSlot].enqueueRequest(r);
        return r;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.zentatec.main.core.server.ChromiumServer#requestOsmSvgTiles(com.zentatec.main.ui.mapdrawer
     * .TileDescriptor, int, com.zentatec.main.core.server.ServerRequestListener)
     */
    @Override
    public ServerRequest requestOsmSvgTiles(final TileDescriptor tileDescriptor, final int navigationMode, final ServerRequestListener listener) {
        final HTTPRequest r = new HTTPOsmTilesRequest(tileDescriptor, navigationMode, listener);
        // The retry count RETRY_FOREVER (-1) is passed on as is; its handling lies in the request class.
        r.setShouldRetry(true);
        r.setRetryCount(HTTPRequest.RETRY_FOREVER);
        this.queues[this.mapSlot].enqueueRequest(r);
        // Resumes every non-maintenance queue even when loggedIn is false, so tile requests are
        // not held back by a pending login; this also releases queued requests of other
        // categories.
        resume();

        SysLogFile.getInstance().saveLogs("The tileDescriptor request was enqueued ");
        return r;
    }

    /* (non-Javadoc)
    * @see
    * com.zentatec.main.core.server.ChromiumServer#requestPOIGalleryImage(long, int,
    * int, com.zentatec.main.core.server.ServerRequestListener)
    */
    @Override
    public ServerRequest requestPOIGalleryImage(final long poiId, final int page, final int items, final ServerRequestListener listener) {
        final HTTPLocalSearchGalleryRequest request = new HTTPLocalSearchGalleryRequest(poiId, page, items, listener);
        this.validateLoggedIn(request);
        this.queues[this.positioningSlot].enqueueRequest(request);
        return request;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.zentatec.main.core.server.ChromiumServer#requestResourcesURL(int, boolean, boolean,
     * com.zentatec.main.core.server.ServerRequestListener)
     */
    @Override
    public ServerRequest requestResourcesURL(final int buildNo, final boolean soundStream, final boolean emulator, final ServerRequestListener listener) {
        final HTTPResourcesURLRequest r = new HTTPResourcesURLRequest(buildNo, soundStream, emulator, listener);
        // Resource URL lookups skip the login check and use the maintenance queue.
        this.queues[this.maintenanceSlot].enqueueRequest(r);
        return r;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.zentatec.main.core.server.ChromiumServer#requestReverseAddressRequest(float, float,
     * com.zentatec.main.core.server.ServerRequestListener)
     */
    @Override
    public ServerRequest requestReverseAddressRequest(final float longitude, final float latitude, final ServerRequestListener listener) {
        final HTTPReverseRequest r = new HTTPReverseRequest(longitude, latitude, listener);
        this.validateLoggedIn(r);
        this.queues[this.positioningSlot].enqueueRequest(r);
        return r;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.zentatec.main.core.server.ChromiumServer#requestRoute(com.zentatec.main.core.Coordinate,
     * com.zentatec.main.core.Coordinate, int, int, int, int, int,
     * com.zentatec.main.core.Coordinate, com.zentatec.main.core.server.ServerRequestListener)
     */
    @Override
    public ServerRequest requestRoute(final Coordinate origin, final Coordinate destination, final int mode, final int vehicle, final int routeArrayMode, final int packetSize,
            final int unitType, final Coordinate direction, final ServerRequestListener listener) {
        final HTTPRouteRequest rr = new HTTPRouteRequest(origin, destination, mode, vehicle, routeArrayMode, packetSize, unitType, direction, listener);
        this.validateLoggedIn(rr);
        // navigationSlot stays DEFAULTSLOT (1) with three queues, so route requests share the
        // positioning queue; only a count of four gives them index 3.
        this.queues[this.navigationSlot].enqueueRequest(rr);
        return rr;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.zentatec.main.core.server.ChromiumServer#requestRoutePacket(int,
     * com.zentatec.main.core.Coordinate, int, boolean,
     * com.zentatec.main.core.server.ServerRequestListener)
     */
    @Override
    public ServerRequest requestRoutePacket(final int packetIndex, final Coordinate curPoint, final int curGeoAtomID, final boolean compressed, final ServerRequestListener listener) {
        final HTTPPacketRequest pr = new HTTPPacketRequest(packetIndex, curPoint, curGeoAtomID, compressed, listener);
        this.validateLoggedIn(pr);
        this.queues[this.navigationSlot].enqueueRequest(pr);
        return pr;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.zentatec.main.core.server.ChromiumServer#requestSoundFileDownload(java.lang.String,
     * java.lang.String, int, int, int, com.zentatec.main.core.server.ServerRequestListener)
     */
    @Override
    public ServerRequest requestSoundFileDownload(final String type, final String bitrate, final int startIndex, final int limit, final int version, final ServerRequestListener listener) {
        final HTTPSoundFileRequest r = new HTTPSoundFileRequest(type, bitrate, startIndex, limit, version, listener);
        this.queues[this.maintenanceSlot].enqueueRequest(r);
        return r;
    }

    /**
     * This method gets called by ServerRequests when they are finished with processing.
     * 
     * @param resp
     *            the ServerResponse corresponding to the ServerRequest that is notifying
     */
    @Override
    public void serverRequestFinished(final ServerResponse resp) {
        // The proxy is the listener of the logins that validateLoggedIn enqueues, so their
        // responses arrive here.
        final ServerRequest r = resp.getServerRequest();
        ServerRequest lr;
        synchronized (this.serverRequestsLock) {
            lr = this.loginRequest;
        }
        // Compares by identity with the currently tracked login: a superseded login, or one
        // forgotten by cancelRequests, takes the else branch and is only logged.
        if (r == lr) {
            this.handleLRFinished(resp);
        } else {
            SysLogFile.getInstance().saveLogs("unexpected server request: " + r);
        }
    }

    /**
     * sets the prefix for requesting data
     * 
     * @param protocol
     * @param host
     * @param httpPort
     * @param suffix
     */
    public final void setPrefix(final String protocol, final String host, final int httpPort, final String suffix) {
        // For protocol "https", host "h", port 443 and suffix "s", this gives "https", then
        // HTTP_PROTOCOL_DELIMITER, then "h:443/s?". A null suffix gives "h:443/?". The suffix field
        // is left unchanged.
        this.prefix = protocol + HTTPRequest.HTTP_PROTOCOL_DELIMITER + host + ':' + httpPort + '/' + ((suffix != null) ? suffix : "") + '?';
    }
}
