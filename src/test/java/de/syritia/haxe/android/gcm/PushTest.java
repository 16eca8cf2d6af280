/*
 * Robolectric tests for push registration, incoming push messages and connectivity broadcasts.
 * Each test starts the activity and installs a fresh GameLayer recorder through NME.setGameLayer,
 * so calls into the game layer appear in its calls list. Registration is switched on through a
 * settings flag, then GameLayer.pump polls until GCMRegistrar reports the server registration. The
 * registry file shows which tokens the server holds and with what fields. Messages and
 * unregistration arrive as broadcasts addressed to the app's own package.
 */
package de.syritia.haxe.android.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.cyrolio.au.motorhome.GameLayer;
import com.cyrolio.au.motorhome.MainActivity;
import com.google.android.gcm.GCMRegistrar;
import com.sun.net.httpserver.HttpServer;

import de.syritia.blaetterkatalog.android.bkapp.app.controller.AppModule;
import de.syritia.blaetterkatalog.android.bkapp.localization.controller.ILocalizationModule;
import de.syritia.blaetterkatalog.android.bkapp.settings.controller.ISettingsModule;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.velritor.nme.NME;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private MainActivity activity;
    private ISettingsModule settings;
    private final GameLayer gameLayer = new GameLayer();

    @Before
    public void setUp() {
        activity = GameLayer.start();
        settings = AppModule.getInstance().provideSettingsModule();
        NME.setGameLayer(gameLayer);
    }

    /**
     * Reads the push-token registry file and returns empty text if it can't be read, so contains
     * checks fail instead of throwing.
     */
    private static String registry() {
        try {
            return new String(Files.readAllBytes(new File("target/stand-in/push-tokens.txt").toPath()), "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Enables push in the NME preferences, starts registration and waits for the
     * registered-on-server flag. It then returns the device token stored in the NME preferences;
     * the assertion fails the test if pump gives up first.
     */
    private String register() throws InterruptedException {
        settings.putString("pref.gcm.enabled", "true", ISettingsModule.PERSISTENCE_PREFERENCES_NME);
        activity.registerGCM();
        assertTrue(GameLayer.pump(() -> GCMRegistrar.isRegisteredOnServer(activity)));
        return GameLayer.nmePrefs().getString("deviceToken", null);
    }

    @Test
    public void registrationStoresTheTokenAndReachesTheServerAndUnregisteringDropsIt() throws Exception {
        final String token = register();
        assertTrue(token.startsWith("123456789012:"));
        assertTrue(GCMRegistrar.isRegistered(activity));
        // The registry line holds the token followed by its language, udid, mandator and pf
        // fields, here with language en.
        assertTrue(registry().contains(token + " language=en udid=device-1 mandator=motorhome pf=adr"));

        // A REGISTRATION broadcast carrying "unregistered" for this package clears the server
        // flag, sets the stored token to an empty string and removes the token from the registry.
        activity.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION")
                .setPackage(activity.getPackageName()).putExtra("unregistered", activity.getPackageName()));
        assertTrue(GameLayer.pump(() -> !GCMRegistrar.isRegisteredOnServer(activity)));
        assertEquals("", GameLayer.nmePrefs().getString("deviceToken", null));
        assertFalse(registry().contains(token));
    }

    @Test
    public void newDisplayLanguageReRegistersTheToken() throws Exception {
        final String token = register();
        final ILocalizationModule localization = AppModule.getInstance().provideLocalizationModule();
        // Switching the display language to de must register the same token again: its registry
        // entry changes to language=de and no en entry remains.
        localization.setCurrentDisplayLanguage(localization.findDisplayLanguageByIdentifier("de"));
        assertTrue(GameLayer.pump(() -> registry().contains(token + " language=de")));
        assertFalse(registry().contains(token + " language=en"));
    }

    @Test
    public void registerRetriesAFailingServerAndAFailedUnregisterKeepsTheFlag() throws Exception {
        // Answers the first request with 503 and every later one with 200, with no body (-1); each
        // request body is closed first.
        final AtomicInteger requests = new AtomicInteger();
        final HttpServer flaky = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        flaky.createContext("/", exchange -> {
            exchange.getRequestBody().close();
            exchange.sendResponseHeaders(requests.incrementAndGet() == 1 ? 503 : 200, -1);
            exchange.close();
        });
        flaky.start();
        try {
            // With the register URL pointed at this server, register succeeds after exactly two
            // requests, so one failed attempt is retried.
            settings.putString("gcm.server.register.url", "http://127.0.0.1:" + flaky.getAddress().getPort() + "/", ISettingsModule.PERSISTENCE_PREFERENCES);
            assertTrue(ServerUtilities.register(RuntimeEnvironment.getApplication(), "token-1"));
            assertEquals(2, requests.get());
            assertTrue(GCMRegistrar.isRegisteredOnServer(activity));
        } finally {
            flaky.stop(0);
        }

        // The server was stopped above, so this unregister request fails, and the
        // registered-on-server flag must stay set.
        settings.putString("gcm.server.unregister.url", "http://127.0.0.1:" + flaky.getAddress().getPort() + "/", ISettingsModule.PERSISTENCE_PREFERENCES);
        ServerUtilities.unregister(RuntimeEnvironment.getApplication(), "token-1");
        assertTrue(GCMRegistrar.isRegisteredOnServer(activity));
    }

    /**
     * Sends a RECEIVE broadcast to this package with the given message text and message id.
     */
    private void push(String pMessage, String pId) {
        activity.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(activity.getPackageName())
                .putExtra("message", pMessage).putExtra("message_id", pId));
    }

    @Test
    public void messageShowsANotificationKeepsTheTextAndReachesTheGameLayer() throws Exception {
        final NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Message id 7 becomes notification id 7, titled Motorhome and showing the text. The text
        // is also stored under GCM_MESSAGE in the GCM preferences and passed to onGCMMessage.
        push("New issue out", "7");
        assertTrue(GameLayer.pump(() -> gameLayer.calls.size() > 0));

        final Notification shown = shadowOf(notifications).getNotification(7);
        assertEquals("Motorhome", shadowOf(shown).getContentTitle());
        assertEquals("New issue out", shadowOf(shown).getContentText());
        assertEquals("New issue out", activity.getSharedPreferences("de.syritia.blaetterkatalog.android.GCM", Context.MODE_PRIVATE).getString("GCM_MESSAGE", null));
        assertEquals("[onGCMMessage[New issue out]]", gameLayer.calls.toString());

        // A message whose id is not a number adds neither a notification nor a call. Pumping with
        // a condition that never holds gives the broadcast time to be handled before the counts
        // are checked.
        push("Without id", "x");
        GameLayer.pump(() -> false);
        assertEquals(1, shadowOf(notifications).size());
        assertEquals(1, gameLayer.calls.size());
    }

    @Test
    public void eachConnectivityChangeReachesTheGameLayerOnce() {
        // Two "no connectivity" broadcasts followed by two plain ones give exactly two callbacks,
        // false then true, so a repeated state is not reported again.
        final Intent lost = new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true);
        activity.sendBroadcast(lost);
        activity.sendBroadcast(lost);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        GameLayer.idle(0);
        assertEquals("[onNetworkStateChanged[false], onNetworkStateChanged[true]]", gameLayer.calls.toString());
    }
}
