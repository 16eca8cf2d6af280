/*
 * Hosts the setup wizard as a tab host paired with a view pager, whose pages are chosen by feature
 * flags in the settings. onCreate fetches the modules from the BKApplication and resolves layout,
 * view and menu ids by name. onViewCreated then finds the tab host, pager and toolbar, fills a
 * WizardTabPageAdapter with pages, and wires the close icon and the next button. showNext and
 * onTabChanged keep the pager position, the keyboard and the next/finish button title in step, and
 * both the last step and the close icon remove the fragment from its parent.
 */
package de.syritia.blaetterkatalog.android.bkapp.wizard.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TabHost;

import de.syritia.blaetterkatalog.android.bkapp.app.controller.BKApplication;
import de.syritia.blaetterkatalog.android.bkapp.app.exception.InvalidFragmentArgumentsException;
import de.syritia.blaetterkatalog.android.bkapp.localization.controller.ILocalizationModule;
import de.syritia.blaetterkatalog.android.bkapp.login.controller.ILoginModule;
import de.syritia.blaetterkatalog.android.bkapp.settings.controller.ISettingsModule;
import de.syritia.blaetterkatalog.android.bkapp.wizard.controller.IWizardModule;
import de.syritia.blaetterkatalog.android.bkapp.wizard.model.AbstractWizardFragment;
import de.syritia.blaetterkatalog.android.bkapp.wizard.model.WizardTabPageAdapter;

public class WizardFragment extends AbstractWizardFragment implements TabHost.OnTabChangeListener {

    static final String VIEW_ID = "wizard_fragment_main";
    static final String VIEW_TOOLBAR_ID = "wizard_fragment_toolbar";
    static final String MENU_TOOLBAR_MENU_ID = "wizard_fragment_menu";
    static final String VIEW_TABHOST_ID = "wizard_fragment_tabhost";
    static final String VIEW_VIEWPAGER_ID = "wizard_fragment_viewpager";
    static final String MENU_TOOLBAR_MENU_BTN_NEXT_ID = "wizard_fragment_menu_next";

    private static final String LOG_TAG = "WizardFragment";

    /**
     * Resource ids are resolved in onCreate; getIdentifier yields 0 for a missing name, and
     * onCreateView checks for 0 in the layout id.
     */
    private int viewId, menuToolbarMenuId, tabHostId, viewpagerId, viewToolbarId;
    private int mMenuToolbarMenuBtnNextId;
    private ILocalizationModule localizationModule;
    private IWizardModule wizardModule;
    private ILoginModule loginModule;
    private ISettingsModule settingsModule;

    private TabHost mTabHost;
    private ViewPager mViewPager;
    private WizardTabPageAdapter mWizardTabPageAdapter;

