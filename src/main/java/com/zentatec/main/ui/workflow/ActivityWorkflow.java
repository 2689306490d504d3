/*
 * Base activity that subclasses extend to share a GPS-enable dialog, a tracked current view,
 * resume and pause hooks and music volume handling. On resume it gives the country list builder
 * this activity as context and rebuilds the list when the stored "english" preference differs from
 * the display name of the current locale or the list was never built, then points the tile
 * prefetcher at this activity and resumes it; on pause it pauses the prefetcher. The resumePrev
 * flag, set through shouldResumePreviousActivity, decides whether accepting the GPS dialog
 * finishes this activity before location settings open. The STREAM_MUSIC volume is saved to and
 * restored from the "musicVolume" preference.
 */
package com.zentatec.main.ui.workflow;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import com.zentatec.main.R;
import com.zentatec.main.core.UserPreferences;
import com.zentatec.main.core.simulation.SysLogFile;
import com.zentatec.main.ui.TileStartupPrefetcher;
import com.zentatec.main.util.CountryListBuilder;

/**
 * Base class for all activities of the application, which already implements the main methods & constants
 * 
 */
public abstract class ActivityWorkflow extends Activity {

    /**
     * Maximum results number retrieved from the search scroller for only one request
     */
    public static final int MAX_RESULTS = 20;

    /**
     * The application context
     */
    public static Context applicationContext;
    
    /**
     * Dialog type which is used for shwoing the gps enable dialog
     */
    public static final int DIALOG_GPS_ENABLE = 1;
    
    /**
     * Action IDs
     */
    public static final int LOGIN_ACTION = 1;


    private View currentView;

    /**
     * When false, the activate button of the GPS dialog finishes this activity before opening
     * location settings; the click handler resets it to false, so a true value covers one activate
     * click only.
     */
    private boolean resumePrev = false;

    public View getCurrentView() {
        return currentView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        View currentView = getCurrentView();
        // A ShowMapWorkflow is excluded here, so its view is not invalidated on a configuration
        // change.
        if (currentView != null && !(this instanceof ShowMapWorkflow)) {
            currentView.invalidate();
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        // Only DIALOG_GPS_ENABLE builds a dialog; any other id returns null.
        switch (id) {
            case DIALOG_GPS_ENABLE:
                SysLogFile.getInstance().saveLogs("GPS ENABLE DIALOG - ACTIVITY WORKFLOW");
                AlertDialog alert = new AlertDialog(this, R.style.skoDialogTheme) {
                    @Override
                    protected void onCreate(Bundle savedInstanceState) {
                        super.onCreate(savedInstanceState);
                    }
                };
                alert.setTitle(getResources().getString(R.string.gpsNotAvailableLabel));
                alert.setIcon(R.drawable.alert_dialog_icon);
                alert.setMessage(getResources().getString(R.string.gpsModuleActivateMessage));

                alert.setButton(getResources().getString(R.string.activateLabel), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                            // removeDialog discards the cached dialog instead of only hiding it,
                            // so the next showDialog with this id calls onCreateDialog and builds
                            // it anew.
                            removeDialog(ActivityWorkflow.DIALOG_GPS_ENABLE);
                            if (!resumePrev) {
                                finish();
                            }
                            resumePrev = false;
                            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                });

                alert.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    public void onCancel(DialogInterface dialog) {
                            removeDialog(ActivityWorkflow.DIALOG_GPS_ENABLE);
                            // Cancelling the dialog, like the cancel button, always finishes the
                            // activity, whatever resumePrev holds.
                            finish();
                    }
                });

                alert.setButton2(getResources().getString(R.string.cancelLabel), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                            removeDialog(ActivityWorkflow.DIALOG_GPS_ENABLE);
                            finish();
                    }
                });

                dialog = alert;
                break;
        }
        return dialog;
    }

    /**
     * Used for setting the current content view into default view
     */
    public void setCurrentContentView() {

    }

    public void setCurrentView(View currentView) {
        // The previous view is detached from its parent before being replaced, so it can be
        // attached to another parent later; the parent is cast to ViewGroup.
        if (this.currentView != null) {
            if (this.currentView.getParent() != null) {
                ((ViewGroup) this.currentView.getParent()).removeView(this.currentView);
            }
        }
        this.currentView = currentView;
    }

    /**
     * This is used to stop any last minute data preparation
     */
    @Override
    protected void onPause() {
        TileStartupPrefetcher.getInstance().pause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        //set the build country list in order to be used when needed
        CountryListBuilder.getInstance().setContext(this);
        String locale = UserPreferences.getInstance().getStringPreference("english");
        //check if the language has changed
        if (!getResources().getConfiguration().locale.getDisplayName().equalsIgnoreCase(locale) || !CountryListBuilder.getInstance().wasBuilt()) {
            CountryListBuilder.getInstance().buildCountryList();
        }
        // The prefetcher gets this activity as its context before it resumes.
        TileStartupPrefetcher.getInstance().setContext(this);
        TileStartupPrefetcher.getInstance().resume();
        super.onResume();
    }

    public void restoreAudioStreamVolume() {
        int musicVolume;
        try {
            // If reading the stored volume or applying it throws a RuntimeException, the current
            // music volume is stored instead, so the preference holds a value for later calls.
            musicVolume = UserPreferences.getInstance().getIntPreference("musicVolume");
            ((AudioManager) getSystemService(AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC,
                    musicVolume, 0);
        }
        catch (RuntimeException e) {
            saveAudioStreamVolume();
        }
    }

    public void saveAudioStreamVolume() {
        int musicVolume;
        // Reads the current STREAM_MUSIC index, which restoreAudioStreamVolume later writes back
        // unchanged with no flags, so no volume UI is shown.
        musicVolume = ((AudioManager) getSystemService(AUDIO_SERVICE)).getStreamVolume(
                AudioManager.STREAM_MUSIC);
        UserPreferences.getInstance().setPreference("musicVolume", musicVolume);
    }
    
    /**
     * Sets whether the activity stays open when the user activates the gps from the gps enable dialog
     * @param resumePrev
     */
    public void shouldResumePreviousActivity(boolean resumePrev) {
        this.resumePrev = resumePrev;
    }
}
