package com.zentatec.main.ui.workflow;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.zentatec.main.R;
import com.zentatec.main.core.LocationBook;
import com.zentatec.main.core.UserPreferences;
import com.zentatec.main.util.CountryListBuilder;
import com.zentatec.main.util.PreferencesUtil;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import com.zentatec.main.AppTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * What StartupWorkflow sets up before the screens run (application context, preferences with their
 * defaults, an empty location book, location on), the replacement server, and the user's gestures.
 */
@RunWith(AppTestRunner.class)
public abstract class ScreenTest {

    /** The replacement server's town (stubs/data/roads.txt). */
    static final String CITY = "Ahornstedt", STREET = "Hauptstraße";

    @Before
    public void startLikeTheSplash() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // the singletons outlive a test's application: start each test from a new program
        clear(UserPreferences.class, "instance", "prefs", "prefsEditor");
        clear(LocationBook.class, "instance");
        ActivityWorkflow.applicationContext = app;
        UserPreferences.getInstance().setContext(app);
        PreferencesUtil.setDefaultPreferences(null);
        CountryListBuilder.getInstance().setContext(app);
        stubserver.StubServer.startOnce();
    }

    private static void clear(Class<?> type, String... fields) throws Exception {
        for (String name : fields) {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** Runs the main looper until the condition holds, for at most 20 s. */
    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        assertTrue("timed out waiting for " + what, false);
    }

    /** The page the web view shows (fetched here, as Robolectric's WebView loads nothing). */
    static String page(android.webkit.WebView view) throws Exception {
        java.io.InputStream in = new java.net.URL(shadowOf(view).getLastLoadedUrl()).openStream();
        try {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    static void click(Activity screen, int id) {
        assertTrue(screen.findViewById(id).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The list of choices an options dialog of these screens holds as its view. */
    static ListView options() {
        return (ListView) ((android.view.ViewGroup) dialog().findViewById(android.R.id.custom)).getChildAt(0);
    }

    static void pickRow(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void longPressRow(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        list.getOnItemLongClickListener().onItemLongClick(list, row, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Registers a new user through the login screen, as on the first start; gives the screen it goes on to. */
    static Intent logIn(final String user, String password) throws Exception {
        final LoginWorkflow login = Robolectric.buildActivity(LoginWorkflow.class).setup().get();
        type(login, R.id.usernameTF, user);
        type(login, R.id.passwordTF, password);
        click(login, R.id.loginBT);
        waitFor("the login", new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(login).peekNextStartedActivity() != null;
            }
        });
        return shadowOf(login).getNextStartedActivity();
    }

    /** Picks the server's country, types city and street and presses search. */
    static EnterAddressWorkflow search(EnterAddressWorkflow screen, String city, String street) {
        int germany = Arrays.asList(CountryListBuilder.getInstance().getCountryCodesList()).indexOf("DE");
        android.widget.Spinner countries = (android.widget.Spinner) screen.findViewById(R.id.countries);
        countries.setSelection(germany);
        shadowOf(Looper.getMainLooper()).idle();
        type(screen, R.id.cityPC, city);
        type(screen, R.id.street, street);
        click(screen, R.id.searchButton);
        return screen;
    }

    static void waitForResults(final EnterAddressWorkflow screen) throws Exception {
        waitFor("the address results", new Callable<Boolean>() {
            public Boolean call() {
                return screen.getCurrentView().getId() == R.id.addressResults;
            }
        });
    }
}
