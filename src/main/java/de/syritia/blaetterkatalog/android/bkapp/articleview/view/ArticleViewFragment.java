/*
 * Shows the articles of an issue as swipeable pages in a ViewPager, under a toolbar with close,
 * larger-text and smaller-text actions. The caller sets the initial article URL, and optionally an
 * article id and summary URL, before onCreate runs. onCreate resolves layout and resource ids by
 * name and, when both the id and the summary URL are set, loads the Issue through DownloadXmlTask.
 * onCreateView builds the toolbar and an ArticleViewSlidePagerAdapter, from the issue's articles
 * or from the single initial URL, and jumps to the initial article. The zoom step is changed by
 * the toolbar buttons, saved across recreation, and pushed onto the current page's webview
 * whenever a button is pressed or a page is selected.
 */
package de.syritia.blaetterkatalog.android.bkapp.articleview.view;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import de.syritia.blaetterkatalog.android.bkapp.app.controller.BKApplication;
import de.syritia.blaetterkatalog.android.bkapp.app.exception.InvalidFragmentArgumentsException;
import de.syritia.blaetterkatalog.android.bkapp.app.view.AbstractAppFragment;
import de.syritia.blaetterkatalog.android.bkapp.articleview.model.Article;
import de.syritia.blaetterkatalog.android.bkapp.articleview.model.ArticleViewSlidePagerAdapter;
import de.syritia.blaetterkatalog.android.bkapp.articleview.model.DownloadXmlTask;
import de.syritia.blaetterkatalog.android.bkapp.articleview.model.Issue;
import de.syritia.blaetterkatalog.android.bkapp.localization.controller.ILocalizationModule;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

public class ArticleViewFragment extends AbstractAppFragment {

    /**
     * Bundle keys used by onSaveInstanceState and read back in onCreate; they are not read from
     * the fragment arguments.
     */
    private static final String ARG_ARTICLE_URL     = "arg_articleviewfragment_articleurl";
    private static final String ARG_ARTICLE_ID      = "arg_articleviewfragment_articleid";
    private static final String ARG_ARTICLE_SUMMARY = "arg_articleviewfragment_articlesummary";
    private static final String ARG_ZOOMSTEP        = "arg_articleviewfragment_zoomstep";

    private static final String LOG_TAG = ArticleViewFragment.class.getSimpleName();

    private Toolbar     mToolbar;
    private int         mViewId;
    private int         mViewToolbarId;
    private int         mToolbarMenuId;
    private int         mToolbarMenuIncreaseId;
    private int         mToolbarMenuDecreaseId;
    private int         mImageCloseId;
    private int         mViewPagerId;
    private ViewPager   mViewPager;

    private ILocalizationModule mLocalizationModule;

    private Issue                         mIssue                = null;
    private ArticleViewSlidePagerAdapter  mSlideAdapter         = null;
    /**
     * Signed step count around the default size: 0 is normal, each step adds or removes ZOOM_STEP
     * percent on newer devices or one TextSize level on older ones.
     */
    private int                           mCurrentZoomStep      = 0;
    private String                        mInitialArticleUrl    = null;
    /**
     * The setters below fill these before onCreate; onCreate only falls back to the saved bundle
     * while they are still unset (id <= 0 or url null).
     */
    private long                          mInitialArticleId     = -1;
    private String                        mInitialSummaryUrl    = null;

    /**
     * Percent values for WebSettings.setTextZoom, where 100 is normal size; a step is 20 percent,
     * so the allowed range is steps -5 to 5.
     */
    private static final int ZOOM_STEP  = 20;
    private static final int ZOOM_MIN   = 0;
    private static final int ZOOM_MAX   = 200;

