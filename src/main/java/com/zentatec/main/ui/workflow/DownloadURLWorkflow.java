/*
 * Activity that, on creation, shows an indeterminate progress dialog and asks ChromiumServer for
 * the resource URLs, passing the build number and keeping the returned request in
 * resourcesURLRequest. serverRequestFinished forwards a response only when its request is the same
 * object as the stored one, read under serverRequestsLock; handleRURLRFinished then clears that
 * field, splits the body into two URLs and stores them with reset sound-file progress in
 * UserPreferences before moving on to LoginWorkflow. HTTP errors, other result codes and parse
 * failures swap the progress dialog for a retry dialog whose retry button runs onCreate again.
 * Cancelling the progress dialog or pressing back cancels server requests and exits the process.
 */
package com.zentatec.main.ui.workflow;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.zentatec.main.R;
import com.zentatec.main.core.UserPreferences;
import com.zentatec.main.core.server.ChromiumServer;
import com.zentatec.main.core.server.HTTPRequest;
import com.zentatec.main.core.server.ServerRequest;
import com.zentatec.main.core.server.ServerRequestListener;
import com.zentatec.main.core.server.ServerResponse;
import com.zentatec.main.core.simulation.SysLogFile;
import com.zentatec.main.util.StringUtils;

/**
 * Workflow that downloads the resource URLs from where the resource files will be downloaded
 */
public class DownloadURLWorkflow extends ActivityWorkflow implements ServerRequestListener {

    /**
     * Dialog IDs
     */
    private static final int DIALOG_CONNECTION_DENIED = 1;
    /**
     * Id 1 matches the base class DIALOG_GPS_ENABLE, but this class overrides onCreateDialog
     * without calling super, so here id 1 means the connection-denied dialog.
     */
    private static final int DIALOG_PROGRESS = 2;

    /**
     * Bundle created at startup
     */
    private Bundle savedInstanceState;
    /**
     * Server requests
     */
    private ServerRequest resourcesURLRequest;
    /**
     * Object used for sync
     */
    private final Object serverRequestsLock = new Object();
    
    /**
     * Sent with the resources URL request and stored as "storedBuildNumber" once the URLs are
     * saved.
     */
    private static int buildNumber = 450;

    public static int getBuildNumber() {
        return buildNumber;
    }

