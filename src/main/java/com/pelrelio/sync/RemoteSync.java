/*
 * Mirrors one user's apps subtree into the local AppItemStore through a single Firebase value
 * listener and passes its events on to registered SyncListeners. It also writes per-app state and
 * mode-of-use changes back to that subtree. start registers a listener and attaches to the user's
 * node on first use or on a user change; stop detaches once no listeners remain. Each snapshot
 * rebuilds the local store, records presence flags for four companion packages in SettingsStore
 * and triggers onDataChanged. The write methods send onSyncStarted before a batched update and
 * onSyncFinished after it.
 */
package com.pelrelio.sync;

import android.content.Context;

import com.pelrelio.parent.DurationOptions;
import com.pelrelio.parent.SettingsStore;
import com.pelrelio.parent.apps.AppItemStore;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class RemoteSync
{
	/**
	 * The listener set, the attached reference and the current user are static and shared by all
	 * callers; start and stop change them while holding the listeners lock.
	 */
	private static Vector<SyncListener> listeners = new Vector<SyncListener>();
	private static DatabaseReference firebaseRef = null;
	private static String userId = "";
	private static Context appContext;

	static void refresh()
	{
		notifySyncCancelled();
	}

	/**
	 * This is the only listener attached to the apps reference; Firebase calls it with the current
	 * value right after attachment and again after each change.
	 */
	private static ValueEventListener valueListener = new ValueEventListener()
	{
		@Override public void onCancelled(DatabaseError firebaseError)
		{
			try
			{
				// A cancelled read reaches listeners as onSyncCancelled; the value listener is not
				// re-attached here.
				refresh();
			} catch (Exception ex)
			{
			}
		}

		@Override public void onDataChange(DataSnapshot dataSnapshot)
		{
			try
			{
				IconCache.init(appContext);
				SettingsStore prefs = SettingsStore.getInstance(appContext);
				boolean navExists = false;
				boolean zsExists = false;
				boolean chatExists = false;
				boolean compassExists = false;
				// The snapshot key is the user segment of appsRef, and it names the local
				// AppItemStore to rebuild.
				String user = dataSnapshot.getKey();
				AppItemStore appUserData = new AppItemStore(appContext, user);
				// Clearing first means that apps missing from the snapshot also disappear from the
				// local store.
				appUserData.clear();
				if (dataSnapshot.hasChildren())
				{
					for (DataSnapshot ds : dataSnapshot.getChildren())
					{
						String deviceNumber = SyncUtils.getStringChild(ds, "de", "");
						String application = SyncUtils.getStringChild(ds, "pn", "");
						// The four presence flags are set from every child, before the
						// completeness filter below is applied.
						if (application.equals("com.pelrelio.blabloobrowser"))
						{
							navExists = true;
						}
						if (application.equals("com.pelrelio.zonasseguras"))
						{
							zsExists = true;
						}
						if (application.equals("com.pelrelio.blabloochat"))
						{
							chatExists = true;
						}
						if (application.equals("com.pelrelio.blabloocompass"))
						{
							compassExists = true;
						}
						String state = SyncUtils.getStringChild(ds, "st", "");
						String modeOfUse = SyncUtils.getStringChild(ds, "mu", "");
						// A child is considered only when device, package, state and mode of use
						// are all non-empty and the package is not a known installer.
						if (!deviceNumber.equals("") && !application.equals("") && !state.equals("") && !modeOfUse.equals("") && !DurationOptions.isKnownInstaller(application))
						{
							boolean isScheduled = SyncUtils.getBooleanChild(ds, "sc", false);
							String lastActivity = SyncUtils.getStringChild(ds, "la", "0");
							// Only children whose la field is "1", in any case, are stored; when
							// the image changes, its icon is queued for download through
							// IconCache.
							if (lastActivity.equalsIgnoreCase("1"))
							{
								//Guardo la app en base de datos
								boolean changedImage = appUserData.addOrUpdate(deviceNumber, application, state, modeOfUse, isScheduled);
								if (changedImage)
								{
									String path = IconCache.iconPath(application);
									IconCache.enqueue(appContext,path);
								}
							}
						}
					}
				}
				// The flags are written after the loop, so a snapshot without children records all
				// four as false.
				prefs.setNavExists(user, navExists);
				prefs.setZsExists(user, zsExists);
				prefs.setChatExists(user, chatExists);
				prefs.setCompassExists(user, compassExists);
				// The store is saved under the static userId before listeners are told that the
				// data changed.
				appUserData.save(appContext, userId);
				notifyDataChanged();
			} catch (Exception ex)
			{
				// Listeners get onDataChanged even after an error, so none waits forever for the
				// sync to end.
				notifyDataChanged();
			}
		}
	};

	private static void notifyStarted()
	{
		try
		{
			synchronized (listeners)
			{
				// An exception thrown by any listener ends delivery to the remaining ones, because
				// the catch sits outside the loop; the other notify methods behave the same way.
				for (Enumeration<SyncListener> e = listeners.elements(); e.hasMoreElements(); )
				{
					SyncListener sl = e.nextElement();
					sl.onSyncStarted();
				}
			}
		} catch (Exception cex)
		{
		}
	}

	private static void notifyDataChanged()
	{
		try
		{
			synchronized (listeners)
			{
				for (Enumeration<SyncListener> e = listeners.elements(); e.hasMoreElements(); )
				{
					SyncListener sl = e.nextElement();
					sl.onDataChanged();
				}
			}
		} catch (Exception cex)
		{
		}
	}

	/**
	 * Delivers onSyncFinished; the write methods call it after success, failure and empty
	 * updates alike.
	 */
	private static void notifySyncFinished()
	{
		try
		{
			synchronized (listeners)
			{
				for (Enumeration<SyncListener> e = listeners.elements(); e.hasMoreElements(); )
				{
					SyncListener sl = e.nextElement();
					sl.onSyncFinished();
				}
			}
		} catch (Exception cex)
		{
		}
	}

	private static void notifySyncCancelled()
	{
		try
		{
			synchronized (listeners)
			{
				for (Enumeration<SyncListener> e = listeners.elements(); e.hasMoreElements(); )
				{
					SyncListener sl = e.nextElement();
					sl.onSyncCancelled();
				}
			}
		} catch (Exception cex)
		{
		}
	}

	/**
	 * Switching user detaches the old reference before attaching a new one. A registrant that
	 * arrives while a reference is active gets onDataChanged at once when newRegister is set.
	 */
	public static void start(final Context context, String user, boolean newRegister, final SyncListener changeListener)
	{
		try
		{
			SyncUtils.init(context);
			// Only the application context is kept in the static field, so later callbacks never
			// hold a shorter-lived context.
			appContext=context.getApplicationContext();
			synchronized (listeners)
			{
				if (!userId.equals(user))
				{
					if (firebaseRef != null)
					{
						firebaseRef.removeEventListener(valueListener);
						firebaseRef = null;
					}
					userId = user;
				}
				// A listener passed more than once is registered only once. Listeners already
				// registered stay registered across a user switch and receive the new user's
				// events.
				if (!listeners.contains(changeListener))
				{
					listeners.addElement(changeListener);
				}
				if (firebaseRef == null)
				{
					firebaseRef = DatabasePaths.appsRef(userId);
					firebaseRef.addValueEventListener(valueListener);
					// keepSynced keeps this subtree cached locally for as long as the reference
					// stays attached.
					firebaseRef.keepSynced(true);
				} else
				{
					if (newRegister)
						changeListener.onDataChanged();
				}
			}
		} catch (Exception ex)
		{
		}

	}

	public static void stop(SyncListener changeListener)
	{
		try
		{
			synchronized (listeners)
			{
				// The reference is detached and userId cleared only when the last listener leaves,
				// so a later start for the same user attaches afresh.
				listeners.remove(changeListener);
				int l = listeners.size();
				if (l == 0)
				{
					if (firebaseRef != null)
					{
						firebaseRef.removeEventListener(valueListener);
						firebaseRef = null;
						userId = "";
					}
				}
			}
		} catch (Exception ex)
		{
		}
	}

	/**
	 * Adds a state of "0" to the caller's batch for each camera package present in the local
	 * store; nothing is sent until the caller runs updateChildren. Keys swap dots for underscores,
	 * so "com.a.cam" becomes appsPath(phn)+"com_a_cam/st".
	 */
	public static void resetStates(final String phn, Map<String, Object> childUpdates, AppItemStore appItemListDB)
	{
		for (String app : DurationOptions.cameraPackages)
		{
			int n = appItemListDB.indexOfPackage(app);
			if (n >= 0)
			{
				String key = app.replace(".", "_");
				childUpdates.put(DatabasePaths.appsPath(phn) + key + "/st", "0");
			}
		}
	}

	/**
	 * Only packages found in the local store are written, all in one multi-path update; listeners
	 * hear onSyncFinished in every outcome.
	 */
	public static void updateStatus(final String phn, final String[] apps, String state)
	{
		try
		{
			notifyStarted();
			Map<String, Object> childUpdates = new HashMap<String, Object>();
			AppItemStore appItemListDB = new AppItemStore(appContext, phn);
			for (String app : apps)
			{
				int n = appItemListDB.indexOfPackage(app);
				if (n >= 0)
				{
					// Keys come from AppItemStore.toStorageKey, and each one addresses the
					// package's st field.
					String key = AppItemStore.toStorageKey(app);
					childUpdates.put(DatabasePaths.appsPath(phn) + key + "/st", state);
				}
			}
			if (childUpdates.size() > 0)
			{
				FirebaseDatabase.getInstance().getReference().updateChildren(childUpdates)
						.addOnSuccessListener(new OnSuccessListener<Void>()
						{
							@Override public void onSuccess(Void avoid)
							{
								// A successful write is logged for the device with the signed-in
								// user id before listeners are told.
								EventLogger.logEvent(phn, 4, UserSession.getUserId(), "");
								notifySyncFinished();
							}
						})
						.addOnFailureListener(new OnFailureListener()
						{
							@Override public void onFailure(Exception ex)
							{
								notifySyncFinished();
							}
						});
			} else
			{
				notifySyncFinished();
			}
		} catch (Exception ex)
		{
			notifySyncFinished();
		}
	}

	public static void updateUsage(final String phn, final String[] apps, String category, boolean updateUsage)
	{
		try
		{
			// As in updateStatus, onSyncStarted is paired with onSyncFinished after success,
			// failure, an empty batch or an exception.
			notifyStarted();
			Map<String, Object> childUpdates = new HashMap<String, Object>();
			AppItemStore appItemListDB = new AppItemStore(appContext, phn);
			for (String app : apps)
			{
				int n = appItemListDB.indexOfPackage(app);
				if (n >= 0)
				{
					String key = AppItemStore.toStorageKey(app);
					// Each known package gets its mode of use set to category; with updateUsage
					// its state is also forced to "1" in the same batch, so two known packages
					// give four keys.
					childUpdates.put(DatabasePaths.appsPath(phn) + key + "/mu", category);
					if (updateUsage)
					{
						childUpdates.put(DatabasePaths.appsPath(phn) + key + "/st", "1");
					}
				}
			}
			if (childUpdates.size() > 0)
			{
				FirebaseDatabase.getInstance().getReference().updateChildren(childUpdates)
						.addOnSuccessListener(new OnSuccessListener<Void>()
						{
							@Override public void onSuccess(Void avoid)
							{
								EventLogger.logEvent(phn, 4, UserSession.getUserId(), "");
								notifySyncFinished();
							}
						})
						.addOnFailureListener(new OnFailureListener()
						{
							@Override public void onFailure(Exception ex)
							{
								notifySyncFinished();
							}
						});
			} else
			{
				notifySyncFinished();
			}
		} catch (Exception ex)
		{
			notifySyncFinished();
		}
	}


	public static void loadStatus(String phn, Map<String, Object> childUpdates, AppItemStore appItemListDB)
	{
		// Falls back to the store's own context when start has not yet set appContext.
		SettingsStore prefs = SettingsStore.getInstance(appContext != null ? appContext : appItemListDB.getContext());
		String apps = prefs.getSaveAppsConf(phn);
		// The saved config is a ";"-separated list of package=state pairs, such as
		// "com.a.b=1;com.c.d=0"; blank entries are skipped.
		String[] appsSplit = apps.split(";");
		for (String sAppState : appsSplit)
		{
			String appState = sAppState.trim();
			if (appState.equals(""))
				continue;
			String[] appData = appState.split("=");
			String app = appData[0];
			// Each non-blank entry must contain "=", because the second part is read without a
			// length check.
			String state = appData[1];
			int n = appItemListDB.indexOfPackage(app);
			if (n >= 0)
			{
				String key = app.replace(".", "_");
				// Like resetStates, this only fills the caller's batch for packages in the local
				// store, with dots swapped for underscores in the keys.
				childUpdates.put(DatabasePaths.appsPath(phn) + key + "/st", state);
			}
		}
	}


}
