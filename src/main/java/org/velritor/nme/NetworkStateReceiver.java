/*
 * Listens for connectivity broadcasts and passes only changes of state to
 * NME.onNetworkStateChanged. wasConnected holds the last reported state, so repeated broadcasts
 * with the same state are ignored.
 */
package org.velritor.nme;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Log;

class NetworkStateReceiver extends BroadcastReceiver
{
   private static final String LOG_TAG = NetworkStateReceiver.class.getSimpleName();
   /**
    * Starts as true, so the first state reported is a loss of connectivity, and an initial
    * connected broadcast is not reported.
    */
   public boolean wasConnected = true;
   
   public void onReceive(Context context, Intent intent)
   {
      String action = intent.getAction();   
      Log.w(LOG_TAG, "Action: " + action + " Context: " + context + " Intent: " + intent);      
      
      if(ConnectivityManager.CONNECTIVITY_ACTION.equals(action))
      {
         Log.w(LOG_TAG, "Network Type Changed");
         // A broadcast without the EXTRA_NO_CONNECTIVITY extra counts as connected.
         boolean isConnected = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);   
         
         if (!isConnected) {
        	 Log.w(LOG_TAG, "Network Not Connected");
         } else {
        	 Log.w(LOG_TAG, "Network Connected");
         }
         
         // For example, after a disconnect sets wasConnected to false, the next connected
         // broadcast reports true once, and a second connected broadcast is skipped.
         if ((isConnected && !wasConnected)) {
        	 wasConnected = true;
        	 NME.onNetworkStateChanged(true);
         }
         
         // The flag is updated before the callback, so it already matches the state being
         // reported.
         if ((!isConnected && wasConnected)) {
        	 wasConnected = false;
        	 NME.onNetworkStateChanged(false);
         }
      }
   }
}
