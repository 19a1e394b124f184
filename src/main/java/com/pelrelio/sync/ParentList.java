/*
 * Keeps the list of parent accounts for one user key, cached as JSON in SettingsStore under that
 * key. The constructor loads the cache and falls back to an empty list on missing or unreadable
 * data. Each setter replaces the whole list and rewrites the cache. Lookups by uid ask the server
 * for a fresh list through CloudCalls when they miss. The ROL_ constants are bit flags packed into
 * each parent's admin int, which the static helpers set, clear and test.
 */
package com.pelrelio.sync;

import android.content.Context;

import com.pelrelio.parent.SettingsStore;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;

public class ParentList
{
	private Context context;
	private String userKey;
	private ArrayList<ParentData> parents;
	private SettingsStore prefs=null;

	/**
	 * ROL_NORMAL is the empty flag set; each flag below occupies one bit.
	 */
	public static final int ROL_NORMAL = 0;
	public static final int ROL_ADMIN = 1;
	public static final int ROL_CHANGE_LISTENTOME = 2;
	public static final int ROL_PAUSE_PLANNER = 4;
	public static final int ROL_CHANGE_MODEOFUSE = 8;
	public static final int ROL_CHANGE_APP = 16;
	public static final int ROL_CHANGE_PLANNER = 32;
	public static final int ROL_CHANGE_PERMISSIONS = 64;
	public static final int ROL_CHANGE_GEO = 128;
	public static final int ROL_CHANGE_CALL = 256;
	public static final int ROL_CHANGE_INTERNET = 512;
	public static final int ROL_CHANGE_ADVANCED = 0x8000;
	/**
	 * ROL_OTHER is the OR of every change flag from 2 to 512 plus ROL_CHANGE_ADVANCED (0x3FE |
	 * 0x8000), meaning all rights except ROL_ADMIN.
	 */
	public static final int ROL_OTHER = 0x83FE;

	public static final int ROL_MASK = 0xFFFF;

	public ParentList(Context context, String userKey)
	{
		this.context=context;
		this.userKey=userKey;
		prefs = SettingsStore.getInstance(context);
		parents=new ArrayList<ParentData>();
		try
		{
			GsonBuilder builder = new GsonBuilder();
			builder.disableHtmlEscaping();
			Gson gson = builder.create();
			parents=gson.fromJson(prefs.getParentsChildList(userKey), new TypeToken<ArrayList<ParentData>>(){}.getType());
			if (parents==null)
			{
				parents=new ArrayList<ParentData>();
			}
		}
		catch (Exception ex)
		{
			parents=new ArrayList<ParentData>();
		}
	}

	private void save()
	{
		GsonBuilder builder = new GsonBuilder();
		builder.disableHtmlEscaping();
		Gson gson = builder.create();
		String json = gson.toJson(parents);
		prefs.setParentsChildList(userKey, json);
	}

	public void setList(ArrayList<ParentData> parents)
	{
		// The existing list object is refilled rather than replaced, so a list earlier returned by
		// getList shows the new contents.
		this.parents.clear();
		for (ParentData pd: parents)
			this.parents.add(pd);
		save();
	}

	public void setListFromHashMap(ArrayList<HashMap<String, Object>> parents)
	{
		this.parents.clear();
		for (HashMap<String, Object> hm: parents)
		{
			ParentData pd=new ParentData();
			// Entries lacking uid or email are dropped, name defaults to empty and admin to
			// ROL_NORMAL; a non-Number admin value makes the cast throw.
			if (hm.get("uid")==null || hm.get("email")==null)
			{
				continue;
			}
			pd.uid=hm.get("uid").toString();
			pd.name = "";
			if (hm.get("name")!=null)
			{
				pd.name=hm.get("name").toString();
			}
			pd.email=hm.get("email").toString();
			pd.admin=ROL_NORMAL;
			if (hm.get("admin")!=null)
			{
				pd.admin=((Number)hm.get("admin")).intValue();
			}
			this.parents.add(pd);
		}
		save();
	}

	public ArrayList<ParentData> getList()
	{
		// Returns the live list; changes made through it reach the cache only when a setter next
		// calls save.
		return this.parents;
	}

	public boolean isLastParent()
	{
		// True when the signed-in user resolves to a parent and the list holds exactly one entry.
		ParentData pd=getParent();
		if (pd!=null)
		{
			if (parents.size()==1)
				return true;
		}
		return false;
	}

	public ParentData getParent()
	{
		return getParentByUid(UserSession.getUserId());
	}

	public ParentData getParentByUid(String uid)
	{
		for (ParentData pd: parents)
		{
			if (pd.uid.equals(uid))
			{
				return pd;
			}
		}
		// A signed-in user missing from the list gets a ROL_NORMAL placeholder built from the
		// session and settings; both miss cases start listParents with a null callback.
		if (uid.equals(UserSession.getUserId()))
		{
			ParentData pd=new ParentData();
			pd.uid = UserSession.getUserId();
			pd.email = UserSession.getUserEmail();
			pd.name = prefs.getParentName();
			pd.admin=ROL_NORMAL;
			CloudCalls.listParents(context, userKey,null);
			return pd;
		}
		CloudCalls.listParents(context, userKey,null);
		return null;
	}

	public void setListDemo(String email)
	{
		parents.clear();
		ParentData pd=new ParentData();
		pd.uid = "Pew8mGdVEyZpRM7E0vA1a1WdJll1";
		pd.name = "Demo";
		pd.email = email;
		pd.admin = ROL_ADMIN;
		parents.add(pd);
		save();
	}

	public static int allowRol(int rol,int right)
	{
		return rol | right;
	}
	public static int deniedRol(int rol, int right)
	{
		// ROL_MASK - right equals the 16-bit complement of right, so the AND clears that bit:
		// deniedRol(0x21, 32) = 0x21 & 0xFFDF = 0x01.
		return rol & (ROL_MASK - right);
	}

	public static boolean isAllow(int rol,int right)
	{
		return (rol & right)!=0;
	}

	public static boolean allowAdmin(int rol)
	{
		return (rol & ROL_ADMIN)!=0;
	}

	public static boolean canAllow(int rol,int right)
	{
		// Admin passes any check, and ROL_CHANGE_PLANNER also grants ROL_PAUSE_PLANNER:
		// canAllow(32, 4) is true, while canAllow(4, 32) is false.
		if (allowAdmin(rol))
			return true;
		if (!isAllow(rol,right))
		{
			if (right==ROL_PAUSE_PLANNER)
			{
				return isAllow(rol,ROL_CHANGE_PLANNER);
			}
			return false;
		}
		return true;
	}

}
