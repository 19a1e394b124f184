package com.pelrelio.parent.navigator;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.pelrelio.blabloo.R;
import com.pelrelio.sync.SyncItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialogs of the filter lists: an entry is typed (or a category picked) and handed to the
 * activity through FilterCallback.onFilterDialog; deletions are confirmed and handed over through
 * onFilterSelected.
 */
public class FilterActions {

    public static void addWord(Activity activity, String device, FilterStore list, FilterCallback cb) {
        askEntry(activity, device, 2, R.string.weblist, list, null, cb);
    }

    public static void addUrl(Activity activity, String device, FilterStore list, FilterCallback cb) {
        askEntry(activity, device, 3, R.string.urllist, list, null, cb);
    }

    public static void addWhitelist(Activity activity, String device, FilterStore list, FilterCallback cb) {
        askEntry(activity, device, 0, R.string.whitelist, list, null, cb);
    }

    public static void addBlacklist(Activity activity, String device, FilterStore primary, FilterStore secondary, FilterCallback cb) {
        askEntry(activity, device, 1, R.string.webpage, primary, secondary, cb);
    }

    /**
     * Offers the categories in neither list; the chosen one is stored as "#" + name.
     */
    public static void addCategory(final Activity activity, final String device, final FilterStore primary, final FilterStore secondary, final FilterCallback cb) {
        final List<String> names = getAvailableCategories(
                com.pelrelio.parent.SettingsStore.getInstance(activity).getSettingsCategories(), primary, secondary);
        if (names.size() == 0) {
            return;
        }
        final AlertDialog[] dialog = new AlertDialog[1];
        dialog[0] = new AlertDialog.Builder(activity)
                .setTitle(R.string.blackcategories)
                .setItems(names.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        ArrayList<String> items = new ArrayList<String>();
                        items.add("#" + names.get(which));
                        cb.onFilterDialog(dialog[0], device, 4, primary, secondary, items);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        dialog[0].show();
    }

    private static void askEntry(Activity activity, final String device, final int type, int title,
                                 final FilterStore primary, final FilterStore secondary, final FilterCallback cb) {
        final EditText input = new EditText(activity);
        input.setSingleLine(true);
        final AlertDialog[] dialog = new AlertDialog[1];
        dialog[0] = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(input)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        String text = input.getText().toString().trim();
                        if (!text.equals("")) {
                            ArrayList<String> items = new ArrayList<String>();
                            items.add(text);
                            cb.onFilterDialog(dialog[0], device, type, primary, secondary, items);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        dialog[0].show();
    }

    public static void deleteItems(Activity activity, final String device, final int filterType, final FilterStore primary,
                                   final ArrayList<String> selected, final FilterStore secondary, final FilterCallback cb) {
        new AlertDialog.Builder(activity)
                .setMessage(R.string.confirm)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        cb.onFilterSelected(device, filterType, primary, secondary, selected);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create()
                .show();
    }

    /**
     * Names of the categories found in neither store (stored there as "#" + name, marked or not).
     */
    public static List getAvailableCategories(ArrayList<SyncItem> all, FilterStore primary, FilterStore secondary) {
        List<String> names = new ArrayList<String>();
        for (SyncItem item : all) {
            String entry = "#" + item.name;
            if (primary.contains(entry) || primary.contains("|" + entry)) {
                continue;
            }
            if (secondary != null && (secondary.contains(entry) || secondary.contains("|" + entry))) {
                continue;
            }
            names.add(item.name);
        }
        return names;
    }

    /**
     * Display text of an entry holding a "|" inside: its parts, spaced.
     */
    public static String formatCombined(String text) {
        return text.replace("|", " | ");
    }
}
