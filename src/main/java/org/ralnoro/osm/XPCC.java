/*
 * Checks an XML map file in several full passes. The constructor opens a random-access node store
 * in a temporary file and builds a PlanetHandler, which owns the per-pass SAX handlers and the
 * collections they share. exec parses the whole input once per pass, taking handlers from the
 * PlanetHandler until it returns null; each request also makes the PlanetHandler write the
 * previous pass's results to the output stream. Progress and timing lines go to the error stream,
 * and close releases the node store.
 */
package org.ralnoro.osm;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.ralnoro.osm.handlers.AbstractRunHandler;
import org.ralnoro.osm.handlers.PlanetHandler;
import org.ralnoro.osm.planet.Distance;
import org.ralnoro.osm.planet.Node;
import org.ralnoro.osm.planet.NodeFactory;
import org.ralnoro.osm.util.IOTools;
import org.ralnoro.osm.util.Storable;
import org.ralnoro.osm.util.Storage;
import org.ralnoro.osm.util.storage.RAFStorage;
import org.xml.sax.SAXException;

public class XPCC<E extends Storable<E> & Node> implements Closeable {

	/**
	 * Each flag is a distinct power of two (its binary form is in the trailing comment), so flags
	 * can be combined with | and tested with &.
	 */
	public static final int FIND_MULTIPLE_NODES = 1; // 1
	public static final int FIND_REFS2DEL_OBJS = 2; // 10
	public static final int FIND_IMPORTED_WAYS = 4; // 100
	public static final int FIND_HOLES_IN_COASTLINES = 8; // 1000
	public static final int FIND_TAG_SPELLING_ERRORS = 16; // 10000

	private final PlanetHandler<?> handler;
	private final Storage<?> storage;
	private final PrintStream errs;

	/**
	 * The zero node from the factory is handed to the node store. verbosity becomes the number of
	 * closed elements between status lines, so it must be positive because it is used as a
	 * modulus.
	 */
	public XPCC(File tmpFile, NodeFactory<E> nodeFactory, PrintStream err, int verbosity, int numNodes, Distance distance,
			double minWayDistMeters, double fprate) throws IOException {
		Storage<E> storage = new RAFStorage<E>(tmpFile, nodeFactory.getZeroNode());
		handler = new PlanetHandler<E>(err, nodeFactory, verbosity, numNodes, storage, distance, minWayDistMeters, fprate);
		this.storage = storage;
		errs = err;
	}

	public void exec(File input, PrintStream out) throws IOException, SAXException, ParserConfigurationException {
		SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
		AbstractRunHandler rhandler;
		long time = System.currentTimeMillis();
		// nextHandler also writes and cleans up the previous pass, so the last call, the one that
		// returns null, is what outputs the final pass's results.
		while ((rhandler = handler.nextHandler(out)) != null) {
			errs.println(String.format("Starting run %d/%d", rhandler.getRun(), handler.getTotalRuns()));
			// A fresh stream is opened for every pass because the parser reads the previous one to
			// its end; the finally block closes it even when parsing fails.
			InputStream is = IOTools.createSimpleStdIS(input);
			try {
				parser.parse(is, rhandler);
			} finally {
				is.close();
			}
			// Prints a closing status line so the counts cover the elements after the last
			// periodic dump.
			rhandler.dumpStatus();
			errs.println(String.format("run %d finished in %.1f minutes", rhandler.getRun(), (System.currentTimeMillis() - time) / 60000f));
			time = System.currentTimeMillis();
		}
	}

	@Override
	public void close() throws IOException {
		storage.close();
	}
}
