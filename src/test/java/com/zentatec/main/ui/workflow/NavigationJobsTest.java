package com.zentatec.main.ui.workflow;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import com.zentatec.main.R;
import com.zentatec.main.core.NavigationModel;
import com.zentatec.main.core.advisor.Advisor;
import com.zentatec.main.core.routearray.RouteArrayManager;

import java.util.concurrent.Callable;

import org.junit.Test;

public class NavigationJobsTest extends NavTest {

    /** Hauptstraße east through the roundabout, then left into Ringstraße. */
    static final double[] ROUTE = { 10.3750, 51.04005, 10.3760, 51.0401, 10.3780, 51.0400, 10.3815, 51.0400, 10.38165, 51.03977,
            10.3820, 51.03968, 10.38235, 51.03977, 10.3825, 51.0400, 10.3860, 51.0400, 10.3900, 51.0400, 10.3900, 51.0420 };

    static final byte[] PNG = java.util.Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");
    static void probe(final String w) throws Exception {
        Thread t = new Thread(new Runnable() { public void run() {
            try { System.out.println("PROBE " + w + " " + android.os.Trace.isTagEnabled(1L)); System.out.println("PROBE img " + javax.microedition.lcdui.Image.createImage(PNG, 0, PNG.length)); } catch (Throwable e) { System.out.println("PROBE " + w + " " + e); }
        }});
        t.start(); t.join();
        try { System.out.println("PROBE main " + w + " " + android.os.Trace.isTagEnabled(1L)); } catch (Throwable e) { System.out.println("PROBE main " + w + " " + e); }
    }

    @Test
    public void carNavigationReachesTheMapWithTheRouteAndAnAdvice() throws Exception {
        probe("before");
        StartNavigationWorkflow nav = startNavigation(10.3900, 51.0420);
        probe("after");
        assertNotNull(nav.findViewById(R.id.carBT));
        click(nav, R.id.carBT);
        click(nav, R.id.legalInfoOK);
        ShowMapWorkflow map = waitForMap(nav);
        System.out.println("MAP " + map + " mode " + NavigationModel.getInstance().getNavigationMode());
        waitFor("first packet", new Callable<Boolean>() {
            public Boolean call() {
                return RouteArrayManager.getRouteAvailablePercent() > 0;
            }
        });
        drive(ROUTE, 20, 40, new Callable<Boolean>() {
            public Boolean call() {
                System.out.println("ADVICE " + Advisor.getInstance().getCurrentAdvice() + " pos " + NavigationModel.getInstance().getPosition());
                return false;
            }
        });
    }
}
