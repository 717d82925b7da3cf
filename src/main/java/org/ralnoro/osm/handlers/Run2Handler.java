/*
 * Second pass over the same input. Each node's position is rebuilt, and if pass 1 marked it as a
 * possible duplicate the node id joins that group; the id is then added to the emptied Bloom
 * filter. A way or relation element removes its own entry from the references map, which proves
 * the target exists. Way nd refs are resolved through the node store: missing nodes become new
 * references, and found nodes are collected so the way's greatest extent can be compared with the
 * minimum length when the way closes. dumpResults prints the duplicates, too-short ways and
 * remaining references, emptying each collection.
 */
package org.ralnoro.osm.handlers;

import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Formatter;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.ralnoro.osm.planet.Distance;
import org.ralnoro.osm.planet.Node;
import org.ralnoro.osm.planet.NodeFactory;
import org.ralnoro.osm.util.BloomFilter;
import org.ralnoro.osm.util.Storable;
import org.ralnoro.osm.util.Storage;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

final class Run2Handler<E extends Node & Storable<E>> extends AbstractRunHandler {

	private final NodeFactory<E> nodeFactory;
	private final Map<E, Collection<Integer>> doubles;
	private final Map<Integer, Collection<Integer>> references;

	private final Storage<E> nodeStorage;

	private final BloomFilter bloom;
	private final Distance distance;
	private final double minWayDistMeters;
	private final Collection<Integer> tooShortWays;
	/**
	 * Nodes of the way being parsed; nd refs with no stored node are not added.
	 */
	private final ArrayList<E> currentWayNodes = new ArrayList<E>();

	private final CollectionFactory<Integer> factory;

	/**
	 * Largest number of entries any duplicate group has reached so far, shown in status lines.
	 */
	private int max = 0;
	private Collection<Integer> ids;
	private E n;
	private int id;

	public Run2Handler(Formatter output, NodeFactory<E> nodeFactory, int statusInfo, CollectionFactory<Integer> factory, Map<E, Collection<Integer>> doubles,
			Map<Integer, Collection<Integer>> references, Storage<E> nodeStorage, BloomFilter bloom, Distance distance, double minWayDistMeters, Collection<Integer> tooShortWays) {
		super(2, statusInfo, output);
		this.nodeFactory = nodeFactory;
		this.factory = factory;
		this.doubles = doubles;
		this.references = references;
		this.nodeStorage = nodeStorage;
		this.bloom = bloom;
		this.distance = distance;
		this.minWayDistMeters = minWayDistMeters;
		this.tooShortWays = tooShortWays;
	}

	@Override
	protected void init() throws IOException {
	}

	@Override
	public void cleanup() throws IOException {
		// Node storage is closed here because no later pass reads it.
		nodeStorage.close();
		currentWayNodes.clear();
		ids = null;
		n = null;
	}

	@Override
	protected void appendStatus() {
		output.format(", max nodes/point: %d, references: %,d, ways < %.1fm: %d, fp-rate: %.3e", max, references.size(), minWayDistMeters, tooShortWays.size(), bloom.getFPRate());
	}

	@Override
	public void dumpResults(PrintStream success) {

		success.println("Double nodes:");
		int failed = 0;
		int mnodes = 0;
		int mways = 0;
		int mrels = 0;
		Iterator<Entry<E, Collection<Integer>>> itd = doubles.entrySet().iterator();

		while (itd.hasNext()) {
			Entry<E, Collection<Integer>> e = itd.next();
			// A group with one entry was a filter false positive from pass 1, because only one
			// node actually has that position.
			if (e.getValue().size() > 1) {
				success.print(e.getKey().toString() + ": ");
				int snodes = 0;
				int sways = 0;
				int srels = 0;
				Iterator<Integer> it = e.getValue().iterator();
				while (it.hasNext()) {
					int ref = it.next();
					// the two top bits hold the object type
					switch (ref & REL) {
					case DNODE:
						// Plain node ids carry no type bits, so masking leaves them unchanged.
						success.print("node #" + (ref & ~DNODE));
						snodes++;
						break;
					case WAY:
						success.print("reference in way #" + (ref & ~WAY));
						sways++;
						break;
					case REL:
						success.print("reference in relation #" + (ref & ~REL));
						srels++;
						break;
					}
					if (it.hasNext()) {
						success.print(", ");
					}
				}
				mnodes = Math.max(mnodes, snodes);
				mways = Math.max(mways, sways);
				mrels = Math.max(mrels, srels);
				success.print('\n');
			} else {
				failed++;
			}
			// Entries are removed while they are printed, which frees the map as the output is
			// written.
			itd.remove();
		}
		success.print("max node count: " + mnodes + ", max way count: " + mways + ", max rels count: " + mrels + "\n\n");
		// The false-positive count goes to the status formatter, not to the results stream.
		output.format("false positive nodes: %d%n%n", failed);

		success.println("Too short ways:");
		Iterator<Integer> it = tooShortWays.iterator();
		while (it.hasNext()) {
			success.print("way too short: #" + it.next().toString() + '\n');
			it.remove();
		}
		success.print('\n');

		success.println("References to non-existing objects:");

		Iterator<Entry<Integer, Collection<Integer>>> itr = references.entrySet().iterator();
		while (itr.hasNext()) {
			Entry<Integer, Collection<Integer>> e = itr.next();
			int ref = e.getKey();
			// What remains here are targets that no element in this pass removed, so they do not
			// exist in the file.
			switch (ref & REL) {
			case NODE:
				success.print("references to non-existing node #" + (ref & ~NODE) + " in: ");
				break;
			case WAY:
				success.print("references to non-existing way #" + (ref & ~WAY) + " in: ");
				break;
			case REL:
				success.print("references to non-existing rel #" + (ref & ~REL) + " in: ");
				break;
			case DNODE:
				success.print("reference to double node #" + (ref & ~DNODE) + " in: ");
				break;
			}

			Iterator<Integer> it1 = e.getValue().iterator();
			while (it1.hasNext()) {
				int from = it1.next();
				// Both putReference callers tag their source as WAY or REL, so only these two
				// cases print a source.
				switch (from & REL) {
				case WAY:
					success.print("way #" + (from & ~WAY));
					break;
				case REL:
					success.print("rel #" + (from & ~REL));
					break;
				}
				if (it1.hasNext())
					success.print(", ");
				it1.remove();
			}
			success.print('\n');
			itr.remove();
		}

	}

