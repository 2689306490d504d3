package com.zentatec.main.core.routearray;

import com.zentatec.main.core.Coordinate;
import com.zentatec.main.core.NavigationModel;
import com.zentatec.main.core.RouteErrorListener;
import com.zentatec.main.core.RouteForTile;
import com.zentatec.main.core.RouteProfile;
import com.zentatec.main.core.UserPreferences;
import com.zentatec.main.core.mapmatcher.EstimatedPosition;
import com.zentatec.main.core.server.ChromiumServer;
import com.zentatec.main.core.server.HTTPRequest;
import com.zentatec.main.core.server.ServerRequest;
import com.zentatec.main.core.server.ServerRequestListener;
import com.zentatec.main.core.server.ServerResponse;
import com.zentatec.main.core.simulation.SysLogFile;
import com.zentatec.main.ui.mapdrawer.MapSurfaceView;
import com.zentatec.main.ui.mapdrawer.TileDescriptor;
import com.zentatec.main.ui.workflow.ShowMapWorkflow;

import java.util.ArrayList;
import java.util.Vector;

/**
 * Downloads the packets of the newest route one by one into the one RouteArray on its own thread,
 * keeps the array fed from the database and collected behind the position, and reroutes by itself
 * in car mode. Packet indexes run from 0; 203 means the packet is not ready yet, 101 ends the
 * download (the packet protocol is written down in the replacement server's file header).
 */
public class RouteArrayManager implements Runnable, ServerRequestListener {

	private static final RouteArrayManager instance = new RouteArrayManager();

	private static final RouteArray routeArray = new RouteArray();

	private static final RouteItemIterator itemIterator = new RouteItemIterator(routeArray);

	/** The worker wakes up at least this often, in ms. */
	private static final int WAIT_TIME = 500;

	/** Delay before a packet that was not ready, or failed, is asked for again, in ms. */
	private static final int PACKET_RETRY_DELAY = 1000;

	private static final int MAX_RETRIES = 3;

	/** Off-route cycles counted by EngineRunner after which a car route is calculated anew. */
	private static final int OUT_OF_ROUTE_HITS_FOR_REROUTE = 3;

	public static boolean rerouting;

	public static int routingCount;

	public static String osmServerReuest;

	private static volatile boolean packetPending;

	private static volatile boolean lastPacketReceived;

	private Thread worker;

	private volatile boolean suspended;

	private RoutePacketListener packetListener;

	private RouteErrorListener errorListener;

	private ServerRequest pendingRouteRequest;

	private ServerRequest pendingPacketRequest;

	/** A packet response handed over by the queue thread, parsed by the worker. */
	private ServerResponse packetResponse;

	private int requestedPacketIndex;

	private int nextPacketIndex;

	private int lastStoredPacketIndex;

	private int totalPackets;

	private int totalGeoAtoms;

	private int receivedGeoAtoms;

	private int retries;

	private long retryAt;

	private boolean routeActive;

	private boolean firstPacketSeen;

	private int lastCollectedGeoAtomID = -1;

	public static RouteArrayManager getInstance() {
		return instance;
	}

	public static RouteArray getRouteArrayInstance() {
		return routeArray;
	}

	public static RouteItemIterator getRouteItemIterator() {
		return itemIterator;
	}

	public static boolean isRerouting() {
		return rerouting;
	}

	public static boolean isPacketPending() {
		return packetPending;
	}

	/**
	 * Set only after the last packet has been parsed, so RouteArray still attaches its items.
	 */
	public static boolean isLastPacketReceived() {
		return lastPacketReceived;
	}

	/**
	 * 100 once the download is complete; otherwise the share of the route's geo atoms received,
	 * at least 1 as soon as a packet was parsed, 0 before.
	 */
	public static int getRouteAvailablePercent() {
		synchronized (instance) {
			if (lastPacketReceived) {
				return 100;
			}
			if (!instance.firstPacketSeen) {
				return 0;
			}
			int percent = instance.totalGeoAtoms > 0 ? instance.receivedGeoAtoms * 100 / instance.totalGeoAtoms : 1;
			return Math.max(1, Math.min(99, percent));
		}
	}

