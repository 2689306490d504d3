/*
 * Carries the settings an advice is built with: whether it was triggered by a new GPS position or
 * by a driver request, a language index, the distance unit and a flag for a POI destination. The
 * constructor starts from the GPS-position context, language 0, a new TDistanceUnit and no POI
 * destination.
 */
package com.zentatec.main.core.advisor;

public final class TAdvisorContext { 
	public final static int ENewGPSPosition = 0;
	public final static int EDriverRequest = 1;
	
    public int iAdviceCreationContext;    /* default = ENewGPSPosition */
    public int iLanguage;                /* default = 0 */
    public TDistanceUnit iDistanceUnit;
    public boolean iDestPOI;

    public TAdvisorContext() {
    	iAdviceCreationContext = 0;
    	iLanguage = 0;
        iDistanceUnit = new TDistanceUnit();
        iDestPOI = false;
    }
}
