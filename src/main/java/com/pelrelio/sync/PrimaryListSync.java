/*
 * Static entry point for the incoming number lists. Every call goes to one NumberListSync that all
 * callers share, so listeners registered from different screens watch the same data. A write made
 * through pushItem or removeItems therefore reaches all of them. The class mirrors
 * SecondaryListSync except for the flag used to build the shared instance.
 */
package com.pelrelio.sync;

import android.content.Context;

import com.pelrelio.parent.calls.NumberList;

import java.util.ArrayList;

/**
 * The child's incoming white and black number lists (NumberList types 0 and 1) under "in".
 */
public class PrimaryListSync {
    /**
     * false is the only thing that sets this hub apart from SecondaryListSync's hub, which passes
     * true.
     */
    private static final NumberListSync sync = new NumberListSync(false);

    public static void register(Context context, String uid, boolean notifyIfReady, SyncListener listener) {
        sync.register(context, uid, notifyIfReady, listener);
    }

    public static void unregister(SyncListener listener) {
        sync.unregister(listener);
    }

    public static void pushItem(String uid, NumberList list, String number) {
        sync.pushItem(uid, list, number);
    }

    public static void removeItems(String uid, NumberList list, ArrayList<String> numbers) {
        sync.removeItems(uid, list, numbers);
    }
}