	/**
	 * Drops the previous route and prepares the array for the new one, whose packets the worker
	 * then fetches. The counts are the x-chromium-ra-geoatoms/-routes headers, -1 when absent.
	 */
	public void setRouteArrayInformation(int geoAtomsCount, int routesCount) {
		synchronized (routeArray) {
			reset();
			routeArray.setInformation(geoAtomsCount, Math.max(routesCount, 1));
			synchronized (this) {
				totalGeoAtoms = geoAtomsCount;
				routeActive = true;
				notify();
			}
		}
	}

	public void setRouteErrorListener(RouteErrorListener listener) {
		errorListener = listener;
	}

	public synchronized void startThread(RoutePacketListener listener) {
		packetListener = listener;
		suspended = false;
		if (worker == null || worker.isAlive() == false) {
			worker = new Thread(this, "RouteArrayManager");
			worker.start();
		}
		notify();
	}

	public void suspendThread() {
		suspended = true;
	}

	/**
	 * Drops the route data and the packet state. A route request just issued and the rerouting
	 * flag stay.
	 */
	public void reset() {
		synchronized (routeArray) {
			synchronized (this) {
				pendingPacketRequest = null;
				packetResponse = null;
				packetPending = false;
				lastPacketReceived = false;
				nextPacketIndex = 0;
				lastStoredPacketIndex = 0;
				totalPackets = -1;
				totalGeoAtoms = 0;
				receivedGeoAtoms = 0;
				retries = 0;
				retryAt = 0;
				routeActive = false;
				firstPacketSeen = false;
				lastCollectedGeoAtomID = -1;
			}
			routeArray.free();
			routeArray.deleteRouteDataFromDatabase();
		}
	}

	/**
	 * Requests a new route from the current position to the destination, with the profile of the
	 * navigation mode as StartNavigationWorkflow does. The answer is taken in serverRequestFinished.
	 */
	public void requestRoute() {
		NavigationModel model = NavigationModel.getInstance();
		Coordinate start = model.getRawPositionHistory().getLast();
		if (start == null) {
			start = model.getRawPosition();
		}
		UserPreferences prefs = UserPreferences.getInstance();
		RouteProfile profile;
		if (model.getNavigationMode() == NavigationModel.MODE_NORMAL) {
			profile = prefs.getRouteProfile();
			profile.type = prefs.getIntPreference("routeProfileType");
			profile.profile = ChromiumServer.VEHICLE_CAR;
		} else {
			profile = new RouteProfile();
			profile.type = ChromiumServer.MODE_SHORT;
			profile.profile = ChromiumServer.VEHICLE_FOOT;
		}
		SysLogFile.getInstance().saveLogs("REROUTE: REQUEST ROUTE");
		synchronized (this) {
			pendingRouteRequest = ChromiumServer.getInstance().requestRoute(start, model.getDestinations()[1].coordinates, profile.type, profile.profile, ChromiumServer.RAMODE_NO_DEVIATIONS, 2000,
					prefs.getIntPreference("distanceFormat"), start, this);
		}
	}

	/**
	 * Packet responses are handed to the worker; a route response replaces the route.
	 */
	public void serverRequestFinished(ServerResponse response) {
		ServerRequest request = response.getServerRequest();
		synchronized (this) {
			if (request == pendingPacketRequest) {
				pendingPacketRequest = null;
				packetResponse = response;
				notify();
				return;
			}
			if (request != pendingRouteRequest) {
				SysLogFile.getInstance().saveLogs("unexpected server request: " + request);
				return;
			}
			pendingRouteRequest = null;
		}
		if (response.getHttpError() == HTTPRequest.HTTP_ERROR_NONE && response.getResultCode() == ChromiumServer.RESULT_CODE_OK) {
			osmServerReuest = new String(response.getRawData());
			routingCount++;
			synchronized (routeArray) {
				setRouteArrayInformation(response.getGeoAtomsCount(), response.getRoutesCount());
				synchronized (this) {
					totalPackets = response.getPacketResultCount();
				}
			}
			if (ShowMapWorkflow.mapView != null && MapSurfaceView.mRenderer != null) {
				MapSurfaceView.mRenderer.clearRoutes();
			}
		} else {
			// a later off-route run may try again
			rerouting = false;
			routeArray.setOutOfRouteHits(0);
			if (errorListener != null) {
				errorListener.routeServerError();
			}
		}
	}

