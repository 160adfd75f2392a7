/*
 * Growable int array: add calls ensureCapacity before writing at index size, and only the first
 * size entries count as content.
 */
package app.collections;

import java.util.RandomAccess;

public class IntList implements RandomAccess {
    protected int[] items;
    protected int size;

    public IntList() {
        this(4);
    }

    /**
     * Keeps the array and its stale values; only the count resets.
     */
    public void clear() {
        this.size = 0;
    }

    public final int getSize() {
        return this.size;
    }

    public final int get(int index) {
        return this.items[index];
    }

    /**
     * Grows once size + increment reaches the length, so one slot stays spare, and increments
     * under 8 double the target. Example: size 4, length 5, add gives target 5, request 10, so 13
     * ints.
     */
    protected final void ensureCapacity(int increment) {
        int target = this.size + increment;
        if (target >= this.items.length) {
            int[] newItems = new int[Capacity.capacityForInts(increment < 8 ? target * 2 : target)];
            System.arraycopy(this.items, 0, newItems, 0, this.size);
            this.items = newItems;
        }
    }

    public IntList(int capacity) {
        this.items = new int[capacity];
        this.size = 0;
    }

    public final void set(int index, int value) {
        this.items[index] = value;
    }

    public final void add(int value) {
        ensureCapacity(1);
        int[] values = this.items;
        int index = this.size;
        this.size = index + 1;
        values[index] = value;
    }
}
