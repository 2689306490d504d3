package com.zentatec.main.ui;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.zentatec.main.core.NavigationModel;
import com.zentatec.main.core.Position;
import com.zentatec.main.core.UserPreferences;
import com.zentatec.main.core.positioning.Positioner;
import com.zentatec.main.core.simulation.SysLogFile;
import com.zentatec.main.device.recordstore.RouteDAO;
import com.zentatec.main.ui.mapdrawer.TileAgent;
import com.zentatec.main.ui.mapdrawer.TileDescriptor;
import com.zentatec.main.ui.osmtiles.TileUpdater;

/**
 * Class to retrieve tiles in advance at startup. As soon as an initial
 * position is known, the tiles around it are requested.
 */
public class TileStartupPrefetcher {
    /**
     * Created eagerly, so getInstance() never returns null. The context and location manager
     * belong to this instance, but routeDAO and tilesDownloaded are static and shared.
     */
    private static TileStartupPrefetcher INSTANCE = new TileStartupPrefetcher();

    public static TileStartupPrefetcher getInstance() {
        return INSTANCE;
    }

    public static RouteDAO routeDAO;
    /**
     * Maximum age of a position measured by the system's GPS.
     */
    private static final long MAX_POSITION_AGE = 5 * 60 * 1000;

    /**
     * Stays false until processPosition() has run. resume() uses it to decide whether to query the
     * position again.
     */
    private static boolean tilesDownloaded = false;

    private Context context;

    private LocationManager locationManager;

    private TileLocationListener listener = new TileLocationListener();

    private TileStartupPrefetcher() {
    }

    /**
     * Requests the tiles around the given position for both tile modes and
     * sets it as the raw position.
     * 
     * @param position
     *            the start position
     */
    private void processPosition(Position position) {
        SysLogFile.getInstance().saveLogs("PROCESS POSITION");
        // Both tile modes, car and pedestrian, are requested for the same start position.
        requestAndSaveInitialTiles(position, NavigationModel.MODE_NORMAL);
        requestAndSaveInitialTiles(position, NavigationModel.MODE_PEDESTRIAN);
        NavigationModel.getInstance().setRawPosition(position);
        // Set once the requests for both modes have been issued, so later resume() calls will not
        // query the location again.
        tilesDownloaded = true;
    }

    /**
     * Method that calculates the initial 9 tiles, the tile containing the start
     * position and its neighbours, and requests those that are not stored yet.
     */
    private void requestAndSaveInitialTiles(Position startPos, int navMode) {
        TileUpdater tu = TileUpdater.getInstance();
        // All nine neighbours share this tile's zoom. Only tileX and tileY are shifted by one.
        TileDescriptor startingTile = TileAgent.getTileDescriptorForPosition(startPos.longitude, startPos.latitude);

        // Row-major order, top-left to bottom-right. Index 4 is the tile that contains the start
        // position.
        TileDescriptor[] td = { // builds an array with all tiles that are part of the initial 3x3
                new TileDescriptor(startingTile.tileX - 1, startingTile.tileY - 1, startingTile.zoom),
                new TileDescriptor(startingTile.tileX, startingTile.tileY - 1, startingTile.zoom),
                new TileDescriptor(startingTile.tileX + 1, startingTile.tileY - 1, startingTile.zoom),
                new TileDescriptor(startingTile.tileX - 1, startingTile.tileY, startingTile.zoom),
                new TileDescriptor(startingTile.tileX, startingTile.tileY, startingTile.zoom),
                new TileDescriptor(startingTile.tileX + 1, startingTile.tileY, startingTile.zoom),
                new TileDescriptor(startingTile.tileX - 1, startingTile.tileY + 1, startingTile.zoom),
                new TileDescriptor(startingTile.tileX, startingTile.tileY + 1, startingTile.zoom),
                new TileDescriptor(startingTile.tileX + 1, startingTile.tileY + 1, startingTile.zoom) };

        for (int i = 0; i < 9; i++) {
            SysLogFile.getInstance().saveLogs("index is " + i + " navMode " + navMode);
            // The mode must be set before the lookup below, because stored tiles are keyed by x,
            // y, zoom and mode.
            td[i].tileMode = navMode;

            // routeDAO must already exist, created by setUpDB() or getRouteDAO(). Only tiles not
            // found in the database are passed to the updater.
            if (routeDAO.getTileData(td[i].tileX, td[i].tileY, td[i].zoom, td[i].tileMode) != null) {
                SysLogFile.getInstance().saveLogs("TILE EXISTS");
            } else {
                SysLogFile.getInstance().saveLogs("TILE NOT EXISTS ");
                tu.notifyTilesNeeded(td[i], null, false);
            }
        }
    }

