/*
 * Checks the node classes IntNode, LongNode and DoubleNode. It covers IntNode's fixed-point
 * parsing, LongNode's negative coordinates, and the Storable byte round trip for all three
 * classes. It also checks that an IntNode and a LongNode at one position are equal and give the
 * same seeded hashes.
 */
package org.ralnoro.osm.planet.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.ralnoro.osm.planet.Node;
import org.ralnoro.osm.util.Storable;

public class NodesTest {

   /**
    * The decimal point is dropped, so "8.4132100" becomes 84132100, the value times 10^7. The
    * result -1512093000 still fits in an int.
    */
   @Test public void parseIntBase10() {
      assertEquals(84132100, IntNode.parseIntBase10("8.4132100"));
      assertEquals(-1512093000, IntNode.parseIntBase10("-151.2093000"));
      assertEquals(0, IntNode.parseIntBase10("0.0000000"));
   }

   @Test public void longNodeWithNegativeCoordinates() {
      LongNode n = new LongNode("-33.8688000", "-151.2093000");
      assertEquals(-33.8688, n.getLat(), 0);
      assertEquals(-151.2093, n.getLon(), 0);
      // The integer part "-0" has no sign of its own, so this checks that the minus sign still
      // reaches -0.0000001.
      n = new LongNode("-0.0000001", "8.4132100");
      assertEquals(-0.0000001, n.getLat(), 0);
      assertEquals(8.41321, n.getLon(), 0);
   }

   /**
    * getBytes() must fill exactly getDatasetLength() bytes. createFromBytes() must rebuild an
    * equal node that has the same text and the same bytes.
    */
   private static <E extends Storable<E> & Node> void assertRoundTrip(E n) {
      byte[] bytes = n.getBytes();
      assertEquals(n.getDatasetLength(), bytes.length);
      E back = n.createFromBytes(bytes);
      assertEquals(n, back);
      assertEquals(n.toString(), back.toString());
      assertArrayEquals(bytes, back.getBytes());
   }

   @Test public void byteRoundTrip() {
      assertRoundTrip(new IntNode("-33.8688000", "151.2093000"));
      assertRoundTrip(new LongNode("33.8688000", "-151.2093000"));
      assertRoundTrip(new DoubleNode("-33.8688", "-151.2093"));
   }

   @Test public void intAndLongNodesAtOnePositionHashAlike() {
      IntNode i = new IntNode("-33.8688000", "-151.2093000");
      LongNode l = new LongNode("-33.8688000", "-151.2093000");
      assertTrue(i.equals(l) && l.equals(i));
      for (int k = 0; k < 5; k++) {
         assertEquals(i.hashCode(k), l.hashCode(k));
      }
      // Different seeds k give different hashes, and a change of one unit in the last digit
      // changes the hash.
      assertTrue(i.hashCode(0) != i.hashCode(1));
      assertTrue(i.hashCode(0) != new IntNode("-33.8688000", "-151.2093001").hashCode(0));
   }
}
