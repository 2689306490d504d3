package com.zentatec.main.core.advisor;

import com.zentatec.main.core.routearray.Crossroad;
import com.zentatec.main.core.routearray.GeoAtom;
import com.zentatec.main.core.routearray.GeoAtomType;
import com.zentatec.main.core.routearray.RouteItem;
import com.zentatec.main.core.routearray.RouteItemIterator;

/**
 * The crossing analyser. For route item i it decides which decision-table module applies to the
 * crossing between item i and item i+1 (whose crossroads are stored on item i+1) and fills iDTInfo
 * with that module's variables. The checks run in this order: end of route (Destination), U-turn,
 * roundabout, leaving or following a highway, plain junction without other streets (ignore),
 * bifurcation, priority manoeuvre, look-like-bifurcation, T-street, then the geometric settings.
 */
public class CAnalyzer {

	static TAngleLimits iAngleLimits = new TAngleLimits();

	TDecisionTableInfo iDTInfo = new TDecisionTableInfo();

	/**
	 * The target street (the street after the crossing) is part of the destination.
	 */
	boolean iTSDest;

	private RouteItemIterator iIterator;

	private int iDestGeoAtomId;

	private boolean iDestPOI;

	private int iRouteDirection = TRouteDirection.EDirStraightAhead;

	private static final int KForkBits = GeoAtomType.BIF_OUTGOINGONBEG | GeoAtomType.BIF_OUTGOINGONEND
			| GeoAtomType.BIF_MULTIOUTGOINGONBEG | GeoAtomType.BIF_MULTIOUTGOINGONEND;

	private static final int KMultiForkBits = GeoAtomType.BIF_MULTIOUTGOINGONBEG | GeoAtomType.BIF_MULTIOUTGOINGONEND;

	private static final int KMaxExitNumber = 8;

	public CAnalyzer(RouteItemIterator aIterator, int aDestGeoAtomId, boolean aDestPOI) {
		iDestPOI = aDestPOI;
		SetRoute(aIterator, aDestGeoAtomId);
	}

	public void SetRoute(RouteItemIterator aIterator, int aDestGeoAtomId) {
		iIterator = aIterator;
		iDestGeoAtomId = aDestGeoAtomId;
		iTSDest = false;
		iRouteDirection = TRouteDirection.EDirStraightAhead;
		iDTInfo.iModule = TDecisionTableInfo.EModuleInvalid;
	}

