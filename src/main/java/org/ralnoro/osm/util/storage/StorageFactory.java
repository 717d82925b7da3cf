/*
 * Creates Storage instances, either with no argument or for a given file.
 */
package org.ralnoro.osm.util.storage;

import java.io.File;
import java.io.IOException;

import org.ralnoro.osm.util.Storage;

public interface StorageFactory<S extends Storage<?>> {
	
	S create() throws IOException;
	
	S create(File file) throws IOException;
}
