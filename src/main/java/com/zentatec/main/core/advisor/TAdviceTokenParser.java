package com.zentatec.main.core.advisor;

import java.util.Vector;

final class TAdviceTokenParser { 

    /**
       Returns a vector of elements:  ele+tok+ele+tok. ele and tok alternate in the vector.
       ele: element
       tok: tokens
    */
    static Vector<String> CollectTokensLC( String aSourceString, char encodeToken, char decodeToken )
    {
   	    Vector<String> tmpCollectedVector = new Vector<String>(4);
   	    
   	    // Empty input gives an empty vector.
   	    if ( aSourceString.length() == 0 ) return tmpCollectedVector;
     
        // seek for tokens between encodeToken and decodeToken and add them/the partial string to the array
        int start = 0;
         
        while ( true ) {
        	int encodePos = aSourceString.indexOf( encodeToken, start );
        	int decodePos = encodePos >= 0 ? aSourceString.indexOf( decodeToken, encodePos )
                                        : -1;

            // An encodeToken with no later decodeToken ends the scan; the rest is kept as plain
            // text below.
            if ( encodePos < 0 || decodePos < 0 ) break; 
            if ( encodePos >= start ) {  
                // string is append to vector
            	tmpCollectedVector.addElement( aSourceString.substring( start, encodePos ) );
            }
            if ( decodePos > encodePos ) {
            	tmpCollectedVector.addElement( aSourceString.substring( encodePos + 1, decodePos ) );
            }
            start = decodePos + 1;
        }

        // Keeps text after the last complete token.
        if ( aSourceString.length() > start ) {
        	tmpCollectedVector.addElement( aSourceString.substring( start ) );
        }
      
        return tmpCollectedVector;    
    } 
}
