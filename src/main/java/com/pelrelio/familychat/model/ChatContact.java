/*
 * A plain record of one chat entry, stored as JSON by ChatDatabase.setContacts. Kind 0 entries
 * become the member candidates in GroupChatFragment.
 */
package com.pelrelio.familychat.model;

/**
 * A chat of the user: a contact (kind 0) or a group (kind 1). admin is true when the user's node
 * holds 1 for it.
 */
public class ChatContact {
    public String id;
    public boolean admin;
    public int kind;

    public ChatContact(String id, boolean admin, int kind) {
        this.id = id;
        this.admin = admin;
        this.kind = kind;
    }
}
