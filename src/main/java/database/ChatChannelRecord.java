/*
 * A chat channel's name and type, the two columns of DataStore's chat_channels table.
 */
package database;

public class ChatChannelRecord {
    public String name;
    public String type;

    public ChatChannelRecord(String name, String type) {
        this.name = name;
        this.type = type;
    }
}
