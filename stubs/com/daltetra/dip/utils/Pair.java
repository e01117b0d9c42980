// Stand-in for the DIP platform's Pair: an immutable pair with public first/second fields.
package com.daltetra.dip.utils;

public class Pair<A, B> {
    public final A first;
    public final B second;

    public Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }
}
