/*
 * Parses binary route packets from a server into a shared array of routes and an instance cache of
 * geo atoms, then follows the matched position along them. Index 0 of the routes array is treated
 * as the main route, and other routes may connect to it. readData hands the bytes to
 * readDataStream, which reads an optional destination section, then geo atoms, then routes. Route
 * items look up their geo atom in the cache, so geo atoms must be parsed first. Packets past index
 * 20 are also written to a database through the DAO, and readRouteArrayFromDatabase later appends
 * them to the main route. The routes array, destination fields, string buffer, deletion list and
 * item counter are static and so shared by all instances. setInformation must size the routes
 * array before any packet is read.
 */
package com.zentatec.main.core.routearray;

import com.zentatec.main.core.BoundingBox;
import com.zentatec.main.core.Coordinate;
import com.zentatec.main.core.NavigationModel;
import com.zentatec.main.core.mapmatcher.EstimatedPosition;
import com.zentatec.main.core.simulation.SysLogFile;
import com.zentatec.main.ui.DisplayUtils;
import com.zentatec.main.ui.TileStartupPrefetcher;
import com.zentatec.main.ui.mapdrawer.MapSurfaceView;
import com.zentatec.main.ui.mapdrawer.TileDescriptor;
import com.zentatec.main.ui.osmtiles.TileUpdater;
import com.zentatec.main.ui.workflow.ShowMapWorkflow;
import com.zentatec.main.util.SphereGeo;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.Vector;

/**
 * Coordinates are received from the server as fixed point values (10^5).
 */

public final class RouteArray {
	/**
	 * Destination read from the first packet section that carries one; free resets it to null.
	 */
	private static Coordinate destinationPoint;

	/**
	 * -1 means no destination is known yet; routeIsComplete compares the main route's last geo
	 * atom against this id.
	 */
	private static int destinationGeoAtomId = -1;

	/**
	 * Divisor for the server's fixed point integers; for example, a raw value of 1234567 becomes
	 * 12.34567.
	 */
	private static final float FIXED_POINT_FACTOR = 100000f; // 10^5

	/**
	 * Indexed by route id and sized by setInformation; readRoutes rejects any id at or beyond its
	 * length with an IOException.
	 */
	private static Route[] routes;

	/**
	 * ENOUGHDATA, NEEDSDATA and NEEDSDATA_IMMEDIATLY are the three results getNeedOfData can
	 * return.
	 */
	static final int ENOUGHDATA = 0;

	private static final boolean KRUNGCEXPLICITLY = false;

	static final int NEEDSDATA = 1;

	static final int NEEDSDATA_IMMEDIATLY = 2;

	/**
	 * Threshold in the same units as distance2Destination, used by getNumKeepItems to decide how
	 * many passed items stay.
	 */
	private static final int DISTANCE_KEEP_GEOATOMS = 500;

	/**
	 * getNeedOfData asks for data immediately below this many remaining items, and
	 * gcRoutesEndingWith uses it as its window for keeping a connected route.
	 */
	private static final int NUMITEMSTOENDOROUTE = 5;

	/**
	 * Upper bound on the items getNumKeepItems leaves behind the current position.
	 */
	private static final int NUM_KEEP_GEOATOMS = 5;

	/**
	 * Flag byte value meaning the following section is present; any other value means the section
	 * is absent and has no payload.
	 */
	private static final int SECTION_AVAILABLE = 1;

	/**
	 * Shared read buffer for readString; 255 bytes covers the largest length an unsigned byte
	 * prefix can give.
	 */
	private static final byte[] stringBytes = new byte[255];

	/**
	 * Running total of items trimmed from route fronts; free resets it.
	 */
	public int nrOfRouteItemsDeleted = 0;

	/**
	 * Sequence number given to every route item parsed, across routes and packets; it keys both
	 * tilesAndRI entries and DAO rows.
	 */
	private static int routeItemIndex = 0;


	private int outOfRouteHits;

	/**
	 * Route the matched position is on; set by updateMainRoute, updateRoute and
	 * readRouteArrayFromDatabase, and cleared by free.
	 */
	private Route currentRoute;

	/**
	 * Cache of parsed geo atoms looked up by id; route items get their geo atom from here.
	 */
	private final GeoAtomHashMap geoAtoms;

	private int speedLimitKmh = 0;

	/**
	 * Index of the packet being parsed; up to 20 its items stay in memory, past 20 they go to the
	 * database, and up to 2 new routes are flagged as start area routes.
	 */
	public int currentPacketDownloadedIndex;
	/**
	 * Last packet whose items are held in memory; addRouteData increments it to load the next one
	 * from the database.
	 */
	public int currentPacketIDNeeded;
	/**
	 * Routes marked during garbage collection; they are deleted later by clearMarkedRoutes, so the
	 * scans that mark them never change the routes array while walking it.
	 */
	private static final ArrayList routesToDelete = new ArrayList();

	private boolean wasOnBeginningOfRoute;

	private boolean wasOnRoute;

	private int speedLimit = 0;


	/**
	 * Makes deleteStartAreaRoutes run its scan only once until free resets the flag.
	 */
	private boolean startAreaRoutesDeleted = false;

	/**
	 * Maps each tile to the routeItemIndex values of items lying on it; readGeoAtoms creates the
	 * keys and readRouteItems fills the vectors.
	 */
	public Hashtable<TileDescriptor, Vector<Integer>> tilesAndRI = new Hashtable<TileDescriptor, Vector<Integer>>();

	/**
	 * Upper bits of the geo atom speed limit word, as split by updateSpeedLimit.
	 */
	private int speedLimitDependencyType = 0;

	/**
	 * Creates only the geo atom cache; the routes array comes from setInformation.
	 */
	RouteArray() {
		geoAtoms = new GeoAtomHashMap();
	}

	/**
	 * Deletes the routes marked for deletion, walking the list backwards, and clears the list
	 * afterwards. The main route and the current route are only logged and never deleted here.
	 */
	private void clearMarkedRoutes() {
		for (int i = routesToDelete.size() - 1; i >= 0; --i) {
			Route r = (Route) routesToDelete.get(i);
			// A route can be marked more than once or already be deleted; the null slot check
			// keeps it from being deleted twice.
			if (routes[r.getRouteID()] != null) {
				if (r == routes[0]) {
					SysLogFile.getInstance().saveLogs("deleteRoute: route is main route");
				} else if (r == currentRoute) {
					SysLogFile.getInstance().saveLogs("deleteRoute: route is current route");
				} else {
					deleteRoute(r.getRouteID());
				}
			}
		}
		routesToDelete.clear();
	}

	/**
	 * Counts the items in all routes that reference the given geo atom. Callers still hold the
	 * item being removed, so a count of 1 means that item is the only user and the geo atom can be
	 * dropped from the cache.
	 */
	private synchronized int countGeoAtomReferences(int geoAtomID) {
		int count = 0;
		for (int i = 0; i < routes.length; i++) {
			Route r = routes[i];
			if (r != null && r.getRouteItems() != null) {
				for (int j = 0; j < r.getRouteItems().length; j++) {
					RouteItem routeItem = r.getRouteItem(j);
					if (routeItem != null && routeItem.getGeoAtomID() == geoAtomID)
						count++;
				}
			}
		}
		return count;
	}

	/**
	 * Drops the first nr items by copying the rest into a new array. For example, 10 items with nr
	 * 3 leave 7, and the old item 3 becomes item 0. nr must not exceed the array length. The total
	 * is increased by nr even when nr is zero.
	 */
	private void deleteRouteItems(int nr, Route r, int currentRouteItemAt) {
		SysLogFile.getInstance().saveLogs("DELETE THE ROUTE ITEMS ");
		if (nr > 0) {
			RouteItem[] items = r.getRouteItems();
			RouteItem[] newItems = new RouteItem[items.length - nr];
			System.arraycopy(items, nr, newItems, 0, newItems.length);
			r.setRouteItems(newItems);
			// Item positions have shifted down by nr, so the current index is looked up again;
			// callers pass the current geo atom id here.
			r.updateCurrentRouteItemIndex(currentRouteItemAt);
		}
		nrOfRouteItemsDeleted = nrOfRouteItemsDeleted + nr;
	}

