/*
 * Connects the map's GL surface to a native rendering engine. Surface, draw, pan, zoom, rotate,
 * style and POI calls are forwarded to native methods. Tiles come from the local route store or,
 * if absent, from TileUpdater, whose data returns through notifyTileDataReceived. Route and trail
 * geometry for a tile is built here and pushed through the native completion methods. Android text
 * and bitmap helpers rasterize labels and resource images into the GL texture currently bound.
 */
package com.zentatec.main.ui.mapdrawer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.os.Build;

import com.zentatec.main.R;
import com.zentatec.main.core.NavigationModel;
import com.zentatec.main.core.Position;
import com.zentatec.main.core.RouteForTile;
import com.zentatec.main.core.positioning.RawPositionHistory;
import com.zentatec.main.core.routearray.RouteArrayManager;
import com.zentatec.main.core.simulation.SysLogFile;
import com.zentatec.main.ui.TileStartupPrefetcher;
import com.zentatec.main.ui.osmtiles.TileUpdater;
import com.zentatec.main.ui.osmtiles.TilesUpdateListener;
import com.zentatec.main.ui.workflow.ShowMapWorkflow;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * onDrawFrame and the pan, rotate, zoom and POI methods are synchronized on this renderer, so none
 * of them runs while nativeDrawFrame is drawing a frame; setCourse and setCurrentZoomLevel are not
 * locked.
 */
public class MapRenderer implements GLSurfaceView.Renderer, TilesUpdateListener
{
  private static final String MODEL_HTC_G1 = "G1";
  private static final int TEXT_COUNT = 50;
  private static final float DENSITY_DEFAULT = 160.0f;
  private Context mContext;
  public int mCarTextureID_2D;
  public int mCarTextureID_25D;
  public int pedestrianTextureID;
  private boolean render2D = true;
  public int pedestrianDestinationArrowTextureID;
  public int poiTextureID;
  private int poiIndex;
  /**
   * Native ID of the car POI as returned by addPOI; MapSurfaceView deletes the POI with this ID
   * before adding its replacement.
   */
  private int currentCarPOIIndex;
  /**
   * Stays false until the first navigation drag in MapSurfaceView, which runs its switch to map
   * controls only while this is false.
   */
  private boolean panningMode;
  /**
   * Fixed once per process by the static block and passed as the last argument of every
   * nativeSetStyle call.
   */
  private static boolean enableText;
  public int width;
  public int height;
  private boolean drawTrail = false;
  /**
   * Shared by MeasureText, ShortenText and CreateTextTexture; MeasureText sets the text size that
   * the other two then measure and draw with.
   */
  private Paint mTextPaint;

  static
  {
    final String model = Build.MODEL;
    SysLogFile.getInstance().saveLogs("Phone model is " + model);
    // if the model is G1 - turn off the vector text rendering
    // for the rest of the models turn on the vector rendering
    if (-1 == model.indexOf(MODEL_HTC_G1))
    {
      enableText = true;
    }
    else
    {
      enableText = false;
    }
  }

