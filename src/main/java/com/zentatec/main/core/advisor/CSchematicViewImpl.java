/*
 * Builds a schematic description of one route maneuver: a crossing type, the angle of the route
 * through the crossing, and lists of allowed and forbidden side-street angles. The main
 * constructor reads the route item at the given index. A few maneuver codes set the type at once.
 * Otherwise it sends the item to the roundabout, U-turn, plural-junction, T-street or general
 * handler, and each handler fills the angle fields and sets the type. CollectCrossroadAnglesL is
 * the shared step that appends side-street angles to the two TCrossroadAngles stores. SetL copies
 * another view's state and backs the copy constructor.
 */
package com.zentatec.main.core.advisor;

import com.zentatec.main.core.routearray.Crossroad;
import com.zentatec.main.core.routearray.GeoAtomType;
import com.zentatec.main.core.routearray.RouteItem;
import com.zentatec.main.core.routearray.RouteItemIterator;
import com.zentatec.main.core.simulation.SysLogFile;

public class CSchematicViewImpl {

    /**
     * Values stored in iCrossingType. EInvalidType stays set when the constructor returns before
     * any handler sets a type.
     */
    public final static int EInvalidType             = -1;
    public final static int EGeneral                 = 0;
    public final static int EPluralJunction          = 1;
    public final static int ELeftBifurcation         = 2;
    public final static int ERightBifurcation        = 3;
    public final static int EHighwayLeftBifurcation  = 4;
    public final static int EHighwayRightBifurcation = 5;
    public final static int EHighwayLeftExit         = 6;
    public final static int EHighwayRightExit        = 7;
    public final static int ERoundaboutComplete      = 8;
    public final static int ERoundaboutPartial       = 9;
    public final static int EStraightAheadOnly       = 10;
    public final static int EUTurn                   = 11;

    /**
     * U-turns set this to ±180 and T streets to ±90. The roundabout handler adds 361 for left-hand
     * traffic, so readers must expect values outside ±180.
     */
    public int iRouteAngle;
    
    /**
        Allowed angles.
    */
    public final TCrossroadAngles iAllowedAngles     = new TCrossroadAngles();
    /**
        Forbidden angles.
    */
    public final TCrossroadAngles iForbiddenAngles   = new TCrossroadAngles();

    public int iCrossingType;

    public CSchematicViewImpl() {}
    
    /**
     * The field initializers create empty angle stores first; SetL then fills them from other.
     */
    CSchematicViewImpl( CSchematicViewImpl other ) {SetL( other );}
    
    /**
        Constructor.

        @param aRouteLink is accessed by const reference only, it does not change the object.

        @param aIsTStreet
               is true if the street a T-point. The angle of the driving link matches the route-link,
               the other street has an angle of +- 90 degree difference
        */
    CSchematicViewImpl( 
            RouteItemIterator aRouteLink, 
            int index, 
            int maneuverType,
            boolean aIsTStreet, 
            TAngleLimits aAngleLimits, 
            int treatSameNameAsPedestrianType 
            ) 
    {
    	// The type is set to invalid first, so an early return for a missing route item leaves the
    	// view marked invalid.
    	iCrossingType = EInvalidType;
        RouteItem rl = aRouteLink.getRouteItemAtPos( index );
        if (rl == null) return;
		SysLogFile.getInstance().saveLogs( "CSChematicViewImpl " + maneuverType );
        
        // Codes 0, 28, 31, 8, 9, 29 and 30 fix the type with no angle work. All other codes first
        // test the item at index for a roundabout.
        switch ( maneuverType ) {
    	case 0:
    	case 28:
        case 31:
        	iCrossingType = EStraightAheadOnly;
        	break;
        case 8:
        	iCrossingType = ELeftBifurcation;
        	break;
        case 9:
        	iCrossingType = ERightBifurcation;
        	break;
        case 29:
        	iCrossingType = EHighwayLeftExit;
        	break;
        case 30:
        	iCrossingType = EHighwayRightExit;
        	break;
        default:
			iCrossingType = EInvalidType;
        	// The roundabout test comes before the U-turn case, so code 5 on a roundabout item is
        	// handled as a roundabout.
        	if ( GeoAtomType.isRoundabout( rl.getAttributes() )) {
        		ProcessRoundaboutL( aRouteLink, index, treatSameNameAsPedestrianType, aAngleLimits );
        	    break;
        	}
            switch ( maneuverType ) {
            case 5: // u-turn
            	iCrossingType = EUTurn;
            	// The sign of the U-turn angle follows the driving side of the item's geo atom:
            	// -180 for right-hand traffic, 180 for left.
            	iRouteAngle = (rl.getGeoAtom().isDrivingSideRight()) ? -180 : 180;
            	break;
            default:         	
                // The handlers below need the item after the maneuver; if it is missing, the type
                // stays EInvalidType.
                RouteItem rl2 = aRouteLink.getRouteItemAtPos( index + 1 );
                if (rl2 == null) break;
				SysLogFile.getInstance().saveLogs( "geo atom " + rl2.getGeoAtomID() );
                if ( GeoAtomType.isPluralJunction( rl2.getAttributes() ) ) { 
                	SysLogFile.getInstance().saveLogs( "process plural junction" );
                	ProcessPluralJunctionL( aRouteLink, index, aAngleLimits );
                    break;
                }   
                // The route angle is created here and released after the handler returns, so
                // neither handler may keep a reference to ra.
                CRouteAngle ra = CRouteAngle.create( aRouteLink, index );
    			SysLogFile.getInstance().saveLogs( "CSchematicViewImpl: create new schematicViewImpl with angle : " + ra.iValue );

                // In the T-street case, no side streets are read. ProcessTStreetL only snaps ra to
                // ±90 and adds one opposite angle.
                if ( aIsTStreet ) {
                	SysLogFile.getInstance().saveLogs( "process T street " );
                	ProcessTStreetL( ra );
                }                
                else {
                	SysLogFile.getInstance().saveLogs( "process general" );
                	ProcessGeneralL( rl, rl2, ra, aAngleLimits );
                }    
                ra.release(); 
                break;
           }
          break;
        }
 	}
        
