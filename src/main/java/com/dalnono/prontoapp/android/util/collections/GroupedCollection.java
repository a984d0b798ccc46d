/*
 * Keeps a flat list of elements and, after every change made through add, remove, addAll,
 * removeAll or retainAll, rebuilds a grouped view of them. group() asks the resolver for each
 * element's groups, fills a map from group to element list, sorts each list with the optional
 * comparator, sorts the groups, then flattens them into one list where each group header is
 * followed by its elements. The map, the sorted group list and the compound list always derive
 * from collectionData and are only consistent after group() has run. Plain reads such as size,
 * contains and iterator go straight to the element list.
 */
package com.dalnono.prontoapp.android.util.collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GroupedCollection<T> implements Collection<T> {
    /**
     * Group keys live in a HashMap, so grouping relies on CollectionGroup's equals and hashCode.
     */
    private Map<CollectionGroup, Collection<T>> groupsData = new HashMap<CollectionGroup, Collection<T>>();
    private Collection<CollectionGroup> groups = new ArrayList<CollectionGroup>();

    private Collection<T> collectionData = new ArrayList<T>();
    /**
     * Mixed list of CollectionGroup headers and T elements. An element returned in two groups
     * appears twice here.
     */
    private List<Object> compoundGroupedList = new ArrayList<Object>();
    private GroupResolver<T> resolver;
    private Comparator<T> valuesComparator;

    public GroupedCollection(GroupResolver resolver, Comparator<T> valuesComparator) {
	// comparator may be null here
	this.resolver = resolver;
	this.valuesComparator = valuesComparator;
    }

    /**
     * Process this collection according to resolver and pack groups data. All these data will be
     * resorted/regrouped
     */
    protected void group() {
	groupsData.clear();
	groups.clear();
	compoundGroupedList.clear();

	for (T elem : collectionData) {
	    // The resolver must return a non-null collection; an empty one leaves the element out of
	    // every group and out of the compound list.
	    Collection<CollectionGroup> newGroups = resolver.resolveGroup(elem);
	    for (CollectionGroup eachGroup : newGroups) {
		if (!groupsData.containsKey(eachGroup)) {
		    List<T> groupData = new ArrayList<T>();
		    groupsData.put(eachGroup, groupData);
		}
		groupsData.get(eachGroup).add(elem);
	    }
	}

	// Store sorted data
	if (valuesComparator != null) {
	    for (Collection<T> gd : groupsData.values()) {
		// The cast holds because every value is the ArrayList created above.
		Collections.sort((List<T>) gd, valuesComparator);
	    }
	}

	// Sort groups
	groups.addAll(groupsData.keySet());
	// Collections.sort needs CollectionGroup elements to be mutually comparable, or it throws
	// ClassCastException.
	Collections.sort((List<CollectionGroup>) groups);

	// Now pack into one - colleciton with group headers
	for (CollectionGroup eachGroup : groups) {
	    compoundGroupedList.add(eachGroup);
	    compoundGroupedList.addAll(groupsData.get(eachGroup));
	}
    }

    public List<Object> getCompoundGroupedList() {
	return compoundGroupedList;
    }

    public Collection<CollectionGroup> getGroups() {
	return groups;
    }

    /**
     * Matches on title rather than on group identity, returns the first group with that title, and
     * returns null when none matches.
     */
    public Collection<T> getGroupData(String group) {
	for (CollectionGroup eachGroup : groups) {
	    if (eachGroup.getTitle().equals(group)) {
		return groupsData.get(eachGroup);
	    }
	}
	return null;
    }

    @Override
    public int size() {
	return collectionData.size();
    }

    /**
     * Counts headers plus every group membership: 3 elements in 2 groups, one of them in both,
     * gives 2 + 4 = 6, while size() gives 3.
     */
    public int sizeWithGroups() {
	return compoundGroupedList.size();
    }

    public int groupsCount() {
	return groups.size();
    }

    @Override
    public boolean isEmpty() {
	return collectionData.isEmpty();
    }

    @Override
    public boolean contains(Object o) {
	return collectionData.contains(o);
    }

    @Override
    public Iterator<T> iterator() {
	return collectionData.iterator();
    }

    @Override
    public Object[] toArray() {
	return collectionData.toArray();
    }

    @Override
    public <T> T[] toArray(T[] a) {
	return collectionData.toArray(a);
    }

    @Override
    public boolean add(T elem) {
	boolean changed = collectionData.add(elem);
	group();
	return changed;
    }

    @Override
    public boolean remove(Object o) {
	boolean changed = collectionData.remove(o);
	group();
	return changed;
    }

    @Override
    public boolean containsAll(Collection<?> c) {
	return collectionData.containsAll(c);
    }

    @Override
    public boolean addAll(Collection<? extends T> c) {
	boolean changed = collectionData.addAll(c);
	group();
	return changed;
    }

    @Override
    public boolean removeAll(Collection<?> c) {
	boolean changed = collectionData.removeAll(c);
	group();
	return changed;
    }

    @Override
    public boolean retainAll(Collection<?> c) {
	boolean changed = collectionData.retainAll(c);
	group();
	return changed;
    }

    /**
     * Regroups without changing the elements, for cases where something read by the resolver or
     * comparator has changed.
     */
    public void refresh() {
	group();
    }

    @Override
    public void clear() {
	// Clears every structure directly instead of calling group(), which would give the same empty
	// result.
	groupsData.clear();
	groups.clear();
	compoundGroupedList.clear();
	collectionData.clear();
    }
}
