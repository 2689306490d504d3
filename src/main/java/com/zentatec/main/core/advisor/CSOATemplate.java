/*
 * Turns a decision table into an advice template string. It reads the module's condition keys from
 * the rule list, copies the table's value for each key into a shared map, and looks up the rule's
 * action value. An empty or missing key list, and the literal "NoAdvice" result, both give one
 * shared template whose value is the empty string.
 */
package com.zentatec.main.core.advisor;

import java.util.HashMap;

final class CSOATemplate {
    public static int CF_UNDEFINED    = 0;
    public final static int CF_IS_IN_CITY    = 1;
    public final static int CF_IS_OUT_OF_CITY    = 2;
  
	
    static CSOATemplate create(CRuleList aRuleList, TDecisionTableInfo aDecisionTable ){
    	
        String module = aDecisionTable.GetModuleName();
		
        String[] keys         = aRuleList.GetKeys(module);
        if(keys == null || keys.length == 0) {
        	return NoAdviceTemplate;
        }
        
        // The static map is reused on every call, so it is cleared first; otherwise keys left from
        // an earlier module would stay in the map and change its size.
        tmpMapKeyValue.clear();
        int i;
        for(i=0; i<keys.length; i++) {
    	    tmpMapKeyValue.put(keys[i], aDecisionTable.GetValue(keys[i]));
        }
        String aLiteKey       = aRuleList.GetActionValueL( module,tmpMapKeyValue);
        // A lookup with no match gives "", which becomes a new template with an empty value rather
        // than the shared instance.
        return aLiteKey.equals( KLitNoAdvice ) ? NoAdviceTemplate : new CSOATemplate( aLiteKey ); 
    }

    private CSOATemplate(String template) {
    	iSOATemplate = template;
    }
    
    final String Value() { return iSOATemplate; }

    @Override
    public final String toString () {
    	return iSOATemplate;
    }

    public double enCityFlag;
    
    private String          iSOATemplate;
    private static String KLitNoAdvice = "NoAdvice";
    
    private static CSOATemplate NoAdviceTemplate = new CSOATemplate( "" );
    private static HashMap tmpMapKeyValue = new HashMap(32);
}
