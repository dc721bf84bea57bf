// Stand-in for the QuickBlox chat SDK.
package com.quickblox.core.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.stream.Collectors;

/**
 * A list that prints as its items joined with commas, the way a request parameter carries it.
 */
public class StringifyArrayList<E> extends ArrayList<E> {

    public StringifyArrayList() {
    }

    public StringifyArrayList(Collection<? extends E> items) {
        super(items);
    }

    @Override
    public String toString() {
        return stream().map(String::valueOf).collect(Collectors.joining(","));
    }
}
