/*
 * Turns the vehicle's estimated position on the current route into navigation advice for the
 * driver. Each call to GenerateAdviceL asks CAnalyzer to find the next route item that is an
 * action point, and caches the SOA template chosen for each item in a static map. It builds a
 * CMetaAdvice for that item and works out the distance and time to it. It then decides which of
 * the far, middle and near advice stages (d1, d2a/d2b, d3) fires, and may combine the advice with
 * the following action. SetRoute must be called before any advice is produced, and all results are
 * written into one reused CAdviceImpl.
 */
package com.zentatec.main.core.advisor;

import com.zentatec.main.core.Coordinate;
import com.zentatec.main.core.mapmatcher.EstimatedPosition;
import com.zentatec.main.core.routearray.GeoAtom;
import com.zentatec.main.core.routearray.Route;
import com.zentatec.main.core.routearray.RouteArrayManager;
import com.zentatec.main.core.routearray.RouteItem;
import com.zentatec.main.core.routearray.RouteItemIterator;
import com.zentatec.main.core.routearray.SignpostInfo;
import com.zentatec.main.core.simulation.SysLogFile;
import com.zentatec.main.ui.MapUpdaterImpl;
import com.zentatec.main.util.SphereGeo;

import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * Holds the per-route advice state between position updates: the current and next action points,
 * which stages have fired and the stage distances read from configuration.
 */
public class CAdvisor {

	/**
	 * Results of GetTypeOfCombined: no combined advice, or a short or normal combination with the
	 * following action.
	 */
	static final int ECANone 	= -1;
	static final int ECAShort	= 0;
	static final int ECANormal	= 1;
	/**
	 * Indexes into iCADist and iDBAStrings. The short block is 0 to 8 and the normal block is 9 to
	 * 17. In each name the first letter is the road class of the first action and the second
	 * letter that of the second, where A is street type 14, B is street type 15 and S is any other
	 * type (see CADist).
	 */
	static final int EDBAShortA2A	= 0;
	static final int EDBAShortA2B	= 1;
	static final int EDBAShortA2S	= 2;
	static final int EDBAShortB2A	= 3;
	static final int EDBAShortB2B	= 4;
	static final int EDBAShortB2S	= 5;
	static final int EDBAShortS2A	= 6;
	static final int EDBAShortS2B	= 7;
	static final int EDBAShortS2S	= 8;
	static final int EDBANormalA2A = 9;
	static final int EDBANormalA2B = 10;
	static final int EDBANormalA2S = 11;
	static final int EDBANormalB2A = 12;
	static final int EDBANormalB2B = 13;
	static final int EDBANormalB2S = 14;
	static final int EDBANormalS2A = 15;
	static final int EDBANormalS2B = 16;
	static final int EDBANormalS2S = 17;
	/**
	 * Count of EDBA entries; it sizes iCADist and bounds the loop in the constructor that fills
	 * it.
	 */
	static final int EDBALast = 18;
	
	/**
	 * Fallback idle-time leg lengths per road class, used by GetIdleTimeDistL when the general
	 * configuration has no IdleTime value for that class.
	 */
	static final int EDefaultIdleTimeDistRoadA 		= 10*1000;
	static final int EDefaultIdleTimeDistRoadB 		= 5*1000;
	static final int EDefaultIdleTimeDistRoadS 		= 3*1000;
	/**
	 * Margin the driver must already have covered on a leg before IdleTime allows an idle-time
	 * advice.
	 */
	static final int EDefaultIdleTimeDelayDistance 	= 200;
	
	/**
	 * Manoeuvre codes stored in CMetaAdvice.iCrossingInfoManoeuvreDesc. The values do not follow
	 * declaration order; turn-around is 5. The RoundAboutLeft codes are used for driving side 0
	 * and the RoundAboutRight codes for any other side.
	 */
	public static final int EManoeuvreDescInvalid                 = -1;
	public static final int EManoeuvreDescStraightAhead           = 0;
	public static final int EManoeuvreDescSlightLeft              = 1;
	public static final int EManoeuvreDescLeft                    = 2;
	public static final int EManoeuvreDescSlightRight             = 3;
	public static final int EManoeuvreDescRight                   = 4;
	public static final int EManoeuvreDescHardLeft                = 6;
	public static final int EManoeuvreDescHardRight               = 7;
	public static final int EManoeuvreDescSlightLeftNotSlightRight= 8;
	public static final int EManoeuvreDescSlightRightNotSlightLeft= 9;
	public static final int EManoeuvreDescStraightAheadNotRight   = 10;
	public static final int EManoeuvreDescStraightAheadNotLeft    = 11;
	public static final int EManoeuvreDescTurnAround              = 5;
	public static final int EManoeuvreDescRoundAboutLeft1         = 12;
	public static final int EManoeuvreDescRoundAboutLeft2         = 13;
	public static final int EManoeuvreDescRoundAboutLeft3         = 14;
	public static final int EManoeuvreDescRoundAboutLeft4         = 15;
	public static final int EManoeuvreDescRoundAboutLeft5         = 16;
	public static final int EManoeuvreDescRoundAboutLeft6         = 17;
	public static final int EManoeuvreDescRoundAboutLeft7         = 18;
	public static final int EManoeuvreDescRoundAboutLeft8         = 19;
	public static final int EManoeuvreDescRoundAboutRight1        = 20;
	public static final int EManoeuvreDescRoundAboutRight2        = 21;
	public static final int EManoeuvreDescRoundAboutRight3        = 22;
	public static final int EManoeuvreDescRoundAboutRight4        = 23;
	public static final int EManoeuvreDescRoundAboutRight5        = 24;
	public static final int EManoeuvreDescRoundAboutRight6        = 25;
	public static final int EManoeuvreDescRoundAboutRight7        = 26;
	public static final int EManoeuvreDescRoundAboutRight8        = 27;
	public static final int EManoeuvreDescDestinationReached      = 28;
	public static final int EManoeuvreDescLeftNotStraightAhead    = 29;
	public static final int EManoeuvreDescRightNotStraightAhead   = 30;
	public static final int EManoeuvreDescApproachingDestination  = 31;
	public static final int EManoeuvreDescStraightAheadOnly       = 32;
	
	/**
	 * Thresholds compared with the average GPS speed in GenerateAdviceL to decide the city flag of
	 * an action point and to interpolate the stage distances.
	 */
	private static final float TOWN_SPEED = 50.0f;
    private static final float OUTSIDE_SPEED = 80.0f;
    
	public final static HashMap cachedMetaAdvices = new HashMap(5);
	/**
	 * Maps each RouteItem to the CSOATemplate chosen for it. It is static, so every CAdvisor
	 * shares it, and SetRoute clears it. A cached template with an empty value marks the item as
	 * not needing advice.
	 */
	public final static HashMap iCachedActionPoints = new HashMap();
	
	/**
	 * One-element array used as an out parameter for FindNextActionPointL. Because it is static,
	 * all instances share it.
	 */
	private static final CSOATemplate[] soaTemplate = new CSOATemplate[1]; 
	/**
	 * Fixed schematic with crossing type 10 (set in the static block), attached to straight-ahead
	 * and idle-time advices.
	 */
	private static final CSchematicViewImpl STRAIGHTAHEADSCHEMATIC = new CSchematicViewImpl();
	public TAdvisorContext iAdvisorContext;
	/**
	 * True when the route number at the next action differs from the one at the action after it;
	 * passed to the idle-time and driver-request rules.
	 */
	boolean iChangeRN;
	
	/**
	 * Record which advice stage has already fired for the current action point, so that each
	 * stage's module is emitted only once. They are cleared when a new action point is found.
	 */
	boolean iAdvice1;
	boolean iAdvice2a;
	boolean iAdvice2b;
	boolean iAdvice3;	
	/**
	 * Stage distances for the current action point: d1 is farthest and d3 nearest. iDist2b stays 0
	 * unless the leg is too short for d2a.
	 */
	public int iDist1;
	int iDist2a;
	int iDist2b;
	int iDist3;
	int iMetaAdvices;
	Route iRouteResult;
	int iSoaObjects;
	int iDestinationGeoatom;
	int iCurrentGeoatom;
	CMetaAdvice iLastNextMetaAdvice;
	CMetaAdvice iLastMetaAdvice;
	/**
	 * Copied from the context. When true, it blocks lastWasShortCombi.
	 */
	boolean iDestPOI;
	/**
	 * Set once the destination advice has been given; GenerateAdviceL then returns null until
	 * SetRoute clears it.
	 */
	boolean iDestinationAdvice;
	/**
	 * Limits idle-time advice to at most one per action point.
	 */
	boolean iIdleTimeAdvice;
	CAnalyzer iAnalyzer;
	private final static char KPlus = '+';
	/**
	 * Geo atom id seen by the previous CreateSignpostInfo call; a repeated id skips the whole
	 * scan.
	 */
	long lastGeoAtomID=0L;
	/**
	 * Ensures the undefined straight-ahead advice is given only once in a row while no action
	 * point can be found, except on driver request.
	 */
	private boolean gaveStraightAheadUndefinedAdvice = false;
	RouteItemIterator routeItemIterator;
	
