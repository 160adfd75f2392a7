/*
 * Wraps a java.security.Signature that must already be initialised for verification, feeding it
 * strings as UTF-8 bytes, ints as four little-endian bytes and floats by their raw bit pattern
 * before checking the signature bytes. Failures during an update are printed and skipped, and
 * verify returns false on any exception.
 */
package fr.torralio.android.crosswords.cache;

import fr.torralio.android.common.StringUtils;

import java.security.Signature;

public class SignatureVerifier {
    private Signature sig;
    private byte[] buffer = new byte[4];

    public SignatureVerifier(Signature sig) {
        this.sig = sig;
    }

    public void updateString(String value) {
        try {
            // A null value is fed as an empty string, so null and "" contribute the same bytes.
            sig.update(StringUtils.nullToEmpty(value).getBytes("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateFloat(float value) {
        // 1.0f has raw bits 0x3F800000, so the bytes fed are 00 00 80 3F.
        updateInt(Float.floatToRawIntBits(value));
    }

    public void updateByte(byte b) {
        try {
            sig.update(b);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Feeds the value in little-endian byte order
    public void updateInt(int value) {
        try {
            buffer[0] = (byte) (value & 0xff);
            buffer[1] = (byte) (value >>> 8 & 0xff);
            buffer[2] = (byte) (value >>> 16 & 0xff);
            buffer[3] = (byte) (value >>> 24 & 0xff);
            sig.update(buffer);
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    public boolean verify(byte[] signature) {
        try {
            return sig.verify(signature);
        } catch (Exception e) {

            e.printStackTrace();
            return false;
        }
    }

}
