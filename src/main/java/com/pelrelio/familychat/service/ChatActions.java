/*
 * Declares callbacks for chat events: reset, error, coming online, invitations, parent link
 * requests and removals, room updates and incoming messages.
 */
package com.pelrelio.familychat.service;

import com.pelrelio.familychat.model.ChatMessage;

public interface ChatActions {
    void onReset();

    void onError();

    void onOnline();

    void onInvitation(String chatId, String userId, String content, String info);

    void onParentLinkRequest(String chatId, String userId, String content, String info);

    void onParentRemoval(String chatId, String userId, String content, String info);

    void onRoomUpdated(String chatId);

    void onMessage(String chatId, boolean state, ChatMessage chatMessage);
}