	public void ProcessCrossing(int aRouteItemIndex) {
		TDecisionTableInfo dti = iDTInfo;
		iTSDest = false;
		iRouteDirection = TRouteDirection.EDirStraightAhead;
		RouteItem cur = iIterator != null ? iIterator.getRouteItemAtPos(aRouteItemIndex) : null;
		if (cur == null) {
			dti.iModule = TDecisionTableInfo.EModuleInvalid;
			return;
		}
		RouteItem next = iIterator.getRouteItemAtPos(aRouteItemIndex + 1);
		if (next == null) {
			// the route ends here; without the destination the rest of the route is not loaded yet
			if (cur.getGeoAtomID() == iDestGeoAtomId) {
				dti.iModule = TDecisionTableInfo.EModuleDestination;
				dti.iDestinationType = TDecisionTableInfo.EValueLastItemOfRouteResult;
			} else {
				dti.iModule = TDecisionTableInfo.EModuleInvalid;
			}
			return;
		}
		int curAttr = cur.getAttributes();
		int nextAttr = next.getAttributes();
		iTSDest = (next.getGeoAtomID() == iDestGeoAtomId || GeoAtomType.isPartOfDestination(nextAttr))
				&& !GeoAtomType.isPartOfDestination(curAttr) && cur.getGeoAtomID() != iDestGeoAtomId;

		CRouteAngle ra = CRouteAngle.create(iIterator, aRouteItemIndex);
		int angle = ra.iValue;
		boolean uTurn = ra.iUTurn || ra.iDirection == TRouteDirection.EDirUTurn;
		boolean gs1 = ra.iGS1, gs2 = ra.iGS2, ignore = ra.iIgnore, lookLikeBif = ra.iLookLikeBifurcation;
		boolean tStreet = ra.iTStreetLeft || ra.iTStreetRight;
		if (ra.iDirection != -1) {
			iRouteDirection = ra.iDirection;
		}
		ra.release();

		// angles of the other streets leaving the junction
		Crossroad[] cc = next.getAllowedStreets();
		int n = cc != null ? cc.length : 0;
		int[] crossAngles = new int[n];
		boolean crossLookLikeBif = false, crossStraight = false, crossInGS2 = false, crossCloser = false;
		int bestOtherType = Integer.MAX_VALUE;
		boolean otherSlipRoad = false;
		for (int k = 0; k < n; k++) {
			CCrossroadAngle ca = CCrossroadAngle.create(cur, next.getStartingPointLongitude(), next.getStartingPointLatitude(), cc[k]);
			crossAngles[k] = ca.iValue;
			crossLookLikeBif |= ca.iLookLikeBifurcation;
			crossStraight |= ca.iDirection == TRouteDirection.EDirStraightAhead;
			crossInGS2 |= ca.iGS2;
			crossCloser |= Math.abs(ca.iValue) < Math.abs(angle);
			ca.release();
			bestOtherType = Math.min(bestOtherType, StreetImportance(cc[k].getType()));
			otherSlipRoad |= GeoAtomType.isSlipRoad(cc[k].getAttributes());
		}
		int relativeDirection = RelativeDirection(angle, crossAngles);
		int tsImportance = StreetImportance(next.getGeoAtom().getType());
		int comparativeSI = n == 0 || tsImportance < bestOtherType ? TDecisionTableInfo.EValueHigher
				: tsImportance > bestOtherType ? TDecisionTableInfo.EValueLower : TDecisionTableInfo.EValueEqual;
		int curType = cur.getGeoAtom().getType();
		int nextType = next.getGeoAtom().getType();
		boolean curHighway = curType == GeoAtomType.TYPE_HIGHWAY, nextHighway = nextType == GeoAtomType.TYPE_HIGHWAY;
		boolean curLink = IsLink(curType), nextLink = IsLink(nextType);
		int forkBits = (GeoAtomType.getBifurcationType(curAttr) | GeoAtomType.getBifurcationType(nextAttr)) & KForkBits;

		if (uTurn) {
			dti.iModule = TDecisionTableInfo.EModuleUTurn;
			dti.iDeadEnd = n == 0 ? TDecisionTableInfo.EValueYes : TDecisionTableInfo.EValueNo;
			dti.iDrivingSide = cur.getGeoAtom().isDrivingSideRight() ? TDecisionTableInfo.EValueRight : TDecisionTableInfo.EValueLeft;
			iRouteDirection = TRouteDirection.EDirUTurn;
		} else if (GeoAtomType.isRoundabout(curAttr) || GeoAtomType.isRoundabout(nextAttr)) {
			if (GeoAtomType.isRoundabout(curAttr) && GeoAtomType.isRoundabout(nextAttr)) {
				dti.iModule = TDecisionTableInfo.EModuleIgnoreJunction;
			} else {
				dti.iModule = TDecisionTableInfo.EModuleRoundabouts;
				dti.iTSIsPartOfRoundabout = GeoAtomType.isRoundabout(nextAttr) ? TDecisionTableInfo.EValueYes : TDecisionTableInfo.EValueNo;
				if (GeoAtomType.isRoundabout(nextAttr)) {
					RoundaboutDirection(aRouteItemIndex, cur);
				}
			}
		} else if (curHighway && !nextHighway) {
			dti.iModule = TDecisionTableInfo.EModuleLeavingHighway;
			dti.iRelativeDirection = relativeDirection;
		} else if ((curHighway || curLink) && (nextHighway || nextLink)) {
			if (n == 0) {
				dti.iModule = TDecisionTableInfo.EModuleIgnoreJunction;
			} else if (forkBits != 0) {
				dti.iModule = TDecisionTableInfo.EModuleHighwayCrossings1;
				dti.iBifurcation = TDecisionTableInfo.EValueYes;
				dti.iTSType = nextHighway ? TDecisionTableInfo.EValueHighway : TDecisionTableInfo.EValueConnectingHighway;
				dti.iRelativeDirection = relativeDirection;
			} else {
				dti.iModule = TDecisionTableInfo.EModuleHighwayCrossings2;
				dti.iRelativeDirection = relativeDirection;
			}
		} else if (n == 0 || (ignore && !crossInGS2)) {
			// no other street, or the route is nearly straight and every other street turns off
			dti.iModule = TDecisionTableInfo.EModuleIgnoreJunction;
		} else if (forkBits != 0) {
			dti.iModule = TDecisionTableInfo.EModuleBifurcation;
			dti.iRelativeDirection = relativeDirection;
			dti.iForkType = (forkBits & KMultiForkBits) != 0 ? TDecisionTableInfo.EValueMultipleFork : TDecisionTableInfo.EValueSimpleFork;
		} else if ((GeoAtomType.getPriorityManeuevreType(curAttr) | GeoAtomType.getPriorityManeuevreType(nextAttr)) != 0) {
			dti.iModule = TDecisionTableInfo.EModulePriorityStreet;
			dti.iTSIsPriorityStreet = GeoAtomType.getPriorityManeuevreType(nextAttr) != 0 ? TDecisionTableInfo.EValueYes : TDecisionTableInfo.EValueNo;
			dti.iTSIsStraightAhead = iRouteDirection == TRouteDirection.EDirStraightAhead ? TDecisionTableInfo.EValueYes : TDecisionTableInfo.EValueNo;
			dti.iStreetType = StreetType(next);
		} else if (n == 1 && lookLikeBif && crossLookLikeBif) {
			dti.iModule = TDecisionTableInfo.EModuleLookLikeBifurcation;
			dti.iComparativeSIOfTS = comparativeSI;
			dti.iTSHasBiggerAngleToSAD = crossCloser ? TDecisionTableInfo.EValueYes : TDecisionTableInfo.EValueNo;
			dti.iTSIsSlipRoad = GeoAtomType.isSlipRoad(nextAttr) ? TDecisionTableInfo.EValueYes : TDecisionTableInfo.EValueNo;
			dti.iOSIsSlipRoad = otherSlipRoad ? TDecisionTableInfo.EValueYes : TDecisionTableInfo.EValueNo;
			dti.iRelativeDirection = relativeDirection;
		} else if (tStreet && !crossStraight) {
			dti.iModule = TDecisionTableInfo.EModuleTStreet;
			dti.iRelativeDirection = relativeDirection;
		} else if (iRouteDirection == TRouteDirection.EDirStraightAhead) {
			dti.iModule = TDecisionTableInfo.EModuleGeometricSetting3;
			dti.iTSIsStraightAhead = crossCloser ? TDecisionTableInfo.EValueNo : TDecisionTableInfo.EValueYes;
		} else if (gs2 && crossInGS2) {
			dti.iModule = TDecisionTableInfo.EModuleGeometricSetting2;
			dti.iAngleOfTSIsWithinGS2Range = TDecisionTableInfo.EValueYes;
			dti.iComparativeSIOfTS = comparativeSI;
		} else {
			dti.iModule = TDecisionTableInfo.EModuleGeometricSetting1;
			dti.iAngleOfTSIsWithinGS1Range = gs1 ? TDecisionTableInfo.EValueYes : TDecisionTableInfo.EValueNo;
			dti.iComparativeSIOfTS = comparativeSI;
		}
	}

