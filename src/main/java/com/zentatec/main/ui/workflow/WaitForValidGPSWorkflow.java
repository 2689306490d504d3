package com.zentatec.main.ui.workflow;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager.LayoutParams;

import com.zentatec.main.R;
import com.zentatec.main.core.NavigationModel;
import com.zentatec.main.core.Position;
import com.zentatec.main.core.positioning.PositionListener;
import com.zentatec.main.core.positioning.Positioner;
import com.zentatec.main.core.positioning.RawPositionHistory;
import com.zentatec.main.core.simulation.SysLogFile;

/**
 * This class shows a wait dialog to the user until a valid
 * gps position is available, starting the positioner if it
 * is not already running.
 */
public class WaitForValidGPSWorkflow extends ActivityWorkflow implements PositionListener
{
   /**
    * Constants
    */
   public static final String NO_PROGRESS_DIALOG = "noProgressDialog";
   /**
    * Progress Dialog
    */
   ProgressDialog dialog;
   /**
    * Indicates if in this case network could be used
    */
   private boolean shouldUseNetwork = false;
   /**
    * Holds the activity that will start the Positioner
    */
   private ActivityWorkflow startPositionerWorkflow;

   /**
    * find out whether the calling activity wants to know about network delivered position
    * or not (if yes GSM position can be used when no internally computed position is
    * available)
    */
   private void decideIfNetworkShouldBeUsed()
   {

      // getCallingActivity is null unless this activity was started for a result, so callers must
      // use startActivityForResult. Only LocalSearchWorkflow may use network positions.
      if (getCallingActivity().getClassName().equals(LocalSearchWorkflow.class.getName()))
      {
         shouldUseNetwork = true;
      }
      else
      {
         shouldUseNetwork = false;
      }
   }

   /**
    * Create and show Wait dialog
    */
   private void showWaitForValidPositionScreen()
   {

      // Built once and reused on later calls.
      if (dialog == null)
      {
         dialog = new ProgressDialog(this);
         dialog.setTitle(R.string.gpsDialogTitle);

         dialog.setIndeterminate(true);

         // Back dismisses the wait, reports RESULT_CANCELED and closes. Returning false keeps
         // default handling.
         dialog.setCancelable(true);
         dialog.setOnKeyListener(new DialogInterface.OnKeyListener()
         {
        	 
        	 @Override
        	 public boolean onKey(android.content.DialogInterface dialog, int keyCode, KeyEvent event)
        	 {
        		if (keyCode == KeyEvent.KEYCODE_BACK)
        		{
        			dialog.dismiss();
        			setResult(RESULT_CANCELED);
        			finish();
        		}
			
        		return false;
        	};	 
         });
      }

      dialog.show();
   }

   /**
    * Start/define workflow
    */
   void doWorkflow()
   {
	SysLogFile.getInstance().saveLogs("POSITIONER STATUS IS "+NavigationModel.getInstance().getPositionerStatus()+"aaa "+Double.toString(10.0));
      // Status 2 finishes at once with RESULT_OK, without a dialog or listener.
      if (Positioner.GPS_OK == NavigationModel.getInstance().getPositionerStatus())
      {
         setResult(RESULT_OK);
         finish();
      }
      else
      {
         showWaitForValidPositionScreen();
         // The listener is registered before the positioner screen starts and is removed when
         // a position is accepted or when this activity is destroyed.
         Positioner.addPositionListener(WaitForValidGPSWorkflow.this);
         Intent intent = new Intent(this, StartPositionerWorkflow.class);
         // Passes on the network decision made in onCreate.
         intent.putExtra("shouldUseNetwork", shouldUseNetwork);
         startActivityForResult(intent, ActivitiesReqCodes.START_POSITIONER_REQCODE);
      }

   }

   /*
    * (non-Javadoc)
    * 
    * @see
    * com.zentatec.main.core.positioning.PositionListener#notifyPositionChanged(
    * com.zentatec.main.core.Position)
    */
   public void notifyPositionChanged(Position position)
   {
      // Expects gpsinfo to be present on every position, valid or not.
      SysLogFile.getInstance().saveLogs("notify position changed "+position.gpsinfo.latitude+" "+position.gpsinfo.longitude);
      if (position.isValid())
      {
    	 SysLogFile.getInstance().saveLogs("WAIT4VALIDGPS: Position received IS VALID");
         NavigationModel model = NavigationModel.getInstance();
         RawPositionHistory rawPositionHistory = model.getRawPositionHistory();
         SysLogFile.getInstance().saveLogs("AAAAAAAAAAAaaaa "+model.getRawPositionHistory().getNrValidPositionsInHistory());
         // The second clause alone holds whenever the count is at least 1, so one valid position
         // in the history is enough whatever the warning flag. For example, a count of 1 with
         // warning set still finishes.
         if ((2 <= rawPositionHistory.getNrValidPositionsInHistory() && !position.gpsinfo.warning)
            || rawPositionHistory.getNrValidPositionsInHistory() > 0)
         {
            System.out.println("WAIT4VALIDGPS: Notifying workflowFinished...");

            // Unregistered before finishing so no further positions reach this activity.
            Positioner.removePositionListener(WaitForValidGPSWorkflow.this);
            setResult(RESULT_OK);
            if (dialog != null)
            {
               dialog.dismiss();
            }
            finish();
         }
      }
      else
      {
         SysLogFile.getInstance().saveLogs("WAIT4VALIDGPS: Position received is not VALID");
      }
   }

   /*
    * (non-Javadoc)
    * 
    * @see
    * com.zentatec.main.core.positioning.PositionListener#notifyPositionerClosed
    * (int, java.lang.String)
    */
   public void notifyPositionerClosed(int reason, String message)
   {	
   }

   /*
    * (non-Javadoc)
    * 
    * @see android.app.Activity#onActivityResult(int, int,
    * android.content.Intent)
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      super.onActivityResult(requestCode, resultCode, data);

      // The result of StartPositionerWorkflow is ignored; completion comes only from the position
      // listener.
      switch (requestCode)
      {
         case ActivitiesReqCodes.START_POSITIONER_REQCODE:
            switch (resultCode)
            {
               case RESULT_OK:
                  break;
               case RESULT_CANCELED:
               default:
                  break;
            }
            break;
         default:
            break;
      }

   }


   /*
    * (non-Javadoc)
    * 
    * @see
    * android.app.Activity#onCreate(android.os.Bundle)
    */
   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      // see whether network can be used:
      decideIfNetworkShouldBeUsed();


      LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

      // Keeps the screen on while waiting for a fix.
      getWindow().addFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);

      // With the GPS provider disabled nothing waits for a position; DIALOG_GPS_ENABLE is shown instead.
      if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER))
      {
         doWorkflow();
      }
      else
      {
         showDialog(DIALOG_GPS_ENABLE);
      }

   }

   @Override
   public void onDestroy() {
     super.onDestroy();
     Positioner.removePositionListener(WaitForValidGPSWorkflow.this);

     SysLogFile.getInstance().saveLogs("<<<Destroy WaitForValidGPSWorkflow>>>");
   }

   /*
    * (non-Javadoc)
    * 
    * @see android.app.Activity#onPause()
    */
   @Override
   protected void onPause()
   {
      super.onPause();
   }

   /*
    * (non-Javadoc)
    * 
    * @see android.app.Activity#onResume()
    */
   @Override
   protected void onResume()
   {
      super.onResume();
   }


   /**
    * Class Name
    * 
    * @return Class Name
    */
   public String toString()
   {
      return "com.navigon.mn.ui.workflow.WaitForValidGPSPositionWorkflow[";
   }
}
