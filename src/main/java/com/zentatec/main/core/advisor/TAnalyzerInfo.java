/*
 * Bundles the values gathered for one advice step and renders them for the log. The constructor
 * logs the direction and sets the starting values; everything else is filled in later through the
 * package-private fields.
 */
package com.zentatec.main.core.advisor;

import com.zentatec.main.core.routearray.SignpostInfo;
import com.zentatec.main.core.simulation.SysLogFile;

final class TAnalyzerInfo {
    /**
       Constructor
    */
    TAnalyzerInfo(int direction) {
    	SysLogFile.getInstance().saveLogs("Construct new TAnalyzerInfo with direction: " + direction);
        // iModule starts at -1, iStreetType at 16 and iRouteAngle at 1000. iExitNumber,
        // iDrivingSide and iDistanceFromLastAction keep Java's default of 0, and iSignpostInfo
        // stays null.
        iModule = -1;
        iDirection = direction;
        iRouteNumber = "";
        iPrevRouteNumber = "";
        iStreetType = 16;
        iSODRoadType = "";

        iRouteAngle = 1000;
        iTSDest = false;
    }
    
    
    @Override
    public final String toString () {
    	// Covers every field except iTSDest and iSignpostInfo.
    	StringBuffer buf = new StringBuffer();
        
    	buf.append("AnalyzerInfo( iModule=");
    	buf.append(iModule);
    	buf.append(", iDirection="); 
    	buf.append(iDirection);
    	buf.append(", iRouteNumber=");
    	buf.append(iRouteNumber);
    	buf.append(", iPrevRouteNumber=");
    	buf.append(iPrevRouteNumber);
    	buf.append(", iExitNumber=");
    	buf.append(iExitNumber);
    	buf.append(", iDrivingSide=");
    	buf.append(iDrivingSide);
    	buf.append(", iStreetType=");
    	buf.append(iStreetType);
    	buf.append(", iSODRoadType=");
    	buf.append(iSODRoadType);
    	buf.append(", iDistanceFromLastAction=");
    	buf.append(iDistanceFromLastAction);
    	buf.append(", iRouteAngle=");
    	buf.append(iRouteAngle);
    	buf.append(" )");
    	
    	return buf.toString();
	}


	int iModule;
	int iDirection;
	String iRouteNumber;
	String iPrevRouteNumber;
	int iExitNumber;
	int iDrivingSide;
	int iStreetType;
	String iSODRoadType;
	int iDistanceFromLastAction;
	/**
	 * Private, so within this class it is only set by the constructor and read by toString.
	 */
	private int iRouteAngle;
	
	boolean iTSDest;
	SignpostInfo iSignpostInfo;
}