    final void CollectCrossroadAnglesL( 
    		RouteItem provider,  
    		RouteItem crossRoadProvider, 
    		boolean allowedAnglesOnly, 
    		TAngleLimits alimits,
    		boolean eliminateReversedDirection, 
    		boolean setReducedAngle, 
    		int reducedAngleValue 
    		) 
    {
    	// Takes the allowed or the forbidden streets of crossRoadProvider. For each street it
    	// either computes the angle relative to provider, measured from crossRoadProvider's
    	// starting point, or uses reducedAngleValue unchanged. The value is appended to the store
    	// that matches allowedAnglesOnly.
    	Crossroad[] cc = allowedAnglesOnly ? crossRoadProvider.getAllowedStreets()
                                           : crossRoadProvider.getForbiddenStreets();
                                        		
        // A null street array means there are no side streets, and nothing is appended.
        if (cc != null) for ( int i = 0; i < cc.length; i++ ) {
            int direction = GeoAtomType.getDirection(cc[i].getAttributes());
            // keep only directions 1 and 2 when reversed directions are eliminated
            if (eliminateReversedDirection && direction != 1 
            		&& direction != 2 ) continue;
            CAngle r;
            // A reduced angle skips the geometry. The roundabout handler uses this to store a
            // 0–100 position value instead of an angle.
            if ( setReducedAngle ) {
            	r = new CAngle();
                r.iValue = reducedAngleValue;
            }
            else {
                r = CCrossroadAngle.create(
                        provider, 
                        crossRoadProvider.getStartingPointLongitude(), 
                        crossRoadProvider.getStartingPointLatitude(), 
                        cc[i]);
            }
            if (allowedAnglesOnly)
                iAllowedAngles.AppendL(r.iValue);
            else
                iForbiddenAngles.AppendL(r.iValue);
            // Only objects built by CCrossroadAngle.create are released. The plain CAngle made for
            // a reduced value is not.
            if ( r instanceof CCrossroadAngle ) {
            	((CCrossroadAngle)r).release();
        	}
    	}
    }  
        
    /**
        Handles general crossings.
    */
    final void ProcessGeneralL( RouteItem aRouteProvider1, RouteItem aRouteProvider2, 
                                       CRouteItemsAngle aRouteAngle, TAngleLimits aLimits ) {        
		// Both lists come from the same pair of items, with reversed directions kept. The type is
		// set only after both lists are filled.
		iRouteAngle = aRouteAngle.iValue;
		CollectCrossroadAnglesL( aRouteProvider1, aRouteProvider2, true, aLimits, false, false, 0 );
		CollectCrossroadAnglesL( aRouteProvider1, aRouteProvider2, false, aLimits, false, false, 0 );
		iCrossingType = EGeneral;
	}
    
