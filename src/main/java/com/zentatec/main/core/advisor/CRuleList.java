/*
 * Keeps rules in insertion order and answers queries by module name; only the first rule whose
 * module matches is used. A caller asks GetKeys for that rule's condition keys, fills a
 * key-to-value map, then passes the map to GetActionValueL to get the action string.
 */
package com.zentatec.main.core.advisor;

import com.zentatec.main.core.simulation.SysLogFile;

import java.util.HashMap;
import java.util.Vector;

final class CRuleList {
	public CRuleList() { iRuleArray = new Vector(16); }
    
    void AddRuleL(CRule aRuleToAdd ) {
   	    iRuleArray.addElement( aRuleToAdd );
    }

    /**
     * Values are copied in the rule's key order so they line up with the rule's value rows. If any
     * key is missing from the map, the result is "" and no row is checked. "" is also returned
     * when no rule has this module.
     */
    final String GetActionValueL(String aModuleName, HashMap aMapKeyValue) {
		int i, j;
		for(i=0; i<iRuleArray.size(); i++) {
			CRule rule = (CRule) iRuleArray.elementAt(i); 
			if(rule.Module().equals(aModuleName)) {
				String[] valuesInMap = new String[aMapKeyValue.size()];
				String[] keys = rule.ConditionKeys();
				for(j=0; j<keys.length; j++) {
					String value = (String) aMapKeyValue.get(keys[j]);
					if(value == null) return "";
					valuesInMap[j] = value;
				}
				return rule.GetActionValue(valuesInMap);
			}
		}
	    return ""; // not found
    }
    
    /**
     * A null result, which is also logged, means no rule exists for the module;
     * CSOATemplate.create treats null like an empty key list.
     */
    final String [] GetKeys(String aModuleName ) {
	    int i;
	    for(i=0; i<iRuleArray.size(); i++) {
	    	CRule rule = (CRule) iRuleArray.elementAt( i ); 
	    	if( rule.Module().equals( aModuleName )) return ( rule.ConditionKeys()); 
	    }
    	SysLogFile.getInstance().saveLogs( "No keys for module " + aModuleName );
	    return null; 
    }
		
	Vector iRuleArray; //contains CRule objects
}
