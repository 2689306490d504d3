/*
 * Fetches map tiles from ChromiumServer and routes each answer back to the map. notifyTilesNeeded
 * records the caller's listener and issues a request with this object as callback.
 * serverRequestFinished later parses the binary reply and stores TILE_OK tiles through routeDAO.
 * When such a tile is still listed in MapRenderer.currentTiles, it forwards the raw reply to the
 * listener, and it requests other statuses again while the tile lies in the displayed 2x2 block.
 * requestOsmTileRequest is written only under serverRequestsLock.
 */
package com.zentatec.main.ui.osmtiles;

import com.zentatec.main.core.NavigationModel;
import com.zentatec.main.core.server.ChromiumServer;
import com.zentatec.main.core.server.HTTPRequest;
import com.zentatec.main.core.server.ServerRequest;
import com.zentatec.main.core.server.ServerRequestListener;
import com.zentatec.main.core.server.ServerResponse;
import com.zentatec.main.core.simulation.SysLogFile;
import com.zentatec.main.ui.TileStartupPrefetcher;
import com.zentatec.main.ui.mapdrawer.MapRenderer;
import com.zentatec.main.ui.mapdrawer.MapSurfaceListener;
import com.zentatec.main.ui.mapdrawer.MapSurfaceView;
import com.zentatec.main.ui.mapdrawer.TileDescriptor;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

public class TileUpdater implements ServerRequestListener, MapSurfaceListener {

	public Object serverRequestsLock = new Object();
	private ServerRequest requestOsmTileRequest;
	private static TileUpdater instance;
	private TilesUpdateListener listener;
	/**
	 * constructor of the class
	 */
	private TileUpdater() {
		/* Private constructor in order to prevent instantiating this class externaly. */
	}
	
	/**
	 * Gets the singleton instance of the {@link TileUpdater} class
	 * 
	 * @return the instance
	 */
	public static TileUpdater getInstance() {
		if (instance == null) {
			instance = new TileUpdater();
		}
		return instance;
	}
	
	/**
	 * The reply starts with an int record count, followed by four ints per record: tileX, tileY,
	 * zoom and status. A count of 0 or less returns null. With several records the same descriptor
	 * is overwritten, so the last record wins. tileData receives the whole reply, header included.
	 * A reply cut short inside a record makes readInt throw, and the partly filled descriptor is
	 * still returned.
	 */
	private TileDescriptor parseTileData( byte [] responseData){
		DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(responseData));
		TileDescriptor tileDescriptor = null;
		try {
			int noOfTiles = dataInputStream.readInt();
			if(noOfTiles > 0){
				tileDescriptor = new TileDescriptor();
			}
			for(int index = 0; index < noOfTiles; index++){
				tileDescriptor.tileX = dataInputStream.readInt();
				tileDescriptor.tileY = dataInputStream.readInt();
				tileDescriptor.zoom = dataInputStream.readInt();
				tileDescriptor.status = dataInputStream.readInt();
				tileDescriptor.tileData = responseData;
				dataInputStream.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return tileDescriptor;
	}

	/**
	 * Replaces the stored listener on each call, so replies to earlier requests are reported to
	 * the newest listener.
	 */
	@Override
	public void notifyTilesNeeded(TileDescriptor tileDescriptor,TilesUpdateListener listener, boolean batch) {
		this.listener = listener;
		synchronized (serverRequestsLock) {
			requestOsmTileRequest = ChromiumServer.getInstance().requestOsmSvgTiles(tileDescriptor, tileDescriptor.tileMode, this);
		}
	}

	@Override
	public void serverRequestFinished(ServerResponse serverResponse) {
		
		int resultCode;
		TileDescriptor tileDescriptor;
		
		SysLogFile.getInstance().saveLogs(" Tiles request is finished " + Thread.currentThread().getId() + " " + Thread.currentThread().getName());
		
		// The reference is cleared before any parsing, so it is reset even when the reply turns
		// out to be an HTTP error.
		synchronized (serverRequestsLock) {
			requestOsmTileRequest = null;
		}
				
		if (serverResponse.getHttpError() == HTTPRequest.HTTP_ERROR_NONE) {//no error
			
			resultCode = serverResponse.getResultCode();
            switch(resultCode) {
            // Result codes 1 and 3 are accepted and ignored; RESULT_CODE_OK must differ from both,
            // otherwise the switch would not compile.
            case 1:
            	break;
            case 3:  
            	
            	break;
            case ChromiumServer.RESULT_CODE_OK:
            	tileDescriptor = parseTileData(serverResponse.getRawData());
            	if (tileDescriptor == null) {
            		break;
            	}
            	tileDescriptor.tileMode = NavigationModel.getInstance().getNavigationMode();
            	// Lookups in currentTiles match on tileX and tileY only, through
            	// TileDescriptor.equals and hashCode, so zoom and mode play no part.
            	Hashtable<TileDescriptor, Integer> currentTiles = MapRenderer.currentTiles;
            	if(tileDescriptor.status == TileDescriptor.TILE_OK){
            		TileStartupPrefetcher.routeDAO.insertTile(tileDescriptor);
            		if( this.listener != null && currentTiles != null){
	            		if(currentTiles.get(tileDescriptor) != null){
	            			// The entry is removed before notifying, so a second OK reply for the
	            			// same tile is stored again but does not reach the listener again.
	            			currentTiles.remove(tileDescriptor);
	            			SysLogFile.getInstance().saveLogs( "NOTIFY THE MAP " + this.listener);
	            			this.listener.notifyTileDataReceived(serverResponse.getRawData());
	            		}
            		}
            	}
            	else {
                    // Only tiles inside the displayed block are requested again; a failed tile
                    // outside it is only passed over.
                    if (tileIsDisplayed(tileDescriptor)) {
                    	SysLogFile.getInstance().saveLogs("There was a tile error - retrying: " + tileDescriptor.status);
                    	synchronized (serverRequestsLock) {
                    		requestOsmTileRequest = ChromiumServer.getInstance().requestOsmSvgTiles(tileDescriptor, tileDescriptor.tileMode, this);
						}
                    	
                    }
                }
                break;
            default:
            	SysLogFile.getInstance().saveLogs( "unexpected result code: " + resultCode + " | result text: \"" + serverResponse.getResultText() + "\"");
            	break;
            }
		} else
			SysLogFile.getInstance().saveLogs( "There was an HTTP error" + serverResponse.getHttpErrorMessage());
		
	}

	/**
	 * Checks whether the tile lies in the 2x2 block starting at the renderer's anchor tile.
	 */
	public boolean tileIsDisplayed(TileDescriptor tileDescriptor) {
		int xMin = MapSurfaceView.mRenderer.getAnchor()[0];
		int yMin = MapSurfaceView.mRenderer.getAnchor()[1];

        // Example: anchor (10, 20) accepts x 10 or 11 with y 20 or 21, while (12, 20) returns
        // false.
        if (tileDescriptor.tileX >= xMin && tileDescriptor.tileX <= xMin + 1) {
            if (tileDescriptor.tileY >= yMin && tileDescriptor.tileY <= yMin + 1) {
                return true;
            }
        }
        return false;
    }
}