	/**
	 * Fills the signpost fields of aMetaAdvice. aActionRouteItemIndex is the vehicle's current
	 * item and aActionRouteLastActionItemIndex is the action point. The id is updated before
	 * scanning, so a lookup that finds nothing is not retried for the same geo atom.
	 */
	private void CreateSignpostInfo(CMetaAdvice aMetaAdvice, int aActionRouteItemIndex, int aActionRouteLastActionItemIndex) {
		final int KMaxForwardsGeoAtomsToScanIfAnyAreInSignpost = 5;
		final int KMaxForwardsGeoAtomsToScanIfNotMotorwaySlipRoad = 7;
		
		RouteItem actionRouteItem = routeItemIterator.getRouteItemAtPos(aActionRouteItemIndex);
		if (lastGeoAtomID != actionRouteItem.getGeoAtomID()){
		 lastGeoAtomID = actionRouteItem.getGeoAtomID();
		 int signpostGeoAtomIndex = -1;
		 SignpostInfo signpostInfo = null;
		 int signpostCountry = -1;
		 boolean isMotorwaySlipRoad = false;
		 SignpostInfo[] allSignpostInfo = null;
		 
		  // scan backwards from the action item down to the given item
		  int routeItemIndex = aActionRouteLastActionItemIndex;
		  // Walks back from the action point toward the vehicle. Only the first item that carries
		  // signpost entries is examined; the break at the end of that block stops the walk.
		  for (;routeItemIndex>=aActionRouteItemIndex;routeItemIndex--) {
		   actionRouteItem = routeItemIterator.getRouteItemAtPos(routeItemIndex);
		   allSignpostInfo = actionRouteItem.getGeoAtom().getSignpostInfo();
		   if (allSignpostInfo != null && allSignpostInfo.length != 0) {
		    signpostCountry = actionRouteItem.getGeoAtom().getCountry();
		    signpostGeoAtomIndex = -1;
		     
		    // Looks at up to five items after that item for a geo atom that one of its signpost
		    // entries refers to. The inner break leaves only the entry loop, so a later matching
		    // item overrides an earlier one.
		    for (int scanIndex=1; scanIndex<=KMaxForwardsGeoAtomsToScanIfAnyAreInSignpost; scanIndex++) {
		     RouteItem itemAtDistance = routeItemIterator.getRouteItemAtPos(routeItemIndex+scanIndex);
		     if (itemAtDistance == null) 
		      break;
		     GeoAtom scannedGeoAtom = itemAtDistance.getGeoAtom();
		      
		     for(int signpostCounter = 0;signpostCounter<allSignpostInfo.length;signpostCounter++)
		      if(allSignpostInfo[signpostCounter].getGeoAtomID() == scannedGeoAtom.getGeoAtomID()){
		       signpostGeoAtomIndex = signpostCounter;
		       signpostInfo = allSignpostInfo[signpostGeoAtomIndex];
		       break;
		      };
		    }
		     
		    // No signpost points at the items ahead, so aMetaAdvice is left unchanged.
		    if (signpostGeoAtomIndex == -1) 
		     return;
		     
		    isMotorwaySlipRoad = false;
		    // Checks the action item and up to seven items after it (eight in all) for geo atom
		    // type 1010, which marks the signpost as belonging to a motorway slip road.
		    for (int scanIndex2=0; scanIndex2<=KMaxForwardsGeoAtomsToScanIfNotMotorwaySlipRoad; scanIndex2++) {
		     RouteItem itemAtDistance = routeItemIterator.getRouteItemAtPos(aActionRouteLastActionItemIndex+scanIndex2);
		     if (itemAtDistance == null) 
		      break;
		      
		     GeoAtom scannedGeoAtom = itemAtDistance.getGeoAtom();
		      
		     if (scannedGeoAtom.getType() == 1010) {
		      isMotorwaySlipRoad = true;
		      break;
		     }
		    }
		     
		    break;
		   }
		  }
		  
		  if (signpostGeoAtomIndex != -1) {
		   // Signpost type is 1 for a slip road and 0 otherwise.
		   aMetaAdvice.iSignpostType = (isMotorwaySlipRoad) ? 1 : 0;
		   aMetaAdvice.iSignpostCountry = signpostCountry;
		   aMetaAdvice.iSignpostExitNumber = signpostInfo.getExitNumber();
		   // With no route name the description alone is used, and it may be null if no token
		   // qualifies.
		   if(signpostInfo.getRouteName().length()==0)
		    aMetaAdvice.iSignpostDescription = getFirstDescription(signpostInfo.getDescription());
		   else{
		    String desc = signpostInfo.getRouteName();
		    // Keeps only the part of the route name before the first ';'. For example, "A1;E35"
		    // becomes "A1". A ';' at index 0 leaves the name whole.
		    int sepIndex = desc.indexOf(';');
		    if (sepIndex > 0) {
		     desc = desc.substring(0, sepIndex);
		    }
		    // For example, route name "A1;E35" with description "12;Centre-(T)" gives "A1 Centre".
		    // With no qualifying description the result is "A1 " with a trailing space.
		    aMetaAdvice.iSignpostDescription = desc + " " + (getFirstDescription(signpostInfo.getDescription())!=null ? getFirstDescription(signpostInfo.getDescription()) : "");
		   }
		  }
		  
		  return;
		 
		}
	}
    
 	/**
 	 * Builds a one-off advice when the driver asks for one (advice creation context 1). If a
 	 * module-2 instruction for the meta advice has empty text, the destination counts as reached
 	 * and null is returned. Otherwise decision-table module 15 picks a template from the
 	 * route-number and distance flags.
 	 */
 	private CAdviceImpl GetDriverRequestAdviceL(CMetaAdvice aMetaAdvice,boolean aRoutenumberChanges)
 	{
 
 		boolean destinationReached = new CInstruction(aMetaAdvice,2,false,iAdvisorContext.iDistanceUnit,Advisor.KConfiguration.iMapSOA, "").Text().length() == 0;
 		CSOATemplate t = null;
 		if (!destinationReached)
 		{
			TDecisionTableInfo info = new TDecisionTableInfo();
			info.iModule = 15;
			// iRNChanges is 0 when the route number changes or is empty, and 1 otherwise.
			if (aRoutenumberChanges || aMetaAdvice.iAnalyzerInfo.iRouteNumber.length()==0)
			{
				info.iRNChanges =0; //FALSE;
			}
			else
			{
				info.iRNChanges = 1; //TRUE;
			}
	
			// The distance flag is 0 when the action point lies farther away than the idle-time
			// distance for the street type, and 1 otherwise.
			if (aMetaAdvice.iCrossingInfoDistanceToAdvice > IdleTimeDist(aMetaAdvice.iAnalyzerInfo.iStreetType))
				info.iDistanceMoreThanRange = 0;//FALSE;
			else
				info.iDistanceMoreThanRange = 1; //TRUE;

			info.iStreetType = aMetaAdvice.iAnalyzerInfo.iStreetType;
			
			t = CSOATemplate.create(Advisor.KRules,info);
 		}
 		// t is only created when the destination is not reached, so the conditional keeps Value()
 		// from being called on null.
 		String soaText = (!destinationReached ? t.Value() : "");
 		if (soaText.length() == 0)
 		{
 			return null;
 		}

 		//Create a new meta advice and Instruction

 		CMetaAdvice ma = new CMetaAdvice(aMetaAdvice.iCrossingInfoCurrentStreetName,
 		aMetaAdvice.iCrossingInfoNextStreetName,
 		aMetaAdvice.iCrossingInfoDistanceToAdvice,
 		aMetaAdvice.iCrossingInfoTimeToAdvice,
 		aMetaAdvice.iCrossingInfoDistanceToDest,
 		aMetaAdvice.iCrossingInfoTimeToDest,
 		aMetaAdvice.iCrossingInfoManoeuvreDesc,
 		aMetaAdvice.iCrossingInfoCombinedAction,
 		aMetaAdvice.iAnalyzerInfo,
 		soaText, null );
 		
 		// Module 5 instruction built from the template text, carrying the original meta advice's
 		// action string.
 		CInstruction instr  = new CInstruction(ma, 5, false,iAdvisorContext.iDistanceUnit, Advisor.KConfiguration.iMapSOA, aMetaAdvice.iAction);

 		// Writes into the shared advice object, reusing the signpost data from the source meta
 		// advice. The final argument is true only on this driver-request path.
 		advice.setAdviceParameters(aMetaAdvice, instr, 0, false,aMetaAdvice.iSignpostType,aMetaAdvice.iSignpostCountry, aMetaAdvice.iSignpostDescription,aMetaAdvice.iSignpostExitNumber,true);
 		
 		return advice;
 	}
 	
	/**
	 * Looks up "<country>.Drivingside" in the general configuration and falls back to the global
	 * "DrivingSide" entry. It returns 0 for "Left" and 1 for any other value.
	 */
	private int GetDrivingSideL(RouteItem aRouteItem)
	{

		SysLogFile.getInstance().saveLogs("get driving side");

		StringBuffer driveSideKey = new StringBuffer(32);

		driveSideKey.append(iAnalyzer.GetCountry(aRouteItem)).append(KDrivingSide);
		String driveSide = Advisor.KConfiguration.iMapGeneral.get(driveSideKey.toString());

		if (driveSide != null)
		{
			return ((driveSide.equals(KLeftSide))?0:1);
		}

		// The fallback reads "DrivingSide" directly, so that key must be present when a country
		// has no entry of its own.
		return ((Advisor.KConfiguration.iMapGeneral.get("DrivingSide").equals(KLeftSide))?0:1);
	}
	
