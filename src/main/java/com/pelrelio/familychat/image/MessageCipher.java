/*
 * Encrypts and decrypts message text with AES, using a key derived only from the sender's uid. Any
 * side that knows who sent a message can therefore read it. The cipher output travels as Base64
 * without line breaks.
 */
package com.pelrelio.familychat.image;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The message text cipher: AES with a key made from the sender's uid, sent as Base64 ("tx").
 */
public class MessageCipher {

    private static SecretKeySpec keyFor(String senderUid) throws Exception {
        // The key is the first 16 bytes of the SHA-256 hash of the uid in UTF-8, giving a 128-bit
        // AES key. The same uid always yields the same key.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(senderUid.getBytes(StandardCharsets.UTF_8));
        byte[] key = new byte[16];
        System.arraycopy(hash, 0, key, 0, 16);
        return new SecretKeySpec(key, "AES");
    }

    public static String encrypt(String senderUid, String text) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, keyFor(senderUid));
            return Base64.encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (Exception e) {
            // Any failure, such as a null uid or null text, gives an empty string instead of an
            // exception.
            return "";
        }
    }

    /**
     * A text that does not decrypt with the sender's key is returned as it is.
     */
    public static String decrypt(String senderUid, String cipherText) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, keyFor(senderUid));
            return new String(cipher.doFinal(Base64.decode(cipherText, Base64.NO_WRAP)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // A null uid or text that is not valid Base64 also ends up here.
            return cipherText;
        }
    }
}
