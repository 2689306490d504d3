package com.zentatec.main.ui.workflow;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;

import com.zentatec.main.R;
import com.zentatec.main.core.UserPreferences;
import com.zentatec.main.core.server.ChromiumServer;
import com.zentatec.main.core.server.ServerRequest;
import com.zentatec.main.core.server.ServerRequestListener;
import com.zentatec.main.core.server.ServerResponse;
import com.zentatec.main.device.Device;
import com.zentatec.main.ui.TileStartupPrefetcher;
import com.zentatec.main.util.PreferencesUtil;

/**
 * This is the first class that is called after calling program.
 * In case of initial program start this is the class for the user to see
 * and interact with.
 */
public class StartupWorkflow extends ActivityWorkflow implements ServerRequestListener
{
   /**
    * Key for whether the splash has already been shown
    */
   private static final String SPLASH_SHOWN = "SPLASH";
   
   /**
    * the log upload url
    */
   public static final String logManagerUrl = "http://logmanager.example/Logmanager/index.php?p=upload&keycode=KEYCODE_PLACEHOLDER";
   
   /**
    * Flag indicating if the splash countdown is running
    */
   protected boolean active = true;

   /**
    * Splash Time constant
    */
   protected int splashTime = 5000; // 5 secs

   
   /**
    * Thread displaying start up
    */
   private Thread splashTread;

   public static ActivityWorkflow activityWorkflow = null;
   

   private TileStartupPrefetcher tilePref;

   
   private ServerRequest requestLogUploadRequest;

   private Object serverRequestLock;
   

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

   }


   /*
    * (non-Javadoc)
    * 
    * @see android.app.Activity#onConfigurationChanged(android.content.res.
    * Configuration)
    */
   @Override
   public void onConfigurationChanged(Configuration newConfig)
   {
      super.onConfigurationChanged(newConfig);
   }

   @Override
   public void onCreate(Bundle savedInstanceState)
   {

      super.onCreate(savedInstanceState);

      // The splash layout is shown while the countdown started in onResume runs.
      setContentView(R.layout.splash);

      /*
       * Save the current instance of this class.
       */
      activityWorkflow = this;

      serverRequestLock = new Object();

      // The prefetcher is a shared instance; its context must be set before setUpDB.
      tilePref = TileStartupPrefetcher.getInstance();

      tilePref.setContext(activityWorkflow);
      tilePref.setUpDB();

      /*
       * Start the device (GPS-Receiver) service.
       */
      startService(new Intent(activityWorkflow, Device.class));

      // get the user preferences instance
      UserPreferences userPreferences = UserPreferences.getInstance();

      /*
       * Set the current context in UserPreferences to be the StartUp Worklow
       */
      userPreferences.setContext(StartupWorkflow.this);

      // Get general application context
      applicationContext = getApplicationContext();

      // save audio stream volume existing when this activity was launched for
      // activity's life time
      saveAudioStreamVolume();

      // Defaults are written on first start, when "prefsInitialized" is false, and also when
      // reading that flag throws.
      try
      {
         // check if the default preferences have been set; if not set them now
         if (!userPreferences.getBooleanPreference("prefsInitialized"))
         {
            // set default values
            PreferencesUtil.setDefaultPreferences(activityWorkflow);
         }
      }
      catch (RuntimeException e)
      {
         e.printStackTrace();
         // set default preferences if they have not been set
         PreferencesUtil.setDefaultPreferences(activityWorkflow) ;
      }

   }


   /*
    * (non-Javadoc)
    * 
    * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
    */
   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event)
   {
      // Back leaves the whole program, not just this screen: pending server requests are
      // cancelled, the saved volume is restored, and the process is ended. The super call below is
      // not reached for Back.
      if (keyCode == KeyEvent.KEYCODE_BACK)
      {
         /*
          * Cancel any running server requests and exit the program.
          */
         ChromiumServer.getInstance().cancelRequests();
         restoreAudioStreamVolume();
         finish();
         System.exit(0);
      }
      return super.onKeyDown(keyCode, event);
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
      // Clearing active pauses the countdown; while it is false no elapsed time is added.
      synchronized (this) {
         active = false;
         notifyAll();
      }
   }


   /*
    * (non-Javadoc)
    * 
    * @see android.app.Activity#onResume()
    */
   @Override
   protected void onResume()
   {
      // super must be first command
      super.onResume();

      // Captured as final so the runnable posted from the countdown thread can read it.
      final UserPreferences prefecences = UserPreferences.getInstance();
     
      saveAudioStreamVolume();

      synchronized (this) {
         active = true;
         notifyAll();
      }

      // A new countdown thread is built on resume unless one is still running. It adds 100 ms per
      // loop only while active, so the default 5000 ms takes 50 active loops.
      if ((splashTread == null) || !splashTread.isAlive())
      splashTread = new Thread() {
         @Override
         public void run()
         {
            Looper.prepare();
            int elapsed = 0;
            try {
               while (elapsed < splashTime) {
                  synchronized (StartupWorkflow.this) {
                     if (active) {
                        StartupWorkflow.this.wait(100);
                        elapsed += 100;
                     } else {
                        StartupWorkflow.this.wait();
                     }
                  }
               }
               // switch to other activity
               runOnUiThread(new Runnable() {
                  public void run()
                  {
                     // if url resources not yet downloaded
                     if (! prefecences.getBooleanPreference("resourcesURLDownloaded")){
                        startActivity(new Intent(activityWorkflow, DownloadURLWorkflow.class));
                     }else{
                        finish();
                        startActivity(new Intent(activityWorkflow, LoginWorkflow.class));
                     }
                  }
               });
            } catch (InterruptedException e) {
               // do nothing
            } finally {
                  // Runs however the loop ends, including on interruption, so the splash never
                  // outlives its countdown.
                  finish();
            }
         }
      };

      shouldResumePreviousActivity(true);
      
        // The countdown starts only when location is enabled; otherwise DIALOG_GPS_ENABLE is shown
        // and nothing moves on from here.
        if (tilePref.isLocationEnabled()) {
          tilePref.requestInitialPosition();
          // A thread can be started only once; a countdown that is still running goes on.
          if ((splashTread != null) && (!splashTread.isAlive())) {
            splashTread.start();
          }
        }
        else {
          showDialog(DIALOG_GPS_ENABLE);
        }
   }


   /**
    * Required by ServerRequestListener; responses are not handled here.
    */
   @Override
   public void serverRequestFinished(ServerResponse response)
   {
	   
   }


}
