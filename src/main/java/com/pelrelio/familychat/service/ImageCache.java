/*
 * Two-level image cache for avatars and room images backed by Firebase Storage: decoded drawables
 * in memory, PNG files under the app's files directory, and a SharedPreferences map from each
 * relative path to the remote object's last update time. getDrawable returns whatever is in memory
 * and posts an ImageLoader to the ChatSyncManager worker, which either decodes the local file or
 * calls enqueueDownload. Downloads run one at a time from a queue whose head is the item in
 * flight: downloadNext compares remote metadata with the stored time, downloadFile fetches when
 * they differ, and finishCurrentDownload drops the head and starts the next. Listeners hear about
 * each refreshed key through onImageUpdated.
 */
package com.pelrelio.familychat.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.pelrelio.parent.SettingsStore;
import com.pelrelio.parent.DurationOptions;
import com.pelrelio.sync.ChatSyncManager;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageException;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

public class ImageCache {
    /**
     * Posted by enqueueDownload when an entry lands in an empty queue; it starts the download
     * chain, which then keeps itself going through finishCurrentDownload.
     */
    public static Runnable queueRunner = new Runnable() { public void run() {
        downloadNext();
    } };
    /**
     * Keyed by the demo-prefixed key. Read from callers and written from the worker and callbacks,
     * so it is a concurrent map.
     */
    static Map<String, Drawable> drawableCache = new ConcurrentHashMap<String, Drawable>();
    /**
     * Set only by initialize, and only while still null; getFilesDirPath needs it, and while it is
     * null applyDemoPrefix leaves keys unprefixed.
     */
    private static Context appContext;
    /**
     * Guards every access to downloadQueue.
     */
    private static Object lock = new Object();
    /**
     * Index 0 is the download in progress; it stays in the list until finishCurrentDownload
     * removes it, which is how enqueueDownload tells that a chain is already running.
     */
    private static ArrayList<PendingDownload> downloadQueue = new ArrayList<PendingDownload>();
    private static FileDownloadTask downloadTask = null;
    private static Vector<ImageListener> listeners = new Vector<ImageListener>();
    /**
     * Refreshed from SettingsStore on every applyDemoPrefix call made with a context.
     */
    private static boolean demoMode = false;
    private static String filesDirPath = null;
    /**
     * While true, downloadNext and downloadFile end each item without a network call and
     * finishCurrentDownload empties the queue.
     */
    private static boolean paused = false;
    /**
     * Maps a path relative to the files directory, such as "avatar/u1.png", to the remote object's
     * update time in milliseconds; 0 marks the image for reload.
     */
    static SharedPreferences prefs;

    public interface ImageListener {
        void onImageUpdated(String remotePath);
    }

    private static class PendingDownload {
        public String remotePath;
        public String localPath;
        public boolean isAvatar;
    }

    public ImageCache() {
    }

    /**
     * Public methods that take a Context call this first; the others rely on an earlier call
     * having set appContext and prefs.
     */
    public static void initialize(Context context) {
        if (appContext == null) {
            appContext = context.getApplicationContext();
        }
        if (prefs == null) prefs = appContext.getSharedPreferences("storagechat", Context.MODE_PRIVATE);
    }

    static void onDownloadTick() {
        ImageCache.downloadNext();
    }

