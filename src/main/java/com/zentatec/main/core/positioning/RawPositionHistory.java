package com.zentatec.main.core.positioning;

import com.zentatec.main.core.NavigationModel;
import com.zentatec.main.core.Position;
import com.zentatec.main.core.simulation.SysLogFile;
import com.zentatec.main.ui.mapdrawer.MapSurfaceView;
import com.zentatec.main.ui.mapdrawer.TileAgent;
import com.zentatec.main.util.SphereGeo;

/** Keeps track of the positions of this Rider. */
public class RawPositionHistory
{
    /**
     * stores the previous positions by storing the latest measurement and a set number of previous ones.
     */
    private volatile Position[] history;

    /**
     * Current number of positions saved in the history, up to history.length.
     */
    private int count;

    /**
     * points to the next available space in the history array.
     */
    private int current;

    /**
     * Creates a new empty RawPositionHistory to store a given number of positions.
     */
    public RawPositionHistory(final int size)
    {
        // Slots are preallocated and filled by copying; size must be positive or the modulo in
        // addFrom divides by zero.
        this.history = new Position[size];
        for (int i = 0; i < size; i++)
        {
            this.history[i] = new Position();
        }
        this.count = 0;
        this.current = 0;
    }

    /**
     * Adds the position to the location history and, in navigation mode 1, draws the traces around the current anchor.
     */
    public synchronized void addFrom(final Position position)
    {
        if (position == null)
            throw new NullPointerException("Do not add null Position to History");

        // Sets the level-13 tile on the caller's object before it is copied, so the argument is
        // modified.
        position.tileBelongingTo = TileAgent.getTileForCoordinates(position, 13);
        this.history[this.current].setFrom(position);
        // Wraps around, e.g. with size 4, current 3 becomes 0.
        this.current = (this.current + 1) % this.history.length;

        if (this.count < this.history.length)
        {
            this.count++;
        }
        // in navigation mode 1 the traces are drawn using the raw positions
        if (NavigationModel.getInstance().getNavigationMode() == NavigationModel.MODE_PEDESTRIAN
                && (this.count < 2 || SphereGeo.DistanceBetween(this.history[(this.current - 2 + this.history.length) % this.history.length], position) > 1.5))
        {

            // draw the traces on the anchor tile and its neighbours
            SysLogFile.getInstance().saveLogs("DISTANCE BIGGER THAN 1.5 M - RAW POSITION HISTORY ");
            // The renderer is null until a map surface exists; then no trails are requested.
            if (MapSurfaceView.mRenderer != null)
            {
                int[] fireAnchor = MapSurfaceView.mRenderer.getAnchor();
                // Requests trails for the anchor tile and its +x, +y and +x+y neighbours, a 2x2
                // block; the third anchor value is passed unchanged.
                MapSurfaceView.mRenderer.GetTrail(fireAnchor[0], fireAnchor[1], fireAnchor[2]);
                MapSurfaceView.mRenderer.GetTrail(fireAnchor[0] + 1, fireAnchor[1], fireAnchor[2]);
                MapSurfaceView.mRenderer.GetTrail(fireAnchor[0], fireAnchor[1] + 1, fireAnchor[2]);
                MapSurfaceView.mRenderer.GetTrail(fireAnchor[0] + 1, fireAnchor[1] + 1, fireAnchor[2]);
            }
        }
    }

    /**
     * Clears the history and sets the count to zero. Later calls to add will overwrite saved history. Also sets the positioner status
     * to connected. Returns true if there were any entries in the history that were cleared or false if the history was already empty.
     */
    public synchronized boolean clear()
    {
        boolean result = this.count > 0;
        this.count = 0;
        this.current = 0;
        // Clearing also reports the positioner as connected.
        NavigationModel.getInstance().setPositionerStatus(Positioner.CONNECTED);
        return result;
    }

    /**
     * Returns a position array that contains the history of this rider, ordered from the oldest to the most recently added position.
     */
    public synchronized Position[] getHistory()
    {
        // The array holds the internal slot objects, not copies, so later adds change them.
        Position[] history = new Position[this.count];
        if (this.count >= this.history.length) // overwritten data has to be restored in correct order
        {
            // After wrapping, the oldest entry sits at current, e.g. size 4 and current 1 copy
            // slots 1..3 and then slot 0.
            System.arraycopy(this.history, this.current, history, 0, this.history.length - this.current);
            System.arraycopy(this.history, 0, history, this.history.length - this.current, this.current);
        } else
        { // no data has been overwritten
            System.arraycopy(this.history, 0, history, 0, this.count);
        }

        return history;
    }

    /**
     * Returns the most recently added position or null if there is no position in the history.
     */
    public synchronized Position getLast()
    {
        Position result = null;
        if (this.count > 0)
        {
            int index = this.current - 1;
            if (index < 0)
            {
                index = this.count - 1; // count instead of hist.length because we might not have reached the end of the history yet
            }
            result = this.history[index];
        }

        return result;
    }

    /**
     * Returns the number of valid position in the history
     */
    public synchronized int getNrValidPositionsInHistory()
    {
        // Nested call on the same lock, which Java allows since synchronized is reentrant.
        Position[] history = getHistory();
        int nValidPos = 0;
        for (int i = 0; i < history.length; i++)
        {
            if (history[i].isValid())
            {
                nValidPos++;
            }
        }
        return nValidPos;
    }

    /**
     * Returns "true" if the history is empty. i.e. it contains no positions.
     */
    public boolean isEmpty()
    {
        return this.count <= 0;
    }
}
