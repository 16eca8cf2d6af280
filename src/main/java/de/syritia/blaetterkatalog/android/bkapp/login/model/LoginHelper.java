/*
 * Static helpers for the login flow. One maps short numeric error codes to "bk2000N" keys. The
 * other gathers group ids from settings keys built from the localization module's target groups,
 * catalog languages or display languages, in three tiers where each later tier runs only if the
 * earlier ones found nothing. It joins the ids with commas, passes them with the permissions URL
 * and udid to PermissionRequestTask, and waits for the list it returns.
 */
package de.syritia.blaetterkatalog.android.bkapp.login.model;

import android.os.AsyncTask;
import android.util.Log;

import de.syritia.blaetterkatalog.android.bkapp.localization.controller.ILocalizationModule;
import de.syritia.blaetterkatalog.android.bkapp.localization.model.CatalogLanguage;
import de.syritia.blaetterkatalog.android.bkapp.localization.model.DisplayLanguage;
import de.syritia.blaetterkatalog.android.bkapp.localization.model.TargetGroup;
import de.syritia.blaetterkatalog.android.bkapp.settings.controller.ISettingsModule;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class LoginHelper {
    private final static String LOG_TAG = LoginHelper.class.getSimpleName();

    /**
     * Sanitizes a _raw_ login errorcode if necessary.<br>
     *
     * Converts a plain number errorcode (like '3') into the errorcode key
     * 'bk2000X' (like 'bk20003').
     * @param pErrorCode Errorcode that might be sanitized.
     * @return Sanitized error code. If @param pErrorCode was null or empty "-1"
     * is returned.
     */
    public static String sanitizeErrorCode(String pErrorCode) {
        // "-1" is the result for null or empty input.
        String mySanitizedErrorCode = "-1";

        // Whitespace-only input passes this check and comes back as "" after trim, not "-1".
        if (pErrorCode != null && !pErrorCode.isEmpty()) {

            mySanitizedErrorCode = pErrorCode.trim();

            // The mapping compares the trimmed input: "3" and " 3" become "bk20003". Any other
            // code is returned trimmed.
            if (mySanitizedErrorCode.equals("1")) {
                mySanitizedErrorCode = "bk20001";
            } else if (mySanitizedErrorCode.equals("2")) {
                mySanitizedErrorCode = "bk20002";
            } else if (mySanitizedErrorCode.equals("3")) {
                mySanitizedErrorCode = "bk20003";
            } else if (mySanitizedErrorCode.equals("4")) {
                mySanitizedErrorCode = "bk20004";
            } else if (mySanitizedErrorCode.equals("5")) {
                mySanitizedErrorCode = "bk20005";
            }
        }

        return mySanitizedErrorCode;
    }

    /**
     * Returns null when target group preselection is off, when "permissions.url" is unset, or when
     * the task fails or is interrupted. Blocks the caller until get() delivers the task's result, so
     * it is called off the main thread; the task runs on the pool, not behind the caller's task.
     */
    public static List<BkboPermission> fetchBkboPermissions(ISettingsModule pSettingsModule,
                                                            ILocalizationModule pLocalizationModule) {
        List<BkboPermission> result = null;

        // Any value other than "true", ignoring case, returns null without starting a request.
        if (!pSettingsModule.getSetting("feature.targetgroup.preselection", "false").equalsIgnoreCase("true"))
        	return result;

        if (pSettingsModule.getSetting("permissions.url") != null) {
            PermissionRequestTask myPermissionRequestTask = new PermissionRequestTask();
            String myPermissionsUrl = pSettingsModule.getSetting("permissions.url");
            // The udid is read from "bkudid", the same key as ILoginModule.PARAM_SETTING_UDID; it
            // may be null and is passed on as it is.
            String myUdid = pSettingsModule.getSetting("bkudid");
            List<String> groupIds = new ArrayList<>();

            // Tier 1 reads one key per current target group; for example, catalog "de" and group
            // "tg1" give "language.catalog.de.targetgroup.tg1.groupId". It runs only when both the
            // target groups and the current catalog language are present.
            final List<TargetGroup> myTargetGroups = pLocalizationModule.provideCurrentTargetGroups();
            if (myTargetGroups != null &&
                    pLocalizationModule.getCurrentCatalogLanguage() != null) {

                final String catalogIdentifier = pLocalizationModule
                        .getCurrentCatalogLanguage().getIdentifier();

                for (final TargetGroup myTargetGroup : myTargetGroups) {
                    Log.d(LOG_TAG, "Checking key 1: language.catalog." + catalogIdentifier + ".targetgroup."
                            + myTargetGroup.getIdentifier() + ".groupId");

                    final String groupId = pSettingsModule.getSetting("language.catalog." +
                            catalogIdentifier + ".targetgroup." + myTargetGroup.getIdentifier() +
                            ".groupId");

                    // Missing keys are skipped and repeated ids are kept once, in first-seen
                    // order.
                    if (groupId != null && !groupIds.contains(groupId)) {
                        groupIds.add(groupId);
                    }
                }
            }

            // Tier 2 runs only when tier 1 found nothing. It scans every catalog language, not
            // just the current one, with keys "language.catalog.<id>.groupId".
            if (groupIds.size() == 0) {
                List<CatalogLanguage> myCatalogLanguages = pLocalizationModule.provideCatalogLanguages();
                if (myCatalogLanguages != null) {
                    for (CatalogLanguage myCatalogLanguage : myCatalogLanguages) {
                        Log.d(LOG_TAG, "Checking key 2: language.catalog." + myCatalogLanguage
                                .getIdentifier() + ".groupId");
                        final String groupId = pSettingsModule.getSetting("language.catalog." +
                                myCatalogLanguage.getIdentifier() + ".groupId");
                        if (groupId != null && !groupIds.contains(groupId)) {
                            groupIds.add(groupId);
                        }
                    }
                }
            }

            // Tier 3 pairs each display language with the current catalog language, e.g.
            // "language.en_de.groupId".
            if (groupIds.size() == 0) {
                CatalogLanguage myCatalogLanguage = pLocalizationModule.getCurrentCatalogLanguage();

                List<DisplayLanguage> myDisplayLanguages = pLocalizationModule.provideDisplayLanguages();
                if (myCatalogLanguage != null && myDisplayLanguages != null) {
                    for (DisplayLanguage myDisplayLanguage : myDisplayLanguages) {
                        Log.d(LOG_TAG, "Checking key 3: language." + myDisplayLanguage.getIdentifier() + "_" +
                                myCatalogLanguage.getIdentifier() + ".groupId");
                        final String groupId = pSettingsModule.getSetting("language." + myDisplayLanguage
                                .getIdentifier() + "_" + myCatalogLanguage.getIdentifier() + ".groupId");
                        if (groupId != null && !groupIds.contains(groupId)) {
                            groupIds.add(groupId);
                        }
                    }
                }
            }

            // Ids ["12","7"] become "12,7," and then "12,7". With no ids the string stays null and
            // the task gets null as its third argument.
            String myGroupIdString = null;
            if (groupIds.size() > 0) {
                myGroupIdString = new String();
                for (final String groupId : groupIds) {
                    myGroupIdString = myGroupIdString.concat(groupId + ",");
                }
                myGroupIdString = myGroupIdString.substring(0, myGroupIdString.length() - 1);
            }

            try {
                // Task arguments in order: permissions URL, udid, joined group ids and the literal
                // "adr".
                result = myPermissionRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, myPermissionsUrl, myUdid,
                        myGroupIdString, "adr").get();
                // The task may deliver null, so only a non-null list is logged.
                if(result != null) {

                    Log.i(LOG_TAG, "Nof permissions: " + result.size());
                }
            } catch (InterruptedException pE) {
                // Both failure types are logged and turned into a null result, the same null a
                // caller gets when the feature is off.
                Log.e(LOG_TAG, "Performing PermissionRequestTask failed (InterruptedException): '" +
                        pE.getMessage() + "'.");
                result = null;
            } catch (ExecutionException pE) {
                Log.e(LOG_TAG, "Performing PermissionRequestTask failed (ExecutionException): '" +
                        pE.getMessage() + "'.");
                result = null;
            }
        }

        return result;
    }
}
