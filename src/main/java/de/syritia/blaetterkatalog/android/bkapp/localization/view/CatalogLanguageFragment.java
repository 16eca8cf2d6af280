/*
 * Shows a list of catalog language names and lets the user switch the current catalog language
 * through the localization module taken from BKApplication. onCreate reads the wizard flag from
 * mFragmentSettings and resolves the layout, toolbar and list ids by resource name. onCreateView
 * inflates the chosen layout, and onViewCreated sets up the toolbar in stand-alone mode, then
 * fills the list and marks the current language. onViewCreated needs localizationModule already
 * set by onCreate. A row tap changes the language only when it differs from the current one and
 * the module accepts the change.
 */
package de.syritia.blaetterkatalog.android.bkapp.localization.view;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import de.syritia.blaetterkatalog.android.bkapp.app.controller.BKApplication;
import de.syritia.blaetterkatalog.android.bkapp.app.exception.InvalidFragmentArgumentsException;
import de.syritia.blaetterkatalog.android.bkapp.localization.controller.ILocalizationModule;
import de.syritia.blaetterkatalog.android.bkapp.localization.model.CatalogLanguage;
import de.syritia.blaetterkatalog.android.bkapp.wizard.model.AbstractWizardFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * This fragment enables, if needed, the selection of catalog languages.
 */
public class CatalogLanguageFragment extends AbstractWizardFragment {

    private static final String LOG_TAG = CatalogLanguageFragment.class.getSimpleName();

    /**
     * Resource names, not ids; onCreate turns them into ids with getIdentifier against
     * mPackageName, which yields 0 when no resource of that name and type exists.
     */
    static final String VIEW_WIZARD_ID = "wizard_fragment_cataloglanguage";
    static final String VIEW_STANDALONE_ID = "localization_fragment_cataloglanguage";
    static final String VIEW_TOOLBAR_ID = "localization_fragment_cataloglanguage_toolbar";
    static final String VIEW_LISTVIEW_ID = "localization_fragment_cataloglanguage_listview";

    /**
     * Set once in onCreate; false selects the stand-alone layout with a toolbar, true the wizard
     * layout without one.
     */
    private boolean mIsWizardFragment;
    private Toolbar mToolbar;
    /**
     * Resource ids resolved in onCreate or onViewCreated; 0 means the name did not resolve, and
     * mViewToolbarId stays 0 in wizard mode.
     */
    private int mViewId;
    private int mViewToolbarId;
    private int mListviewId;
    private int mImageCloseId;
    private ListView mListView;

    private ILocalizationModule localizationModule;

    /**
     * Called when the fragment is created.
     */
    @Override
    public void onCreate(Bundle pSavedInstanceState) {

        // Call the base class
        super.onCreate(pSavedInstanceState);

        // All setup below is skipped when mHasError is already set, which leaves mViewId at 0 so
        // onCreateView takes its error branch.
        if (!mHasError) {
            // Setup dependencies
            setupDependencies();

            // The key belongs to this fragment; if it is absent the default false gives the
            // stand-alone layout.
            mIsWizardFragment = mFragmentSettings.getBoolean("argLocCatLangFragIsWizard",
                    false);

            String myViewName;
            if (mIsWizardFragment) {
                myViewName = VIEW_WIZARD_ID;
                mViewId = getResources().getIdentifier(myViewName, "layout", mPackageName);
            } else {
                myViewName = VIEW_STANDALONE_ID;
                mViewId = getResources().getIdentifier(myViewName, "layout", mPackageName);
                mViewToolbarId = getResources().getIdentifier(VIEW_TOOLBAR_ID, "id", mPackageName);
            }
            // Resolved in both modes, so both layouts must give their list view this same id name.
            mListviewId = getResources().getIdentifier(VIEW_LISTVIEW_ID, "id", mPackageName);

        }
    }

    /**
     * Runs setupDependencies again on every resume; if the activity or application check fails,
     * the field keeps its earlier value.
     */
    @Override
    public void onResume() {

        // Call the base class
        super.onResume();

        // Setup dependencies
        setupDependencies();
    }

