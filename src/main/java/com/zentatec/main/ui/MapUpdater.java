package com.zentatec.main.ui;

import com.zentatec.main.core.EngineComponent;
import com.zentatec.main.core.routearray.RouteArrayManager;
import com.zentatec.main.core.simulation.SysLogFile;
import com.zentatec.main.device.Device;
import com.zentatec.main.util.TimerUtil;

import java.util.TimerTask;

/**
 * Base for map updaters. It also tracks whether free heap is too low to load map data.
 */
public abstract class MapUpdater implements EngineComponent
{

    /** See: Device.getFreeMemory() */
    private static final long MINHEAPMEMORY = 10240;

    /**
     * Returns true if enough heap memory is free, taking a pending route packet into account, false if not.
     * 
     * @return true if enough memory is available
     */
    private static boolean isEnoughMemoryAvailable()
    {
        // With a route packet pending, more than 50 kB (51200) must be free. Equality counts as
        // too little.
        if(RouteArrayManager.isPacketPending() && 50 * 1024 >= Device.getFreeMemory())
        {
            return false;
        }
        if(MINHEAPMEMORY >= Device.getFreeMemory())
        {
            return false;
        }
        return true;
    }

    /**
     * Contains next data packet
     */
    public static byte[] detailRawData;

    /**
     * Set while there is not enough memory for loading maps.
     */
    protected volatile boolean outOfMemory;

    protected MapUpdater()
    {
    }

    @Override
    public abstract boolean update();

    public void notifyOutOfMemoryError()
    {
        // Each call schedules its own poller. It runs at once and then every 5000 ms, keeps
        // outOfMemory set while memory is short, and clears it and cancels itself once enough is
        // free.
        final TimerTask memoryChecker = new TimerTask()
        {

            @Override
            public void run()
            {
                if(!MapUpdater.isEnoughMemoryAvailable())
                {
                    SysLogFile.getInstance().saveLogs("Out of memory for loading MAPS (" + (Device.getFreeMemory() >> 10) + " kB)");
                    // The field is volatile so other threads see the value written on the timer
                    // thread.
                    MapUpdater.this.outOfMemory = true;
                }
                else
                {
                    MapUpdater.this.outOfMemory = false;
                    cancel();
                    SysLogFile.getInstance().saveLogs("Enough Memory");
                }

            }

            @Override
            public String toString()
            {
                return "com.navigon.mn.ui.MapUpdater$MemoryChecker[]"; //$NON-NLS-1$
            }
        };
        TimerUtil.getTimer().schedule(memoryChecker, 0, 5000);
    }
}
