/*
 * On each engine tick, stores the raw speed in a ten-slot ring buffer. When the map view is on
 * screen and not panning, it either computes an auto-zoom (normal mode) or sets a fixed pedestrian
 * zoom, then moves the destination, pedestrian-arrow and car POIs and redraws the map. Auto-zoom
 * picks a target scale value from the road type, the distance to the current advice and the
 * averaged speed, caps it per road type, and turns it into a fractional zoom level using a table
 * of scale values for integer levels 13 to 18. update() writes lastTenSpeeds and mSpeedCount,
 * getAverageSpeed() reads them, and doAutoZoom() writes currentZoom. Access goes through the
 * lazily created singleton from getInstance().
 */
package com.zentatec.main.ui;

import com.zentatec.main.core.Coordinate;
import com.zentatec.main.core.NavigationModel;
import com.zentatec.main.core.advisor.Advice;
import com.zentatec.main.core.advisor.Advisor;
import com.zentatec.main.core.routearray.RouteArrayManager;
import com.zentatec.main.core.server.ServerRequest;
import com.zentatec.main.core.simulation.SysLogFile;
import com.zentatec.main.ui.mapdrawer.MapSurfaceView;
import com.zentatec.main.ui.workflow.ShowMapWorkflow;
import com.zentatec.main.util.SphereGeo;

import java.util.HashMap;

/**
 * Updates map when an engine tick has occured
 */
public class MapUpdaterImpl extends MapUpdater
{
    /*
     * Presets for the auto zoom thresholds
     */

    private static final double ARROW_DISAPPEAR_DISTANCE = 20;

    // speed-dependent auto-zoom levels for 'S' roads
    private static final int S_ROAD_SLOW_SPEED = 30;
    private static final int S_ROAD_FAST_SPEED = 70;
    private static final float S_VERY_FAR_FACTOR = 0.05F;
    private static final float S_VERY_FAR_SLOW = 1.3F;
    private static final float S_VERY_FAR_NORMAL = 2.0F;
    private static final float S_FAR_SLOW = 1.3F;
    private static final float S_FAR_NORMAL = 1.5F;

    private static final float S_FAR_FAST = 2.0F;
    private static final float S_CLOSE_SLOW = 0.8F;
    private static final float S_CLOSE_NORMAL = 1.0F;
    private static final float S_CLOSE_FAST = 2.0F;

    // speed-dependent auto-zoom levels for 'B' roads
    private static final int B_ROAD_SLOW_SPEED = 50;
    private static final int B_ROAD_FAST_SPEED = 80;
    private static final float B_VERY_FAR_FACTOR = 0.05F;
    private static final float B_VERY_FAR_SLOW = 1.5F;
    private static final float B_VERY_FAR_NORMAL = 2.5F;

    private static final float B_FAR_SLOW = 1.5F;
    private static final float B_FAR_NORMAL = 2.0F;
    private static final float B_FAR_FAST = 2.5F;
    private static final float B_CLOSE_SLOW = 1.0F;
    private static final float B_CLOSE_NORMAL = 1.5F;
    private static final float B_CLOSE_FAST = 2.5F;

    // speed-dependent auto-zoom levels for 'A' roads
    private static final int A_ROAD_SLOW_SPEED = 70;
    private static final int A_ROAD_FAST_SPEED = 100;
    private static final float A_VERY_FAR_FACTOR = 0.05F;
    private static final float A_VERY_FAR_SLOW = 2.5F;
    private static final float A_VERY_FAR_NORMAL = 3.0F;

    private static final float A_FAR_SLOW = 2.0F;
    private static final float A_FAR_NORMAL = 3.0F;
    private static final float A_FAR_FAST_ZOOM_FACTOR = 0.05F;
    private static final float A_CLOSE_SLOW = 2.0F;
    private static final float A_CLOSE_NORMAL = 2.5F;
    private static final float A_CLOSE_FAST = 3.0F;

