/*
 * Tests the login module against a local HTTP server on port 18090. Typing credentials in
 * LoginFragment and tapping login sends a request through BkboLoginHandler; success stores the
 * username and the encrypted password in the nme preferences, sends a local success broadcast,
 * shows a toast and closes the screen. Failures show an alert and report through the callback
 * while the screen stays. Tests wait with gameLayer.waitFor for the named callback before checking
 * results. Further tests cover logout, restoring a stored login in a new module, target-group
 * preselection from the login reply, shelfmanager mode, GET requests, and how
 * LoginXmlResponseHandler maps error elements to status codes.
 */
package de.syritia.blaetterkatalog.android.bkapp.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Button;
import android.widget.EditText;

import com.cyrolio.au.motorhome.GameLayer;
import com.cyrolio.au.motorhome.MainActivity;
import com.cyrolio.au.motorhome.R;

import de.syritia.blaetterkatalog.android.bkapp.app.controller.AppModule;
import de.syritia.blaetterkatalog.android.bkapp.localization.controller.ILocalizationModule;
import de.syritia.blaetterkatalog.android.bkapp.login.controller.ILoginModule;
import de.syritia.blaetterkatalog.android.bkapp.login.controller.LoginModule;
import de.syritia.blaetterkatalog.android.bkapp.login.model.BkboLoginHandler;
import de.syritia.blaetterkatalog.android.bkapp.login.model.LoginXmlResponseHandler;
import de.syritia.blaetterkatalog.android.bkapp.login.view.LoginFragment;
import de.syritia.blaetterkatalog.android.bkapp.settings.controller.ISettingsModule;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private MainActivity activity;
    private ILoginModule login;
    private ISettingsModule settings;
    private final GameLayer gameLayer = new GameLayer();

    @Before
    public void setUp() {
        activity = GameLayer.start();
        settings = AppModule.getInstance().provideSettingsModule();
        login = AppModule.getInstance().provideLoginModule();
        login.setHxCallback(gameLayer);
    }

    private LoginFragment typeAndTapLogin(String pUser, String pPassword) {
        final LoginFragment screen = login.provideLoginFragment();
        GameLayer.show(activity, screen, "login");
        ((EditText) screen.getView().findViewById(R.id.login_fragment_edit_username)).setText(pUser);
        ((EditText) screen.getView().findViewById(R.id.login_fragment_edit_password)).setText(pPassword);
        screen.getView().findViewById(R.id.login_fragment_button_login).performClick();
        return screen;
    }

    /**
     * Message of the newest alert dialog, where login errors are shown.
     */
    private String alertMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void knownAccountLogsInStoresReportsBroadcastsAndCloses() throws Exception {
        final List<String> broadcasts = new ArrayList<String>();
        // The receiver collects the success action so the test can prove exactly one broadcast is
        // sent.
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, new IntentFilter("de.syritia.blaetterkatalog.android.login.success"));

        final LoginFragment screen = typeAndTapLogin("demo", "secret");

        assertTrue(gameLayer.waitFor("onLoginClose"));
        // Success carries username and password as arguments and is followed by the close
        // callback.
        assertEquals("[onLoginSuccess[demo, secret], onLoginClose[]]", gameLayer.calls.toString());
        assertEquals("demo", GameLayer.nmePrefs().getString("loginUsername", null));
        final String stored = GameLayer.nmePrefs().getString("loginPassword", null);
        // The stored password must differ from the plain text yet decrypt back to it with the
        // app's cryption.
        assertFalse("secret".equals(stored));
        assertEquals("secret", new String(AppModule.getInstance().provideHxCompatCryption().decrypt(stored.getBytes("UTF-8")), "UTF-8"));
        assertTrue(login.isLoggedIn());
        assertEquals(1, broadcasts.size());
        assertEquals("Login successful", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isAdded());
    }

    @Test
    public void wrongPasswordShowsTheTranslatedErrorAndReportsFailure() {
        final LoginFragment screen = typeAndTapLogin("demo", "wrong");

        // The server rejects this password; the alert carries the translated message and nothing
        // is stored.
        assertTrue(gameLayer.waitFor("onLoginFailure"));
        assertEquals("User name or password is wrong.", alertMessage());
        assertFalse(GameLayer.nmePrefs().contains("loginUsername"));
        assertFalse(login.isLoggedIn());
        assertTrue(screen.isAdded());
    }

    @Test
    public void emptyFieldsShowErrorsAndSendNothing() {
        final LoginFragment screen = typeAndTapLogin("", "");
        assertEquals("Please enter your user name.", ((EditText) screen.getView().findViewById(R.id.login_fragment_edit_username)).getError().toString());
        assertEquals("Please enter your password.", ((EditText) screen.getView().findViewById(R.id.login_fragment_edit_password)).getError().toString());
        // No login callback may arrive when validation fails.
        assertFalse(gameLayer.waitFor("onLogin"));
    }

    @Test
    public void screenShowsTranslatedTextsAndPasswordForgottenOpensTheBrowser() {
        final LoginFragment screen = login.provideLoginFragment();
        GameLayer.show(activity, screen, "login");
        assertEquals("Log in", ((Button) screen.getView().findViewById(R.id.login_fragment_button_login)).getText().toString());
        screen.getView().findViewById(R.id.login_fragment_button_pwforgotten).performClick();
        final Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The password-forgotten link is opened as an ACTION_VIEW intent to the configured URL.
        assertEquals("http://localhost:18090/forgotten.html", browser.getDataString());
    }

    @Test
    public void logoutReachesTheServerClearsTheLoginAndRestoreGivesItBack() throws Exception {
        login.login("demo", "secret");
        assertTrue(gameLayer.waitFor("onLoginSuccess"));

        final ILocalizationModule localization = AppModule.getInstance().provideLocalizationModule();
        // A new LoginModule over the same settings reads the stored login back, including the
        // decrypted password.
        final ILoginModule restarted = new LoginModule(AppModule.getInstance(), settings, localization, new BkboLoginHandler(settings, localization));
        assertTrue(restarted.isLoggedIn());
        assertEquals("demo", restarted.getCurrentUser().getUsername());
        assertEquals("secret", restarted.getCurrentUser().getPassword());

        // Logging out a user the server does not accept fails with the translated alert and keeps
        // the current login.
        login.logout("visitor", "device-1");
        assertTrue(gameLayer.waitFor("onLogoutFailure"));
        assertEquals("Login is not possible at the moment.", alertMessage());
        assertTrue(login.isLoggedIn());

        // A successful logout removes both stored values and the current user.
        login.logout("demo", "device-1");
        assertTrue(gameLayer.waitFor("onLogoutSuccess"));
        assertFalse(GameLayer.nmePrefs().contains("loginUsername"));
        assertFalse(GameLayer.nmePrefs().contains("loginPassword"));
        assertFalse(login.isLoggedIn());
        assertNull(login.getCurrentUser());
    }

    @Test
    public void preselectionTakesTheFirstGroupOfThePermissionsReply() {
        // With preselection on, the target group is private until a login reply supplies the
        // groups.
        settings.putString("feature.targetgroup.preselection", "true", ISettingsModule.PERSISTENCE_PREFERENCES);
        assertEquals("private", AppModule.getInstance().provideLocalizationModule().getCurrentTargetGroup().getIdentifier());
        login.login("demo", "secret");
        assertTrue(gameLayer.waitFor("onLoginSuccess"));
        // The first group in the reply, dealer, becomes the current one.
        assertEquals("dealer", AppModule.getInstance().provideLocalizationModule().getCurrentTargetGroup().getIdentifier());
    }

    @Test
    public void shelfmanagerModeLogsInAgainstTheSameStandIn() {
        settings.putString("feature.login.mode.shelfmanager", "true", ISettingsModule.PERSISTENCE_PREFERENCES);
        settings.putString("login.url", "http://localhost:18090/shelf/login", ISettingsModule.PERSISTENCE_PREFERENCES);
        // deInit drops the built modules so the next provideLoginModule reads the changed mode and
        // URL; the callback must then be set again on the new instance.
        AppModule.getInstance().deInit();
        login = AppModule.getInstance().provideLoginModule();
        login.setHxCallback(gameLayer);

        login.login("visitor", "welcome");
        assertTrue(gameLayer.waitFor("onLoginSuccess"));
        assertEquals("visitor", GameLayer.nmePrefs().getString("loginUsername", null));
    }

    @Test
    public void serverErrorsAndMissingUdidFailWithoutATranslation() {
        // A URL that answers 404 yields the untranslated generic message.
        settings.putString("login.url", "http://localhost:18090/no-such-page", ISettingsModule.PERSISTENCE_PREFERENCES);
        login.login("demo", "secret");
        assertTrue(gameLayer.waitFor("onLoginFailure"));
        assertEquals("Login failed", alertMessage());

        final BkboLoginHandler handler = new BkboLoginHandler(settings, AppModule.getInstance().provideLocalizationModule());
        handler.setLoginUri("http://localhost:18090/no-such-page");
        assertFalse(handler.login("demo", "secret"));
        // The status message embeds the HTTP status the server returned.
        assertEquals("Login error: 'Server returned bad status code: 404'.", handler.getLoginResult().getStatusMessage());

        // Without a stored bkudid the two-argument login fails, while the three-argument form
        // supplies the udid directly.
        settings.removeString("bkudid", ISettingsModule.PERSISTENCE_PREFERENCES_NME);
        handler.setLoginUri("http://localhost:18090/login");
        assertFalse(handler.login("demo", "secret"));
        assertEquals("Login error: 'No udid provided'.", handler.getLoginResult().getStatusMessage());
        assertTrue(handler.login("demo", "secret", "device-2"));
    }

    @Test
    public void getModeSendsEachRequestItsOwnParameters() {
        // The wrapped settings switch both login and logout requests to GET.
        final BkboLoginHandler handler = new BkboLoginHandler(GameLayer.settingsWith(settings,
                "login.loginrequest.requestmethod", "get", "login.logoutrequest.requestmethod", "get"),
                AppModule.getInstance().provideLocalizationModule());
        handler.setLoginUri("http://localhost:18090/login?udid=device-1");
        assertTrue(handler.login("demo", "secret"));
        // Sending leaves the stored login URI unchanged, so parameters from one request are not
        // carried into the next.
        assertEquals("http://localhost:18090/login?udid=device-1", handler.getLoginUri());

        handler.setLogoutUri("http://localhost:18090/logout");
        // The logout for an account the server does not accept fails, the one for the logged-in
        // account succeeds.
        assertFalse(handler.logout("visitor", "device-1"));
        assertTrue(handler.logout("demo", "device-1"));
    }

    @Test
    public void responseHandlerReadsErrorCodesAndRejectsWhatIsNoXml() {
        final LoginXmlResponseHandler handler = new LoginXmlResponseHandler();
        // A reply without an error element gives status 0.
        assertEquals("0", handler.handleResponse(null, "<root><user/></root>").getStatusCode());
        // bk_error 3 and code 2 become bk20003 and bk20002, while a bk_error of 77 is passed
        // through unchanged.
        assertEquals("bk20003", handler.handleResponse(null, "<root><error bk_error=\"3\"/></root>").getStatusCode());
        assertEquals("bk20002", handler.handleResponse(null, "<root><error code=\"2\"/></root>").getStatusCode());
        assertEquals("77", handler.handleResponse(null, "<root><error bk_error=\"77\"/></root>").getStatusCode());
        // An error element without a code, or text that is not XML at all, gives -1.
        assertEquals("-1", handler.handleResponse(null, "<root><error/></root>").getStatusCode());
        assertEquals("-1", handler.handleResponse(null, "not xml").getStatusCode());
    }
}
