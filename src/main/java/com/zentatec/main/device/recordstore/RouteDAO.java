/*
 * Stores and reloads navigation data in a local SQLite database: map tile blobs keyed by position,
 * zoom and mode, plus route items, the geo atoms they point to, each atom's shape coordinates,
 * street names and route names, and the allowed or forbidden crossroads of each route item.
 * RouteDAO creates the schema as the SQLiteOpenHelper for the database. Its queries and inserts go
 * through one static SQLiteDatabase that openDatabase fills and closeDatabase closes, so
 * openDatabase must run before any other call. Writers add one row per call, each in its own
 * transaction. Readers rebuild objects bottom-up: getRouteItemsForPacket loads a packet's items,
 * then getGeoAtom gathers each item's atom with its coordinates and names, and
 * getCrossroadsForRouteItem fetches its crossroads.
 */
package com.zentatec.main.device.recordstore;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zentatec.main.core.Coordinate;
import com.zentatec.main.core.routearray.Crossroad;
import com.zentatec.main.core.routearray.GeoAtom;
import com.zentatec.main.core.routearray.RouteItem;
import com.zentatec.main.core.simulation.SysLogFile;
import com.zentatec.main.ui.mapdrawer.TileDescriptor;

/**
 * This class has implemented all the functions
 * (read/write) that will be used on SQLite
 */
public class RouteDAO extends SQLiteOpenHelper {
  /**
   * Database Object
   */
  private static SQLiteDatabase database;

  // ------------------------------TABLE NAMES----------------------------------------------------

  private static final String TILES_TABLE = "TILES";
  private static final String ROUTE_NAME_TABLE = "ROUTE_NAME";
  private static final String ROUTE_ITEM_TABLE = "ROUTE_ITEM";
  private static final String CROSSROAD_TABLE = "CROSSROAD";
  private static final String STREETS_TABLE = "STREETS";
  private static final String COORDINATES_TABLE = "COORDINATES";
  private static final String GEO_ATOM_TABLE = "GEO_ATOM";

  // ------------------------------COLUMN TILES_TABLE
  // NAMES----------------------------------------------------

  private static final String COLUMN_TILE_X = "tileX";
  private static final String COLUMN_TILE_Y = "tileY";
  private static final String COLUMN_TILE_ZOOM = "tileZOOM";
  private static final String COLUMN_TILE_MODE = "tileMode";
  private static final String COLUMN_TILE_DATA = "tileDATA";

  // ------------------------------COLUMN ROUTE_NAME_TABLE
  // NAMES----------------------------------------------------

  private static final String ID_COLUMN = "ID";
  /**
   * ROUTE_NAME_COLUMN and STREET_NAME_COLUMN both name a NAME column, each in its own table.
   * GEO_ATOM_ID_FK links rows of TILES, ROUTE_NAME, ROUTE_ITEM, CROSSROAD, STREETS and COORDINATES
   * to a GEO_ATOM id only by value, since the schema declares no FOREIGN KEY. Clearing GEO_ATOM
   * therefore leaves the linked rows in place, and each table has to be cleared by its own delete
   * method.
   */
  private static final String ROUTE_NAME_COLUMN = "NAME";
  private static final String GEO_ATOM_ID_FK_COLUMN = "GEO_ATOM_ID_FK";

  // ------------------------------COLUMN ROUTE_ITEM_TABLE
  // NAMES----------------------------------------------------

  // ID  PRIMARY KEY
  private static final String PACKET_ID_COLUMN = "PACKET_ID";
  private static final String START_POINT_LATITUDE_COLUMN = "SP_LATITUDE";
  private static final String START_POINT_LONGITUDE_COLUMN = "SP_LONGITUDE";
  private static final String DISTANCE_TO_DESTINATION_COLUMN = "D2DESTINATION";
  private static final String TIME_TO_DESTINATION_COLUMN = "TIME2DESTINATION";
  private static final String ROUTE_ITEM_ATTRIBUTES_COLUMN = "ROUTE_ITEM_ATTRIBUTES";
  /**
   * Column of the CROSSROAD table, not ROUTE_ITEM. The reader matches it against a route item's
   * ITEM_INDEX value rather than against the ROUTE_ITEM autoincrement ID.
   */
  private static final String ROUTE_ITEM_ID_FK_COLUMN = "ROUTE_ITEM_ID_FK";
  private static final String ROUTE_ITEM_INDEX_COLUMN = "ITEM_INDEX";
  // ------------------------------COLUMN CROSSROAD_TABLE
  // NAMES----------------------------------------------------

