package com.zentatec.main.core.routearray;

/**
 * Constant values for the types of geo atoms.
 * 
 *
 */
public class GeoAtomType {

    public static final int BIF_NONE = 0;
    
    /**
     * Outgoing flags use bits 0, 1, 4 and 5 and incoming flags use bits 2, 3, 6 and 7. So every
     * BIF_ value fits in the 8 bits returned by getBifurcationType, and the values can be combined
     * with OR.
     */
    public static final int BIF_OUTGOINGONBEG = 1;
    public static final int BIF_OUTGOINGONEND = 1 << 1;
    public static final int BIF_MULTIOUTGOINGONBEG = 1 << 4;
    public static final int BIF_MULTIOUTGOINGONEND = 1 << 5;
    
    public static final int BIF_INCOMINGONBEG = 1 << 2;
    public static final int BIF_INCOMINGONEND = 1 << 3;
    public static final int BIF_MULTIINCOMINGONBEG = 1 << 6;
    public static final int BIF_MULTIINCOMINGONEND = 1 << 7;

    /**
     * Attribute bit layout: 0 part of destination, 2 residential, 3 bike, 4 inverted, 6
     * intersection, 8 plural junction, 9 to 10 direction, 11 slip road, 12 to 15 priority
     * maneuver, 16 to 23 bifurcation, 24 to 31 single flags. Bits 1, 5 and 7 are free, and a new
     * flag must not overlap these masks.
     */
    private static final int ATTRIB_BIFURCATION = 0xFF << 16;
    private static final int ATTRIB_BIKEROAD = 1 << 3;
    /**
     * 1 << 31 is Integer.MIN_VALUE. isCityRoad still works because it compares the masked value
     * with the mask rather than testing the sign.
     */
    private static final int ATTRIB_CITYROAD = 1 << 31;
	/**
	 * This is a two-bit field, and the four DIR_ constants below are its only possible values.
	 */
	private static final int ATTRIB_DIRECTION = 0x3 << 9;
	private static final int ATTRIB_FERRYROAD = 1 << 30;
	private static final int ATTRIB_INTERSECT = 1 << 6;
	static final int ATTRIB_INVERTED = 1 << 4;
	private static final int ATTRIB_PARALLELROAD = 1 << 24;
	private static final int ATTRIB_PARKINGPLACE = 1 << 25;
	static final int ATTRIB_PARTOFDESTINATION = 1;
	public static final int ATTRIB_PLURALJUNCTION = 1 << 8;
	private static final int ATTRIB_PRIORITYMANEUEVRE = 0xF << 12;
	private static final int ATTRIB_RESIDENTALROAD = 1 << 2;
	private static final int ATTRIB_RESTRICTEDSTREET = 1 << 26;
	private static final int ATTRIB_ROUNDABOUT = 1 << 27;
	private static final int ATTRIB_SERVICEROAD = 1 << 28;
	private static final int ATTRIB_SLIPROAD = 1 << 11;
	private static final int ATTRIB_TOLLROAD = 1 << 29;

	public static final int DIR_BOTHDIRECTIONSCLOSED = 0;
	public static final int DIR_THISDIRECTIONOPENED = 1;
	public static final int DIR_BOTHDIRECTIONSOPENED = 2;
	public static final int DIR_OPPOSITEDIRECTIONOPENED = 3;

	/**
	 * These are character codes: 'A' is 65, 'B' is 66 and 'S' is 83. GeoAtom.getRoadType returns
	 * one of them.
	 */
	public static final int ROADTYPE_A = 'A';
	public static final int ROADTYPE_B = 'B';
	public static final int ROADTYPE_S = 'S';

	/**
	 * Both are 0, so a speed limit of 0 cannot be told apart from no limit.
	 */
	public static final int NOSPEEDLIMIT = 0;
	public static final int NOSPEEDLIMITCONDITION = 0;

