package de.syritia.blaetterkatalog.android.bkapp.wizard.model;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TabHost;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages of the wizard: one tab per page in the TabHost and the page itself in the ViewPager. A tab
 * change goes to the given listener; a page change selects the matching tab.
 */
public class WizardTabPageAdapter extends FragmentPagerAdapter implements TabHost.TabContentFactory, ViewPager.OnPageChangeListener {

    private final FragmentActivity mActivity;
    private final TabHost mTabHost;
    private final ViewPager mViewPager;
    private final List<AbstractWizardFragment> mPages = new ArrayList<AbstractWizardFragment>();

    public WizardTabPageAdapter(FragmentActivity pActivity, TabHost pTabHost, ViewPager pViewPager, FragmentManager pFragmentManager, TabHost.OnTabChangeListener pOnTabChangeListener) {
        super(pFragmentManager);
        mActivity = pActivity;
        mTabHost = pTabHost;
        mViewPager = pViewPager;
        if (mTabHost != null) {
            mTabHost.setOnTabChangedListener(pOnTabChangeListener);
        }
        if (mViewPager != null) {
            mViewPager.setAdapter(this);
            mViewPager.addOnPageChangeListener(this);
        }
    }

    /**
     * The page is stored before its tab is added, because the TabHost selects the first tab (and
     * calls the listener) while it is added.
     */
    public void addTab(AbstractWizardFragment pPage) {
        mPages.add(pPage);
        notifyDataSetChanged();
        if (mTabHost != null) {
            mTabHost.addTab(mTabHost.newTabSpec(pPage.getFragmentTag()).setIndicator(pPage.getFragmentTitle()).setContent(this));
        }
    }

    @Override
    public int getCount() {
        return mPages.size();
    }

    @Override
    public Fragment getItem(int pPosition) {
        return mPages.get(pPosition);
    }

    @Override
    public View createTabContent(String pTag) {
        // The pages live in the pager: a tab's own content is empty.
        return new View(mActivity);
    }

    @Override
    public void onPageSelected(int pPosition) {
        if (mTabHost != null) {
            mTabHost.setCurrentTab(pPosition);
        }
    }

    @Override
    public void onPageScrolled(int pPosition, float pPositionOffset, int pPositionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int pState) {
    }
}