	public void run() {
		while (true) {
			try {
				synchronized (this) {
					if (packetResponse == null) {
						wait(WAIT_TIME);
					}
				}
				readPacket();
				if (!suspended) {
					requestPacket();
					maintainRouteArray();
					checkRerouting();
				}
			} catch (Throwable t) {
				SysLogFile.getInstance().saveLogs("Error in RouteArrayManager " + t);
			}
		}
	}

	private void requestPacket() {
		NavigationModel model = NavigationModel.getInstance();
		EstimatedPosition position = model.getPosition();
		Coordinate current = position != null ? position : model.getRawPosition();
		int geoAtomID = position != null && position.geoAtomID > 0 ? position.geoAtomID : 0;
		synchronized (this) {
			if (routeActive && !lastPacketReceived && !packetPending && packetResponse == null && pendingRouteRequest == null
					&& System.currentTimeMillis() >= retryAt) {
				packetPending = true;
				requestedPacketIndex = nextPacketIndex;
				pendingPacketRequest = ChromiumServer.getInstance().requestRoutePacket(nextPacketIndex, current, geoAtomID, true, this);
			}
		}
	}

	/**
	 * Parses a handed-over packet into the array under its lock, which MapMatcher and Advisor
	 * share.
	 */
	private void readPacket() {
		boolean first = false;
		boolean failed = false;
		synchronized (routeArray) {
			ServerResponse response;
			int index;
			synchronized (this) {
				response = packetResponse;
				packetResponse = null;
				if (response == null) {
					return;
				}
				packetPending = false;
				index = requestedPacketIndex;
				if (response.getPacketResultCount() > 0) {
					totalPackets = response.getPacketResultCount();
				}
			}
			int code = response.getHttpError() == HTTPRequest.HTTP_ERROR_NONE ? response.getResultCode() : -1;
			byte[] data = response.getRawData();
			int geoAtomsBefore = routeArray.getNumberOfGeoAtoms();
			if (code == ChromiumServer.RESULT_CODE_OK && data.length > 0) {
				try {
					routeArray.currentPacketDownloadedIndex = index;
					routeArray.readData(data);
				} catch (Exception e) {
					SysLogFile.getInstance().saveLogs("Route packet " + index + " unreadable: " + e);
					code = -1;
					retries = MAX_RETRIES;
				}
			}
			synchronized (this) {
				if (code == ChromiumServer.RESULT_CODE_OK && data.length > 0) {
					receivedGeoAtoms += routeArray.getNumberOfGeoAtoms() - geoAtomsBefore;
					lastStoredPacketIndex = index;
					nextPacketIndex = index + 1;
					retries = 0;
					lastPacketReceived = (totalPackets > 0 && index + 1 >= totalPackets) || routeArray.routeIsComplete(0);
					first = !firstPacketSeen;
					firstPacketSeen = true;
				} else if (code == ChromiumServer.RESULT_CODE_OK || code == ChromiumServer.RESULT_CODE_NO_RESULT) {
					// no packet at this index: the download is complete
					lastPacketReceived = true;
					failed = !firstPacketSeen;
				} else if (code == ChromiumServer.RESULT_CODE_DATA_PACKET_IS_NOT_READY || ++retries <= MAX_RETRIES) {
					retryAt = System.currentTimeMillis() + PACKET_RETRY_DELAY;
				} else {
					routeActive = false;
					failed = true;
				}
			}
		}
		if (first) {
			rerouting = false;
			if (packetListener != null) {
				packetListener.firstRoutePacketReceived();
			}
		}
		if (failed) {
			rerouting = false;
			if (packetListener != null) {
				packetListener.cannotLoadRoute();
			}
			if (errorListener != null) {
				errorListener.routeServerError();
			}
		}
	}

