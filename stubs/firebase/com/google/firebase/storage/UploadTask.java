// In-process stand-in for the Firebase Storage client, written for this project.
package com.google.firebase.storage;

import java.io.File;
import java.nio.file.Files;

/** Stores bytes as an object, replacing any object at the same path. */
public class UploadTask extends StorageTask<UploadTask.TaskSnapshot> {
    public class TaskSnapshot {
        private final StorageMetadata metadata;

        TaskSnapshot(StorageMetadata metadata) {
            this.metadata = metadata;
        }

        public long getBytesTransferred() {
            return metadata.getSizeBytes();
        }

        public StorageMetadata getMetadata() {
            return metadata;
        }
    }

    private final StorageReference ref;
    private final byte[] bytes;

    UploadTask(StorageReference ref, byte[] bytes) {
        this.ref = ref;
        this.bytes = bytes.clone();
    }

    @Override
    TaskSnapshot run() throws Exception {
        File target = ref.file();
        if (target == null) throw new StorageException(StorageException.ERROR_UNKNOWN, 400, "Cannot upload to the root", null);
        long previous = target.isFile() ? target.lastModified() : 0;
        target.getParentFile().mkdirs();
        Files.write(target.toPath(), bytes);
        // The updated time must change on every upload, even within one clock tick.
        target.setLastModified(Math.max(System.currentTimeMillis(), previous + 1));
        return new TaskSnapshot(new StorageMetadata(ref.getPath(), target.lastModified(), target.length()));
    }
}
