/*
 * Carries one chat message between JSON and code: the constructor reads channel, from, text and
 * time, and toJson writes the same keys back.
 */
package su.zenlebex.client158_Anjivoditelskiyterminal.model;

import org.json.JSONObject;

public class ChatMessage {
    public String channel;
    public String from;
    public String text;
    public long time;

    public ChatMessage(JSONObject o) {
        channel = Json.str(o, "channel");
        from = Json.str(o, "from");
        text = Json.str(o, "text");
        // A missing time reads as 0.
        time = o.optLong("time");
    }

    public JSONObject toJson() {
        return Json.obj("channel", channel, "from", from, "text", text, "time", time);
    }
}
