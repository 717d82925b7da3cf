/*
 * Builds the state that the two passes share and hands out their handlers in order. A Bloom filter
 * sized from the expected node count and false-positive rate, a map of possibly duplicated node
 * positions, a map of references to check, and the two result sets are all created here and passed
 * to both handlers. nextHandler finishes the current pass (results first, then cleanup) before
 * setting up the next one. It returns null once both passes are done.
 */
package org.ralnoro.osm.handlers;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Collection;
import java.util.Formatter;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.ralnoro.osm.planet.Distance;
import org.ralnoro.osm.planet.Node;
import org.ralnoro.osm.planet.NodeFactory;
import org.ralnoro.osm.util.BloomFilter;
import org.ralnoro.osm.util.Storable;
import org.ralnoro.osm.util.Storage;

public class PlanetHandler<E extends Node & Storable<E>> {

	private final AbstractRunHandler[] handlers;
	/**
	 * -1 means no pass has started yet. It is advanced before each handler is set up.
	 */
	private int run = -1;

	public PlanetHandler(PrintStream ps, NodeFactory<E> nodeFactory, int statusInfo, int nodeCount, Storage<E> nodeStorage, Distance distance, double minWayDistMeters, double fprate) throws IOException {

		Formatter output = new Formatter(ps);

		long[] sizeOut = new long[1];
		// The slot count is written into sizeOut[0], and the number of hash functions is returned.
		int keys = BloomFilter.calcSizeAndKeys(nodeCount, fprate, sizeOut);
		// Shifting by 23 divides by 8 * 2^20, which turns a count of one-bit slots into megabytes.
		output.format("Setting up bloom filter for node double check, using %d slots with %d hash functions (%d MB)%n", sizeOut[0], keys, sizeOut[0] >> 23);
		BloomFilter bloom = new BloomFilter(sizeOut[0], keys);

		// Keyed by node position. Pass 1 adds positions that the filter reports as already seen,
		// and pass 2 fills in the ids that use them.
		Map<E, Collection<Integer>> doubles = new TreeMap<E, Collection<Integer>>();
		Map<Integer, Collection<Integer>> references = new TreeMap<Integer, Collection<Integer>>();
		Collection<Integer> invalidCoastlineWays = new TreeSet<Integer>();
		Collection<Integer> tooShortWays = new TreeSet<Integer>();

		// TreeSet keeps each group sorted and ignores duplicates, so adding the same id twice does
		// not inflate a count.
		CollectionFactory<Integer> factory = new CollectionFactory<Integer>() {

			@Override
			public Collection<Integer> create() {
				return new TreeSet<Integer>();
			}
		};

		handlers = new AbstractRunHandler[] { new Run1Handler<E>(output, nodeFactory, statusInfo, factory, doubles, references, nodeStorage, bloom, invalidCoastlineWays),
				new Run2Handler<E>(output, nodeFactory, statusInfo, factory, doubles, references, nodeStorage, bloom, distance, minWayDistMeters, tooShortWays), };
	}

	public int getTotalRuns() {
		return handlers.length;
	}

	public AbstractRunHandler nextHandler(PrintStream success) throws IOException {
		finishRun(success);
		if (++run < handlers.length) {
			handlers[run].setup();
			return handlers[run];
		}
		return null;
	}

	private void finishRun(PrintStream success) throws IOException {
		// The guard skips the very first call, when no pass is active, and any call after the last
		// pass.
		if (run > -1 && run < handlers.length) {
			handlers[run].dumpResults(success);
			handlers[run].cleanup();
		}

	}
}
