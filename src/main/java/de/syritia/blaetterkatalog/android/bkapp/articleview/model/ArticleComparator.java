package de.syritia.blaetterkatalog.android.bkapp.articleview.model;

import java.util.Comparator;

/**
 * Article comparator.
 * Used for sorting the article list by readorder.
 *
 */
class ArticleComparator implements Comparator<Article> {
    @Override
    public int compare(Article article, Article article2) {
        int readorder = article.getReadorder();
        int readorder2 = article2.getReadorder();

        // Explicit comparisons avoid the overflow that subtracting large or negative readorders
        // could cause. Equal readorders return 0.
        return readorder > readorder2 ? 1 : readorder < readorder2 ? -1 : 0;
    }
}