	/**
	 * Frees the first numItems items of r and returns how many were freed, which callers then trim
	 * with deleteRouteItems. With followConnected set, routes branching at each item's crossroads
	 * are first marked, and the loop stops at the first item whose connected route must be kept,
	 * so that item and the ones after it survive. A numItems of zero or less frees nothing.
	 */
	private int gcDeviationRoutes(Route r, int numItems, boolean followConnected) {
		RouteItem[] routeItemsTrim = r.getRouteItems();

		int counter = 0;
		// remove all GeoAtoms never referenced again
		for (int i = 0; i < numItems; i++) {
			RouteItem routeItem = routeItemsTrim[i];
			if (routeItem != null) {
				int id = routeItem.getGeoAtomID();

				if (followConnected) {
					gcRoutesStartingAt(routeItem);
					// Breaking here leaves this item and all later ones in place, so the returned
					// count covers only the items before it.
					if (!gcRoutesEndingWith(id, r.getCurrentRouteItemIndex())) {
						break;
					}
				}

				// A count of 1 is this item itself, so no other route still needs the geo atom and
				// it can leave the cache.
				if (countGeoAtomReferences(id) == 1) {
					// remove original geoAtom
					geoAtoms.remove(id);
					if (routeItem.getGeoAtom() != null) {
						routeItem.getGeoAtom().free();
					}
				}
				// The freed item stays in the array until the caller trims the front with
				// deleteRouteItems.
				routeItem.free();
				counter++;
			}
		}

		return counter;
	}

