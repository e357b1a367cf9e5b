/*
 * Collects elements and picks the lightest result for the count. No adds give the shared empty
 * list, one add gives a singleton, and two or more give the ArrayList that was grown.
 */
package com.torronix.scan.plugin.internal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Builds a list without allocating a backing list until a second element is added,
 * then starting with a capacity of 4.
 */
public final class ListBuilder<T> {

    private List<T> items;
    private T firstItem;

    public static <T> List<T> copyOf(List<T> list) {
        ListBuilder<T> listBuilder = new ListBuilder<>();
        list.forEach(listBuilder::add);
        return listBuilder.build();
    }

    public ListBuilder<T> add(T t) {
        if (items == null) {
            if (firstItem == null) {
                firstItem = t;
            } else {
                // On the second add, the held first item and the new one move into a list of
                // capacity 4. For example, adding a then b gives [a, b], and later adds append to
                // it.
                items = new ArrayList<>(4);
                items.add(firstItem);
                items.add(t);
            }
        } else {
            items.add(t);
        }
        return this;
    }

    public List<T> build() {
        // Results for zero or one element come from Collections and are immutable, while two or
        // more return the builder's own mutable list.
        if (firstItem == null) {
            return Collections.emptyList();
        }
        if (items == null) {
            return Collections.singletonList(firstItem);
        }
        return items;
    }

}
