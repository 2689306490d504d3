/*
 * Converts geographic coordinates to tile indices with the standard Web Mercator tile formula and
 * chooses a 2x2 block of tiles around a tile. getTileDescriptorForPosition and
 * getTileForCoordinates compute a tile's x and y. getTilesForPosition then compares a point with
 * the midpoints of that tile's bounding box and passes the tile to one of the four
 * getTilesForFrame methods, each of which builds a fixed block. Neighbour indices are not clamped
 * or wrapped, so a tile at the map edge can yield -1 or 2^zoom.
 */
package com.zentatec.main.ui.mapdrawer;

import com.zentatec.main.core.BoundingBox;
import com.zentatec.main.core.Point;
import com.zentatec.main.core.Position;
import com.zentatec.main.core.simulation.SysLogFile;

public class TileAgent {

	/**
	 * Classifies an offset against TILE_SIZE, with the checks taken in this order: 0 when both
	 * values are at most 0, 3 when both reach TILE_SIZE, 1 when only x reaches it, 2 when only y
	 * does. Anything strictly inside stays -1, for example (5, 5) with size 256. Example: (300,
	 * 100, 256) gives 1.
	 */
	public static int getFrame(float XTile, float YTile, float TILE_SIZE) {
		int frameNumber = -1;
		SysLogFile.getInstance().saveLogs("XTile " + XTile + " yTile " + YTile);
		SysLogFile.getInstance().saveLogs("XTile " + TILE_SIZE);
		if( XTile <= 0 && YTile <= 0){
			frameNumber = 0;
			SysLogFile.getInstance().saveLogs( "Frame " + frameNumber);
		} else if(XTile >= TILE_SIZE && YTile >= TILE_SIZE){
			frameNumber = 3;
			SysLogFile.getInstance().saveLogs( "Frame " + frameNumber);
		} else if( XTile >= TILE_SIZE && YTile <= TILE_SIZE){
			frameNumber = 1;
			SysLogFile.getInstance().saveLogs( "Frame " + frameNumber);
		} else if( XTile <= TILE_SIZE && YTile >= TILE_SIZE){
			frameNumber = 2;
			SysLogFile.getInstance().saveLogs( "Frame " + frameNumber);
		}
		return frameNumber;	
	}
	
	public static TileDescriptor getTileDescriptorForPosition( float lon, float lat ){
		
		SysLogFile.getInstance().saveLogs (" >> GET TILE FOR CURRENT POSITION<<");
		TileDescriptor tile = null;

		// Zoom is fixed at 13, so each axis spans 1<<13 = 8192 tiles. lon 0, lat 0 gives x =
		// 180/360*8192 = 4096 and y = (1 - ln(tan 0 + 1/cos 0)/π)/2*8192 = 4096.
		int xtile = (int)Math.floor( (lon + 180.0f) / 360.0f * (1<<13) );
		int ytile = (int)Math.floor( (1 - Math.log(Math.tan(Math.toRadians(lat)) + 1 / Math.cos(Math.toRadians(lat))) / Math.PI) / 2 * (1<<13) );
		tile = new TileDescriptor(xtile, ytile, 13);
		return tile;

	}

	/**
	 * Uses the same projection as getTileDescriptorForPosition but at the caller's zoom; 1<<zoom
	 * only gives a valid int tile count for zoom 0 to 30.
	 */
	public static TileDescriptor getTileForCoordinates(Position p, int zoom){
		
		int xtile = (int)Math.floor( (p.longitude + 180) / 360 * (1<<zoom) ) ;
		int ytile = (int)Math.floor( (1 - Math.log(Math.tan(Math.toRadians(p.latitude)) + 1 / Math.cos(Math.toRadians(p.latitude))) / Math.PI) / 2 * (1<<zoom) );
		return new TileDescriptor(xtile, ytile, zoom);
	}


	/**
	 * Builds the block in which the given tile is the bottom-right one; tiles are listed row by
	 * row, lower y first, then lower x.
	 */
	public static TileDescriptor[] getTilesForFrame0(TileDescriptor tileDescriptor){
		TileDescriptor[] tiles = new TileDescriptor[4];

		TileDescriptor tile1 = new TileDescriptor(tileDescriptor.tileX - 1, tileDescriptor.tileY - 1, tileDescriptor.zoom);
		tiles[0] = tile1;

		TileDescriptor tile2 = new TileDescriptor(tileDescriptor.tileX, tileDescriptor.tileY - 1, tileDescriptor.zoom);
		tiles[1] = tile2;

		TileDescriptor tile3 = new TileDescriptor(tileDescriptor.tileX - 1 , tileDescriptor.tileY, tileDescriptor.zoom);
		tiles[2] = tile3;

		TileDescriptor tile4 = new TileDescriptor(tileDescriptor.tileX, tileDescriptor.tileY, tileDescriptor.zoom);
		tiles[3] = tile4;
		return tiles;
	}