    /**
    @param aRouteLink is accessed by const reference only, it does not change the object.
    */
    final void ProcessPluralJunctionL( RouteItemIterator aRouteLink,int index, 
                                       TAngleLimits aLimits)
    {
        // Steps forward from index+1 over consecutive plural-junction items, collecting allowed
        // and forbidden angles at each one with reversed directions dropped. The loop stops at the
        // first item that is not a plural junction; that item is left in rl2. Example: if items
        // index+1 and index+2 are plural junctions and index+3 is not, three items are visited and
        // lastPluralJunction ends at index+3. A missing item returns early, keeping any angles
        // already appended while the type stays invalid.
        RouteItem rl = aRouteLink.getRouteItemAtPos(index);
        if (rl == null) return;

    	SysLogFile.getInstance().saveLogs( "Process plural junction " );
        
        int lastPluralJunction = index;
        RouteItem rl2;
        do {
        	lastPluralJunction++;
        	rl2 = aRouteLink.getRouteItemAtPos( lastPluralJunction );
        	if (rl2 == null) return;
        	CollectCrossroadAnglesL( rl, rl2, true, aLimits, true, false, 0 );
        	CollectCrossroadAnglesL( rl, rl2, false, aLimits, true, false, 0 );
        }
        while ( GeoAtomType.isPluralJunction( rl2.getAttributes() )  );

        RouteItem rl3 = aRouteLink.getRouteItemAtPos( index + 1 );
        if (rl3 == null || aRouteLink.getRouteItemAtPos( lastPluralJunction == index + 1 ? lastPluralJunction : lastPluralJunction - 1 ) == null) return;
        // The route angle is measured from the item at index to the first item after the junction
        // chain.
        CPluralJunctionAngleSV ra = new CPluralJunctionAngleSV( rl, rl2, aLimits); 
        iRouteAngle = ra.iValue;
        iCrossingType = EPluralJunction;
    }
    /**
        @param aRouteLink is not modified.
    */
    final void ProcessRoundaboutL( RouteItemIterator aRouteLink, int index, 
                                         int treatSameNameAsPedestrianType, 
                                         TAngleLimits aAngleLimits ) {
        RouteItem rl1 = aRouteLink.getRouteItemAtPos( index );
        if (rl1 == null) return;
        // look for non pedestrian streets before/in roundabout, partly treated to be pedestrian streets
        int nonPedestrianStreet = index + 1;
        int samePedestrianStreet = 1;
        boolean rndExitFound = false;
        // Walks backward from index, counting items not allowed for pedestrians. It stops at the
        // first item that is not a roundabout (the entry road, which sets rndExitFound), at
        // position 0, at a missing item, or once the counter passes treatSameNameAsPedestrianType.
        // The counter starts at 1, so a limit of 0 skips the loop. Example: index 5 with items 5
        // and 4 on the roundabout and item 3 not leaves nonPedestrianStreet at 3 and rl1 at item
        // 3.
        while ( --nonPedestrianStreet >= 0
        		&& samePedestrianStreet <= treatSameNameAsPedestrianType
        		&& ( rl1 = aRouteLink.getRouteItemAtPos( nonPedestrianStreet )) != null )
            {
        	if ( rl1.isNotAllowedForPedestrians()) {
        		samePedestrianStreet++;
        	}
        	if ( !GeoAtomType.isRoundabout( rl1.getAttributes() ))
                {
                rndExitFound = true;
                break;
                }
            }
        
        if ( rndExitFound) {
        	// step back over plural junctions before the entry; only rl1 moves
        	for ( int rndBifIndex = nonPedestrianStreet;
        			rndBifIndex > 0
                    && GeoAtomType.isPluralJunction( rl1.getAttributes() )
                    && aRouteLink.getRouteItemAtPos( rndBifIndex - 1 ) != null;
        			rndBifIndex--, rl1 = aRouteLink.getRouteItemAtPos( rndBifIndex ))
            {
            }
        }
        
        int rndBifIndex = nonPedestrianStreet + 1;   // bifurcation on roundabout before entry
        RouteItem rlNext = aRouteLink.getRouteItemAtPos( index + 1 );
        if (rlNext == null) return;
        RouteItem rl2 = aRouteLink.getRouteItemAtPos( rndBifIndex );
        // Distance to destination from the first item after the entry to the item after the
        // maneuver; it is the denominator that scales the items in between to 0–100. Example: 900
        // m and 400 m give 500, and an item at 650 m gets (900-650)*100/500 = 50.
        int diffDestination = rl2.getDistance2Destination() - rlNext.getDistance2Destination();
        // Each roundabout item after rl2 up to index gets its progress value stored as allowed
        // angles, with reversed directions dropped.
        while ( rndBifIndex < index ) {
            rndBifIndex++;
            RouteItem rl4 = aRouteLink.getRouteItemAtPos( rndBifIndex );
            if (rl4 == null) break;
            CollectCrossroadAnglesL( rl1, rl4, true, aAngleLimits, true, true, 
                    ( rl2.getDistance2Destination() - rl4.getDistance2Destination() ) * 100 / diffDestination ); 
        }

		// The item after the last one visited, normally index+1, is treated as the exit link.
		rndBifIndex++;
		RouteItem rl4 = aRouteLink.getRouteItemAtPos( rndBifIndex );
        int ra;
        if ( rl4 == null ) {
            ra = 0;
        }
        else if ( rl1.getGeoAtomID() == rl4.getGeoAtomID() ) {
            ra = -180; // u-turn on the roundabout
        }
        else {
                                              // take the angle of the roundabout street
            		Crossroad[] sl = rl4.getAllowedStreets();
            		if (sl == null) sl = new Crossroad[0];
            		int i;
            		for (i = 0; i < sl.length; i++) {
            			if ( GeoAtomType.isRoundabout( sl[i].getAttributes() ) ) break;
            		}
            		while ( GeoAtomType.isPluralJunction( rl4.getAttributes() ) 
            				&& aRouteLink.getRouteItemAtPos( rndBifIndex + 1 ) != null) {
            			rndBifIndex++;
            			rl4  = aRouteLink.getRouteItemAtPos( rndBifIndex );
            		}
            		if ( i != sl.length )
            		{
                        ra = new CRoundaboutAngle( rl1, sl[i], rl4, aAngleLimits, true ).iValue;
            		}
            		else {
            			ra = 0;
            		}
        }
        iRouteAngle = ra;
        
        // For left-hand traffic the angle is shifted by 361; for example, -90 becomes 271.
        if ( !rl1.getGeoAtom().isDrivingSideRight() )
            iRouteAngle += 361;
        // Complete when the backward walk reached the entry road, partial otherwise.
        iCrossingType = rndExitFound ? ERoundaboutComplete : ERoundaboutPartial;
    }