	/**
	 * Reads "IdleTime" plus the road letter, for example "IdleTimeA". The text "8000" yields 8000.
	 * A missing or non-numeric value returns aDefault, after printing the stack trace in the
	 * non-numeric case.
	 */
	private final int GetIdleTimeDistL(HashMap aHashMap,String aRoadType,int aDefault)
	{

		StringBuffer key = new StringBuffer(32);
		key.append(KIdleTime).append(aRoadType);

		String val = (String)aHashMap.get(key.toString());

		if (val != null)
		{
			try {
				aDefault = Integer.parseInt(val);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}

		return aDefault;
	}
	
	/**
	 * Chooses the manoeuvre code for an action. The text after the first '+' in the template name
	 * is checked against the known suffixes; for example "X+Left" gives EManoeuvreDescLeft. Plain
	 * and highway bifurcations map to the same codes. Without a matching suffix the analyzer
	 * module decides: 6 means roundabout, 1 means turn around, and anything else uses the
	 * direction.
	 */
	static int GetManoeuvreDescription(TAnalyzerInfo aAnalyzerInfo, String aSoaTemplateName)
	{
		int retVal = -1;
		int pos = aSoaTemplateName.indexOf(KPlus);
		boolean foundkey = (pos != -1);

		if (foundkey)
		{
			pos++;
			String key = aSoaTemplateName.substring(pos);
			if (key.equals(KHighwayBifurcationLeft))
			{
				SysLogFile.getInstance().saveLogs("Manouvre description 8");
				return EManoeuvreDescSlightLeftNotSlightRight;
			}

			if (key.equals(KHighwayBifurcationRight))
			{
				SysLogFile.getInstance().saveLogs("Manouvre description 9");
				return EManoeuvreDescSlightRightNotSlightLeft;
			}

			if (key.equals(KStraightAheadNotRight))
			{
				SysLogFile.getInstance().saveLogs("Manouvre description 10");
				return EManoeuvreDescStraightAheadNotRight;
			}

			if (key.equals(KLeftNotStraightAhead))
			{
				SysLogFile.getInstance().saveLogs("Manouvre description 29");
				return EManoeuvreDescLeftNotStraightAhead; 
			}

			if (key.equals(KRightNotStraightAhead))
			{
				SysLogFile.getInstance().saveLogs("Manouvre description 30");
				return EManoeuvreDescRightNotStraightAhead; 
			}

			if (key.equals(KStraightAheadNotLeft))
			{
				SysLogFile.getInstance().saveLogs("Manouvre description 11");
				return EManoeuvreDescStraightAheadNotLeft;
			}

			if (key.equals(KLeft))
			{
				SysLogFile.getInstance().saveLogs("Manouvre description 2");
				return EManoeuvreDescLeft;
			}

			if (key.equals(KRight))
			{
				SysLogFile.getInstance().saveLogs("Manouvre description 4");
				return EManoeuvreDescRight;
			}

			if (key.equals(KBifurcationLeft))
			{
				SysLogFile.getInstance().saveLogs("Manouvre description 8");
				return EManoeuvreDescSlightLeftNotSlightRight;
			}

			if (key.equals(KBifurcationRight))
			{
				SysLogFile.getInstance().saveLogs("Manouvre description 9");
				return EManoeuvreDescSlightRightNotSlightLeft;
			}

			if (key.equals(KApproachingDest))
			{
				SysLogFile.getInstance().saveLogs("Manouvre description 31");
				return EManoeuvreDescApproachingDestination;
			}

		}

		// Roundabout exits 1 to 8 pick the left-hand or right-hand code by driving side; any other
		// exit number leaves -1.
		if (aAnalyzerInfo.iModule == 6)
		{
			switch (aAnalyzerInfo.iExitNumber)
			{
			case 1:
				retVal = ((aAnalyzerInfo.iDrivingSide == 0)?EManoeuvreDescRoundAboutLeft1:EManoeuvreDescRoundAboutRight1);
				break;
			case 2:
				retVal = ((aAnalyzerInfo.iDrivingSide == 0)?EManoeuvreDescRoundAboutLeft2:EManoeuvreDescRoundAboutRight2);
				break;
			case 3:
				retVal = ((aAnalyzerInfo.iDrivingSide == 0)?EManoeuvreDescRoundAboutLeft3:EManoeuvreDescRoundAboutRight3);
				break;
			case 4:
				retVal = ((aAnalyzerInfo.iDrivingSide == 0)?EManoeuvreDescRoundAboutLeft4:EManoeuvreDescRoundAboutRight4);
				break;
			case 5:
				retVal = ((aAnalyzerInfo.iDrivingSide == 0)?EManoeuvreDescRoundAboutLeft5:EManoeuvreDescRoundAboutRight5);
				break;
			case 6:
				retVal = ((aAnalyzerInfo.iDrivingSide == 0)?EManoeuvreDescRoundAboutLeft6:EManoeuvreDescRoundAboutRight6);
				break;
			case 7:
				retVal = ((aAnalyzerInfo.iDrivingSide == 0)?EManoeuvreDescRoundAboutLeft7:EManoeuvreDescRoundAboutRight7);
				break;
			case 8:
				retVal = ((aAnalyzerInfo.iDrivingSide == 0)?EManoeuvreDescRoundAboutLeft8:EManoeuvreDescRoundAboutRight8);
				break;
			default:
				break;
			}

		}

		else if (aAnalyzerInfo.iModule == 1)
		{
			retVal = EManoeuvreDescTurnAround;
		}

		else
		{

			// Direction codes map as follows: 2 straight ahead, 0 left, 1 right, 4 hard left, 6
			// hard right, 3 slight left, 5 slight right. Any other value gives -1.
			retVal = ((aAnalyzerInfo.iDirection == 2)?EManoeuvreDescStraightAhead:(aAnalyzerInfo.iDirection == 0)?EManoeuvreDescLeft:(aAnalyzerInfo.iDirection == 1)?EManoeuvreDescRight:(aAnalyzerInfo.iDirection == 4)?EManoeuvreDescHardLeft:(aAnalyzerInfo.iDirection == 6)?EManoeuvreDescHardRight:(aAnalyzerInfo.iDirection == 3)?EManoeuvreDescSlightLeft:(aAnalyzerInfo.iDirection == 5)?EManoeuvreDescSlightRight:-1);
		}

		return retVal;
	}

	/**
	 * Decides whether the next advice can be combined with the following action, based on the
	 * distance between the two actions and their street types. For example, with a short limit of
	 * 100 and a normal limit of 300, a gap of 80 gives ECAShort, 250 gives ECANormal and 400 gives
	 * ECANone.
	 */
	private int GetTypeOfCombined(CMetaAdvice aFirstMetaAdvice,CMetaAdvice aSecondMetaAdvice)
	{
		if (aFirstMetaAdvice.iAnalyzerInfo.iModule == 1)
		{
			SysLogFile.getInstance().saveLogs("ECANone 0");
			return ECANone;
		}

		int idist = CADist(aFirstMetaAdvice.iAnalyzerInfo.iStreetType,aSecondMetaAdvice.iAnalyzerInfo.iStreetType,true);

		// A short limit of 0 means the road-class pair is not configured for combining, so no
		// combination is made even if a normal limit exists.
		if (idist == 0)
		{
			SysLogFile.getInstance().saveLogs("ECANone 1");
			return ECANone;
		}

		if (aSecondMetaAdvice.iAnalyzerInfo.iDistanceFromLastAction <= idist)
			return ECAShort;

		idist = CADist(aFirstMetaAdvice.iAnalyzerInfo.iStreetType,aSecondMetaAdvice.iAnalyzerInfo.iStreetType,false);
		if (idist == 0 || (aSecondMetaAdvice.iAnalyzerInfo.iDistanceFromLastAction > idist))
		{
			SysLogFile.getInstance().saveLogs("ECANone 2 "+idist);
			return ECANone;
		}

		return ECANormal;
	}
	
	/**
	 * Allows an idle-time advice only on a long leg. The leg must exceed the idle-time distance
	 * for its street type, and the driver must already have covered EDefaultIdleTimeDelayDistance
	 * of it. For example, on a 12000 leg a remaining 11900 fails (11900 > 11800) and 11700 passes.
	 */
	private final boolean IdleTime(CMetaAdvice aMetaAdvice)
	{
		//Check the distance

		if (aMetaAdvice.iAnalyzerInfo.iDistanceFromLastAction <=
				IdleTimeDist(aMetaAdvice.iAnalyzerInfo.iStreetType))
		{
			return false;
		}

		//Check the distance left to the advice
		if (aMetaAdvice.iCrossingInfoDistanceToAdvice>
			(aMetaAdvice.iAnalyzerInfo.iDistanceFromLastAction -EDefaultIdleTimeDelayDistance))
		{
			return false;
		}

		// Major units 6, 3 and 5 take the conversion-factor branch. Any other unit divides by
		// 1000; for example 1500 gives 1, which is below 2 and rejects the advice.
		boolean is_metric = (iAdvisorContext.iDistanceUnit.iMajorUnit == 6 || iAdvisorContext.iDistanceUnit.iMajorUnit == 3 || iAdvisorContext.iDistanceUnit.iMajorUnit == 5);

		int distance_from_last_action = (is_metric == false ? aMetaAdvice.iAnalyzerInfo.iDistanceFromLastAction / 1000 :  (int)(aMetaAdvice.iAnalyzerInfo.iDistanceFromLastAction * KMetresToMilesConversionFactor));
		if (distance_from_last_action < 2)
			return false;

		return true;
	}
	
	/**
	 * Returns the first ';'-separated token that does not start with a digit and ends in "-(T)",
	 * with that suffix removed. For example, "3;Centre-(T);Airport" gives "Centre". It returns
	 * null when no token qualifies.
	 */
	private static String getFirstDescription(String s) {
		String value = null;
		StringTokenizer st = new StringTokenizer(s, ";");
		while (st.hasMoreTokens()) {
			String token = st.nextToken();
			if (!Character.isDigit(token.charAt(0)) && token.endsWith("-(T)")) {
				value = token.substring(0, token.length() - 4);
				break;
			}
		}

		return value;
	}
	
	/**
	 * Java runs the field initializers, including the state arrays and iIdleTimeDist, before this
	 * body, so the arrays exist here. The analyzer starts with destination geo atom -1 and
	 * receives the real one from SetRoute.
	 */
	public CAdvisor(TAdvisorContext aContext)
	{
		
		iAdvisorContext = aContext;
		iStateLastActionGeoAtomId[0] = -1;
		iStateLastActionRouteItemIndex[0] = -1;
		iDestinationGeoatom = -1;
		iCurrentGeoatom = -1;
		iDestPOI = aContext.iDestPOI;
		// Loads the SOD distances for the chosen unit before GetCADist and GetAdviceDistanceL read
		// them.
		Advisor.KConfiguration.LoadSODL(iAdvisorContext.iDistanceUnit.iMajorUnit);
		//Get the route iterator
		routeItemIterator = RouteArrayManager.getRouteItemIterator();
		SysLogFile.getInstance().saveLogs("CANALIZER "+routeItemIterator);
		iAnalyzer = new CAnalyzer(routeItemIterator,iDestinationGeoatom,iDestPOI);

		iIdleTimeDist[0] = GetIdleTimeDistL(Advisor.KConfiguration.iMapGeneral, KLitRoadA, EDefaultIdleTimeDistRoadA);
		iIdleTimeDist[1] = GetIdleTimeDistL(Advisor.KConfiguration.iMapGeneral, KLitRoadB, EDefaultIdleTimeDistRoadB);
		iIdleTimeDist[2] = GetIdleTimeDistL(Advisor.KConfiguration.iMapGeneral, KLitRoadS, EDefaultIdleTimeDistRoadS);

		// Fills iCADist in EDBA index order from the keys in iDBAStrings; a missing key stores 0.
		for (int i = 0; i<EDBALast; i++)
		{
			iCADist[i] = GetCADist(Advisor.KConfiguration.iMapSOD, i);
		}

	}
	
	/**
	 * A single advice object is reset and refilled on every call and returned to callers. Keeping
	 * a returned advice past the next call therefore sees the new contents.
	 */
	private CAdviceImpl advice = new CAdviceImpl();
	
	/**
	 * One-element arrays that FindNextActionPointL fills as out parameters. -1 means no action
	 * point is known.
	 */
	int[] iStateLastActionGeoAtomId = new int[1];
	int[] iStateLastActionRouteItemIndex = new int[1];
	int[] iStateLastNextActionGeoAtomId = new int[1];
	int[] iStateLastNextActionRouteItemIndex = new int[1];

	/**
	 * Distance to destination at the start of the leg that leads to the next action point. -1
	 * means unset. GenerateAdviceL moves it to the item after each action point, and
	 * GenerateMetaAdviceL subtracts from it to get the leg length.
	 */
	int iLastDistanceToDestination = -1;

	/**
	 * Idle-time distances: index 0 is road A (street type 14), 1 is road B (type 15) and 2 is road
	 * S (any other type).
	 */
	int[] iIdleTimeDist = new int[3];
	int[] iCADist = new int[EDBALast];
	
	/**
	 * Walks forward from aRouteItemIndex to the first item that needs advice. An item whose cached
	 * template is empty is skipped without re-analysing it. Analyzer module 3 means the item needs
	 * no action, and -1 ends the search with false. It returns true once an item's template has
	 * text or the analyzer flags the destination, with the index, geo atom and template written
	 * into the out arrays.
	 */
	boolean FindNextActionPointL(int aRouteItemIndex,int[] aRouteItemIndex1,int[] aGeoAtomId,CSOATemplate[] aSoaTemplate)
	{
		SysLogFile.getInstance().saveLogs("FIND NEXT ACTION POINT "+routeItemIterator);
		if (routeItemIterator != null)
		{
			int i = aRouteItemIndex - 1;
			do {
				i++;

				RouteItem seg = routeItemIterator.getRouteItemAtPos(i);
				SysLogFile.getInstance().saveLogs("FIND NEXT ACTION POINT "+seg);
				if (seg == null)
					return false;

				CSOATemplate sot = (CSOATemplate)iCachedActionPoints.get(seg);
				SysLogFile.getInstance().saveLogs("FIND NEXT ACTION POINT SOA TEMPLATE"+sot);
				if ((sot == null) || (sot.Value().length() != 0))
				{
					iAnalyzer.ProcessCrossing(i);
				}
				else
				{
					// Forces module 3 so that the check below treats the item as needing no
					// action.
					iAnalyzer.iDTInfo.iModule = 3;
				}

				if (iAnalyzer.GetModule() != 3)
				{
					if (iAnalyzer.GetModule() == -1)
					{				
						SysLogFile.getInstance().saveLogs("GET MODULE INVALID RETURN FALSE");
						return false;
					}

					aRouteItemIndex1[0] = i;
					aGeoAtomId[0] = seg.getGeoAtomID();
					// The template is created and cached here the first time an item is seen as an
					// action point, so later walks reuse it.
					CSOATemplate soa = (CSOATemplate)iCachedActionPoints.get(seg);

					if (soa == null)
					{
						soa = CSOATemplate.create(Advisor.KRules,iAnalyzer.DecisionTableInfo());
						SysLogFile.getInstance().saveLogs("PUT VALUES IN CACHED POINTS "+seg.geoAtomID);
						iCachedActionPoints.put(seg, soa);
						iSoaObjects++;
					}

					if ((soa.Value().length() != 0) || iAnalyzer.iTSDest)
					{
						aSoaTemplate[0] = soa;
						SysLogFile.getInstance().saveLogs("find next action point Return true");
						return true;
					}
				}
			} while (true);
		}
		return false;
	}

	/**
	 * Entry point per position update; it returns null when there is nothing to say. Step one
	 * finds the action point and, if it is new, resets the per-action state and stage distances.
	 * Step two computes the distance and time to the action. Step three picks the stage and builds
	 * a plain, combined or empty instruction.
	 */
	public CAdviceImpl GenerateAdviceL(EstimatedPosition aPosition)
	{
		SysLogFile.getInstance().saveLogs("GENERATE ADVICE L "+iDestinationAdvice+" "+iRouteResult);
		advice.reset();
		CAdviceImpl advice1 = null;
		// No further advice is given after the destination advice, or before SetRoute has supplied
		// a route.
		if ((iDestinationAdvice || iRouteResult == null))
		{
			return null;
		}
		routeItemIterator.refreshIterator();
		if(RouteArrayManager.getRouteArrayInstance().getCurrentRoute() == null){
			SysLogFile.getInstance().saveLogs("current route is null ");
			return null;
		}
		

		int currentRouteItemIndex = routeItemIterator.getCurrentRouteItemIndex(aPosition);
		SysLogFile.getInstance().saveLogs("current route item index  "+currentRouteItemIndex);
		if (currentRouteItemIndex == -1)
		{
			return null;
		}
		// Rebinds the analyzer to the refreshed iterator before any crossing is processed.
		iAnalyzer.SetRoute(routeItemIterator,iDestinationGeoatom);
		

		// Kept so that a change of action point can be detected after the search below overwrites
		// the state.
		int lastActionGeoAtomId = iStateLastActionGeoAtomId[0];
		if (!FindNextActionPointL(currentRouteItemIndex, iStateLastActionRouteItemIndex, iStateLastActionGeoAtomId, soaTemplate))
		{				
		
			SysLogFile.getInstance().saveLogs("bau bau");
				
			// With no action point ahead, a straight-ahead advice is produced once. A driver
			// request always gets it.
			if (!gaveStraightAheadUndefinedAdvice || iAdvisorContext.iAdviceCreationContext == 1)
			{
				SysLogFile.getInstance().saveLogs("bau bau1");
				RouteItem segment = routeItemIterator.getRouteItemAtPos(currentRouteItemIndex);
				gaveStraightAheadUndefinedAdvice = true;
				int distanceToDestination = segment.getDistance2Destination();
				int timeToDestination = segment.getTime2Destination();
				// Distance to advice is Integer.MAX_VALUE and the manoeuvre is 32
				// (EManoeuvreDescStraightAheadOnly).
				CMetaAdvice ma = new CMetaAdvice(null, null,Integer.MAX_VALUE, 0,distanceToDestination, timeToDestination,32,false,null,"SOA.IdleTime.Undefined",null);

				CInstruction instr  = new CInstruction(ma, iAdvisorContext.iDistanceUnit, Advisor.KConfiguration.iMapSOA);
				advice.setUndefinedDriverRequestAdviceParameters(ma,instr);
				advice.AddSchematicViewL(STRAIGHTAHEADSCHEMATIC);

				advice1 = advice;
			}
		}
		else
		{
			gaveStraightAheadUndefinedAdvice = false;
			// A new action point, or no meta advice yet, restarts all per-action state.
			if (lastActionGeoAtomId != iStateLastActionGeoAtomId[0] || iLastMetaAdvice == null)
			{
				iLastNextMetaAdvice = null;
				iLastMetaAdvice = null;
				// On the first action of a route the leg starts at route item 0.
				if (iLastDistanceToDestination == -1)
				{
					RouteItem segment = routeItemIterator.getRouteItemAtPos(0);
					if (segment == null)
					{
						return null;
					}
					iLastDistanceToDestination = segment.getDistance2Destination();
				}

				iLastMetaAdvice = GenerateMetaAdviceL(iStateLastActionRouteItemIndex[0], (soaTemplate[0]).Value(), currentRouteItemIndex);
				if (iLastMetaAdvice == null)
				{
					return null;
				}				
				SysLogFile.getInstance().saveLogs("iLastMetaAdvice "+iLastMetaAdvice.iCrossingInfoNextStreetName);

				iChangeRN = false;
				iAdvice1 = false;
				iAdvice2a = false;
				iAdvice2b = false;
				iAdvice3 = false;
				iIdleTimeAdvice = false;

				// Stage distances come from keys of the form "SOD.<module>.<road>.d1". A missing
				// key gives 0.
				iDist1 = GetAdviceDistanceL(iAnalyzer.DecisionTableInfo().GetModuleName(), iLastMetaAdvice.iAnalyzerInfo.iSODRoadType, KD1);
				iDist2a = GetAdviceDistanceL(iAnalyzer.DecisionTableInfo().GetModuleName(), iLastMetaAdvice.iAnalyzerInfo.iSODRoadType, KD2);
				iDist3 = GetAdviceDistanceL(iAnalyzer.DecisionTableInfo().GetModuleName(), iLastMetaAdvice.iAnalyzerInfo.iSODRoadType, KD3);
				iDist2b = 0;

				iLastMetaAdvice.iDistance1 = iDist1;
				iLastMetaAdvice.iDistance2 = iDist2a;
				iLastMetaAdvice.iDistance3 = iDist3;
			}

			RouteItem actionSegment = routeItemIterator.getRouteItemAtPos(currentRouteItemIndex);
			if (actionSegment == null)
			{
				return null;
			}

			RouteItem nextSegment = routeItemIterator.getRouteItemAtPos(currentRouteItemIndex + 1);
			RouteItem lastActionSegment = routeItemIterator.getRouteItemAtPos(iStateLastActionRouteItemIndex[0]);
			if (lastActionSegment == null)
			{
				return null;
			}

			// Moves the leg start to the item after the action point, so the next meta advice
			// measures its leg from there.
			RouteItem nextActionSegment = routeItemIterator.getRouteItemAtPos(iStateLastActionRouteItemIndex[0] + 1);
			if (nextActionSegment != null)
			{
				iLastDistanceToDestination = nextActionSegment.getDistance2Destination();
			}			
			else
			{
				iLastDistanceToDestination = lastActionSegment.getDistance2Destination();
			}			

			Coordinate[] co = actionSegment.getCoordinates();
			// Distance left on the current item. The last item uses its distance to destination
			// minus the metres already passed.
			int distanceToAction = (nextSegment != null ? SphereGeo.RemainingMetersOnSegment(aPosition, co) 
					: (actionSegment.getDistance2Destination()	- SphereGeo.PassedMetersOnSegment(aPosition, co)));
			// Length of the current item, taken as its distance to destination minus the next
			// item's distance to destination.
			int segmentLength = actionSegment.getDistance2Destination();
			int segmentTime = actionSegment.getTime2Destination();

			if (nextSegment != null)
			{
				segmentLength -= nextSegment.getDistance2Destination();
				segmentTime -= nextSegment.getTime2Destination();
			}			

			// Clamps the distance left to the item length, so that positioning error cannot
			// produce more than the whole item.
			if (distanceToAction > segmentLength)
				distanceToAction = segmentLength;

			// Time is prorated by distance. For example, an item of 500 taking 60 with 250 left
			// gives 30. A zero length or time gives 0.
			int timeToAction = (((segmentTime == 0) || (segmentLength == 0))?0:((segmentTime * distanceToAction)/segmentLength));

			// Adding the rest of the route turns both values into distance and time to
			// destination.
			if (nextSegment != null)
			{
				distanceToAction += nextSegment.getDistance2Destination();
				timeToAction += nextSegment.getTime2Destination();
			}			

			// The action item's own length and time, found the same way as for the current item.
			int distance2Destination = lastActionSegment.getDistance2Destination();
			int time2Destination = lastActionSegment.getTime2Destination();

			if (nextActionSegment != null)
			{
				distance2Destination -= nextActionSegment.getDistance2Destination();
				time2Destination -= nextActionSegment.getTime2Destination();
			}			

			iLastMetaAdvice.iCrossingInfoDistanceToDest = distanceToAction;
			iLastMetaAdvice.iCrossingInfoTimeToDest = timeToAction;
			// Distance to the action point. For example, with 1500 to destination, an action item
			// at 800 to destination and an action item length of 200, the result is 1500 - 800 +
			// 200 = 900.
			iLastMetaAdvice.iCrossingInfoDistanceToAdvice = (distanceToAction - lastActionSegment.getDistance2Destination())+ distance2Destination;
			iLastMetaAdvice.iCrossingInfoTimeToAdvice = (timeToAction - lastActionSegment.getTime2Destination())+ time2Destination;

			// The following action is searched for again below only while iLastNextMetaAdvice is
			// null, so these stay -1 otherwise.
			iStateLastNextActionGeoAtomId[0] = -1;
			iStateLastNextActionRouteItemIndex[0] = -1;

			// Once the vehicle is within d1 (or on street type 14), the average speed sets the
			// action point's city flag. This happens once per cached template.
			if (!((iLastMetaAdvice.iCrossingInfoDistanceToAdvice > iDist1)
					|| (iLastMetaAdvice.iAnalyzerInfo.iStreetType == 14)))
			{
				CSOATemplate sot = (CSOATemplate)iCachedActionPoints.get(lastActionSegment);
				if (sot != null && (sot.enCityFlag == CSOATemplate.CF_UNDEFINED))
				{//City flag of this action point not set yet
					// The default of 2 applies at OUTSIDE_SPEED or above. At TOWN_SPEED or below
					// the speed is zeroed, so the city distances are used unchanged. In between,
					// only the excess over TOWN_SPEED is kept.
					int cityFlag = 2;
					double dCurrentGpsSpeed = MapUpdaterImpl.getInstance().getAverageSpeed();
					SysLogFile.getInstance().saveLogs("dCurrentGpsSpeed "+dCurrentGpsSpeed);
					if (dCurrentGpsSpeed <= TOWN_SPEED){
						cityFlag = 1;
						dCurrentGpsSpeed = 0;
					}
					else if (dCurrentGpsSpeed < OUTSIDE_SPEED){
						dCurrentGpsSpeed = dCurrentGpsSpeed - TOWN_SPEED;
						cityFlag = 1;
					}

					sot.enCityFlag = cityFlag;
					if (sot.enCityFlag == 1){
						iLastMetaAdvice.iAnalyzerInfo.iSODRoadType = iAnalyzer.getSODRoadTypeWithBool(true, nextSegment);		
						
						int idist1 = GetAdviceDistanceL(iAnalyzer.DecisionTableInfo().GetModuleName(), iLastMetaAdvice.iAnalyzerInfo.iSODRoadType, KD1);
						int idist2 = GetAdviceDistanceL(iAnalyzer.DecisionTableInfo().GetModuleName(), iLastMetaAdvice.iAnalyzerInfo.iSODRoadType, KD2);
						int idist3 = GetAdviceDistanceL(iAnalyzer.DecisionTableInfo().GetModuleName(), iLastMetaAdvice.iAnalyzerInfo.iSODRoadType, KD3);
						SysLogFile.getInstance().saveLogs("idist123 "+idist1+" "+idist2+" "+idist3);
						
						if (idist1 > 0){
							SysLogFile.getInstance().saveLogs("Modifica idist3-ul vietii");
							
							// Interpolates between the city and the earlier distances by excess
							// speed divided by 30. For example, a city d1 of 400, an earlier d1 of
							// 1000 and a speed of 65 give 400 + 0.5 × 600 = 700. This only happens
							// when a city d1 is configured (greater than 0).
							iDist1 = (int)((double)idist1 + (dCurrentGpsSpeed/(TOWN_SPEED - 20) )*(iDist1-idist1));  
							iDist2a = (int)((double)(iDist2a - idist2)*(dCurrentGpsSpeed/(TOWN_SPEED - 20)) + idist2);
							iDist3 = (int)((double)idist3 + (dCurrentGpsSpeed/(TOWN_SPEED - 20) )*(iDist3-idist3));									 	 
							
							SysLogFile.getInstance().saveLogs("IDIST123 "+iDist1+"  "+iDist2a+" "+iDist3);
						} 
					}
				}
			}		

			SysLogFile.getInstance().saveLogs("iLastNextMetaAdvice "+iLastNextMetaAdvice);

			if (iLastNextMetaAdvice == null)
			{
				// The following action is searched for from the item after the current action
				// point, so that combining is possible.
				if (FindNextActionPointL(iStateLastActionRouteItemIndex[0] + 1, iStateLastNextActionRouteItemIndex, iStateLastNextActionGeoAtomId, soaTemplate))
				{
					SysLogFile.getInstance().saveLogs("Generate next meta advice ");
					iLastNextMetaAdvice = GenerateMetaAdviceL(iStateLastNextActionRouteItemIndex[0], soaTemplate[0].Value(), currentRouteItemIndex);

					if (iLastNextMetaAdvice != null){
						iChangeRN = (iLastMetaAdvice.iAnalyzerInfo.iRouteNumber.equals(iLastNextMetaAdvice.iAnalyzerInfo.iRouteNumber))? false : true; 
					}
				}
			}		

			if (iAdvisorContext.iAdviceCreationContext == 1) // driver request
			{
				return GetDriverRequestAdviceL(iLastMetaAdvice, iChangeRN); 
			}			

			// An idle-time advice preempts the staged advice at most once per action point, and
			// only when a template produced one.
			if (
					(!iIdleTimeAdvice) 
					&& IdleTime(iLastMetaAdvice)
			){
				advice1 = GetIdleTimeAdviceL(iLastMetaAdvice, iChangeRN);
				if (advice1 != null)
				{
					iIdleTimeAdvice = true;
					return advice1;
				}
			}

			int advisedDistanceToAction = 0;

			boolean hasCombinedAdvice = false;
			int iModuleAdvice = -1;
			int manDescription = iLastMetaAdvice.iCrossingInfoManoeuvreDesc;

			boolean giveCombinedInstruction = true;
			// Beyond d1 the advice is reported as straight ahead and never combined. The real
			// manoeuvre is restored further down.
			if (iLastMetaAdvice.iCrossingInfoDistanceToAdvice > iDist1)
			{
				iLastMetaAdvice.iCrossingInfoManoeuvreDesc = CAdvisor.EManoeuvreDescStraightAhead;
				giveCombinedInstruction = false;
			}			

			// When the leg is shorter than d2a but longer than d3, the middle advice moves to the
			// leg length. For example, with d2a 500, d3 100 and a leg of 300, iDist2b becomes 300.
			if ((iLastMetaAdvice.iAnalyzerInfo.iDistanceFromLastAction < iDist2a) &&
					(iLastMetaAdvice.iAnalyzerInfo.iDistanceFromLastAction > iDist3))
			{
				iDist2b = iLastMetaAdvice.iAnalyzerInfo.iDistanceFromLastAction;
				if (iDist2b < 0)
					iDist2b = 0;
			}			

			SysLogFile.getInstance().saveLogs("iLastMetaAdvice.iCrossingInfoDistanceToAdvice "+iLastMetaAdvice.iCrossingInfoDistanceToAdvice);
			// The nearest stage is tested first. A stage's module (3, 2, 1 or 0) is emitted only
			// on the first call inside its range, and later calls there keep -1. Module 0 at d3
			// marks the destination and ends all advice.
			if (iLastMetaAdvice.iCrossingInfoDistanceToAdvice <= iDist3)
			{
				if (iLastMetaAdvice.iAnalyzerInfo.iModule == 0)
				{
					iLastMetaAdvice.iCrossingInfoManoeuvreDesc = CAdvisor.EManoeuvreDescDestinationReached;
					iDestinationAdvice = true;
				}			
				if (!iAdvice3)
				{
					SysLogFile.getInstance().saveLogs("NOT ADVICE 3");
					iModuleAdvice = 3;
				}				
				iAdvice3 = true;
				advisedDistanceToAction = 0;
			}

			else if ((iDist2b != 0) && (iLastMetaAdvice.iCrossingInfoDistanceToAdvice <= iDist2b))
			{
				iModuleAdvice = ((!iAdvice2b)?2:iModuleAdvice);
				advisedDistanceToAction = iDist2b;
				iAdvice2b = true;
			}

			else if ((iLastMetaAdvice.iCrossingInfoDistanceToAdvice <= iDist2a) &&
					(iLastMetaAdvice.iAnalyzerInfo.iDistanceFromLastAction >= iDist2a))
			{
				iModuleAdvice = ((!iAdvice2a)?1:iModuleAdvice);
				advisedDistanceToAction = iDist2a;
				iAdvice2a = true;
			}

			else if ((iLastMetaAdvice.iCrossingInfoDistanceToAdvice <= iDist1) &&
					(iLastMetaAdvice.iAnalyzerInfo.iDistanceFromLastAction >= iDist1))
			{
				iModuleAdvice = ((!iAdvice1)?0:iModuleAdvice);
				advisedDistanceToAction = iDist1;
				iAdvice1 = true;
			}			

			int combinedTypeOfAdvice = -1;
			int combinedActionAdvice = 0;
			CInstruction combinedInstruction = null;
			// Combining requires a stage to fire on this call, the vehicle to be within d1 and a
			// following action to be known.
			if ((iModuleAdvice != -1 ) 
					&& giveCombinedInstruction 
					&& (iLastNextMetaAdvice != null))
			{
				//The action is to be adviced what kind of action (Short Or Normal
				combinedTypeOfAdvice = GetTypeOfCombined(iLastMetaAdvice,iLastNextMetaAdvice);
				SysLogFile.getInstance().saveLogs("Get type of combined -1");

				if (combinedTypeOfAdvice != -1)
				{
					// The following action's distance2 is set to iDist2b, which is 0 when no
					// shortened middle distance applies.
					iLastNextMetaAdvice.iDistance2 = iDist2b;

					combinedInstruction  = new CInstruction(iLastNextMetaAdvice, 2, false,iAdvisorContext.iDistanceUnit, Advisor.KConfiguration.iMapSOA, "");

					if (combinedInstruction.CanBeSecondPartOfCombined())
					{//the CCombined advice can be prepared
						iLastMetaAdvice.iCrossingInfoCombinedAction = true;
						combinedActionAdvice = 1;
					}
				}				
			}			

			boolean lastWasShortCombi = false;
			// Set for the middle-stage modules when the action item is not the last item, the
			// analyzer flags the destination, the destination is not a POI and the module is not
			// 0.
			if ((iModuleAdvice == 1 || iModuleAdvice == 2) 
					&& (nextActionSegment != null)
					&& (iLastMetaAdvice.iAnalyzerInfo.iTSDest)
					&& !iDestPOI && (iLastMetaAdvice.iAnalyzerInfo.iModule != 0)
					)//TSDest
			{
				lastWasShortCombi = true;
			}		

			CInstruction instr = null;
			
			 if (iModuleAdvice == -1)
			 {//No Advice
			
	        	instr  = new CInstruction(iModuleAdvice);

			}
			else if (combinedActionAdvice != 0)
			{//Combined advice can be prepared

				iLastMetaAdvice.iDistance2 = advisedDistanceToAction;

				SysLogFile.getInstance().saveLogs("CCOMBINED INSTRUCTION "+combinedInstruction.Text());
				instr  = new CCombinedInstruction(iLastMetaAdvice, combinedInstruction,(combinedTypeOfAdvice == ECAShort),
						iModuleAdvice,lastWasShortCombi,
						iAdvisorContext.iDistanceUnit, Advisor.KConfiguration.iMapSOA);

			}
			else
			{
				SysLogFile.getInstance().saveLogs("CCOMBINED INSTRUCTION ELSE");
				// A plain instruction has no module 2, so the shortened middle stage is emitted as
				// module 1.
				if (iModuleAdvice == 2){
					iModuleAdvice = 1;
				}			

				iLastMetaAdvice.iDistance2 = advisedDistanceToAction;

				instr  = new CInstruction(iLastMetaAdvice, iModuleAdvice, lastWasShortCombi,iAdvisorContext.iDistanceUnit, Advisor.KConfiguration.iMapSOA, "");
												

			}			

			if ((iModuleAdvice == 2)
					&& instr.iLast)
			{
				iLastMetaAdvice.iCrossingInfoManoeuvreDesc = CAdvisor.EManoeuvreDescDestinationReached;
			}				

			// distance3 is d2 minus d3. d2 was just set to the advised distance, except when no
			// stage fired, in which case the previous value is kept.
			int distance3 = iLastMetaAdvice.iDistance2 - iLastMetaAdvice.iDistance3;
			// True for modules 1 to 3, and false for module 0 and for no advice.
			hasCombinedAdvice = ((iModuleAdvice == 1) 
					||(iModuleAdvice == 2)
					|| (iModuleAdvice == 3));
			
			
			// Signposts are looked up only when an advice is actually emitted.
			if (iModuleAdvice != -1)
        	{
        		CreateSignpostInfo(iLastMetaAdvice, currentRouteItemIndex,iStateLastActionRouteItemIndex[0]);
        	}

			advice.setAdviceParameters(iLastMetaAdvice, instr,distance3, hasCombinedAdvice,iLastMetaAdvice.iSignpostType,iLastMetaAdvice.iSignpostCountry, iLastMetaAdvice.iSignpostDescription,iLastMetaAdvice.iSignpostExitNumber,false);

			if (instr.iLast)
			{
				advice.iLast = true;
			}

			// Restores the manoeuvre changed above, so the meta advice cached on the route item
			// keeps its real value.
			iLastMetaAdvice.iCrossingInfoManoeuvreDesc = manDescription;
			
			SysLogFile.getInstance().saveLogs("iLastMetaAdvice.iSchematicView "+iLastMetaAdvice.iSchematicView.iCrossingType);
			advice.AddSchematicViewL(iLastMetaAdvice.iSchematicView);
			
			// A combined advice also shows the following action's schematic.
			if ((iLastNextMetaAdvice != null) && iLastMetaAdvice.iCrossingInfoCombinedAction)
			{
				advice.AddSchematicViewL(iLastNextMetaAdvice.iSchematicView);
			}

			SysLogFile.getInstance().saveLogs("ADIVCE IS "+advice);
			
			advice1 = advice;
		}		

		return advice1;
	}

	/**
	 * Returns the meta advice for the action item at aRouteItemIndex. It relies on the analyzer
	 * state from the crossing just processed by FindNextActionPointL, so it must follow that call
	 * for the same item. The result is cached on the route item and reused with a fresh leg
	 * length.
	 */
	CMetaAdvice GenerateMetaAdviceL(int aRouteItemIndex, String aSoaTemplateName,int aCurrentRouteItem)
	{
		if (routeItemIterator == null)
		{
			return null;
		}		

		
			RouteItem actionSegment = routeItemIterator.getRouteItemAtPos(aRouteItemIndex);
			if (actionSegment == null)
			{
				return null;
			}

			RouteItem nextSegment = routeItemIterator.getRouteItemAtPos(aRouteItemIndex + 1);

			int distanceFromLastAction;
			if (nextSegment != null)
			{
				// Leg length is the start of the leg minus the next item's distance to
				// destination. For example, 5000 - 3800 gives 1200.
				distanceFromLastAction = iLastDistanceToDestination - nextSegment.getDistance2Destination();
			}			
			else
			{
				distanceFromLastAction = iLastDistanceToDestination;
			}		

			// A negative leg length, for example when the action lies before the recorded leg
			// start, is replaced by the distance from route item 0 to the action item.
			if (distanceFromLastAction < 0)
			{
				RouteItem seg = routeItemIterator.getRouteItemAtPos(0);
				if (seg == null)
				{
					return null;
				}
				distanceFromLastAction = seg.getDistance2Destination() - actionSegment.getDistance2Destination();
			}
			
			CMetaAdvice newMetaAdvice;
			if (actionSegment.getCachedMetaAdvice() != null)
			{
				newMetaAdvice = actionSegment.getCachedMetaAdvice();
				newMetaAdvice.Reset(distanceFromLastAction);
				return newMetaAdvice;
			}

			TAnalyzerInfo ai = new TAnalyzerInfo(iAnalyzer.GetRouteDirection());	
			ai.iModule = iAnalyzer.GetModule();
			SysLogFile.getInstance().saveLogs("IMODULE + iAnalyzer  "+iAnalyzer+"  "+ai.iModule);
			ai.iStreetType = iAnalyzer.GetStreetType(aRouteItemIndex);
			ai.iSODRoadType = iAnalyzer.GetSODRoadType(aRouteItemIndex);
			// The route number is taken from the item after the action, and the previous one from
			// the item before it; item 0 has none.
			ai.iRouteNumber = iAnalyzer.GetRouteName(aRouteItemIndex + 1, true);

			if (aRouteItemIndex != 0 )
			{
				ai.iPrevRouteNumber = iAnalyzer.GetRouteName(aRouteItemIndex-1, false);
			}				
			else
			{
				ai.iPrevRouteNumber = "";
			}				

			ai.iExitNumber = iAnalyzer.GetRoundaboutExitNumber(aCurrentRouteItem, aRouteItemIndex);
			ai.iDistanceFromLastAction = distanceFromLastAction; //DistanceFromLastAction
			ai.iTSDest = iAnalyzer.iTSDest;

			//CCrossing control, DrivingSide configuration

			ai.iDrivingSide = GetDrivingSideL(actionSegment);

			//Street Names control

			String streetNameCurrent = iAnalyzer.GetStreetNameLC(aRouteItemIndex);
			SysLogFile.getInstance().saveLogs("FROM STREET "+streetNameCurrent);
			// At the end of the route the next street name falls back to the current one.
			String streetNameNext = (routeItemIterator.getRouteItemAtPos(aRouteItemIndex + 1) != null ? iAnalyzer.GetStreetNameLC(aRouteItemIndex + 1) : streetNameCurrent);
			SysLogFile.getInstance().saveLogs("aSoaTemplate is "+aSoaTemplateName);

			int manDescription = GetManoeuvreDescription(ai, aSoaTemplateName);
			SysLogFile.getInstance().saveLogs("Manouvre CADvisor "+manDescription);

			// The '+' suffix is removed only after GetManoeuvreDescription has read it.
			int pos = aSoaTemplateName.indexOf(KPlus);
			if (pos != -1)
				aSoaTemplateName = aSoaTemplateName.substring(0, pos);

			CSchematicViewImpl schematicView = new CSchematicViewImpl(routeItemIterator,
								aRouteItemIndex,manDescription,
								(ai.iModule == 13), CAnalyzer.iAngleLimits,
								ai.iExitNumber);

			SysLogFile.getInstance().saveLogs("TO street in CADvisor "+streetNameNext+schematicView.iCrossingType);
			newMetaAdvice = new CMetaAdvice(streetNameCurrent,
										   streetNameNext,
										   0,//distance advice
										   0,//time advice
										   0,//distance dest
										   0,//time dest
										   manDescription,
										   false,//no combined advice
										   ai,	//analyzes info
										   aSoaTemplateName,
										   schematicView);
			iMetaAdvices++;		
			// Cached on the item so that later calls take the Reset path above instead of
			// analysing again.
			actionSegment.setCachedMetaAdvice(newMetaAdvice);

		return newMetaAdvice;
	}

	/**
	 * Builds a key such as "SOD.M.R.d1" for module name M and road type R, and reads it from the
	 * SOD map. A missing key gives 0.
	 */
	int GetAdviceDistanceL(String aModuleName, String aSODRoadType, String aPostFix) 
	{
		int retVal = 0;
		StringBuffer key = new StringBuffer(32);

		key.append(KSOD);
		key.append('.');
		key.append(aModuleName);
		key.append('.');
		key.append(aSODRoadType);
		key.append(aPostFix);

		SysLogFile.getInstance().saveLogs("KSOD "+key.toString());
		Integer distance = Advisor.KConfiguration.iMapSOD.get(key.toString());

		if (distance != null){
			SysLogFile.getInstance().saveLogs("value not null");
			retVal = distance;
		}
			

		return retVal;
	}
	
	/**
	 * Returns the short or normal connecting text from the SOA map, or an empty string when the
	 * key is missing.
	 */
	final String GetCAConnectingString(boolean aShort)
	{
		String s = ((aShort)?Advisor.KConfiguration.iMapSOA.get(KShortCA):Advisor.KConfiguration.iMapSOA.get(KNormalCA));

		return ((s == null) ? "" : s);
	}
	
	/**
	 * Reads the key at aIndex in iDBAStrings; for example index 0 reads "A2A.ShortDBA". A missing
	 * value gives 0, which GetTypeOfCombined treats as no combining.
	 */
	final int GetCADist(HashMap aInitMap,int aIndex)
	{
		Integer distance = (Integer)aInitMap.get(iDBAStrings[aIndex]);
		return(distance != null)?(int)distance : 0;
	}
	
	/**
	 * Idle-time advice uses decision-table module 14. iRNChanges is 2 when the route number
	 * changes or is empty, and 3 otherwise.
	 */
	CAdviceImpl GetIdleTimeAdviceL(CMetaAdvice aMetaAdvice,boolean aRoutenumberChanges)
	{
		TDecisionTableInfo dti = new TDecisionTableInfo();
		dti.iModule = 14;

		if (aRoutenumberChanges ||  aMetaAdvice.iAnalyzerInfo.iRouteNumber.length()==0)
		{
			dti.iRNChanges = 2;
		}
		else
		{
			dti.iRNChanges = 3; 
		}

		CSOATemplate t = CSOATemplate.create(Advisor.KRules, dti);
		String soaText = t.Value();

		if (soaText.length() == 0)
		{
			return null;
		}
		else
		{//Create a new meta advice and Instruction
			CMetaAdvice ma;
			int crossingInfoDistaceToAdvice = aMetaAdvice.iCrossingInfoDistanceToAdvice;
			// When the driver is within 600 of the leg start, the full leg length is reported
			// instead. For example, with a 5000 leg and 4700 left, 4700 > 4400, so 5000 is
			// reported.
			if (aMetaAdvice.iCrossingInfoDistanceToAdvice	>	(aMetaAdvice.iAnalyzerInfo.iDistanceFromLastAction - 600))
			{
				crossingInfoDistaceToAdvice = aMetaAdvice.iAnalyzerInfo.iDistanceFromLastAction;
			}			

			ma = new CMetaAdvice(
					aMetaAdvice.iCrossingInfoCurrentStreetName,
					aMetaAdvice.iCrossingInfoNextStreetName,
					crossingInfoDistaceToAdvice,
					aMetaAdvice.iCrossingInfoTimeToAdvice,
					aMetaAdvice.iCrossingInfoDistanceToDest,
					aMetaAdvice.iCrossingInfoTimeToDest,
					aMetaAdvice.iCrossingInfoManoeuvreDesc,
					aMetaAdvice.iCrossingInfoCombinedAction,
					aMetaAdvice.iAnalyzerInfo,
					soaText,
					null);

			CInstruction instr  = new CInstruction(ma, 5, false, iAdvisorContext.iDistanceUnit, Advisor.KConfiguration.iMapSOA, "");
			if (instr.Text().length() != 0)
			{
				SysLogFile.getInstance().saveLogs("ADD SCH instruction text is 0");

				// The shared advice is filled only when the instruction has text, but it is
				// returned in either case, so the caller always sees a non-null result.
				advice.setAdviceParameters(aMetaAdvice, instr, 0, false, 0, 0, null, null, false);

				advice.AddSchematicViewL(STRAIGHTAHEADSCHEMATIC);
			}
			return advice;
		}
	}

	/**
	 * Maps street type 14 to road A, 15 to road B and any other type to road S.
	 */
	final int IdleTimeDist(int aStreetType)
	{
		int dist = 0;

		switch (aStreetType)
		{
		case 	14 :
			dist = iIdleTimeDist[0];
			break;
		case 	15 :
			dist = iIdleTimeDist[1];
			break;
		default:
			dist = iIdleTimeDist[2];
		}
		return dist;
	}
	
	/**
	 * Switches to a new route or clears it when aRoute is null. Setting the last action geo atom
	 * to -1 makes the next GenerateAdviceL treat the first action point as new, and clearing the
	 * shared template cache drops decisions from the old route.
	 */
	public void SetRoute(Route aRoute)
	{
		SysLogFile.getInstance().saveLogs("SET ROUTE "+aRoute);
		iRouteResult = aRoute; 

		iCurrentGeoatom = -1;
	  	iDestinationGeoatom = -1;
		iStateLastActionGeoAtomId[0] = -1;
		iStateLastActionRouteItemIndex[0] = -1;
		iCachedActionPoints.clear();
		iDestinationAdvice = false;

		if (iRouteResult != null)
		{
			routeItemIterator.refreshIterator();

			iDestinationGeoatom = RouteArrayManager.getRouteArrayInstance().getDestinationGeoAtomId();

			iLastDistanceToDestination = -1;
		}

		iAnalyzer.SetRoute(routeItemIterator,iDestinationGeoatom);
	}
	
	/**
	 * Reports whether another action point follows aRouteItemIndex, using the same tests as
	 * FindNextActionPointL. It re-analyses every item, including those with empty cached
	 * templates, and caches any new template but records no position.
	 */
	boolean findAfterNextAction(int aRouteItemIndex)
	{
		SysLogFile.getInstance().saveLogs("FIND AFTER NEXT ACTION POINT ");
		if (routeItemIterator != null)
		{
			int i = aRouteItemIndex;
			do {
				RouteItem seg = routeItemIterator.getRouteItemAtPos(i + 1);

				if (seg == null)
					return false;
				
				i++;
				iAnalyzer.ProcessCrossing(i);

				if (iAnalyzer.GetModule() != 3)
				{
					if (iAnalyzer.GetModule() == -1)
					{				
						return false;
					}
					CSOATemplate soa = (CSOATemplate)iCachedActionPoints.get(seg);

					if (soa == null)
					{
						soa = CSOATemplate.create(Advisor.KRules, iAnalyzer.DecisionTableInfo());
						iCachedActionPoints.put(seg, soa);

						iSoaObjects++;
					}

					if ((soa.Value().length() != 0) || iAnalyzer.iTSDest)
					{
						SysLogFile.getInstance().saveLogs("soa.Value()"+soa.Value()+" "+seg.getGeoAtomID());
						return true;
					}
				}
			} while (true);
		}

		return false;
	}
	
	/**
	 * With no current action point (index -1) the search starts at route item 0.
	 */
	public boolean generateNextAdvice(){
				
		if(iStateLastActionRouteItemIndex!=null && findAfterNextAction(iStateLastActionRouteItemIndex[0])){
			 
			 return true;
			}
		 return false;
	}
	
	private static double KMetresToMilesConversionFactor = 0.000621400;
	
	/**
	 * Picks the combining limit for a pair of street types. For example, aType1 15 and aType2 22
	 * with aShort true select EDBAShortB2S, which is iCADist[5] read from "B2S.ShortDBA".
	 */
	int CADist(int aType1,int aType2,boolean aShort)
	{
		int dist = 0;

		switch(aType1)
		{
		case 14 :
			switch (aType2)
			{
			case 14 :
				dist = ((aShort)?iCADist[EDBAShortA2A]:iCADist[EDBANormalA2A]);
				break;
			case 15 :
				dist = ((aShort)?iCADist[EDBAShortA2B]:iCADist[EDBANormalA2B]);
				break;
			default:
				dist = ((aShort)?iCADist[EDBAShortA2S]:iCADist[EDBANormalA2S]);
				break;
			}
			break;
		case 15 :
			switch (aType2)
			{
			case 14 :
				dist = ((aShort)?iCADist[EDBAShortB2A]:iCADist[EDBANormalB2A]);
				break;
			case 15 :
				dist = ((aShort)?iCADist[EDBAShortB2B]:iCADist[EDBANormalB2B]);
				break;
			default:
				dist = ((aShort)?iCADist[EDBAShortB2S]:iCADist[EDBANormalB2S]);
				break;
			}
			break;
		default:
			switch (aType2)
			{
			case 14 :
				dist = ((aShort)?iCADist[EDBAShortS2A]:iCADist[EDBANormalS2A]);
				break;
			case 15 :
				dist = ((aShort)?iCADist[EDBAShortS2B]:iCADist[EDBANormalS2B]);
				break;
			default:
				dist = ((aShort)?iCADist[EDBAShortS2S]:iCADist[EDBANormalS2S]);
				break;
			}
		}

		return dist;
	}
	
	/**
	 * Suffixes after '+' in template names that GetManoeuvreDescription recognises.
	 */
	private static String KHighwayBifurcationLeft;
	private static String KHighwayBifurcationRight;
	private static String KLeftNotStraightAhead;
	private static String KRightNotStraightAhead;
	private static String KStraightAheadNotLeft;
	private static String KStraightAheadNotRight;
	private static String KLeft;
	private static String KRight;
	private static String KBifurcationLeft;
	private static String KBifurcationRight;
	private static String KApproachingDest;
	private static String KNormalCA;
	private static String KShortCA;
	/**
	 * Parts of the configuration keys for stage distances, combining limits, idle time and driving
	 * side.
	 */
	private static String KSOD;
	private static String KD1;
	private static String KD2;
	private static String KD3;
	private static String KDBAShortA2A;
	private static String KDBAShortA2B;
	private static String KDBAShortA2S;
	private static String KDBAShortB2A;
	private static String KDBAShortB2B;
	private static String KDBAShortB2S;
	private static String KDBAShortS2A;
	private static String KDBAShortS2B;
	private static String KDBAShortS2S;
	private static String KDBANormalA2A;
	private static String KDBANormalA2B;
	private static String KDBANormalA2S;
	private static String KDBANormalB2A;
	private static String KDBANormalB2B;
	private static String KDBANormalB2S;
	private static String KDBANormalS2A;
	private static String KDBANormalS2B;
	private static String KDBANormalS2S;
	private static String KLitRoadA;
	private static String KLitRoadB;
	private static String KLitRoadS;
	private static String KDrivingSide;
	private static String KLeftSide;
	/**
	 * Combining-limit keys, indexed by the EDBA constants.
	 */
	private static String[] iDBAStrings;
	
	
	
	private static String KIdleTime;
	
	static
	{
		// Crossing type 10 of the shared straight-ahead schematic used by the idle-time and
		// undefined advices.
		STRAIGHTAHEADSCHEMATIC.iCrossingType = 10;
		
		KHighwayBifurcationLeft = "highway_bifurcation_left";
		KHighwayBifurcationRight = "highway_bifurcation_right";
		KLeftNotStraightAhead = "left_not_straight_ahead";
		KRightNotStraightAhead = "right_not_straight_ahead";
		KStraightAheadNotLeft = "straight_ahead_not_left";
		KStraightAheadNotRight = "straight_ahead_not_right";
		KLeft = "Left";
		KRight = "Right";
		KBifurcationLeft = "slight_left_not_slight_right";
		KBifurcationRight = "slight_right_not_slight_left";
		KApproachingDest = "approaching_destination";
		KNormalCA = "NormalCA";
		KShortCA = "ShortCA";
		KSOD = "SOD";
		KD1 = ".d1";
		KD2 = ".d2";
		KD3 = ".d3";
		KDBAShortA2A = ("A2A.ShortDBA");
		KDBAShortA2B = ("A2B.ShortDBA");
		KDBAShortA2S = ("A2S.ShortDBA");
		KDBAShortB2A = ("B2A.ShortDBA");
		KDBAShortB2B = ("B2B.ShortDBA");
		KDBAShortB2S = ("B2S.ShortDBA");
		KDBAShortS2A = ("S2A.ShortDBA");
		KDBAShortS2B = ("S2B.ShortDBA");
		KDBAShortS2S = ("S2S.ShortDBA");
		KDBANormalA2A = ("A2A.NormalDBA");
		KDBANormalA2B = ("A2B.NormalDBA");
		KDBANormalA2S = ("A2S.NormalDBA");
		KDBANormalB2A = ("B2A.NormalDBA");
		KDBANormalB2B = ("B2B.NormalDBA");
		KDBANormalB2S = ("B2S.NormalDBA");
		KDBANormalS2A = ("S2A.NormalDBA");
		KDBANormalS2B = ("S2B.NormalDBA");
		KDBANormalS2S = ("S2S.NormalDBA");
		KLitRoadA = "A";
		KLitRoadB = "B";
		KLitRoadS = "S";
		KDrivingSide = ".Drivingside";
		KLeftSide = "Left";
		
		// The order must match EDBAShortA2A to EDBANormalS2S (0 to 17), because GetCADist indexes
		// this array with those constants.
		iDBAStrings = new String[18];
		iDBAStrings[0] = KDBAShortA2A;
		iDBAStrings[1] = KDBAShortA2B;
		iDBAStrings[2] = KDBAShortA2S;
		iDBAStrings[3] = KDBAShortB2A;
		iDBAStrings[4] = KDBAShortB2B;
		iDBAStrings[5] = KDBAShortB2S;
		iDBAStrings[6] = KDBAShortS2A;
		iDBAStrings[7] = KDBAShortS2B;
		iDBAStrings[8] = KDBAShortS2S;
		iDBAStrings[9] = KDBANormalA2A;
		iDBAStrings[10] = KDBANormalA2B;
		iDBAStrings[11] = KDBANormalA2S;
		iDBAStrings[12] = KDBANormalB2A;
		iDBAStrings[13] = KDBANormalB2B;
		iDBAStrings[14] = KDBANormalB2S;
		iDBAStrings[15] = KDBANormalS2A;
		iDBAStrings[16] = KDBANormalS2B;
		iDBAStrings[17] = KDBANormalS2S;
		
		KIdleTime = "IdleTime";
		   }

}