    // Distance-to-advice thresholds
    private static final int DTA_ROAD_S_FAR = 790;
    private static final int DTA_ROAD_S_NEAR = 250;

    private static final int DTA_ROAD_B_FAR = 1200;
    private static final int DTA_ROAD_B_NEAR = 375;

    private static final int DTA_ROAD_A_FAR = 3000;
    private static final int DTA_ROAD_A_NEAR = 1400;

    /**
     * Matches the value getDistanceToAdvice() returns when no advice exists, so doAutoZoom() can
     * tell that case apart and skip zooming.
     */
    private static final int DTA_UNKNOWN = Integer.MAX_VALUE;

    /**
     * Fixed zoom level passed straight to the renderer in every navigation mode other than
     * MODE_NORMAL.
     */
    public static final float DEFAULT_ZOOM_PEDESTRIAN = 17.0f;
    /**
     * Target scale for road types other than 'A', 'B' and 'S'; 3.0 falls in the level 15 band,
     * giving a zoom of about 14.8.
     */
    private static final float UNKNOWN_ROAD_ZOOM = 3.0f;

    // the scale values for each zoom level
    private static final HashMap<Integer, Float> zoomAndPixelPerMeterValues = new HashMap<Integer, Float>();

    /**
     * Singleton
     */
    private static MapUpdaterImpl instance;

    /**
     * Guards the lazy creation in getInstance().
     */
    private static final Object lock = new Object();

    private ServerRequest requestOSMTilesRequest;

    /**
     * Next slot of lastTenSpeeds to write; update() wraps it back to 0 once it reaches 10.
     */
    private int mSpeedCount;

    /**
     * Slots still holding 0, including all of them before ten ticks have passed, are not counted
     * as samples by getAverageSpeed().
     */
    private double[] lastTenSpeeds = new double[10];

    /**
     * Last fractional zoom computed by doAutoZoom(); it is left unchanged when auto-zoom is
     * skipped.
     */
    public float currentZoom;

    static
    {

        zoomAndPixelPerMeterValues.put(18, 0.30f);
        zoomAndPixelPerMeterValues.put(17, 0.64f);
        zoomAndPixelPerMeterValues.put(16, 1.28f);
        zoomAndPixelPerMeterValues.put(15, 2.59f);
        zoomAndPixelPerMeterValues.put(14, 5.3f);
        zoomAndPixelPerMeterValues.put(13, 10.5f);
    }

    /**
     * Private constructor of the singleton
     */
    private MapUpdaterImpl()
    {
        super();

    }

    /**
     * Returns the lowest zoom level whose table value does not exceed the input, for example 3.0
     * gives 15 because 2.59 <= 3.0 < 5.3. Inputs below 0.64 all give 18. The result is always a
     * key of zoomAndPixelPerMeterValues, so the lookup in doAutoZoom cannot miss.
     */
    private int getBaseZoomLevelForMetersPerPixel(float pixelPerMeter)
    {
        if(pixelPerMeter >= 10.5f)
        {
            return 13;
        }
        else if(pixelPerMeter >= 5.3f)
        {
            return 14;
        }
        else if(pixelPerMeter >= 2.59f)
        {
            return 15;
        }
        else if(pixelPerMeter >= 1.28f)
        {
            return 16;
        }
        else if(pixelPerMeter >= 0.64f)
        {
            return 17;
        }
        else
        {
            return 18;
        }
    }

    /**
     * @return distance to the currently shown Advice; the maximum value of integer means no current advice
     */
    private int getDistanceToAdvice()
    {
        Advice currentAdvice = Advisor.getInstance().getCurrentAdvice();
        return currentAdvice == null ? Integer.MAX_VALUE : currentAdvice.distanceToAdvice;
    }

    /**
     * Returns Singleton instance of the map updater
     * 
     * @return the map updater instance
     */
    public static MapUpdaterImpl getInstance()
    {
        // Holding the lock ensures that concurrent first calls create only one instance.
        synchronized(lock)
        {
            if(instance == null)
            {
                instance = new MapUpdaterImpl();
            }
            return instance;
        }
    }

