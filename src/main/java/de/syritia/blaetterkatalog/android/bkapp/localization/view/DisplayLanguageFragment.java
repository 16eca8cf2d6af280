/*
 * Lists display language names and lets the user make one of them the current display language
 * through the localization module held by BKApplication. The fragment has two modes, wizard or
 * stand-alone, chosen by a flag in mFragmentSettings. onCreate uses that flag to pick a layout
 * name and resolves the needed ids. onViewCreated adds a toolbar with a close action in
 * stand-alone mode, builds the adapter and checks the current language. Taps are passed to the
 * module, and the row is checked only after the module confirms the switch.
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
import de.syritia.blaetterkatalog.android.bkapp.localization.model.DisplayLanguage;
import de.syritia.blaetterkatalog.android.bkapp.wizard.model.AbstractWizardFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * This fragment enables, if needed, the selection of display languages.
 */
public class DisplayLanguageFragment extends AbstractWizardFragment {

    /**
     * A fixed tag string used for this fragment's log output.
     */
    private static final String LOG_TAG = "LangSelectionFragment";

    /**
     * These names are resolved to ids at runtime with getIdentifier in mPackageName; a name with
     * no matching resource resolves to 0.
     */
    static final String VIEW_WIZARD_ID = "wizard_fragment_displaylanguage";
    static final String VIEW_STANDALONE_ID = "localization_fragment_displaylanguage";
    static final String VIEW_TOOLBAR_ID = "localization_fragment_displaylanguage_toolbar";
    static final String VIEW_LISTVIEW_ID = "localization_fragment_displaylanguage_listview";

    /**
     * Filled from the fragment arguments in onCreate; it decides both the layout and whether a
     * toolbar is looked for.
     */
    private boolean mIsWizardFragment;
    private Toolbar mToolbar;
    /**
     * Ids resolved by name; 0 stands for not found, and the toolbar id is only looked up in
     * stand-alone mode.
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

        // When mHasError is already set, no ids are resolved, mViewId stays 0 and onCreateView
        // reports the error.
        if (!mHasError) {
            // Setup dependencies
            setupDependencies();

            // Missing key means false, so without this argument the fragment runs stand-alone.
            mIsWizardFragment = mFragmentSettings.getBoolean(
                    "argLocDispLangFragIsWizard",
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
            // Both the wizard and the stand-alone layout are searched for the same list view name.
            mListviewId = getResources().getIdentifier(VIEW_LISTVIEW_ID, "id", mPackageName);
        }
    }

    /**
     * setupDependencies is repeated here on every resume; a failed check leaves the old module
     * reference in place.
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

        // Both the activity and a BKApplication instance are required; otherwise
        // localizationModule is left unchanged.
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
        // With mViewId 0 nothing is inflated: null is returned and mHasError is set so later setup
        // is skipped.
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
     * No required arguments; the wizard flag is optional and falls back to false.
     */
    @Override
    protected void validateArguments() throws InvalidFragmentArgumentsException {
        // no arguments for validation
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (!mHasError) {
            // In wizard mode mViewToolbarId was never resolved, so only the stand-alone layout
            // gets its toolbar wired, and only when that id is above 0.
            if (!mIsWizardFragment) {
                // Toolbar
                if (mViewToolbarId > 0) {
                    View tmpView = view.findViewById(mViewToolbarId);
                    if (tmpView instanceof Toolbar) {
                        mToolbar = (Toolbar) tmpView;
                    }

                    // Get icon
                    mImageCloseId = getResources().getIdentifier("close", "drawable", mPackageName);
                    // The close drawable id is looked up first but is used only when a Toolbar was
                    // actually found.
                    if (mToolbar != null) {
                        // Set icon
                        Drawable myToolbarIcon;
                        // API levels below 21 only have the one-argument getDrawable; newer levels
                        // use the overload with a null theme.
                        if (Build.VERSION.SDK_INT < 21) {
                            myToolbarIcon = getResources().getDrawable(mImageCloseId);
                        } else {
                            myToolbarIcon = getResources().getDrawable(mImageCloseId, null);
                        }
                        // A null drawable leaves the toolbar's navigation icon as it is.
                        if (myToolbarIcon != null) {
                            myToolbarIcon.setVisible(false, true);
                            mToolbar.setNavigationIcon(myToolbarIcon);
                        }

                        // Set onClickListener
                        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Closing is delegated to removeFromParent in the base class with
                                // the flag true.
                                removeFromParent(true);
                            }
                        });

                        // Set title
                        if (mFragmentTitle != null && !mFragmentTitle.isEmpty()) {
                            // The title is only overwritten when mFragmentTitle has text;
                            // otherwise the layout's title stays.
                            mToolbar.setTitle(mFragmentTitle);
                        }
                    }
                }
            }

            // Listview
            View tmpView = view.findViewById(mListviewId);
            // Without a ListView under mListviewId the fragment shows no choices and only logs a
            // warning.
            if (tmpView instanceof ListView) {
                mListView = (ListView) tmpView;

                ArrayAdapter<String> myAdapter;
                // Uses the app's checked row layout if the name resolves, otherwise the platform
                // single-choice row; the text always goes into android.R.id.text1.
                int myListItemId = getResources().getIdentifier("app_list_item_checked", "layout", mPackageName);
                if (myListItemId > 0) {
                    myAdapter = new ArrayAdapter<>(getActivity(), myListItemId, android.R.id.text1, createDisplayLanguageList());
                } else {
                    myAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_single_choice, android.R.id.text1, createDisplayLanguageList());
                }
                mListView.setAdapter(myAdapter);

                // Position of the current language's name in the adapter, the first equal entry or
                // -1 if it is absent; for [English, Français] with Français current this is 1.
                int myInitialPosition = myAdapter.getPosition(localizationModule.getCurrentDisplayLanguage().getName());
                mListView.setItemChecked(myInitialPosition, true);

                mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                        // Rows hold only names, so the name is used to fetch the DisplayLanguage
                        // back from the module.
                        String myDisplayLanguageName = (String) mListView.getItemAtPosition(position);
                        DisplayLanguage selected = localizationModule.findDisplayLanguageByName(myDisplayLanguageName);
                        DisplayLanguage current = localizationModule.getCurrentDisplayLanguage();
                        if (selected != null && current != null) {
                            // Only a different identifier starts a change: tapping the current
                            // language does nothing, and for another language the row is checked
                            // only when setCurrentDisplayLanguage returns true.
                            if (!selected.getIdentifier().equals(current.getIdentifier())) {
                                // set display language
                                if (localizationModule.setCurrentDisplayLanguage(selected)) {
                                    mListView.setItemChecked(position, true);
                                }
                            }
                        }
                    }
                });
            } else {
                Log.w(LOG_TAG, "No target-groups found.");
            }
        }
    }

    /**
     * Create and return a list with all available DisplayLanguages
     */
    private List<String> createDisplayLanguageList() {
        // Copies the names in the module's order; null or an empty module list yields an empty
        // list.
        List<String> myResult = new ArrayList<String>();

        List<DisplayLanguage> myDisplayLanguages = localizationModule.provideDisplayLanguages();
        if (myDisplayLanguages != null && myDisplayLanguages.size() > 0) {
            for (DisplayLanguage myTemp : myDisplayLanguages) {
                myResult.add(myTemp.getName());
            }
        }
        return myResult;
    }

    /**
     * Return a boolean indicating if this fragment is used as a wizard fragment or a as stand-alone fragment
     */
    public boolean isWizardFragment() {
        // Reflects the flag read in onCreate; it remains false if onCreate skipped its setup.
        return mIsWizardFragment;
    }
}
