/*
 * Supplies the view pager with one ArticleViewSlideFragment per Article and passes each fragment
 * its article's url and id as arguments. Each page is labelled with its article's page number.
 * Created fragments are recorded by position in mReferenceMap and removed again when the pager
 * destroys them, so getSlideFragmentAtPosition can return a live fragment or null. The article
 * list is held by reference and must be non-null for getItem and getCount.
 */
package de.syritia.blaetterkatalog.android.bkapp.articleview.model;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import de.syritia.blaetterkatalog.android.bkapp.articleview.view.ArticleViewSlideFragment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Adapter for the view pager.
 *
 */
public class ArticleViewSlidePagerAdapter extends FragmentStatePagerAdapter {

    private static final String LOG_TAG = ArticleViewSlidePagerAdapter.class.getSimpleName();
    private List<Article> mArticleList = null;
    /**
     * Maps pager positions to the fragments that getItem made for them; an entry lasts from
     * getItem until destroyItem for that position.
     */
    private final Map<Integer, ArticleViewSlideFragment> mReferenceMap = new HashMap<Integer, ArticleViewSlideFragment>();

    public ArticleViewSlidePagerAdapter(FragmentManager fm, List<Article> pArticleList) {
        super(fm);
        mArticleList = pArticleList;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // A null list or a position past the end of the list gives an empty title.
        return (mArticleList != null && mArticleList.size() > position) ? String.valueOf(mArticleList.get(position).getPage()) : "";
    }

    @Override
    public Fragment getItem(int position) {
        String myUrl = mArticleList.get(position).getUrl();
        long myId = mArticleList.get(position).getId();

        Bundle myFragmentSettings = new Bundle();
        myFragmentSettings.putString("arg_slidefragment_url", myUrl);
        myFragmentSettings.putLong("arg_slidefragment_articleid", myId);

        ArticleViewSlideFragment myNewFragment = new ArticleViewSlideFragment();
        myNewFragment.setArguments(myFragmentSettings);

        // If a fragment is already recorded for this position, the earlier one stays in the map
        // and the new one is only returned.
        if (!mReferenceMap.containsKey(position)) {
            mReferenceMap.put(position, myNewFragment);
        }

        return myNewFragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);

        if (mReferenceMap.containsKey(position)) {
            mReferenceMap.remove(position);
        }
    }

    @Override
    public int getItemPosition(Object object) {
        // Returns the index of the given Article or article id (Long) in the list, or -1 if it isn't found.
        int myPosition = -1;

        if (mArticleList != null && mArticleList.size() > 0) {
            // An Article matches by equals, so all four of its fields must agree; a Long matches
            // by article id alone.
            if (object instanceof Article) {
                for (int i = 0; i < mArticleList.size(); i++) {
                    if (mArticleList.get(i).equals(object)) {
                        myPosition = i;
                        break;
                    }
                }
            } else if (object instanceof Long) {
                for (int i = 0; i < mArticleList.size(); i++) {
                    if (Long.valueOf(mArticleList.get(i).getId()).equals(object)) {
                        myPosition = i;
                        break;
                    }
                }
            }
        }

        return myPosition;
    }

    @Override
    public int getCount() {
        return mArticleList.size();
    }

    public ArticleViewSlideFragment getSlideFragmentAtPosition(int position) {
        ArticleViewSlideFragment myResult = null;

        if (mReferenceMap.containsKey(position)) {
            myResult = mReferenceMap.get(position);
        }

        return myResult;
    }
}
