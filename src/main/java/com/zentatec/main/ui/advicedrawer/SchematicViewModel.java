/*
 * Holds a fixed-size snapshot of a schematic view: the crossing type, the route angle, and up to
 * ten allowed and ten forbidden street angles, with each angle array padded with KInvalidAngle
 * after its last real entry. Reset sets the empty state. The two Set overloads copy from a
 * CSchematicViewImpl, reading its angle lists through Count and At, or from another model. Passing
 * null to Set leaves the current contents unchanged.
 */
package com.zentatec.main.ui.advicedrawer;

import com.zentatec.main.core.advisor.CSchematicViewImpl;
import com.zentatec.main.core.advisor.TCrossroadAngles;
import com.zentatec.main.core.simulation.SysLogFile;

public final class SchematicViewModel {

    /**
     * Marks the end of the valid angles in each array, and counting in SchematicViewItem stops at
     * its first occurrence.
     */
    public static final int KInvalidAngle = 200;

    public static final int KMaxSchematicViewsNum = 2;

    protected static final int KMaxAllowedStreets = 10;
    protected static final int KMaxForbiddenSreets = 10;

    public final int[] iAllowedAngles = new int[KMaxAllowedStreets];
    public final int[] iForbiddenAngles = new int[KMaxForbiddenSreets];

    public int iCrossingType;
    public int iRouteAngle;


    public SchematicViewModel() {
        Reset();
    }

    public SchematicViewModel(CSchematicViewImpl impl) {
        if (null == impl) {
            Reset();
        } else {
            Set(impl);
        }
    }


    public final void Reset() {
        // A crossing type of -1 with every angle set to KInvalidAngle forms the empty state.
        iCrossingType = -1;
        iRouteAngle = 0;

        for (int ii = 0; ii < KMaxAllowedStreets; ii++)
            iAllowedAngles[ii] = KInvalidAngle;

        for (int ii = 0; ii < KMaxForbiddenSreets; ii++)
            iForbiddenAngles[ii] = KInvalidAngle;



    }

    public final void Set(CSchematicViewImpl aView) {
        if (aView == null) {
            return;
        }
        iCrossingType = aView.iCrossingType;
        SysLogFile.getInstance().saveLogs("Route angle is " +  aView.iRouteAngle);
        iRouteAngle = aView.iRouteAngle;

        TCrossroadAngles allowedAngles = aView.iAllowedAngles;

        // Fill the angles
        for (int ii = 0; ii < KMaxAllowedStreets; ii++) {
            // If the source has 3 allowed angles, indices 0–2 are copied and 3–9 are set to 200.
            // If it has more than ten, the extra angles are dropped.
            if (ii < allowedAngles.Count())
                iAllowedAngles[ii] = allowedAngles.At(ii);
            else
                iAllowedAngles[ii] = KInvalidAngle;
        }

        TCrossroadAngles forbiddenAngles = aView.iForbiddenAngles;

        // Fill the angles
        for (int ii = 0; ii < KMaxForbiddenSreets; ii++) {
            if (ii < forbiddenAngles.Count())
                iForbiddenAngles[ii] = forbiddenAngles.At(ii);
            else
                iForbiddenAngles[ii] = KInvalidAngle;
        }


    }

    public final void Set(SchematicViewModel aView) {
        if (aView == null) {
            return;
        }
        iCrossingType = aView.iCrossingType;
        iRouteAngle = aView.iRouteAngle;

        int[] allowedAngles = aView.iAllowedAngles;

        // Fill the angles
        for (int ii = 0; ii < KMaxAllowedStreets; ii++) {
            // Both arrays always have length KMaxAllowedStreets, so this branch always copies, and
            // any padding already in the source carries over.
            if (ii < allowedAngles.length)
                iAllowedAngles[ii] = allowedAngles[ii];
            else
                iAllowedAngles[ii] = KInvalidAngle;
        }

        int[] forbiddenAngles = aView.iForbiddenAngles;

        // Fill the angles
        for (int ii = 0; ii < KMaxForbiddenSreets; ii++) {
            if (ii < forbiddenAngles.length)
                iForbiddenAngles[ii] = forbiddenAngles[ii];
            else
                iForbiddenAngles[ii] = KInvalidAngle;
        }


    }


}
