/*
 * Holds an issue's id, name, evt date and ordered article list, defaulting to id 1, an empty name,
 * no date and an empty list. The setters keep name and articles non-null. getArticles returns the
 * stored list, so changes made through it, addArticle or removeArticle affect the issue directly.
 */
package de.syritia.blaetterkatalog.android.bkapp.articleview.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Parent for Article class instances.
 *
 */
public class Issue {

    private long id = 1;
    private String name = "";
    private Date evt = null;
    private List<Article> articles = new ArrayList<Article>();

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = (name == null) ? "" : name.trim();
    }

    public Date getEvt() {
        return evt;
    }

    public void setEvt(Date evt) {
        this.evt = evt;
    }

    public List<Article> getArticles() {
        return articles;
    }

    public void setArticles(List<Article> list) {
        // The given list is stored as is, not copied; null becomes a new empty list.
        this.articles = (list == null) ? new ArrayList<Article>() : list;
    }

    public Article getArticleByIndex(int index) {
        return (this.articles != null && index >= 0 && this.articles.size() > index) ? this.articles.get(index) : null;
    }

    public int getIndexByArticleId(long articleId) {
        if (articles != null) {
            for (int i = 0; i < articles.size(); i++) {
                // Returns the index of the first article with that id; later articles with the
                // same id are never found.
                if (articles.get(i).getId() == articleId) {
                    return i;
                }
            }
            return -1;
        } else {
            return -1;
        }
    }

    public void addArticle(Article article) {
        if (article != null) {
            articles.add(article);
        }
    }

    public void removeArticle(Article article) {
        if (article != null) {
            // List.remove uses Article.equals, so only the first article that matches in id, page,
            // url and readorder is removed.
            articles.remove(article);
        }
    }

    @Override
    public String toString() {
        return "Issue{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", evt=" + evt +
                ", articles=" + articles +
                '}';
    }
}
