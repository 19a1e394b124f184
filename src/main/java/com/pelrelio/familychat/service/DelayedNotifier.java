/*
 * Runs a second after ImageLoader caches a decoded drawable: it tells ImageCache listeners the
 * image changed, then, for a forced refresh, queues a download so the remote copy is still
 * checked.
 */
package com.pelrelio.familychat.service;

class DelayedNotifier implements Runnable {
   final String remotePath;
   final String localPath;
   final ImageLoader loader;

   DelayedNotifier(final ImageLoader loader, String remotePath, String localPath) {
      this.loader = loader;
      this.remotePath = remotePath;
      this.localPath = localPath;
   }

   @Override
   public void run() {
      ImageCache.notifyImageUpdated(this.remotePath);
      if (this.loader.forceRefresh) {
         ImageCache.enqueueDownload(this.loader.context, this.remotePath, this.localPath, this.loader.isAvatar);
      }

   }
}
