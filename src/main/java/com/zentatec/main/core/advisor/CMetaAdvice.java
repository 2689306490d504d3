/*
 * Holds the data for one advice: signpost values, three distances, crossing information about
 * street names, distances, times and the manoeuvre, plus the analyzer info, action text and
 * schematic view. The constructor fills the crossing-info fields and the three final references;
 * the signpost fields and iDistance1 to iDistance3 are not set by it and start as 0 or null. Reset
 * clears the per-crossing distances, times and combined flag, but keeps the street names and the
 * manoeuvre value.
 */
package com.zentatec.main.core.advisor;

public final class CMetaAdvice {

    int iSignpostCountry;

    int iSignpostType;

    int iDistance1;

    int iDistance2;

    int iDistance3;

    String iSignpostDescription;

    String iSignpostExitNumber;

    /**
     * Reset writes through this reference, so every holder of the same TAnalyzerInfo object sees
     * the change.
     */
    final TAnalyzerInfo iAnalyzerInfo;

    String iCrossingInfoCurrentStreetName;

    String iCrossingInfoNextStreetName;

    int iCrossingInfoDistanceToAdvice;

    int iCrossingInfoTimeToAdvice;

    int iCrossingInfoDistanceToDest;

    int iCrossingInfoTimeToDest;

    int iCrossingInfoManoeuvreDesc;

    boolean iCrossingInfoCombinedAction;

    final String iAction;

    final CSchematicViewImpl iSchematicView;

    CMetaAdvice(String iCrossingInfoCurrentStreetName, String iCrossingInfoNextStreetName, int iCrossingInfoDistanceToAdvice,
            int iCrossingInfoTimeToAdvice, int iCrossingInfoDistanceToDest, int iCrossingInfoTimeToDest,
            int iCrossingInfoManoeuvreDesc, boolean iCrossingInfoCombinedAction, TAnalyzerInfo iAnalyzerInfo,
            String iAction, CSchematicViewImpl iSchematicView) {

        this.iAnalyzerInfo = iAnalyzerInfo;
        this.iCrossingInfoCurrentStreetName = iCrossingInfoCurrentStreetName;
        this.iCrossingInfoNextStreetName = iCrossingInfoNextStreetName;
        this.iCrossingInfoDistanceToAdvice = iCrossingInfoDistanceToAdvice;
        this.iCrossingInfoTimeToAdvice = iCrossingInfoTimeToAdvice;
        this.iCrossingInfoDistanceToDest = iCrossingInfoDistanceToDest;
        this.iCrossingInfoTimeToDest = iCrossingInfoTimeToDest;
        this.iCrossingInfoManoeuvreDesc = iCrossingInfoManoeuvreDesc;
        this.iCrossingInfoCombinedAction = iCrossingInfoCombinedAction;
        this.iAction = iAction;
        this.iSchematicView = iSchematicView;
    }

    /**
     * dist is stored as the analyzer info's distance from the last action, while the crossing
     * values drop to zero.
     */
    public final void Reset(int dist) {

        iCrossingInfoDistanceToAdvice = 0;
        iCrossingInfoTimeToAdvice = 0;
        iCrossingInfoDistanceToDest = 0;
        iCrossingInfoTimeToDest = 0;
        iCrossingInfoCombinedAction = false;
        iAnalyzerInfo.iDistanceFromLastAction = dist;
    }

}
