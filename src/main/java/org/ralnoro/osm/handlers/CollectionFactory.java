/*
 * Supplies a new collection each time a handler starts a group of ids.
 */
package org.ralnoro.osm.handlers;

import java.util.Collection;

public interface CollectionFactory<E> {

	Collection<E> create();
}
