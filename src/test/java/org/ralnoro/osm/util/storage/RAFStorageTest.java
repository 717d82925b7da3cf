/*
 * Checks RAFStorage, which keeps one fixed-size record per id in a file. It covers reads of ids
 * that were never stored, the stored zero element, overwriting a record, and reopening a file that
 * already holds data.
 */
package org.ralnoro.osm.util.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.ralnoro.osm.planet.impl.IntNode;

public class RAFStorageTest {

	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	private final IntNode a = new IntNode("49.9917000", "8.4132100");
	private final IntNode b = new IntNode("-33.8688000", "-151.2093000");

	@Test public void zeroAndNeverStoredElements() throws Exception {
		// The zero element given to the constructor is how an all-zero record is told apart from
		// an ordinary node.
		try (RAFStorage<IntNode> storage = new RAFStorage<>(tmp.newFile(), IntNode.ZERO_ELEMENT)) {
			storage.storeElement(1, a);
			storage.storeElement(3, b);
			// Storing the zero element at id 6 raises getMaxId() to 6, but the file does not grow
			// past id 3.
			storage.storeElement(6, IntNode.ZERO_ELEMENT);
			assertEquals(6, storage.getMaxId());
			assertEquals(a, storage.readElement(1));
			// a record of zero bytes inside the file
			assertNull(storage.readElement(2));
			assertEquals(b, storage.readElement(3));
			// past the file's end, which holds ids 0 to 3
			assertNull(storage.readElement(5));
			// The stored zero element comes back as the same instance, not as a copy.
			assertSame(IntNode.ZERO_ELEMENT, storage.readElement(6));
			assertNull(storage.readElement(7));
			// stored again with another element
			storage.storeElement(6, a);
			assertEquals(a, storage.readElement(6));
		}
	}

	/**
	 * A reopened file that already holds data ignores new stores, so id 1 keeps a. The length of
	 * 16 bytes is ids 0 and 1 at 8 bytes each.
	 */
	@Test public void existingFileIsReusedReadOnly() throws Exception {
		File file = tmp.newFile();
		try (RAFStorage<IntNode> storage = new RAFStorage<>(file, IntNode.ZERO_ELEMENT)) {
			storage.storeElement(1, a);
		}
		try (RAFStorage<IntNode> storage = new RAFStorage<>(file, IntNode.ZERO_ELEMENT)) {
			storage.storeElement(1, b);
			assertEquals(a, storage.readElement(1));
		}
		assertEquals(16, file.length());
	}
}