  // ID  PRIMARY KEY
  private static final String LONGITUDE_COLUMN = "LONGITUDE";
  private static final String LATITUDE_COLUMN = "LATITUDE";
  private static final String CROSSROAD_TYPE = "TYPE";
  private static final String CROSSROAD_ATTRIBUTES_COLUMN = "CROSSROAD_ATTRIBUTES";
  private static final String CROSSROAD_PART_OF_DEST_COLUMN = "PART_OF_DEST";
  /**
   * Holds a one-character flag. getRouteItemsForPacket reads crossroads back with "A" for allowed
   * and "F" for forbidden, so rows written with any other value are never returned by those
   * lookups.
   */
  private static final String CROSSROAD_ALLOW_FORB_COLUMN = "ALLOW_FORBIDDEN";

  // ------------------------------COLUMN STREETS_TABLE
  // NAMES----------------------------------------------------

  // ID  PRIMARY KEY
  // GEO_ATOM_ID_FK
  private static final String STREET_NAME_COLUMN = "NAME";

  // ------------------------------COLUMN COORDINATES_TABLE
  // NAMES----------------------------------------------------
  private static final String NEXT_SHAPE_LATITUDE_COLUMN = "LATITUDE";
  private static final String NEXT_SHAPE_LONGITUDE_COLUMN = "LONGITUDE";


  // ------------------------------COLUMN GEO_ATOM_TABLE
  // NAMES----------------------------------------------------

  private static final String GEO_ATOM_ID_PK_COLUMN = "GEO_ATOM_ID";
  private static final String GEO_ATOM_TYPE_COLUMN = "GEO_ATOM_TYPE";
  private static final String GEO_ATOM_ATTRIBUTES_COLUMN = "GEO_ATOM_ATTRIBUTES";
  private static final String GEO_ATOM_COUNTRY_COLUMN = "GEO_ATOM_COUNTRY";
  private static final String GEO_ATOM_SPEED_LIMIT_COLUMN = "GEO_ATOM_SPEED_LIMIT";
  private static final String GEO_ATOM_LATITUDE_BOTTOM_COLUMN = "GEO_ATOM_LATITUDE_BOTTOM";
  private static final String GEO_ATOM_LATITUDE_TOP_COLUMN = "GEO_ATOM_LATITUDE_TOP";
  private static final String GEO_ATOM_LONGITUDE_LEFT_COLUMN = "GEO_ATOM_LONGITUDE_LEFT";
  private static final String GEO_ATOM_LONGITUDE_RIGHT_COLUMN = "GEO_ATOM_LONGITUDE_RIGHT";

  /**
   * Only registers the helper. The database file is opened, and created through onCreate if it
   * does not exist yet, when openDatabase calls getWritableDatabase.
   */
  public RouteDAO(Context context) {
    // Database file "routedb", schema version 3, default cursor factory. When an existing file has
    // a lower version, SQLiteOpenHelper calls onUpgrade, whose body is empty, so the existing
    // tables stay as they are.
    super(context, "routedb", null, 3);

  }


  /**
   * This function will get the geoAtoms from database
   *
   * @param id the geo atom id
   * @return the geo atom, or null if it is not found
   */
  private GeoAtom getGeoAtom(int id) {
    // SELECT ... FROM GEO_ATOM WHERE GEO_ATOM_ID = ?

    Cursor cursor =
        database.query(GEO_ATOM_TABLE, new String[] {GEO_ATOM_ID_PK_COLUMN,
                GEO_ATOM_TYPE_COLUMN, GEO_ATOM_ATTRIBUTES_COLUMN, GEO_ATOM_COUNTRY_COLUMN,
                GEO_ATOM_SPEED_LIMIT_COLUMN, GEO_ATOM_LATITUDE_BOTTOM_COLUMN,
                GEO_ATOM_LATITUDE_TOP_COLUMN, GEO_ATOM_LONGITUDE_LEFT_COLUMN,
                GEO_ATOM_LONGITUDE_RIGHT_COLUMN}, GEO_ATOM_ID_PK_COLUMN + "=? ",
            new String[] {String.valueOf(id)}, null, null, null);
    // Reused below for the street names and then the route names of the atom.
    String[] names = null;

    GeoAtom geoAtom = null;
    try {
      // Returns null when no GEO_ATOM row has this id. getRouteItemsForPacket then stores that
      // null as the item's geoAtom.
      if (cursor.getCount() == 0) {
        return null;
      }


      cursor.moveToFirst();

      geoAtom = new GeoAtom();
      // Indexes follow the projection order above: 0 id, 1 type, 2 attributes, 3 country, 4 speed
      // limit, 5 bottom, 6 top, 7 left, 8 right. The speed limit is narrowed to short, so a stored
      // value above 32767 would wrap.
      geoAtom.geoAtomID = cursor.getInt(0);
      geoAtom.setType(cursor.getInt(1));
      geoAtom.setAttributes(cursor.getInt(2));
      geoAtom.setCountry(cursor.getInt(3));
      geoAtom.setSpeedLimit((short) cursor.getInt(4));
      geoAtom.bottom = cursor.getFloat(5);
      geoAtom.top = cursor.getFloat(6);
      geoAtom.left = cursor.getFloat(7);
      geoAtom.right = cursor.getFloat(8);

      // The three helper queries run while this cursor is still open. shapePoints is null when
      // COORDINATES has no rows for the id, unlike the two name arrays, which are turned into
      // empty arrays below.
      geoAtom.shapePoints = getShapePointsForGeoAtom(id);

      // get streets
      names = getStreetsForGeoAtom(id);
      // The helpers return null for no rows, so an atom without streets gets a zero-length array
      // that callers can loop over without a null check.
      geoAtom.names = (names == null) ? new String[0] : names;
      // get route names

      names = getRouteNamesForGeoAtom(id);
      geoAtom.routeNames = (names == null) ? new String[0] : names;

    } finally {
      // The finally block also runs on the early null return, so the cursor is closed on every
      // path.
      cursor.close();
    }

    return geoAtom;
  }

