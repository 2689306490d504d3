/*
 * Covers the login screen against the server. A new user registered through logIn ends up logged
 * in, with the server's token stored, and moves on to the voice-file download; a second start then
 * logs in by itself. A missing password is refused on the spot with a toast, and a wrong one is
 * refused by the server. A trial request is refused with an alert. In every refusal the
 * preferences stay logged out and no next screen starts.
 */
package com.zentatec.main.ui.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.zentatec.main.R;
import com.zentatec.main.core.UserPreferences;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginWorkflowTest extends ScreenTest {

    @Test
    public void aNewUserRegistersAndIsLoggedInThenGoesOnToTheVoiceFiles() throws Exception {
        // logIn returns the intent of the screen started after login, which is checked below to be
        // the voice-file download.
        Intent next = logIn("newuser" + System.nanoTime(), "secret1");

        UserPreferences prefs = UserPreferences.getInstance();
        assertTrue(prefs.getBooleanPreference("isUserLoggedIn"));
        assertTrue(prefs.getStringPreference("userLogin").startsWith("newuser"));
        assertNotNull("the server's token is kept for the next automatic login", prefs.getStringPreference("userToken"));
        assertEquals(SoundfilesDownloadWorkflow.class.getName(), next.getComponent().getClassName());

        // the next start logs in on its own with the stored token and moves on as well
        final LoginWorkflow again = Robolectric.buildActivity(LoginWorkflow.class).setup().get();
        // The automatic login waits on the server. peekNextStartedActivity leaves the intent in
        // place, so it can still be read after the wait.
        waitFor("the automatic login", new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(again).peekNextStartedActivity() != null;
            }
        });
        assertEquals(SoundfilesDownloadWorkflow.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aWrongPasswordOrAnEmptyFieldKeepsTheUserOnTheLoginForm() throws Exception {
        // The user is registered first with the right password, so the later refusal can only come
        // from the password.
        String user = "known" + System.nanoTime();
        logIn(user, "right-one");
        // Clearing and saving the logged-in flag returns the account to a logged-out state before
        // the form is used.
        UserPreferences.getInstance().setPreference("isUserLoggedIn", false);
        UserPreferences.getInstance().savePreferences();

        final LoginWorkflow login = Robolectric.buildActivity(LoginWorkflow.class).setup().get();
        type(login, R.id.usernameTF, user);
        click(login, R.id.loginBT);
        // With the password field empty, the refusal toast is checked at once, with no wait.
        assertEquals("Login failed.\nPlease enter a user name and a password.", ShadowToast.getTextOfLatestToast());

        type(login, R.id.passwordTF, "wrong-one");
        click(login, R.id.loginBT);
        // A wrong password needs the server's answer, so the toast is polled.
        waitFor("the refusal", new Callable<Boolean>() {
            public Boolean call() {
                return "Login failed.\nThe user name or the password is wrong.".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertFalse(UserPreferences.getInstance().getBooleanPreference("isUserLoggedIn"));
        // No started activity means the form did not move on.
        assertEquals(null, shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void aTrialRegistrationIsRefusedAndTheRefusalShown() throws Exception {
        final LoginWorkflow login = Robolectric.buildActivity(LoginWorkflow.class).setup().get();
        // The skip button asks for a trial registration.
        click(login, R.id.skipBT);
        waitFor("the refusal", new Callable<Boolean>() {
            public Boolean call() {
                // The wait ends only once the latest dialog is an AlertDialog and is showing; any
                // other dialog keeps it going.
                return ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing();
            }
        });
        // The message is read through the alert's shadow, and contains allows further text around
        // the refusal phrase.
        String message = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
        assertTrue(message, message.contains("Trial licence refused"));
        assertFalse(UserPreferences.getInstance().getBooleanPreference("isUserLoggedIn"));
        assertEquals(null, shadowOf(login).getNextStartedActivity());
    }
}
