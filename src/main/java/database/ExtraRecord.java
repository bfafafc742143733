package database;

import org.json.JSONObject;

/** A global extra as the server sends it; the whole object stays in {@link #json}. */
public class ExtraRecord {
    public Integer id;
    public Integer rateId;
    public String json;

    public ExtraRecord(JSONObject o) {
        id = o.isNull("id") ? null : o.optInt("id");
        rateId = o.isNull("rateId") ? null : o.optInt("rateId");
        json = o.toString();
    }
}