  /**
   * This function will get the route names for a geoAtom id
   *
   * @param id the geo atom id
   * @return list of route names
   */
  private String[] getRouteNamesForGeoAtom(int id) {

    // Every NAME row linked to the atom is read. With no ORDER BY, the names come back in whatever
    // order SQLite returns the rows.
    Cursor cursor =
        database.query(ROUTE_NAME_TABLE, new String[] {ROUTE_NAME_COLUMN}, GEO_ATOM_ID_FK_COLUMN
                + "=? ", new String[] {String.valueOf(id)}, null, null, null);
    String[] names = null;
    try {
      // No rows gives null, not an empty array. getGeoAtom converts that null.
      if (cursor.getCount() == 0) {
        return null;
      }
      cursor.moveToFirst();

      // The array is sized from the row count, and the loop advances the cursor once per slot. For
      // 3 matching rows, slots 0 to 2 take rows 1 to 3.
      names = new String[cursor.getCount()];
      for (int i = 0; i < names.length; i++) {
        names[i] = cursor.getString(0);
        cursor.moveToNext();
      }
    } finally {
      cursor.close();
    }
    return names;
  }

  /**
   * This function will get the coordinates for a geoAtom id
   *
   * @param id the geo atom id
   * @return list of coordinates
   */
  private Coordinate[] getShapePointsForGeoAtom(int id) {

    // Selects latitude first, so index 0 is latitude and index 1 is longitude when the Coordinate
    // is filled below. With no ORDER BY, the shape points come back in SQLite's row order, which
    // for a plain table is usually insertion order.
    Cursor cursor =
        database.query(COORDINATES_TABLE, new String[] {LATITUDE_COLUMN, LONGITUDE_COLUMN},
            GEO_ATOM_ID_FK_COLUMN + "=? ", new String[] {String.valueOf(id)}, null, null, null);
    Coordinate[] coordinates = null;
    try {
      // An atom without coordinates yields null. getGeoAtom passes this through unchanged as
      // shapePoints.
      if (cursor.getCount() == 0) {
        return null;
      }

      cursor.moveToFirst();

      coordinates = new Coordinate[cursor.getCount()];
      // One fresh Coordinate per row. Both values are read before moveToNext moves the cursor to
      // the next shape point.
      for (int i = 0; i < coordinates.length; i++) {
        Coordinate coordinate = new Coordinate();
        coordinate.latitude = cursor.getFloat(0);
        coordinate.longitude = cursor.getFloat(1);
        cursor.moveToNext();
        coordinates[i] = coordinate;
      }
    } finally {
      cursor.close();
    }
    return coordinates;
  }

  /**
   * This function will get the streets for a geoAtom id
   *
   * @param id the geo atom id
   * @return list of streets
   */
  private String[] getStreetsForGeoAtom(int id) {
    // SELECT NAME FROM STREETS WHERE GEO_ATOM_ID_FK = ?
    Cursor cursor =
        database.query(STREETS_TABLE, new String[] {STREET_NAME_COLUMN}, GEO_ATOM_ID_FK_COLUMN + "=? ",
            new String[] {String.valueOf(id)}, null, null, null);
    String[] names = null;
    try {
      // No matching street rows gives null. getGeoAtom replaces this with an empty array.
      if (cursor.getCount() == 0) {
        return null;
      }
      cursor.moveToFirst();

      // Same pattern as the route names: the array is sized by the row count and filled one row
      // per slot.
      names = new String[cursor.getCount()];
      for (int i = 0; i < names.length; i++) {
        names[i] = cursor.getString(0);
        cursor.moveToNext();
      }
    } finally {
      cursor.close();
    }
    return names;
  }

  /*
  * (non-Javadoc)
  * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite.SQLiteDatabase,
  *       int, int)
  */
  @Override
  public void onUpgrade(SQLiteDatabase database, int arg1, int arg2) {

  }

