/*
 * Downloads icon files from Firebase Storage into a local icons directory and serves decoded icons
 * as cached Drawables. enqueue adds a local path to a shared queue and, when the queue was empty,
 * posts queueRunner to the ChatSyncManager worker. processQueue checks the head against the remote
 * file's update time, downloads it when the stored time differs or the file is missing, and
 * finishCurrent removes the head and continues until the queue is empty. New downloads and freshly
 * decoded icons are announced to PathListeners after a 1000 ms delay. init must have run before
 * queue processing, since prefs and appContext are read there.
 */
package com.pelrelio.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

public class IconCache {
	public interface PathListener {
		void onPathChanged(String path);
	}

	/**
	 * Guards pendingQueue; listeners and iconCache are locked on themselves instead.
	 */
	private static Object queueLock = new Object();

	/**
	 * The head stays in the list while it is being processed and is removed by finishCurrent,
	 * which is why enqueue treats a non-empty list as a queue that is already running.
	 */
	private static ArrayList<String> pendingQueue = new ArrayList<String>();
	/**
	 * Kept so cancelAll can cancel an in-flight download; it is not reset when a download ends.
	 */
	private static FileDownloadTask currentTask = null;
	/**
	 * Set by cancelAll and cleared only by resume. While it is set, processQueue and download skip
	 * their work, and finishCurrent empties the queue.
	 */
	private static boolean paused = false;

	private static Vector<PathListener> listeners = new Vector<PathListener>();
	/**
	 * Decoded icons by key; nothing in this class removes entries, so a key stays cached once it
	 * has loaded.
	 */
	private static HashMap<String, Drawable> iconCache = new HashMap<String, Drawable>();

	private static SharedPreferences prefs = null;
	private static Context appContext = null;
	private static String iconDirPath = null;

	public static Runnable queueRunner = new Runnable() {
		@Override
		public void run() {
			runQueue();
		}
	};

	/**
	 * Stores the application context and opens the private "storage" preferences on the first
	 * call; later calls change nothing.
	 */
	public static void init(Context context) {
		if (appContext == null) {
			appContext = context.getApplicationContext();
		}
		if (prefs == null) {
			if (prefs == null) {
				prefs = appContext.getSharedPreferences("storage", context.MODE_PRIVATE);
			}
		}
	}

	static void runQueue() {
		processQueue();
	}

	public static void addListener(PathListener listener) {
		try {
			synchronized (listeners) {
				if (!listeners.contains(listener)) {
					listeners.addElement(listener);
				}
			}
		}
		catch (Exception e) {
		}
	}

	public static void cancelAll() {
		try {
			paused = true;
			synchronized (queueLock) {
				pendingQueue.clear();
			}
			if (currentTask != null) {
				currentTask.cancel();
			}
		}
		catch (Exception e) {
		}
	}

	private static void notifyListeners(String path) {
		try {
			synchronized (listeners) {
				Enumeration<PathListener> elem = listeners.elements();
				while (elem.hasMoreElements()) {
					PathListener listener = elem.nextElement();
					listener.onPathChanged(path);
				}
			}
		}
		catch (Exception e) {
		}
	}

	// Drops the finished head of the queue and moves on to the next entry
	private static void finishCurrent() {
		try {
			ChatSyncManager manager = ChatSyncManager.getInstance(appContext);
			if (manager != null) {
				synchronized (queueLock) {
					pendingQueue.remove(0);
					// Processing continues on the thread that delivered the previous task's
					// result. When paused or drained, the remaining list is cleared.
					if (pendingQueue.size() > 0 && !paused) {
						processQueue();
					}
					else {
						pendingQueue.clear();
					}
				}
			}
		}
		catch (Exception ignore) {
		}
	}

	private static void processQueue() {
		try {
			final String localPath;
			synchronized (queueLock) {
				String item = null;
				try {
					item = pendingQueue.get(0);
				}
				catch (Exception e) {
				}
				localPath = item;
			}
			if (localPath != null && !paused) {
				// Storage keys are local paths with the icon directory removed, for example
				// …/icons/pkicons/com_example_app.png becomes pkicons/com_example_app.png.
				final String relKey = relativePath(localPath);
				FirebaseStorage storage = FirebaseStorage.getInstance("gs://YOUR_PROJECT_ID.appspot.com");
				Task<StorageMetadata> metadataTask = storage.getReference().getRoot().child(relKey).getMetadata();
				metadataTask
					.addOnSuccessListener(new OnSuccessListener<StorageMetadata>() {
						@Override
						public void onSuccess(StorageMetadata metadata) {
							File localFile = new File(localPath);
							// The remote update time acts as the version stored per key in prefs;
							// a key never seen reads as 0.
							long version = metadata.getUpdatedTimeMillis();
							// Download only when the remote version differs or the file is missing
							if (version == prefs.getLong(relKey, 0) && localFile.exists()) {
								finishCurrent();
							}
							else {
								download(relKey, localPath, version);
							}
						}
					})
					.addOnFailureListener(new OnFailureListener() {
						@Override
						public void onFailure(Exception e) {
							finishCurrent();
						}
					});
			}
			else {
				finishCurrent();
			}
		}
		catch (Exception e) {
			finishCurrent();
		}
	}

