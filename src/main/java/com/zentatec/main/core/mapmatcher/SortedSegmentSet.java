package com.zentatec.main.core.mapmatcher;

/**
 * Used to save and sort found segments from the matching process
 */
public final class SortedSegmentSet {
    /**
     * The current stored objects
     */
    public Segment[] iStoredObjects;

    /**
     * The current stored values
     */
    public double[] iStoredValues;

    /**
     * The current number of elements in the set
     */
    public int iSize;

    /**
     * Growth factor of this set in percent. Needed by increaseCapacity()
     */
    public final int iGrowthFactor;

    /**
     * The maximum size of this set.
     */
    public int iMaxSize;

    /**
     * Constructs a set.
     *
     * @param aInitialCapacity the initial capacity of this set.
     * @param aGrowthFactor    the growth factor of this set.
     * @param aMaxSize         the maximum size of this set.
     */
    SortedSegmentSet(int aInitialCapacity, int aGrowthFactor, int aMaxSize) {
        // Objects and values are parallel arrays sorted by ascending value.
        iStoredObjects = new Segment[aInitialCapacity];
        iStoredValues = new double[aInitialCapacity];
        iGrowthFactor = aGrowthFactor;
        iMaxSize = aMaxSize;
    }

    /**
     * Query how many elements this set can hold before a call to increaseCapacity
     * is necessary.
     *
     * @return the capacity of this set.
     */
    private int capacity() {
        return iStoredValues.length;
    }

    /**
     * @return true if the storage arrays are full
     */
    private boolean capacityExhausted() {
        return iSize >= iStoredValues.length;
    }

    /**
     * Adds the given object with the given value to this set maintaining the sort order.
     *
     * @param aObject      the object to add.
     * @param aValue        the sort value that goes with the object being added.
     * @throws IllegalArgumentException if aObject is null.
     */
    void add(Segment aObject, double aValue) {
        if (aObject == null) {
            throw new IllegalArgumentException();
        }

        // Growth stops at iMaxSize, so the arrays can still be full afterwards.
        if (capacityExhausted()) {
            increaseCapacity();
        }

        int i = 0;

        // Locate the first value that is not smaller than aValue
        while (i < iSize && !(iStoredValues[i] >= aValue)) {
            i++;
        }

        // Also check that it doesn't exist
        for (int p = i; p < iSize && iStoredValues[p] == aValue; p++) {
            if (iStoredObjects[p].equals(aObject)) {
                aObject.release();
                return;
            }
        }
        // If we're outside the max capacity we ignore this one
        if (i >= capacity()) {
            aObject.release();
            return;
        }

        // Example with max 3 holding 1, 2, 3: adding 1.5 releases the segment with 3 and gives 1,
        // 1.5, 2.
        if (i < iSize) {
            // Move every element up one step after 'i'
            int arrayLength = iSize - i;

            // an other one going out in the end
            if (iSize >= iMaxSize) {
                arrayLength--;
                iSize--;
                // release it back to the pool
                iStoredObjects[iMaxSize - 1].release();
            }

            // System.arraycopy handles the overlapping source and target.
            System.arraycopy(iStoredObjects, i, iStoredObjects, i + 1, arrayLength);
            System.arraycopy(iStoredValues, i, iStoredValues, i + 1, arrayLength);
        }

        iStoredObjects[i] = aObject;
        iStoredValues[i] = aValue;
        iSize++;
    }

    /*
     * Get the object with the given index.
     */
    final Segment get(int aIndex) {
        // Bounds are checked against iSize, not the capacity.
        if (aIndex < 0 || aIndex >= iSize) {
            throw new IndexOutOfBoundsException();
        }
        return iStoredObjects[aIndex];
    }

    /**
     * Increases the capacity of the storage arrays. The new capacity is:
     * <pre>
     * current capacity + current capacity * growth factor / 100
     * </pre>
     * at least one more than before and at most the maximum size.
     */
    final void increaseCapacity() {
        int oldCapacity = iStoredObjects.length;
        // Example: capacity 10 at 50% gives 15. Capacity 1 gives 1 + 0 and is bumped to 2, so even
        // a 0% factor grows by one.
        int newCapacity = oldCapacity + iGrowthFactor * oldCapacity / 100;
        if (newCapacity == oldCapacity) {
            newCapacity++;
        }

        if (newCapacity > iMaxSize) {
            newCapacity = iMaxSize;
        }

        // Already at iMaxSize nothing changes.
        if (newCapacity > oldCapacity) {
            Segment[] newStorage = new Segment[newCapacity];
            double[] newSortValues = new double[newCapacity];
            System.arraycopy(iStoredObjects, 0, newStorage, 0, iSize);
            System.arraycopy(iStoredValues, 0, newSortValues, 0, iSize);

            iStoredObjects = newStorage;
            iStoredValues = newSortValues;
        }
    }

    /**
     * Query for the first index of the given object.
     *
     * @param aObject the object to find the index of.
     * @return the index of aObject in this array or
     *         -1 if aObject is not an element of this array.
     * @throws IllegalArgumentException if aObject is null.
     */
    final int indexOf(Object aObject) {
        if (aObject == null) {
            throw new IllegalArgumentException();
        }
        int index = -1;
        for (int i = 0; i < iSize; i++) {
            // Segment does not override equals, so this compares identity.
            if (iStoredObjects[i].equals(aObject)) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Reset all array values.
     */
    void reset() {
        for (int s = 0; s < iSize; s++) {
            // Stored segments go back to the pool, so callers must not keep using them.
            iStoredObjects[s].release();
            iStoredObjects[s] = null;
            iStoredValues[s] = 0;
        }
        iSize = 0;
    }

    /**
     * Return the current number of elements in this set.
     */
    final int size() {
        return iSize;
    }
}
