/*
 * Collects the ids of ways tagged natural=coastline whose first and last node refs differ, meaning
 * the way does not close on itself. startElement records the refs and the tag while inside a way.
 * endElement decides when the way closes, and dump prints the list.
 */
package org.ralnoro.osm.util.tests;

import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class CoastlineTest implements Test {
	
	private final ArrayList<Integer> invalidCoastlineWays = new ArrayList<>();
	
	private int wayId;
	private boolean isCoastline;
	private long startId;
	private long endId;

	@Override public void init() throws IOException {
		invalidCoastlineWays.clear();
		
		wayId = 0;
		isCoastline = false;
		startId = -1;
		endId = -2;
	}
	
	@Override public void cleanup() throws IOException {
		
	}
	
	@Override public StringBuffer appendStatus(StringBuffer sb) {
		return sb.append("inv-c ways: ").append(invalidCoastlineWays.size());
	}
	
	@Override public void dump(PrintStream success, PrintStream failure) {
		for (Integer i : invalidCoastlineWays)
			success.print("incomplete coastline way: "+i.toString()+'\n');
	}

	@Override public void startElement(String qName, Attributes attr) throws SAXException {
		if ("way".equals(qName)) {
			wayId = Integer.parseInt(attr.getValue("id"));
			isCoastline = false;
			startId = -1;
			// The differing start values mean a coastline way with no nd, or with only one, counts
			// as invalid: a single ref 7 leaves 7 against -2.
			endId = -2;
			
		} else if (wayId > -1) {
			if ("nd".equals(qName)) {
				if (startId == -1) startId = Long.parseLong(attr.getValue("ref"));
				else endId = Long.parseLong(attr.getValue("ref"));
				
			} else if ("tag".equals(qName) && "natural".equals(attr.getValue("k"))) {
				// Any natural=coastline tag sets the flag, and later natural tags never clear it.
				isCoastline |= "coastline".equals(attr.getValue("v"));
			}
		}

	}

	@Override public void endElement(String qName) throws SAXException {
		if ("way".equals(qName) && wayId != -1) {
			if (isCoastline && startId != endId) invalidCoastlineWays.add(wayId);
			wayId = -1;
		}
	}
}
