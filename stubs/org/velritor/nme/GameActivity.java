/*
 * Stand-in for the NME engine's GameActivity, the host that runs the Haxe game layer (not part of
 * this project). It shows an empty container with the app's id "fragment_container", into which
 * the game layer puts the modules' fragments, registers the network-state receiver, keeps the
 * user preferences in "nmeAppPrefs" and starts push registration.
 */
package org.velritor.nme;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.google.android.gcm.GCMRegistrar;

import de.syritia.haxe.android.inapp.InAppPurchaseActivity;

public class GameActivity extends InAppPurchaseActivity {

    private static GameActivity sActivity;

    private NetworkStateReceiver mNetworkStateReceiver;

    public GameActivity() {
        super();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sActivity = this;
        final FrameLayout myContainer = new FrameLayout(this);
        myContainer.setId(getResources().getIdentifier("fragment_container", "id", getPackageName()));
        setContentView(myContainer);
        mNetworkStateReceiver = new NetworkStateReceiver();
        registerReceiver(mNetworkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mNetworkStateReceiver);
        super.onDestroy();
    }

    public static void setUserPreference(String pKey, String pValue) {
        sActivity.getApplicationContext().getSharedPreferences("nmeAppPrefs", Context.MODE_PRIVATE)
                .edit().putString(pKey, pValue).commit();
    }

    public static void onGCMMessage(String pMessage) {
        NME.toGameLayer("onGCMMessage", pMessage);
    }

    public void registerGCM() {
        GCMRegistrar.register(this, ApplicationProperties.getInstance(this).getProperty("gcm.sender.id"));
    }
}
