/*
 * Holds one article's id, page, url and readorder, defaulting to id 1, page 1, an empty url and
 * readorder 1. Equality and hashing use all four fields, so two articles read from the same xml
 * entry compare equal.
 */
package de.syritia.blaetterkatalog.android.bkapp.articleview.model;

/**
 * Single article value object.
 *
 */
public class Article {

    private long id = 1;
    private int page = 1;
    private String url = "";
    private int readorder = 1;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        // Null becomes the empty string and other values are trimmed, so getUrl never returns null
        // and equals can call url.equals without a null check; " a.html " is stored as "a.html".
        this.url = (url == null) ? "" : url.trim();
    }

    public int getReadorder() {
        return readorder;
    }

    public void setReadorder(int readorder) {
        this.readorder = readorder;
    }

    @Override
    public boolean equals(Object o) {
        boolean myResult = false;

        if (o instanceof Article) {
            boolean sameId = (((Article) o).getId() == this.getId());
            boolean samePage = (((Article) o).getPage() == this.getPage());
            boolean sameReadorder = (((Article) o).getReadorder() == this.getReadorder());
            boolean sameUrl = (((Article) o).getUrl().equals(this.getUrl()));

            // All four fields must match, so articles with the same id but a different page are
            // not equal; this matters wherever a list uses equals to find or remove an article.
            myResult = (sameId && samePage && sameReadorder && sameUrl);
        }

        return myResult;
    }

    @Override
    public int hashCode() {
        int result = (int) (id ^ (id >>> 32));
        result = 31 * result + page;
        result = 31 * result + (url != null ? url.hashCode() : 0);
        result = 31 * result + readorder;
        return result;
    }

    @Override
    public String toString() {
        return "Article{" +
                "id=" + id +
                ", page=" + page +
                ", url='" + url + '\'' +
                ", readorder=" + readorder +
                '}';
    }
}
