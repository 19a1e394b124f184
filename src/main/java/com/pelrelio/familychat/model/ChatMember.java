/*
 * A mutable picker row whose checked flag follows the user's ticks. GroupChatFragment builds every
 * row with type 0 and checked false.
 */
package com.pelrelio.familychat.model;

/**
 * A row of the member pickers.
 */
public class ChatMember {
    public String id;
    public String name;
    public int type;
    public boolean checked;

    public ChatMember(String id, String name, int type, boolean checked) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.checked = checked;
    }
}
