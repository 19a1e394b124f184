/*
 * Worker-thread job posted by ImageCache.getDrawable that turns a cache key into an in-memory
 * drawable. It derives the full file path, the hashed local file and the prefs key, decodes the
 * local file when one exists with a nonzero stored timestamp, and otherwise may queue a download
 * through ImageCache.enqueueDownload.
 */
package com.pelrelio.familychat.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import com.pelrelio.sync.ChatSyncManager;

import java.io.File;

final class ImageLoader implements Runnable {
   final String key;
   final Context context;
   final ChatSyncManager syncManager;
   final boolean forceRefresh;
   final boolean isAvatar;

   ImageLoader(String key, Context context, ChatSyncManager syncManager, boolean forceRefresh, boolean isAvatar) {
      this.key = key;
      this.context = context;
      this.syncManager = syncManager;
      this.forceRefresh = forceRefresh;
      this.isAvatar = isAvatar;
   }

   @Override
   public void run() {
      String remotePath = ImageCache.getFilePath(this.key);
      String localPath = ImageCache.getCacheFilePath(this.key);
      String relPath = ImageCache.toRelativeKey(remotePath);
      File cachedFile = ImageCache.getCachedFile(this.key);
      long cachedTimestamp = ImageCache.prefs.getLong(relPath, 0L);
      // A local file is used only with a nonzero stored timestamp; 0, also the default for a
      // missing key, means the file must be fetched again.
      if (cachedFile != null && cachedTimestamp != 0L) {
         try {
            Bitmap bitmap = BitmapFactory.decodeFile(cachedFile.getAbsolutePath());
            if (bitmap != null) {
               BitmapDrawable drawable = new BitmapDrawable(this.context.getApplicationContext().getResources(), bitmap);
               ImageCache.drawableCache.put(this.key, drawable);
               this.syncManager.postDelayed(new DelayedNotifier(this, remotePath, localPath), 1000L);
            } else {
               // An undecodable file gets timestamp 0, so the next request downloads it instead of
               // retrying the decode.
               ImageCache.resetTimestamp(this.key);
            }
         } catch (Exception e) {
            ImageCache.resetTimestamp(this.key);
         }
      } else if (this.forceRefresh || cachedTimestamp == 0L) {
         ImageCache.enqueueDownload(this.context, remotePath, localPath, this.isAvatar);
      }

   }
}
