package com.zentatec.main.core.server;

import com.zentatec.main.core.Coordinate;

/**
 * <code>MapRequest</code> is implemented by all server requests that have
 * rendering parameters included.
 * <p>
 */
public interface MapRequest {
	
	/**
	 * Interface to access the color depth.
	 * @return the color depth (number of colors)
	 */
	int getColorDepth();
	
	/**
	 * @return the origin position (center) of this map request
	 */
	Coordinate getOrigin();

	/**
	 * @return map resolution (dpi)
	 */
	int getResolution();

	/**
     * Marks whether this is an overview request
	 * @return true if this is an overview request
	 */
    boolean isOverview();

}
