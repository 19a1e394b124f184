/*
 * Builds Firebase Realtime Database references and slash-joined path strings for rooms and users.
 * Every path starts with one of two node keys resolved through
 * com.pelrelio.sync.DatabasePaths.resolvePath, followed by a room or user id and an optional child
 * key, and the reference methods point at the same nodes the string methods spell out.
 */
package com.pelrelio.familychat.service;

import com.pelrelio.sync.SyncUtils;
import com.pelrelio.sync.UserSession;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

/**
 * Firebase database references and path helpers for Family Chat.
 */
public class DatabasePaths extends SyncUtils {

   // ===== Firebase DatabaseReference helpers =====

   public static DatabaseReference getMessagesRef(String roomId) {
      return FirebaseDatabase.getInstance().getReference()
            .child(getMainNodeKey())
            .child(roomId)
            .child("ms");
   }

   public static DatabaseReference getDataRef(String roomId) {
      return FirebaseDatabase.getInstance().getReference()
            .child(getMainNodeKey())
            .child(roomId)
            .child("da");
   }

   public static DatabaseReference getCurrentUserRef() {
      return getUserRef(UserSession.getUserId());
   }

   /**
    * Builds the same string as getUserRootPath and passes it whole to a single child call.
    */
   public static DatabaseReference getUserRef(String userId) {
      return FirebaseDatabase.getInstance().getReference()
            .child(getUserNodeKey() + "/" + userId + "/");
   }

   // ===== Firebase direct paths =====

   public static String getCurrentUserPath() {
      return getUserRootPath(UserSession.getUserId());
   }

   public static String getNamePath(String userId) {
      return getUserNodeKey() + "/" + userId + "/na";
   }

   /**
    * Returns the same string as getUserRootPath.
    */
   public static String getUserBasePath(String userId) {
      return getUserNodeKey() + "/" + userId + "/";
   }

   public static String getUserRootPath(String userId) {
      return getUserNodeKey() + "/" + userId + "/";
   }

   // ===== Direct node/key paths =====

   public static String getMainNodeKey() { return com.pelrelio.sync.DatabasePaths.resolvePath("mn"); }

   /**
    * Fully qualified because this class shares its simple name with the sync package's
    * DatabasePaths.
    */
   public static String getUserNodeKey() { return com.pelrelio.sync.DatabasePaths.resolvePath("my"); }

   public static String getNodePath(String roomId) {
      return getMainNodeKey() + "/" + roomId + "/";
   }

   public static String getDataPath(String roomId) {
      return getMainNodeKey() + "/" + roomId + "/da";
   }

   /**
    * Example: roomId "r1" gives the main node key followed by "/r1/da/na".
    */
   public static String getDataNamePath(String roomId) {
      return getMainNodeKey() + "/" + roomId + "/da/na";
   }
}
