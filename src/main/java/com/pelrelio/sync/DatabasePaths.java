/*
 * Builds the Firebase Realtime Database locations used by the sync code. Each data area has a
 * short root name that goes through resolvePath, which reads SettingsStore via the appContext
 * inherited from SyncUtils and nests the root under a demo subtree when demo mode is on. The Ref
 * methods that take a user turn that root plus the user key into a DatabaseReference. The Path
 * methods turn it into a slash-terminated string that callers extend into multi-path update keys.
 * formatTimeSlot is a separate helper that renders a half-hour slot number as hour and minute
 * text.
 */
package com.pelrelio.sync;

import com.pelrelio.parent.SettingsStore;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

public class DatabasePaths extends SyncUtils
{

	// In demo mode every root lives under the demo number's subtree
	public static String resolvePath(String path)
	{
		// Settings are fetched on every call, so entering or leaving demo mode changes every path
		// built afterwards without any reset.
		SettingsStore prefs = SettingsStore.getInstance(appContext);
		if (prefs.isDemo())
		{
			String sn=prefs.getDemoNumber();
			// With demo number 555 the root "mo" resolves to "dm/555/mo"; outside demo mode it
			// stays "mo".
			return "dm/"+sn+"/"+path;
		}
		else
		{
			return path;
		}
	}


	//====================================
	public static String moRoot(){return resolvePath("mo");}
	/**
	 * In demo mode the resolved root contains slashes, and child() descends through all of those
	 * levels at once; the same pattern repeats for each area below.
	 */
	public static DatabaseReference moRef(String user){return FirebaseDatabase.getInstance().getReference().child(moRoot()).child(user);}
	/**
	 * The string form points at the same node as the Ref and ends with a slash, so a key and field
	 * can be appended directly.
	 */
	public static String moPath(String user){return moRoot()+"/"+user+"/";}
	//====================================
	//Android Apps
	public static String appsRoot(){return resolvePath("ap");}
	public static DatabaseReference appsRef(String user){return FirebaseDatabase.getInstance().getReference().child(appsRoot()).child(user);}
	/**
	 * RemoteSync builds its update keys on this: outside demo mode, appsPath("abc") + "com_x/st"
	 * gives "ap/abc/com_x/st".
	 */
	public static String appsPath(String user){return appsRoot()+"/"+user+"/";}
	//====================================
	public static String liRoot(){return resolvePath("li");}
	public static DatabaseReference liRef(String user){return FirebaseDatabase.getInstance().getReference().child(liRoot()).child(user);}
	public static String liPath(String user){return liRoot()+"/"+user+"/";}
	//====================================
	public static String getScreenshotRoot(){return resolvePath("ss");}
	public static DatabaseReference ssRef(String user){return FirebaseDatabase.getInstance().getReference().child(getScreenshotRoot()).child(user);}
	public static String ssPath(String user){return getScreenshotRoot()+"/"+user+"/";}
	//====================================
	public static String getNotifyRoot(){return resolvePath("nt");}
	public static DatabaseReference ntRef(String user){return FirebaseDatabase.getInstance().getReference().child(getNotifyRoot()).child(user);}
	public static String ntPath(String user){return getNotifyRoot()+"/"+user+"/";}
	//====================================
	public static String poRoot(){return resolvePath("po");}
	public static DatabaseReference poRef(String user){return FirebaseDatabase.getInstance().getReference().child(poRoot()).child(user);}
	public static String poPath(String user){return poRoot()+"/"+user+"/";}
	//====================================
	public static String foRoot(){return resolvePath("fo");}
	public static DatabaseReference foRef(String user){return FirebaseDatabase.getInstance().getReference().child(foRoot()).child(user);}
	public static String foPath(String user){return foRoot()+"/"+user+"/";}
	//====================================
	public static String getZoneRoot(){return resolvePath("zc");}
	//====================================
	public static String getDeviceRoot(){return resolvePath("dp");}
	//====================================
	public static String ihRoot(){return resolvePath("ih");}
	public static DatabaseReference ihRef(String user){return FirebaseDatabase.getInstance().getReference().child(ihRoot()).child(user);}
	public static String ihPath(String user){return ihRoot()+"/"+user+"/";}
	//====================================
	public static String getScheduleRoot(){return resolvePath("sc");}
	public static DatabaseReference scRef(String user){return FirebaseDatabase.getInstance().getReference().child(getScheduleRoot()).child(user);}
	public static String scPath(String user){return getScheduleRoot()+"/"+user+"/";}


