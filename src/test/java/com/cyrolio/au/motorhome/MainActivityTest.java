/*
 * Boots the main activity under Robolectric and checks that start-up registers it as both the
 * static instance and the application's active activity, gives it a fragment container, and builds
 * the module graph from the packaged settings. The localization checks pin the shipped
 * configuration: exactly two display languages, German first with the name Deutsch, then English.
 * Changing those settings means changing the expected values here.
 */
package com.cyrolio.au.motorhome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import de.syritia.blaetterkatalog.android.bkapp.app.controller.AppModule;
import de.syritia.blaetterkatalog.android.bkapp.app.controller.BKApplication;
import de.syritia.blaetterkatalog.android.bkapp.localization.controller.ILocalizationModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsAsActiveActivityAndBringsUpTheModulesFromTheShippedSettings() {
        // setupActivity drives the activity through create, start and resume, so the instance and
        // active-activity checks see the state after a full start.
        final MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        final BKApplication application = (BKApplication) RuntimeEnvironment.getApplication();

        assertSame(activity, MainActivity.getInstance());
        assertSame(activity, application.getActiveActivity());
        assertTrue(activity.findViewById(R.id.fragment_container) instanceof ViewGroup);

        final AppModule appModule = AppModule.getInstance();
        // assertSame requires the application and AppModule.getInstance to hand out one shared
        // object, not merely equal ones.
        assertSame(application.getAppModule(), appModule);
        final ILocalizationModule localization = appModule.provideLocalizationModule();
        // provideDisplayLanguages is called again for each check, so every call must return the
        // list in the same order.
        assertEquals(2, localization.provideDisplayLanguages().size());
        assertEquals("de", localization.provideDisplayLanguages().get(0).getIdentifier());
        assertEquals("en", localization.provideDisplayLanguages().get(1).getIdentifier());
        assertEquals("Deutsch", localization.provideDisplayLanguages().get(0).getName());
        assertNotNull(appModule.provideWizardModule());
        assertNotNull(appModule.provideLoginModule());
        assertNotNull(appModule.provideFeedbackModule());
        assertNotNull(appModule.provideAdModule());
        assertNotNull(appModule.provideArticleViewModule());
    }
}