    /**
     * This method connects the required dependencies from the BKApplication.
     */
    private void setupDependencies() {

        // If either check fails, localizationModule is not touched and may still be null.
        if (getActivity() != null
                && getActivity().getApplication() instanceof BKApplication) {

            BKApplication bkApplication =
                    (BKApplication) getActivity().getApplication();

            // Dependencies to the modules
            localizationModule = bkApplication.getAppModule().provideLocalizationModule();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returns null and sets mHasError when the layout name did not resolve, so no inflation is
        // tried with id 0.
        View myView = null;
        if (mViewId != 0) {
            myView = inflater.inflate(mViewId, container, false);
        } else {
            Log.e(LOG_TAG, "Could not find view by id.");
            mHasError = true;
        }
        return myView;
    }

    /**
     * Nothing to check: the only argument read is the wizard flag, which has a default.
     */
    @Override
    protected void validateArguments() throws InvalidFragmentArgumentsException {
        // no arguments for validation
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (!mHasError) {
            // The toolbar is set up only in stand-alone mode and only if its id resolved; in
            // wizard mode mViewToolbarId is never assigned and stays 0.
            if (!mIsWizardFragment) {
                // Toolbar
                if (mViewToolbarId > 0) {
                    View tmpView = view.findViewById(mViewToolbarId);
                    if (tmpView instanceof Toolbar) {
                        mToolbar = (Toolbar) tmpView;
                    }

                    // Get icon
                    mImageCloseId = getResources().getIdentifier("close", "drawable", mPackageName);
                    // The close icon id above is resolved even when no Toolbar was found, but it
                    // is used only inside this block.
                    if (mToolbar != null) {
                        // Set icon
                        Drawable myToolbarIcon;
                        // Below API 21 only the one-argument getDrawable exists; from 21 on, the
                        // overload with a null theme loads the drawable without theme attributes.
                        if (Build.VERSION.SDK_INT < 21) {
                            myToolbarIcon = getResources().getDrawable(mImageCloseId);
                        } else {
                            myToolbarIcon = getResources().getDrawable(mImageCloseId, null);
                        }
                        // The navigation icon is replaced only when a drawable was loaded.
                        if (myToolbarIcon != null) {
                            myToolbarIcon.setVisible(false, true);
                            mToolbar.setNavigationIcon(myToolbarIcon);
                        }

                        // Set onClickListener
                        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The close button hands control to the base class through
                                // removeFromParent with true.
                                removeFromParent(true);
                            }
                        });

                        // Set title
                        if (mFragmentTitle != null && !mFragmentTitle.isEmpty()) {
                            // Without a non-empty mFragmentTitle the toolbar keeps whatever title
                            // it already has.
                            mToolbar.setTitle(mFragmentTitle);
                        }
                    }
                }
            }

            // Listview
            View tmpView = view.findViewById(mListviewId);
            // If the list view is missing or of another type, only a warning is logged and no
            // adapter or listener is attached.
            if (tmpView instanceof ListView) {
                mListView = (ListView) tmpView;

                ArrayAdapter<String> myAdapter;
                // Prefers the app's own checked row layout; if that name resolves to 0 it falls
                // back to the platform single-choice row, and both show the name in
                // android.R.id.text1.
                int myListItemId = getResources().getIdentifier("app_list_item_checked", "layout", mPackageName);
                if (myListItemId > 0) {
                    myAdapter = new ArrayAdapter<>(getActivity(), myListItemId, android.R.id.text1, createCatalogLanguageList());
                } else {
                    myAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_single_choice, android.R.id.text1, createCatalogLanguageList());
                }
                mListView.setAdapter(myAdapter);

                // ArrayAdapter.getPosition finds the first equal name and returns -1 when none
                // matches; for names [English, Deutsch] with Deutsch current it gives 1.
                int myInitialPosition = myAdapter.getPosition(localizationModule.getCurrentCatalogLanguage().getName());
                mListView.setItemChecked(myInitialPosition, true);

                mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                        // Row text is the only link back to the model, so the name is looked up
                        // again to get the CatalogLanguage.
                        String myCatalogLanguageName = (String) mListView.getItemAtPosition(position);
                        CatalogLanguage selected = localizationModule.findCatalogLanguageByName(myCatalogLanguageName);
                        CatalogLanguage current = localizationModule.getCurrentCatalogLanguage();
                        if (selected != null && current != null) {
                            // Identifiers decide whether anything changes: with English current,
                            // tapping Deutsch calls setCurrentCatalogLanguage and checks row 1
                            // only if that returns true, while tapping English does nothing.
                            if (!selected.getIdentifier().equals(current.getIdentifier())) {
                                // set catalog language configuration model
                                if (localizationModule.setCurrentCatalogLanguage(selected)) {
                                    mListView.setItemChecked(position, true);
                                }
                            }
                        }
                    }
                });
            } else {
                Log.w(LOG_TAG, "No catalog language found.");
            }
        }
    }

    /**
     * Create and return a list with all available CatalogLanguages
     */
    private List<String> createCatalogLanguageList() {
        // Keeps the module's order; a null or empty list from the module gives an empty result and
        // so an empty list view.
        List<String> myResult = new ArrayList<>();

        // Add available catalog languages
        List<CatalogLanguage> myCatalogLanguages = localizationModule.provideCatalogLanguages();
        if (myCatalogLanguages != null && myCatalogLanguages.size() > 0) {
            for (CatalogLanguage myTemp : myCatalogLanguages) {
                myResult.add(myTemp.getName());
            }
        }
        return myResult;
    }

    /**
     * Return a boolean indicating if this fragment is used as a wizard fragment or a as stand-alone fragment
     */
    public boolean isWizardFragment() {
        // Stays false until onCreate reads the flag, and also when onCreate skipped its setup
        // because of mHasError.
        return mIsWizardFragment;
    }
}
