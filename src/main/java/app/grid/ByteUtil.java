/*
 * Reports whether a signed byte is below zero, meaning its top bit is set.
 */
package app.grid;

/**
 * byte ops
 */
public final class ByteUtil {
    public static boolean isNegative(byte value) {
        return value < 0;
    }
}
