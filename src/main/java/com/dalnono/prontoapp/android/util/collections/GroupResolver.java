/*
 * Callback that maps one element to the groups it belongs in.
 */
package com.dalnono.prontoapp.android.util.collections;

import java.util.Collection;

public interface GroupResolver<T> {
	Collection<CollectionGroup> resolveGroup(T elem);
}
