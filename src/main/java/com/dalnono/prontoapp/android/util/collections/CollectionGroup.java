/*
 * Sorts groups by their numeric order, then by title; equality follows the same comparison.
 */
package com.dalnono.prontoapp.android.util.collections;

/**
 * A group of a GroupedCollection: its header title and its place among the groups.
 */
public class CollectionGroup implements Comparable<CollectionGroup> {
    private String title;
    private long order;

    public CollectionGroup(String title, long order) {
        this.title = title;
        this.order = order;
    }

    public String getTitle() {
        return title;
    }

    public int compareTo(CollectionGroup other) {
        // Example: order 1 "Zed" sorts before order 2 "Abc"; with equal order, the titles decide,
        // so "Abc" comes first.
        return order < other.order ? -1 : order > other.order ? 1 : title.compareTo(other.title);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CollectionGroup && compareTo((CollectionGroup) o) == 0;
    }

    @Override
    public int hashCode() {
        // Equal groups always share a title, so hashing the title alone stays consistent with
        // equals.
        return title.hashCode();
    }

    @Override
    public String toString() {
        return title;
    }
}
