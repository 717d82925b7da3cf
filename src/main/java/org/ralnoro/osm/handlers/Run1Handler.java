/*
 * First pass. Each node's position is checked against the Bloom filter, and positions reported as
 * already seen become keys in the duplicates map; every node is also stored by id for pass 2. Each
 * way records its first and last node reference and any natural=coastline tag, and coastline ways
 * that do not end where they start are collected. Each way or relation member of a relation is
 * recorded as a reference that pass 2 will confirm. cleanup empties the filter so pass 2 can reuse
 * it for node ids.
 */
package org.ralnoro.osm.handlers;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Collection;
import java.util.Formatter;
import java.util.Map;

import org.ralnoro.osm.planet.Node;
import org.ralnoro.osm.planet.NodeFactory;
import org.ralnoro.osm.util.BloomFilter;
import org.ralnoro.osm.util.Storable;
import org.ralnoro.osm.util.Storage;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

final class Run1Handler<E extends Node & Storable<E>> extends AbstractRunHandler {

	private final NodeFactory<E> nodeFactory;
	private final Map<E, Collection<Integer>> doubles;
	private final Map<Integer, Collection<Integer>> references;
	private final Collection<Integer> invalidCoastlineWays;

	private final Storage<E> nodeStorage;

	private final BloomFilter bloom;

	private final CollectionFactory<Integer> factory;

	/**
	 * Total filter hits. lastCollisions holds the total at the previous status line, so the status
	 * line can show hits since then.
	 */
	private int collisions = 0;
	private int lastCollisions = 0;
	/**
	 * -1 means the parser is not inside a way; nd and tag elements are handled only while this
	 * holds an id.
	 */
	private int wayId = -1;
	/**
	 * Reset to -1 and -2 when a way starts, so they differ unless a way is closed. For refs 5, 7,
	 * 5 they end as 5 and 5 and match; a way with one ref (start 5, end -2) or no refs stays
	 * unequal.
	 */
	private int startId;
	private int endId;
	private boolean isCoastline;
	private int relId = -1;
	private int nodes = 0;
	private E n;
	/**
	 * Holds the referenced id that putReference reads, so it must be set before each call.
	 */
	private int id;
	private Collection<Integer> ids;

	public Run1Handler(Formatter output, NodeFactory<E> nodeFactory, int statusInfo, CollectionFactory<Integer> factory, Map<E, Collection<Integer>> doubles,
			Map<Integer, Collection<Integer>> references, Storage<E> nodeStorage, BloomFilter bloom, Collection<Integer> invalidWays) {
		super(1, statusInfo, output);
		this.nodeFactory = nodeFactory;
		this.factory = factory;
		this.doubles = doubles;
		this.references = references;
		this.invalidCoastlineWays = invalidWays;
		this.nodeStorage = nodeStorage;
		this.bloom = bloom;
	}

	@Override
	protected void init() throws IOException {

	}

	@Override
	public void cleanup() throws IOException {
		// Pass 2 stores node ids in the same filter, so the position keys from this pass have to
		// be removed first.
		bloom.clear();
		ids = null;
		n = null;
	}

	@Override
	protected void appendStatus() {
		// The storage percentage is the node count divided by the largest id the node store
		// reports.
		output.format(", doubles/delta: %,d / %,d, nodes: %,d, d n-storage: %.1f%%, inv c-ways: %d, fp-rate: %.3e, refs: %,d", doubles.size(), collisions - lastCollisions, nodes, nodes * 100f
				/ nodeStorage.getMaxId(), invalidCoastlineWays.size(), bloom.getFPRate(), references.size());
		lastCollisions = collisions;
	}

	@Override
	public void dumpResults(PrintStream success) {
		success.println("Invalid coastline ways:");
		for (Integer i : invalidCoastlineWays) {
			success.print("incomplete coastline way: " + i.toString() + '\n');
		}
		success.print('\n');
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attr) throws SAXException {
		if ("node".equals(qName)) {
			n = nodeFactory.createNode(attr.getValue("lat"), attr.getValue("lon"));
			nodes++;
			// A hit may be a false positive. Only the key is stored here, and pass 2 later tells
			// real duplicates (two or more ids) from false ones (a single id).
			if (bloom.hasKey(n)) {
				if (!doubles.containsKey(n))
					doubles.put(n, factory.create());
				collisions++;
			} else {
				// make sure not to add the nodes for second check if already
				// known it doesn't collide
				bloom.put(n);
			}
			try {
				// The node is stored under its own id so pass 2 can look up nd references. The
				// IOException is wrapped because SAX callbacks can only throw SAXException.
				nodeStorage.storeElement(Integer.parseInt(attr.getValue("id")), n);
			} catch (IOException e) {
				throw new SAXException("error storing node " + n + " in node-storage", e);
			}
		} else if ("way".equals(qName)) {
			wayId = Integer.parseInt(attr.getValue("id"));
			isCoastline = false;
			startId = -1;
			endId = -2;
		} else if ("relation".equals(qName)) {
			relId = Integer.parseInt(attr.getValue("id"));
		} else if (wayId > -1) {
			if ("nd".equals(qName)) {
				id = Integer.parseInt(attr.getValue("ref"));
				if (startId == -1)
					startId = id;
				else
					endId = id;
			} else if ("tag".equals(qName) && "natural".equals(attr.getValue("k"))) {
				// The OR means any natural=coastline tag marks the way, and a later natural tag
				// with another value does not clear it.
				isCoastline |= "coastline".equals(attr.getValue("v"));
			}
		} else if (relId > -1 && "member".equals(qName)) {
			String type = attr.getValue("type");
			if ("way".equals(type)) {
				id = Integer.parseInt(attr.getValue("ref"));
				// The key is the target tagged by type, and the value holds the source relation;
				// relation 7 with member way 42 files REL|7 under WAY|42.
				putReference(REL | relId, WAY);
			} else if ("relation".equals(type)) {
				id = Integer.parseInt(attr.getValue("ref"));
				putReference(REL | relId, REL);
			}
		}
	}

	/**
	 * Tags the shared id field with the target type so that different object types with the same
	 * number get separate entries.
	 */
	private void putReference(int from, int to) {
		ids = references.get(to | id);
		if (ids == null) {
			references.put(to | id, ids = factory.create());
		}
		ids.add(from);
	}

	@Override
	public void endElement(String qName) throws SAXException {
		if (wayId > -1 && "way".equals(qName)) {
			// The check runs only when the way closes, after all of its nd refs have been seen.
			if (isCoastline && startId != endId)
				invalidCoastlineWays.add(wayId);
			wayId = -1;
		} else if (relId > -1 && "relation".equals(qName)) {
			relId = -1;
		}
	}
}
