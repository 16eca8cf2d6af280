package com.cyrolio.au.motorhome;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

import de.syritia.haxe.android.gcm.NotificationActivity;
import de.syritia.haxe.android.gcm.ServerUtilities;

import org.velritor.nme.ApplicationProperties;
import org.velritor.nme.GameActivity;

/**
 * Receives GCM callbacks: shows a notification per message, keeps the latest text in preferences
 * and forwards it to the game layer.
 */
public class GCMIntentService extends GCMBaseIntentService {

	private static final String LOG_TAG = "Haxalog";
	private static final boolean debug = BuildConfig.DEBUG;

	/**
	 * Sender-Id (also called Project Number) as provided by GoogleAPIs.
	 */
	@Override 
	protected String[] getSenderIds(Context context) {

		Log.v(LOG_TAG, "getSenderIds called");

		// Stays null if reading the property throws, so the base class then receives null instead
		// of an id array.
		String[] result = null;
		try {
			String senderId = ApplicationProperties.getInstance(context).getProperty("gcm.sender.id");
			result = new String[]{senderId};
			Log.v(LOG_TAG, "getSenderIds called - result: " + senderId  + "\n" + result);
		} catch(Exception e) {
			Log.e(LOG_TAG, "exception " + e);
		}
		return result;
	}

	/**
	 * Uh Uh: an error occurred
	 */
	@Override
	protected void onError(Context context, String errorId) {
	}

	/**
	 * Called when receiving a message from GCM.
	 */
	@Override 
	protected void onMessage(Context context, Intent intent) { 

		try {
			String message = intent.getStringExtra("message");
			// A missing or non-numeric message_id throws here, and the outer catch then skips the
			// notification, the stored message and the game call.
			int message_id = Integer.parseInt(intent.getStringExtra("message_id"));

			Intent resultIntent = new Intent(this, NotificationActivity.class);
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
			stackBuilder.addNextIntent(resultIntent);
			// Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
			// PendingIntent.
			PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0,PendingIntent.FLAG_UPDATE_CURRENT);

			//Build notification and notify the device
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			NotificationCompat.Builder builder =new NotificationCompat.Builder(context);
			builder.setContentIntent(resultPendingIntent)
			.setSmallIcon(R.drawable.icon)
			.setAutoCancel(true)
			.setContentTitle(getString(R.string.app_name))
			.setContentText(message);
			Notification notification = builder.build();
			// The id comes from the message, so a repeated message_id replaces the earlier
			// notification instead of adding another one.
			nm.notify(message_id, notification);

			//Store Message in Preferences
			SharedPreferences sharedPref = context.getSharedPreferences(
					"de.syritia.blaetterkatalog.android.GCM",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPref.edit();
			// Only the most recent message is kept, because each one overwrites the previous
			// value.
			editor.putString("GCM_MESSAGE", message);
			editor.commit();

			//Call Haxe Function for extended actions (when Game is running...).
			try {
				// This has its own try block, so a failure here is logged on its own; the
				// notification and the stored message already exist at this point.
				GameActivity.onGCMMessage(message);
			} catch (Exception e) {
				Log.e(LOG_TAG, "Exception calling GameActivity onGCMMessage: " + e.getMessage());
			}

		}catch (Exception e) {
			Log.e(LOG_TAG, "Unable to notify: "+ e.getMessage());
		} 
	}

	/**
	 * The Device was registered and valid registration id was returned
	 */
	@Override
	protected void onRegistered(Context context, String registrationId) {

		//Registration was Successful.
		//Store the registration id and pass it on to the server.
		
		GameActivity.setUserPreference("deviceToken",registrationId);
		ServerUtilities.register(context, registrationId);

	}

	/**
	 * The Device was unregistered
	 */
	@Override
	protected void onUnregistered(Context context, String registrationId) {
		// The local token is cleared before the server is told to drop the registration.
		GameActivity.setUserPreference("deviceToken","");
		ServerUtilities.unregister(context, registrationId);
	}
}