  public MapRenderer(Context context, int width, int height)
  {
    this.mContext = context;
    this.width = width;
    this.height = height;

    // Finalize comes before initialize, and every nativeAddTexture call after both, so textures
    // join the state set up with the density scale and the text count of 50.
    nativeFinalize();
    // Scale relative to the 160 dpi baseline: a 240 dpi screen gives 160/240 ≈ 0.67, a 320 dpi
    // screen 0.5.
    final float densityScale = DENSITY_DEFAULT / context.getResources().getDisplayMetrics().densityDpi;

    nativeInitialize(densityScale, TEXT_COUNT);
    // Drawable resource IDs are passed in; the IDs returned for these eight textures are not kept,
    // while the five below are stored in public fields for use as POI texture IDs.
    nativeAddTexture(R.drawable.wrsh0z0);
    nativeAddTexture(R.drawable.wrsh1z0);
    nativeAddTexture(R.drawable.wrsh0z0night);
    nativeAddTexture(R.drawable.wrsh1z0night);
    nativeAddTexture(R.drawable.route);
    nativeAddTexture(R.drawable.route_night);
    nativeAddTexture(R.drawable.loading_tile);
    nativeAddTexture(R.drawable.loading_tile_night);
    mCarTextureID_2D = nativeAddTexture(R.drawable.nav_map_car_position_2d);
    mCarTextureID_25D = nativeAddTexture(R.drawable.nav_map_car_position_25d);
    pedestrianTextureID = nativeAddTexture(R.drawable.nav_map_pedestrian_position);
    pedestrianDestinationArrowTextureID = nativeAddTexture(R.drawable.nav_map_destination_arrow);
    poiTextureID = nativeAddTexture(R.drawable.destination_flag);

    // delete already existed POIs
    nativeDeleteAllPOIs();

    // initialize Paint object used to display text in the map
    mTextPaint = new Paint();
    mTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
    mTextPaint.setAntiAlias(true);
    mTextPaint.setAlpha(0xff);
  }

  @Override
  public void onSurfaceCreated(GL10 gl, EGLConfig config)
  {
    nativeSurfaceCreated();
  }

  @Override
  public void onSurfaceChanged(GL10 gl, int width, int height)
  {
    // Also reached from MapSurfaceView.repaint with a null GL object, which is not read here.
    nativeSurfaceChanged(width, height);
  }

  /**
   * Rasterizes one label into an 8-bit alpha texture; outvalue needs at least four slots and ends
   * as MeasureText fills it, except that a label wider than its texture is cut by ShortenText and
   * slot 0 set to the texture width. The baseline sits at ceil(-ascent), so the tallest glyphs
   * touch the top row.
   */
  @SuppressWarnings("unused")
  private void CreateTextTexture(String text, int size, int[] outvalue)
  {
    // replace the comma-below letters with their cedilla forms
   text = text.replace("\u021b", "\u0163").replace("\u021a", "\u0162").replace("\u0218", "\u015E").replace("\u0219", "\u015F");
    MeasureText(text, size, outvalue);
    // Example: a 300 px wide label gets a 256 px texture, the cap, so it is shortened and
    // outvalue[0] becomes 256.
    if (outvalue[0] > outvalue[2])
    {
      text = ShortenText(text, outvalue[2]);
      outvalue[0] = outvalue[2];
    }

    Bitmap bitmap = Bitmap.createBitmap(outvalue[2], outvalue[3], Bitmap.Config.ALPHA_8);

    Canvas canvas = new Canvas(bitmap);
    bitmap.eraseColor(0x00000000);
    canvas.drawText(text, 0, (int) Math.ceil(-mTextPaint.ascent()), mTextPaint);
    // Fills level 0 of whatever texture is bound to GL_TEXTURE_2D, so the target must be bound on
    // the GL thread beforehand.
    GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_ALPHA, bitmap, GL10.GL_UNSIGNED_BYTE, 0);

