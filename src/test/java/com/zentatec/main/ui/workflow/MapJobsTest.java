/*
 * Checks tile fetching and the show-on-map screen on top of the program that NavTest starts. The
 * first fix stores the tiles around it. A route gets every tile it has items on stored, while the
 * tile of a rural fix is not stored. A place handed to the map screen is centred, and its tile is
 * fetched when the renderer asks for it and then handed on. Name order runs aPlace first, then
 * theStart, and theTiles last.
 */
package com.zentatec.main.ui.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.zentatec.main.AppTestRunner;
import com.zentatec.main.R;
import com.zentatec.main.core.Coordinate;
import com.zentatec.main.core.NavigationModel;
import com.zentatec.main.core.routearray.RouteArrayManager;
import com.zentatec.main.ui.TileStartupPrefetcher;
import com.zentatec.main.ui.mapdrawer.MapRenderer;
import com.zentatec.main.ui.mapdrawer.MapSurfaceView;
import com.zentatec.main.ui.mapdrawer.TileAgent;
import com.zentatec.main.ui.mapdrawer.TileDescriptor;
import com.zentatec.main.ui.osmtiles.TileUpdater;

import java.util.concurrent.Callable;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

/**
 * Show a place on the map (job 11) and the map tiles (job 19). The navigation runs last: the map it
 * leaves keeps asking for its shown tiles.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapJobsTest extends NavTest {

    /**
     * The condition holds once the tile store has data for the tile's x, y and zoom.
     */
    static Callable<Boolean> stored(final TileDescriptor tile) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return TileStartupPrefetcher.routeDAO.getTileData(tile.tileX, tile.tileY, tile.zoom, 0) != null;
            }
        };
    }

    @Test
    public void theStartStoresTheTilesAroundTheFirstPosition() throws Exception {
        // JUnit builds a new test instance for each method, so last is null and this fix has no
        // distance or course from an earlier one.
        fix(START[0], START[1], 0);
        TileDescriptor here = TileAgent.getTileDescriptorForPosition((float) START[0], (float) START[1]);
        await("the tile of the first position", stored(here));
        await("the tile north of it, where the town goes on", stored(new TileDescriptor(here.tileX, here.tileY - 1, 13)));
    }

    @Test
    public void theTilesTheRouteRunsThroughAreFetched() throws Exception {
        fix(10.50, 51.10, 0); // the first position: out in the country, the town's tiles are not fetched
        // At 100 km/h, fix moves the clock on by the driving time for the distance, and by at
        // least one second.
        fix(START[0], START[1], 100); // driven into town
        byCar(startNavigation(NavigationJobsTest.RINGSTRASSE[0], NavigationJobsTest.RINGSTRASSE[1]));
        await("the route's tiles, stored", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // The check starts false when no tiles are listed, so a route not yet filled in
                // cannot pass; otherwise each tile carrying route items must be stored.
                boolean all = !RouteArrayManager.getRouteArrayInstance().tilesAndRI.isEmpty();
                for (java.util.Map.Entry<TileDescriptor, java.util.Vector<Integer>> tile : RouteArrayManager.getRouteArrayInstance().tilesAndRI.entrySet()) {
                    all &= tile.getValue().isEmpty() || stored(tile.getKey()).call(); // those it has items on
                }
                return all;
            }
        });
        TileDescriptor country = TileAgent.getTileDescriptorForPosition(10.50f, 51.10f);
        // The rural first fix's tile, looked up at zoom 13, is absent, so that fix caused no
        // fetch.
        assertNull("a tile beyond the map's area (101) is not stored", TileStartupPrefetcher.routeDAO.getTileData(country.tileX, country.tileY, 13, 0));
    }

    @Test
    public void aPlaceShownOnTheMapIsCentredAndItsTileFetched() throws Exception {
        fix(10.50, 51.10, 0); // the first position: out in the country, the town's tiles are not fetched
        Coordinate market = new Coordinate(10.3840f, 51.0415f);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShowMapWorkflow.class);
        // The market coordinate goes in the intent as the centre the map screen opens on.
        intent.putExtra(ShowMapWorkflow.BUNDLE_KEY_CENTER_POSITION, market);
        ActivityController<ShowMapWorkflow> screen = Robolectric.buildActivity(ShowMapWorkflow.class, intent).setup();
        ShowMapWorkflow map = screen.get();
        // Showing a place does not start a navigation.
        assertFalse(NavigationModel.getInstance().isNavigation());
        assertEquals(View.VISIBLE, map.findViewById(R.id.mapControls).getVisibility());
        // After the jump to the active place, the market's tile must be among the tiles on
        // display.
        click(map, R.id.btnToActivePoi);
        TileDescriptor tile = TileAgent.getTileDescriptorForPosition(market.longitude, market.latitude);
        assertTrue("the place lies in the shown tiles", TileUpdater.getInstance().tileIsDisplayed(tile));
        // the renderer (native, a stand-in here) asks for each tile it draws
        assertFalse(stored(tile).call());
        // Before this call the tile is not stored, so the wait below shows that this request led
        // to the fetch.
        MapSurfaceView.mRenderer.DownloadTile(tile.tileX, tile.tileY, tile.zoom);
        await("the place's tile, stored and handed to the renderer", stored(tile));
        await("handed to the renderer", new Callable<Boolean>() {
            public Boolean call() {
                // The hand-off is done once the renderer's pending tile set is empty and its
                // POI-tile flag is cleared.
                return MapRenderer.currentTiles.isEmpty() && !MapSurfaceView.mRenderer.downloadPOITiles;
            }
        });

        // the user switches to another app and back, twice
        screen.pause().resume().pause().resume();
        // The location service's shadow is taken as the runner's legacy GPS-status shadow in order
        // to count its listeners. After two pause/resume cycles exactly one must remain.
        AppTestRunner.LegacyGpsStatus gps = Shadow.extract(map.getSystemService(Context.LOCATION_SERVICE));
        assertEquals("one GPS status listener", 1, gps.gpsStatusListeners.size());
    }
}