    /**
     * @return RouteDAO object used to interract with the databese
     */
    public RouteDAO getRouteDAO() {
        // Created lazily with the current context. The database is opened on every call, not only
        // on creation.
        if (routeDAO == null) {
            routeDAO = new RouteDAO(context);
        }
        routeDAO.openDatabase();
        return routeDAO;
    }

    /**
     * Checks if GPS or Network location are enabled in device settings
     * 
     * @return true if enabled false otherwise
     */
    public boolean isLocationEnabled() {
        // Requires setContext() first, because locationManager is only assigned there.
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Stops listening for location updates.
     */
    public void pause() {
        // locationManager is null until setContext() has been called.
        if (locationManager != null) {
            locationManager.removeUpdates(listener);
        }
    }

    /**
     * Query the system's GPS. If a cached position is available and is not too
     * old, it will be used immediately.
     * 
     */
    public void requestInitialPosition() {
        // setContext() must run first. It also supplies the location manager used below.
        if (context == null) {
            SysLogFile.getInstance().saveLogs("NO CONTEXT SET");
            throw new IllegalStateException("No Context has been set");

        }

        Criteria criteria = new Criteria();
        // Coarse accuracy with cost allowed, so a network provider qualifies. Because enabledOnly
        // is true, provider is null when no matching provider is enabled.
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        criteria.setCostAllowed(true);
        String provider = locationManager.getBestProvider(criteria, true);
        android.location.Location lastKnown = null;
        if (provider != null) {
            lastKnown = locationManager.getLastKnownLocation(provider);
        }

        long lastKnownTime = 0;
        if (lastKnown != null) {
            double lat = lastKnown.getLatitude();
            double lon = lastKnown.getLongitude();
            double accuracy = lastKnown.getAccuracy();
            lastKnownTime = lastKnown.getTime();
        }

        // Preferences are read through the context, so the context is handed over before the
        // lookup.
        UserPreferences.getInstance().setContext(context);
        int gpsMode = UserPreferences.getInstance().getIntPreference("gpsMode");

        // When gpsMode is 1, no position is requested and no tiles are prefetched.
        if (gpsMode != Positioner.GPSMODE_ROUTE) {
            // lastKnownTime stays 0 without a last known location, so the difference is far above
            // MAX_POSITION_AGE (5 * 60 * 1000 = 300000 ms, five minutes). The cached branch is
            // therefore only taken with a fix younger than that. Otherwise, if a provider is
            // enabled, updates are requested every 200 ms with no minimum distance.
            if ((System.currentTimeMillis() - lastKnownTime) < MAX_POSITION_AGE) {
                // accept cached position
                Position position = new Position((float) lastKnown.getLongitude(), (float) lastKnown.getLatitude(), 0, 0);
                NavigationModel.getInstance().getRawPositionHistory().addFrom(position);
                processPosition(position);
            } else if (provider != null) {
                // query the system's GPS
                locationManager.requestLocationUpdates(provider, 200, 0, listener);
            }
        }
    }

    /**
     * Requests the initial position again if the initial tiles were not
     * requested yet.
     */
    public void resume() {
        if (!tilesDownloaded) {
            requestInitialPosition();
        }
    }

    /**
     * Sets the contexts of the caller for preference storage and others.
     * 
     * @param context
     *            the context to set
     */
    public void setContext(Context context) {
        this.context = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Sets a reference to the route data access object
     */
    public void setUpDB() {
        SysLogFile.getInstance().saveLogs("SETUP DB");
        routeDAO = new RouteDAO(context);
        // Replaces any earlier routeDAO and reopens its database. deleteTiles() then empties the
        // tile store, so the next prefetch requests all nine tiles per mode.
        routeDAO.closeDatabase();
        routeDAO.openDatabase();
        // database is cleaned here
        routeDAO.deleteTiles();
    }

    /**
     * One-shot listener. It handles the first fix and then unregisters itself.
     */
    private class TileLocationListener implements LocationListener {

        @Override
        public void onLocationChanged(android.location.Location location) {
            SysLogFile.getInstance().saveLogs("On Location changed");
            Position position = new Position((float) location.getLongitude(), (float) location.getLatitude(), 0, 0);

            // Unlike the cached path, the position is processed before it is added to the history.
            processPosition(position);
            NavigationModel.getInstance().getRawPositionHistory().addFrom(position);

            // Removes this same listener instance, which is the one registered in
            // requestInitialPosition() and in pause().
            locationManager.removeUpdates(listener);
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    }
}
