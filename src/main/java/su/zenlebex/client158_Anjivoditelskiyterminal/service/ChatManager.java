/*
 * Turns chat actions into semicolon-separated command lines sent through the service.
 */
package su.zenlebex.client158_Anjivoditelskiyterminal.service;

import su.zenlebex.client158_Anjivoditelskiyterminal.model.ChatChannel;
import su.zenlebex.client158_Anjivoditelskiyterminal.model.ChatMessage;

/**
 * Sends chat messages to the server and keeps them in the chat store.
 */
class ChatManager {
    private final SkatService service;

    ChatManager(SkatService service) {
        this.service = service;
    }

    void sendMessage(ChatChannel channel, ChatMessage message, boolean isPrivate) {
        // Setting the channel first means the message stored below carries the channel's name.
        message.channel = channel.getName();

        // E.g. channel "global", isPrivate false and text "hi" send "$CHATMSG;global;0;hi".
        service.send(String.format("$CHATMSG;%s;%s;%s", channel.getName(), isPrivate ? "1" : "0", message.text));
        service.dataStore.chatMessages.add(message);
    }

    void leaveChannel(ChatChannel channel) {
        service.send("$CHATLEAVE;" + channel.getName());
    }
}
