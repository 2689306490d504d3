package com.zentatec.main.ui.mapdrawer;

import java.io.Serializable;

/**
 * Identifies a map tile by x, y and zoom, and also carries the server status and raw data for that
 * tile.
 */
public class TileDescriptor implements Serializable{
	
	private static final long serialVersionUID = 1L;
	
	
	/**
	 * backend status flag indicating a successfully downloaded tile
	 */
	public static final int TILE_OK = 100;
	/**
	 * backend status flag indicating that no tile has been found
	 */
	public static final int TILE_NOT_FOUND = 101; 
	/**
	 * backend status flag indicating a tile-parsing error
	 */
	public static final int TILE_PARSING_ERROR = 102; 
	/**
	 * backend status flag indicating that the backend
	 * for fetching the tiles is not available
	 */
	public static final int TILE_BACKEND_NOT_AVAILABLE = 103;
	
	/**
	 * map mode to which the given tile belongs
	 */
	public int tileMode;
	
	/**
	 * tile status as returned by the server
	 */
	public int status;
	
	/**
	 * the ID of the atom (i.e., the vector map square) that contains this tile
	 */
	public int geoAtomId = -1;
	
	/**
	 * global X-position of the tile
	 */
	public int tileX;
	/**
	 * global Y-position of the tile
	 */
	public int tileY;
	/**
	 * zoom level of the tile
	 */
	public int zoom;
	
	/**
	 * TileUpdater stores the whole response buffer here, header ints included.
	 */
	public byte[] tileData;
	
	
	public TileDescriptor() {
	}
	
	public TileDescriptor( int x, int y, int z){
		this.tileX = x;
		this.tileY = y;
		this.zoom = z;
	}
	

	
	/**
	 * Only tileX and tileY take part; zoom, mode and status are ignored. Tiles with the same x and
	 * y at different zooms therefore match as Hashtable keys. o must be a TileDescriptor, because
	 * the cast is unchecked.
	 */
	@Override
	public boolean equals(Object o ) {
		
		TileDescriptor tile = (TileDescriptor)o;
		return (this.tileX == tile.tileX) && (this.tileY == tile.tileY);
	}
	
	
	public byte[] getTileData() {
		return tileData;
	}
	
	@Override
	public int hashCode() {
		// Kept consistent with equals by using only x and y. (1,2) and (2,1) both hash to 3.
		return tileX ^ tileY;
	}
	
	public void setTileData(byte[] tileData) {
		this.tileData = tileData;
	}
	
	@Override
	public String toString() {
		return "(" + tileX + "," + tileY + " " + zoom + ")";
	}
}