  /*
  * (non-Javadoc)
  * @see
  * android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite
  * .SQLiteDatabase)
  */
  @Override
  public void onCreate(SQLiteDatabase database) {
    // create tables

    database.beginTransaction();


    // Tiles are keyed by five columns together, so the same x, y, zoom and mode may be stored once
    // per geo atom id. tileDATA may be NULL.
    database
        .execSQL("CREATE TABLE TILES (tileX INT NOT NULL,tileY INT NOT NULL,tileZOOM INT NOT NULL, tileMode INT NOT NULL, GEO_ATOM_ID_FK INT NOT NULL ,tileDATA BLOB ,  PRIMARY KEY  ( tileX, tileY,tileZOOM,tileMode , GEO_ATOM_ID_FK)  )");
    // ROUTE_NAME, STREETS, COORDINATES, CROSSROAD and ROUTE_ITEM use an autoincrement ID, so
    // inserting identical values twice creates two rows instead of failing.
    database
        .execSQL(" CREATE TABLE ROUTE_NAME ( ID INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT , NAME CHAR(100) , GEO_ATOM_ID_FK INT NOT NULL )");
    // Every value column except the start point coordinates is NOT NULL. insertRouteItem fills all
    // of them.
    database
        .execSQL(" CREATE TABLE ROUTE_ITEM ( ID INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT , PACKET_ID INT NOT NULL , GEO_ATOM_ID_FK INT NOT NULL ,SP_LATITUDE REAL ,SP_LONGITUDE REAL , D2DESTINATION INT NOT NULL ,TIME2DESTINATION INT NOT NULL ,ROUTE_ITEM_ATTRIBUTES INT NOT NULL , ITEM_INDEX INT NOT NULL )");
    // PART_OF_DEST is declared BOOL, which SQLite stores with numeric affinity. The reader expects
    // 1 for true.
    database
        .execSQL(" CREATE TABLE CROSSROAD ( ID INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT , GEO_ATOM_ID_FK INT NOT NULL , LATITUDE REAL, LONGITUDE REAL ,TYPE INT NOT NULL , CROSSROAD_ATTRIBUTES INT NOT NULL ,  PART_OF_DEST BOOL , ROUTE_ITEM_ID_FK INT NOT NULL ,ALLOW_FORBIDDEN CHAR(1) )");
    database
        .execSQL(" CREATE TABLE STREETS ( ID INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT , NAME CHAR(100) , GEO_ATOM_ID_FK INT NOT NULL )");
    database
        .execSQL(" CREATE TABLE COORDINATES (ID INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT , LATITUDE REAL NOT NULL ,LONGITUDE REAL NOT NULL , GEO_ATOM_ID_FK INTEGER NOT NULL )");
    // GEO_ATOM_ID is the explicit primary key with no autoincrement. A second insert with the same
    // id fails and the first row stays.
    database
        .execSQL("CREATE TABLE GEO_ATOM (GEO_ATOM_ID INTEGER NOT NULL PRIMARY KEY ,GEO_ATOM_TYPE INTEGER NOT NULL , GEO_ATOM_ATTRIBUTES INTEGER NOT NULL , GEO_ATOM_COUNTRY INT NOT NULL , GEO_ATOM_SPEED_LIMIT INT NOT NULL , GEO_ATOM_LATITUDE_BOTTOM REAL , GEO_ATOM_LATITUDE_TOP REAL , GEO_ATOM_LONGITUDE_LEFT REAL , GEO_ATOM_LONGITUDE_RIGHT REAL  )");
    // All seven CREATE statements commit together when this transaction is marked successful and
    // ended.
    database.setTransactionSuccessful();
    database.endTransaction();


  }

  /**
   * This function will open the database connection
   */
  public void openDatabase() {
    // Fills the static field shared by every RouteDAO instance. It must run before any query,
    // insert or delete method.
    database = getWritableDatabase();
    // Logs the database object's string form, which identifies the opened database.
    SysLogFile.getInstance().saveLogs("DATABSE IS " + database);
  }

  /**
   * This function will close the database connection
   */
  public void closeDatabase() {
    // The null check makes calling this before openDatabase a no-op. After closing, the field
    // still refers to the closed database, so openDatabase must run again before further use.
    if (database != null) {
      database.close();
    }
  }

  /**
   * This function will delete all data from ROUTE_ITEM table
   */
  public synchronized void deleteRouteItems() {
    SysLogFile.getInstance().saveLogs("delete route items ");
    try {
      // A null where clause deletes every row of ROUTE_ITEM. On SQLException the success mark is
      // skipped, so endTransaction rolls the delete back and the table stays unchanged, with
      // nothing logged. The other delete methods below follow the same pattern.
      database.beginTransaction();
      database.delete(ROUTE_ITEM_TABLE, null, null);
      database.setTransactionSuccessful();
    } catch (SQLException e) {

    } finally {
      database.endTransaction();
    }

  }

