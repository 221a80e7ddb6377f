/*
 * Wraps a fixed array for the wheel: the index is checked against the array, null elements become
 * an empty label, and indices outside the array return null, which WheelView skips when drawing.
 */
package com.elvania.crm.widget.wheelview;

/**
 * Wheel adapter over an array; each item shows as its toString().
 */
public class ArrayWheelAdapter<T> implements WheelAdapter {

    private final T[] items;
    private final int length;

    /**
     * @param items  the items
     * @param length the maximum length of an item's text
     */
    public ArrayWheelAdapter(T[] items, int length) {
        this.items = items;
        // Returned as given by getMaximumLength; the item texts are not cut to it here.
        this.length = length;
    }

    @Override
    public String getItem(int index) {
        if (index >= 0 && index < items.length) {
            return items[index] == null ? "" : items[index].toString();
        }
        return null;
    }

    @Override
    public int getItemsCount() {
        return items.length;
    }

    @Override
    public int getMaximumLength() {
        return length;
    }
}
