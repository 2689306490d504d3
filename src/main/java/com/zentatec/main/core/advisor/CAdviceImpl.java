/*
 * Holds one navigation advice as public fields: crossing details, signpost data, the instruction
 * text, its sound file names and a list of schematic views. setAdviceParameters and
 * setUndefinedDriverRequestAdviceParameters fill the fields from a CMetaAdvice and a CInstruction.
 * Before a new advice is filled, reset returns the scalar fields to defaults. AddSchematicViewL
 * adds views, and whether it marks them idle depends on the manoeuvre descriptor already stored.
 */
package com.zentatec.main.core.advisor;

import com.zentatec.main.core.simulation.SysLogFile;

import java.util.ArrayList;

public class CAdviceImpl {

    public String iCrossingInfoCurrentStreetName;

    public String iCrossingInfoNextStreetName;

    public int iCrossingInfoDistanceToAdvice;

    public int iCrossingInfoTimeToAdvice;

    public int iCrossingInfoDistanceToDest;

    public int iCrossingInfoTimeToDest;

    public int iCrossingInfoManoeuvreDesc;

    public boolean iCrossingInfoCombinedAction;

    public String[] iWaveFiles;

    /**
     * Raw list of CSchematicViewImpl objects. The setters clear it, except when
     * setAdviceParameters is asked to keep the old views; reset leaves it as it is.
     */
    public ArrayList iArraySchematicView;

    public int iSignpostType;

    public int iSignpostCountry;

    public String iSignpostDescription;

    public String iSignpostExitNumber;

    // Distance to last advice
    public int iDistanceToLastAdvice;

    // Last advice
    public boolean iLast;

    // Is A2-Advice
    public boolean iIsA2Advice;

    // Text of the instruction
    public String iNaturalAction;

    /**
     * Only setUndefinedDriverRequestAdviceParameters sets this, and nothing in this class sets it
     * back to false, including reset.
     */
    public boolean iUndefined = false;

    public CAdviceImpl() {
        // The list object is created once with capacity 2; later it is only cleared and refilled,
        // never replaced.
        iArraySchematicView = new ArrayList(2);
    }

    /**
     * Adds a new CSchematicViewImpl built from aSv, not aSv itself. It is marked idle when the
     * stored manoeuvre descriptor is 0, so iCrossingInfoManoeuvreDesc must be set before views are
     * added.
     */
    final void AddSchematicViewL(CSchematicViewImpl aSv) {
        CSchematicViewImpl sv = new CSchematicViewImpl(aSv);
        if (iCrossingInfoManoeuvreDesc == 0) {
            sv.SetIdleTime();
        }
        iArraySchematicView.add(sv);
    }

    /**
     * iCrossingInfoCombinedAction resets to true, not false. The schematic view list and
     * iUndefined are not touched.
     */
    public void reset() {
        iCrossingInfoCurrentStreetName = null;
        iCrossingInfoNextStreetName = null;
        iCrossingInfoDistanceToAdvice = 0;
        iCrossingInfoTimeToAdvice = 0;
        iCrossingInfoDistanceToDest = 0;
        iCrossingInfoTimeToDest = 0;
        iCrossingInfoManoeuvreDesc = 0;
        iCrossingInfoCombinedAction = true;
        iWaveFiles = null;
        iSignpostType = 0;
        iSignpostCountry = 0;
        iSignpostDescription = null;
        iSignpostExitNumber = null;
        iDistanceToLastAdvice = 0;
        iIsA2Advice = false;
        iLast = false;
        iNaturalAction = null;
    }

    public void setAdviceParameters(
            CMetaAdvice aMetaAdvice,
            CInstruction aInstruction, int aDistanceToLastAdvice, boolean aIsA2Advice,
            int aSignpostType, int aSignpostCountry, String aSignpostDescription, String aSignpostExitNumber, boolean aKeepOldSchematicView) {
        // With aKeepOldSchematicView true, views added for earlier advices stay in the list
        // alongside any added later.
        if (!aKeepOldSchematicView) {
            iArraySchematicView.clear();
        }

        iCrossingInfoCurrentStreetName = aMetaAdvice.iCrossingInfoCurrentStreetName;
        SysLogFile.getInstance().saveLogs("Next street  " + aMetaAdvice.iCrossingInfoNextStreetName);
        iCrossingInfoNextStreetName = aMetaAdvice.iCrossingInfoNextStreetName;
        iCrossingInfoDistanceToAdvice = aMetaAdvice.iCrossingInfoDistanceToAdvice;
        iCrossingInfoTimeToAdvice = aMetaAdvice.iCrossingInfoTimeToAdvice;
        iCrossingInfoDistanceToDest = aMetaAdvice.iCrossingInfoDistanceToDest;
        iCrossingInfoTimeToDest = aMetaAdvice.iCrossingInfoTimeToDest;
        iCrossingInfoManoeuvreDesc = aMetaAdvice.iCrossingInfoManoeuvreDesc;
        iCrossingInfoCombinedAction = aMetaAdvice.iCrossingInfoCombinedAction;
        iDistanceToLastAdvice = aDistanceToLastAdvice;
        iIsA2Advice = aIsA2Advice;
        // Signpost fields change only when a description is given. With a null description, the
        // previous type, country and exit number stay, so callers wanting no signpost should call
        // reset first.
        if (aSignpostDescription != null) {
            iSignpostType = aSignpostType;
            iSignpostCountry = aSignpostCountry;
            iSignpostDescription = aSignpostDescription;
            iSignpostExitNumber = aSignpostExitNumber;
        }
        iNaturalAction = aInstruction.Text();
        SysLogFile.getInstance().saveLogs("ADD SOUND FILES");
        // The array is sized by SoundsCount, so an instruction with no sounds gives an empty array
        // rather than null.
        iWaveFiles = new String[aInstruction.SoundsCount()];
        for (int i = 0; i < aInstruction.SoundsCount(); ++i) {
            iWaveFiles[i] = aInstruction.Sound(i);
        }
    }

    /**
     * Copies the same crossing, text and sound data as setAdviceParameters, but always drops old
     * views. It leaves the distance to the last advice, the A2 flag and the signpost fields
     * unchanged, and flags the advice as undefined.
     */
    public void setUndefinedDriverRequestAdviceParameters(
            CMetaAdvice aMetaAdvice,
            CInstruction aInstruction
    ) {
        iArraySchematicView.clear();

        iCrossingInfoCurrentStreetName = aMetaAdvice.iCrossingInfoCurrentStreetName;
        iCrossingInfoNextStreetName = aMetaAdvice.iCrossingInfoNextStreetName;
        iCrossingInfoDistanceToAdvice = aMetaAdvice.iCrossingInfoDistanceToAdvice;
        iCrossingInfoTimeToAdvice = aMetaAdvice.iCrossingInfoTimeToAdvice;
        iCrossingInfoDistanceToDest = aMetaAdvice.iCrossingInfoDistanceToDest;
        iCrossingInfoTimeToDest = aMetaAdvice.iCrossingInfoTimeToDest;
        iCrossingInfoManoeuvreDesc = aMetaAdvice.iCrossingInfoManoeuvreDesc;
        iCrossingInfoCombinedAction = aMetaAdvice.iCrossingInfoCombinedAction;

        iNaturalAction = aInstruction.Text();
        iWaveFiles = new String[aInstruction.SoundsCount()];

        for (int i = 0; i < aInstruction.SoundsCount(); ++i) {
            iWaveFiles[i] = aInstruction.Sound(i);
        }

        iUndefined = true;
    }

}
