/*
 * Groups the angle thresholds, in degrees, used to sort crossings into turn bands. Each instance
 * field starts from the static default of the same name, so a new instance holds the default set
 * and a caller may overwrite single fields.
 */
package com.zentatec.main.core.advisor;

final class TAngleLimits {
	/**
	 * Bifurcation look-alike window from -40 to 40, with an in-between value of 30.
	 */
	int iLookLikeBifurcationAngleFrom  = EDefaultLookLikeBifurcationAngleFrom;
	int iLookLikeBifurcationAngleTo   = EDefaultLookLikeBifurcationAngleTo;
	int iLookLikeBifurcationAngleInBetween = EDefaultLookLikeBifurcationAngleInBetween;
	int iRangeTStreet = EDefaultRangeTStreet;
	int iAngleNotIgnoreMinMax = EDefaultAngleNotIgnoreMinMax;
	/**
	 * The right-side bands touch: straight ahead ends at 27 where slight right begins, slight
	 * right ends at 60 where right begins, and right ends at 125 where hard right begins. A
	 * boundary value such as 60 falls in two bands, so the order in which bands are tested
	 * decides.
	 */
	int iAngleStraightAheadMin = EDefaultAngleStraightAheadMin;
	int iAngleStraightAheadMax = EDefaultAngleStraightAheadMax;
	int iAnglePJStraightAheadMin = EDefaultAnglePJStraightAheadMin;
	int iAnglePJStraightAheadMax = EDefaultAnglePJStraightAheadMax;
	int iAngleSlightRightMin = EDefaultAngleSlightRightMin;
	int iAngleSlightRightMax = EDefaultAngleSlightRightMax;
	int iAngleRightMin = EDefaultAngleRightMin;
	int iAngleRightMax = EDefaultAngleRightMax;
	int iAngleHardRightMin = EDefaultAngleHardRightMin;
	int iAngleHardRightMax = EDefaultAngleHardRightMax;
	int iAngleTurnAroundMin = EDefaultAngleTurnAroundMin;
	int iAngleTurnAroundMax =  EDefaultAngleTurnAroundMax;
	/**
	 * Left-side bands are stored with Min closer to zero than Max. For example, Left runs from Min
	 * -60 to Max -125, so an angle a lies in the band when Max <= a <= Min. -90 falls in Left by
	 * that test.
	 */
	int iAngleHardLeftMin = EDefaultAngleHardLeftMin;
	int iAngleHardLeftMax = EDefaultAngleHardLeftMax;
	int iAngleLeftMin = EDefaultAngleLeftMin;
	int iAngleLeftMax = EDefaultAngleLeftMax;
	int iAngleSlightLeftMin = EDefaultAngleSlightLeftMin;
	int iAngleSlightLeftMax = EDefaultAngleSlightLeftMax;
	/**
	 * GS1 and GS2 both default to ±60, the same magnitude as EDefaultAngleNotIgnoreMinMax.
	 */
	int iAngleGS1Min = EDefaultAngleGS1Min;
	int iAngleGS1Max = EDefaultAngleGS1Max;
	int iAngleGS2Min = EDefaultAngleGS2Min;
	int iAngleGS2Max = EDefaultAngleGS2Max;
	
	static final int EDefaultLookLikeBifurcationAngleFrom = -40;
	static final int EDefaultLookLikeBifurcationAngleTo = 40;
	static final int EDefaultLookLikeBifurcationAngleInBetween = 30;
	
	static final int EDefaultRangeTStreet = 30;
	
	
    static final int EDefaultAngleNotIgnoreMinMax = 60;
    static final int EDefaultAngleStraightAheadMin  = -27;
    static final int EDefaultAngleStraightAheadMax  = 27;
    static final int EDefaultAnglePJStraightAheadMin = -36;  //at least EDefaultAngleStraightAheadMin!!!
    static final int EDefaultAnglePJStraightAheadMax = 36;  //at least EDefaultAngleStraightAheadMax!!!
    static final int EDefaultAngleSlightRightMin = 27;
    static final int EDefaultAngleSlightRightMax = 60;
    static final int EDefaultAngleRightMin = 60;
    static final int EDefaultAngleRightMax = 125;
    
    static final int EDefaultAngleHardRightMin = 125;
    static final int EDefaultAngleHardRightMax = 170;
    /**
     * Turn-around is stored as -170 to 170, the same magnitude that ends the hard-right and
     * hard-left bands.
     */
    static final int EDefaultAngleTurnAroundMin = -170;
    static final int EDefaultAngleTurnAroundMax = 170;
    
    static final int EDefaultAngleHardLeftMin = -125;
    static final int EDefaultAngleHardLeftMax = -170;
    
    static final int EDefaultAngleLeftMin = -60;
    static final int EDefaultAngleLeftMax = -125;
    
    static final int EDefaultAngleSlightLeftMin = -27;
    static final int EDefaultAngleSlightLeftMax = -60;
    
    static final int EDefaultAngleGS1Min = -60;
    static final int EDefaultAngleGS1Max =  60;
    static final int EDefaultAngleGS2Min = -60;
    static final int EDefaultAngleGS2Max =  60;
}