	/**
	 * For each crossroad in the item's allowed streets, finds the non-main routes whose first item
	 * lies on that crossroad's geo atom. Each one is marked for deletion unless its first geo atom
	 * type is 1010, 1015, 1025 or 1045. The loop starts at 1, so the main route is never marked.
	 */
	private void gcHighwayExitRoutes(RouteItem curRoutItem1010) {
		Crossroad[] forbiddenExits = curRoutItem1010.getAllowedStreets();
		for (int i = 0; i < forbiddenExits.length; i++) {
			Crossroad crossroad = forbiddenExits[i];
			if (crossroad == null) {
				continue;
			}

			for (int j = 1; j < routes.length; j++) {
				Route otherRoute = routes[j];
				if (otherRoute != null && otherRoute.getRouteItems() != null && otherRoute.getRouteItem(0) != null) {
					if (crossroad.getGeoAtomID() == otherRoute.getRouteItem(0).getGeoAtomID()) {
						if (curRoutItem1010.getGeoAtom().getType() == 1010) {
							if (otherRoute.getRouteItem(0).getGeoAtom().getType() != 1010
									&& otherRoute.getRouteItem(0).getGeoAtom().getType() != 1015
									&& otherRoute.getRouteItem(0).getGeoAtom().getType() != 1025
									&& otherRoute.getRouteItem(0).getGeoAtom().getType() != 1045) {
								routesToDelete.add(otherRoute);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Runs only when the given route is the current one. It finds where that route connects to the
	 * main route and, once the position is more than numItiems items into the deviation, frees and
	 * trims the main route items before that connection. The from value is a geo atom id used to
	 * locate the current index again.
	 */
	private void gcPartOfMainRoute(Route mainRouteCopy, int numItiems, int from) {
		if (mainRouteCopy.getRouteID() == currentRoute.getRouteID()) {
			Route mainRoute = routes[0];
			RouteItem[] items = mainRoute.getRouteItems();
			// The last index is the default when the connection geo atom is not found on the main
			// route, so everything before the final item becomes a candidate.
			int connectetRouteItemIndex = items.length - 1;
			if (items[0].getGeoAtomID() == mainRouteCopy.getConnectedGeoAtomID()) {
				// mainRouteCopy is part of main but we are following the beginning
				return;
			}
			for (int i = 0; i < items.length; i++) {
				if (items[i].getGeoAtomID() == mainRouteCopy.getConnectedGeoAtomID()) {
					connectetRouteItemIndex = i;
					break;
				}
			}

			if (connectetRouteItemIndex == 0) {
				return;
			}
			// once the user is past the kept items, delete the main route up to the connection
			if (mainRouteCopy.getCurrentRouteItemIndex() > numItiems) {
				int numItemsToDelete = gcDeviationRoutes(mainRoute, connectetRouteItemIndex, true);
				deleteRouteItems(numItemsToDelete, mainRoute, from);
			}
		}
	}

	/**
	 * Does work only while the current route is the main route; otherwise it returns true. For
	 * each route connecting back at connectedGeoAtomID, it finds the first main item whose allowed
	 * streets include that route's start. The route is kept, and false is returned, when that
	 * point lies fewer than NUMITEMSTOENDOROUTE items behind indexOnCurRoute; any other such route
	 * is marked for deletion.
	 */
	private boolean gcRoutesEndingWith(int connectedGeoAtomID, int indexOnCurRoute) {
		boolean result = true;

		if (currentRoute != null && currentRoute.getRouteID() == 0) {
			result = true;
			for (int i = 0; i < routes.length; i++) {
				Route route = routes[i];
				if (route == null) {
					continue;
				}
				if (connectedGeoAtomID == route.getConnectedGeoAtomID()) {
					RouteItem[] items = route.getRouteItems();
					if (items == null) {
						continue;
					}

					int routeStartID = items[0].getGeoAtomID();

					RouteItem[] mainRoute2Items = currentRoute.getRouteItems();

					// search for the items on mainroute we plan to delete
					int indexOnMainRoute = -1;
					int indexNearEndPoint = -1;
					for (int j = 0; j < mainRoute2Items.length; j++) {
						RouteItem routeItem = mainRoute2Items[j];
						if (routeItem == null) {
							continue;
						}

						// Stays -1 when the slot at indexOnCurRoute is null or out of range, which
						// prevents the route from being kept.
						if (j == indexOnCurRoute) {
							indexOnMainRoute = j;
						}

						if (indexNearEndPoint < 0) {
							Crossroad[] allowedStreets = routeItem.getAllowedStreets();
							for (int k = 0; k < allowedStreets.length; k++) {
								if (routeStartID == allowedStreets[k].getGeoAtomID()) {
									indexNearEndPoint = j;
									break;
								}
							}

						}

					}

					// keep the route while the current position is near its start on the main route
					boolean currentPositionNeerConnectedRoute = false;
					// For example, with the current index at 12, a branch start at 8 passes (8 >
					// 7) and is kept, while a start at 7 does not and is marked.
					if (indexNearEndPoint >= 0 && indexOnMainRoute >= 0 && indexNearEndPoint > indexOnMainRoute - NUMITEMSTOENDOROUTE) {
						currentPositionNeerConnectedRoute = true;
						result = false;
					}

					if (!currentPositionNeerConnectedRoute) {
						// remove the route ending at this point
						routesToDelete.add(route);
					}

				}
			}
		}

		return result;
	}

	/**
	 * Marks every route whose first item lies on one of this item's allowed crossroads.
	 */
	private void gcRoutesStartingAt(RouteItem routeItem) {
		Crossroad[] allowedStreets = routeItem.getAllowedStreets();
		for (int j = 0; j < allowedStreets.length; j++) {
			Crossroad crossroad = allowedStreets[j];
			if (crossroad == null) {
				continue;
			}
			gcRoutesStartingWith(crossroad.getGeoAtomID());
		}
	}

	/**
	 * Marks routes whose first item has this geo atom id. The current route is skipped, and
	 * currentRoute must be non-null here.
	 */
	private void gcRoutesStartingWith(int geoAtomID) {
		for (int i = 0; i < routes.length; i++) {
			Route route = routes[i];
			if (route == null) {
				continue;
			}
			if (route.getRouteItems() == null) {
				continue;
			}
			if (route.getRouteID() == currentRoute.getRouteID()) {
				// connected Route must not be main route
				continue;
			}
			if (route.getRouteItem(0) == null) {
				continue;
			}
			if (geoAtomID == route.getRouteItem(0).getGeoAtomID()) {
				routesToDelete.add(route);
			}
		}
	}

	/**
	 * ret either the number of items within DISTANCE_KEEP_GEOATOMS behind the
	 * current item for highway, or the number of items between current item
	 * and the last item with crossroads; at most NUM_KEEP_GEOATOMS
	 * 
	 * @param routArrayItem
	 * @param id
	 * @param highway
	 */
	private int getNumKeepItems(RouteItem[] routArrayItem, int id, boolean highway) {
		// Highway example: id 4 with earlier distances 700, 500, 250 and 100 greater than the
		// current item's distance gives two items under 500, so ret is 3. In the other mode the
		// scan tracks the lowest index with crossroads and sets ret to id minus that index. An id
		// of 0 returns 1.
		int ret = 1; // delete 1 item if possible

		if (id > 0) {
			int lastExitIndex = NUM_KEEP_GEOATOMS;
			for (int i = id - 1; i >= 0; i--) {
				int dist2Destination = routArrayItem[i].getDistance2Destination() - routArrayItem[id].getDistance2Destination();
				if (highway == true) {
					if (dist2Destination < DISTANCE_KEEP_GEOATOMS) {
						++ret;
					}
				} else {
					if (routArrayItem[i].getAllowedStreets() != RouteItem.KNoCrossroads) {
						lastExitIndex = i;
					}
					if (dist2Destination < DISTANCE_KEEP_GEOATOMS && lastExitIndex < NUM_KEEP_GEOATOMS) {
						ret = id - lastExitIndex;
					}
				}
			}
		}

		return Math.min(ret, NUM_KEEP_GEOATOMS);
	}

	private int getNumberOfItemsToEndOfRoute(int geoAtomID) {
		// With no current route the count is Integer.MAX_VALUE, so getNeedOfData reports enough
		// data.
		int count = Integer.MAX_VALUE;
		if (currentRoute != null) {
			count = getNumberOfItemsToEndOfRoute(currentRoute, geoAtomID);
		}

		return count;
	}

	/**
	 * Counts the items from r's current index to its end. For a deviation it adds the items left
	 * on the main route after the connection point: 8 items at index 5 give 3, plus a connection
	 * at main index 40 of 100 gives 60, for 63 in total. It also updates the current index of each
	 * route it visits.
	 */
	private int getNumberOfItemsToEndOfRoute(Route r, int geoAtomID) {
			RouteItem[] routeItems = r.getRouteItems();
			r.updateCurrentRouteItemIndex(geoAtomID);

			int count;

			// If the geo atom is not on the route, this route contributes 0 items.
			if (r.getCurrentRouteItemIndex() != -1) {
				count = routeItems.length - r.getCurrentRouteItemIndex();
			} else {
				count = 0;
			}

			if (r.getRouteID() != 0) {
				count += getNumberOfItemsToEndOfRoute(routes[0], r.getConnectedGeoAtomID());
			}

			return count;
	}

	/**
	 * Checks, if map matched position is on the given route and sets the
	 * route's current item index accordingly (-1 if not found).
	 * 
	 * @param matchedPosition
	 * @param r
	 *            the route to search. iff <code>null</code> false is returned.
	 * @return true if the matched geo atom is part of the route
	 */
	private boolean isOnRoute(EstimatedPosition matchedPosition, Route r) {
		// An id of 0 or an invalid id never matches. The first item holding the matched geo atom
		// wins.
		boolean lret = false;

		if (matchedPosition == null) {
			SysLogFile.getInstance().saveLogs("Matched position must not be null");
			throw new IllegalArgumentException("Matched position must not be null");

		}

		if (r != null && r.getRouteItems() != null) {
			try {
				int matchedGeoAtomID = matchedPosition.geoAtomID;

				if (GeoAtomType.isValidGAId(matchedGeoAtomID) && matchedGeoAtomID != 0) {
					int n = r.getRouteItems().length;
					for (int i = 0; i < n; i++) {
						if ((r.getRouteItem(i)).getGeoAtomID() == matchedGeoAtomID) {
							r.setCurrentRouteItemIndex(i);
							lret = true;
							break;
						}
					}
				}
			} catch (NullPointerException e) {

			}

			// Also reached after a NullPointerException from a null item, so the index is reset to
			// -1 in that case too.
			if (lret == false) {
				r.setCurrentRouteItemIndex(-1);
			}

		}

		return lret;
	}

	/**
	 * Reads four fixed point values in the order left, top, right, bottom.
	 */
	private static void readBoundingBox(final DataInputStream dis, final BoundingBox bb) throws IOException {
		float left, right, top, bottom;

		left = readCoord_XY(dis);
		top = readCoord_XY(dis);
		right = readCoord_XY(dis);
		bottom = readCoord_XY(dis);

		bb.SetRect(left, top, right, bottom);
	}

	private static float readCoord_XY(DataInputStream dataInputStream) throws IOException {
		// readInt is signed, so negative coordinates keep their sign before scaling.
		return dataInputStream.readInt() / FIXED_POINT_FACTOR;
	}

	private static Coordinate readCoordinates(DataInputStream dataInputStream) throws IOException {

		// Longitude comes before latitude on the wire.
		float lon = dataInputStream.readInt() / FIXED_POINT_FACTOR;
		float lat = dataInputStream.readInt() / FIXED_POINT_FACTOR;
		return new Coordinate(lon, lat);
	}

	/**
	 * Layout: 4-byte geo atom id, longitude, latitude, 2-byte type, 4-byte attributes and one flag
	 * byte, 19 bytes in all.
	 */
	private static Crossroad readCrossroad(DataInputStream dis) throws IOException {

		int geoAtomID = readUnsignedInt(dis);
		float longitude = readCoord_XY(dis);
		float latitude = readCoord_XY(dis);
		int type = dis.readUnsignedShort();
		int attributes = dis.readInt();
		boolean isPartOfDestination = dis.readByte() != 0;
		return new Crossroad(longitude, latitude, type, attributes, isPartOfDestination, geoAtomID);
	}

	/**
	 * Each of the three sections is preceded by a flag byte; a section is parsed only when its
	 * flag equals SECTION_AVAILABLE.
	 */
	private void readDataStream(DataInputStream dataInputStream) throws IOException {
		// geoAtoms have to be sent before routes, or else P_GeoAtom will be
		// null
		SysLogFile.getInstance().saveLogs("\r new Packet was downloaded");
		int section = dataInputStream.readByte();
		if (section == SECTION_AVAILABLE) {
			destinationPoint = readCoordinates(dataInputStream);
			destinationGeoAtomId = readUnsignedInt(dataInputStream);
		}

		section = dataInputStream.readByte();
		if (section == SECTION_AVAILABLE) {
			readGeoAtoms(dataInputStream);
		}

		section = dataInputStream.readByte();
		if (section == SECTION_AVAILABLE) {
			readRoutes(dataInputStream);
		}

	}

	/**
	 * Reads a 2-byte count, then each geo atom in turn: id, type, two skipped bytes, attributes,
	 * shape points, country, bounding box, speed limit, names, route names and signposts. Tile
	 * references found in the names are collected, and each tile is registered in tilesAndRI and
	 * requested from the tile updater if the database has no data for it.
	 */
	private void readGeoAtoms(DataInputStream dataInputStream) throws IOException {

		BoundingBox dummyBB = new BoundingBox();
		int noGeoAtoms = dataInputStream.readUnsignedShort();
		Set<TileDescriptor> tilesDescriptors = new LinkedHashSet<TileDescriptor>(); 

		SysLogFile.getInstance().saveLogs("\t Number of geo atoms: " + noGeoAtoms);
		for (int i = 0; i < noGeoAtoms; i++) {
			int geoAtomId = readUnsignedInt(dataInputStream);
			GeoAtom geoAtom = new GeoAtom();
			geoAtom.setGeoAtomID(geoAtomId);
			geoAtom.setType(dataInputStream.readUnsignedShort());// type
			dataInputStream.readUnsignedByte(); // road type
			dataInputStream.readUnsignedByte(); //road class
			geoAtom.setAttributes(dataInputStream.readInt());
			readShapePoints(dataInputStream, geoAtom);
			geoAtom.setCountry(dataInputStream.readUnsignedByte()); // country

			// read bounding box
			readBoundingBox(dataInputStream, dummyBB);
			geoAtom.setBoundingBox(dummyBB);

			// ad speed limit
			geoAtom.setSpeedLimit ((short)(dataInputStream.readUnsignedByte() | (dataInputStream.readUnsignedByte() << 8)));

			geoAtom.setNames(readStringArray(dataInputStream));
			//also add streets to dabase
			String []names=geoAtom.getNames();
			int length = names.length;
			TileDescriptor tileDescriptor=null;
			ArrayList<TileDescriptor> tilesDesc = new ArrayList<TileDescriptor>();
			for(int i1=0;i1<length;i1++)
			{
				
				// An "_X:" entry starts a new descriptor and a later "_Y:" entry completes it at
				// zoom 13, adding its left and right neighbours to the set as well. For example, X
				// 4400 and Y 2800 add tiles 4399, 4400 and 4401 in row 2800. A "_Y:" entry with no
				// earlier "_X:" dereferences a null descriptor.
				if(names[i1].contains("_X:"))
				{
					tileDescriptor = new TileDescriptor();
					int l = names[i1].indexOf("_X:");
					tileDescriptor.tileX = (Integer.valueOf(names[i1].substring(l+3, names[i1].length())));
				}
				else if(names[i1].contains("_Y:"))
				{
					int l = names[i1].indexOf("_Y:");
					tileDescriptor.tileY = (Integer.valueOf(names[i1].substring(l+3, names[i1].length())));
					tileDescriptor.zoom = 13;
					tileDescriptor.geoAtomId = geoAtomId;
					TileDescriptor lf  = new TileDescriptor(tileDescriptor.tileX - 1, tileDescriptor.tileY, tileDescriptor.zoom);
					TileDescriptor rg  = new TileDescriptor(tileDescriptor.tileX + 1, tileDescriptor.tileY, tileDescriptor.zoom);
					tilesDescriptors.add(lf);
					tilesDescriptors.add(tileDescriptor);
					tilesDescriptors.add(rg);
					tilesDesc.add(tileDescriptor);
				}
				else if (!names[i1].contains("cmId"))
				{
					if(currentPacketDownloadedIndex>20)
						TileStartupPrefetcher.routeDAO.insertStreet(names[i1], geoAtomId);
				}
			}
			// Only the centre tiles are attached to the geo atom; the neighbours get tilesAndRI
			// keys but no route item indexes.
			geoAtom.setTilesForGeoAtom(tilesDesc);
		
			geoAtom.setRouteNames(readStringArray(dataInputStream));
			if(currentPacketDownloadedIndex>20)
			{
				//insert route names to database
				for(int j=0;j<geoAtom.getRouteNames().length;j++)
					TileStartupPrefetcher.routeDAO.insertRouteName(geoAtom.getRouteNames()[j], geoAtomId);
				TileStartupPrefetcher.routeDAO.insertGeoAtom(geoAtomId, geoAtom.getType(), geoAtom.getAttributes(), geoAtom.getCountry(), geoAtom.getSpeedLimit(), geoAtom.getBoundingBox().bottom, geoAtom.getBoundingBox().top,geoAtom.getBoundingBox().left,geoAtom.getBoundingBox().right);
			
			}
			
			readSignPostInfo(dataInputStream, geoAtom);
			// cache it
			geoAtoms.put(geoAtom);
		}
		for (TileDescriptor t : tilesDescriptors)
		{
			SysLogFile.getInstance().saveLogs(" CHECK IF TILE EXISTS "+t.tileX+" "+t.tileY);
			
			// The mode is set before the lookup so the tile and the database query use the same
			// navigation mode.
			t.tileMode = NavigationModel.getInstance().getNavigationMode();
			byte[] tileData = TileStartupPrefetcher.routeDAO.getTileData(t.tileX,t.tileY,t.zoom,NavigationModel.getInstance().getNavigationMode());
			
			// The key must exist before readRouteItems adds item indexes to its vector.
			if (tilesAndRI.get(t) == null)
			{
					
				tilesAndRI.put(t, new Vector<Integer>());	
			
			}
			if(tileData == null) {
				TileUpdater.getInstance().notifyTilesNeeded(t, MapSurfaceView.mRenderer,false);
			}
		}
		
	}

	/**
	 * Layout: length, time, 2-byte connected route id and 4-byte connected geo atom id. An id of
	 * 0xFFFF marks an unconnected route, and both connection fields are then stored as -1.
	 */
	private void readRouteHeader(DataInputStream dataInputStream, Route route) throws IOException {
		route.setLength(readUnsignedInt(dataInputStream));
		route.setTime(readUnsignedInt(dataInputStream));
		int id = dataInputStream.readUnsignedShort();
		int geoAtomID = readUnsignedInt(dataInputStream);
		if (id == 0xFFFF) {
			route.setConnectedRouteID(-1);
			route.setConnectedGeoAtomID(-1);
		} else {
			route.setConnectedRouteID(id);
			route.setConnectedGeoAtomID(geoAtomID);
		}
	}

	/**
	 * Layout: starting longitude and latitude, distance and time to destination, geo atom id,
	 * attributes, one flag byte, and then the allowed and forbidden crossroad lists.
	 */
	private RouteItem readRouteItem(DataInputStream dataInputStream) throws IOException {
	
		RouteItem newRouteItem = new RouteItem();
		newRouteItem.setStartingPointLongitude(readCoord_XY(dataInputStream));
		newRouteItem.setStartingPointLatitude(readCoord_XY(dataInputStream));
		newRouteItem.setDistance2Destination(readUnsignedInt(dataInputStream));
		newRouteItem.setTime2Destination(readUnsignedInt(dataInputStream));
		newRouteItem.setGeoAtomID(readUnsignedInt(dataInputStream));
		newRouteItem.setAttributes(dataInputStream.readInt());

		// The separate byte sets or clears bit 0 of the attributes, overriding whatever bit 0 the
		// attribute word carried.
		if (dataInputStream.readByte() != 0) // isSF
		{
			newRouteItem.setAttributes(newRouteItem.getAttributes() | 0x01);
		} else {
			newRouteItem.setAttributes(newRouteItem.getAttributes() & ~0x01);
		}

		// The count is a signed byte; zero or a negative value gives the shared KNoCrossroads
		// array, which getNumKeepItems and deleteStartAreaRoutes detect by identity.
		byte streetCount = dataInputStream.readByte();
		if (streetCount > 0) {
			newRouteItem.setAllowedStreets(new Crossroad[streetCount]);
			for (byte i = 0; i < streetCount; i++) {
				newRouteItem.getAllowedStreets()[i] = readCrossroad(dataInputStream);
				// Crossroad rows are tagged "A" for allowed and "F" for forbidden and keyed by the
				// item's routeItemIndex.
				if(currentPacketDownloadedIndex>20)
					TileStartupPrefetcher.routeDAO.insertCrossRoad(newRouteItem.getAllowedStreets()[i].getGeoAtomID(), newRouteItem.getAllowedStreets()[i].getType(), newRouteItem.getAllowedStreets()[i].getAttributes(), newRouteItem.getAllowedStreets()[i].getLongitude(),  newRouteItem.getAllowedStreets()[i].getLatitude(), newRouteItem.getAllowedStreets()[i].isPartOfDestination(), routeItemIndex, "A");
			}
		} else {
			newRouteItem.setAllowedStreets(RouteItem.KNoCrossroads);
		}

		streetCount = dataInputStream.readByte();
		if (streetCount > 0) {
			newRouteItem.setForbiddenStreets(new Crossroad[streetCount]);
			for (byte i = 0; i < streetCount; i++) {
				newRouteItem.getForbiddenStreets()[i] = readCrossroad(dataInputStream);
				if(currentPacketDownloadedIndex>20)
					TileStartupPrefetcher.routeDAO.insertCrossRoad(newRouteItem.getForbiddenStreets()[i].getGeoAtomID(), newRouteItem.getForbiddenStreets()[i].getType(), newRouteItem.getForbiddenStreets()[i].getAttributes(), newRouteItem.getForbiddenStreets()[i].getLongitude(),  newRouteItem.getForbiddenStreets()[i].getLatitude(), newRouteItem.getForbiddenStreets()[i].isPartOfDestination(), routeItemIndex, "F");
			}
		} else {
			newRouteItem.setForbiddenStreets(RouteItem.KNoCrossroads);
		}
		if(currentPacketDownloadedIndex>20)
		{
			TileStartupPrefetcher.routeDAO.insertRouteItem(routeItemIndex, currentPacketDownloadedIndex, newRouteItem.getGeoAtomID(), newRouteItem.getAttributes(), newRouteItem.getStartingPointLatitude(), newRouteItem.getStartingPointLongitude(), newRouteItem.getTime2Destination(), newRouteItem.getDistance2Destination());
		
		}

		SysLogFile.getInstance().saveLogs("Result allowed and forbidden " + newRouteItem.getAllowedStreets().length + " " + newRouteItem.getForbiddenStreets().length);
		return newRouteItem;
	}

	/**
	 * Reads a 2-byte item count and that many items, attaching each item's cached geo atom and
	 * recording its index under every tile of that geo atom. The items are then appended to the
	 * route only for in-memory packets. Finally, route drawing is refreshed for the tiles that are
	 * displayed.
	 */
	private void readRouteItems(DataInputStream dataInputStream, Route route) throws IOException {
		// read number of values
		
		int n = dataInputStream.readUnsignedShort();

		RouteItem[] routeArrayItem = new RouteItem[n];
		 Hashtable tiles = new Hashtable();
		
		for (int i = 0; i < n; i++) {
			RouteItem newRouteItem = readRouteItem(dataInputStream);
			// The geo atom must already be cached; a missing one makes the next line throw.
			newRouteItem.setGeoAtom(geoAtoms.get(newRouteItem.getGeoAtomID()));
			
			int size = newRouteItem.getGeoAtom().getTilesForGeoAtom().size();
			for (int j=0;j<size;j++)
			{
				
				   tiles.put(newRouteItem.getGeoAtom().getTilesForGeoAtom().get(j), 0);
				   // Relies on readGeoAtoms having created this tile key.
				   tilesAndRI.get(newRouteItem.getGeoAtom().getTilesForGeoAtom().get(j)).add(routeItemIndex);
				   SysLogFile.getInstance().saveLogs("ROUTE ITEM INDEX "+routeItemIndex+" "+newRouteItem.getGeoAtom().getTilesForGeoAtom().get(j).tileX +" " +newRouteItem.getGeoAtom().getTilesForGeoAtom().get(j).tileY+" " +tilesAndRI.get(newRouteItem.getGeoAtom().getTilesForGeoAtom().get(j)));
		
		
			}
			routeArrayItem[i] = newRouteItem;
			// Incremented for every item, whether it is kept in memory or only stored in the
			// database, so the indexes match the DAO rows.
			routeItemIndex++;
		}
						
		boolean setRouteItems = false;
		// Packets up to index 20 stay in memory until the last packet has been received; later
		// items live only in the database and are loaded by readRouteArrayFromDatabase.
		if (currentPacketDownloadedIndex <= 20 && !RouteArrayManager.isLastPacketReceived())
		{
			
				setRouteItems = true;
		}
	    if (setRouteItems == true) {
				if(route.getRouteItems() != null)
				{				
					// Appends the new items after the existing ones; for example, 30 existing and
					// 12 new give 42.
					RouteItem newRoute[] = new RouteItem[route.getRouteItems().length + routeArrayItem.length];
					System.arraycopy(route.getRouteItems(), 0, newRoute, 0, route.getRouteItems().length);
					System.arraycopy(routeArrayItem, 0, newRoute, route.getRouteItems().length, routeArrayItem.length);
					route.setRouteItems(newRoute);
				}
				else route.setRouteItems(routeArrayItem);
				SysLogFile.getInstance().saveLogs("I have just set the current route items");
		}
		// Remembers the last packet held in memory, so the increment in addRouteData points at the
		// first packet kept only in the database.
		if (setRouteItems)
			currentPacketIDNeeded = currentPacketDownloadedIndex;
		
		// Redrawing needs both the map view and the renderer, so nothing is redrawn before they
		// exist.
		if(ShowMapWorkflow.mapView != null && MapSurfaceView.mRenderer != null)
		{
			SysLogFile.getInstance().saveLogs("GET ROUTE FOR TILE ROUTE ARRAY AAA ");
		Set set = tiles.keySet();
		Iterator iter = set.iterator();
		while(iter.hasNext()){
			TileDescriptor td = (TileDescriptor) iter.next();
			SysLogFile.getInstance().saveLogs("GET ROUTE FOR TILE ROUTE ARRAY "+td.toString());
				if (TileUpdater.getInstance().tileIsDisplayed(td))
				{	
					
					SysLogFile.getInstance().saveLogs("GET ROUTE FOR TILE ROUTE ARRAY ");
					// redraw only visible tiles
					MapSurfaceView.mRenderer.GetRoute(td.tileX, td.tileY, td.zoom);
				}
			
		}
	}
	}

	/**
	 * Reads a 2-byte route count. Each route is then read as its id, an optional header and its
	 * items. Unknown ids create a new route, which is flagged as a start area route for packets up
	 * to index 2. Known ids append to the existing route.
	 */
	private void readRoutes(DataInputStream dataInputStream) throws IOException {

		int section;
		// get the number of routes sent
		int numberOfRoutes = dataInputStream.readUnsignedShort();

		SysLogFile.getInstance().saveLogs("Number of routes is " + numberOfRoutes);
		
		for (int i = 0; i < numberOfRoutes; ++i) {
			Route route = null;

			int routeID = dataInputStream.readUnsignedShort();
			SysLogFile.getInstance().saveLogs("\t\t Route " + routeID + " received");
			// Ids beyond the size set by setInformation abort the whole packet with an
			// IOException.
			if (routeID >= routes.length) {
				throw new IOException("Route id " + routeID + " out of range");
			}
			
			// create the route if it is not known yet
			if (routes[routeID] == null) {
				routes[routeID] = new Route(routeID, currentPacketDownloadedIndex > 2 ? false : true);
				route = routes[routeID];
			} else {
				route = routes[routeID];
			}

			section = dataInputStream.readByte();
			if (section == SECTION_AVAILABLE) {
				readRouteHeader(dataInputStream, route);
			}
			readRouteItems(dataInputStream, route);
		}
	
		SysLogFile.getInstance().saveLogs("\t\tFor " + numberOfRoutes + " routes");
	}

	private void readShapePoints(DataInputStream dataInputStream, GeoAtom p_GeoAtom) throws IOException {
		// Reads a 2-byte count followed by that many longitude and latitude pairs.
		int numShapePoints = dataInputStream.readUnsignedShort();
		Coordinate[] shapePoints = new Coordinate[numShapePoints];
		for (int j = 0; j < numShapePoints; j++) {
			shapePoints[j] = readCoordinates(dataInputStream);
			SysLogFile.getInstance().saveLogs("SHAPE POINTS " + shapePoints[j].longitude + " " + shapePoints[j].latitude);
			if(currentPacketDownloadedIndex>20)
				TileStartupPrefetcher.routeDAO.insertCoordinate(shapePoints[j].longitude, shapePoints[j].latitude, p_GeoAtom.getGeoAtomID());
		}
		p_GeoAtom.setShapePoints(shapePoints);
	}

	private void readSignPostInfo(DataInputStream dataInputStream, GeoAtom p_GeoAtom) throws IOException {
		// Reads a 1-byte count, then for each signpost its id, route name, exit number and
		// description.
		int numSignposts = dataInputStream.readUnsignedByte();
		if (numSignposts > 0) {
			p_GeoAtom.setSignpostInfo(new SignpostInfo[numSignposts]);
			for (int i = 0; i < numSignposts; i++) {
				SignpostInfo sp = p_GeoAtom.getSignPostInformation(i);
				sp.setGeoAtomID(readUnsignedInt(dataInputStream));
				sp.setRouteName(readString(dataInputStream));
				sp.setExitNumber(readString(dataInputStream));
				sp.setDescription(readString(dataInputStream));
			}
		}
	}

	/**
	 * Reads a length-prefixed UTF-8 string of up to 255 bytes; interning lets repeated names share
	 * one instance.
	 */
	private static String readString(DataInputStream dataInputStream) throws IOException {
		int nLenName = dataInputStream.readUnsignedByte();
		dataInputStream.readFully(stringBytes, 0, nLenName);
		// build the string name, comma-below letters are mapped to their cedilla forms
		return (new String(stringBytes, 0, nLenName, "UTF-8")).replace("\u021b", "\u0163").replace("\u021a", "\u0162").replace("\u0218", "\u015e").replace("\u0219", "\u015f").intern();
	}

	private static String[] readStringArray(DataInputStream dataInputStream) throws IOException {
		// Reads a 1-byte count followed by that many strings; 0 gives an empty array.
		int n = dataInputStream.readUnsignedByte();
		String[] result;

		if (n == 0) {
			result = new String[0];
		} else {
			result = new String[n];

			for (int i = 0; i < n; i++) {
				result[i] = readString(dataInputStream);
			}
		}

		return result;
	}

	/**
	 * Reads four bytes big-endian; for example, bytes 00 01 00 02 give 65538. A high first byte
	 * gives a negative int.
	 */
	private static int readUnsignedInt(DataInputStream dataInputStream) throws IOException {
		int ret = dataInputStream.readUnsignedByte();
		ret <<= 8;
		ret |= dataInputStream.readUnsignedByte();
		ret <<= 8;
		ret |= dataInputStream.readUnsignedByte();
		ret <<= 8;
		ret |= dataInputStream.readUnsignedByte();

		return ret;
	}

	final void addRouteData() {
		// Moves to the next packet stored in the database and appends its items to the main route.
		currentPacketIDNeeded = currentPacketIDNeeded + 1;
		readRouteArrayFromDatabase();
	}

	/**
	 * Frees each item from back to front, removes geo atoms that no other item references, and
	 * then empties the slot. An empty slot is a no-op, and an id outside the array throws.
	 */
	void deleteRoute(int whichRoute) {
		Route route = routes[whichRoute];

		if (route != null) {
			RouteItem[] items = route.getRouteItems();
			if (items != null) {
				for (int i = items.length - 1; i >= 0; --i) {
					if (items[i] != null) {
						GeoAtom external = items[i].getGeoAtom();
						if (external != null && countGeoAtomReferences(external.getGeoAtomID()) == 1) {

							geoAtoms.remove(external.getGeoAtomID());
							external.free();
						}
						items[i].free();
						// Nulling the slot right away keeps this item out of later reference
						// counts in the loop, so the last remaining user of a shared geo atom sees
						// a count of 1.
						items[i] = null;
					}
				}
			}
			SysLogFile.getInstance().saveLogs("deleting route " + whichRoute);
			routes[whichRoute] = null;
		}
	}
	
	public void deleteRouteDataFromDatabase()
	{
		TileStartupPrefetcher.routeDAO.deleteCoordinates();
		TileStartupPrefetcher.routeDAO.deleteCrossroads();
		TileStartupPrefetcher.routeDAO.deleteGeoAtoms();
		TileStartupPrefetcher.routeDAO.deleteRouteItems();		
		TileStartupPrefetcher.routeDAO.deleteStreets();
	}

	/**
	 * Marks, but does not delete, each start area route whose first geo atom is not an allowed
	 * crossroad of any main route item. The marked routes are removed by the next
	 * clearMarkedRoutes. A NullPointerException leaves the flag false, so the scan is tried again
	 * on the next call.
	 */
	final void deleteStartAreaRoutes() {
		SysLogFile.getInstance().saveLogs("DELETE ALL ROUTES BEHIND THE CURRENT POSITION ");
		try {
			if (startAreaRoutesDeleted == false) {
				RouteItem[] MainRouteItems = routes[0].getRouteItems();
				
				for (int i = 1; i < routes.length; i++) {
					if(routes[i]!= null && routes[i].getRouteItems()!= null){
						if (routes[i].isStartAreaRoute()) {
							int startPointID = routes[i].getRouteItem(0).getGeoAtomID();
							boolean delete = true;
							for (int j = 0; j < MainRouteItems.length; j++) {
								Crossroad[] allowedStreets = MainRouteItems[j].getAllowedStreets();
								if(allowedStreets != null && allowedStreets != (RouteItem.KNoCrossroads))
								for(int k = 0;k<allowedStreets.length;k++)
								{
									Crossroad c = allowedStreets[k];
									if(c!= null && c.getGeoAtomID() == startPointID)
										delete =false;
								}
							}
							if (delete == true) {
								routesToDelete.add(routes[i]);
							
							}
						}
					}
				}
				startAreaRoutesDeleted = true;
			}
		} catch (NullPointerException ne) {
			SysLogFile.getInstance().saveLogs("Error while deleting start area routes " + ne);
		}
	}

	public void findGeoAtoms(BoundingBox bb, int ref,ArrayList list) {
		geoAtoms.findGeoAtoms(bb, ref,list);
	}

	/**
	 * Deletes every route and resets both instance and shared state, keeping the routes array at
	 * its current size. Holding the lock keeps garbageCollection and gcUnimportantRoutes from
	 * running at the same time.
	 */
	void free() {
		synchronized (this) {
			if (routes != null) {
				for (int i = routes.length - 1; i >= 0; --i) {
					deleteRoute(i);
				}
			}
			geoAtoms.clear();
			outOfRouteHits = 0;
			currentRoute = null;
			wasOnRoute = false;
			wasOnBeginningOfRoute = false;
			destinationPoint = null;
			destinationGeoAtomId = -1;
			startAreaRoutesDeleted = false;
			currentPacketDownloadedIndex = 0;
			currentPacketIDNeeded = 0;
			this.tilesAndRI.clear();
			routeItemIndex = 0;
			this.nrOfRouteItemsDeleted = 0;
		}
	}

	/**
	 * 
	 * @param currentGeoAtomID
	 *            this GeoAtom defines the relative starting point for the
	 *            items to delete. if it is unknown nothing is updated
	 */
	final void garbageCollection(int currentGeoAtomID) {
		synchronized (this) {

			// An unknown id returns before anything changes, and any routes already marked stay
			// pending.
			if (currentGeoAtomID < 0 || geoAtoms.get(currentGeoAtomID) == null) {
				SysLogFile.getInstance().saveLogs("RouteArray.garbageCollection cant find this GeoAtom: " + currentGeoAtomID);

				return;

			}

			if (currentRoute != null) {

				// we are following changing route, or we are not following any
				// route at all
					for (int i = 0; i < routes.length; i++) {
					Route route = routes[i];
					
					if (route == null) {
						continue;
					}
					if (route.getRouteItems() == null) {
						continue;
					}
					if (!route.isConnectedRoute() && route.getRouteID() != 0) {
						// isnt connected to main and isnt main route, therefore it is invalid now.
						// add to delete list
						routesToDelete.add(route);
						continue;
					}

					route.updateCurrentRouteItemIndex(currentGeoAtomID);

					if (route.getCurrentRouteItemIndex() != -1) {
						// there are routes we will retain
						int numKeepItems;
						int numDeleteItems = 0;

						RouteItem[] routeItems = route.getRouteItems();
						// This keep count uses the highway mode; on the main route it is
						// recomputed at the branch below in the other mode.
						numKeepItems = getNumKeepItems(routeItems, route.getCurrentRouteItemIndex(), true);
						if (currentRoute.getRouteID() != 0) {
							// the user is currently on a deviation

							if (route == currentRoute) {
								gcPartOfMainRoute(route, numKeepItems, currentGeoAtomID);
							}

							// For example, a current index of 12 with 3 kept items gives 9 items
							// to free.
							numDeleteItems = route.getCurrentRouteItemIndex() - numKeepItems;

							numDeleteItems = gcDeviationRoutes(route, numDeleteItems, false);

						} else {
							// the user is on the main route, only the main route
							// items behind the current position are deleted

							// main route
							if (i == 0) {

								routeItems = route.getRouteItems();
								numKeepItems = getNumKeepItems(routeItems, route.getCurrentRouteItemIndex(), false);
								numDeleteItems = route.getCurrentRouteItemIndex() - numKeepItems;

								numDeleteItems = gcDeviationRoutes(route, numDeleteItems, true);

							}
						}

						// On the main route, routes other than routes[0] keep numDeleteItems at 0,
						// so they are not trimmed.
						deleteRouteItems(numDeleteItems, route, currentGeoAtomID);

					}
				}

				clearMarkedRoutes();
			}
		}
	}

	/**
	 * Scans the current route for items whose geo atom type is 1010 and marks their branch routes.
	 * It does not delete them; clearMarkedRoutes in the next garbageCollection does. An item
	 * without a geo atom makes the scan throw.
	 */
	void gcUnimportantRoutes() {

		synchronized (this) {
			// routes starting at the crossroads of a highway exit (type 1010)
			// of the current route are marked for deletion

			if (routes == null) {
				return;
			}
			if (routes.length == 0) {
				return;
			}
			if (currentRoute == null) {
				return;
			}

			RouteItem[] routeItems = currentRoute.getRouteItems();

			for (int i = 0; i < routeItems.length; i++) {
				if (routeItems[i] == null) {
					continue;
				}
				if (routeItems[i].getGeoAtom().getType() == 1010) {
					gcHighwayExitRoutes(routeItems[i]);
				}
			}
		}
	}

	public Route getCurrentRoute() {
		return currentRoute;
	}

	public int getCurrentRouteID() {
		int currentRouteID = -1;
		if (currentRoute != null) {
			currentRouteID = currentRoute.getRouteID();
		}

		return currentRouteID;
	}

	public int getDestinationGeoAtomId() {
		return destinationGeoAtomId;
	}

	public Coordinate getDestinationPoint() {
		return destinationPoint;
	}

	public GeoAtom getGeoAtom(int geoAtomID) {
		return geoAtoms.get(geoAtomID);
	}

	/**
	 * Fewer than 5 remaining items gives NEEDSDATA_IMMEDIATLY. Otherwise types 1010, 1020 and 1030
	 * ask for NEEDSDATA below 25, 10 and 15 items; for example, type 1020 with 8 items left gives
	 * NEEDSDATA. Other types, invalid ids and null references give ENOUGHDATA.
	 */
	public int getNeedOfData(int currentExternalGeoAtomID) {

		try {
			if (GeoAtomType.isValidGAId(currentExternalGeoAtomID) && currentRoute != null) {
				int remainingItemsToEndOfRoute = getNumberOfItemsToEndOfRoute(currentExternalGeoAtomID);

				// Uses the current index that getNumberOfItemsToEndOfRoute has just updated.
				int roadTypeOfCurrentItem = currentRoute.getRouteItem(currentRoute.getCurrentRouteItemIndex()).getGeoAtom().getType();

				if (remainingItemsToEndOfRoute < NUMITEMSTOENDOROUTE) {
					return NEEDSDATA_IMMEDIATLY;
				}

				switch (roadTypeOfCurrentItem) {
				case 1010: {
					if (remainingItemsToEndOfRoute < 25) {
						 
						return NEEDSDATA;
					}
					break;
				}
				case 1020: {
					if (remainingItemsToEndOfRoute < 10) {
						 
						return NEEDSDATA;
					}
					break;
				}
				case 1030: {
					if (remainingItemsToEndOfRoute < 15) {
						
						return NEEDSDATA;
					}
					break;
				}
				}
			}
		} catch (NullPointerException e) {

		}

		return ENOUGHDATA;
	}

	/**
	 * Returns the capacity of the routes array, empty slots included.
	 */
	public int getNumberOfAllRoutes() {
		int number = 0;
		if (routes != null) {
			number = routes.length;
		}

		return number;
	}

	public int getNumberOfGeoAtoms() {
		return geoAtoms.size();
	}

	/**
	 * Counts only the slots holding a route with items.
	 */
	public final int getNumberOfRoutes() {
		int number = 0;

		if (routes != null) {
			for (int i = 0; i < routes.length; i++) {
				if (routes[i] != null && routes[i].getRouteItems() != null) {
					number++;
				}
			}
		}

		return number;
	}

	public int getOutOfRouteHits() {
		return outOfRouteHits;
	}

	/**
	 * Returns -1 when there is no current route, no current item, or no geo atom on that item.
	 */
	public int getRoadType() {
		int roadType = -1;

		if (currentRoute != null) {
			RouteItem currentItem = currentRoute.getRouteItem(currentRoute.getCurrentRouteItemIndex());
			if (currentItem != null) {
				GeoAtom currentGeoAtom = currentItem.getGeoAtom();

				if (currentGeoAtom != null) {
					roadType = currentGeoAtom.getRoadType();
				}
			}
		}

		return roadType;
	}

	/**
	 * returns the route with the given id, or null if there is none
	 */
	public final Route getRoute(int whichRoute) {
		Route result = null;

		if ((routes != null && whichRoute >= 0 && whichRoute < routes.length)) {
			result = routes[whichRoute];
		}
		return result;
	}

	public int getSpeedLimit() {
		return speedLimit;
	}

	/**
	 * Returns one of the two given speeds converted by DisplayUtils.getKm, chosen by whether the
	 * current item carries the city road attribute. It returns 0 when there is no current route or
	 * current item.
	 */
	public int getSpeedLimitDelta(int cityRoadSpeed, int otherRoadSpeed) {
		int delta = 0;
		if (currentRoute != null) {

			//for 'no speed information' positions
			if (currentRoute.getCurrentRouteItemIndex() != -1) {
				RouteItem currRoutItem = currentRoute.getRouteItem(currentRoute.getCurrentRouteItemIndex());
				 
				if (currRoutItem != null) {
					// city roads use the city speed, all other roads the other speed
					if(GeoAtomType.isCityRoad(currRoutItem.getAttributes())){
						int cityRoadSpeedKm = DisplayUtils.getKm(cityRoadSpeed);
						delta = cityRoadSpeedKm;						
					} 
					else 
					{
						
						int otherRoadSpeedKm = DisplayUtils.getKm(otherRoadSpeed);
						delta = otherRoadSpeedKm;
					}	
				}
			}
		}
		return delta;
	}
	
	
	
	public int getSpeedLimitDependencyType ()
	{
		return speedLimitDependencyType;
	}

	public int getSpeedLimitKmh() {
		return speedLimitKmh;
	}

	/**
	 * Returns the same result as isRoutesAvailable: whether the main route slot is filled.
	 */
	public boolean hasRouteData() {
		boolean ret = false;
		ret = (routes != null && routes.length > 0 && routes[0] != null);
		return ret;
	}

	public boolean isRoutesAvailable() {
		return (routes != null && routes.length > 0) ? routes[0] != null : false;
	}

	boolean isWasOnBeginningOfRoute() {
		return wasOnBeginningOfRoute;
	}


	boolean isWasOnRoute() {
		return wasOnRoute;
	}

	/**
	 * checks the current route item of the current route.
	 * 
	 * @return false, if there is no current route item or it is not a
	 *         city road. else return true;
	 */
	public boolean isWithinCity() {
		boolean withinCity = false;

		if (currentRoute != null) {
			
			if (currentRoute.getCurrentRouteItemIndex() != -1) {
				
				RouteItem currRouteItem = currentRoute.getRouteItem(currentRoute.getCurrentRouteItemIndex()); 
				withinCity = (currRouteItem != null	&&				
						GeoAtomType.isCityRoad(currRouteItem.getAttributes()));
			}
		}

		return withinCity;
	}

	/**
	 * Wraps the packet bytes and parses them; any IOException from parsing reaches the caller.
	 */
	public void readData(byte[] data) throws IOException {
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		DataInputStream dataInputStream = new DataInputStream(bais);

		// /////////////////////////////////
		// parse data from server
		// /////////////////////////////////
		
		// read failures are passed on to the caller
		readDataStream(dataInputStream);
		
		dataInputStream.close();
		bais.close();
	}
	/**
	 * Makes the main route current and appends the items stored for currentPacketIDNeeded; this
	 * replaces a deviation that was current before.
	 */
	public void readRouteArrayFromDatabase()
	{
		RouteItem []computedRoute = null;
		computedRoute = TileStartupPrefetcher.routeDAO.getRouteItemsForPacket(this.currentPacketIDNeeded);
		SysLogFile.getInstance().saveLogs("ROUTE ITEMS "+computedRoute);
		currentRoute = getRoute(0);
		
		if(currentRoute.getRouteItems() != null)
		{
			SysLogFile.getInstance().saveLogs("ROUTE ITEMS NOT NULL ");
			RouteItem newRoute[] = new RouteItem[currentRoute.getRouteItems().length + computedRoute.length];
			System.arraycopy(currentRoute.getRouteItems(), 0, newRoute, 0, currentRoute.getRouteItems().length);
			System.arraycopy(computedRoute, 0, newRoute, currentRoute.getRouteItems().length, computedRoute.length);
			currentRoute.setRouteItems(newRoute);
		}
		else currentRoute.setRouteItems(computedRoute);
		
	}

	/**
	 * The main route is complete when its last geo atom is the destination; a deviation is
	 * complete when its last geo atom is its connection point.
	 */
	boolean routeIsComplete(int id) {
		boolean lret = false;

		if (routes != null) {
			if (routes[id] != null) {
				if (routes[id].getRouteItems() != null) {
					int lastGeoAtomID = routes[id].getLastGeoAtomID();
					if (id == 0) {
						lret = (lastGeoAtomID == destinationGeoAtomId);
					} else {
						lret = (lastGeoAtomID == routes[id].getConnectedGeoAtomID());
					}
				}
			}
		}

		return lret;
	}

	void setInformation(int num, int max) {
		// Replaces the shared routes array with max empty slots, so readRoutes accepts route ids
		// from 0 to max-1.
		routes = null;
		routes = new Route[max];
	}

	public void setOutOfRouteHits(int outOfRouteHits) {
		this.outOfRouteHits = outOfRouteHits;
	}

	public void setWasOnBeginningOfRoute(boolean wasOnBeginningOfRoute) {
		this.wasOnBeginningOfRoute = wasOnBeginningOfRoute;
	}

	public void setWasOnRoute(boolean wasOnRoute) {
		this.wasOnRoute = wasOnRoute;
	}

	///////////////////////////////////////////////////////////////
	// updateing the route
	///////////////////////////////////////////////////////////////
	public final boolean updateMainRoute() {
		SysLogFile.getInstance().saveLogs("UPDATE MAIN ROUTE ");
		boolean actualRouteHasChanged = false;

		if (currentRoute == null && routes[0] != null) {
			currentRoute = routes[0];
			SysLogFile.getInstance().saveLogs("CURRENT ROUTE IS "+currentRoute);
			actualRouteHasChanged = true;
		}

		return actualRouteHasChanged;
	}

	/**
	 * Keeps the current route while the matched geo atom is on it. Otherwise, among all routes
	 * containing that geo atom, it picks the one whose local segment course is closest to the
	 * position's course, or null if none contains it. It returns whether currentRoute changed.
	 */
	public final boolean updateRoute(EstimatedPosition matchedPosition) {
		boolean actualRouteHasChanged = false;

		// we look if route has changed.
		// 1. case: still on the current route
		// => do nothing
		//
		// 2. case: otherwise the route matching the position with the
		// course closest to the position's course becomes the current route
		// (null if there is none)
		SysLogFile.getInstance().saveLogs("Update route "+matchedPosition+" "+ isOnRoute(matchedPosition, currentRoute));

		// 1. case
		if (currentRoute != null && isOnRoute(matchedPosition, currentRoute)) {
			// nothing to be changed
		} else {

			int maxAngle = 0;
			Route betterRoute = null;
			Coordinate[] roundedCoordinates0 = new Coordinate[2];

			for (int i = 0; i < routes.length; i++) {
				Route route = routes[i];

				// null route check 
				if (route == null) {
					continue;
				}
				if (isOnRoute(matchedPosition, route)) {
					// match angle. (heading ? )

					int geoAtomIdx = route.getCurrentRouteItemIndex();
					Coordinate[] shapePoints;

					// geoAtoms without shape points are not compared by course
					if (betterRoute == null) {
						// The first matching route is chosen even without shape points; maxAngle
						// then stays 0 and later routes are compared against a course of 0.
						shapePoints = route.getRouteItem(geoAtomIdx).getCoordinates();

						if (shapePoints != null) {
							int indexOfClosestPoint = SphereGeo.IndexOfClosestPointInArray(matchedPosition, shapePoints);
							SphereGeo.TwoClosestPoints(matchedPosition, shapePoints, indexOfClosestPoint, roundedCoordinates0);
							maxAngle = SphereGeo.CalculateCourse(roundedCoordinates0[0], roundedCoordinates0[1]);
						}
						betterRoute = route;
					} else {
						shapePoints = route.getRouteItem(geoAtomIdx).getCoordinates();

						if (shapePoints != null) {
							int indexOfClosestPoint = SphereGeo.IndexOfClosestPointInArray(matchedPosition, shapePoints);
							SphereGeo.TwoClosestPoints(matchedPosition, shapePoints, indexOfClosestPoint, roundedCoordinates0);
							int diff1 = SphereGeo.CalculateCourseDiff(matchedPosition.course, SphereGeo.CalculateCourse(roundedCoordinates0[0], roundedCoordinates0[1]));

							int diff2 = SphereGeo.CalculateCourseDiff(matchedPosition.course, maxAngle);

							// Strictly less keeps the earlier, lower id route on a tie.
							if (diff1 < diff2) {
								maxAngle = SphereGeo.CalculateCourse(roundedCoordinates0[0], roundedCoordinates0[1]);
								betterRoute = route;
							}
						}
					}
					
				}
			}

			if (currentRoute == betterRoute) {
				// do nothing
			} else {
				currentRoute = betterRoute;
				
				actualRouteHasChanged = true;
			}
			
		}
		return actualRouteHasChanged;
	}

	/**
	 * updates speed limit information.
	 * <p><code>0 undefined speed</code>. speed restriction is not
	 * known or given.deletes the old one<br>
	 * <code>Others:</code> The actual speed limit in km/h</p>
	 * @param matchedPosition
	 * @return the speed limit in km/h
	 */
	public int updateSpeedLimit(EstimatedPosition matchedPosition) {
		this.speedLimitKmh = 0;
		this.speedLimit = 0;
		this.speedLimitDependencyType = 0;
		if (matchedPosition != null && currentRoute != null && currentRoute.getRouteItems() != null) {
			GeoAtom geoAtom = getGeoAtom(matchedPosition.geoAtomID);
			
			SysLogFile.getInstance().saveLogs("UPDATE SPEED LIMIT AFTER FIRST RETURN ");

			if (matchedPosition.onRoute && geoAtom != null) {
				SysLogFile.getInstance().saveLogs("UPDATE SPEED LIMIT AFTER FIRST RETURN POSITION ON ROUTE");
				
				// we are on route. set speed limit to actualgeoatom speedlimit, might even be 0
				currentRoute.updateCurrentRouteItemIndex(geoAtom.getGeoAtomID());
				if (currentRoute.getCurrentRouteItemIndex() != -1) {
					RouteItem currRouteItem = currentRoute.getRouteItem(currentRoute.getCurrentRouteItemIndex());

					// the lower 8 bits hold the speed limit, the upper bits the dependency type
					this.speedLimit = (geoAtom.getSpeedLimit() & 0x000000FF);

					this.speedLimitDependencyType = (geoAtom.getSpeedLimit() >>> 8);

					// countries 48 and 49 give the speed limit in miles
					if (currRouteItem.getGeoAtom().getCountry() == 48 || currRouteItem.getGeoAtom().getCountry() == 49) {
						this.speedLimitKmh = DisplayUtils.milesToKm(this.speedLimit);
					} else {
						this.speedLimitKmh = this.speedLimit;
					}

				}
			}
		}
		return this.speedLimitKmh;
	}
}
