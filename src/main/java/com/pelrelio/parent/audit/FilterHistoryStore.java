/*
 * Loads, trims and saves the stored filter history of one phone, kept as a JSON array under a key
 * in SettingsStore. The constructor parses that JSON with Gson and drops entries older than seven
 * days by daysAgoKey. It saves the trimmed list back only if something was removed, and keeps the
 * rest newest first. Any load failure or missing data gives an empty list. Readers get new lists
 * from getEntriesSorted or filterByType, while addEntry and clearEntries change only memory until
 * save is called.
 */
package com.pelrelio.parent.audit;

import android.content.Context;

import com.pelrelio.parent.SettingsStore;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.TimeZone;

public class FilterHistoryStore
{
    private ArrayList<DataFilterHistory> entries = new ArrayList<DataFilterHistory>();

    public FilterHistoryStore(Context context, String key)
    {
        try
        {
            GsonBuilder gson = new GsonBuilder();
            gson.disableHtmlEscaping();
            ArrayList<DataFilterHistory> loaded = gson.create().fromJson(SettingsStore.getInstance(context).getTodoHist(key), new TypeToken<ArrayList<DataFilterHistory>>()
            {
            }.getType());
            // Gson returns null when nothing is stored under the key, which the else branch turns
            // into an empty list.
            this.entries = loaded;
            if (loaded != null)
            {
                // Sort the history tables
                Collections.sort(entries);
                // REMOVE ALL INFO THAT EXCEEDS 7 DAYS AGO
                boolean debeguardar = false;
                String sevenDaysAgo = daysAgoKey(7);
                for (int i = 0; i < entries.size(); )
                {
                    // Compares date strings as text, which matches time order only while
                    // getDateAsString uses the same 14-digit, zero-padded layout as daysAgoKey.
                    // Nothing is skipped after a removal because i is not advanced.
                    if (entries.get(i).getDateAsString().compareTo(sevenDaysAgo) < 0)
                    {
                        entries.remove(i);
                        debeguardar = true;
                    } else
                    {
                        i++;
                    }
                }
                // Writes back only when something was removed, and it writes the list in ascending
                // order, before the reverse below.
                if (debeguardar)
                    save(context, key);
                // Sort the history tables
                Collections.sort(entries);
                Collections.reverse(entries);
            } else
            {
                this.entries = new ArrayList<DataFilterHistory>();
            }
        } catch (Exception ex)
        {
            this.entries = new ArrayList<DataFilterHistory>();
        }
    }

    /**
     * Returns the date a given number of days before now, at midnight UTC, as a four-digit year
     * followed by two-digit month, day, hour, minute and second, 14 digits in all.
     */
    public static String daysAgoKey(int days)
    {
        Calendar cl = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cl.add(Calendar.DAY_OF_MONTH, -days);
        // HOUR_OF_DAY, so the key always ends in "000000" (midnight UTC).
        cl.set(Calendar.HOUR_OF_DAY, 0);
        cl.set(Calendar.MINUTE, 0);
        cl.set(Calendar.SECOND, 0);
        cl.set(Calendar.MILLISECOND, 0);
        int year = cl.get(Calendar.YEAR);
        int month = cl.get(Calendar.MONTH) + 1;
        int day = cl.get(Calendar.DAY_OF_MONTH);
        int hour = cl.get(Calendar.HOUR_OF_DAY);
        int minute = cl.get(Calendar.MINUTE);
        int second = cl.get(Calendar.SECOND);
        return String.format("%02d%02d%02d%02d%02d%02d", year, month, day, hour, minute, second);
    }

    public void addEntry(DataFilterHistory entry)
    {
        try
        {
            entries.add(entry);
        } catch (Exception ex)
        {
        }
    }

    public void clearEntries()
    {
        try
        {
            entries.clear();
        } catch (Exception ex)
        {
            entries = new ArrayList<DataFilterHistory>();
        }
    }

    /**
     * Copies the entry references into a new list and sorts it in descending natural order, so
     * reordering the result does not change the store.
     */
    public ArrayList<DataFilterHistory> getEntriesSorted()
    {
        ArrayList<DataFilterHistory> res = new ArrayList<DataFilterHistory>();
        try
        {
            for (DataFilterHistory e : entries)
            {
                res.add(e);
            }
            Collections.sort(res);
            Collections.reverse(res);
        } catch (Exception ex)
        {
        }
        return res;
    }

    /**
     * Keeps the store's newest-first order. An entry is added once for each matching value, so a
     * value listed twice in filters adds it twice.
     */
    public ArrayList<DataFilterHistory> filterByType(int[] filters)
    {
        ArrayList<DataFilterHistory> res = new ArrayList<DataFilterHistory>();
        try
        {
            for (DataFilterHistory e : entries)
            {
                int tipoFilter = e.getTipoFiltro();
                for (int i : filters)
                {
                    if (tipoFilter == i)
                        res.add(e);
                }
            }
        } catch (Exception ex)
        {
        }
        return res;
    }

    /**
     * Any serialization or storage failure is caught and ignored, and the previous stored value
     * stays as it was.
     */
    public void save(Context context, String key)
    {
        try
        {
            GsonBuilder gson = new GsonBuilder();
            gson.disableHtmlEscaping();
            String json = gson.create().toJson(entries);
            SettingsStore.getInstance(context).setTodoHist(key, json);
        } catch (Exception ex)
        {
        }
    }

}