    bitmap.recycle();
  }

  @Override
  public synchronized void onDrawFrame(GL10 gl)
  {
    nativeDrawFrame();
  }

  /**
   * Uploads a raw resource image as RGBA into the texture bound to GL_TEXTURE_2D. The stream is
   * closed in finally even if decoding throws, and an IOException from close is ignored.
   */
  private void LoadTexture(int ID)
  {
    InputStream is = mContext.getResources().openRawResource(ID);
    Bitmap bitmap;
    try
    {
      // copy the decoded image into a mutable ARGB_8888 bitmap
      bitmap = BitmapFactory.decodeStream(is).copy(Bitmap.Config.ARGB_8888, true);
    }
    finally
    {
      try
      {
        is.close();
      }
      catch (IOException e)
      {
      }
    }
    GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, bitmap, 0);
    bitmap.recycle();
  }

  /**
   * Slots 0 and 1 get the text width and the height (ascent plus descent, each rounded up); slots
   * 2 and 3 the next power of two at or above each, capped at 2^8 = 256. Example: width 100 gives
   * log2 ≈ 6.64, rounded up to 7, so 128; height 20 gives 5, so 32. Width 0 makes log return
   * negative infinity, which casts to Integer.MIN_VALUE, and the shift uses only its low five
   * bits, giving 1.
   */
  private void MeasureText(String text, int size, int[] outvalue)
  {
    // compute boundaries
    mTextPaint.setTextSize(size);
    int ascent = (int) Math.ceil(-mTextPaint.ascent());
    int descent = (int) Math.ceil(mTextPaint.descent());
    int width = (int) Math.ceil(mTextPaint.measureText(text));
    int height = ascent + descent;
    int dx, dy;
    {
      dx = (int) Math.ceil(Math.log(width) / Math.log(2));
      dy = (int) Math.ceil(Math.log(height) / Math.log(2));

      if (dx > 8) dx = 8;
      if (dy > 8) dy = 8;

      dx = (1 << dx);
      dy = (1 << dy);
    }
    outvalue[0] = width;
    outvalue[1] = height;
    outvalue[2] = dx;
    outvalue[3] = dy;
  }

  /**
   * Keeps the longest prefix whose width with "..." appended stays below dx, then appends "...";
   * the loop stops at the first candidate measuring dx or more. If even the first character does
   * not fit, the result is "..." alone. Measurement uses the size MeasureText last set.
   */
  private String ShortenText(String text, int dx)
  {
    // replace the comma-below letters with their cedilla forms
      text = text.replace("\u021b", "\u0163").replace("\u021a", "\u0162").replace("\u0218", "\u015E").replace("\u0219", "\u015F");
    StringBuffer str = new StringBuffer("");
    int i;
    for (i = 0; i < text.length(); i++)
    {
      int len = (int) Math.ceil(mTextPaint.measureText(str.toString() + text.charAt(i) + "..."));
      if (len >= dx) break;
      str.append(text.charAt(i));
    }
    str.append("...");
    return str.toString();
  }

  // -----------------------------------------------------------------------------

  @Override
  public void notifyTileDataReceived(byte[] tileDataReceived)
  {
    SysLogFile.getInstance().saveLogs("Notify the renderer " + Thread.currentThread().getId());
    downloadPOITiles = false;
    // call the native method
    nativeTileRequestComplete(tileDataReceived);
    if (ShowMapWorkflow.mapView != null)
    {
      ShowMapWorkflow.mapView.updateMap();
    }
  }

  public void onPause()
  {
    nativePause();
  }

  public void onResume()
  {
    nativeResume();
  }

  /**
   * The course is reset to 0 before every pan.
   */
  public synchronized void panView(float dx, float dy)
  {
    SysLogFile.getInstance().saveLogs("PAN THE VIEW");
    setCourse((float) 0);
    nativePanView(dx, dy);
  }

  public synchronized void rotateView(float course)
  {
    nativeRotateView(course);
  }

  public synchronized void stopPaning()
  {
    panningMode = false;
  }

  public void setCourse(float dAzimuth)
  {
    nativeSetCourse(dAzimuth);
  }

  public void setCurrentZoomLevel(float zoomLevel)
  {
    nativeSetZoom(zoomLevel);
  }

  /**
   * Returns the native ID of the new POI, which callers keep to update or delete it; focus is
   * passed as the native always_visible flag.
   */
  synchronized public int addPOI(float longitude, float latitude, float course, int textureID, float width, float height, boolean focus)
  {
    return nativeAddPOI(longitude, latitude, course, textureID, width, height, focus);
  }

  synchronized public void deletePOI(int poiID)
  {
    nativeDeletePOI(poiID);
  }

  synchronized public void updatePOIPosition(int poiID, float longitude, float latitude, float course, boolean screenCenter)
  {
    // The native update_current_position flag is always true.
    nativeUpdatePOIPosition(poiID, longitude, latitude, course, screenCenter, true);
  }

  synchronized public void zoomView(float factor)
  {
    nativeZoomView(factor);
  }

  /**
   * @return anchor for zoom to route
   */
  public int[] getAnchor()
  {
    int[] result = new int[3];
    nativeGetAnchor(result);
    return result;
  }

  /**
   * The fifth native argument is always true and the sixth is enableText; each style change is
   * followed by a native pause and resume.
   */
  public void setMapStyle(boolean style, boolean viewDimension, boolean showRoute, boolean showLandscape)
  {
    SysLogFile.getInstance().saveLogs("ARE THE TEXT ENABLED OR NOT? " + enableText);
    nativeSetStyle(style, viewDimension, showRoute, showLandscape, true, enableText);
    nativePause();
    nativeResume();
  }

  /**
   * @return current zoom level
   */
  public float getCurrentZoomLevel()
  {
    return nativeGetZoom();
  }

  /**
   * Set by DownloadTile when a tile must be requested from TileUpdater and cleared when tile data
   * arrives in notifyTileDataReceived; the local store path leaves it unchanged.
   */
  public boolean downloadPOITiles;

  public int getCurrentCarPOIIndex()
  {
    return currentCarPOIIndex;
  }

  public void setCurrentCarPOIIndex(int currentCarPOIIndex)
  {
    this.currentCarPOIIndex = currentCarPOIIndex;
  }

  public boolean isPanningMode()
  {
    return panningMode;
  }

  public void setPanningMode(boolean flag)
  {
    this.panningMode = flag;
  }

  public int getPoiIndex()
  {
    return poiIndex;
  }

  public void setPoiIndex(int poiIndex)
  {
    this.poiIndex = poiIndex;
  }

  public boolean isRender2D()
  {
    return render2D;
  }

  public void setRender2D(boolean render2D)
  {
    this.render2D = render2D;
  }

  public boolean isDrawTrail()
  {
    return drawTrail;
  }

  public void setDrawTrail(boolean drawTrail)
  {
    this.drawTrail = drawTrail;
  }

  /*******************************************************************************************************
   * ************************ NATIVE METHODS **************************************************************
   ********************************************************************************************************/
  private native void nativePanView(float dx, float dy);

  private native void nativeRotateView(float course);

  private native void nativeFinalize();

  private native void nativePause();

  private native void nativeResume();

  private native void nativeSetCourse(float dAzimuth);

  private native void nativeSetZoom(float zoomLevel);

  private native void nativeSetPosition(float longitude, float latitude, float course);

  private native void nativeInitialize(float scale, int n_text);

  private native int nativeAddTexture(int size);

  private native int nativeAddPOI(float longitude, float latitude, float course, int texture_id, float width, float height, boolean always_visible);

  private native void nativeDeletePOI(int poi_id);

  private native void nativeDeleteAllPOIs();

  private native void nativeDeleteTexture(int texture_id);

  private native void nativeUpdatePOIAttributes(int poi_id, int texture_id, float width, float height, boolean allways_visible);

  private native void nativeUpdatePOIPosition(int poi_id, float longitude, float latitude, float course, boolean center_in_screen, boolean update_current_position);

  private native int nativeGetPOICount();

  private native void nativeZoomView(float factor);

  private native void nativeDrawFrame();

  private native void nativeSurfaceChanged(int width, int height);

  private native void nativeSurfaceCreated();

  private native void nativeTileRequestComplete(byte[] buffer);

  private native void nativeRouteRequestComplete(int tilex, int tiley, int zoom, int pathCount, int[] pathLength, float[] buffer);

  private native void nativeTrailRequestComplete(int tilex, int tiley, int zoom, int trailCount, int[] pathLength, float[] buffer);

  private native void nativeFocusPOI(int poi_id);

  private native void nativeGetAnchor(int[] result);

  /**
   * @return course
   */
  private native float nativeGetCourse();

  /**
   * @return current zoom level
   */
  private native float nativeGetZoom();

  private native void nativeClearRoute();

  private native void nativeClearRouteTiles(int[] tiles);

  private native void nativeClearTrailTiles(int[] tiles);

  private native void nativeSetStyle(boolean style, boolean viewDimension, boolean showRoute, boolean showLandscape, boolean h, boolean enableText);

  private native void nativeCleaTrail();

  /**
   * Loads the tile from the local database or requests it from the tile updater
   * 
   * @param tileX
   * @param tileY
   * @param tileZ
   */
  public void DownloadTile(final int tileX, final int tileY, final int tileZ)
  {
    // The local lookup is keyed by the tile coordinates plus the current navigation mode. A stored
    // tile goes to nativeTileRequestComplete on a new thread, without a redraw request; a missing
    // one is recorded in currentTiles and requested from TileUpdater with this renderer as
    // listener.
    SysLogFile.getInstance().saveLogs("TILE DOWNLOAD " + tileX + " " + tileY + " " + tileZ);
    final int tileMode = NavigationModel.getInstance().getNavigationMode();
    // check if the tile is already stored locally
    final byte[] tileData = TileStartupPrefetcher.routeDAO.getTileData(tileX, tileY, tileZ, tileMode);

    if (null != tileData)
    {
      SysLogFile.getInstance().saveLogs("TILE UPDATER >> TILE ALREADY EXISTS  <<");
      new Thread(new Runnable() {
        @Override
        public void run()
        {
          nativeTileRequestComplete(tileData);
        }
      }).start();

    }
    else
    {
      downloadPOITiles = true;
      final TileDescriptor tileIdentifier = new TileDescriptor(tileX, tileY, tileZ);
      tileIdentifier.tileMode = tileMode;
      currentTiles.put(tileIdentifier, 0);
      TileUpdater.getInstance().notifyTilesNeeded(tileIdentifier, this, true);

    }
  }

  /**
   * Static, so shared by every renderer; only DownloadTile adds to it here, always with value 0,
   * and nothing here removes entries.
   */
  public static Hashtable<TileDescriptor, Integer> currentTiles = new Hashtable<TileDescriptor, Integer>();

  public void clearRoutes()
  {
    SysLogFile.getInstance().saveLogs("CLEAR ALL ROUTES");
    // call the native method
    nativeClearRoute();
  }

  public void clearRoutes(int[] tiles)
  {
    SysLogFile.getInstance().saveLogs("CLEAR ROUTES");
    nativeClearRouteTiles(tiles);
  }

  public void GetRoute(final int tileX, final int tileY, final int tileZ)
  {
    // During navigation the tile's route is sent only when it has at least one path, otherwise
    // nothing is sent. Outside navigation an empty route is sent, which passes the check in
    // routeRequestComplete since 0 * 2 equals 0.
    SysLogFile.getInstance().saveLogs("GET ROUTE FOR TILE " + tileX + " " + tileY + " " + tileZ);
    if (NavigationModel.getInstance().isNavigation())
    {
      final RouteForTile routePath = RouteArrayManager.getInstance().getRouteForTile(new TileDescriptor(tileX, tileY, tileZ));
      if (null != routePath && routePath.getPathCount() > 0)
      {
        this.routeRequestComplete(tileX, tileY, tileZ, routePath.getPathCount(), routePath.getPathLength(), routePath.getPoints());
      }
    }
    else
    {
      this.routeRequestComplete(tileX, tileY, tileZ, 0, new int[0], new float[0]);
    }

  }

  /**
   * Collects the parts of the raw position history that lie in the given tile and passes them to the native trail renderer.
   * 
   * @param tileX
   * @param tileY
   * @param tileZ
   */
  public void GetTrail(final int tileX, final int tileY, final int tileZ)
  {
    // These empty values are what gets sent outside pedestrian mode or when the history is empty.
    int trailCount = 0;
    int[] pathLength = new int[0];
    float[] pathVertexArray = new float[0];
    if (NavigationModel.getInstance().getNavigationMode() == NavigationModel.MODE_PEDESTRIAN)
    {
      final ArrayList<Float> positionArray = new ArrayList<Float>();
      final ArrayList<Integer> pathLengthArray = new ArrayList<Integer>();
      final RawPositionHistory history = NavigationModel.getInstance().getRawPositionHistory();
      int currentLength = 0;

      if (null != history && history.getHistory() != null && history.getHistory().length > 0)
      {
        // Each run of consecutive in-tile positions becomes one path, extended by the history
        // entry just before the run, if any, and by the first counted position after it. Example:
        // A out, B in, C in, D out, E in gives paths A-B-C-D and D-E, so pathLength is [4, 2] with
        // 12 floats.
        boolean inTile = false;
        final Position[] rawPositionHistory = history.getHistory();
        for (int historyIndex = 0; historyIndex < rawPositionHistory.length; historyIndex++)

        {
          final Position position = rawPositionHistory[historyIndex];
          // Entries without GPS info or with dilution of 30 or more are skipped without ending or
          // starting a path; tile membership compares only tileX and tileY, not zoom.
          if (null != position.gpsinfo && position.gpsinfo.dilution < 30)
          {
            if (position.tileBelongingTo.tileX != tileX || position.tileBelongingTo.tileY != tileY)
            {
              if (inTile)
              {
                positionArray.add(position.longitude);
                positionArray.add(position.latitude);
                currentLength++;
              }
              inTile = false;
            }
            else
            {
              if (!inTile)
              {
                // A path's length is pushed only when the next path starts or after the loop, so
                // pathLengthArray ends with exactly trailCount entries.
                if (currentLength > 0)
                {
                  pathLengthArray.add(currentLength);
                  currentLength = 0;
                }
                trailCount++;

                if (historyIndex > 0)
                {
                  // add previous position
                  final Position previousPosition = rawPositionHistory[historyIndex - 1];
                  positionArray.add(previousPosition.longitude);
                  positionArray.add(previousPosition.latitude);
                  currentLength++;
                }

              }

              currentLength++;
              positionArray.add(position.longitude);
              positionArray.add(position.latitude);
              inTile = true;
            }
          }

        }
        if (currentLength > 0)
        {
          pathLengthArray.add(currentLength);
          pathLength = new int[trailCount];
          for (int i = 0; i < trailCount; i++)
          {
            pathLength[i] = pathLengthArray.get(i);
          }

        }

        if (positionArray.size() > 0)
        {
          pathVertexArray = new float[positionArray.size()];

          for (int positionIndex = 0; positionIndex < positionArray.size(); positionIndex++)
          {
            pathVertexArray[positionIndex] = positionArray.get(positionIndex);
          }
        }

      }
    }

    SysLogFile.getInstance().saveLogs("GET TRAIL " + tileX + " " + tileY + " " + tileZ + " " + trailCount + " " + (pathLength.length > 0 ? pathLength[0] : pathLength.length) + " " + pathVertexArray.length);

    nativeTrailRequestComplete(tileX, tileY, tileZ, trailCount, pathLength, pathVertexArray);

  }

  /**
   * Sums pathLength into a point count and forwards only when buffer holds two floats per point;
   * otherwise nothing reaches the native side. Example: pathLength [3, 2] means 5 points, so
   * buffer must have 10 floats. pathCount is passed on unchecked, and every float is logged first.
   */
  public void routeRequestComplete(int tilex, int tiley, int zoom, int pathCount, int[] pathLength, float[] buffer)
  {
    SysLogFile.getInstance().saveLogs("ROUTE REQUEST COMPLETED FOR TILE  " + tilex + " " + tiley + "  " + pathCount + " " + buffer.length);
    for (int point = 0; point<buffer.length; point++){
      SysLogFile.getInstance().saveLogs("ROUTE REQUEST COMPLETED POINT " + buffer[point]);
    }
   
    int totalLength = 0;
    for (int path = 0; path < pathLength.length; path++)
    {
      totalLength += pathLength[path];
    }
    
    if (totalLength*2 == buffer.length){
            nativeRouteRequestComplete(tilex, tiley, zoom, pathCount, pathLength, buffer);
    }
    
  }
}
