/*
 * Copies one stored article record's id, key, title, text and read flag into a plain object with
 * public fields.
 */
package su.zenlebex.client158_Anjivoditelskiyterminal.model;

import database.ArticleRecord;

public class Article {
    public int id;
    public String key;
    public String title;
    public String text;
    public boolean read;

    public Article(ArticleRecord r) {
        id = r.id;
        key = r.key;
        title = r.title;
        text = r.text;
        read = r.read;
    }
}
