/*
 * Collects device details into a JSON string: model, product, SDK level, a combined system version
 * and a fixed version value. If a put fails, the error is logged and the object is returned with
 * only the fields added so far.
 */
package de.syritia.haxe.android;

import android.os.Build;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo {

	public static String getDeviceInfos() {

		// Joins release, codename and incremental build with underscores; for example, "4.4",
		// "REL" and "123" give "4.4_REL_123".
		StringBuilder version = new StringBuilder();
		version.append(android.os.Build.VERSION.RELEASE);
		version.append('_');
		version.append(android.os.Build.VERSION.CODENAME);
		version.append('_');
		version.append(android.os.Build.VERSION.INCREMENTAL);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("device", android.os.Build.MODEL);
            jsonObject.put("product", android.os.Build.PRODUCT);
            jsonObject.put("sdkVersion", android.os.Build.VERSION.SDK_INT);
            jsonObject.put("systemVersion", version.toString());

            jsonObject.put("version", "2.5.0_404");
        } catch (JSONException e) {
            Log.e( DeviceInfo.class.getName(), "JSON error", e);
        }

        return jsonObject.toString();
	}

}
