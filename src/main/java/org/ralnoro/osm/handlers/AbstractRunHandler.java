/*
 * Base class for one SAX pass over the input. PlanetHandler calls setup before a pass, and the
 * parser then drives startElement and the one-argument endElement through the SAX endElement
 * override, which also counts closed elements and prints a status line at a fixed interval.
 * Subclasses add their own status fields through appendStatus, and PlanetHandler calls dumpResults
 * and then cleanup once the pass ends.
 */
package org.ralnoro.osm.handlers;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Formatter;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public abstract class AbstractRunHandler extends DefaultHandler {

	static final Runtime RUNTIME = Runtime.getRuntime();

	/**
	 * Object types are packed into the top two bits of an int id, for example WAY | 42 gives
	 * 0x8000002A. REL (both bits set) also serves as the mask that extracts the type, so ids must
	 * stay below 2^30.
	 */
	static final int TYPE_OFF = 30;
	static final int DNODE = 0;
	static final int NODE = 1 << TYPE_OFF;
	static final int WAY = 2 << TYPE_OFF;
	static final int REL = 3 << TYPE_OFF;

	protected final int run;
	protected final int statusInfo;

	/**
	 * Counts closed elements in the current pass, not only nodes, ways and relations.
	 */
	protected int num;
	protected long time;
	protected final Formatter output;
	protected int lastDump = 0;

	protected AbstractRunHandler(int run, int statusInfo, Formatter formatter) {
		this.run = run;
		this.statusInfo = statusInfo;
		this.output = formatter;
	}

	/**
	 * init runs before the timer is reset, so its cost is left out of the first speed figure.
	 */
	public final void setup() throws IOException {
		num = 0;
		init();
		time = System.currentTimeMillis();
	}

	public final int getRun() {
		return run;
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		endElement(qName);
		// With statusInfo 100000, a status line is printed after elements 100000, 200000 and so
		// on.
		if (++num % statusInfo == 0)
			dumpStatus();
	}

	public final void dumpStatus() {
		// Speed is the number of elements since the previous dump divided by the seconds since
		// then. Shifting free memory right by 20 converts bytes to megabytes.
		output.format("#%d elem: %,d, free mem: %,d MB, speed: %d elems/sec", run, num, RUNTIME.freeMemory() >> 20, (int) ((num - lastDump) / ((System.currentTimeMillis() - time) / 1000f)));
		appendStatus();
		output.format("%n");
		output.flush();
		lastDump = num;
		time = System.currentTimeMillis();
	}

	public abstract void dumpResults(PrintStream success);

	protected abstract void appendStatus();

	protected abstract void init() throws IOException;

	public abstract void cleanup() throws IOException;

	@Override
	public abstract void startElement(String uri, String localName, String qName, Attributes attr) throws SAXException;

	protected abstract void endElement(String qName) throws SAXException;
}