  /**
   * This function will delete all data from GEO_ATOM table
   */
  public synchronized void deleteGeoAtoms() {
    SysLogFile.getInstance().saveLogs("delete geo atoms ");

    try {
      database.beginTransaction();
      // Removes only GEO_ATOM rows. Coordinates, streets, tiles, crossroads and route items that
      // point at those ids stay until their own delete methods run.
      database.delete(GEO_ATOM_TABLE, null, null);
      database.setTransactionSuccessful();
    } catch (SQLException e) {

    } finally {
      database.endTransaction();
    }
  }

  /**
   * This function will delete all data from TILES table
   */
  public synchronized void deleteTiles() {
    SysLogFile.getInstance().saveLogs("delete tiles ");

    try {
      database.beginTransaction();
      // Clears every cached tile, for every zoom level and mode.
      database.delete(TILES_TABLE, null, null);
      database.setTransactionSuccessful();
    } catch (SQLException e) {

    } finally {
      database.endTransaction();
    }
  }

  /**
   * This function will delete all data from COORDINATES table
   */
  public synchronized void deleteCoordinates() {
    SysLogFile.getInstance().saveLogs("delete coordinates ");

    try {
      database.beginTransaction();
      database.delete(COORDINATES_TABLE, null, null);
      database.setTransactionSuccessful();
    } catch (SQLException e) {

    } finally {
      database.endTransaction();
    }
  }

  /**
   * This function will delete all data from CROSSROAD table
   */
  public synchronized void deleteCrossroads() {
    SysLogFile.getInstance().saveLogs("delete crossroads ");

    try {
      database.beginTransaction();
      database.delete(CROSSROAD_TABLE, null, null);
      database.setTransactionSuccessful();
    } catch (SQLException e) {

    } finally {
      database.endTransaction();
    }
  }

  /**
   * This function will delete all data from STREETS table
   */
  public synchronized void deleteStreets() {
    SysLogFile.getInstance().saveLogs("delete strets ");

    try {
      database.beginTransaction();
      database.delete(STREETS_TABLE, null, null);
      database.setTransactionSuccessful();
    } catch (SQLException e) {

    } finally {
      database.endTransaction();
    }
  }

  /**
   * This function will save a new TileData into TILES table
   *
   * @param tile - the tile descriptor
   */
  public synchronized void insertTile(TileDescriptor tile) {
    ContentValues cv = new ContentValues();


    SysLogFile
        .getInstance()
        .saveLogs(
            "end transaction inserting a tile  " + tile.tileX + " " + tile.tileY + " " + tile.zoom
                + " " + tile.getTileData() + " " + tile.tileMode);
    // The column set must cover all five primary key columns, which include the geo atom id added
    // below.
    cv.put(COLUMN_TILE_X, tile.tileX);
    cv.put(COLUMN_TILE_Y, tile.tileY);
    cv.put(COLUMN_TILE_ZOOM, tile.zoom);
    cv.put(COLUMN_TILE_MODE, tile.tileMode);
    cv.put(GEO_ATOM_ID_FK_COLUMN, tile.geoAtomId);
    // When there is no tile data, the column is left out, so the row stores NULL and getTileData
    // later returns a null blob for it.
    if (tile.getTileData() != null) {
      cv.put(COLUMN_TILE_DATA, tile.getTileData());
    }
    try {
      // insertOrThrow raises SQLException on a constraint violation. For example, a second tile
      // with the same x, y, zoom, mode and geo atom id skips setTransactionSuccessful, so nothing
      // is written.
      database.beginTransaction();
      // insert
      database.insertOrThrow(TILES_TABLE, null, cv);

      database.setTransactionSuccessful();


    } catch (SQLException e) {
      // A failed insert is only logged. The caller gets no signal and the existing row is kept.
      SysLogFile.getInstance().saveLogs("SQL EXCEPTION  TILE EXITS ");


    } finally {
      database.endTransaction();
    }
  }


