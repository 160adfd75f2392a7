/*
 * Rounds requested element counts up to array lengths whose byte size is 2^i − 12, for int and
 * long arrays.
 */
package app.collections;

/**
 * size management
 */
class Capacity {
    public static int capacityForInts(int count) {
        return roundUpSize(count * 4) / 4;
    }

    public static int capacityForLongs(int count) {
        return roundUpSize(count * 8) / 8;
    }

    /**
     * Example: 40 bytes rounds up to 64 − 12 = 52; a size above every candidate is returned
     * unchanged.
     */
    public static int roundUpSize(int size) {
        for (int i = 4; i < 32; i++) {
            int candidate = (1 << i) - (3 * 4);
            if (size <= candidate) {
                return candidate;
            }
        }
        return size;
    }
}