	//====================================
	public static String filtersRoot(){return resolvePath("fi");}
	/**
	 * filtersRef and filtersPath share the "fi" root.
	 */
	public static DatabaseReference filtersRef(String user){return FirebaseDatabase.getInstance().getReference().child(filtersRoot()).child(user);}
	public static String filtersPath(String user){return filtersRoot()+"/"+user+"/";}

	//====================================
	// Category catalogue, one list for all children, written by the server: ct/<key>/na. It is
	// not under the demo subtree.
	public static DatabaseReference categoriesRef(){return FirebaseDatabase.getInstance().getReference().child("ct");}

	//====================================
	public static String inputRoot(){return resolvePath("in");}
	/**
	 * The input and output areas expose only a reference, with no string path counterpart.
	 */
	public static DatabaseReference inputRef(String user){return FirebaseDatabase.getInstance().getReference().child(inputRoot()).child(user);}

	public static String outputRoot(){return resolvePath("ou");}
	public static DatabaseReference outputRef(String user){return FirebaseDatabase.getInstance().getReference().child(outputRoot()).child(user);}

	public static String commandsRoot(){return resolvePath("cm");}
	public static DatabaseReference commandsRef(String user){return FirebaseDatabase.getInstance().getReference().child(commandsRoot()).child(user);}
	public static String commandsPath(String user){return commandsRoot()+"/"+user+"/";}

	public static String changesRoot(){return resolvePath("ch");}
	/**
	 * changesRef and changesPath sit under changesRoot ("ch"), not a root of their own.
	 */
	public static DatabaseReference changesRef(String user){return FirebaseDatabase.getInstance().getReference().child(changesRoot()).child(user);}
	public static String changesPath(String user){return changesRoot()+"/"+user+"/";}

	public static String contactsRoot(){return resolvePath("co");}
	public static DatabaseReference contactsRef(String user){return FirebaseDatabase.getInstance().getReference().child(contactsRoot()).child(user);}
	public static String contactsPath(String user){return contactsRoot()+"/"+user+"/";}

	public static String detailsRoot(){return resolvePath("de");}
	public static DatabaseReference detailsRef(String user){return FirebaseDatabase.getInstance().getReference().child(detailsRoot()).child(user);}
	public static String detailsPath(String user){return detailsRoot()+"/"+user+"/";}

	// Call log written by the child's phone: ll/<child>/<yyyyMMddHHmmss UTC>
	public static String callsRoot(){return resolvePath("ll");}
	public static DatabaseReference callsRef(String user){return FirebaseDatabase.getInstance().getReference().child(callsRoot()).child(user);}

	// Slots count half hours starting at 1; minutes are padded to two digits
	public static String formatTimeSlot(long slot, String prefix)
	{
		// Slot 20 gives (20-1)*30 = 570 minutes, so h is 9 and mm is 30, giving prefix+"930"; slot
		// 3 gives 60 minutes and prefix+"100", since hours are not padded.
		int mm=(int)((slot-1)* 30);
		int h = mm / 60;
		mm = mm % 60;
		// A slot below 1 makes the minute count negative and the remainder keeps its sign; slot 0
		// yields -30 minutes and the text prefix+"0-30".
		String rs="" + mm;
		while (rs.length() < 2) rs = "0" + rs;
		// The result is the prefix, the hours and two minute digits, with no separator.
		return prefix+h+rs;
	}
}