  /**
   * This function will save a new ROUTE_ITEM into ROUTE_ITEM table
   *
   * @param indexItem - the route item index
   */
  public void insertRouteItem(int indexItem, int packetID, int geoAtomId,
      int routeItemAttributes, float startingPointLatitude, float startingPointLongitude,
      int time2Destination, int distance2Destination) {

    // itemIndex is the value that crossroads are later linked by, not the autoincrement ID.
    // Callers must pass the same number as routeItemIdParam to insertCrossRoad.
    ContentValues cv = new ContentValues();

    cv.put(ROUTE_ITEM_INDEX_COLUMN, indexItem);
    cv.put(GEO_ATOM_ID_FK_COLUMN, geoAtomId);
    cv.put(PACKET_ID_COLUMN, packetID);
    cv.put(ROUTE_ITEM_ATTRIBUTES_COLUMN, routeItemAttributes);
    cv.put(START_POINT_LATITUDE_COLUMN, startingPointLatitude);
    cv.put(START_POINT_LONGITUDE_COLUMN, startingPointLongitude);
    cv.put(DISTANCE_TO_DESTINATION_COLUMN, distance2Destination);
    cv.put(TIME_TO_DESTINATION_COLUMN, time2Destination);
    // Each call opens and commits its own transaction. Writing many items costs one commit per
    // row.
    try {
      database.beginTransaction();
      // insert
      database.insertOrThrow(ROUTE_ITEM_TABLE, null, cv);

      database.setTransactionSuccessful();
    } catch (SQLException e) {
      // With an autoincrement ID and no other unique column, duplicate values do not fail here.
      // This branch is reached only by other SQLite errors.
      SysLogFile.getInstance().saveLogs("ROUTE ITEM ALREADY EXISTS");

    } finally {
      database.endTransaction();
    }

  }

  /**
   * This function will save a new GEO_ATOM into GEO_ATOM table
   *
   * @param id - the geo atom id
   */
  public void insertGeoAtom(int id, int geoAtomType, int geoAtomAttributes, int geoAtomCountry,
      int geoAtomSpeed, float geoAtomLatBott, float geoAtomLatTop, float geoAtomLongLeft,
      float geoAtomLongRight) {

    ContentValues cv = new ContentValues();

    // The caller's id becomes the primary key. getGeoAtom and every GEO_ATOM_ID_FK column match on
    // this exact value.
    cv.put(GEO_ATOM_ID_PK_COLUMN, id);
    cv.put(GEO_ATOM_TYPE_COLUMN, geoAtomType);
    cv.put(GEO_ATOM_TYPE_COLUMN, geoAtomType);
    cv.put(GEO_ATOM_ATTRIBUTES_COLUMN, geoAtomAttributes);
    cv.put(GEO_ATOM_COUNTRY_COLUMN, geoAtomCountry);
    cv.put(GEO_ATOM_SPEED_LIMIT_COLUMN, geoAtomSpeed);
    cv.put(GEO_ATOM_LATITUDE_BOTTOM_COLUMN, geoAtomLatBott);
    cv.put(GEO_ATOM_LATITUDE_TOP_COLUMN, geoAtomLatTop);
    cv.put(GEO_ATOM_LONGITUDE_LEFT_COLUMN, geoAtomLongLeft);
    cv.put(GEO_ATOM_LONGITUDE_RIGHT_COLUMN, geoAtomLongRight);
    try {
      database.beginTransaction();
      // insert
      database.insertOrThrow(GEO_ATOM_TABLE, null, cv);

      database.setTransactionSuccessful();
    } catch (SQLException e) {
      // A repeated id makes insertOrThrow fail. The already stored atom with that id is left
      // unchanged.
      SysLogFile.getInstance().saveLogs("GEO ATOM ALREADY EXISTS");

    } finally {
      database.endTransaction();
    }

  }

  /**
   * This function will save a new COORDINATE into COORDINATES table
   *
   * @param geoAtomIdParam - the geo atom id
   */
  public void insertCoordinate(float nextShapeLongitude, float nextShapeLatitude, int geoAtomIdParam) {
    // Longitude comes first in the parameter list, but latitude comes first when
    // getShapePointsForGeoAtom reads the row, so callers must keep the argument order straight.
    ContentValues cv = new ContentValues();

    cv.put(NEXT_SHAPE_LONGITUDE_COLUMN, nextShapeLongitude);
    cv.put(NEXT_SHAPE_LATITUDE_COLUMN, nextShapeLatitude);
    cv.put(GEO_ATOM_ID_FK_COLUMN, geoAtomIdParam);

    try {
      database.beginTransaction();
      // insert
      database.insertOrThrow(COORDINATES_TABLE, null, cv);

      database.setTransactionSuccessful();
    } catch (SQLException e) {
      // Coordinates have an autoincrement ID, so repeated points are stored again rather than
      // reaching this branch.
      SysLogFile.getInstance().saveLogs("COORDINATE ALREADY EXISTS");

    } finally {
      database.endTransaction();
    }
  }

