/*
 * Presents the names of the current target groups from the localization module and lets the user
 * pick one as the current target group. onCreate chooses a wizard or stand-alone layout from a
 * flag in mFragmentSettings and resolves layout, toolbar and list ids by name. onViewCreated wires
 * the toolbar in stand-alone mode, builds the list and checks the current group. Each onResume
 * fetches the module again and then re-checks the row whose identifier matches the current target
 * group. Taps go through the module, and a row is checked only after the module accepts the new
 * group.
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
import de.syritia.blaetterkatalog.android.bkapp.localization.model.TargetGroup;
import de.syritia.blaetterkatalog.android.bkapp.wizard.model.AbstractWizardFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * This fragment enables, if needed, the selection of target groups.
 */
public class TargetGroupFragment extends AbstractWizardFragment {

    private static final String LOG_TAG = "TargetGroupFragment";

    /**
     * Layout names looked up with getIdentifier against mPackageName; a name that does not resolve
     * gives id 0.
     */
    private static final String VIEW_WIZARD_ID = "wizard_fragment_targetgroup";
    private static final String VIEW_STANDALONE_ID = "localization_fragment_targetgroup";
    static final String VIEW_TOOLBAR_ID = "localization_fragment_targetgroup_toolbar";
    static final String VIEW_LISTVIEW_ID = "localization_fragment_targetgroup_listview";

    private Toolbar mToolbar;
    /**
     * Ids resolved at runtime, with 0 meaning not found; mViewToolbarId is only resolved in
     * stand-alone mode and otherwise stays 0.
     */
    private int mViewId;
    private int mViewToolbarId;
    private int mListviewId;
    private int mImageCloseId;
    private ListView mListView;

    /**
     * Read from mFragmentSettings in onCreate; false, the default, selects the stand-alone layout
     * with a toolbar.
     */
    private boolean mIsWizardFragment;

    private ILocalizationModule localizationModule;