    /**
     * Computes and sets the auto-zoom level for the current point
     * 
     * @return true if auto-zoom has been done, false otherwise
     */
    public boolean doAutoZoom()
    {
        // The method returns false without touching the zoom while rerouting or when there is no
        // current advice.
        boolean retval = true;

        if(RouteArrayManager.isRerouting())
        {
            retval = false;
        }
        else
        {
            int distToAdvice = getDistanceToAdvice();
            int speed;
            float expectedZoom = 0.0F;

            if(distToAdvice == DTA_UNKNOWN)
            {
                retval = false;
            }
            else
            {
                // The road type is matched by character code against 'A', 'B' and 'S'.
                int currentRoadType = RouteArrayManager.getRouteArrayInstance().getRoadType();
                speed = getAverageSpeed();

                switch(currentRoadType)
                {
                    // Example: distToAdvice 5000 is above 3000 and speed 120 is above 100, so the
                    // target is 3.0 + 20 * 0.05 = 4.0.
                    case 'A':
                        if(distToAdvice > DTA_ROAD_A_FAR)
                        {
                            if(speed < A_ROAD_SLOW_SPEED)
                            {
                                expectedZoom = 2.5f;
                            }
                            else if(speed <= A_ROAD_FAST_SPEED)
                            {
                                expectedZoom = A_VERY_FAR_NORMAL;
                            }
                            else
                            {
                                expectedZoom = A_VERY_FAR_NORMAL + ((speed - A_ROAD_FAST_SPEED) * A_VERY_FAR_FACTOR);
                            }
                        }
                        else if(distToAdvice > DTA_ROAD_A_NEAR)
                        {
                            if(speed < A_ROAD_SLOW_SPEED)
                            {
                                expectedZoom = A_FAR_SLOW;
                            }
                            else if(speed <= A_ROAD_FAST_SPEED)
                            {
                                expectedZoom = A_FAR_NORMAL;
                            }
                            else
                            {
                                expectedZoom = A_FAR_NORMAL + ((speed - A_ROAD_FAST_SPEED) * A_FAR_FAST_ZOOM_FACTOR);
                            }
                        }
                        else
                        {
                            if(speed < A_ROAD_SLOW_SPEED)
                            {
                                expectedZoom = A_CLOSE_SLOW;
                            }
                            else if(speed <= A_ROAD_FAST_SPEED)
                            {
                                expectedZoom = A_CLOSE_NORMAL;
                            }
                            else
                            {
                                expectedZoom = A_CLOSE_FAST;
                            }
                        }
                        // Caps A roads at 6. Only the fast very-far and far branches can go past
                        // it, once the average speed exceeds 160.
                        if(expectedZoom > 3 * 2)
                        {
                            expectedZoom = 3 * 2;
                        }
                        break;
                    case 'B':
                        // In the very-far band, speeds from 50 to 80 already get B_FAR_FAST (2.5).
                        // Above 80 the value grows, for example 100 gives 2.5 + 20 * 0.05 = 3.5.
                        if(distToAdvice > DTA_ROAD_B_FAR)
                        {
                            if(speed < B_ROAD_SLOW_SPEED)
                            {
                                expectedZoom = B_FAR_SLOW;
                            }
                            else if(speed <= B_ROAD_FAST_SPEED)
                            {
                                expectedZoom = B_FAR_FAST;
                            }
                            else
                            {
                                expectedZoom = B_FAR_FAST + ((speed - B_ROAD_FAST_SPEED) * B_VERY_FAR_FACTOR);
                            }
                        }
                        else if(distToAdvice > DTA_ROAD_B_NEAR)
                        {
                            if(speed < B_ROAD_SLOW_SPEED)
                            {
                                expectedZoom = B_FAR_SLOW;
                            }
                            else if(speed <= B_ROAD_FAST_SPEED)
                            {
                                expectedZoom = B_FAR_NORMAL;
                            }
                            else
                            {
                                expectedZoom = B_FAR_FAST;
                            }
                        }
                        else
                        {
                            if(speed < B_ROAD_SLOW_SPEED)
                            {
                                expectedZoom = B_CLOSE_SLOW;
                            }
                            else if(speed <= B_ROAD_FAST_SPEED)
                            {
                                expectedZoom = B_CLOSE_NORMAL;
                            }
                            else
                            {
                                expectedZoom = B_CLOSE_FAST;
                            }
                        }
                        // Caps B roads at 5.0, which only the very-far fast branch exceeds, at
                        // average speeds above 130.
                        if(expectedZoom > 2 * 2.5)
                        {
                            expectedZoom = (float) (2 * 2.5);
                        }
                        break;

                    case 'S':
                        // Example: distToAdvice 300 lies between 250 and 790, and speed 40 lies
                        // between 30 and 70, so the target is S_FAR_NORMAL = 1.5.
                        if(distToAdvice > DTA_ROAD_S_FAR)
                        {
                            if(speed < S_ROAD_SLOW_SPEED)
                            {
                                expectedZoom = S_FAR_SLOW;
                            }
                            else if(speed <= S_ROAD_FAST_SPEED)
                            {
                                expectedZoom = S_FAR_FAST;
                            }
                            else
                            {
                                expectedZoom = S_FAR_FAST + (speed - S_ROAD_FAST_SPEED) * S_VERY_FAR_FACTOR;
                            }
                        }
                        else if(distToAdvice > DTA_ROAD_S_NEAR)
                        {
                            if(speed < S_ROAD_SLOW_SPEED)
                            {
                                expectedZoom = S_FAR_SLOW;
                            }
                            else if(speed <= S_ROAD_FAST_SPEED)
                            {
                                expectedZoom = S_FAR_NORMAL;
                            }
                            else
                            {
                                expectedZoom = S_FAR_FAST;
                            }
                        }
                        else
                        {
                            if(speed < S_ROAD_SLOW_SPEED)
                            {
                                expectedZoom = S_CLOSE_SLOW;
                            }
                            else if(speed <= S_ROAD_FAST_SPEED)
                            {
                                expectedZoom = S_CLOSE_NORMAL;
                            }
                            else
                            {
                                expectedZoom = S_CLOSE_FAST;
                            }
                        }
                        // Caps S roads at 4, which only the very-far fast branch exceeds, at
                        // average speeds above 110.
                        if(expectedZoom > 4)
                        {
                            expectedZoom = 4;
                        }
                        break;
                    default:
                        expectedZoom = UNKNOWN_ROAD_ZOOM;
                        break;
                }

                SysLogFile.getInstance().saveLogs("AUTO ZOOM " + expectedZoom);
                // Trace: a target of 4.0 gives base level 15 (table 2.59), and log2(2.59 / 4.0) is
                // about -0.63, so currentZoom is about 14.37. A target equal to a table value
                // gives exactly that integer level.
                int zoomLevel = getBaseZoomLevelForMetersPerPixel(expectedZoom);
                // This unboxing cannot hit null because the base level always comes from the
                // table's key set.
                float pixelForCurrentZoomLevel = zoomAndPixelPerMeterValues.get(zoomLevel);
                float zoom = ((float) Math.log(pixelForCurrentZoomLevel / expectedZoom) / (float) Math.log(2));
                currentZoom = zoomLevel + zoom;
                SysLogFile.getInstance().saveLogs("NEW AUTO ZOOM IS :" + currentZoom);
                MapSurfaceView.mRenderer.setCurrentZoomLevel(currentZoom);
            }

        }
        return retval;
    }