  /**
   * This function will save a new CROSSROAD into CROSSROAD table
   *
   * @param geoAtomIdParam - the geo atom id
   */
  public void insertCrossRoad(int geoAtomIdParam, int typeParam, int crossroadAttrParam,
      float lonParam, float latParam, boolean partOfDestParam, int routeItemIdParam,
      String allowForbidden) {

    ContentValues cv = new ContentValues();

    cv.put(GEO_ATOM_ID_FK_COLUMN, geoAtomIdParam);
    cv.put(CROSSROAD_TYPE, typeParam);
    cv.put(CROSSROAD_ATTRIBUTES_COLUMN, crossroadAttrParam);
    cv.put(LATITUDE_COLUMN, latParam);
    cv.put(LONGITUDE_COLUMN, lonParam);
    // ContentValues stores the boolean so that SQLite holds true as 1. getCrossroadsForRouteItem
    // turns only 1 back into true.
    cv.put(CROSSROAD_PART_OF_DEST_COLUMN, partOfDestParam);
    // getCrossroadsForRouteItem looks crossroads up by the route item's ITEM_INDEX value. Passing
    // that index here is what lets them be found later.
    cv.put(ROUTE_ITEM_ID_FK_COLUMN, routeItemIdParam);
    // Expected to be "A" or "F". Those are the only two values getRouteItemsForPacket queries.
    cv.put(CROSSROAD_ALLOW_FORB_COLUMN, allowForbidden);

    try {
      database.beginTransaction();
      // insert
      database.insertOrThrow(CROSSROAD_TABLE, null, cv);

      database.setTransactionSuccessful();
    } catch (SQLException e) {
      SysLogFile.getInstance().saveLogs("CROSSROAD ALREADY EXISTS");

    } finally {
      database.endTransaction();
    }
  }

  /**
   * This function will save a new STREET into STREETS table
   *
   * @param streetName - the street name
   */
  public void insertStreet(String streetName, int geoAtomIdParam) {

    // One row per street name. Several streets may share a geo atom, and getStreetsForGeoAtom
    // returns all of them.
    ContentValues cv = new ContentValues();

    cv.put(STREET_NAME_COLUMN, streetName);
    cv.put(GEO_ATOM_ID_FK_COLUMN, geoAtomIdParam);
    try {
      database.beginTransaction();
      // insert
      database.insertOrThrow(STREETS_TABLE, null, cv);

      database.setTransactionSuccessful();
    } catch (SQLException e) {
      SysLogFile.getInstance().saveLogs("STREET ALREADY EXISTS");

    } finally {
      database.endTransaction();
    }
  }

  /**
   * This function will save a new ROUTE_NAME into ROUTE_NAME table
   *
   * @param routeName - the route name
   */
  public void insertRouteName(String routeName, int geoAtomIdParam) {

    // One row per route name, linked to the atom by its id. getRouteNamesForGeoAtom collects them
    // in row order.
    ContentValues cv = new ContentValues();


    cv.put(ROUTE_NAME_COLUMN, routeName);
    cv.put(GEO_ATOM_ID_FK_COLUMN, geoAtomIdParam);

    try {
      database.beginTransaction();
      // insert
      database.insertOrThrow(ROUTE_NAME_TABLE, null, cv);

      database.setTransactionSuccessful();
    } catch (SQLException e) {
      SysLogFile.getInstance().saveLogs("ROUTE NAME ALREADY EXISTS");

    } finally {
      database.endTransaction();
    }
  }

  /**
   * This function will get the saved tile data from database
   *
   * @param tileX , tile X id
   * @param tileY , tile Y id
   * @param zoom , tile zoom
   * @param mode , tile mode
   */
  public synchronized byte[] getTileData(int tileX, int tileY, int zoom, int mode) {

    // Matches on four of the five key columns, leaving out the geo atom id. Several rows can match
    // one x, y, zoom and mode, and only the first row returned is used. For tile 3, 5 at zoom 12
    // in mode 0, the arguments bound are "3", "5", "12" and "0".
    Cursor cursor =
        database.query(TILES_TABLE, new String[] {COLUMN_TILE_DATA}, COLUMN_TILE_X
                + "=? AND " + COLUMN_TILE_Y + "=? AND " + COLUMN_TILE_ZOOM + "=? AND " + COLUMN_TILE_MODE + "=?",
            new String[] {String.valueOf(tileX), String.valueOf(tileY), String.valueOf(zoom),
                String.valueOf(mode)}, null, null, null);

    SysLogFile.getInstance().saveLogs("get data for tile  " + tileX + " " + tileY + " " + zoom + " " + mode);

    try {
      // No stored tile gives null, the same result as a stored tile whose data column is NULL.
      if (cursor.getCount() == 0) {
        return null;
      }
      cursor.moveToFirst();
      // Returns the raw blob exactly as insertTile stored it.
      return cursor.getBlob(0);
    } finally {
      cursor.close();
    }

  }