    @Override
    public void onCreate(Bundle pSavedInstanceState) {
        super.onCreate(pSavedInstanceState);
        setupDependencies();
        // Ids are resolved only when the inherited error flag is clear; otherwise they stay 0 and
        // the default view is used.
        if (!this.mHasError) {
            Log.d(LOG_TAG, "Creating.");
            viewId = getResources().getIdentifier(VIEW_ID, "layout", this.mPackageName);
            viewToolbarId = getResources().getIdentifier(VIEW_TOOLBAR_ID, "id", this.mPackageName);
            menuToolbarMenuId = getResources().getIdentifier(MENU_TOOLBAR_MENU_ID, "menu", this.mPackageName);
            tabHostId = getResources().getIdentifier(VIEW_TABHOST_ID, "id", this.mPackageName);
            viewpagerId = getResources().getIdentifier(VIEW_VIEWPAGER_ID, "id", this.mPackageName);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        if (viewId != 0) {
            Log.d(LOG_TAG, "Creating view.");
            view = inflater.inflate(viewId, container, false);
        } else {
            Log.w(LOG_TAG, "Could not find view by id. Creating default view.");
            view = super.onCreateView(inflater, container, savedInstanceState);
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (!this.mHasError) {
            Log.d(LOG_TAG, "View created.");

            // The instanceof checks also reject a null lookup result, so mTabHost or mViewPager
            // stay null when the layout lacks them, and they are passed to the adapter as they
            // are.
            final View tabHostView = view.findViewById(tabHostId);
            if (tabHostView instanceof TabHost){
                mTabHost = (TabHost) tabHostView;
                // TabHost.setup must run before tabs are added when the host is found by id rather
                // than through a TabActivity.
                mTabHost.setup();
            }

            final View pagerView = view.findViewById(viewpagerId);
            if (pagerView instanceof ViewPager){
                mViewPager = (ViewPager) pagerView;
            }

            mWizardTabPageAdapter = new WizardTabPageAdapter(getActivity(), mTabHost, mViewPager, getChildFragmentManager(), this);
            // Boolean.parseBoolean is true only for "true" in any letter case, so any other stored
            // value turns a feature off; the defaults enable all pages except login-as-welcome.
            final boolean featureLogin  = Boolean.parseBoolean(settingsModule.getSetting("feature.login", "true"));
            final boolean featureLanguage = Boolean.parseBoolean(settingsModule.getSetting("feature.language.gui.selection",  "true"));
            final boolean featureCatalogLanguage = Boolean.parseBoolean(settingsModule.getSetting("feature.language.catalog.selection",  "true"));
            final boolean featureTargetGroup = Boolean.parseBoolean(settingsModule.getSetting("feature.targetgroup.selection",  "true"));
            final boolean featureLoginAsWelcome = Boolean.parseBoolean(settingsModule.getSetting("feature.login.asWelcome", "false"));

            // With all defaults the page order is welcome, display language, catalog language,
            // login, target group: five pages. With login.asWelcome and login both true, login
            // takes the welcome slot and is not added again, giving four pages; with
            // login.asWelcome true and login false, neither welcome nor login is added.
            if (!featureLoginAsWelcome) {
                mWizardTabPageAdapter.addTab(wizardModule.provideWizardWelcomeFragment());
            }else if (featureLogin){
                mWizardTabPageAdapter.addTab(loginModule.provideLoginFragment(true));
            }

            if (featureLanguage){
                mWizardTabPageAdapter.addTab(localizationModule.provideDisplayLanguageFragment(true));
            }
            if (featureCatalogLanguage){
                mWizardTabPageAdapter.addTab(localizationModule.provideCatalogLanguageFragment(true));
            }
            if (featureLogin && !featureLoginAsWelcome){
                mWizardTabPageAdapter.addTab(loginModule.provideLoginFragment(true));
            }
            if (featureTargetGroup) {
                mWizardTabPageAdapter.addTab(localizationModule.provideTargetGroupFragment(true));
            }
            Log.i(LOG_TAG, "Start tab-Handling");
            final View toolbarView = view.findViewById(viewToolbarId);
            if (toolbarView instanceof Toolbar) {
                mToolbar = (Toolbar) toolbarView;
                // The next-button id is resolved only when a toolbar exists, so without one it
                // stays 0 and onTabChanged skips retitling.
                mMenuToolbarMenuBtnNextId = getResources().getIdentifier(MENU_TOOLBAR_MENU_BTN_NEXT_ID, "id", this.mPackageName);
                Drawable toolbarIcon;
                final int myImageCloseId = getResources().getIdentifier("close", "drawable", this.mPackageName);
                // getDrawable(int) is the only variant before API 21; from 21 the theme-aware
                // overload is used with no theme.
                if (Build.VERSION.SDK_INT < 21) {
                    toolbarIcon = getResources().getDrawable(myImageCloseId);
                } else {
                    toolbarIcon = getResources().getDrawable(myImageCloseId, null);
                }
                if (toolbarIcon != null) {
                    // The icon is marked hidden via setVisible before it becomes the navigation
                    // icon; a null drawable leaves the toolbar without a navigation icon.
                    toolbarIcon.setVisible(false, true);
                    mToolbar.setNavigationIcon(toolbarIcon);
                }

                mToolbar.inflateMenu(menuToolbarMenuId);
                mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The close icon removes the wizard right away, whichever page is shown.
                        WizardFragment.this.removeFromParent(true);
                    }
                });
                mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        boolean result = false;
                        int id = menuItem.getItemId();
                        // Only the next button is handled; other items return false, which leaves
                        // them unconsumed.
                        if (id == mMenuToolbarMenuBtnNextId) {
                            WizardFragment.this.showNext();
                            result = true;
                        }
                        return result;
                    }
                });
            }


        }
    }

    /**
     * Does nothing until onViewCreated has set the pager and the adapter. With five pages and the
     * pager on index 4, 4 + 1 equals the count, so the pager goes back to page 0 and the wizard is
     * removed; on index 2 it scrolls smoothly to 3.
     */
    public void showNext() {
        if (mViewPager != null && mWizardTabPageAdapter != null){
            if (mViewPager.getCurrentItem() + 1 == mWizardTabPageAdapter.getCount()){
                mViewPager.setCurrentItem(0, true);
                removeFromParent(true);
            }else {
                mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1, true);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A fragment whose setup flagged an error removes itself once its activity exists.
        if (this.mHasError) {
            this.removeFromParent(true);
        }
    }

    private void setupDependencies(){
        // The module fields are set only when the activity's application is a BKApplication;
        // otherwise they keep their earlier values, and onViewCreated relies on the modules it
        // uses being set.
        if(getActivity() != null && getActivity().getApplication() instanceof BKApplication){
            this.localizationModule = ((BKApplication) getActivity().getApplication()).getAppModule().provideLocalizationModule();
            this.settingsModule = ((BKApplication) getActivity().getApplication()).getAppModule().provideSettingsModule();
            this.loginModule = ((BKApplication) getActivity().getApplication()).getAppModule().provideLoginModule();
            this.wizardModule = ((BKApplication) getActivity().getApplication()).getAppModule().provideWizardModule();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(LOG_TAG, "Resuming wizard fragment.");
        // Called again on resume, so the module references are fetched afresh each time the
        // fragment resumes.
        setupDependencies();
    }

    /**
     * interface-method OnTabChangeListener:
     * @param tabId Id of the new tab
     */
    @Override
    public void onTabChanged(String tabId) {
        // Keeps the pager in step with the selected tab, then hides the soft keyboard for the page
        // now shown and calls that page's onResume directly.
        int position = mTabHost.getCurrentTab();
        mViewPager.setCurrentItem(position);
        final InputMethodManager myIMM = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (myIMM != null){
            final Fragment myCurrentFragment = mWizardTabPageAdapter.getItem(position);
            if (myCurrentFragment != null ) {
                // The page's view is null until it has been created, and then no keyboard hiding
                // is attempted.
                final View myCurrentFragmentView = myCurrentFragment.getView();
                if (myCurrentFragmentView != null) {
                    myIMM.hideSoftInputFromWindow(myCurrentFragmentView.getWindowToken(), 0);
                }
                myCurrentFragment.onResume();
            }
        }

        if (mToolbar != null){
            final Menu myMenu = mToolbar.getMenu();
            if (myMenu != null){
                // Retitles the next button: on the last page, for example index 4 of 5, it shows
                // the "wizard.menu.btn.finish" translation and elsewhere "wizard.menu.btn.next";
                // the check is skipped while the button id is 0.
                if (mMenuToolbarMenuBtnNextId > 0){
                    if (mViewPager.getCurrentItem() + 1 == mWizardTabPageAdapter.getCount()){
                        myMenu.findItem(mMenuToolbarMenuBtnNextId).setTitle(localizationModule.translate("wizard.menu.btn.finish"));
                    }else{
                        myMenu.findItem(mMenuToolbarMenuBtnNextId).setTitle(localizationModule.translate("wizard.menu.btn.next"));
                    }
                }
            }
        }
    }

    /**
     * An empty override, so this fragment accepts any arguments instead of hitting the base check
     * that always throws.
     */
    @Override
    protected void validateArguments() throws InvalidFragmentArgumentsException {}

}