	/**
	 * No type.
	 */
	public static final int TYPE_ALL = 0;
	/**
	 * Invalid type (default)
	 */
	public static final int TYPE_INVALID = -1;
	/**
	 * Street type 1 (Autobahn).
	 */
	public static final int TYPE_HIGHWAY = 1010;
	/**
	 * Street type 1 (Highway Link).
	 */
	public static final int TYPE_TRUNK_LINK = 1025;	
	/**
	 * Street type 1 (Motorway Link).
	 */
	public static final int TYPE_MOTORWAY_LINK = 1015;
	/**
	 * Street type 2.
	 */
	public static final int TYPE_REGIONALROAD = 1030;
	/**
	 * Street type 2 (Secondary Link).
	 */
	public static final int TYPE_SECONDARY_LINK = 1045;	
	/**
	 * Street Type 3.
	 */
	public static final int TYPE_FASTROAD = 1020;
	/**
	 * Street Type 4.
	 */
	public static final int TYPE_MAINROAD = 1040;
	/**
	 * Street Type 5.
	 */
	public static final int TYPE_LOCALROAD = 1050;	
	/**
	 * Street Type 6: Minor Road 
	 */
	public static final int TYPE_MINORROAD = 1080;	
	/**
	 * Street Type 7.
	 */
	public static final int TYPE_SLOWROAD = 1070;
	/**
	 * Street Type 8: Pedestrian Areas
	 */
	public static final int TYPE_PEDESTRIANZONE = 1005;
	/**
	 * Street Type 23.
	 */
	public static final int TYPE_WALKWAY = 1007;

	/**
	 * Private constructor to avoid instantiation.
	 */
	private GeoAtomType() {
		// empty code intended
	}

    /**
     * The bifurcation type of a GeoAtom. Possible values are the BIF_
     * constants of the current class.
     * 
     *
     * @param attributes
     *            The attributes of the desired GeoAtom.
     * @return The bifurcation type.
     */

    public static int getBifurcationType(final int attributes) {
        // The mask ends below bit 31, so the result is 0 to 255 and never negative. Example:
        // attributes 0x00030000 give 3, which is BIF_OUTGOINGONBEG | BIF_OUTGOINGONEND.
        return (attributes & ATTRIB_BIFURCATION) >> 16;
    }

	/**
	 * Gets the direction of the GeoAtom. Valid values for the direction are:
	 * DIR_BOTHDIRECTIONSCLOSED 0 DIR_THISDIRECTIONOPENED 1
	 * DIR_BOTHDIRECTIONSOPENED 2 DIR_OPPOSITEDIRECTIONOPENED 3
	 *
	 * @param attributes
	 *            The attributes of the desired GeoAtom.
	 * @return The GeoAtom direction.
	 */

	public static int getDirection(final int attributes) {
		// Example: attributes 0x400, with bit 10 set, give 2, which is DIR_BOTHDIRECTIONSOPENED.
		return (attributes & ATTRIB_DIRECTION) >> 9;
	}

	/**
	 * Gets the priority maneuevre type.
	 *
	 * @param attributes
	 *            The attributes of the desired GeoAtom.
	 * @return The priority maneuevre type.
	 */

	public static int getPriorityManeuevreType(final int attributes) {
		// This is a four-bit field, so the result is 0 to 15.
		return (attributes & ATTRIB_PRIORITYMANEUEVRE) >> 12;
	}

	/**
	 * Checks if the GeoAtom is in the bike road.
	 *
	 * @param attributes
	 *            The attributes of the desired GeoAtom.
	 * @return True if the GeoAtom is in the bike road.
	 */

	public static boolean isBikeRoad(final int attributes) {
		return (attributes & ATTRIB_BIKEROAD) == ATTRIB_BIKEROAD;
	}

	/**
	 * Checks if the attributes is if a city road.
	 * 
	 *
	 * @param attributes
	 *            The attributes of the desired GeoAtom.
	 * @return True if it is a city road.
	 */

	public static boolean isCityRoad(final int attributes) {
		return (attributes & ATTRIB_CITYROAD) == ATTRIB_CITYROAD;
	}

	/**
	 * Checks if the attributes are for a ferry line.
	 * 
	 *
	 * @param attributes
	 *            The attributes of the desired GeoAtom.
	 * @return True if it is a ferry road.
	 */

	public static boolean isFerryLine(final int attributes) {
		return (attributes & ATTRIB_FERRYROAD) == ATTRIB_FERRYROAD;
	}

	/**
	 * Checks if the GeoAtom is inverted.
	 * 
	 *
	 * @param attributes
	 *            The attributes of the desired GeoAtom.
	 * @return True if the GeoAtom is inverted.
	 */

	public static boolean isInverted(final int attributes) {
		return (attributes & ATTRIB_INVERTED) == ATTRIB_INVERTED;
	}

	/**
	 * Checks if the GeoAtom is parallel road.
	 * 
	 *
	 * @param attributes
	 *            The attributes of the desired GeoAtom.
	 * @return True if the GeoAtom is parallel road.
	 */

