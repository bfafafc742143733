/*
 * Carries one article between its JSON form and DataStore, which keeps the id and key in their own
 * columns beside the JSON that toJson writes.
 */
package database;

import org.json.JSONException;
import org.json.JSONObject;

public class ArticleRecord {
    public int id;
    public String key;
    public String title;
    public String text;
    public boolean read;

    public ArticleRecord(JSONObject o) {
        id = o.optInt("id");
        // A JSON null key stays Java null instead of being read as text.
        key = o.isNull("key") ? null : o.optString("key");
        title = o.optString("title");
        text = o.optString("text");
        read = o.optBoolean("read");
    }

    public JSONObject toJson() {
        try {
            return new JSONObject().put("id", id).put("key", key).put("title", title).put("text", text).put("read", read);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