	private static void download(final String remotePath, final String localPath, final long version) {
		try {
			if (!paused) {
				File parentFile = new File(localPath).getParentFile();
				if (!parentFile.exists()) {
					parentFile.mkdirs();
				}
				File localFile = new File(localPath);
				FirebaseStorage storage = FirebaseStorage.getInstance("gs://YOUR_PROJECT_ID.appspot.com");
				FileDownloadTask downloadTask = storage.getReference().getRoot().child(remotePath).getFile(localFile);
				currentTask = downloadTask;
				downloadTask
					.addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
						@Override
						public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
							try {
								// Recording the version only after a successful download lets the
								// next check skip the file.
								prefs.edit().putLong(remotePath, version).apply();
								ChatSyncManager manager = ChatSyncManager.getInstance(appContext);
								if (manager != null) {
									manager.postDelayed(
										new Runnable() {
											@Override
											public void run() {
												notifyListeners(localPath);
											}
										},
										1000
									);
								}
							}
							catch (Exception e) {
							}
							finishCurrent();
						}
					});
				downloadTask
					.addOnFailureListener(new OnFailureListener() {
						@Override
						public void onFailure(Exception e) {
							finishCurrent();
						}
					});
			}
			else {
				finishCurrent();
			}
		}
		catch (Exception e) {
			finishCurrent();
			Log.d("FBStorage", Log.getStackTraceString(e));
		}
	}

	/**
	 * Returns a cached Drawable at once. On a miss it returns null and, if a manager exists,
	 * decodes the file on the worker and caches it, then notifies listeners with the path after
	 * 1000 ms, so a later call finds it cached.
	 */
	public static Drawable loadIcon(final Context context, final String key) {
		synchronized (iconCache) {
			if (iconCache.containsKey(key)) {
				return iconCache.get(key);
			}
		}
		if (appContext == null) {
			appContext = context.getApplicationContext();
		}
		ChatSyncManager manager = ChatSyncManager.getInstance(context);
		if (manager != null) {
			manager.postWorkerCallback(
				new Runnable() {
					@Override
					public void run() {
						final String path = iconPath(key);
						File file = iconFile(key);
						if (file != null) {
							try {
								Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
								// A file that fails to decode is not cached, so each later call
								// tries it again.
								if (bitmap != null) {
									Drawable loaded = new BitmapDrawable(context.getApplicationContext().getResources(), bitmap);
									synchronized (iconCache) {
										iconCache.put(key, loaded);
									}
									manager.postDelayed(
										new Runnable() {
											@Override
											public void run() {
												notifyListeners(path);
											}
										},
										1000
									);
								}
							}
							catch (Exception e) {
								// Resetting the stored version to 0 makes the next queue check
								// treat the local copy as stale.
								clearStoredVersion(key);
							}
						}
					}
				}
			);
		}
		return null;
	}

	public static void enqueue(Context context, String localPath) {
		IconCache.init(context);
		ChatSyncManager manager = ChatSyncManager.getInstance(context);
		if (manager != null) {
			manager.ensureWorkerThread();
		}
		synchronized (queueLock) {
			// Duplicates are dropped only while a run is in progress. An empty queue starts a new
			// run by posting queueRunner, and without a manager the path is not queued at all.
			if (pendingQueue.size() > 0) {
				int index = pendingQueue.indexOf(localPath);
				if (index < 0) {
					pendingQueue.add(localPath);
				}
			}
			else if (manager != null) {
				pendingQueue.add(localPath);
				manager.postWorkerCallback(queueRunner);
			}
		}
	}

	public static void clearStoredVersion(String key) {
		try {
			String relKey = relativePath(iconPath(key));
			IconCache.prefs.edit().putLong(relKey, 0).apply();
		}
		catch (Exception e) {
		}
	}

	public static void removeListener(PathListener listener) {
		try {
			synchronized (listeners) {
				listeners.remove(listener);
			}
		}
		catch (Exception e) {
		}
	}

	public static void resume() {
		paused = false;
	}

	public static File iconFile(String key) {
		try {
			File file = new File(iconPath(key));
			if (file.exists()) {
				return file;
			}
		}
		catch (Exception e) {
		}
		return null;
	}

	public static String iconPath(String key) {
		String path = iconDir() + "pkicons";
		// Dots become underscores, so the key "com.example.app" maps to
		// …/icons/pkicons/com_example_app.png.
		String fileName = key.replace(".", "_");
		path = path + "/" + fileName + ".png";
		return path;
	}

	private static String iconDir() {
		if (iconDirPath == null) {
			// Built from the app's files directory with trailing slashes added, so iconPath can
			// append "pkicons" directly.
			String finalPath = "" + appContext.getFilesDir();
			if (!finalPath.endsWith("/")) {
				finalPath += "/";
			}
			finalPath += "icons";
			if (!finalPath.endsWith("/")) {
				finalPath += "/";
			}
			File testPath = new File(finalPath);
			if (!testPath.exists()) {
				try {
					testPath.mkdirs();
				}
				catch (Exception e) {
				}
			}
			iconDirPath = finalPath;
		}
		return iconDirPath;
	}

	/**
	 * Paths outside the icon directory are returned unchanged and then used as storage keys as
	 * they are.
	 */
	private static String relativePath(String fullPath) {
		String prefix = iconDir();
		if (fullPath.startsWith(prefix)) {
			return fullPath.substring(prefix.length());
		}
		return fullPath;
	}
}
