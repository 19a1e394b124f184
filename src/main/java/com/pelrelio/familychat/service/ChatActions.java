package com.pelrelio.familychat.service;

import com.pelrelio.familychat.model.ChatMessage;

public interface ChatActions {
    void onReset();

    void onError();

    void onOnline();

    /**
     * The chat callbacks share one argument order: chat id, user id, content, info.
     */
    void onChatAdded(String chatId, String userId, String content, String info);

    void onChatChanged(String chatId, String userId, String content, String info);

    void onChatMoved(String chatId, String userId, String content, String info);

    void onChatRemoved(String chatId);

    void onMessage(String chatId, boolean state, ChatMessage chatMessage);
}
