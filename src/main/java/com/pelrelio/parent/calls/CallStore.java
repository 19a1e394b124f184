/*
 * Keeps the call history for one settings key as a Gson-encoded DataCall list held in
 * SettingsStore. The constructor loads and parses the list, drops entries older than midnight UTC
 * seven days ago, saves if anything was dropped, and leaves the list in reverse DataCall natural
 * order. Callers then read new, freshly sorted lists filtered by call type, or append with
 * addCall, which resolves a contact name and saves at once. lookupContactName is static and is
 * also called by NumberList and CallsFragment2.
 */
package com.pelrelio.parent.calls;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.pelrelio.parent.SettingsStore;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.TimeZone;

public class CallStore
{


    private ArrayList<DataCall> calls = new ArrayList<DataCall>();


    private Context context;


    private String key; // The list key.


    /**
     * Any failure while reading or parsing, such as malformed JSON, leaves an empty list instead
     * of throwing, so the list is never null once construction ends.
     */
    public CallStore(Context context, String key)
    {
        this.context = context;
        this.key = key;

        try
        {
            GsonBuilder builder = new GsonBuilder();
            builder.disableHtmlEscaping();
            Gson gson = builder.create();
            String json = SettingsStore.getInstance(context).getCallsArray(key);

            Type type = new TypeToken<ArrayList<DataCall>>(){}.getType();
            // Gson yields null for a null or empty string, which the else branch below turns into
            // an empty list.
            calls = gson.fromJson(json, type);

            if (calls != null)
            {
                Collections.sort(calls);

                // Drop calls older than seven days
                boolean changed = false;
                // The limit is a 14-digit yyyyMMddHHmmss string and the test is a plain string
                // comparison, so it orders correctly only when getDateAsString uses the same
                // fixed-width digit layout.
                String timeLimit = formatDaysAgo(7);
                for(int i = 0; i < calls.size(); i++)
                {
                    String dateTime = calls.get(i).getDateAsString();
                    if (dateTime.compareTo(timeLimit) < 0)
                    {
                        calls.remove(i);
                        // Stepping back one index re-examines the element that shifted into slot i
                        // after the removal; without it, the entry right after each removed one
                        // would be skipped.
                        i--;
                        changed = true;
                    }
                }

                if (changed)
                {
                    // Persists the pruned list under the same key so expired calls are not loaded
                    // again next time.
                    saveCalls(context, key);
                }

                // The list keeps this reverse natural order until addCall appends to its end.
                Collections.sort(calls);
                Collections.reverse(calls);
            }
            else
            {
                calls = new ArrayList<DataCall>();
            }


        }
        catch (Exception ex)
        {
            calls = new ArrayList<DataCall>();
        }
    }


    /**
     * Returns midnight UTC of the day that many days back as year, month, day, hour, minute and
     * second digits; the time part is always 000000, and a four-digit year makes the result 14
     * characters. Calendar months count from 0, hence the +1, so January prints as 01. A negative
     * days value moves the day forward instead.
     */
    public static String formatDaysAgo(int days)
    {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.add(Calendar.DATE, -days);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH) + 1;
        int day = c.get(Calendar.DAY_OF_MONTH);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);
        int second = c.get(Calendar.SECOND);
        return String.format("%02d%02d%02d%02d%02d%02d", year, month, day, hour, minute, second);
    }


    /**
     * Returns the first display name from the contacts provider, or contactNameIn when the lookup
     * finds no row, there is no cursor or the query throws, for example without contacts
     * permission.
     */
    public static String lookupContactName(Context context, String number, String contactNameIn)
    {
        try
        {
            // The number is URI-encoded because it becomes a path segment; characters such as '+',
            // '#' or spaces would otherwise change the URI.
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));

            Cursor contactLookup = context.getContentResolver().query(uri, new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
            if (contactLookup != null)
            {
                String s = contactNameIn;
                if (contactLookup.moveToFirst())
                {
                    s = contactLookup.getString(contactLookup.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                }

                if (contactLookup != null && !contactLookup.isClosed())
                {
                    contactLookup.close();
                }

                return s;
            }
        }
        catch (Exception ex)
        {

        }

        return contactNameIn;
    }


    /**
     * Stores the looked-up contact name when one exists, else nameIn, appends the call to the end
     * without re-sorting, and saves the whole list at once. Any exception is swallowed, so the
     * caller gets no sign of failure. The last two DataCall arguments are the same for every call
     * added here.
     */
    public void addCall(String nameIn, String number, String date, String time, int type, String callDesc)
    {
        try
        {
            String contactName = lookupContactName(context, number, nameIn);
            DataCall c = new DataCall(contactName, number, date, time, type, callDesc, 0, 2);
            calls.add(c);
            saveCalls(context, key);
        }
        catch (Exception ex)
        {

        }
    }


    /**
     * Empties only the in-memory list; storage keeps the old calls until saveCalls runs.
     */
    public void clearCalls()
    {
        try
        {
            calls.clear();

        }
        catch (Exception ex)
        {
            calls = new ArrayList<DataCall>();
        }
    }


    /**
     * Returns a new list holding the same DataCall objects, only those with types 1 to 6, in
     * reverse natural order; any other type value, for example 0, is left out.
     */
    public ArrayList<DataCall> getAllCalls()
    {
        ArrayList<DataCall> allCalls = new ArrayList<DataCall>();

        try
        {
            for (DataCall c : calls)
            {
                switch(c.getTipoLlam())
                {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    {
                        allCalls.add(c);
                        break;
                    }
                }
            }

            Collections.sort(allCalls);
            Collections.reverse(allCalls);
        }
        catch (Exception ex)
        {

        }

        return allCalls;
    }


    /**
     * Like getAllCalls but without type 2, so together with getOutgoingCalls it covers exactly
     * what getAllCalls returns.
     */
    public ArrayList<DataCall> getNonOutgoingCalls()
    {
        ArrayList<DataCall> tipoLlamadas = new ArrayList<DataCall>();

        try
        {
            for (DataCall c : calls)
            {
                switch(c.getTipoLlam())
                {
                    case 1:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    {
                        tipoLlamadas.add(c);
                        break;
                    }
                }
            }

            Collections.sort(tipoLlamadas);
            Collections.reverse(tipoLlamadas);
        }
        catch (Exception ex)
        {

        }

        return tipoLlamadas;
    }


    /**
     * Keeps only type 2, in reverse natural order.
     */
    public ArrayList<DataCall> getOutgoingCalls()
    {
        ArrayList<DataCall> tipoLlamadas = new ArrayList<DataCall>();

        try
        {
            for (DataCall c : calls)
            {
                switch(c.getTipoLlam())
                {

                    case 2:
                    {
                        tipoLlamadas.add(c);
                        break;
                    }
                }
            }

            Collections.sort(tipoLlamadas);
            Collections.reverse(tipoLlamadas);
        }
        catch (Exception ex)
        {

        }

        return tipoLlamadas;
    }


    /**
     * Serializes the whole in-memory list under the given key, which need not be this store's own
     * key. HTML escaping is off, matching the reader, so characters like '<' or '&' in names are
     * written as-is. Failures are swallowed.
     */
    public void saveCalls(Context context, String key)
    {
        try
        {
            GsonBuilder builder = new GsonBuilder();
            builder.disableHtmlEscaping();
            Gson gson = builder.create();
            String json = gson.toJson(calls);

            SettingsStore.getInstance(context).setCallsArray(key, json);
        }
        catch (Exception ex)
        {

        }
    }
}
