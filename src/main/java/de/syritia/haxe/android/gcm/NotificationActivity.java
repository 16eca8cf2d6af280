/*
 * Reuses the main activity's behaviour unchanged under a separate activity class.
 */
package de.syritia.haxe.android.gcm;

import com.cyrolio.au.motorhome.MainActivity;

public class NotificationActivity extends MainActivity {


}
