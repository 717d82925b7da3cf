/*
 * Hooks for a check run over SAX-parsed XML elements: setup and cleanup, a running status line,
 * and printing results to two streams.
 */
package org.ralnoro.osm.util.tests;

import java.io.IOException;
import java.io.PrintStream;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public interface Test {

	void init() throws IOException;
	
	void cleanup() throws IOException;
	
	StringBuffer appendStatus(StringBuffer sb);
	
	void dump(PrintStream success, PrintStream failure);
	
	void startElement(String qName, Attributes attr) throws SAXException;
	
	void endElement(String qName) throws SAXException;
}
