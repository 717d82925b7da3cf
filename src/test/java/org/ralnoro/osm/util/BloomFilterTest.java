/*
 * Checks BloomFilter's sizing formula, its membership test for long ids and IntNode keys, clear(),
 * and the text form that toString() writes and the String constructor reads back.
 */
package org.ralnoro.osm.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.ralnoro.osm.planet.impl.IntNode;

public class BloomFilterTest {

	@Test public void calcSizeAndKeys() {
		long[] size = new long[1];
		// The key count is returned, and the slot count comes back through the one-element array.
		assertEquals(7, BloomFilter.calcSizeAndKeys(1000, 0.01, size));
		// -1000 * ln(0.01) / ln(2)^2 slots at the optimum
		assertEquals(9585, size[0], 10);
		// more than Integer.MAX_VALUE * 8 slots do not fit
		BloomFilter.calcSizeAndKeys(Integer.MAX_VALUE, 1e-7, size);
		// -1 in size[0] marks a filter too large to build.
		assertEquals(-1, size[0]);
	}

	@Test public void putAndHasKey() {
		BloomFilter bloom = new BloomFilter(100000, 7);
		IntNode node = new IntNode("49.9917000", "8.4132100");
		assertFalse(bloom.hasKey(42));
		assertFalse(bloom.hasKey(node));
		bloom.put(42);
		bloom.put(node);
		assertTrue(bloom.hasKey(42));
		// A new IntNode with the same coordinates is found, so lookup goes by value and not by
		// instance.
		assertTrue(bloom.hasKey(new IntNode("49.9917000", "8.4132100")));
		assertFalse(bloom.hasKey(43));
		assertFalse(bloom.hasKey(new IntNode("49.9917000", "8.4132101")));
		bloom.clear();
		assertFalse(bloom.hasKey(42));
	}

	@Test public void stringRoundTrip() {
		BloomFilter bloom = new BloomFilter(1001, 5);
		bloom.put(42);
		BloomFilter copy = new BloomFilter(bloom.toString());
		assertEquals(bloom.toString(), copy.toString());
		// The text starts with the hash count and then the slot count, separated by colons.
		assertTrue(copy.toString().startsWith("5:1001:"));
		assertTrue(copy.hasKey(42));
		assertFalse(copy.hasKey(43));
	}
}
