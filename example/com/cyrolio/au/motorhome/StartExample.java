package com.cyrolio.au.motorhome;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;

import de.syritia.blaetterkatalog.android.bkapp.app.controller.AppModule;
import de.syritia.blaetterkatalog.android.bkapp.localization.controller.ILocalizationModule;
import de.syritia.blaetterkatalog.android.bkapp.wizard.controller.IWizardModule;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.velritor.nme.HaxeObject;
import org.velritor.nme.NME;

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
    static final HaxeObject GAME_LAYER = new HaxeObject() {
        @Override
        protected Object call(String pFunction, Object... pArgs) {
            System.out.println("game layer <- " + pFunction + Arrays.toString(pArgs));
            return null;
        }
    };

    private MainActivity mActivity;

    @Test
    public void start() throws Exception {
        final String screen = System.getProperty("screen", "");
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        NME.setGameLayer(GAME_LAYER);
        System.out.println("started " + mActivity + " in " + mActivity.getApplication());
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
                    show(screen.equals("displaylanguage") ? myModule.provideDisplayLanguageFragment()
                            : screen.equals("cataloglanguage") ? myModule.provideCatalogLanguageFragment()
                            : myModule.provideTargetGroupFragment(), screen, true);
                    return null;
                });
                break;
            case "wizard":
                onGameThread(() -> {
                    // the game layer downloads the welcome pages into external storage
                    final String myLanguage = app.provideLocalizationModule().getCurrentDisplayLanguage().getIdentifier();
                    write(app.provideExternalSavepath() + "data/" + myLanguage + "/html/welcome.html", "<html><body><h1>Welcome</h1></body></html>");
                    final IWizardModule myModule = app.provideWizardModule();
                    myModule.setHxWizardCallback(GAME_LAYER);
                    show(myModule.provideWizardFragment(), "frag_wiz_tag", true);
                    return null;
                });
                break;
            default:
                throw new IllegalArgumentException("unknown screen: " + screen);
        }
        screenshot(screen.isEmpty() ? "start" : screen);
    }

    /** Runs a step on the game layer's own thread and waits for it, letting the UI thread run. */
    <T> T onGameThread(Callable<T> pStep) throws Exception {
        final FutureTask<T> myTask = new FutureTask<T>(pStep);
        new Thread(myTask, "haxe").start();
        while (!myTask.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        idle();
        return myTask.get();
    }

    /** Puts a fragment into fragment_container from the game thread, as the game layer does. */
    void show(Fragment pFragment, String pTag, boolean pBackStack) {
        mActivity.runOnUiThread(() -> {
            if (pBackStack) {
                mActivity.getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, pFragment, pTag).addToBackStack(pTag).commit();
            } else {
                mActivity.getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, pFragment, pTag).commit();
            }
        });
    }

    static void write(String pPath, String pText) throws Exception {
        final File myFile = new File(pPath);
        myFile.getParentFile().mkdirs();
        try (FileOutputStream myOut = new FileOutputStream(myFile)) {
            myOut.write(pText.getBytes("UTF-8"));
        }
    }

    void idle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    void screenshot(String pName) throws Exception {
        idle();
        final View myRoot = mActivity.getWindow().getDecorView();
        final Bitmap myBitmap = Bitmap.createBitmap(myRoot.getWidth(), myRoot.getHeight(), Bitmap.Config.ARGB_8888);
        myRoot.draw(new Canvas(myBitmap));
        final File myFile = new File("target/screens/" + pName + ".png");
        myFile.getParentFile().mkdirs();
        try (FileOutputStream myOut = new FileOutputStream(myFile)) {
            myBitmap.compress(Bitmap.CompressFormat.PNG, 100, myOut);
        }
        System.out.println("screen written to " + myFile);
    }
}
