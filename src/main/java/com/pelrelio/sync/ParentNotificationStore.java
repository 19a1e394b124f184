/*
 * Reads a child's stored notices once, at construction, and shows them one at a time in a
 * MessageDialog. The oldest unseen notice comes first, and each shown timestamp is recorded.
 */
package com.pelrelio.sync;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import com.pelrelio.parent.SettingsStore;
import com.pelrelio.parent.dialogs.MessageDialog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * Notices about one child, kept as a JSON list in SettingsStore ("hijonotif"), with the time of
 * the last one shown ("hijonotifultima").
 */
public class ParentNotificationStore {
    private static class Notice {
        String text;
        long ts;
    }

    private final SettingsStore settings;
    private final String serial;
    private ArrayList<Notice> notices;

    public ParentNotificationStore(Context context, String serial) {
        this.settings = SettingsStore.getInstance(context);
        this.serial = serial;
        // Unreadable or missing JSON ends as an empty list, so showNext then shows nothing.
        try {
            notices = new Gson().fromJson(settings.getChildNotif(serial), new TypeToken<ArrayList<Notice>>() {}.getType());
        } catch (Exception e) {
            notices = null;
        }
        if (notices == null) {
            notices = new ArrayList<Notice>();
        }
    }

    /**
     * Shows the oldest notice newer than the last one shown, and marks it shown.
     */
    public void showNext(AppCompatActivity activity) {
        long last = settings.getChildNotifLast(serial);
        Notice next = null;
        for (Notice notice : notices) {
            // The smallest ts strictly newer than last wins. Example: last 100 and notices at 90,
            // 150 and 120 shows 120 and stores it; the next call shows 150. A second notice with
            // the same ts as a shown one is never shown.
            if (notice.ts > last && (next == null || notice.ts < next.ts)) {
                next = notice;
            }
        }
        if (next != null) {
            settings.setNotifLast(serial, next.ts);
            new MessageDialog(activity).show(next.text);
        }
    }
}
