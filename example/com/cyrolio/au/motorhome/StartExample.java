/*
 * Runs the app under Robolectric as one test whose branch is chosen by the screen system property,
 * and drives the app's modules the way the game layer would. Each module step goes through
 * onGameThread, which runs it on a thread named haxe while the main looper keeps draining, so UI
 * posts made by the step (such as show's runOnUiThread) run before the step returns. Some branches
 * then work the shown views from the test thread, wait with GameLayer.pump or idle, and print what
 * they see. The mShot flag ties branches to the last step: a branch that already drew a picture
 * suppresses the default one.
 */
package com.cyrolio.au.motorhome;

import static android.content.Context.NOTIFICATION_SERVICE;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ListView;

import de.syritia.blaetterkatalog.android.bkapp.ad.controller.IAdModule;
import de.syritia.blaetterkatalog.android.bkapp.ad.view.AdFragment;
import de.syritia.blaetterkatalog.android.bkapp.app.controller.AppModule;
import de.syritia.blaetterkatalog.android.bkapp.app.view.BKWebviewFragment;
import de.syritia.blaetterkatalog.android.bkapp.articleview.controller.IArticleViewModule;
import de.syritia.blaetterkatalog.android.bkapp.articleview.model.ArticleViewSlidePagerAdapter;
import de.syritia.blaetterkatalog.android.bkapp.feedback.controller.IFeedbackModule;
import de.syritia.blaetterkatalog.android.bkapp.localization.controller.ILocalizationModule;
import de.syritia.blaetterkatalog.android.bkapp.login.controller.ILoginModule;
import de.syritia.blaetterkatalog.android.bkapp.wizard.controller.IWizardModule;
import de.syritia.haxe.android.DeviceInfo;
import de.syritia.haxe.android.webview.BkWebviewInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;

import com.google.android.gcm.GCMRegistrar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.velritor.nme.HaxeObject;
import org.velritor.nme.NME;

import standin.StandInServer;