    /**
     * Adds up all ten slots but divides only by the number of non-zero slots, so {50, 70, 0, ...}
     * gives 120 / 2 = 60. With no non-zero samples, the divisor is forced to 1 and the result is
     * 0. The fraction is dropped by the int cast.
     */
    public int getAverageSpeed()
    {
        double averageSpeed = 0;

        int numberOfSpeed = 0;
        for(int i = 0; i < 10; i++)
        {
            averageSpeed += lastTenSpeeds[i];
            if(lastTenSpeeds[i] != 0)
            {
                numberOfSpeed++;
            }
        }

        if(numberOfSpeed == 0)
        {
            numberOfSpeed = 1;
        }
        averageSpeed = averageSpeed / numberOfSpeed;
        return (int) averageSpeed;
    }

    /**
     * Updates the map
     */
    @Override
    public boolean update()
    {
        SysLogFile.getInstance().saveLogs("Update map");
        NavigationModel model = NavigationModel.getInstance();
        // Requires getDestinations() to hold at least two entries, since index 1 is read.
        Coordinate destinationCoordinate = model.getDestinations()[1].coordinates;

        // The wrap happens before the write so the index stays within 0 to 9. The eleventh sample
        // therefore overwrites slot 0, the oldest one.
        if(mSpeedCount == 10)
        {
            mSpeedCount = 0;
        }

        // Stored before doAutoZoom() runs, so the current tick's speed counts in the average used
        // for this tick's zoom.
        lastTenSpeeds[mSpeedCount] = model.getRawPosition().speed;
        mSpeedCount++;

        SysLogFile.getInstance().saveLogs("COURSE IS  " + model.getRawPosition().course);

        // While panning, zoom and the destination POI are left alone, so the user's view is not
        // overridden; the car POI below is still moved.
        if(!MapSurfaceView.mRenderer.isPanningMode())
        {
            if(ShowMapWorkflow.mapView.isActiveOnTheScreen())
            {
                // Only MODE_NORMAL uses auto-zoom; every other mode gets the fixed pedestrian
                // zoom.
                if(model.getNavigationMode() == NavigationModel.MODE_NORMAL)
                {
                    doAutoZoom();
                }
                else
                {
                    MapSurfaceView.mRenderer.setCurrentZoomLevel(DEFAULT_ZOOM_PEDESTRIAN);
                }

                // The destination POI sits at getPoiIndex() and takes its heading from
                // getPosition(), not from the raw position used for the car.
                MapSurfaceView.mRenderer.updatePOIPosition(MapSurfaceView.mRenderer.getPoiIndex(), destinationCoordinate.longitude,
                        destinationCoordinate.latitude, NavigationModel.getInstance().getPosition().course, false);
            }
        }

        // In pedestrian mode, the POI at getPoiIndex() - 1 is an arrow at the raw position, turned
        // toward the destination. It is updated while the distance is at least
        // ARROW_DISAPPEAR_DISTANCE and deleted once closer.
        if(model.getNavigationMode() == NavigationModel.MODE_PEDESTRIAN)
        {
            if(ARROW_DISAPPEAR_DISTANCE <= SphereGeo.DistanceBetween(model.getPosition(), destinationCoordinate))
            {
                int course = SphereGeo.CalculateCourse(model.getRawPosition(), destinationCoordinate);
                MapSurfaceView.mRenderer.updatePOIPosition(MapSurfaceView.mRenderer.getPoiIndex() - 1, model.getRawPosition().longitude,
                        model.getRawPosition().latitude, course, false);
            }
            else
            {
                MapSurfaceView.mRenderer.deletePOI(MapSurfaceView.mRenderer.getPoiIndex() - 1);
            }
        }

        // The car POI is moved on every tick; its last argument is true only when not panning.
        MapSurfaceView.mRenderer.updatePOIPosition(MapSurfaceView.mRenderer.getCurrentCarPOIIndex(), model.getRawPosition().longitude, model
                .getRawPosition().latitude, model.getRawPosition().course, !MapSurfaceView.mRenderer.isPanningMode());
        // Redraws only after all POI changes for this tick are applied.
        ShowMapWorkflow.mapView.updateMap();

        // Always reports success, even when doAutoZoom() skipped zooming.
        return true;
    }

}
