package com.cyrolio.au.motorhome;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TabHost;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import de.syritia.blaetterkatalog.android.bkapp.settings.controller.ISettingsModule;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;
import org.velritor.nme.GameActivity;
import org.velritor.nme.HaxeObject;

import standin.StandInServer;

/** Plays the game layer in tests: starts the app, shows fragments and records the calls it gets. */
public class GameLayer extends HaxeObject {

    /** With RealTabSpec, replaces Robolectric's TabHost shadow, which adds no tab views, by the real TabHost. */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    public final List<String> calls = new ArrayList<String>();

    @Override
    protected Object call(String pFunction, Object... pArgs) {
        calls.add(pFunction + Arrays.toString(pArgs));
        return null;
    }

    /** Starts the stand-in servers and the app, and sets the device id as the game layer does. */
    public static MainActivity start() {
        try {
            StandInServer.start();
            // a new app process has no receivers left over from an earlier test
            final Field myInstance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            myInstance.setAccessible(true);
            myInstance.set(null, null);
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        final MainActivity myActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        GameActivity.setUserPreference("bkudid", "device-1");
        return myActivity;
    }

    /** The user preferences that the engine keeps. */
    public static SharedPreferences nmePrefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("nmeAppPrefs", Context.MODE_PRIVATE);
    }

    /** pSettings with the settings and application settings of the given keys replaced by the values that follow them. */
    public static ISettingsModule settingsWith(final ISettingsModule pSettings, String... pKeysAndValues) {
        final Map<String, String> myReplaced = new HashMap<String, String>();
        for (int i = 0; i < pKeysAndValues.length; i += 2) {
            myReplaced.put(pKeysAndValues[i], pKeysAndValues[i + 1]);
        }
        return new ISettingsModule() {
            public void putString(String pKey, String pValue, int pMode) {
                pSettings.putString(pKey, pValue, pMode);
            }

            public void removeString(String pKey, int pMode) {
                pSettings.removeString(pKey, pMode);
            }

            public void commitSettings() {
                pSettings.commitSettings();
            }

            public String getSetting(String pKey) {
                return getSetting(pKey, null);
            }

            public String getSetting(String pKey, String pDefaultValue) {
                return myReplaced.containsKey(pKey) ? myReplaced.get(pKey) : pSettings.getSetting(pKey, pDefaultValue);
            }

            public String getApplicationSetting(String pKey, String pDefaultValue) {
                return myReplaced.containsKey(pKey) ? myReplaced.get(pKey) : pSettings.getApplicationSetting(pKey, pDefaultValue);
            }
        };
    }

    /** Lets the UI thread run until the calls hold pCall (background work answers in between). */
    public boolean waitFor(String pCall) {
        return pump(() -> calls.toString().contains(pCall));
    }

    /**
     * Lets the UI thread, broadcasts and the services that the app starts run until pDone holds,
     * for some seconds at most.
     */
    public static boolean pump(BooleanSupplier pDone) {
        for (int i = 0; i < 300 && !pDone.getAsBoolean(); i++) {
            idle(10);
            runStartedServices();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        return pDone.getAsBoolean();
    }

    public static void show(MainActivity pActivity, Fragment pFragment, String pTag) {
        pActivity.getSupportFragmentManager().beginTransaction()
                .add(R.id.fragment_container, pFragment, pTag).addToBackStack(pTag).commit();
        idle(0);
    }

    /** The first view of type pType in the tree below pRoot, pRoot included. */
    public static <T extends View> T find(View pRoot, Class<T> pType) {
        if (pType.isInstance(pRoot)) {
            return pType.cast(pRoot);
        }
        if (pRoot instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) pRoot).getChildCount(); i++) {
                final T myFound = find(((ViewGroup) pRoot).getChildAt(i), pType);
                if (myFound != null) {
                    return myFound;
                }
            }
        }
        return null;
    }

    /** Taps a toolbar's close (navigation) icon. */
    public static void tapClose(View pRoot) {
        find(find(pRoot, Toolbar.class), ImageButton.class).performClick();
        idle(0);
    }

    /** Runs the services that the app has started, as the system would. */
    @SuppressWarnings("unchecked")
    public static void runStartedServices() {
        Intent myIntent;
        while ((myIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            try {
                Robolectric.buildService((Class<? extends Service>) Class.forName(myIntent.getComponent().getClassName()), myIntent)
                        .create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Runs the UI thread's queue, then lets pMillis of its clock pass. */
    public static void idle(long pMillis) {
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(pMillis));
    }
}