/**
 * Starts the app (MainActivity in BKApplication) and plays the part of the Haxe game layer: it
 * shows the screen named by -Dscreen=NAME in fragment_container, calling the modules from its own
 * thread as the game layer does, prints every call that its HaxeObject receives and writes
 * target/screens/NAME.png (no name: the bare start, start.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp", shadows = {GameLayer.RealTabHost.class, GameLayer.RealTabSpec.class})
public class StartExample {

    /** The game layer's object: prints each call it receives. */
    static final List<String> CALLS = new CopyOnWriteArrayList<String>();
    // Passed as callback to the modules and registered with NME; its call keeps only the function
    // name in CALLS, which the pump conditions in start search, and answers every call with null.
    // CALLS is written on whichever thread the app calls back from and read by the test thread,
    // hence the copy-on-write list.
    static final HaxeObject GAME_LAYER = new HaxeObject() {
        @Override
        protected Object call(String pFunction, Object... pArgs) {
            System.out.println("game layer <- " + pFunction + Arrays.toString(pArgs));
            // Arguments reach stdout only, so conditions such as startsWith("onLogin") match on
            // names alone.
            CALLS.add(pFunction);
            return null;
        }
    };

    // Set once at the start of the test; show, screenshot and every branch reach the fragment
    // manager and window through it.
    private MainActivity mActivity;
    // Set by screenshot; the ad loop and the final step check it, so a picture a branch took on
    // purpose is not replaced by a later state.
    private boolean mShot;

    @Test
    public void start() throws Exception {
        // With no -Dscreen the empty string selects the first case; any name not listed reaches
        // default and fails the test.
        final String screen = System.getProperty("screen", "");
        // GameLayer.start also clears LocalBroadcastManager's singleton and stores bkudid as
        // device-1, the same id the feedback branch passes as its udid.
        mActivity = GameLayer.start();
        NME.setGameLayer(GAME_LAYER);
        System.out.println("started " + mActivity + " in " + mActivity.getApplication());
        System.out.println("device info: " + DeviceInfo.getDeviceInfos());
        final AppModule app = AppModule.getInstance();
        switch (screen) {
            case "":
                onGameThread(() -> app.provideLocalizationModule().getCurrentDisplayLanguage());
                break;
            case "displaylanguage":
            case "cataloglanguage":
            case "targetgroup":
                onGameThread(() -> {
                    final ILocalizationModule myModule = app.provideLocalizationModule();
                    myModule.setHxCallback(GAME_LAYER);
                    // One localization module serves all three list screens; the screen name is
                    // also the fragment tag, so the tap step can look the fragment up by it.
                    show(screen.equals("displaylanguage") ? myModule.provideDisplayLanguageFragment()
                            : screen.equals("cataloglanguage") ? myModule.provideCatalogLanguageFragment()
                            : myModule.provideTargetGroupFragment(), screen);
                    return null;
                });
                // With -Dtap the picture is taken before the tap, and because that sets mShot the
                // state after the tap is only printed.
                if (System.getProperty("tap") != null) {
                    // the user taps the entry named -Dtap
                    screenshot(screen);
                    // GameLayer.find searches depth first and returns the first ListView at or
                    // below the fragment's root view.
                    final ListView myList = GameLayer.find(mActivity.getSupportFragmentManager().findFragmentByTag(screen).getView(), ListView.class);
                    for (int i = 0; i < myList.getCount(); i++) {
                        // Items are compared with equals against the -Dtap text, and the loop
                        // keeps going after a hit, so every matching entry is clicked.
                        if (myList.getItemAtPosition(i).equals(System.getProperty("tap"))) {
                            myList.performItemClick(null, i, i);
                        }
                    }
                    // Drains the main queue, then advances the looper clock by 600 ms so delayed
                    // posts from the click have run before the engine's preferences are printed.
                    GameLayer.idle(600);
                    System.out.println("stored: " + GameLayer.nmePrefs().getAll());
                }
                break;
            case "wizard":
                onGameThread(() -> {
                    // the game layer downloads the welcome pages into external storage
                    final String myLanguage = app.provideLocalizationModule().getCurrentDisplayLanguage().getIdentifier();
                    // write creates any missing parent folders, so the data/<identifier>/html path
                    // under the external save path may be new.
                    write(app.provideExternalSavepath() + "data/" + myLanguage + "/html/welcome.html", "<html><body><h1>Welcome</h1></body></html>");
                    final IWizardModule myModule = app.provideWizardModule();
                    myModule.setHxWizardCallback(GAME_LAYER);
                    // frag_wiz_tag is the tag the finish step looks up below.
                    show(myModule.provideWizardFragment(), "frag_wiz_tag");
                    return null;
                });
                if (System.getProperty("finish") != null) {
                    // the user taps next on every page, then finish
                    screenshot(screen);
                    final Fragment myWizard = mActivity.getSupportFragmentManager().findFragmentByTag("frag_wiz_tag");
                    // Ends only once the wizard fragment has left the activity; each pass reads
                    // the toolbar from the current view again, prints the label of the next item
                    // and taps it, so the log shows each page's label.
                    while (myWizard.isAdded()) {
                        final Toolbar myBar = myWizard.getView().findViewById(R.id.wizard_fragment_toolbar);
                        System.out.println("tap " + myBar.getMenu().findItem(R.id.wizard_fragment_menu_next).getTitle());
                        myBar.getMenu().performIdentifierAction(R.id.wizard_fragment_menu_next, 0);
                        // Gives the page change or removal time to happen before isAdded is
                        // checked again.
                        idle();
                    }
                }
                break;
            case "login":
                onGameThread(() -> {
                    final ILoginModule myModule = app.provideLoginModule();
                    myModule.setHxCallback(GAME_LAYER);
                    show(myModule.provideLoginFragment(), "login");
                    return null;
                });
                // The form is drawn before anything is typed, so with -Duser the final picture is
                // skipped and only the printed outcome shows the result.
                screenshot(screen);
                if (System.getProperty("user") != null) {
                    // the user types -Duser and -Dpassword and taps login
                    final View myForm = mActivity.getSupportFragmentManager().findFragmentByTag("login").getView();
                    ((EditText) myForm.findViewById(R.id.login_fragment_edit_username)).setText(System.getProperty("user"));
                    ((EditText) myForm.findViewById(R.id.login_fragment_edit_password)).setText(System.getProperty("password", ""));
                    myForm.findViewById(R.id.login_fragment_button_login).performClick();
                    // pump tries up to 300 rounds, each idling the looper, running started
                    // services and sleeping 10 ms; its false on timeout is not checked, so the
                    // prints below run either way.
                    GameLayer.pump(() -> CALLS.stream().anyMatch(c -> c.startsWith("onLogin")));
                    // Reads loginUsername from the engine's nmeAppPrefs store; whether the
                    // fragment is still added tells whether login closed it.
                    System.out.println("stored login: " + GameLayer.nmePrefs().getString("loginUsername", null)
                            + ", screen open: " + mActivity.getSupportFragmentManager().findFragmentByTag("login").isAdded());
                    // Prints the message only of an alert that is still showing.
                    printAlert();
                }
                break;
            case "feedback":
                onGameThread(() -> {
                    final IFeedbackModule myModule = app.provideFeedbackModule();
                    // Feedback goes to the /feedback path on StandInServer's port; device-1
                    // matches the bkudid stored by GameLayer.start.
                    myModule.setUrl("http://localhost:" + StandInServer.PORT + "/feedback");
                    myModule.setUdid("device-1");
                    show(myModule.provideFeedbackFragment(), "feedback");
                    return null;
                });
                screenshot(screen);
                if (System.getProperty("email") != null) {
                    // the user fills the form (-Demail, -Dmessage), keeps the system info on and sends
                    final View myForm = mActivity.getSupportFragmentManager().findFragmentByTag("feedback").getView();
                    ((EditText) myForm.findViewById(R.id.feedback_form_email)).setText(System.getProperty("email"));
                    ((EditText) myForm.findViewById(R.id.feedback_form_message)).setText(System.getProperty("message", ""));
                    ((Checkable) myForm.findViewById(R.id.feedback_form_switch_systeminfo)).setChecked(true);
                    ((Toolbar) myForm.findViewById(R.id.feedback_toolbar)).getMenu().performIdentifierAction(R.id.feedback_menu_send, 0);
                    // ShadowToast keeps the latest toast shown in this test, so the wait ends at
                    // the first toast after sending.
                    GameLayer.pump(() -> ShadowToast.getLatestToast() != null);
                    System.out.println("toast: " + ShadowToast.getTextOfLatestToast()
                            + ", form open: " + mActivity.getSupportFragmentManager().findFragmentByTag("feedback").isAdded());
                }
                break;
            case "ad":
                // the first load fetches the stand-in's plist and ad; the second, with its server
                // unreachable, shows the cached one
                for (String mySource : new String[]{"http://localhost:" + StandInServer.PORT + "/content/ad/ad.plist", "http://localhost:18099/ad.plist"}) {
                    // The enhanced for gives mySource a fresh effectively final variable each
                    // pass, so the lambda can capture it.
                    onGameThread(() -> {
                        app.provideAdModule().setHxCallback(GAME_LAYER);
                        app.provideAdModule().loadAdPlist(mySource, mActivity);
                        return null;
                    });
                    GameLayer.pump(() -> mActivity.getSupportFragmentManager().findFragmentByTag(IAdModule.FRAGMENT_ADVERTISEMENT_TAG) != null);
                    final AdFragment myAd = (AdFragment) mActivity.getSupportFragmentManager().findFragmentByTag(IAdModule.FRAGMENT_ADVERTISEMENT_TAG);
                    System.out.println("ad from " + mySource + " shows " + (myAd == null ? null : myAd.getUrl()));
                    // Only the first pass draws a picture; the second is only printed.
                    if (!mShot) {
                        screenshot(screen);
                    }
                    if (myAd != null) {
                        // The shown ad is closed and the looper idled before the next load begins.
                        myAd.getView().findViewById(R.id.ad_fragment_button_close).performClick();
                        idle();
                    }
                }
                break;
            case "article":
                onGameThread(() -> {
                    final IArticleViewModule myModule = app.provideArticleViewModule();
                    myModule.setHxCallback(GAME_LAYER);
                    myModule.setSummaryUri("http://localhost:" + StandInServer.PORT + "/content/articles/summary.xml");
                    myModule.setArticleUri("http://localhost:" + StandInServer.PORT + "/content/articles/html/102.html?a=1");
                    myModule.setArticleId("102");
                    show(myModule.provideArticleViewFragment(), "article");
                    return null;
                });
                // onGameThread has already idled, so the fragment's view exists; the loop prints
                // each adapter page's title.
                final View myReader = mActivity.getSupportFragmentManager().findFragmentByTag("article").getView();
                final ViewPager myPager = myReader.findViewById(R.id.articleview_viewpager);
                final Toolbar myToolbar = myReader.findViewById(R.id.articleview_toolbar);
                for (int i = 0; i < myPager.getAdapter().getCount(); i++) {
                    System.out.println("article " + i + ": page " + myPager.getAdapter().getPageTitle(i));
                }
                System.out.println("open at " + myPager.getCurrentItem() + ", title: " + myToolbar.getTitle());
                screenshot(screen);
                // The zoom read back comes from the slide fragment at the pager's current item,
                // the page the increase item acted on.
                myToolbar.getMenu().performIdentifierAction(R.id.articleview_menu_increase, 0);
                System.out.println("text size after increase: " + ((ArticleViewSlidePagerAdapter) myPager.getAdapter())
                        .getSlideFragmentAtPosition(myPager.getCurrentItem()).getWebview().getSettings().getTextZoom() + "%");
                break;
            case "webview":
                onGameThread(() -> {
                    final BKWebviewFragment myPage = app.provideWebviewFragment();
                    myPage.setUrl("http://localhost:" + StandInServer.PORT + "/content/pages/help.html");
                    myPage.setFragmentTitle("Help");
                    // No further step: the final screenshot of the activity window shows this
                    // page.
                    show(myPage, "webview");
                    return null;
                });
                break;
            case "dialog":
                onGameThread(() -> {
                    // launchWebview opens a dialog rather than adding a fragment, which is why the
                    // picture below starts at the dialog's decor view and not the activity window.
                    BkWebviewInterface.launchWebview(mActivity, "http://localhost:" + StandInServer.PORT + "/content/pages/help.html");
                    return null;
                });
                idle();
                screenshot(screen, ShadowDialog.getLatestDialog().getWindow().getDecorView());
                break;
            case "push":
                onGameThread(() -> {
                    // The setting is stored in the same haxe step just before registerGCM.
                    app.provideSettingsModule().putString("pref.gcm.enabled", "true", 1);
                    mActivity.registerGCM();
                    return null;
                });
                GameLayer.pump(() -> GCMRegistrar.isRegisteredOnServer(mActivity));
                System.out.println("push server holds:\n" + new String(Files.readAllBytes(Paths.get("target/stand-in/push-tokens.txt")), "UTF-8"));
                // a message comes in, as the device's push service delivers it
                mActivity.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(mActivity.getPackageName())
                        .putExtra("message", "The new catalog is out").putExtra("message_id", "1"));
                // The broadcast above is limited to the app's package; once onGCMMessage is
                // recorded, the notification posted with id 1 is read.
                GameLayer.pump(() -> CALLS.contains("onGCMMessage"));
                final Notification myNotification = shadowOf((NotificationManager) mActivity.getSystemService(NOTIFICATION_SERVICE)).getNotification(1);
                System.out.println("notification: " + shadowOf(myNotification).getContentTitle() + ": " + shadowOf(myNotification).getContentText());
                break;
            case "billing":
                onGameThread(() -> {
                    // Both calls go through MainActivity.getInstance() and pass GAME_LAYER, so
                    // their answers appear in the printed calls; the query and the purchase run in
                    // one haxe step.
                    MainActivity.getInstance().queryProductDetailsAsync("motorhome.premium", "inapp", GAME_LAYER);
                    MainActivity.getInstance().purchaseItem("motorhome.premium", "inapp", 1, "", GAME_LAYER);
                    return null;
                });
                break;
            default:
                throw new IllegalArgumentException("unknown screen: " + screen);
        }
        // Branches that drew nothing get a picture of the activity window here, named start for
        // the bare start.
        if (!mShot) {
            screenshot(screen.isEmpty() ? "start" : screen);
        }
    }

    /** Runs a step on the game layer's own thread and waits for it, letting the UI thread run. */
    <T> T onGameThread(Callable<T> pStep) throws Exception {
        // FutureTask keeps pStep's result or exception; get rethrows a failure wrapped in
        // ExecutionException, so a failing module call fails the test.
        final FutureTask<T> myTask = new FutureTask<T>(pStep);
        new Thread(myTask, "haxe").start();
        // The step's posts to the UI thread run only when this thread idles the main looper, so it
        // polls every 10 ms instead of blocking on get.
        while (!myTask.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Runs whatever the step posted last, such as the transaction that show commits, since
        // commit only schedules it.
        idle();
        return myTask.get();
    }

    static void printAlert() {
        final AlertDialog myAlert = ShadowAlertDialog.getLatestAlertDialog();
        if (myAlert != null && myAlert.isShowing()) {
            System.out.println("alert: " + shadowOf(myAlert).getMessage());
        }
    }

    /** Puts a fragment into fragment_container from the game thread, as the game layer does. */
    void show(Fragment pFragment, String pTag) {
        // Posted from the haxe thread and run by the idles in onGameThread; the fragment is added
        // and put on the back stack under pTag, so findFragmentByTag(pTag) finds it.
        mActivity.runOnUiThread(() -> mActivity.getSupportFragmentManager().beginTransaction()
                .add(R.id.fragment_container, pFragment, pTag).addToBackStack(pTag).commit());
    }

    static void write(String pPath, String pText) throws Exception {
        final File myFile = new File(pPath);
        myFile.getParentFile().mkdirs();
        try (FileOutputStream myOut = new FileOutputStream(myFile)) {
            // Writes the text as UTF-8, replacing any file already at the path.
            myOut.write(pText.getBytes("UTF-8"));
        }
    }

    void idle() throws InterruptedException {
        // 20 rounds of 25 ms give background threads about 500 ms of wall time while the main
        // looper keeps draining.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    void screenshot(String pName) throws Exception {
        screenshot(pName, mActivity.getWindow().getDecorView());
    }

    void screenshot(String pName, View pRoot) throws Exception {
        // Idling first lets pending layout and drawing posts run; the bitmap takes the root's
        // laid-out size, set for the activity window by the w360dp-h640dp qualifiers.
        idle();
        final Bitmap myBitmap = Bitmap.createBitmap(pRoot.getWidth(), pRoot.getHeight(), Bitmap.Config.ARGB_8888);
        pRoot.draw(new Canvas(myBitmap));
        final File myFile = new File("target/screens/" + pName + ".png");
        myFile.getParentFile().mkdirs();
        try (FileOutputStream myOut = new FileOutputStream(myFile)) {
            // PNG is lossless, so the quality value 100 has no effect on the output.
            myBitmap.compress(Bitmap.CompressFormat.PNG, 100, myOut);
        }
        System.out.println("screen written to " + myFile);
        mShot = true;
    }
}
