package org.ralnoro.osm.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stores and reads elements by int id; being Closeable, it is released with close().
 */
public interface Storage<E extends Storable<E>> extends Closeable {
	public interface Entry<E> {
		int getId();
		E getElement();
	}
	
	void storeElement(int id, E element) throws IOException;
	E readElement(int id) throws IOException;
	
	/**
	 * Returns the highest id that has been stored.
	 */
	int getMaxId();
	
	/**
	 * Returns the size of the associated storage in bytes.
	 */
	long getSize();
	
	InputStream getData() throws IOException;
}
