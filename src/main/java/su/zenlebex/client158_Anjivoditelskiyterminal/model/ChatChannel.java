/*
 * Copies a stored chat channel record's name and type into an immutable object; neither can change
 * after construction.
 */
package su.zenlebex.client158_Anjivoditelskiyterminal.model;

import database.ChatChannelRecord;

public class ChatChannel {
    private final String name;
    private final String type;

    public ChatChannel(ChatChannelRecord r) {
        name = r.name;
        type = r.type;
    }

    public String getName() {
        return name;
    }

    /** "global" or "private". */
    public String getType() {
        return type;
    }
}