    final boolean ProcessTStreetL( CRouteAngle aRouteAngle  ) 
    {
        // Snaps the measured angle to ±90 by its sign and adds the opposite side as the only
        // allowed angle. Example: 85 gives a route of 90 and an allowed angle of -90. A value of 0
        // counts as not positive and gives a route of -90 and an allowed angle of 90. Always
        // returns true.
        iRouteAngle = (aRouteAngle.iValue > 0) ? 90 : -90;
        iAllowedAngles.AppendL((aRouteAngle.iValue > 0) ? -90 : 90);
        iCrossingType = EGeneral;
        return true;
    }
    final void SetIdleTime() {
    	SysLogFile.getInstance().saveLogs( "Set Idle time" );
		// Only the type changes; the route angle and both angle lists keep their values.
		iCrossingType = EStraightAheadOnly;
    }
    
    final void SetL( CSchematicViewImpl aOther ) {
    	// Both stores are reset first, so the other view's angles replace the current ones rather
    	// than being appended. Values are copied one by one, so later changes to aOther do not
    	// affect this view.
    	iAllowedAngles.Reset();
    	iForbiddenAngles.Reset();
		SysLogFile.getInstance().saveLogs( "Crossing type is " + aOther.iCrossingType );
        iCrossingType = aOther.iCrossingType;

        iRouteAngle = aOther.iRouteAngle;

        TCrossroadAngles ca2 = aOther.iAllowedAngles;
        int caCnt2 = ca2.Count();
        for (int i = 0; i < caCnt2; i++)
            iAllowedAngles.AppendL(ca2.At(i));
        
        ca2 = aOther.iForbiddenAngles;
        caCnt2 = ca2.Count();
        for (int i = 0; i < caCnt2; i++)
            iForbiddenAngles.AppendL(ca2.At(i));
    }
}