	/**
	 * -1 means the parser is outside a way or relation, so nd and member elements are ignored
	 * there.
	 */
	private int wayId = -1;
	private int relId = -1;

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attr) throws SAXException {
		if ("node".equals(qName)) {
			// get the node
			n = nodeFactory.createNode(attr.getValue("lat"), attr.getValue("lon"));
			id = Integer.parseInt(attr.getValue("id"));
			// A group exists only for positions that the filter in pass 1 reported as already
			// seen.
			ids = doubles.get(n);
			if (ids != null) {
				// remember that this node id is also used elsewhere
				ids.add(id);
				max = Math.max(max, ids.size());
			}
			// add to bloom filter to be able to later check if a referenced
			// node might exist
			bloom.put(id);
		} else if ("way".equals(qName)) {
			wayId = Integer.parseInt(attr.getValue("id"));
			// Pass 1 collected relation references from the whole file, so seeing a way anywhere
			// in this pass confirms every reference to it.
			references.remove(WAY | wayId);
		} else if ("relation".equals(qName)) {
			relId = Integer.parseInt(attr.getValue("id"));
			references.remove(REL | relId);
		} else if (wayId > -1 && "nd".equals(qName)) {
			id = Integer.parseInt(attr.getValue("ref"));
			try {
				// A null result means nothing was stored for that id in pass 1, so the ref points
				// to a node that does not exist.
				n = nodeStorage.readElement(id);
				if (n != null) {
					ids = doubles.get(n);
					// The way tag is added only once the group holds more than one entry, so a way
					// using a single false-positive node cannot push that group to size 2 and make
					// it look like a real duplicate.
					if (ids != null && ids.size() > 1) {
						// mark node as used in a way
						ids.add(WAY | wayId);
					}
					currentWayNodes.add(n);
				} else {
					putReference(WAY | wayId, NODE);
				}
			} catch (IOException e) {
				throw new SAXException(e);
			}
		} else if (relId > -1 && "member".equals(qName) && "node".equals(attr.getValue("type"))) {
			id = Integer.parseInt(attr.getValue("ref"));
			// Only node ids read earlier in this pass are in the filter. A miss means the node was
			// not among them, while a false-positive hit lets a missing node go unreported.
			if (!bloom.hasKey(id)) {
				putReference(REL | relId, NODE);
			}
		}
	}

	private void putReference(int from, int to) {
		ids = references.get(to | id);
		if (ids == null) {
			references.put(to | id, ids = factory.create());
		}
		ids.add(from);
	}

	@Override
	protected void endElement(String qName) throws SAXException {
		if (wayId > -1 && "way".equals(qName)) {
			// The way's extent is the largest distance between any pair of its nodes; for nodes A,
			// B and C the pairs AB, AC and BC are compared. With zero or one resolved node the
			// value stays 0, so the way counts as too short whenever the minimum is positive.
			double max = 0;
			for (int i = 0; i < currentWayNodes.size(); i++) {
				for (int j = i + 1; j < currentWayNodes.size(); j++) {
					max = Math.max(max, distance.distMeters(currentWayNodes.get(i), currentWayNodes.get(j)));
				}
			}
			if (max < minWayDistMeters)
				tooShortWays.add(wayId);
			// Cleared here so the nodes of the next way start from an empty list.
			currentWayNodes.clear();
			wayId = -1;
		} else if (relId > -1 && "relation".equals(qName)) {
			relId = -1;
		}
	}

}