	public int GetModule() {
		return iDTInfo.iModule;
	}

	public TDecisionTableInfo DecisionTableInfo() {
		return iDTInfo;
	}

	public int GetRouteDirection() {
		return iRouteDirection;
	}

	public int GetStreetType(int aIndex) {
		return StreetType(iIterator.getRouteItemAtPos(aIndex));
	}

	public String GetSODRoadType(int aIndex) {
		return iDTInfo.iValues[GetStreetType(aIndex)];
	}

	/**
	 * The city variant of the road type token, e.g. "S_City"; sod has no such rows, so the normal
	 * distances stay in force.
	 */
	public String getSODRoadTypeWithBool(boolean aInCity, RouteItem aNext) {
		String roadType = iDTInfo.iValues[StreetType(aNext)];
		return aInCity ? roadType + "_City" : roadType;
	}

	public String GetRouteName(int aIndex, boolean aNext) {
		RouteItem item = iIterator.getRouteItemAtPos(aIndex);
		String[] names = item != null && item.getGeoAtom() != null ? item.getGeoAtom().getRouteNames() : null;
		return names != null && names.length > 0 && names[0] != null ? names[0] : "";
	}

	/**
	 * Counts the exits from the roundabout entered after item aActionIndex up to and including the
	 * one the route takes: every junction inside the roundabout with an exit street, then the
	 * route's own exit. -1 when the route does not leave the roundabout within 8 exits.
	 */
	public int GetRoundaboutExitNumber(int aCurrentIndex, int aActionIndex) {
		int exits = 0;
		for (int j = aActionIndex + 1; exits < KMaxExitNumber; j++) {
			RouteItem item = iIterator.getRouteItemAtPos(j);
			RouteItem next = iIterator.getRouteItemAtPos(j + 1);
			if (item == null || next == null || !GeoAtomType.isRoundabout(item.getAttributes())) {
				return -1;
			}
			if (!GeoAtomType.isRoundabout(next.getAttributes())) {
				return exits + 1;
			}
			if (next.hasExit(item)) {
				exits++;
			}
		}
		return -1;
	}