	/**
	 * Builds the block in which the given tile is the bottom-left one, in the same row-by-row
	 * order.
	 */
	public static  TileDescriptor[] getTilesForFrame1(TileDescriptor tileDescriptor){

		TileDescriptor[] tiles = new TileDescriptor[4];

		TileDescriptor tile1 = new TileDescriptor(tileDescriptor.tileX, tileDescriptor.tileY - 1, tileDescriptor.zoom);
		tiles[0] = tile1;

		TileDescriptor tile2 = new TileDescriptor(tileDescriptor.tileX + 1, tileDescriptor.tileY - 1, tileDescriptor.zoom);
		tiles[1] = tile2;

		TileDescriptor tile3 = new TileDescriptor(tileDescriptor.tileX , tileDescriptor.tileY, tileDescriptor.zoom);
		tiles[2] = tile3;

		TileDescriptor tile4 = new TileDescriptor(tileDescriptor.tileX + 1, tileDescriptor.tileY, tileDescriptor.zoom);
		tiles[3] = tile4;
		return tiles;
	}


	/**
	 * Builds the block in which the given tile is the top-right one.
	 */
	public static TileDescriptor[] getTilesForFrame2(TileDescriptor tileDescriptor){
		TileDescriptor[] tiles = new TileDescriptor[4];

		TileDescriptor tile1 = new TileDescriptor(tileDescriptor.tileX - 1, tileDescriptor.tileY, tileDescriptor.zoom);
		tiles[0] = tile1;

		TileDescriptor tile2 = new TileDescriptor(tileDescriptor.tileX, tileDescriptor.tileY, tileDescriptor.zoom);
		tiles[1] = tile2;

		TileDescriptor tile3 = new TileDescriptor(tileDescriptor.tileX - 1, tileDescriptor.tileY + 1, tileDescriptor.zoom);
		tiles[2] = tile3;

		TileDescriptor tile4 = new TileDescriptor(tileDescriptor.tileX, tileDescriptor.tileY + 1, tileDescriptor.zoom);
		tiles[3] = tile4;
		return tiles;

	}

	/**
	 * Builds the block in which the given tile is the top-left one, so it stays first in the
	 * array.
	 */
	public static TileDescriptor[] getTilesForFrame3(TileDescriptor tileDescriptor){

		TileDescriptor[] tiles = new TileDescriptor[4];

		TileDescriptor tile1 = new TileDescriptor(tileDescriptor.tileX, tileDescriptor.tileY, tileDescriptor.zoom);
		tiles[0] = tile1;

		TileDescriptor tile2 = new TileDescriptor(tileDescriptor.tileX + 1, tileDescriptor.tileY, tileDescriptor.zoom);
		tiles[1] = tile2;

		TileDescriptor tile3 = new TileDescriptor(tileDescriptor.tileX, tileDescriptor.tileY + 1, tileDescriptor.zoom);
		tiles[2] = tile3;

		TileDescriptor tile4 = new TileDescriptor(tileDescriptor.tileX + 1, tileDescriptor.tileY + 1, tileDescriptor.zoom);
		tiles[3] = tile4;
		return tiles;
	}

	/**
	 * A greater iX and a greater iY than the midpoints give frame 1, a greater iX with a smaller
	 * iY gives 0, both smaller give 3, and a smaller iX with a greater iY gives 2. A point exactly
	 * on either midline matches no branch, so the method returns null.
	 */
	public static TileDescriptor[] getTilesForPosition(Point p, TileDescriptor tile){
		TileDescriptor[] newTiles = null;

		BoundingBox bb = BoundingBox.tile2boundingBox(tile.tileX, tile.tileY, tile.zoom);
		if(p.iX > ((bb.left + bb.right ) / 2) && p.iY > (( bb.top + bb.bottom) / 2) ){
			SysLogFile.getInstance().saveLogs("FRAME 1");
			newTiles = TileAgent.getTilesForFrame1(tile);
		} else if( p.iX > ( ( bb.left + bb.right ) / 2) && p.iY < ( ( bb.top + bb.bottom) / 2 ) ){
			SysLogFile.getInstance().saveLogs("FRAME 0");
			newTiles = TileAgent.getTilesForFrame0(tile);
		} else if(p.iX < ((bb.left + bb.right ) / 2) && p.iY < (bb.bottom + bb.top) / 2){
			SysLogFile.getInstance().saveLogs("FRAME 3");
			newTiles = TileAgent.getTilesForFrame3(tile);
		} else if(p.iX < ((bb.left + bb.right ) / 2) && p.iY > (( bb.top + bb.bottom) / 2 )){
			SysLogFile.getInstance().saveLogs("FRAME 2");
			newTiles = TileAgent.getTilesForFrame2(tile);
		}

		return newTiles;
	}

}
