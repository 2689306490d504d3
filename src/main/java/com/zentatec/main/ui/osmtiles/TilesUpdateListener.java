package com.zentatec.main.ui.osmtiles;

/**
 * Specifies the contract of an object listening for tile data updates
 */
public interface TilesUpdateListener {

	/**
	 * called when new tiles have been received
	 */
	void notifyTileDataReceived(byte[] tileRawData);
	
}
