/*
 * Turns a Serializable object into a letters-only string and back, using Java serialization with
 * each byte written as two letters. serialize and deserialize are the pair callers use; the other
 * two methods do only the byte-to-letter mapping.
 */
package com.pelrelio.parent.dialogs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class ObjectStringCodec {

    // Each byte is stored as two letters 'a'..'p', one per nibble (high nibble first)
    public static byte[] hexToBytes(String hex) {
        // Input length must be even: an odd length throws inside the loop, and deserialize turns
        // that into its default value.
        byte[] decodedData = new byte[hex.length() / 2];
        for (int i = 0; i < hex.length(); i += 2) {
            decodedData[i / 2] = (byte) ((hex.charAt(i) - 'a') << 4);
            decodedData[i / 2] += (byte) ((hex.charAt(i + 1) - 'a'));
        }
        return decodedData;
    }

    public static Object deserialize(String encoded, Object defaultValue) throws IOException {
        // Null or empty input returns null, not defaultValue; defaultValue covers only failed
        // decoding or deserialization.
        if (encoded == null || encoded.length() == 0)
            return null;

        try {
            byte[] buf = hexToBytes(encoded);
            ByteArrayInputStream bais=new ByteArrayInputStream(buf);
            ObjectInputStream ois=new ObjectInputStream(bais);
            return ois.readObject();
        } catch (Exception ex) {
        }

        return defaultValue;
    }

    public static String bytesToHex(byte[] bytes) {
        StringBuffer ret = new StringBuffer();
        for (int i = 0; i < bytes.length; ++i) {
            // Example: byte 0x3C becomes 'd' then 'm'. Byte -1 becomes 'p','p', because the
            // shifted value is masked to four bits.
            ret.append((char) ('a' + (bytes[i] >> 4 & 0xf)));
            ret.append((char) ('a' + (bytes[i] & 0xf)));
        }
        return ret.toString();
    }

    public static String serialize(Serializable obj) throws IOException {
        if (obj == null)
            return "";

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(obj);
            oos.close();
            return bytesToHex(baos.toByteArray());
        } catch (Exception ex) {
        }

        return "";
    }
}
