/*
 * Hosts the map renderer in a GLSurfaceView that draws only on request and turns touch drags into
 * pans. During navigation the first drag switches from guidance to map browsing: 2D style, map
 * controls shown, guidance views hidden, panning mode on; later drags only pan until that mode is
 * cleared. setContext must be called before such a drag, since the activity is used to find the
 * views.
 */
package com.zentatec.main.ui.mapdrawer;

import android.app.Activity;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.zentatec.main.R;
import com.zentatec.main.core.NavigationModel;
import com.zentatec.main.core.simulation.SysLogFile;

public class MapSurfaceView extends GLSurfaceView
{

  /**
   * Static, so each constructed view replaces the renderer held here for every user of the field.
   */
  public static MapRenderer mRenderer;

  private float mPreviousX;
  private float mPreviousY;
  private boolean activeOnTheScreen;
  private Activity context;

  public MapSurfaceView(Context context, AttributeSet attr)
  {
    super(context, attr);
    activeOnTheScreen = true;

    // Set the Renderer for drawing on the GLSurfaceView
    setEGLConfigChooser(true);
    // Size is read while the view is still being constructed; repaint later copies the current
    // size into the renderer.
    mRenderer = new MapRenderer(context, this.getWidth(), this.getHeight());
    setRenderer(mRenderer);

    // Render the view only when there is a change in the drawing data
    setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
  }

  public static final int DEFAULT_ZOOM_LEVEL = 13;
  public static final int MAP_MINIMUM_ZOOM_LEVEL = 14;
  public static final int MAP_MAXIMUM_ZOOM_LEVEL = 18;

  @Override
  public boolean onTouchEvent(MotionEvent e)
  {
    SysLogFile.getInstance().saveLogs(" TOUCH EVENT  ");

    float x = e.getX();
    float y = e.getY();
    switch (e.getAction())
    {
    case MotionEvent.ACTION_MOVE:

      // Deltas are measured from the previous event, stored for every action, so a slow drag whose
      // steps are each 3 px or less on both axes never pans.
      float dx = x - mPreviousX;
      float dy = y - mPreviousY;
      SysLogFile.getInstance().saveLogs("PAN VIEW IS NAVIGATION " + NavigationModel.getInstance().isNavigation());
      if (NavigationModel.getInstance().isNavigation())
      {

        // The else branch runs on the first navigation drag only, since it ends by turning panning
        // mode on.
        if (mRenderer.isPanningMode())
        {
          SysLogFile.getInstance().saveLogs("PAN VIEW PANNING MODE ");
          if ((Math.abs(dx) > 3) || (Math.abs(dy) > 3))
          {
            mRenderer.panView(dx, dy);

          }
        }
        else
        {
          SysLogFile.getInstance().saveLogs("PAN VIEW SHOW THE MAP CONTROLS ");
          mRenderer.setRender2D(true);
          // change map style
          mRenderer.setMapStyle(NavigationModel.getInstance().isDayView(), mRenderer.isRender2D(), true, mRenderer.isDrawTrail());

          if (NavigationModel.getInstance().getNavigationMode() == NavigationModel.MODE_NORMAL)
          {
            // In normal mode the car POI is rebuilt with the 2D car texture at the raw position,
            // and its new ID replaces the old one.
            mRenderer.deletePOI(mRenderer.getCurrentCarPOIIndex());
            mRenderer.setCurrentCarPOIIndex(mRenderer.addPOI(NavigationModel.getInstance().getRawPosition().longitude, NavigationModel.getInstance().getRawPosition().latitude, NavigationModel.getInstance()
                .getRawPosition().course, mRenderer.mCarTextureID_2D, 128f, 128f, true));
          }

          ((RelativeLayout) context.findViewById(R.id.mapControls)).setVisibility(View.VISIBLE);
          ((Button) context.findViewById(R.id.btnToNavigation)).setVisibility(View.VISIBLE);
          final View navigationView = context.findViewById(R.id.navigationView);
          if (null != navigationView)
          {
            navigationView.setVisibility(View.GONE);
          }

          final View reroutingView = context.findViewById(R.id.reroutingView);
          if (null != reroutingView)
          {
            reroutingView.setVisibility(View.GONE);
          }
          if ((Math.abs(dx) > 3) || (Math.abs(dy) > 3))
          {

            mRenderer.panView(dx, dy);
          }
          // Requires the destinations array to hold at least two entries.
          mRenderer.updatePOIPosition(mRenderer.getPoiIndex(), NavigationModel.getInstance().getDestinations()[1].coordinates.longitude, NavigationModel.getInstance().getDestinations()[1].coordinates.latitude, 0, false);
          mRenderer.setPanningMode(true);
        }
      }
      else
      {
        if ((Math.abs(dx) > 3) || (Math.abs(dy) > 3))
        {
          mRenderer.panView(dx, dy);
        }
      }

    }

    mPreviousX = x;
    mPreviousY = y;
    // Needed on every touch event because the view draws only on request.
    this.requestRender();
    return true;
  }

  @Override
  public boolean onTrackballEvent(MotionEvent trackballEvent)
  {
    // Trackball events are consumed and ignored.
    return true;
  }

  public boolean isActiveOnTheScreen()
  {
    return activeOnTheScreen;
  }

  /**
   * @param activeOnTheScreen the activeOnTheScreen to set
   */
  public void setActiveOnTheScreen(boolean activeOnTheScreen)
  {

    this.activeOnTheScreen = activeOnTheScreen;
  }

  public void zoomView(float factor)
  {
    mRenderer.zoomView(factor);
    this.requestRender();
  }

  @Override
  public void onPause()
  {
    // The renderer pauses before the GL thread does and resumes after it.
    mRenderer.onPause();
    super.onPause();
  }

  public void repaint()
  {
    mRenderer.width = this.getWidth();
    mRenderer.height = this.getHeight();
    // Passes a null GL object; the renderer only forwards the size to the native side.
    mRenderer.onSurfaceChanged(null, this.getWidth(), this.getHeight());
  }

  public void updateMap()
  {
    this.requestRender();
  }

  @Override
  public void onResume()
  {
    super.onResume();
    mRenderer.onResume();

  }

  public void setMapIsPanning(boolean mapIsPanning)
  {
    mRenderer.setPanningMode(mapIsPanning);
  }

  public void stopPanning()
  {
    mRenderer.stopPaning();
  }

  /**
   * @param context the context to set
   */
  public void setContext(Activity context)
  {
    this.context = context;
  }

}
