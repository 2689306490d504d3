package com.zentatec.main.core.advisor;

import com.zentatec.main.core.routearray.RouteItem;
import com.zentatec.main.core.routearray.RouteItemIterator;

/**
 * SKELETON (signatures only, to be written): the crossing analyser.
 */
public class CAnalyzer {

    static TAngleLimits iAngleLimits = new TAngleLimits();

    TDecisionTableInfo iDTInfo = new TDecisionTableInfo();

    boolean iTSDest;

    public CAnalyzer(RouteItemIterator aIterator, int aDestGeoAtomId, boolean aDestPOI) {
    }

    public void SetRoute(RouteItemIterator aIterator, int aDestGeoAtomId) {
    }

    public void ProcessCrossing(int aRouteItemIndex) {
        iDTInfo.iModule = -1;
    }

    public int GetModule() {
        return iDTInfo.iModule;
    }

    public TDecisionTableInfo DecisionTableInfo() {
        return iDTInfo;
    }

    public int GetRouteDirection() {
        return 2;
    }

    public int GetStreetType(int aIndex) {
        return 15;
    }

    public String GetSODRoadType(int aIndex) {
        return "B";
    }

    public String getSODRoadTypeWithBool(boolean aInCity, RouteItem aNext) {
        return "B";
    }

    public String GetRouteName(int aIndex, boolean aNext) {
        return "";
    }

    public int GetRoundaboutExitNumber(int aCurrentIndex, int aActionIndex) {
        return -1;
    }

    public String GetStreetNameLC(int aIndex) {
        return null;
    }

    public int GetCountry(RouteItem aRouteItem) {
        return 0;
    }
}