	public String GetStreetNameLC(int aIndex) {
		RouteItem item = iIterator.getRouteItemAtPos(aIndex);
		String[] names = item != null && item.getGeoAtom() != null ? item.getGeoAtom().getNames() : null;
		for (int i = 0; names != null && i < names.length; i++) {
			if (names[i] != null && !names[i].contains("_X:") && !names[i].contains("_Y:")) {
				return names[i];
			}
		}
		return null;
	}

	public int GetCountry(RouteItem aRouteItem) {
		return aRouteItem.getGeoAtom().getCountry();
	}

	/**
	 * EValue code of the road type: 14 A (highway), 15 B, 16 S.
	 */
	private static int StreetType(RouteItem aItem) {
		GeoAtom geoAtom = aItem != null ? aItem.getGeoAtom() : null;
		int roadType = geoAtom != null ? geoAtom.getRoadType() : GeoAtomType.ROADTYPE_S;
		return roadType == GeoAtomType.ROADTYPE_A ? TDecisionTableInfo.EValueA
				: roadType == GeoAtomType.ROADTYPE_B ? TDecisionTableInfo.EValueB : TDecisionTableInfo.EValueS;
	}

	/**
	 * Lower is more important: the road type codes grow from highway (1010) to minor road (1080);
	 * pedestrian ways come last.
	 */
	private static int StreetImportance(int aType) {
		return (aType == GeoAtomType.TYPE_PEDESTRIANZONE || aType == GeoAtomType.TYPE_WALKWAY) ? Integer.MAX_VALUE - 1 : aType;
	}

	private static boolean IsLink(int aType) {
		return aType == GeoAtomType.TYPE_MOTORWAY_LINK || aType == GeoAtomType.TYPE_TRUNK_LINK || aType == GeoAtomType.TYPE_SECONDARY_LINK;
	}

	/**
	 * Left when the route leaves left of every other street, Right when right of all of them,
	 * otherwise StraightAhead; without other streets the route's own angle decides.
	 */
	private int RelativeDirection(int aAngle, int[] aCrossAngles) {
		boolean leftmost = true, rightmost = true;
		for (int k = 0; k < aCrossAngles.length; k++) {
			leftmost &= aAngle < aCrossAngles[k];
			rightmost &= aAngle > aCrossAngles[k];
		}
		if (aCrossAngles.length == 0) {
			leftmost = aAngle < iAngleLimits.iAngleStraightAheadMin;
			rightmost = aAngle > iAngleLimits.iAngleStraightAheadMax;
		}
		return leftmost ? TDecisionTableInfo.EValueLeft : rightmost ? TDecisionTableInfo.EValueRight : TDecisionTableInfo.EValueStraightAhead;
	}

	/**
	 * Direction from the road before the roundabout to the road the route leaves it by.
	 */
	private void RoundaboutDirection(int aEntryIndex, RouteItem aEntry) {
		for (int j = aEntryIndex + 1; ; j++) {
			RouteItem exit = iIterator.getRouteItemAtPos(j);
			if (exit == null || j > aEntryIndex + 4 * KMaxExitNumber) {
				return;
			}
			Crossroad[] cc = exit.getAllowedStreets();
			if (!GeoAtomType.isRoundabout(exit.getAttributes())) {
				if (cc != null && cc.length > 0) {
					CRoundaboutAngle ra = new CRoundaboutAngle(aEntry, cc[0], exit, iAngleLimits, false);
					iRouteDirection = ra.iDirection != -1 ? ra.iDirection : iRouteDirection;
				}
				return;
			}
		}
	}
}
