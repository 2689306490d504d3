package com.zentatec.main.ui.advicedrawer;

import android.graphics.Canvas;
import android.graphics.RectF;

import com.zentatec.main.core.advisor.CSchematicViewImpl;
import com.zentatec.main.core.advisor.TCrossroadAngles;
import com.zentatec.main.core.simulation.SysLogFile;

public final class SchematicViewItem {
    private final SchematicViewModel iLastView = new SchematicViewModel();
    public final SchematicViewProcessor iSchematic;
    /**
     * @param width  width of the drawing bounds
     * @param height height of the drawing bounds
     */
    public SchematicViewItem(int width, int height, DrawingContext canvasImage) {

        // Bounds start at the origin, so width and height span the whole drawing area.
        RectF sdbounds = new RectF(0, 0, width, height);
        iSchematic = new SchematicViewProcessor(sdbounds, canvasImage);

    }
    /**
     * Compares an array of angles with crossroad angles.
     *
     * @param c1 angles to compare
     * @param a  crossroad angles to compare with
     * @return true if angles have changed
     */
    static final boolean AnglesHaveChanged(int[] c1, TCrossroadAngles a) {
        // c1 is read only up to its first KInvalidAngle. A different count alone is a change;
        // otherwise the angles are compared in order.
        int n = GetNumberOfValidAngles(c1);
        if (a.Count() != n)
            return true;
        for (int ii = 0; ii < n; ii++) {
            if (c1[ii] != a.At(ii))
                return true;
        }
        return false;
    }
    /**
     * Utility Function
     *
     * @param aAngles angles terminated by an invalid angle
     * @return Returns the number of valid angles in the given array
     */
    static final int GetNumberOfValidAngles(final int[] aAngles) {
        // Counting stops at the first KInvalidAngle, so later entries are ignored. An array with
        // no marker gives its full length.
        int idx = 0;
        for (int ii = 0; ii < aAngles.length; ii++) {
            if (aAngles[ii] == SchematicViewModel.KInvalidAngle)
                break;
            idx++;
        }
        return idx;
    }

    private static final boolean cacheSchematic = false;


    /**
     * See if the schematic view changed
     */
    final boolean ViewHasChanged(CSchematicViewImpl aView) {
        // iLastView starts from Reset (crossing type -1, no angles), so the first view differing
        // from that state counts as changed.
        if (iLastView.iCrossingType != aView.iCrossingType)
            return true;
        // Check for new route angle
        if (iLastView.iRouteAngle != aView.iRouteAngle)
            return true;
        // Check if allowed angles have changed
        if (AnglesHaveChanged(iLastView.iAllowedAngles, aView.iAllowedAngles)
                || AnglesHaveChanged(iLastView.iForbiddenAngles, aView.iForbiddenAngles))
            return true;
        return false;
    }

    public final void paint(final Canvas canvas) {
        SysLogFile.getInstance().saveLogs("PAINT SCHEMATIC VIEW ITEM");
        iSchematic.draw();
    }



    /**
     * See if the view changed since the last schematic view paint and
     * modify it accordingly.
     */
    public void update(CSchematicViewImpl view) {
        if (ViewHasChanged(view)) {
            SysLogFile.getInstance().saveLogs("Updating schematic view");
            // The processor receives the same iLastView instance every time, so later updates
            // overwrite the model it holds.
            iLastView.Set(view);
            iSchematic.setView(iLastView);
        }
    }



}
