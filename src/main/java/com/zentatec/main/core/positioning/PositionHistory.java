package com.zentatec.main.core.positioning;

import com.zentatec.main.core.mapmatcher.EstimatedPosition;
import com.zentatec.main.core.routearray.GeoAtomType;

/** Keeps track of the positions of this Rider. */
public class PositionHistory
{
    /** stores the previous positions by storing the latest measurement and a set number of previous ones. */
    private volatile EstimatedPosition[] history;

    /** Current number of positions saved in the history, up to history.length. */
    private int count;

    /** points to the next available space in the history array. */
    private volatile int current;

    /** counts how many consecutive updates were processed for which the estimated position was not on a digitized geoatom. */
    private int nonDigitized;

    /** Creates a new empty PositionHistory to store a given number of positions. */
    public PositionHistory(final int size)
    {
        // Slots are preallocated and filled by copying; size must be positive or the modulo in
        // addFrom divides by zero.
        this.history = new EstimatedPosition[size];
        for (int i = 0; i < size; i++)
        {
            this.history[i] = new EstimatedPosition();
        }
        this.count = 0;
        this.current = 0;
    }

    /** Adds the (estimated) position to the position history and updates the number of times the estimate is not digitized. */
    public synchronized void addFrom(final EstimatedPosition position)
    {
        if (position == null)
            throw new NullPointerException("Do not add null Position to History");

        // Copied into the slot, so the caller may reuse its object; slots returned by getLast are
        // overwritten after history.length further adds.
        this.history[this.current].setFrom(position);
        // Wraps around, e.g. with size 5, current 4 becomes 0.
        this.current = (this.current + 1) % this.history.length;
        if (position.inDigitizedArea)
        {
            // Any digitized position resets the streak.
            this.nonDigitized = 0;
        } else
        {
            this.nonDigitized++;
        }

        if (this.count < this.history.length)
        {
            this.count++;
        }
    }

    /** Clears the history and sets the count to zero. Makes no other changes. Later calls to add will overwrite saved history. Returns true if there were any
     * entries in the history that were cleared or false if the history was already empty. */
    public synchronized boolean clear()
    {
        // Slots are not erased; only the counters restart, so old data stays until overwritten.
        boolean result = this.count > 0;
        this.count = 0;
        this.current = 0;
        this.nonDigitized = 0;
        return result;
    }

    /** Returns the most recently added position or null if there is no position in the history. */
    public synchronized EstimatedPosition getLast()
    {
        EstimatedPosition result = null;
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

    /** Returns the number of consecutive updates that the estimated position is not on a digitized geoatom. */
    public int inNonDigitizedArea()
    {
        return this.nonDigitized;
    }

    /** Returns "true" if the given number of most recent estimated positions are within the given distance from their matching gps positions. */
    public boolean insideDistance(final int trials, final int distance)
    {
        boolean result = true;
        // Adding the length first keeps the index non-negative when current is 0, e.g. size 5
        // gives (0-1+5)%5 = 4.
        int index = (this.current - 1 + this.history.length) % this.history.length; // most recent position
        // With an empty history or trials <= 0 the loop is skipped and the result is true.
        int counter = Math.min(this.count, trials); // take care not to overshoot, while unlikely we might be asked for too small index
        while (counter > 0)
        {
            // A distance equal to the limit still counts as inside.
            if (this.history[index].distanceFromGPS > distance)
            {
                result = false;
                break;
            }
            index = (index - 1 + this.history.length) % this.history.length;
            counter--;
        }
        return result;
    }

    /** Returns "true" if the history is empty. i.e. it contains no estimated positions. */
    public boolean isEmpty()
    {
        return this.count <= 0;
    }

    /** Returns "true" if the input position is in the positions history. */
    public boolean isPositionInHistory(final EstimatedPosition position)
    {
        boolean isInHistory = false;

        for (int i = 0; i < this.history.length; i++)
        {
            // Scans every slot, whatever count is, so cleared or never-filled slots are checked
            // too; a match needs a valid geoatom, epsilon-equal position and a different geoatom
            // id.
            if (this.history[i] != null && GeoAtomType.isValidGAId(this.history[i].geoAtomID) && position.EpsilonEquals(this.history[i])
                    && position.geoAtomID != this.history[i].geoAtomID)
            {
                isInHistory = true;
                break;
            }
        }

        return isInHistory;
    }

    /** Returns "true" if the given number of most recent estimated positions are outside the given distance from their matching gps positions. */
    public boolean outsideDistance(final int trials, final int distance)
    {
        boolean result = true;
        int index = (this.current - 1 + this.history.length) % this.history.length; // most recent position
        int counter = Math.min(this.count, trials); // take care not to over shoot, while unlikely we might be asked for too small index
        while (counter > 0)
        {
            // Negative distances count as not outside.
            if (this.history[index].distanceFromGPS < 0)
            { // Well, we should already have = 0 in this case, but we thought we should check all values
                result = false;
                break;
            } else if (this.history[index].distanceFromGPS >= 0 && this.history[index].distanceFromGPS <= distance)
            {
                result = false;
                break;
            }
            // Walks backwards from the newest entry with the same wrap as insideDistance.
            index = (index - 1 + this.history.length) % this.history.length;
            counter--;
        }
        return result;
    }
}