    /**
     * Called when the fragment is created.
     */
    @Override
    public void onCreate(Bundle pSavedInstanceState) {

        // Call the base class
        super.onCreate(pSavedInstanceState);

        // Skips all resolving when mHasError is set, so mViewId stays 0 and onCreateView goes to
        // its error branch.
        if (!mHasError) {
            // Setup dependencies
            setupDependencies();

            // Key specific to this fragment; an absent key means stand-alone mode.
            mIsWizardFragment = mFragmentSettings.getBoolean("argLocTrgtGrpFragIsWizard",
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
            // The list id is resolved in both modes, so both layouts must use this view name.
            mListviewId = getResources().getIdentifier(VIEW_LISTVIEW_ID, "id", mPackageName);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // If the layout did not resolve, null is returned and mHasError is set, so no inflation is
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

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (!mHasError) {
            // The toolbar is only set up for the stand-alone layout, and only when its id resolved
            // above 0.
            if (!mIsWizardFragment) {
                // Toolbar
                if (mViewToolbarId > 0) {
                    View tmpView = view.findViewById(mViewToolbarId);
                    // Icon, click listener and title are set up only when the found view really is
                    // a Toolbar.
                    if (tmpView instanceof Toolbar) {
                        mToolbar = (Toolbar) tmpView;

                        // Get icon
                        mImageCloseId = getResources().getIdentifier("close", "drawable", mPackageName);

                        // Set icon
                        Drawable myToolbarIcon;
                        // Below API 21 only the one-argument getDrawable is available; from 21 on
                        // the overload with a null theme is used.
                        if (Build.VERSION.SDK_INT < 21) {
                            myToolbarIcon = getResources().getDrawable(mImageCloseId);
                        } else {
                            myToolbarIcon = getResources().getDrawable(mImageCloseId, null);
                        }
                        // A drawable that failed to load leaves the navigation icon unchanged.
                        if (myToolbarIcon != null) {
                            myToolbarIcon.setVisible(false, true);
                            mToolbar.setNavigationIcon(myToolbarIcon);
                        }

                        // Set onClickListener
                        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The close action is passed to removeFromParent in the base class
                                // with true.
                                removeFromParent(true);
                            }
                        });

                        // Set title
                        if (mFragmentTitle != null && !mFragmentTitle.isEmpty()) {
                            // Only a non-empty mFragmentTitle replaces the title coming from the
                            // layout.
                            mToolbar.setTitle(mFragmentTitle);
                        }
                    }
                }
            }

            // Listview
            View tmpView = view.findViewById(mListviewId);
            // A missing list view means no adapter and no click handling; only a warning is
            // logged.
            if (tmpView instanceof ListView) {
                mListView = (ListView) tmpView;

                ArrayAdapter<String> myAdapter;
                // Uses the app's checked row layout when the name resolves, otherwise the platform
                // single-choice row; both show the name in android.R.id.text1.
                int myListItemId = getResources().getIdentifier("app_list_item_checked", "layout", mPackageName);
                if (myListItemId > 0) {
                    myAdapter = new ArrayAdapter<>(getActivity(), myListItemId, android.R.id.text1, createTargetGroupList());
                } else {
                    myAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_single_choice, android.R.id.text1, createTargetGroupList());
                }
                mListView.setAdapter(myAdapter);

                // ArrayAdapter.getPosition returns the first equal name or -1; for groups [A, B]
                // with B current, row 1 is checked.
                int myInitialPosition = myAdapter.getPosition(localizationModule.getCurrentTargetGroup().getName());
                mListView.setItemChecked(myInitialPosition, true);

                mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                        // Only names are stored in the rows, so the tapped name is turned back
                        // into a TargetGroup through the module.
                        String myTargetGroupName = (String) mListView.getItemAtPosition(position);
                        TargetGroup selected = localizationModule.findTargetGroupByName(myTargetGroupName);
                        TargetGroup current = localizationModule.getCurrentTargetGroup();
                        if (selected != null && current != null) {
                            // Tapping the current group does nothing; for another group the row is
                            // checked only if setCurrentTargetGroup returns true.
                            if (!selected.getIdentifier().equals(current.getIdentifier())) {
                                // set target group
                                if (localizationModule.setCurrentTargetGroup(selected)) {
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

    @Override
    public void onResume() {

        // Call the base class
        super.onResume();

        // Setup dependencies
        setupDependencies();
        // Runs after setupDependencies because it queries localizationModule; mListView was
        // already set by onViewCreated, and if it is null nothing is done.
        updateCheckedListItem();
    }

    /**
     * This method connects the required dependencies from the BKApplication.
     */
    private void setupDependencies() {

        if (getActivity() != null
                && getActivity().getApplication() instanceof BKApplication) {

            BKApplication bkApplication =
                    (BKApplication) getActivity().getApplication();

            // Dependencies to the modules
            localizationModule = bkApplication.getAppModule().provideLocalizationModule();
        }
    }

    /**
     * Update the checked item of the list view
     */
    private void updateCheckedListItem() {
        // Walks every row, maps its name back to a TargetGroup and checks the row whose identifier
        // equals the current group's; rows are never unchecked here. Example: rows [A, B] with B
        // current check row 1.
        if (mListView != null) {
            TargetGroup current;
            for (int i = 0; i < mListView.getCount(); i++) {
                String myTargetgroupName = (String) mListView.getItemAtPosition(i);
                current = localizationModule.findTargetGroupByName(myTargetgroupName);
                if (current != null && localizationModule.getCurrentTargetGroup() != null) {
                    if (current.getIdentifier().equals(localizationModule.getCurrentTargetGroup().getIdentifier())) {
                        mListView.setItemChecked(i, true);
                    }
                }
            }
        }
    }

    /**
     * No required arguments; the wizard flag is optional and falls back to false.
     */
    @Override
    protected void validateArguments() throws InvalidFragmentArgumentsException {
        // no arguments for validation
    }

    /**
     * Return a populated list with all valid target groups for this application
     */
    private List<String> createTargetGroupList() {
        List<String> myResult = new ArrayList<>();

        // Fills the list from provideCurrentTargetGroups in the module's order; a null or empty
        // result gives an empty list.
        List<TargetGroup> myCurrentGroups = localizationModule.provideCurrentTargetGroups();
        if (myCurrentGroups != null && myCurrentGroups.size() > 0) {
            for (TargetGroup myTemp : myCurrentGroups) {
                myResult.add(myTemp.getName());
            }
        }
        return myResult;
    }

    /**
     * Return a boolean indicating if this fragment is used as a wizard fragment or a as stand-alone fragment
     */
    public boolean isWizardFragment() {
        // False until onCreate reads the flag, and it stays false if onCreate skipped its setup
        // because of mHasError.
        return mIsWizardFragment;
    }
}
