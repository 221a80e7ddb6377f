/*
 * Holds two public, mutable values of any types and prints them as Pair{first, second}.
 */
package com.meizu.platform.base;

/**
 * A pair whose two values can be changed in place.
 */
public class Pair<F, S> {
    public F first;
    public S second;

    public Pair(F first, S second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public String toString() {
        return "Pair{" + first + ", " + second + "}";
    }
}
