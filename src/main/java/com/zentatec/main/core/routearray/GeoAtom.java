package com.zentatec.main.core.routearray;

import com.zentatec.main.core.BoundingBox;
import com.zentatec.main.core.Coordinate;
import com.zentatec.main.ui.mapdrawer.TileDescriptor;

import java.util.ArrayList;

/**
 * Represents a geo atom: a portion of a road between two crossroads, interest
 * point or any other portion that must be analized.
 * 
 *
 */
public final class GeoAtom {

	/**
	 * Type and country MASK.
	 */
	private final static int MASK_TYPE = 0xFFFF00;
    /**
     * In typeAndCountry the country is in bits 0 to 7 and the type in bits 8 to 23. Bits 24 to 31
     * are not read by any accessor here.
     */
    private final static int MASK_COUNTRY = 0xFF;
    /**
     * Bounding box, names and shape points.
     */
    public float left, right, top, bottom;
    public String[] names;
    public String[] routeNames;
    public Coordinate[] shapePoints;
    /**
     * Next geo atom in the same hash bucket.
     */
    GeoAtom next;
    public ArrayList<TileDescriptor> tilesForGeoAtom;	// tiles in which this geoatom is contained
    public short speedLimit;
    /**
     * The type of a GeoAtom is stored using 16 bits and the country-profile is
     * stored using 8 bits.
     */
    public int typeAndCountry;
    public int iAttributes;
    public int attributes;

    public int geoAtomID;
    
    /**
     * the signpostInfo for this geoatom
     */
    private SignpostInfo[] signpostInfo;

    /**
     * One box is shared by every GeoAtom; see getBoundingBox.
     */
    private static final BoundingBox bbox = new BoundingBox();

    /**
     * Default constructor.
     */
    public GeoAtom() {
    }

    /**
     * GeoAtom constructor.
     * 
     * @param geoAtomID
     *            The ID of the GeoAtom.
     */
    GeoAtom(final int geoAtomID) {
        this.geoAtomID = geoAtomID;
    }

    @Override
    public final boolean equals(final Object object) {
        // Equality uses geoAtomID alone, so two atoms with the same ID but different shapes or
        // names compare equal.
        return (!(object instanceof GeoAtom) ? false
                : (this.getGeoAtomID() == ((GeoAtom) object)
                .getGeoAtomID()));
    }

    /**
     * Nulls the elements of the arrays in place but keeps the arrays themselves. Any other holder
     * of the same array references sees the emptied slots too.
     */
    void free() {
        if (this.shapePoints != null) {
            for (int i = this.shapePoints.length - 1; i >= 0; i--) {
                this.shapePoints[i] = null;
            }
        }

        if (this.getNames() != null) {
            for (int i = this.getNames().length - 1; i >= 0; i--) {
                this.getNames()[i] = null;
            }
        }

        if (this.getRouteNames() != null) {
            for (int i = this.getRouteNames().length - 1; i >= 0; i--) {
                this.getRouteNames()[i] = null;
            }
        }
    }
    
    /**
     * Return the attributes of the geo atom.
     *
     * @return the attributes of the geo atom.
     */
    public int getAttributes() {
        return this.attributes;
    }

    /**
     * Returns the bounding box of the geo atom.
     *
     * @return A reference to the bounding box of the geo atom.
     */
    public synchronized BoundingBox getBoundingBox() {
        // Fills and returns the single static box, so the next call on any geo atom overwrites
        // these values. Copy the fields if they must be kept.
        bbox.left = this.left;
        bbox.right = this.right;
        bbox.top = this.top;
        bbox.bottom = this.bottom;
        return bbox;
    }

    /**
     * Returns the country to which the geo atom belongs.
     *
     * @return the country to which the geo atom belongs.
     */
    public int getCountry() {
        // Example: typeAndCountry 0x3F22C gives country 0x2C, which is 44.
        return this.typeAndCountry & MASK_COUNTRY;
    }

    /**
     * Returns the internal ID of the geo atom.
     *
     * @return the ID of the geo atom.
     */
    public int getGeoAtomID() {
        return this.geoAtomID;
    }

    /**
     * Returns the names of the geo atom.
     *
     * @return the names of the geo atom.
     */
    public String[] getNames() {
        return this.names;
    }
    
    /**
     * 
     * @return the type for the road between two crossroads
     */
    public int getRoadType() {
        int roadType;
        // Only TYPE_HIGHWAY maps to ROADTYPE_A. The link, slow, minor, pedestrian and walkway
        // types, TYPE_INVALID and any unknown code all fall to ROADTYPE_S.
        switch (getType()) {
            case GeoAtomType.TYPE_HIGHWAY:
                roadType = GeoAtomType.ROADTYPE_A;
                break;
            case GeoAtomType.TYPE_FASTROAD:
            case GeoAtomType.TYPE_REGIONALROAD:
            case GeoAtomType.TYPE_MAINROAD:
            case GeoAtomType.TYPE_LOCALROAD:
                roadType = GeoAtomType.ROADTYPE_B;
                break;
            default:
                roadType = GeoAtomType.ROADTYPE_S;
        }
        return roadType;
    }