    /**
     * Parses and applies the response from the Resources URL Request
     * 
     * @param resp
     *            The ServerResponse object
     */
    private void handleRURLRFinished(final ServerResponse resp) {
        // Clearing the field under the lock means any later response for this request no longer
        // matches in serverRequestFinished and is only logged.
        synchronized (serverRequestsLock) {
            resourcesURLRequest = null;
        }
        // A non-zero HTTP error shows the retry dialog. With no HTTP error, only RESULT_CODE_OK
        // is applied.
        if (resp.getHttpError() == HTTPRequest.HTTP_ERROR_NONE) {
            // The encoding from the response is used to turn the raw bytes into text before
            // splitting.
            String encoding = resp.getEncoding();
            String stringData;
            final int resCode = resp.getResultCode();
            switch (resCode) {
                case ChromiumServer.RESULT_CODE_OK:
                    try {
                        stringData = StringUtils.getEncodedString(resp.getRawData(), encoding);
                        // The body is split on ';' with field 0 as the soundstream URL and field 1
                        // as the advisor URL. With fewer than two fields the index throws and the
                        // catch shows the retry dialog.
                        String[] splitArray = stringData.split(";");
                        SysLogFile.getInstance().saveLogs("Downloaded URL:" + splitArray[0]);
                        // update the urls in the local storage
                        UserPreferences prefs = UserPreferences.getInstance();
                        prefs.setPreference("soundstreamURL", splitArray[0]);
                        SysLogFile.getInstance().saveLogs("Soundstream URL: " + splitArray[0]);
                        prefs.setPreference("advisorURL", splitArray[1]);
                        // The downloaded count is set to 0, the overall count to -1, overwrite to
                        // true and both installed flags to false, so the sound and advisor files
                        // count as not installed for the new URLs.
                        prefs.setPreference("numberOfDownloadedSoundFiles", 0);
                        prefs.setPreference("overallNumberOfSoundFiles", -1);
                        prefs.setPreference("overwriteSoundFiles", true);
                        prefs.setPreference("soundfilesInstalled", false);
                        prefs.setPreference("advisorfilesInstalled", false);
                        prefs.setPreference("storedBuildNumber", buildNumber);
                        // The downloaded flag and all values above are written by the single
                        // savePreferences call that follows.
                        prefs.setPreference("resourcesURLDownloaded", true);
                        prefs.savePreferences();
                        dismissDialog(DIALOG_PROGRESS);
                        finish();
                        startActivity(new Intent(this, LoginWorkflow.class));
                    } catch (Exception e) {
                       e.printStackTrace();
                       System.out.println("Resource files Not Downloaded Screen");
                       // runOnUiThread runs the dialog swap on the UI thread, directly if the call
                       // is already on it.
                       runOnUiThread(new Runnable() {

                           public void run() {
                               dismissDialog(DIALOG_PROGRESS);
                               showDialog(DIALOG_CONNECTION_DENIED);
                           }
                       });
                    }
                    break;
                default:
                    // Other result codes are logged and the retry dialog is shown.
                    SysLogFile.getInstance().saveLogs("unexpected result code: " + resCode + " | result text: \"" + resp.getResultText() + "\"");
                    runOnUiThread(new Runnable() {

                        public void run() {
                            dismissDialog(DIALOG_PROGRESS);
                            showDialog(DIALOG_CONNECTION_DENIED);
                        }
                    });
                    break;
            }

        } else {
            runOnUiThread(new Runnable() {

                public void run() {
                    dismissDialog(DIALOG_PROGRESS);
                    showDialog(DIALOG_CONNECTION_DENIED);
                }
            });
        }
    }
    

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept so the retry button can call onCreate again with the same bundle.
        this.savedInstanceState = savedInstanceState;
        // create the progress dialog
        showDialog(DIALOG_PROGRESS);
        // start the Init Request
        synchronized (serverRequestsLock) {
                // The request is stored under the same lock that serverRequestFinished reads it
                // with, so a response is matched against the latest request.
                resourcesURLRequest = ChromiumServer.getInstance().requestResourcesURL(buildNumber, true, false, this);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_CONNECTION_DENIED:
                AlertDialog alert = new AlertDialog(this, R.style.skoDialogTheme) {

                    @Override
                    protected void onCreate(Bundle savedInstanceState) {
                        super.onCreate(savedInstanceState);
                    }
                };
                alert.setTitle(R.string.connectionFailed);
                alert.setIcon(R.drawable.alert_dialog_icon);
                alert.setMessage(getResources().getString(R.string.checkConnMess));
                alert.setButton(getResources().getString(R.string.retryLabel), new DialogInterface.OnClickListener() {

                    // Retry runs onCreate again, which shows the progress dialog and issues a new
                    // request that replaces resourcesURLRequest.
                    public void onClick(DialogInterface dialog, int which) {
                        // restart the request
                        onCreate(savedInstanceState);
                    }
                });

                alert.setButton2(getResources().getString(R.string.exit_label), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        // The exit button finishes with RESULT_OK without exiting the process,
                        // unlike the progress dialog cancel and the back key.
                        setResult(RESULT_OK);
                        finish();
                    }
                });
                dialog = alert;
                dialog.show();
                break;
            case DIALOG_PROGRESS:
                ProgressDialog progressDlg = new ProgressDialog(this);
                progressDlg.setTitle(getResources().getString(R.string.dataTransferMessage));
                progressDlg.setMessage(getResources().getString(R.string.pleaseWaitMessage));
                progressDlg.setIndeterminate(true);
                // Cancelling cancels all server requests, finishes with RESULT_OK, restores the
                // music volume and then ends the process with System.exit(0), so no later step of
                // this activity runs.
                progressDlg.setCancelable(true);
                progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    public void onCancel(DialogInterface dialog) {
                        removeDialog(DIALOG_PROGRESS);
                        // cancel the request
                        ChromiumServer.getInstance().cancelRequests();
                        setResult(RESULT_OK);
                        finish();
                        restoreAudioStreamVolume();
                        System.exit(0);
                    }
                });
                dialog = progressDlg;
                dialog.show();
                break;

        }
        return dialog;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        switch (keyCode) {
            // Back always cancels requests, finishes and exits the process; any other key falls
            // through to the base handling.
            case KeyEvent.KEYCODE_BACK:
                // cancel the request(s) running in background
                ChromiumServer.getInstance().cancelRequests();
                finish();
                System.exit(0);
                result = true;
                break;
        }
        if (!result) {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    public void serverRequestFinished(ServerResponse resp) {
        SysLogFile.getInstance().saveLogs("serverRequestFinished");
        // handle the responses only if they match the current requests
        final ServerRequest srvReq = resp.getServerRequest();
        ServerRequest resourcesURLRequestTmp;
        synchronized (serverRequestsLock) {
            resourcesURLRequestTmp = resourcesURLRequest;
        }
        // The check compares references, so a response for an older request, or one arriving after
        // the field was cleared to null, is logged and ignored.
        if (srvReq == resourcesURLRequestTmp) {
            handleRURLRFinished(resp);
        } else {
            SysLogFile.getInstance().saveLogs("unexpected server request: " + srvReq);
        }
    }

}