  /**
   * This function will get the route items for a packet id from database
   *
   * @param packetId , packet id
   * @return RouteItemArray , contain the required route items
   */
  public RouteItem[] getRouteItemsForPacket(int packetId) {

    // Returns every ROUTE_ITEM row with this packet id. With no ORDER BY, rows come in SQLite's
    // order, not necessarily sorted by ITEM_INDEX.
    Cursor cursor =
        database.query(ROUTE_ITEM_TABLE, new String[] {PACKET_ID_COLUMN, GEO_ATOM_ID_FK_COLUMN,
                START_POINT_LATITUDE_COLUMN, START_POINT_LONGITUDE_COLUMN,
                DISTANCE_TO_DESTINATION_COLUMN, TIME_TO_DESTINATION_COLUMN,
                ROUTE_ITEM_ATTRIBUTES_COLUMN, ROUTE_ITEM_INDEX_COLUMN},
            PACKET_ID_COLUMN + "=? ", new String[] {String.valueOf(packetId)}, null, null, null);

    SysLogFile.getInstance().saveLogs(" GET ROUTE ITEMS FOR PACKET ID " + packetId);
    RouteItem[] routeItemArray = null;

    try {
      // A packet with no items yields null rather than an empty array.
      if (cursor.getCount() == 0) {
        return null;
      }

      cursor.moveToFirst();

      // Each item triggers further queries: four in getGeoAtom (the atom, coordinates, streets,
      // route names) and two crossroad lookups. A packet of 4 items therefore costs 1 + 4 × 6 = 25
      // queries.
      routeItemArray = new RouteItem[cursor.getCount()];
      for (int i = 0; i < routeItemArray.length; i++) {
        RouteItem routeItem = new RouteItem();
        routeItem.setPacketID(cursor.getInt(0));
        routeItem.geoAtomID = cursor.getInt(1);
        routeItem.startingPointLatitude = cursor.getFloat(2);
        routeItem.startingPointLongitude = cursor.getFloat(3);
        routeItem.distance2Destination = cursor.getInt(4);
        routeItem.time2Destination = cursor.getInt(5);
        routeItem.attributes = cursor.getInt(6);
        // May be null when no GEO_ATOM row has the item's atom id.
        routeItem.geoAtom = getGeoAtom(routeItem.geoAtomID);
        routeItem.itemIndex = cursor.getInt(7);
        // Both lookups use itemIndex, which is read just above, so that assignment must come
        // first. Either array is null when no crossroads carry that flag.
        routeItem.allowedStreets = getCrossroadsForRouteItem(routeItem.itemIndex, "A");

        routeItem.forbiddenStreets = getCrossroadsForRouteItem(routeItem.itemIndex, "F");


        // The cursor moves only after every column of the current row has been read.
        cursor.moveToNext();
        routeItemArray[i] = routeItem;
      }

    } finally {
      cursor.close();
    }

    return routeItemArray;
  }


  /**
   * This function will get all the crossroads for a route item from database
   *
   * @param index , route item index
   * @return CrossroadsArray , contain the required crossroad items
   */
  public Crossroad[] getCrossroadsForRouteItem(int index, String allowForbidden) {

    // Filters by both the route item index and the flag. Allowed and forbidden crossroads of the
    // same item come from two separate calls.
    Cursor cursor =
        database.query(CROSSROAD_TABLE, new String[] {GEO_ATOM_ID_FK_COLUMN, LATITUDE_COLUMN,
                LONGITUDE_COLUMN, CROSSROAD_TYPE, CROSSROAD_ATTRIBUTES_COLUMN,
                CROSSROAD_ALLOW_FORB_COLUMN, CROSSROAD_PART_OF_DEST_COLUMN}, ROUTE_ITEM_ID_FK_COLUMN
                + "=? AND  " + CROSSROAD_ALLOW_FORB_COLUMN + "=?", new String[] {String.valueOf(index),
        allowForbidden}, null, null, null);

    Crossroad[] crossroadsArray = null;

    SysLogFile.getInstance().saveLogs(" GET CROSSROADS FOR ROUTE ITEM " + index);


    try {
      // No matching crossroads gives null, and getRouteItemsForPacket stores that null directly.
      if (cursor.getCount() == 0) {
        return null;
      }

      cursor.moveToFirst();

      crossroadsArray = new Crossroad[cursor.getCount()];

      for (int i = 0; i < crossroadsArray.length; i++) {
        // Positions follow the projection: 0 atom id, 1 latitude, 2 longitude, 3 type, 4
        // attributes, 5 flag, 6 part-of-destination. Column 5 is selected but never read.
        int geoAtomIdFk = cursor.getInt(0);
        float lat = cursor.getFloat(1);
        float lon = cursor.getFloat(2);
        int crossroadType = cursor.getInt(3);
        int cossroadAttr = cursor.getInt(4);
        // column 5 is ALLOW_FORBIDDEN, column 6 is PART_OF_DEST
        boolean partOfDest = (cursor.getInt(6) == 1) ? true : false;
        // The constructor takes longitude before latitude, the reverse of the column order in the
        // query.
        crossroadsArray[i] =
            new Crossroad(lon, lat, crossroadType, cossroadAttr, partOfDest, geoAtomIdFk);
        cursor.moveToNext();
      }
    } finally {
      cursor.close();
    }

    return crossroadsArray;
  }


}
