/*
 * Navigates to a stored home address, or collects one first, and uses UserPreferences as the
 * shared store for the address fields and for a "home address just set" flag. onCreate chooses
 * between opening address entry, starting navigation directly and showing one of two dialogs.
 * Address entry returns through onActivityResult, which builds homeAddBook, saves it to
 * preferences, sets the flag and shows the confirmation dialog. Navigation is started with
 * START_NAVIGATION_REQCODE, and its return finishes this activity. The flag makes a re-created
 * activity show the confirmation dialog again rather than navigating at once, and each exit from
 * that dialog (Start, Cancel, Back) clears it.
 */
package com.zentatec.main.ui.workflow;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.zentatec.main.R;
import com.zentatec.main.core.Address;
import com.zentatec.main.core.Coordinate;
import com.zentatec.main.core.Location;
import com.zentatec.main.core.NavigationModel;
import com.zentatec.main.core.UserPreferences;
import com.zentatec.main.core.positioning.Positioner;
import com.zentatec.main.core.simulation.SysLogFile;

/**
 * This is the handler class for the "Take me home" function.
 * After requesting this function from the main menu of the program,
 * this class is called.
 */
public class TakeMeHomeWorkflow extends ActivityWorkflow
{
   /**
    * Dialog constants:
    * 1: Destination is home
    * 2: Home address not set
    */
   private static final int DIALOG_CONFIRMATION_NAVIGATION = 1;
   private static final int DIALOG_SET_HOME_ADDRESS = 2;
   /**
    * Constants
    */
   public static final String SET_ANOTHER_HOME_ADDRESS = "true";
   /**
    * Intent extra key; when its string value equals SET_ANOTHER_HOME_ADDRESS, onCreate opens
    * address entry even if an address is already stored.
    */
   public static String BUNDLE_SET_ANOTHER_HOME_ADDRESS = "setTheHomeAddress";
   /**
    * Location object holding the home address
    */
   private Location homeAddBook;
   /**
    * This activity, for use in inner classes
    */
   private ActivityWorkflow workflow;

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
      // START_ADDRESS_REQCODE returns address extras from the address screen;
      // START_NAVIGATION_REQCODE means navigation home has ended.
      switch (requestCode)
      {
         case ActivitiesReqCodes.START_ADDRESS_REQCODE:

                  // A null result logs the error and closes the activity, leaving any previously
                  // stored address untouched.
                  if (data != null)
                  {
                     Bundle extras = data.getExtras();

                     UserPreferences instance = UserPreferences.getInstance();

                     homeAddBook = new Location();
                     Coordinate coordinate = new Coordinate();
                     // The extras must carry longitude and latitude as numeric strings, because
                     // Float.valueOf throws on a missing or non-numeric value.
                     coordinate.longitude=Float.valueOf(extras.getString("longitude"));
                     coordinate.latitude= Float.valueOf(extras.getString("latitude"));
                     homeAddBook.coordinates =( coordinate);
                     homeAddBook.address = new Address();
                     homeAddBook.address.country=extras.getString("country");
                     homeAddBook.address.city=extras.getString("city");
                     homeAddBook.address.postalCode=extras.getString("postalCode");
                     homeAddBook.address.street=extras.getString("street");
                     homeAddBook.address.houseNumber=extras.getString("houseNumber");

                     // These keys are the same ones onCreate and the Start button read back, so
                     // the address saved here is what later navigation uses.
                     instance.setPreference("longitude", coordinate.longitude);
                     instance.setPreference("latitude", coordinate.latitude);
                     instance.setPreference("country", homeAddBook.address.country);
                     instance.setPreference("city", homeAddBook.address.city);
                     instance.setPreference("postalCode", homeAddBook.address.postalCode);
                     instance.setPreference("street", homeAddBook.address.street);
                     instance.setPreference("houseNumber", homeAddBook.address.houseNumber);

                     // The flag is set only after the address is saved, so a re-created activity
                     // finds both the stored address and the flag and shows the confirmation
                     // dialog instead of starting navigation.
                     instance.savePreferences();
                     SysLogFile.getInstance().saveLogs("Save home address && show popup");
                     instance.setHomeAddressJustSet(true);
                     showDialog(DIALOG_CONFIRMATION_NAVIGATION);

                  }
                  else {
                    SysLogFile.getInstance().saveLogs("Error: DATA IS NULL!!!!");
                    finish();
                  }

               
               break;
         // Navigation home has ended, so this activity has no further role and closes.
         case ActivitiesReqCodes.START_NAVIGATION_REQCODE:
            finish();
            break;

      }
   }


   @Override
   public void onCreate(Bundle savedInstanceState)
   {
     super.onCreate(savedInstanceState);
      applicationContext = getApplicationContext();

      NavigationWorkflow.returnFromAnotherWorkflow = true;
      UserPreferences instance = UserPreferences.getInstance();
      instance.setContext(this);
      Bundle extras = this.getIntent().getExtras();
      workflow = this;

      // The explicit request to set another address is checked first, so it wins over a stored
      // one.
      if (extras != null && extras.getString(BUNDLE_SET_ANOTHER_HOME_ADDRESS) != null
            && extras.getString(BUNDLE_SET_ANOTHER_HOME_ADDRESS).equals(SET_ANOTHER_HOME_ADDRESS))
      {
        startActivityForResult(new Intent(this, EnterAddressWorkflow.class), ActivitiesReqCodes.START_ADDRESS_REQCODE);
      }
      else if (instance.getStringPreference("country") != null
         && instance.getStringPreference("country").trim().length() > 0 )
      {

	       Coordinate coordinate = new Coordinate();

	       UserPreferences preferences = UserPreferences.getInstance();
	       preferences.setContext(this);
	       // The coordinates are read from the preferences written in onActivityResult.
	       coordinate.longitude = preferences.getFloatPreference("longitude");
	       coordinate.latitude = preferences.getFloatPreference("latitude");

	       homeAddBook = new Location();
	       homeAddBook.coordinates = coordinate;
	       homeAddBook.address = new Address();
	       homeAddBook.address.country = preferences.getStringPreference("country");
	       homeAddBook.address.city = preferences.getStringPreference("city");
	       homeAddBook.address.postalCode = preferences.getStringPreference("postalCode");
	       homeAddBook.address.street = preferences.getStringPreference("street");
	       homeAddBook.address.houseNumber = preferences.getStringPreference("houseNumber");


	       // While the flag is set, the address has been saved but navigation has not yet been
	       // confirmed, so the dialog is shown again instead of navigating.
	       if (!preferences.isHomeAddressJustSet()) {
             Intent intent = new Intent(workflow, StartNavigationWorkflow.class);
             intent.putExtra(StartNavigationWorkflow.BUNDLE_KEY_DESTINATION, homeAddBook);

             startActivityForResult(intent, ActivitiesReqCodes.START_NAVIGATION_REQCODE);
          }
          else {
             showDialog(DIALOG_CONFIRMATION_NAVIGATION);
          }

         }
    
     
      else if (instance.getStringPreference("city") != null && instance.getStringPreference("country") != null )
      {
         // Reached only when country is stored but blank and city is not null.
         // START_ADDRESS_REQCODE makes the returned extras go through the address-saving path.
         startActivityForResult(new Intent(this, EnterAddressWorkflow.class), ActivitiesReqCodes.START_ADDRESS_REQCODE);
      }
      else
      {
         // Reached when country is null, or when country is blank and city is null.
         showDialog(DIALOG_SET_HOME_ADDRESS);

      }

   }


   /*
    * (non-Javadoc)
    * 
    * @see android.app.Activity#onCreateDialog(int)
    */
   @Override
   protected Dialog onCreateDialog(int id)
   {
      // Stays null for an id that matches no case, and null is returned.
      AlertDialog alertDialog = null;

      switch(id)
      {
            case DIALOG_CONFIRMATION_NAVIGATION:
               // Both dialogs are built as anonymous AlertDialog subclasses so they can use the
               // skoDialogTheme style.
               alertDialog = new AlertDialog(this, R.style.skoDialogTheme) {
                    @Override
                    protected void onCreate(Bundle savedInstanceState)
                    {
                       super.onCreate(savedInstanceState);
                    }
                 };
               alertDialog.setIcon(android.R.drawable.ic_dialog_info);
               alertDialog.setTitle(R.string.homeAddressSaved);
               alertDialog.setButton(this.getResources().getString(R.string.startNavigation), new DialogInterface.OnClickListener()
               {
                  public void onClick(DialogInterface dialog, int which)
                  {
                     // Start navigation, reloading the home address from the preferences
                     if (homeAddBook == null )
                     {
                        // The address is reloaded from preferences when none is in memory, for
                        // example after the activity was recreated.
                        homeAddBook = new Location();
                        Coordinate coordinate = new Coordinate();
                        UserPreferences instance = UserPreferences.getInstance();
                        instance.setContext(workflow);
                        coordinate.longitude = instance.getFloatPreference("longitude");
                        coordinate.latitude = instance.getFloatPreference("latitude");
                        homeAddBook.coordinates =( coordinate);
                        homeAddBook.address = new Address();
                        homeAddBook.address.country=instance.getStringPreference("country");
                        homeAddBook.address.city=instance.getStringPreference("city");
                        homeAddBook.address.postalCode=instance.getStringPreference("postalCode");
                        homeAddBook.address.street=instance.getStringPreference("street");
                        homeAddBook.address.houseNumber=instance.getStringPreference("houseNumber");
                     }
                     
                     Intent intent = new Intent(workflow, StartNavigationWorkflow.class);
                     intent.putExtra(StartNavigationWorkflow.BUNDLE_KEY_DESTINATION, homeAddBook);
                     // Clears the just-set flag, like Cancel and Back.
                     UserPreferences.getInstance().setHomeAddressJustSet(false);
                     // Along with clearing the flag, every exit from this dialog sets the
                     // positioner status to DISCONNECTED before doing anything else.
                     NavigationModel.getInstance().setPositionerStatus(Positioner.DISCONNECTED);
                     startActivityForResult(intent, ActivitiesReqCodes.START_NAVIGATION_REQCODE);
                  }
               });
               alertDialog.setButton2(this.getResources().getString(R.string.cancelLabel), new DialogInterface.OnClickListener()
               {
                  public void onClick(DialogInterface dialog, int which)
                  {
                      UserPreferences.getInstance().setHomeAddressJustSet(false);
                      NavigationModel.getInstance().setPositionerStatus(Positioner.DISCONNECTED);
                     // Cancel reports RESULT_CANCELED to the caller and closes without navigating.
                     setResult(RESULT_CANCELED);
                     finish();
                  }
               });
               alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
               {
                  @Override
                  public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
                  {
                     if (keyCode == KeyEvent.KEYCODE_BACK)
                     {
                        UserPreferences.getInstance().setHomeAddressJustSet(false);
                        NavigationModel.getInstance().setPositionerStatus(Positioner.DISCONNECTED);
                        setResult(RESULT_CANCELED);
                        finish();
                     }

                     // Returning false leaves the key unconsumed, so the dialog's default key
                     // handling still runs after the activity is finished.
                     return false;
                  }
               });
               break;
           
            case DIALOG_SET_HOME_ADDRESS:
               alertDialog = new AlertDialog(this, R.style.skoDialogTheme) {
                  @Override
                  protected void onCreate(Bundle savedInstanceState)
                  {
                   super.onCreate(savedInstanceState);
                  }
               };
               alertDialog.setIcon(R.drawable.alert_dialog_icon);
               alertDialog.setTitle(R.string.homeAddressLabel);
               alertDialog.setMessage(getResources().getString(R.string.noHomeAddressSetMessage));
               // Yes opens address entry with START_ADDRESS_REQCODE, so the result is saved in
               // onActivityResult.
               alertDialog.setButton(this.getResources().getString(android.R.string.yes), new DialogInterface.OnClickListener()
               {
                  public void onClick(DialogInterface dialog, int which)
                  {
                     // The address screen returns through onActivityResult, where the address is
                     // saved and the confirmation dialog follows.
                     startActivityForResult(new Intent(workflow, EnterAddressWorkflow.class), ActivitiesReqCodes.START_ADDRESS_REQCODE);
                  }
               });
               alertDialog.setButton2(this.getResources().getString(R.string.cancelLabel), new DialogInterface.OnClickListener()
               {
                  public void onClick(DialogInterface dialog, int which)
                  {
                     // Cancel leaves this workflow and opens NavigationWorkflow, setting no result
                     // of its own.
                     finish();
                     startActivity(new Intent(workflow,NavigationWorkflow.class));
					 
                  }
               });
               alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
               {
                  @Override
                  public void onCancel(DialogInterface dialog)
                  {
                     // Removing the dialog makes a later showDialog call build a new one through
                     // onCreateDialog instead of reusing this instance.
                     removeDialog(DIALOG_SET_HOME_ADDRESS);
                     // Cancelling the dialog, unlike its Cancel button, reports RESULT_OK to the
                     // caller.
                     setResult(RESULT_OK);
                     finish();
                  }
               });
               break;
            default:
               break;
      }

      // The caller shows the returned dialog; the activity keeps the instance until removeDialog
      // is called.
      return alertDialog;
   }

}
