/*
 * Holds one stored phone-number list for a settings key, where listType picks one of four
 * SettingsStore entries, each a Gson-encoded string list. The constructor loads and sorts the
 * numbers and resolves a contact display name for each. addNumber, removeNumber and clear change
 * only memory until save writes the list back to the entry for its type. containsDisplayName lets
 * CallsFragment2 match by contact name, and toDataCalls turns the numbers into DataCall rows.
 */
package com.pelrelio.parent.calls;

import android.content.Context;

import com.pelrelio.parent.SettingsStore;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NumberList
{


    private Context context;


    private String listKey;


    // 0: incoming white list, 1: incoming black list, 2: outgoing white list, 3: outgoing black list
    private int listType;


    /**
     * Never null once the constructor ends; getNumbers hands out this same list.
     */
    private ArrayList<String> numbers;


    /**
     * Filled only in the constructor, one entry per number in sorted order and empty when no
     * contact matches; later addNumber or removeNumber calls do not update it.
     */
    private ArrayList<String> displayNames = new ArrayList<String>();


    /**
     * An unknown listType leaves json empty, which Gson parses to null, so the list starts empty.
     * Any exception, for example malformed JSON, leaves both lists empty.
     */
    public NumberList(Context context, String listKey, int listType)
    {
        this.context = context;
        this.listKey = listKey;
        this.listType = listType;

        try
        {
            SettingsStore settings = SettingsStore.getInstance(context);
            GsonBuilder builder = new GsonBuilder();
            builder.disableHtmlEscaping();
            Gson gson = builder.create();
            String json = "";
            switch (listType)
            {
                case 1:
                {
                    json = settings.getNegativeCallsEnt(this.listKey);
                    break;
                }
                case 3:
                {
                    json = settings.getNegativeCallsSal(this.listKey);
                    break;
                }
                case 2:
                {
                    json = settings.getWhiteCallsSalArray(this.listKey);
                    break;
                }
                case 0:
                {
                    json = settings.getWhiteCallsEntArray(this.listKey);
                    break;
                }
                default:
                {
                    break;
                }
            }

            Type type = new TypeToken<ArrayList<String>>(){}.getType();
            numbers = gson.fromJson(json, type);

            if (numbers != null)
            {
                // Sorted as strings, so order follows characters, not numeric value.
                Collections.sort(numbers);
            }
            else
            {
                numbers = new ArrayList<String>();
            }

            displayNames.clear();
            for (String n : numbers)
            {
                String s = CallStore.lookupContactName(context, n, "");
                displayNames.add(s);
            }
        }
        catch (Exception ex)
        {
            displayNames.clear();
            numbers = new ArrayList<String>();
        }
    }


    /**
     * Exact string match, so the same number written with different formatting is a separate
     * entry. Appends without re-sorting and returns false for a duplicate; nothing is stored until
     * save.
     */
    public boolean addNumber(String number)
    {
        try
        {
            int i = numbers.indexOf(number);
            if (i < 0)
            {
                numbers.add(number);
                return true;
            }
        }
        catch (Exception ex)
        {

        }

        return false;
    }


    public void clear()
    {
        try
        {
            numbers.clear();
        }
        catch (Exception ex)
        {
            numbers = new ArrayList<String>();
        }
    }


    public boolean containsNumber(String number)
    {
        try
        {
            int i = numbers.indexOf(number);
            if (i >= 0)
            {
                return true;
            }
        }
        catch (Exception ex)
        {

        }

        return false;
    }


    /**
     * Unresolved numbers put "" in displayNames, so an empty name matches whenever any number has
     * no contact; CallsFragment2 passes only non-empty names.
     */
    public boolean containsDisplayName(String displayName)
    {
        try
        {
            int i = displayNames.indexOf(displayName);
            if (i >= 0)
            {
                return true;
            }
        }
        catch (Exception ex)
        {

        }

        return false;
    }


    /**
     * Builds one display entry per number, using listType as the call type. The name is empty when
     * the contacts lookup finds no row.
     */
    public ArrayList<DataCall> toDataCalls()
    {
        ArrayList<DataCall> calls = new ArrayList<DataCall>();

        try
        {
            for (String number : numbers)
            {
                String name = CallStore.lookupContactName(context, number, "");
                calls.add(new DataCall(name, number, "", "", listType, "", 0, 6));
            }
        }
        catch (Exception ex)
        {

        }

        return calls;
    }


    /**
     * Types 0 and 2 give "sh"; 1, 3 and any other value give "lo".
     */
    public String getTypeSuffix()
    {
        switch (listType)
        {
            case 0:
            case 2:
            {
                return "sh";
            }
            default:
            {
                return "lo";
            }
        }
    }


    /**
     * Returns the live list, so changes made through it are written by the next save.
     */
    public List getNumbers()
    {
        return numbers;
    }


    /**
     * Size as a decimal string, for example three numbers give "3".
     */
    public String getCount()
    {
        try
        {
            return numbers.size() + "";
        }
        catch (Exception ex)
        {

        }

        return "0";
    }


    /**
     * Removes the first matching entry only and returns false when absent; nothing is stored until
     * save.
     */
    public boolean removeNumber(String number)
    {
        try
        {
            int i = numbers.indexOf(number);
            if (i >= 0)
            {
                numbers.remove(i);
                return true;
            }
        }
        catch (Exception ex)
        {

        }

        return false;
    }


    /**
     * Writes the current numbers to the entry chosen by listType; an unknown type serializes but
     * writes nothing, and failures are swallowed.
     */
    public void save()
    {
        try
        {
            SettingsStore settings = SettingsStore.getInstance(context);

            GsonBuilder builder = new GsonBuilder();
            builder.disableHtmlEscaping();

            Gson gson = builder.create();
            String json = gson.toJson(numbers);
            switch (listType)
            {
                case 1:
                {
                    settings.setNegativeCallsEnt(listKey, json);
                    break;
                }
                case 3:
                {
                    settings.setNegativeCallsSalArray(listKey, json);
                    break;
                }
                case 2:
                {
                    settings.setWhiteCallsSalArray(listKey, json);
                    break;
                }
                case 0:
                {
                    settings.setWhiteCallsEntArray(listKey, json);
                    break;
                }
                default:
                {
                    break;
                }
            }
        }
        catch (Exception ex)
        {

        }
    }
}
