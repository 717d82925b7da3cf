/*
 * Lets an element turn itself into bytes and build a new element from bytes.
 */
package org.ralnoro.osm.util;

public interface Storable<E> {
	byte[] getBytes();
	int getDatasetLength();
	E createFromBytes(byte[] bytes);
}