    /**
     * Ends the head item and continues the chain on the calling thread. If no ChatSyncManager is
     * available it returns without touching the queue.
     */
    private static void finishCurrentDownload() {
        try {
            ChatSyncManager syncManager = ChatSyncManager.getInstance(appContext);
            if (syncManager == null) {
                return;
            }
            synchronized (lock) {
                // When downloadNext found the queue empty, this remove throws and the catch ends
                // the chain quietly.
                downloadQueue.remove(0);
                if (downloadQueue.size() > 0 && !paused) {
                    downloadNext();
                } else {
                    // Reached when the queue is now empty or paused; clearing drops any remaining
                    // entries so the next enqueueDownload starts a fresh chain.
                    downloadQueue.clear();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Writes 0 for the key's relative path so ImageLoader downloads it on the next request and
     * isStale reports true. Example: key "u1" outside demo mode writes "avatar/u1.png" = 0.
     */
    public static void resetTimestamp(String remotePath) {
        remotePath = applyDemoPrefix(appContext, remotePath);
        try {
            remotePath = stripFilesDir(getFilePath(remotePath));
            prefs.edit().putLong(remotePath, 0).apply();
        } catch (Exception e) {
        }
    }

    static String toRelativeKey(String path) {
        return stripFilesDir(path);
    }

    static void notifyImageUpdated(String remotePath) {
        ImageCache.dispatchImageUpdate(remotePath);
    }

    public static void addListener(ImageListener listener) {
        try {
            synchronized (listeners) {
                if (!listeners.contains(listener)) {
                    listeners.addElement(listener);
                }
            }
        } catch (Exception e) {
        }
    }

    public static void removeListener(ImageListener listener) {
        try {
            synchronized (listeners) {
                listeners.remove(listener);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Calls each listener under the vector's lock; since the catch sits outside the loop, an
     * exception from one listener skips the ones after it.
     */
    private static void dispatchImageUpdate(String remotePath) {
        try {
            synchronized (listeners) {
                Enumeration<ImageListener> enumeration = listeners.elements();
                while (enumeration.hasMoreElements()) {
                    enumeration.nextElement().onImageUpdated(remotePath);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Deletes only .png files in the avatar directory; stored timestamps and in-memory drawables
     * are left as they are. If the directory is missing, listFiles returns null and the catch ends
     * the call.
     */
    public static void clearDiskCache() {
        try {
            String listDir = getCacheDirPath();
            File directory = new File(listDir);
            File[] files = directory.listFiles();
            for (File file : files) {
                String fileName = file.getName();
                if (fileName.endsWith(".png")) {
                    try {
                        file.delete();
                    } catch (Exception e) {
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Makes sure the worker thread exists, then adds the request under the lock.
     */
    public static void enqueueDownload(Context context, String remotePath, String localPath, boolean isAvatar) {
        initialize(context);
        ChatSyncManager syncManager = ChatSyncManager.getInstance(context);
        if (syncManager != null) {
            syncManager.ensureWorkerThread();
        }
        synchronized (lock) {
            // With a chain already running, a request whose remotePath is already queued is
            // dropped, and a new one waits its turn.
            if (downloadQueue.size() > 0) {
                boolean alreadyQueued = false;
                Iterator<PendingDownload> iterator = downloadQueue.iterator();
                while (iterator.hasNext()) {
                    if (iterator.next().remotePath.equals(remotePath)) {
                        alreadyQueued = true;
                        break;
                    }
                }
                if (!alreadyQueued) {
                    PendingDownload entry = new PendingDownload();
                    entry.remotePath = remotePath;
                    entry.localPath = localPath;
                    entry.isAvatar = isAvatar;
                    downloadQueue.add(entry);
                }
            } else if (syncManager != null) {
                // First entry: start the worker on the queue
                PendingDownload entry = new PendingDownload();
                entry.remotePath = remotePath;
                entry.localPath = localPath;
                entry.isAvatar = isAvatar;
                downloadQueue.add(entry);
                syncManager.postWorkerCallback(queueRunner);
            }
        }
    }

    /**
     * Handles the head item: reads it under the lock, then works outside it, because the metadata
     * and file requests finish in Storage callbacks that each end by calling
     * finishCurrentDownload.
     */
    private static void downloadNext() {
        try {
            PendingDownload entry = null;
            synchronized (lock) {
                try {
                    entry = downloadQueue.get(0);
                } catch (Exception e) {
                }
            }
            if (entry == null || paused) {
                finishCurrentDownload();
            } else {
                final String remotePath = entry.remotePath;
                final String localPath = entry.localPath;
                // Example: remotePath ".../files/avatar/u1.png" gives relPath "avatar/u1.png",
                // which is both the prefs key and, for avatars, the Storage path, and cacheKey
                // "u1".
                final String relPath = stripFilesDir(remotePath);
                String[] parts = remotePath.split("/");
                final String cacheKey = parts[parts.length - 1].split("\\.")[0];
                StorageReference storage = FirebaseStorage.getInstance("gs://YOUR_PROJECT_ID.appspot.com").getReference();
                String storagePath = relPath;
                // Room images live under "rooms/" with only the file name, so "avatar/r7.png" maps
                // to "rooms/r7.png".
                if (!entry.isAvatar) {
                    storagePath = "rooms/" + relPath.split("/")[1];
                }
                final StorageReference storageRef = storage.getRoot().child(storagePath);
                storageRef.getMetadata().addOnSuccessListener(new OnSuccessListener<StorageMetadata>() {
                    @Override
                    public void onSuccess(StorageMetadata metadata) {
                        File file = new File(localPath);
                        try {
                            String dirPath = file.getParent();
                            File dir = new File(dirPath);
                            if (!dir.exists()) dir.mkdirs();
                        } catch (Exception e) {
                        }
                        // Download only when the remote timestamp differs from the stored one
                        long remoteTimestamp = metadata.getUpdatedTimeMillis();
                        long localTimestamp = prefs.getLong(relPath, 0);
                        // Equal update times and a file on disk mean the local copy is current, so
                        // the item ends without downloading; otherwise, as when no file exists
                        // yet, the object is fetched.
                        if (remoteTimestamp == localTimestamp && file.exists()) {
                            finishCurrentDownload();
                        } else {
                            downloadFile(storageRef, relPath, remotePath, localPath, remoteTimestamp);
                        }
                    } }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        try {
                            // A 404 means the object does not exist in Storage, so the local file,
                            // stored time and drawable for this key are dropped; other failures
                            // leave the local copy as it is.
                            if (e instanceof StorageException && ((StorageException) e).getHttpResultCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                                deleteFile(localPath);
                                resetTimestamp(cacheKey);
                                drawableCache.remove(cacheKey);
                            }
                        } catch (Exception e2) {
                        }
                        finishCurrentDownload();
                    } });
            }
        } catch (Exception e) {
            finishCurrentDownload();
        }
    }

    /**
     * Fetches the object into localPath; only a successful fetch records remoteTimestamp in prefs.
     */
    private static void downloadFile(StorageReference storageRef, final String relPath, final String remotePath, String localPath, final long remoteTimestamp) {
        try {
            if (!paused) {
                File dir = new File(localPath).getParentFile();
                if (!dir.exists()) dir.mkdirs();
                File file = new File(localPath);
                FirebaseStorage.getInstance("gs://YOUR_PROJECT_ID.appspot.com").getReference();
                downloadTask = storageRef.getFile(file);
                downloadTask.addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                        try {
                            // Recording the remote time makes the next metadata check skip this
                            // file; listeners are told a second later through the manager's
                            // postDelayed.
                            prefs.edit().putLong(relPath, remoteTimestamp).apply();
                            ChatSyncManager syncManager = ChatSyncManager.getInstance(appContext);
                            if (syncManager != null) {
                                syncManager.postDelayed(new Runnable() { public void run() {
                                        dispatchImageUpdate(remotePath);
                                    } }, 1000);
                            }
                        } catch (Exception e) {
                        }
                        finishCurrentDownload();
                    } });
                downloadTask.addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                            finishCurrentDownload();
                        } });
            } else {
                finishCurrentDownload();
            }
        } catch (Exception e) {
            finishCurrentDownload();
            Log.d("FBImages", Log.getStackTraceString(e));
        }
    }

    private static void deleteFile(String path) {
        try {
            new File(path).delete();
        } catch (Exception e) {
        }
    }

    /**
     * Looks at the hashed local path only; returns null when no file exists there or the path
     * cannot be built.
     */
    public static File getCachedFile(String remotePath) {
        remotePath = applyDemoPrefix(appContext, remotePath);
        File cachedFile = null;
        try {
            String localPath = getCacheFilePath(remotePath);
            File file = new File(localPath);
            if (file.exists()) {
                cachedFile = file;
            }
        } catch (Exception e) {
            cachedFile = null;
        }
        return cachedFile;
    }

    /**
     * Stores a locally produced bitmap: writes it as PNG to the hashed file, records 0 as its time
     * and caches the drawable, so ImageLoader still downloads the remote copy on its next run.
     * Nothing happens when a drawable for the key is already in memory.
     */
    public static void saveBitmap(Context context, String remotePath, Bitmap bitmap) {
        initialize(context);
        remotePath = applyDemoPrefix(appContext, remotePath);
        if (!drawableCache.containsKey(remotePath)) {
            String relPath = stripFilesDir(getFilePath(remotePath));
            String localPath = getCacheFilePath(remotePath);
            File localFile = new File(localPath);
            try {
                localFile.createNewFile();
                FileOutputStream fileOutputStream = new FileOutputStream(localFile);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                fileOutputStream.flush();
                fileOutputStream.close();
                // 0 makes isStale report true for this key.
                prefs.edit().putLong(relPath, 0).apply();
                BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getApplicationContext().getResources(), bitmap);
                drawableCache.put(remotePath, bitmapDrawable);
            } catch (IOException e) {
            }
        }
    }

    /**
     * Unhashed full path from which prefs keys are derived. Example: files dir "/data/x/files/"
     * and key "u1" give "/data/x/files/avatar/u1.png".
     */
    public static String getFilePath(String remotePath) {
        remotePath = applyDemoPrefix(appContext, remotePath);
        return ImageCache.getCacheDirPath() + remotePath + ".png";
    }

    /**
     * Real on-disk name: DurationOptions.md5Hex of the uppercased key plus a fixed suffix,
     * lowercased; keys that differ only in letter case therefore share one file.
     */
    public static String getCacheFilePath(String remotePath) {
        remotePath = applyDemoPrefix(appContext, remotePath);
        String obfuscated = DurationOptions.md5Hex(remotePath.toUpperCase() + "avatar_roomb").toLowerCase();
        return ImageCache.getCacheDirPath() + obfuscated + ".png";
    }

    /**
     * Appends "avatar/" to the files directory, adding slashes only where missing.
     */
    public static String getCacheDirPath() {
        String dirPath = ImageCache.getFilesDirPath();
        if (!dirPath.endsWith("/")) dirPath = dirPath + "/";
        dirPath = dirPath + "avatar";
        if (!dirPath.endsWith("/")) dirPath = dirPath + "/";
        return dirPath;
    }

    /**
     * Returns at once with the drawable already in memory, or null; a missing entry or forceReload
     * posts an ImageLoader to the worker, and listeners learn of a newer image through
     * onImageUpdated. With forceReload and an entry present, the old drawable is still returned.
     */
    public static Drawable getDrawable(Context context, String remotePath, boolean isAvatar, boolean forceReload) {
        initialize(context);
        remotePath = applyDemoPrefix(appContext, remotePath);
        if (!drawableCache.containsKey(remotePath) || forceReload) {
            ChatSyncManager syncManager = ChatSyncManager.getInstance(context);
            if (syncManager != null) {
                syncManager.postWorkerCallback(new ImageLoader(remotePath, context, syncManager, forceReload, isAvatar));
            }
            if (!drawableCache.containsKey(remotePath)) return null;
        }
        return drawableCache.get(remotePath);
    }

    /**
     * True only when a drawable is in memory and the stored timestamp is exactly 0, so the next
     * load downloads the image again. A missing prefs key reads as -1 here, so it counts as not
     * stale.
     */
    public static boolean isStale(Context context, String remotePath) {
        initialize(context);
        remotePath = applyDemoPrefix(appContext, remotePath);
        boolean stale = false;
        if (drawableCache.containsKey(remotePath)) {
            String relPath = stripFilesDir(getFilePath(remotePath));
            long cachedTimestamp = prefs.getLong(relPath, -1);
            if (cachedTimestamp == 0) stale = true;
        }
        return stale;
    }

    /**
     * Uploads the bitmap as PNG to "avatar/<key>.png" or "rooms/<key>.png". The bytes are
     * compressed before the metadata request so both callback branches upload the same data.
     */
    public static void uploadImage(String remotePath, boolean isAvatar, Bitmap bitmap, final ImageUploadCallback callback) {
        final String relativePath = applyDemoPrefix(appContext, remotePath);
        String storagePath = isAvatar ? "avatar/" : "rooms/";
        String fullRemotePath = storagePath + relativePath + ".png";
        try {
            StorageReference storage = FirebaseStorage.getInstance("gs://YOUR_PROJECT_ID.appspot.com").getReference();
            final StorageReference storageRef = storage.child(fullRemotePath);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            final byte[] data = baos.toByteArray();
            // A metadata success means the object exists, so after replacing it the stored time is
            // reset and the drawable dropped, making the next getDrawable reload it.
            storageRef.getMetadata().addOnSuccessListener(new OnSuccessListener<StorageMetadata>() {
                @Override
                public void onSuccess(StorageMetadata metadata) {
                    try {
                        UploadTask uploadTask = storageRef.putBytes(data);
                        uploadTask.addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                callback.onFailure();
                            } });
                        uploadTask.addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                            @Override
                            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                                resetTimestamp(relativePath);
                                drawableCache.remove(relativePath);
                                callback.onSuccess();
                            } });
                        uploadTask.addOnCanceledListener(new OnCanceledListener() {
                            @Override
                            public void onCanceled() {
                                callback.onFailure();
                            } });
                    } catch (Exception e) {
                        callback.onFailure();
                    }
                } }).addOnFailureListener(new OnFailureListener() {
                // A metadata failure, as for an object that does not exist yet, still uploads but
                // leaves the stored time and drawable untouched.
                @Override
                public void onFailure(Exception e) {
                    try {
                        UploadTask uploadTask = storageRef.putBytes(data);
                        uploadTask.addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                callback.onFailure();
                            } });
                        uploadTask.addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                            @Override
                            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                                callback.onSuccess();
                            } });
                        uploadTask.addOnCanceledListener(new OnCanceledListener() {
                            @Override
                            public void onCanceled() {
                                callback.onFailure();
                            } });
                    } catch (Exception e2) {
                        callback.onFailure();
                    }
                } });
        } catch (Exception e) {
            callback.onFailure();
        }
    }

    /**
     * Deletes the Storage object first; only on success are the local hashed file, stored time and
     * drawable removed before onSuccess.
     */
    public static void deleteImage(String remotePath, boolean isAvatar, final ImageUploadCallback callback) {
        final String relativePath = applyDemoPrefix(appContext, remotePath);
        String storagePath = isAvatar ? "avatar/" : "rooms/";
        String fullRemotePath = storagePath + relativePath + ".png";
        try {
            StorageReference storage = FirebaseStorage.getInstance("gs://YOUR_PROJECT_ID.appspot.com").getReference();
            final StorageReference storageRef = storage.child(fullRemotePath);
            storageRef.delete().addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void unused) {
                    deleteFile(getCacheFilePath(relativePath));
                    resetTimestamp(relativePath);
                    drawableCache.remove(relativePath);
                    callback.onSuccess();
                } }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    callback.onFailure();
                } });
        } catch (Exception e) {
            callback.onFailure();
        }
    }

    /**
     * Computed once from appContext and kept with a trailing slash.
     */
    private static String getFilesDirPath() {
        if (filesDirPath == null) {
            String dirPath = "" + appContext.getFilesDir();
            if (!dirPath.endsWith("/")) dirPath = dirPath + "/";
            filesDirPath = dirPath;
        }
        return filesDirPath;
    }

    /**
     * Example: "/data/x/files/avatar/u1.png" becomes "avatar/u1.png"; a path outside the files
     * directory comes back unchanged.
     */
    private static String stripFilesDir(String path) {
        String filesDir = ImageCache.getFilesDirPath();
        if (path.startsWith(filesDir)) path = path.substring(filesDir.length());
        return path;
    }

    // In demo mode keys get a "demo_" prefix with the demo number
    private static String applyDemoPrefix(Context context, String key) {
        // Example: demo number 3 turns "u1" into "demo_3u1". Keys already starting with "demo" are
        // left alone, which lets resetTimestamp and getFilePath apply the prefix again without
        // doubling it; with a null context or a settings error the key is returned as is.
        if (context != null) {
            try {
                SettingsStore settings = SettingsStore.getInstance(context);
                demoMode = settings.isDemo();
                if (demoMode) {
                    if (!key.startsWith("demo")) key = "demo_" + settings.getDemoNumber() + key;
                }
            } catch (Exception e) {
                return key;
            }
        }
        return key;
    }
}