	public static boolean isParallelRoad(final int attributes) {
		return (attributes & ATTRIB_PARALLELROAD) == ATTRIB_PARALLELROAD;
	}

	/**
	 * Checks if the GeoAtom is parking place.
	 * 
	 *
	 * @param attributes
	 *            The attributes of the desired GeoAtom.
	 * @return True if the GeoAtom is parking place.
	 */

	public static boolean isParkingPlace(final int attributes) {
		return (attributes & ATTRIB_PARKINGPLACE) == ATTRIB_PARKINGPLACE;
	}

	/**
	 * Checks if the GeoAtom is part of the destination.
	 * 
	 *
	 * @param attributes
	 *            The attributes of the desired GeoAtom.
	 * @return True if the GeoAtom is part of the destination.
	 */

	public static boolean isPartOfDestination(final int attributes) {
		return (attributes & ATTRIB_PARTOFDESTINATION) == ATTRIB_PARTOFDESTINATION;
	}

	/**
	 * Checks if the GeoAtom is part of the intersection.
	 * 
	 *
	 * @param attributes
	 *            The attributes of the desired GeoAtom.
	 * @return True if the GeoAtom is part of the intersection.
	 */

	public static boolean isPartOfIntersection(final int attributes) {
		return (attributes & ATTRIB_INTERSECT) == ATTRIB_INTERSECT;
	}

	/**
	 * Checks if the circle is plural junction.
	 *
	 * @param attributes
	 *            The attributes of the desired GeoAtom.
	 * @return True if the circle is a plural junction.
	 */

	public static boolean isPluralJunction(final int attributes) {
		return (attributes & ATTRIB_PLURALJUNCTION) == ATTRIB_PLURALJUNCTION;
	}

	/**
	 * Checks if the GeoAtom is part of the residental road.
	 * 
	 *
	 * @param attributes
	 *            The attributes of the desired GeoAtom.
	 * @return True if the GeoAtom is residental road.
	 */

	public static boolean isResidentalRoad(final int attributes) {
		return (attributes & ATTRIB_RESIDENTALROAD) == ATTRIB_RESIDENTALROAD;
	}

	/**
	 * Checks if there are restricted streets in the list of attributes.
	 *
	 * @param attributes
	 *            The attributes of the desired GeoAtom.
	 * @return True if there are restricted streets in the list of attributes.
	 */

	public static boolean isRestrictStreet(final int attributes) {
		return (attributes & ATTRIB_RESTRICTEDSTREET) == ATTRIB_RESTRICTEDSTREET;
	}

	/**
	 * Checks if the GeoAtom is a roundabout.
	 * 
	 *
	 * @param attributes
	 *            The attributes of the desired GeoAtom.
	 * @return True if the GeoAtom is a roundabout.
	 */

	public static boolean isRoundabout(final int attributes) {
		return (attributes & ATTRIB_ROUNDABOUT) == ATTRIB_ROUNDABOUT;
	}

	/**
	 * Checks if the GeoAtom is service road.
	 * 
	 *
	 * @param attributes
	 *            The attributes of the desired GeoAtom.
	 * @return True if the GeoAtom is service road.
	 */

	public static boolean isServiceRoad(final int attributes) {
		return (attributes & ATTRIB_SERVICEROAD) == ATTRIB_SERVICEROAD;
	}

	/**
	 * Checks if the GeoAtom is slip road.
	 * 
	 *
	 * @param attributes
	 *            The attributes of the desired GeoAtom.
	 * @return True if the GeoAtom is slip road.
	 */

	public static boolean isSlipRoad(final int attributes) {
		return (attributes & ATTRIB_SLIPROAD) == ATTRIB_SLIPROAD;
	}

	/**
	 * Checks if the GeoAtom is part of the toll road.
	 * 
	 *
	 * @param attributes
	 *            The attribute of the desired GeoAtom.
	 * @return True if the GeoAtom is toll road.
	 */

	public static boolean isTollRoad(final int attributes) {
		return (attributes & ATTRIB_TOLLROAD) == ATTRIB_TOLLROAD;
	}
	
	/**
	 * Checks the geo atom.
	 *
	 * @param geoAtomID
	 *            The Id checked.
	 * @return True if the geoatom is valid. False otherwise.
	 */

	public static boolean isValidGAId(final int geoAtomID) {
		// Zero and every negative ID count as invalid. GeoAtomHashMap still stores such IDs like
		// any other.
		return geoAtomID > 0;
	}
}
