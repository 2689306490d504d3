/*
 * An append-only int list backed by an array that starts with 8 slots and doubles when full. Reset
 * empties it by setting the count to zero and keeps the storage.
 */
package com.zentatec.main.core.advisor;

/**
   Provides a growing store for 0 or more angle values.
*/
public final class TCrossroadAngles
{         
	public final void AppendL( int aValue )
	{
	    // Example: the ninth append copies the 8 existing entries into a new 16-slot array before
	    // storing the new value.
	    if(iNumberOfEntries == iEntries.length) { // full: double the capacity
	    	int tmpEntries[] = iEntries;
	        iEntries = new int[iNumberOfEntries * 2];
	        int i;
	        for(i = 0; i < iNumberOfEntries; i++) iEntries[i] = tmpEntries[i];
	    }
		iEntries[iNumberOfEntries++] = aValue;
	}
	
	/**
	 * Reads the backing array directly, so callers must keep index below Count().
	 */
	public final int At( int index ) { return iEntries[index]; }
	
	public final int Count() { return iNumberOfEntries; }
	
	public final void Reset() { iNumberOfEntries = 0; }
	
	private int[] iEntries = new int[8];
	private int iNumberOfEntries = 0;
}
