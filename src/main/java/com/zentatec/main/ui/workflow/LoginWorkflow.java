/*
 * Runs the sign-in step of the app, which either logs a stored user back in, registers a trial
 * user or registers a user from typed credentials. onCreate calls doWorkflow, which checks the
 * stored isUserLoggedIn flag and either sends a login request with the stored login and token or
 * shows the login form. Each outgoing request is kept in its own field under serverRequestsLock,
 * and serverRequestFinished matches the finished request by reference to pick one of three
 * handlers. On success the handlers save decoded data to UserPreferences and call
 * doFollowingWorkflow, and on failure they show an error dialog, a toast or the login form.
 */
package com.zentatec.main.ui.workflow;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.zentatec.main.R;
import com.zentatec.main.core.UserPreferences;
import com.zentatec.main.core.server.ChromiumServer;
import com.zentatec.main.core.server.HTTPRequest;
import com.zentatec.main.core.server.ServerRequest;
import com.zentatec.main.core.server.ServerRequestListener;
import com.zentatec.main.core.server.ServerResponse;
import com.zentatec.main.core.simulation.SysLogFile;

public class LoginWorkflow extends ActivityWorkflow implements ServerRequestListener,
        ActivityHandler {
    /**
     * Request codes for starting SoundfilesDownloadWorkflow; onActivityResult uses them to decide
     * between just finishing (settings path) and opening navigation (start-up path).
     */
    public static final int REQ_CODE_SETTINGS_LOG_IN = 0;
    public static final int REQ_CODE_START_UP_LOG_IN = 1;
    /**
     * Guards the three request fields, which are written when a request is sent and read and
     * cleared when its response arrives.
     */
    private final Object serverRequestsLock = new Object();
    /**
     * Each request field holds the pending request of one kind, or null, so serverRequestFinished
     * can tell responses apart by identity.
     */
    private ServerRequest requestLoginRequest;
    private ServerRequest registerTrialUserRequest;
    private ServerRequest registerUserRequest;

    private View views[] = new View[2];

    /**
     * Both text fields stay null until showSkipLoginScreen inflates the login layout; handleItem
     * and handleRURFinished read them.
     */
    private EditText usernameTF;

    private EditText passwordTF;

    /**
     * Filled from field [1] of a registration response.
     */
    private int hoursRemainingInTrial;

    /**
     * Shared progress dialog, created on first use by showProgressDialog and dismissed by each
     * response handler.
     */
    private ProgressDialog dialog;
    

    // Fields separated by ';': [1] remaining trial hours, [3] trial device id, [4] user token
    private void decodeRegistrationResponse(String rawResponse) {
        // Needs at least five fields, otherwise nothing is stored. Example: "a;12;b;dev7;tok9"
        // sets 12 trial hours, trialDeviceID "dev7" and userToken "tok9".
        String decodedResponse[] = rawResponse.split(";");
        if (5 <= decodedResponse.length) {
            String leftTrialHours = decodedResponse[1];
            UserPreferences instance = UserPreferences.getInstance();
            if (leftTrialHours != null) {
                // Field [1] is parsed without trimming, so it must be plain digits or
                // Integer.parseInt throws NumberFormatException.
                hoursRemainingInTrial = Integer.parseInt(leftTrialHours);
            }

            // An empty device id keeps whatever trialDeviceID was stored before.
            if (decodedResponse[3] != null && 0 < decodedResponse[3].length()) {
                instance.setPreference("trialDeviceID", decodedResponse[3].trim());
            }

            // The token is always overwritten, and savePreferences then persists it together with
            // any new device id.
            instance.setPreference("userToken", decodedResponse[4].trim());
            instance.savePreferences();
        }
    }

    private void handleLRFinished(final ServerResponse serverResponse) {
        // The field is cleared first so no later response can be matched to this finished login
        // request again.
        synchronized (serverRequestsLock) {
            requestLoginRequest = null;
        }

        // The progress dialog is dismissed whatever the outcome, before any follow-up screen
        // appears.
        this.dialog.dismiss();
        SysLogFile.getInstance().saveLogs("CODE ERROR IS " +  serverResponse.getHttpError())   ;

        // The transport error is checked first; a result code is only meaningful when the HTTP
        // exchange itself succeeded.
        if (HTTPRequest.HTTP_ERROR_NONE == serverResponse.getHttpError()) {
            final int resultCode = serverResponse.getResultCode();

            switch (resultCode) {
            case ChromiumServer.RESULT_CODE_OK:
                doFollowingWorkflow();
                break;

            // Code 303 falls back to the login form without logging, while other unknown codes are
            // logged first and lead to the same form.
            case 303:
                showSkipLoginScreen();
                break;

            default:
                SysLogFile.getInstance().saveLogs("unexpected result code: " + resultCode
                        + " | result text: \"" + serverResponse.getResultText() + "\"");
                showSkipLoginScreen();
                break;
            }
        } else {
            // The dialog is built inside runOnUiThread so that the view work runs on the UI
            // thread.
            runOnUiThread(new Runnable() {
                public void run() {
                    showActivationNotProcessedScreen(getResources().getString(R.string.checkConnMess));
                }
            });
        }
    }

    private void handleRTURFinished(final ServerResponse serverResponse) {
        synchronized (serverRequestsLock) {
            registerTrialUserRequest = null;
        }

        this.dialog.dismiss();

        // Any HTTP failure skips the result codes and shows the generic connection message.
        if (HTTPRequest.HTTP_ERROR_NONE == serverResponse.getHttpError()) {
            final int resultCode = serverResponse.getResultCode();
            final UserPreferences instance = UserPreferences.getInstance();

            switch (resultCode) {
            case ChromiumServer.RESULT_CODE_OK:
                // handleItem saves isUserTrial before sending the request; if the flag is off, a
                // RESULT_CODE_OK is reported as not processed.
                if (instance.getBooleanPreference("isUserTrial")) {
                    // The raw bytes are decoded with the platform default charset before being
                    // split on ';'.
                    String resData = new String(serverResponse.getRawData());
                    decodeRegistrationResponse(resData);
                    // isUserLoggedIn is set to false, so a later doWorkflow (for example via
                    // Retry) shows the login form instead of sending requestLogin.
                    instance.setPreference("isUserLoggedIn", false);
                    instance.savePreferences();
                    doFollowingWorkflow();
                } else {
                    SysLogFile.getInstance().saveLogs("unexpected case: " + serverResponse.getServerRequest()
                            + " | resultCode=RESULT_CODE_OK | not trial");
                    runOnUiThread(new Runnable() {
                        public void run() {
                            showActivationNotProcessedScreen(serverResponse.getResultText());
                        }
                    });
                }
                break;

            // For registration and credential errors the server's own result text is shown in the
            // error dialog.
            case ChromiumServer.RESULT_CODE_REGISTRATION_FAILED:
            case ChromiumServer.RESULT_CODE_REGISTRATION_INVALID_DEVICE_ID:
            case ChromiumServer.RESULT_CODE_MISSING_PASSWORD:
            case ChromiumServer.RESULT_CODE_INVALID_PASSWORD:
            case ChromiumServer.RESULT_CODE_MISSING_USERNAME:
            case ChromiumServer.RESULT_CODE_INVALID_USERNAME:
                runOnUiThread(new Runnable() {
                    public void run() {
                        showActivationNotProcessedScreen(serverResponse.getResultText());
                    }
                });
                break;

            // Unknown codes are logged together with the server text, but the user only sees the
            // generic connection message.
            default:
                SysLogFile.getInstance().saveLogs("unexpected result code: " + resultCode
                        + " | result text: \"" + serverResponse.getResultText() + "\"");
                runOnUiThread(new Runnable() {
                    public void run() {
                        showActivationNotProcessedScreen(getResources().getString(R.string.checkConnMess));
                    }
                });
                break;
            }
        } else {
            SysLogFile.getInstance().saveLogs("!!!! showActivationNotProcessedScreen !!! " + serverResponse.getHttpErrorMessage());
            runOnUiThread(new Runnable() {
                public void run() {
                    showActivationNotProcessedScreen(getResources().getString(R.string.checkConnMess));
                }
            });
            
        }
    }

    private void handleRURFinished(final ServerResponse serverResponse) {
        synchronized (serverRequestsLock) {
            registerUserRequest = null;
        }

        this.dialog.dismiss();
        // instance is read only in the RESULT_CODE_OK branch below.
        final UserPreferences instance = UserPreferences.getInstance();

        if (HTTPRequest.HTTP_ERROR_NONE == serverResponse.getHttpError()) {
            final int resultCode = serverResponse.getResultCode();

            switch (resultCode) {
            case ChromiumServer.RESULT_CODE_OK:
                String resData = new String(serverResponse.getRawData());

                decodeRegistrationResponse(resData);
                // isUserTrial is cleared and isUserLoggedIn is set, so the next doWorkflow sends
                // requestLogin with this userLogin and the userToken just decoded.
                instance.setPreference("isUserTrial", false);
                instance.setPreference("userLogin", usernameTF.getText().toString());
                instance.setPreference("isUserLoggedIn", true);
                instance.savePreferences();
                doFollowingWorkflow();
                break;

            case ChromiumServer.RESULT_CODE_REGISTRATION_FAILED:
            case ChromiumServer.RESULT_CODE_REGISTRATION_INVALID_DEVICE_ID:
                runOnUiThread(new Runnable() {
                    public void run() {
                        showActivationNotProcessedScreen(serverResponse.getResultText());
                    }
                });
                break;

            // Credential errors only show a toast, so the login form stays on screen for another
            // attempt.
            case ChromiumServer.RESULT_CODE_MISSING_PASSWORD:
            case ChromiumServer.RESULT_CODE_INVALID_PASSWORD:
            case ChromiumServer.RESULT_CODE_MISSING_USERNAME:
            case ChromiumServer.RESULT_CODE_INVALID_USERNAME:
                runOnUiThread(new Runnable() {
                    public void run() {
                        showUsernameOrPasswordWrongScreen();
                    }
                });
                break;
            // Unknown codes add a "Server response unknown" line above the connection message.
            default:
                SysLogFile.getInstance().saveLogs("unexpected result code: " + resultCode
                        + " | result text: \"" + serverResponse.getResultText() + "\"");
                runOnUiThread(new Runnable() {
                    public void run() {
                        showActivationNotProcessedScreen("Server response unknown\n" + 
                                getResources().getString(R.string.checkConnMess));
                    }
                });
                break;
            }
        } else {
            runOnUiThread(new Runnable() {
                public void run() {
                    showActivationNotProcessedScreen(getResources().getString(R.string.checkConnMess));
                }
            });
            
        }
    }

    /**
     * Retry runs doWorkflow again, which reads isUserLoggedIn afresh and so may send a login
     * request or show the form. Exit finishes the activity.
     */
    private Dialog showActivationNotProcessedScreen( final String errMess) {
        SysLogFile.getInstance().saveLogs("Showing activation not processed: " + errMess);
        AlertDialog dialog = new AlertDialog(this, R.style.skoDialogTheme) {
            protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
            }
        };
        dialog.setTitle(R.string.connectionFailed);
        dialog.setIcon(R.drawable.alert_dialog_icon);
        dialog.setMessage(getResources().getString(R.string.errorMsgCannotRegisterClient) + '\n' + errMess);
        // setButton and setButton2 attach the retry and exit actions as the dialog's two buttons.
        dialog.setButton(getResources().getString(R.string.retryLabel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                doWorkflow(new Object[] { Boolean.FALSE, null });
            }
        });
        
        dialog.setButton2(
                getResources().getString(R.string.exit_label),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        finish();
                    }
                });
        dialog.show();
        return dialog;
    }

    /**
     * The cancel listener is attached only when the dialog is first created, so it keeps the
     * message from that first call. The shown callers always pass null, so cancelling cancels all
     * server requests, restores the audio stream volume and finishes the activity.
     */
    private void showProgressDialog( final String message) {
        if (null == dialog) {
            dialog = new ProgressDialog(this, R.style.skoDialogTheme);
            dialog.setTitle(R.string.dataTransferMessage);
            dialog.setIndeterminate(true);
            dialog.setCancelable(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(final DialogInterface dialog) {
                    if (null == message) {
                        ChromiumServer.getInstance().cancelRequests();
                        restoreAudioStreamVolume();
                        finish();
                    } else {
                        dialog.dismiss();
                    }
                }
            });
        }

        // A null message shows the default please-wait text.
        if (null != message) {
            dialog.setMessage(message);
        } else {
            dialog.setMessage(getResources().getString(R.string.pleaseWaitMessage));
        }

        dialog.show();
    }

    private void showUsernameOrPasswordWrongScreen() {
        Toast.makeText(this,
                getResources().getString(R.string.errorMsgLoginFailure)
                        + '\n'
                        + getResources().getString(
                                        R.string.errorMsgUsernameOrPasswordWrong),
                Toast.LENGTH_LONG).show();
    }

    /**
     * getCallingActivity is null when this activity was started with startActivity instead of
     * startActivityForResult. In that case, and for unlisted callers, the start-up request code is
     * used.
     */
    void doFollowingWorkflow() {
        if (null != getCallingActivity()) {
            if (getCallingActivity().getClassName()
                    .equals(OSMBugReportingWorkflow.class.getName())
                    || getCallingActivity().getClassName().equals(
                            MyLocationsWorkflow.class.getName())) {
                // Bug reporting and saved locations only need a successful login, so the result
                // goes straight back to them.
                setResult(RESULT_OK);
                finish();

            } else if (getCallingActivity().getClassName()
                    .equals(SettingsWorkflow.class.getName())) {
                // From settings the sound files download runs with REQ_CODE_SETTINGS_LOG_IN, and
                // onActivityResult then just finishes.
                startActivityForResult(new Intent(LoginWorkflow.this,
                        SoundfilesDownloadWorkflow.class), REQ_CODE_SETTINGS_LOG_IN);
            } else {
                startActivityForResult(new Intent(this, SoundfilesDownloadWorkflow.class),
                        REQ_CODE_START_UP_LOG_IN);
        }
        } else {
            startActivityForResult(new Intent(this, SoundfilesDownloadWorkflow.class),
                    REQ_CODE_START_UP_LOG_IN);
        }

    }

    void doWorkflow(final Object params[]) {
        final String ACTIVITY_NAME = "LoginWorkflow";
        SysLogFile logs = SysLogFile.getInstance();
        logs.saveLogs(ACTIVITY_NAME + " with parameters");

        final UserPreferences instance = UserPreferences.getInstance();
        instance.setContext(LoginWorkflow.this);
        // Only a stored logged-in flag triggers an automatic login; trial users and first-time
        // users get the form.
        final boolean isUserLoggedIn = instance.getBooleanPreference("isUserLoggedIn");

        if (isUserLoggedIn) {
            // The progress dialog appears before the request is sent, and the matching handler
            // dismisses it.
            showProgressDialog(null);

            synchronized (serverRequestsLock) {
                // The activity passes itself as the listener, so the response comes back through
                // serverRequestFinished.
                requestLoginRequest = ChromiumServer.getInstance().requestLogin(
                        instance.getStringPreference("userLogin"),
                        instance.getStringPreference("userToken"),
                        instance.getBooleanPreference("isUserTrial"), LoginWorkflow.this);
            }
        } else {
            showSkipLoginScreen();
        }
    }

    public void handleBackCommand() {

    }

    public void handleItem( View view) {
        Button b = (Button) view;
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // The soft keyboard is hidden so it does not cover the progress dialog or the toast.
        imm.hideSoftInputFromWindow(b.getWindowToken(), 0);

        switch (b.getId()) {
        case R.id.skipBT:
            showProgressDialog(null);
            UserPreferences instance = UserPreferences.getInstance();
            // isUserTrial is saved before the request goes out, because handleRTURFinished reads
            // it when the response arrives.
            instance.setPreference("isUserTrial", true);
            instance.savePreferences();
            showProgressDialog(null);

            synchronized (serverRequestsLock) {
                // Trial registration sends only the stored trialDeviceID and the app key, with no
                // username or password.
                registerTrialUserRequest = ChromiumServer.getInstance().registerUser(
                        instance.getStringPreference("trialDeviceID"), true, null, null,
                        "YOUR_APP_KEY", LoginWorkflow.this);
            }

            break;

        case R.id.loginBT:
            String username = usernameTF.getText().toString();
            String password = passwordTF.getText().toString();

            // Both fields must be non-empty; otherwise a toast is shown and no request is sent.
            if (0 < username.length() && 0 < password.length()) {
                showProgressDialog(null);

                synchronized (serverRequestsLock) {
                    registerUserRequest = ChromiumServer.getInstance().registerUser(null, false,
                            username, password, null, LoginWorkflow.this);
                }
            } else {
                showEnterUsernameAndPasswordScreen();
            }

            break;

        default:
            break;
        }
    }

    /**
     * Any non-OK result from the download step ends this activity.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != RESULT_OK) {
            finish();
        } else {
            switch (requestCode) {
            case REQ_CODE_SETTINGS_LOG_IN:
                finish();
                break;
            case REQ_CODE_START_UP_LOG_IN:

                // The start-up path opens navigation and then finishes, so Back does not return to
                // the login screen.
                startActivity(new Intent(this, NavigationWorkflow.class));
                finish();
                break;
            default:
                finish();
            }

            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No layout is set here; the view comes from showSkipLoginScreen, or only the progress
        // dialog shows while the login request runs.
        doWorkflow(new Object[] { Boolean.FALSE, null });
    }

    public void serverRequestFinished( final ServerResponse serverResponse) {
        final ServerRequest serverRequest = serverResponse.getServerRequest();
        final ServerRequest registerTrialUser, registerUser, requestLogin;

        // The three fields are copied under the lock and the handlers run outside it, so the
        // dialog and preference work does not hold the lock.
        synchronized (serverRequestsLock) {
            registerTrialUser = registerTrialUserRequest;
            registerUser = registerUserRequest;
            requestLogin = requestLoginRequest;
        }

        // Matching uses reference equality against the stored requests; a response matching none
        // of them is only logged.
        if (serverRequest == registerTrialUser) {
            handleRTURFinished(serverResponse);
        } else if (serverRequest == registerUser) {
            handleRURFinished(serverResponse);
        } else if (serverRequest == requestLogin) {
            handleLRFinished(serverResponse);
        } else {
            SysLogFile.getInstance().saveLogs("unexpected server request: " + serverRequest);
        }
    }

    void showEnterUsernameAndPasswordScreen() {
        Toast.makeText(this,
                getResources().getString(R.string.errorMsgLoginFailure)
                        + '\n'
                        + getResources().getString(
                                        R.string.errorMsgEnterUsernameAndPassword),
                Toast.LENGTH_LONG).show();
    }

    void showRegisterNewUserScreen() {
        // Only swaps the layout; no fields from the new layout are looked up.
        setContentView(R.layout.register_user);
    }

    void showSkipLoginScreen() {
        // setContentView goes through runOnUiThread so that the view work runs on the UI thread.
        runOnUiThread(new Runnable() {
            public void run() {
                setContentView(R.layout.login);
                // looked up on every inflation: after Retry the old fields are detached
                usernameTF = (EditText) findViewById(R.id.usernameTF);
                passwordTF = (EditText) findViewById(R.id.passwordTF);
            }
        });
    }
}
