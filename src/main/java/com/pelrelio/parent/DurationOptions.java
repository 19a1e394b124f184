/*
 * Static helpers and constant tables for the parent app: timeout levels, a list of known installer
 * packages, camera packages, MD5 hex hashing with an optional salt, a character-rotating code
 * transform, app font loading and a token format check. The only state is the static arrays, which
 * any caller can read or overwrite. hashWithSalt builds on md5Hex, and isKnownInstaller reads
 * knownInstallers.
 */
package com.pelrelio.parent;

import android.content.Context;
import android.graphics.Typeface;

import androidx.core.content.res.ResourcesCompat;

import com.pelrelio.blabloo.R;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DurationOptions {
	 
    public static final int[] timeoutLevels=new int[]{
    	    10, 30, 60, Integer.MAX_VALUE
    };
    public static final int[] timeoutLevelsBackup=new int[]{
    	    10, 30, 60, Integer.MAX_VALUE
    };
    /**
     * Matched exactly but case-insensitively by isKnownInstaller; any package name not listed here
     * is reported as unknown.
     */
    private static final String[] knownInstallers = new String[] { "com.android.vending","com.android.packageinstaller",
    	    "com.google.android.dialer", "com.android.dialer","com.google.android.packageinstaller", 
    	    "cm.aptoide.pt", "com.pelrelio.blabloochat", "com.pelrelio.blabloocompass"};
    
    //--------
    public static final String[] cameraPackages=new String[]{
    	    "com.mediatek.camera"
    	};
    
    public static String md5Hex(String message) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] bytes = message.getBytes();
            md.update(bytes, 0, bytes.length);
            // Signum 1 makes the digest read as a positive number, so no minus sign appears;
            // toString(16) drops leading zero digits, which the loop below puts back.
            String hash=new BigInteger(1, md.digest()).toString(16).toUpperCase();
            // Pads to the 32 hex digits of a 16-byte digest; for example a digest whose first byte
            // is 0x0A prints as 31 digits and gets one leading zero.
            while(hash.length()<32){
                hash="0"+hash;
            }
            return hash;
        } catch (NoSuchAlgorithmException e) {
        }
        // Reached only when MD5 is unavailable; callers then get an empty string instead of an
        // exception.
        return "";
    }
    //---------------------------------------------------------------------------------------------------------------
    public static Typeface loadAppFont(Context context){
        return ResourcesCompat.getFont(context, R.font.avenirnextcyr_medium);

    }
    //---------------------------------------------------------------------------------------------------------------
    public static String hashWithSalt(String source, String salt){
    	// The salt goes before the lowercased source and the hex is lowercased, so "AbC" and "abc"
    	// give the same hash for the same salt.
    	return DurationOptions.md5Hex(salt+source.toLowerCase()).toLowerCase();
    }
    
  //---------------------------------------------------------------------------------------------------------------
    public static String transformCode(String code) {
        String result = "";
		try {
			// Example: "pABCDEFGHIJ" keeps prefix "p", rotates suffix "ABCDEFGHIJ" to
			// "CDEFGHIJAB", reverses it to "BAJIHGFEDC" and returns "pBAJIHGFEDC".
			String prefix = code.substring(0, 1);
            String suffix = code.substring(1);
            // Moves the last eight characters to the front; a suffix shorter than eight makes
            // substring throw, and the catch turns that into an empty result.
            suffix = suffix.substring(suffix.length() - 8) + suffix.substring(0, suffix.length() - 8);
            suffix = (new StringBuilder(suffix)).reverse().toString();
            result = (prefix + suffix);
        } catch (Exception ex) {
        	return "";
        }
        return result;
    }
    
    //---------------------------------------------------------------------------------------------------------------
    public static boolean isKnownInstaller(String packageName) {
        for (String installer : knownInstallers) {
            // equalsIgnoreCase returns false for null, so a null package name falls through to
            // false.
            if (installer.equalsIgnoreCase(packageName)) {
                return true;
            }
        }
        return false;
	}
    
    //---------------------------------------------------------------------------------------------------------------
    public static boolean isValidToken(Context context, String code, boolean allowDemo) {
	    int tempLength = code.length();
	    // A null code throws here, before the demo check; otherwise the format needs only a
	    // leading "b" and 32 or 33 characters, with no check on the remaining characters.
	    boolean validFormat = code.startsWith("b") && (tempLength == 32 || tempLength == 33);

        // el codigo de demo solo vale si se permite
        if (!allowDemo && code.equals("b00000000000000000000000000000000")) {
            return false;
        }
        return validFormat;
    }
}