    /**
     * Returns the route names of the geo atom.
     *
     * @return the route names of the geo atom.
     */
    public String[] getRouteNames() {
        return this.routeNames;
    }

    /**
     * Returns the shape points of the geo atom.
     *
     * @return the shape points of the geo atom.
     */
    public Coordinate[] getShapePoints() {
        return this.shapePoints;
    }

    /**
     * routeType indexes the signpost array directly and must be within its bounds. Returns null
     * only when no array was set. Otherwise an empty slot is filled with a new SignpostInfo, so
     * the call changes the array.
     */
    SignpostInfo getSignPostInformation(final int routeType) {
        if (this.signpostInfo != null) {
            if (this.signpostInfo[routeType] != null) {
                return this.signpostInfo[routeType];

            }
            this.signpostInfo[routeType] = new SignpostInfo();
            return this.signpostInfo[routeType];
        }
        return null;
    }

    public SignpostInfo[] getSignpostInfo() {
        return this.signpostInfo;
    }

    /**
     * Returns the speed limit of the geo atom.
     *
     * @return the speed limit of the geo atom.
     */
    public short getSpeedLimit() {
        return this.speedLimit;
    }
    /**
     * @return the tilesForGeoAtom
     */
   
    public ArrayList<TileDescriptor> getTilesForGeoAtom() {
        return tilesForGeoAtom;
    }

    /**
     * Returns the type of the geo atom. A list of possible values can be found
     * in: {@link com.zentatec.main.core.routearray.GeoAtomType}.
     *
     * @return the type of the geo atom.
     */
    public int getType() {
        return (this.typeAndCountry & MASK_TYPE) >> 8;
    }

    /**
     * Checks if the driving side is right. Right-hand driving is always
     * reported, regardless of the country.
     *
     * 
     * @return If the driving side is on the right.
     */
    public final boolean isDrivingSideRight() {
        this.getCountry();
        return true;
    }

    /**
     * Sets the attributes to the specified value.
     *
     * @param attributes
     *            the value to be set.
     */
    public void setAttributes(final int attributes) {
        this.attributes = attributes;
    }

    /**
     * Sets a new bounding box for the geo atom.
     *
     * @param box
     *            the new bounding box to be set.
     */
    void setBoundingBox(final BoundingBox box) {
        this.left = box.left;
        this.right = box.right;
        this.top = box.top;
        this.bottom = box.bottom;
    }

    /**
     * Sets the country to the given value.
     *
     * @param country
     *            the country to be set.
     */
    public void setCountry(final int country) {
        // Keeps the type bits and only the low 8 bits of country. Example: 300 is stored and read
        // back as 44.
        this.typeAndCountry = (this.typeAndCountry & ~MASK_COUNTRY)
                | (country & MASK_COUNTRY);
    }

    /**
     * Sets a new ID for the geo atom.
     *
     * @param geoAtomID
     *            the ID to be set for the geo atom.
     */
    void setGeoAtomID(final int geoAtomID) {
        this.geoAtomID = geoAtomID;
    }

    /**
     * Sets new names for the geo atom.
     *
     * @param names
     *            a String array with the names to be set.
     */
    void setNames(final String[] names) {
        this.names = names;
    }

    /**
     * Sets new route names for the geo atom.
     *
     * @param routeNames
     *            a String array with the route names to be set.
     */
    void setRouteNames(final String[] routeNames) {
        this.routeNames = routeNames;
    }

    /**
     * Sets new shape points for the geo atom.
     *
     * @param shapePoints
     *            a Coordinate array with the shape points to be set.
     */
    void setShapePoints(final Coordinate[] shapePoints) {
        this.shapePoints = shapePoints;
    }

    void setSignpostInfo(final SignpostInfo[] signpostInfo) {
        this.signpostInfo = signpostInfo;
    }

    /**
     * Sets a new speed limit for the geo atom.
     *
     * @param speedLimit
     *            the speed limit to be set.
     */
    public void setSpeedLimit(final short speedLimit) {
        this.speedLimit = speedLimit;
    }

    /**
     * @param tilesForGeoAtom
     *            the tilesForGeoAtom to set
     */
    public void setTilesForGeoAtom(final ArrayList<TileDescriptor> tilesForGeoAtom) {
        this.tilesForGeoAtom = tilesForGeoAtom;
    }

    /**
     * Sets the type of the geo atom.
     *
     * @param type
     *            a type of a geo atom. A list of possible values can be found
     *            in: {@link com.zentatec.main.core.routearray.GeoAtomType}.
     */
    public void setType(final int type) {
        // Keeps the country bits. The type is cut to 16 bits, so TYPE_INVALID (-1) reads back as
        // 65535.
        this.typeAndCountry = (this.typeAndCountry & ~MASK_TYPE)
                | ((type << 8) & MASK_TYPE);
    }
}