	/**
	 * Appends stored packets while the array asks for data, and collects what lies behind the
	 * matched position.
	 */
	private void maintainRouteArray() {
		EstimatedPosition position = NavigationModel.getInstance().getPosition();
		int geoAtomID = position != null ? position.geoAtomID : -1;
		synchronized (routeArray) {
			if (!firstPacketSeen) {
				return;
			}
			try {
				if (routeArray.getNeedOfData(geoAtomID) != RouteArray.ENOUGHDATA && routeArray.currentPacketIDNeeded < lastStoredPacketIndex) {
					routeArray.addRouteData();
				}
			} catch (RuntimeException e) {
				SysLogFile.getInstance().saveLogs("addRouteData failed " + e);
			}
			if (geoAtomID != lastCollectedGeoAtomID && GeoAtomType.isValidGAId(geoAtomID)) {
				lastCollectedGeoAtomID = geoAtomID;
				try {
					routeArray.garbageCollection(geoAtomID);
					routeArray.gcUnimportantRoutes();
					if (routeArray.isWasOnBeginningOfRoute()) {
						routeArray.deleteStartAreaRoutes();
					}
				} catch (RuntimeException e) {
					SysLogFile.getInstance().saveLogs("garbage collection failed " + e);
				}
			}
		}
	}

	/**
	 * In car mode EngineRunner counts off-route cycles while not rerouting; once it has passed the
	 * threshold after the car was on the route, a new route is requested.
	 */
	private void checkRerouting() {
		boolean reroute;
		synchronized (this) {
			reroute = !rerouting && pendingRouteRequest == null && NavigationModel.getInstance().getNavigationMode() == NavigationModel.MODE_NORMAL && getRouteAvailablePercent() > 0
					&& routeArray.isWasOnRoute() && routeArray.getOutOfRouteHits() >= OUT_OF_ROUTE_HITS_FOR_REROUTE;
			if (reroute) {
				rerouting = true;
			}
		}
		if (reroute) {
			requestRoute();
		}
	}

	/**
	 * The route's polyline on the tile: consecutive route items on it are joined into one path of
	 * lon/lat pairs. Items already collected or still only in the database are left out.
	 */
	public RouteForTile getRouteForTile(TileDescriptor tileDescriptor) {
		synchronized (routeArray) {
			Vector<Integer> itemIndexes = routeArray.tilesAndRI.get(tileDescriptor);
			Route route = routeArray.getRoute(0);
			if (itemIndexes == null || route == null || route.getRouteItems() == null) {
				return null;
			}
			RouteItem[] items = route.getRouteItems();
			ArrayList<Float> points = new ArrayList<Float>();
			ArrayList<Integer> pathLengths = new ArrayList<Integer>();
			int length = 0;
			int previous = -2;
			for (int n = 0; n < itemIndexes.size(); n++) {
				int i = itemIndexes.get(n) - routeArray.nrOfRouteItemsDeleted;
				if (i < 0 || i >= items.length || items[i] == null) {
					continue;
				}
				if (i != previous + 1 && length > 0) {
					pathLengths.add(length);
					length = 0;
				}
				Coordinate[] coordinates = items[i].getCoordinates();
				for (int k = 0; k < coordinates.length; k++) {
					points.add(coordinates[k].longitude);
					points.add(coordinates[k].latitude);
					length++;
				}
				previous = i;
			}
			if (length > 0) {
				pathLengths.add(length);
			}
			RouteForTile result = new RouteForTile();
			int[] pathLength = new int[pathLengths.size()];
			for (int i = 0; i < pathLength.length; i++) {
				pathLength[i] = pathLengths.get(i);
			}
			float[] buffer = new float[points.size()];
			for (int i = 0; i < buffer.length; i++) {
				buffer[i] = points.get(i);
			}
			result.setPathCount(pathLength.length);
			result.setPathLength(pathLength);
			result.setPoints(buffer);
			return result;
		}
	}
}
