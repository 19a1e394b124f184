// In-process stand-in for the Firebase Storage client, written for this project.
package com.google.firebase.storage;

import java.io.File;
import java.nio.file.Files;

/**
 * Storage kept as files in a folder of this machine (java.io.tmpdir/firebase-storage-stand-in
 * unless a test sets another), not on the network. All bucket URLs share that one folder, so the
 * placeholder bucket names used by the callers all reach the same objects.
 */
public class FirebaseStorage {
    private static final File DEFAULT_FOLDER =
            new File(System.getProperty("java.io.tmpdir"), "firebase-storage-stand-in");
    private static volatile File rootFolder = DEFAULT_FOLDER;

    private final String bucketUrl;

    private FirebaseStorage(String bucketUrl) {
        this.bucketUrl = bucketUrl;
    }

    public static FirebaseStorage getInstance() {
        // Google Maps' getInstance() counterpart in Firebase gives the app's configured bucket and
        // the same instance on every call; this stub makes a new instance each time, with a fixed
        // bucket name.
        return new FirebaseStorage("gs://default");
    }

    public static FirebaseStorage getInstance(String url) {
        if (url == null) throw new IllegalArgumentException("url must not be null");
        return new FirebaseStorage(url);
    }

    public StorageReference getReference() {
        return new StorageReference("");
    }

    public StorageReference getReference(String location) {
        return new StorageReference(location);
    }

    @Override
    public String toString() {
        return "FirebaseStorage(" + bucketUrl + ")";
    }

    // ----- stand-in hooks (not in the Firebase API) -----

    /** Stand-in only: the folder that holds the objects, one file per object path. */
    public static File getRootFolder() {
        return rootFolder;
    }

    /** Stand-in only: keeps objects in another folder (null goes back to the default one). */
    public static void setRootFolderForTests(File folder) {
        rootFolder = folder == null ? DEFAULT_FOLDER : folder;
    }

    /** Stand-in only: deletes every stored object (the contents of the current folder). */
    public static void resetForTests() {
        deleteContents(rootFolder);
    }

    private static void deleteContents(File folder) {
        File[] children = folder.listFiles();
        if (children == null) return;
        for (File child : children) {
            if (child.isDirectory() && !Files.isSymbolicLink(child.toPath())) deleteContents(child);
            child.delete();
        }
    }
}
