package com.zentatec.main.ui.mapdrawer;

import com.zentatec.main.ui.osmtiles.TilesUpdateListener;

/**
 * Listener that is notified when the map renderer needs tiles.
 *
 */
public interface MapSurfaceListener
{
  /**
   * Notify the service that a tile is needed in the renderer.
   *
   * @param tileIdentifier - the tile descriptor
   */
  void notifyTilesNeeded(TileDescriptor tileIdentifier, TilesUpdateListener context,
      boolean withLoading);

}