    /**
     * Applies the current zoom-step as text size to the given webview.
     */
    @SuppressWarnings("deprecation")
    public void applyTextSizeOnWebview(WebView pWebView) {
        // A null webview is ignored, which happens when the slide fragment has not created its
        // view yet.
        if (pWebView != null) {
            WebSettings myWebSettings = pWebView.getSettings();
            // Before Ice Cream Sandwich only the five TextSize levels exist, so steps -2..2 map
            // onto SMALLEST..LARGEST and anything beyond uses the outermost level.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                if (mCurrentZoomStep <= -2) {
                    myWebSettings.setTextSize(android.webkit.WebSettings.TextSize.SMALLEST);
                } else if (mCurrentZoomStep == -1) {
                    myWebSettings.setTextSize(android.webkit.WebSettings.TextSize.SMALLER);
                } else if (mCurrentZoomStep == 0) {
                    myWebSettings.setTextSize(android.webkit.WebSettings.TextSize.NORMAL);
                } else if (mCurrentZoomStep == 1) {
                    myWebSettings.setTextSize(android.webkit.WebSettings.TextSize.LARGER);
                } else if (mCurrentZoomStep >= 2) {
                    myWebSettings.setTextSize(android.webkit.WebSettings.TextSize.LARGEST);
                }
            } else {
                // Step to percent, clamped to 0..200: step 3 gives 3*20+100 = 160, step -6 gives
                // -20 and is clamped to 0, step 6 gives 220 and is clamped to 200.
                int myZoom = Math.min(ZOOM_MAX, Math.max(ZOOM_MIN, (mCurrentZoomStep * ZOOM_STEP) + 100));
                myWebSettings.setTextZoom(myZoom);
            }
        }
    }

    /**
     * Increases the text size of the current article.
     */
    public void onIncreaseClick() {
        // Raises the step, re-enables the opposite button, disables this button once the limit is
        // hit (step 2 on old devices, where the step is also clamped; step 5 otherwise, since
        // 5*20+100 = 200 reaches ZOOM_MAX), then applies the size to the visible page only. Other
        // pages pick the size up on onPageSelected.
        if (mToolbar != null && mToolbar.getMenu() != null && mToolbarMenuDecreaseId > 0) {
            // make sure decrease-button is enabled
            mToolbar.getMenu().findItem(mToolbarMenuDecreaseId).setEnabled(true);
        }

        // increase
        mCurrentZoomStep++;

        // check if we need to disable the item if we made too big a leap
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH && mCurrentZoomStep >= 2) {
            // clamp the zoom-max
            mCurrentZoomStep = 2;

            // yes, disable event
            mToolbar.getMenu().findItem(mToolbarMenuIncreaseId).setEnabled(false);
        } else if (Math.max(ZOOM_MIN, (mCurrentZoomStep * ZOOM_STEP) + 100) >= ZOOM_MAX) {
            // yes, disable event
            mToolbar.getMenu().findItem(mToolbarMenuIncreaseId).setEnabled(false);
        }

        if (mViewPager != null && mSlideAdapter != null) {
            ArticleViewSlideFragment mySlideFragment = mSlideAdapter.getSlideFragmentAtPosition(mViewPager.getCurrentItem());
            if (mySlideFragment != null) {
                applyTextSizeOnWebview(mySlideFragment.getWebview());
            }
        }
    }

    /**
     * Decreases the text size of the current article.
     */
    public void onDecreaseClick() {
        // Mirror of onIncreaseClick: the button is disabled at step -2 on old devices (clamped
        // there) or at step -5 otherwise, where -5*20+100 = 0 reaches ZOOM_MIN.
        if (mToolbar != null && mToolbar.getMenu() != null && mToolbarMenuIncreaseId > 0) {
            // make sure increase-button is enabled
            mToolbar.getMenu().findItem(mToolbarMenuIncreaseId).setEnabled(true);
        }

        // decrease
        mCurrentZoomStep--;

        // check if we need to disable the item if we made too big a leap
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH && mCurrentZoomStep <= -2) {
            // clamp the zoom-min
            mCurrentZoomStep = -2;

            // yes, disable event
            mToolbar.getMenu().findItem(mToolbarMenuDecreaseId).setEnabled(false);
        } else if (Math.max(ZOOM_MIN, (mCurrentZoomStep * ZOOM_STEP) + 100) <= ZOOM_MIN) {
            // yes, disable event
            mToolbar.getMenu().findItem(mToolbarMenuDecreaseId).setEnabled(false);
        }

        if (mViewPager != null && mSlideAdapter != null) {
            ArticleViewSlideFragment mySlideFragment = mSlideAdapter.getSlideFragmentAtPosition(mViewPager.getCurrentItem());
            if (mySlideFragment != null) {
                applyTextSizeOnWebview(mySlideFragment.getWebview());
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setup module dependencies
        setupDependencies();

        // restore saved state
        if (savedInstanceState != null) {
            // Zoom is always taken from the bundle, while the article fields only fill gaps left
            // by the setters.
            if (savedInstanceState.containsKey(ARG_ZOOMSTEP)) {
                mCurrentZoomStep = savedInstanceState.getInt(ARG_ZOOMSTEP);
            }
            if (savedInstanceState.containsKey(ARG_ARTICLE_ID) && mInitialArticleId <= 0) {
                mInitialArticleId = savedInstanceState.getLong(ARG_ARTICLE_ID);
            }
            if (savedInstanceState.containsKey(ARG_ARTICLE_URL) && mInitialArticleUrl == null) {
                mInitialArticleUrl = savedInstanceState.getString(ARG_ARTICLE_URL);
            }
            if (savedInstanceState.containsKey(ARG_ARTICLE_SUMMARY) && mInitialSummaryUrl == null) {
                mInitialSummaryUrl = savedInstanceState.getString(ARG_ARTICLE_SUMMARY);
            }
        } else {
            // A fresh start always begins at the normal text size.
            mCurrentZoomStep = 0;
        }

        // check view arguments
        if (mInitialArticleUrl == null) {
            // Without an article URL there is nothing to show; mHasError makes onCreateView skip
            // inflation and return null.
            Log.e(LOG_TAG, "There's no initial article-url specified. Aborting.");
            mHasError = true;
        }

        // prepare view
        if (mHasError == false) {
            // enable hardware acceleration for the window
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // Hardware acceleration is switched on for the whole host window, not just this
                // fragment.
                getActivity().getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                );
            }

            // find root-layout for view
            mViewId                   = getResources().getIdentifier("articleview_fragment",    "layout",   mPackageName);
            // Ids are looked up by resource name in mPackageName; a missing resource yields 0,
            // which the later "> 0" checks treat as absent.
            mViewToolbarId            = getResources().getIdentifier("articleview_toolbar",     "id",       mPackageName);
            mToolbarMenuId            = getResources().getIdentifier("articleview_menu",        "menu",     mPackageName);
            mToolbarMenuIncreaseId    = getResources().getIdentifier("articleview_menu_increase",  "id",       mPackageName);
            mToolbarMenuDecreaseId    = getResources().getIdentifier("articleview_menu_decrease",  "id",       mPackageName);
            mImageCloseId             = getResources().getIdentifier("close",                   "drawable", mPackageName);
            mViewPagerId              = getResources().getIdentifier("articleview_viewpager", "id", mPackageName);

            // The issue is only loaded when both an article id (to find the start page) and a
            // summary URL are known; otherwise a single-article pager is built later.
            if (mInitialArticleId > 0 && mInitialSummaryUrl != null) {
                DownloadXmlTask myTask = new DownloadXmlTask();
                try {
                    // The result of get() is kept as the issue; interrupt or execution failure
                    // marks the fragment as errored, so no view is built.
                    mIssue                = myTask.execute(mInitialSummaryUrl).get();
                } catch (InterruptedException pEx) {
                    Log.e(LOG_TAG, "Error loading summary-url. Interrupted Exception: " + pEx.getMessage(), pEx);
                    mHasError = true;
                } catch (ExecutionException pEx) {
                    Log.e(LOG_TAG, "Error loading summary-url. Execution Exception: " + pEx.getMessage(), pEx);
                    mHasError = true;
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setupDependencies();
    }

    /**
     * Fetches the localization-module from the application.
     */
    private void setupDependencies() {
        // Leaves mLocalizationModule unchanged when there is no activity or the application is not
        // a BKApplication.
        if (getActivity() != null && getActivity().getApplication() instanceof BKApplication) {
            mLocalizationModule = ((BKApplication) getActivity().getApplication()).getAppModule().provideLocalizationModule();
        }
    }

    @Override
    public View onCreateView(LayoutInflater pInflater, ViewGroup pContainer, Bundle pSavedInstanceState) {
        View myRootView = null;

        Log.i(LOG_TAG, "viewId: " + mViewId + " has error? " + mHasError);
        // mViewId stays 0 when onCreate bailed out on an error, so this check also covers the
        // failed-onCreate case.
        if (mViewId > 0 && mHasError == false) {
            // setup actual view
            myRootView = pInflater.inflate(mViewId, pContainer, false);

            // create toolbar
            if (mViewToolbarId > 0) {
                // If the found view is not a Toolbar, mToolbar stays as before and the calls below
                // use that value.
                View tmpView = myRootView.findViewById(mViewToolbarId);
                if (tmpView instanceof Toolbar) {
                    mToolbar = (Toolbar) tmpView;
                }

                // setup close-drawable
                Drawable toolbarIcon = null;
                if (getActivity() != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        toolbarIcon = getActivity().getDrawable(mImageCloseId);
                    } else {
                        toolbarIcon = getActivity().getResources().getDrawable(mImageCloseId);
                    }
                }
                // The icon is only installed when one was resolved; with no activity it stays null
                // and the toolbar keeps its default navigation icon.
                if (toolbarIcon != null) {
                    // toolbar-icon
                    toolbarIcon.setVisible(false, true);
                    mToolbar.setNavigationIcon(toolbarIcon);
                }

                // update menu-options for toolbar
                mToolbar.inflateMenu(mToolbarMenuId);

                // setup click event for toolbar
                mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The navigation (close) icon removes this fragment through the base
                        // class.
                        ArticleViewFragment.this.removeFromParent();
                    }
                });

                // setup event-listeners for menu-items
                mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Returning false for other ids lets the toolbar pass those items on to
                        // other handlers.
                        boolean handled = true;
                        if (item.getItemId() == mToolbarMenuIncreaseId) {
                            onIncreaseClick();
                        } else if (item.getItemId() == mToolbarMenuDecreaseId) {
                            onDecreaseClick();
                        } else {
                            handled = false;
                        }
                        return handled;
                    }
                });
            }

            // find view-pager and setup adapter
            if (mViewPagerId > 0) {
                // The adapter is rebuilt on every view creation, so the pager never keeps one from
                // an earlier view.
                mViewPager = (ViewPager) myRootView.findViewById(mViewPagerId);

                // create the adapter
                mSlideAdapter = null;
                // Prefer the full article list of the downloaded issue; otherwise wrap the initial
                // URL in a one-element list so the pager still shows that article.
                if (mIssue != null && mIssue.getArticles() != null) {
                    mSlideAdapter = new ArticleViewSlidePagerAdapter(getChildFragmentManager(), mIssue.getArticles());
                } else if (mInitialArticleUrl != null) {
                    Article myArticle = new Article();
                    myArticle.setUrl(mInitialArticleUrl);
                    ArrayList<Article> myArticles = new ArrayList<Article>();
                    myArticles.add(myArticle);
                    mSlideAdapter = new ArticleViewSlidePagerAdapter(getChildFragmentManager(), myArticles);
                }

                if (mSlideAdapter != null && mViewPager != null) {
                    // Keeps up to three pages on each side of the current one alive, so their
                    // webviews and text size survive short swipes.
                    mViewPager.setOffscreenPageLimit(3);
                    mViewPager.setAdapter(mSlideAdapter);
                    // Clearing first stops listeners from piling up when the view is created again
                    // for the same pager.
                    mViewPager.clearOnPageChangeListeners();
                    mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                        @Override
                        public void onPageScrolled(int pPosition, float pPositionOffset, int pPositionOffsetPixels) {
                            // nothing to do
                        }

                        @Override
                        public void onPageSelected(int pPosition) {
                            // Each newly selected page gets the title and current text size, since
                            // zoom changes only touched the page visible at the time.
                            updateTitle();
                            if (mSlideAdapter != null) {
                                ArticleViewSlideFragment mySlideFragment = mSlideAdapter.getSlideFragmentAtPosition(pPosition);
                                if (mySlideFragment != null) {
                                    applyTextSizeOnWebview(mySlideFragment.getWebview());
                                }
                            }
                        }

                        @Override
                        public void onPageScrollStateChanged(int pState) {
                            // nothing to do
                        }
                    });

                    // scroll to correct position and set fontsize
                    if (mInitialArticleId > 0) {
                        // The adapter maps the article id to its page index; with the
                        // single-article adapter there is no id, so this block is skipped.
                        mViewPager.setCurrentItem(mSlideAdapter.getItemPosition(mInitialArticleId));
                        ArticleViewSlideFragment mySlideFragment = mSlideAdapter.getSlideFragmentAtPosition(mViewPager.getCurrentItem());
                        if (mySlideFragment != null) {
                            applyTextSizeOnWebview(mySlideFragment.getWebview());
                        }
                    }

                    // update title
                    updateTitle();
                }
            }
        }
        // Any path that produced no view, including a layout id of 0, marks the fragment as
        // errored.
        if (myRootView == null) {
            Log.e(LOG_TAG, "Error creating view.");
            mHasError = true;
        }
        return myRootView;
    }

    /**
     * Sets the toolbar title to the current page title inserted into the translated
     * "articleview.subtitle" pattern; the fallback pattern "%s" yields just the page title.
     */
    private void updateTitle() {
        if (mToolbar != null && mViewPager != null && mSlideAdapter != null) {
            if (mLocalizationModule != null) {
                mToolbar.setTitle(
                        String.format(
                                mLocalizationModule.translate("articleview.subtitle", "%s"),
                                mSlideAdapter.getPageTitle(mViewPager.getCurrentItem())
                        )
                );
            } else {
                Log.e(LOG_TAG, "Can't set toolbar title: 'localization-module is null.'");
            }
        }
    }

    /**
     * No checks: the article data comes from the setters, not from the fragment arguments.
     */
    @Override
    protected void validateArguments() throws InvalidFragmentArgumentsException {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the current zoom step and the initial article fields, so a recreated fragment
        // reopens the same article at the same size.
        outState.putInt(ARG_ZOOMSTEP,        mCurrentZoomStep);
        outState.putLong(ARG_ARTICLE_ID,     mInitialArticleId);
        outState.putString(ARG_ARTICLE_URL,  mInitialArticleUrl);
        outState.putString(ARG_ARTICLE_SUMMARY, mInitialSummaryUrl);

        super.onSaveInstanceState(outState);
    }

    public String getPageString() {
        // "-1" is returned while no pager or adapter exists, for example before onCreateView or
        // after an error.
        String pageString = "-1";
        if (mSlideAdapter != null && mViewPager != null) {
            pageString = mSlideAdapter.getPageTitle(mViewPager.getCurrentItem()).toString();
        }
        return pageString;
    }

    /**
     * Must be called before onCreate; a null URL makes onCreate flag an error.
     */
    public void setInitialArticleUrl(String initialArticleUrl) {
        this.mInitialArticleUrl = initialArticleUrl;
    }

    public void setInitialArticleId(long initialArticleId) {
        this.mInitialArticleId = initialArticleId;
    }

    public void setInitialSummaryUrl(String initialSummaryUrl) {
        this.mInitialSummaryUrl = initialSummaryUrl;
    }
}
