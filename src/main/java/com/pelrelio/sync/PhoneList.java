/*
 * Holds the device serial numbers known locally, cached as JSON in SettingsStore, and keeps one of
 * them selected. The selection is stored both as the saved child number and in the static
 * SELECTED. The constructor loads the cache, drops null and duplicate serials, and then reconciles
 * the selection. addDevice and setDevices rewrite the cache and reconcile again. selectDevice
 * switches the choice and has ChatSyncManager refresh when the choice actually changes.
 */
package com.pelrelio.sync;

import android.content.Context;

import com.pelrelio.parent.SettingsStore;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public class PhoneList
{
	private Context context;
	private ArrayList<PhoneData> phones;
	private SettingsStore prefs = null;
	/**
	 * Static, so every instance shares it; it mirrors the stored child number after each reconcile
	 * or selection.
	 */
	public static String SELECTED="";

	public PhoneList(Context context)
	{
		this.context = context;
		prefs = SettingsStore.getInstance(context);
		phones = new ArrayList<PhoneData>();
		try
		{
			GsonBuilder builder = new GsonBuilder();
			builder.disableHtmlEscaping();
			Gson gson = builder.create();
			String list=prefs.getDeviceArray();
			phones = gson.fromJson(list, new TypeToken<ArrayList<PhoneData>>()
			{
			}.getType());
			if (phones == null)
			{
				phones = new ArrayList<PhoneData>();
			} else
			{
				removeDuplicates();
			}
		} catch (Exception ex)
		{
			phones = new ArrayList<PhoneData>();
		}
		syncSelection();
	}

	private void syncSelection()
	{
		String selected=prefs.getChildNumber();
		if (phones.size()>0)
		{
			boolean existsSelected=false;
			for (PhoneData pd : phones)
			{
				if (pd.getSnumber().equals(selected))
				{
					SELECTED = selected;
					existsSelected=true;
					break;
				}
			}
			// A stored number that is no longer listed is replaced by the first device, and that
			// choice is persisted; an empty list clears both values.
			if (!existsSelected)
			{
				selected = phones.get(0).getSnumber();
				prefs.setChildNumber(selected);
				SELECTED = selected;
			}
		}
		else
		{
			prefs.setChildNumber("");
			SELECTED = "";
		}
	}

	private boolean removeDuplicates()
	{
		boolean any=false;
		try
		{
			// Keeps the first occurrence of each serial and removes later copies and null serials,
			// stepping the index back after each removal so no element is skipped. The result
			// reports only removals made in the inner loop.
			for (int i=0;i<phones.size();i++)
			{
				String sn=phones.get(i).getSnumber();
				if (sn==null)
				{
					phones.remove(i);
					i--;
					continue;
				}
				for (int x=i+1;x<phones.size();x++)
				{
					String sn2=phones.get(x).getSnumber();
					if (sn2==null)
					{
						phones.remove(x);
						x--;
						any=true;
						continue;
					}
					if (sn2.equals(sn))
					{
						phones.remove(x);
						x--;
						any=true;
					}
				}
			}
		} catch (Exception ex)
		{
		}
		return any;
	}

	public void addDevice(String snumber, String opaque)
	{
		try
		{
			PhoneData dp = null;
			for (PhoneData pd : phones)
			{
				if (pd.getSnumber().equals(snumber))
				{
					dp = pd;
					break;
				}
			}
			// A serial that is already known is left unchanged, so a different opaque value for it
			// is not stored.
			if (dp == null)
			{
				dp = new PhoneData(snumber, opaque,
						0, 2);
				phones.add(dp);
			}
			removeDuplicates();
			GsonBuilder builder = new GsonBuilder();
			builder.disableHtmlEscaping();
			Gson gson = builder.create();
			String json = gson.toJson(phones);
			prefs.setDeviceArray(json);
			syncSelection();
		} catch (Exception ex)
		{
		}
	}

	public PhoneData getDevice(String id)
	{
		for (PhoneData dp : phones)
		{
			if (dp.getSnumber().equals(id))
			{
				return dp;
			}
		}
		return null;
	}

	public void setDevices(ArrayList<String> serials)
	{
		removeDuplicates();
		// Serials no longer reported are removed first. Each listed serial then goes through
		// addDevice, which saves and reconciles on every call, so new serials are appended after
		// the kept ones.
		for (int i=0;i<phones.size();i++)
		{
			String sn=phones.get(i).getSnumber();
			if (serials.indexOf(sn)<0)
			{
				phones.remove(i);
				i--;
			}
		}
		for (String s : serials)
		{
			addDevice(s, "");
		}
		// This final save matters when serials is empty: no addDevice call runs, yet the trimmed
		// list must still be written and the selection cleared.
		GsonBuilder builder = new GsonBuilder();
		builder.disableHtmlEscaping();
		Gson gson = builder.create();
		String json = gson.toJson(phones);
		prefs.setDeviceArray(json);
		syncSelection();
	}

	public ArrayList<String> getDevices()
	{
		ArrayList<String> serials = new ArrayList<>();
		for (PhoneData dp : phones)
		{
			serials.add(dp.getSnumber());
		}
		return serials;
	}

	public boolean selectDevice(String serial)
	{
		try
		{
			ChatSyncManager csm = ChatSyncManager.getInstance(context);
			for (PhoneData dp : phones)
			{
				if (dp.getSnumber().equals(serial))
				{
					// changed is computed before SELECTED is overwritten, so the chat refresh runs
					// only when the choice moves to another device.
					boolean changed = !SELECTED.equals(serial);
					prefs.setChildNumber(serial);
					SELECTED=serial;
					if (csm!=null && changed)
					{
						csm.refreshState();
					}
					return true;
				}
			}
			// An unknown serial leaves the choice to syncSelection and makes the method return
			// false.
			syncSelection();
		} catch (Exception ex)
		{
		}
		return false;
	}

	public boolean isEmpty()
	{
		return phones.size() == 0;
	}


	public ArrayList<PhoneData> getList()
	{
		return this.phones;
	}

	public boolean moreThanOne()
	{
		return phones.size() > 1;
	}

	public boolean onlyOne()
	{
		return phones.size() == 1;
	}

	public String findUnnamedDevice(Context context)
	{
		SettingsStore ss = SettingsStore.getInstance(context);
		// Returns the first device whose stored name is empty, or "" when every device is named or
		// the list is empty.
		for (PhoneData ui : phones)
		{
			String phname = ss.getChildName(ui.getSnumber());
			//Si no tiene el nombre inicializado...
			if (phname.equals(""))
			{
				return ui.getSnumber();
			}
		}
		return "";
	}

	public boolean exists(String snumber)
	{
		for (PhoneData ui : phones)
		{
			if (ui.getSnumber().equals(snumber))
			{
				return true;
			}
		}
		return false;
	}

}
