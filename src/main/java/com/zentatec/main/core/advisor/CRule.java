/*
 * Holds one decision rule for a named module: an ordered list of condition keys, several rows of
 * expected condition values, and an action value for each row at the same index. A lookup walks
 * the rows in order and returns the action of the first row whose values all equal the supplied
 * ones, or an empty string when no row matches. The arrays passed to the constructor are stored as
 * given and only read afterwards.
 */
package com.zentatec.main.core.advisor;

import java.util.Vector;

final class CRule {
	CRule(String aModule, 
			String[] aConditionKeys, 
			Vector[] aConditionValues, 
			String[] aActionValues ) {
		iModule = aModule;
		iConditionKeys = aConditionKeys;
		iConditionValues = aConditionValues;
		iActionValues = aActionValues; //no duplication
	} // Construct

    final String [] ConditionKeys() { return iConditionKeys; } 

    /**
     * Returns the index of the first matching row. The length of each row's Vector sets how many
     * entries of Value are compared, so Value must be at least that long. A row with no entries
     * matches anything. The & operator does not short-circuit, so every entry of a row is compared
     * even after a mismatch. Example: with rows [a,b] and [a,c] and Value {a,c}, row 0 fails on b
     * and the method returns 1.
     */
    final int Find(String[] Value) { //get index of array leaf
		int i2, j;
		boolean match;
    	for(i2=0; i2<iConditionValues.length; i2++) { //check each array leaf
    		match = true;
    		Vector values = iConditionValues[i2];
    		for(j=0; j<values.size(); j++) { //check each condition
    			match = match & ((String)(values.elementAt(j))).equals(Value[j]);
    		}
    		if(match) return i2;
    	}
    	return -1; //not found
    }
    
    final String GetActionValue(String[] value) {
		int ix = Find(value);
		// iActionValues must hold one entry per row of iConditionValues, because the row index
		// from Find is used directly.
		return (ix == -1) ? "" : iActionValues[ix];
	}
    
    final String Module() { return iModule; }
    
    @Override
    public String toString() {
    	// Produces CRule(module,[keys],[[row],...],[actions]). Each deleteCharAt drops the comma
    	// that follows the last element. If an array is empty, it drops the opening bracket
    	// instead.
    	StringBuffer buf = new StringBuffer();
    	buf.append("CRule(");
    	buf.append(iModule);
    	buf.append(",[");
    	for(int i=0; i<iConditionKeys.length; i++) {
    		buf.append(iConditionKeys[i]);
    		buf.append(',');    		
    	}
    	buf.deleteCharAt(buf.length()-1);
    	buf.append("],[");
    	for(int i=0; i<iConditionValues.length; i++) {
    		buf.append('[');
    		for(int j=0; j< iConditionValues[i].size(); j++) {
        		buf.append( iConditionValues[i].elementAt( j ));
        		buf.append(',');
        	}
    		buf.deleteCharAt(buf.length()-1);
    		buf.append("],");
    	}
    	buf.deleteCharAt(buf.length()-1);
    	buf.append("],[");
    	for(int i=0; i<iActionValues.length; i++) {
    		buf.append(iActionValues[i]);
    		buf.append(',');    		
    	}
    	buf.deleteCharAt(buf.length()-1);
    	buf.append("])");   	
		return buf.toString();
	}

	final String               iModule;
    final String [ ]    iConditionKeys;
    final Vector []  iConditionValues;   //Vector of String. Needed by Find.
    final String []      iActionValues; 
}
