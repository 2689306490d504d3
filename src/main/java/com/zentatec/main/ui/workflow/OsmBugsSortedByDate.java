package com.zentatec.main.ui.workflow;

import com.zentatec.main.core.OsmBug;

import java.util.Comparator;

/**
 * 
 * Utility class used for sorting the OSM bugs according to their date, from the newest to the oldest
 * @see OsmBug
 */
class OsmBugsSortedByDate implements Comparator<OsmBug>{
	
	/**
	 * Compares the specified osm bugs according to their date
	 * 
	 * @param first The first osm bug 
	 * @param second The second osm bug
	 * 
	 * @return The order of the two osm bugs
	 */
	public int compare(OsmBug first, OsmBug second) {
		return second.date.compareTo(first.date);
	}
}
