/*
 * Growable long array with the same growth rule as the int list, plus a linear contains scan and a
 * capacity request by absolute length.
 */
package app.collections;

import java.util.RandomAccess;

public class LongList implements RandomAccess {
    protected long[] items;
    protected int size;

    public LongList(int initSize) {
        this.items = new long[initSize];
        this.size = 0;
    }

    public void clear() {
        this.size = 0;
    }

    /**
     * Scans only the used prefix, so values left behind by clear no longer match.
     */
    public boolean contains(long value) {
        for (int i = 0; i < this.size; i++) {
            if (this.items[i] == value) {
                return true;
            }
        }
        return false;
    }

    protected final void grow(int increment) {
        int target = this.size + increment;
        if (target >= this.items.length) {
            long[] newItems = new long[Capacity.capacityForLongs(increment < 8 ? target * 2 : target)];
            System.arraycopy(this.items, 0, newItems, 0, this.size);
            this.items = newItems;
        }
    }

    /**
     * Takes a total length, not an increment: grows only when target exceeds the array length and
     * hands grow target − size, which grow doubles when it is under 8.
     */
    public void ensureCapacity(int target) {
        int total = this.items.length;
        if (target > total) {
            grow(target - this.size);
        }
    }

    public final long get(int index) {
        return this.items[index];
    }

    public final void add(long value) {
        grow(1);
        long[] values = this.items;
        int insertAt = this.size;
        this.size = insertAt + 1;
        values[insertAt] = value;
    }

    public final int getSize() {
        return this.size;
    }
}
