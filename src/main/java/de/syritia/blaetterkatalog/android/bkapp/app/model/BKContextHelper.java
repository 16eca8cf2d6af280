package de.syritia.blaetterkatalog.android.bkapp.app.model;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

public class BKContextHelper {

    /**
     * Prüft, ob der Context eine Activity ist, die noch aktiv ist.
     *
     * @param pContext zu prüfender Context
     * @return true, falls es sich um eine weder zerstörte noch beendete Activity handelt
     */
    public static boolean isValidActivityContext(Context pContext) {
        boolean myResult = false;

        // prüfen, ob Activity im Hintergrund noch valide ist!
        if (pContext instanceof Activity) {
            myResult = true;
            // Activity.isDestroyed exists only from API 17, so older versions check only
            // isFinishing. Non-Activity contexts, such as the Application, always yield false.
            if (Build.VERSION.SDK_INT >= 17) {
                myResult = !((Activity) pContext).isDestroyed();
            }
            myResult = myResult && !((Activity) pContext).isFinishing();
        }

        return myResult;
    }
}
