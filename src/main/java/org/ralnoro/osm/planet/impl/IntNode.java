/*
 * Node that stores each coordinate as an int in units of 1e-7 degrees and converts to degrees only
 * in getLat and getLon. Strings are parsed digit by digit without going through double, doubles
 * are rounded, and the 8-byte record is lat then lon, big-endian. equals and compareTo compare the
 * ints directly when both sides are IntNode, and otherwise fall back to the double-based versions
 * in AbstractNode.
 */
package org.ralnoro.osm.planet.impl;

import org.ralnoro.osm.planet.Node;
import org.ralnoro.osm.util.MultiHashable;
import org.ralnoro.osm.util.Storable;

public class IntNode extends AbstractNode implements
      Node, MultiHashable, Comparable<Node>, Storable<IntNode> {

   public static final IntNode ZERO_ELEMENT = new IntNode(0, 0);

   /**
    * Units per degree: 49.9917 degrees is held as 499917000.
    */
   static final int FACTOR = 10000000;
   public final int lat;
   public final int lon;

   /** Parses a decimal string into an int, ignoring the decimal point. */
   static int parseIntBase10(String str) {
      boolean neg;
      // Empty input throws StringIndexOutOfBoundsException here, and a lone "-" throws on the next
      // read.
      int idx = (neg = str.charAt(0) == '-') ? 1 : 0;
      int r = str.charAt(idx++) - '0';
      char c;
      while(idx < str.length()) {
         // The point is skipped, so the number of digits after it sets the scale. getLat gives
         // degrees only when the string has exactly seven fractional digits: "8.4132100" gives
         // 84132100, which reads back as 8.41321.
         if((c = str.charAt(idx++)) == '.') {
            c = str.charAt(idx++);
         }
         // Shift-and-add computes r * 10 + digit; "-8.4" goes 8, then 84, then is negated to -84.
         r = (r << 3) + (r << 1) + (c - '0');
      }
      return neg ? -r : r;
   }

   public IntNode(String latStr, String lonStr) {
      lat = parseIntBase10(latStr);
      lon = parseIntBase10(lonStr);
   }

   public IntNode(double lat, double lon) {
      // Rounds to the nearest unit, so 8.41321 gives 84132100, not 84132099.
      this.lat = (int) Math.round(lat * FACTOR);
      this.lon = (int) Math.round(lon * FACTOR);
   }

   private IntNode(int lat, int lon) {
      this.lat = lat;
      this.lon = lon;
   }

   /* (non-Javadoc)
    * @see org.ralnoro.osm.planet.Node#getLat()
    */
   @Override
   public double getLat() {
      return lat / (double) FACTOR;
   }

   /* (non-Javadoc)
    * @see org.ralnoro.osm.planet.Node#getLon()
    */
   @Override
   public double getLon() {
      return lon / (double) FACTOR;
   }

   @Override
   public final int hashCode(int truncate) {
      // The seed goes into m.c, and the mixed result is read back from m.c.
      m.a = lat;
      m.b = lon;
      m.c = truncate;
      m.mix();
      return m.c;
   }

   @Override
   public IntNode createFromBytes(byte[] data) {
      // Rebuilds each int from four big-endian bytes, data[0..3] for lat and data[4..7] for lon;
      // masking with 0xFF keeps negative bytes from sign-extending.
      return new IntNode(
            (data[0] & 0xFF) << 24 | (data[1] & 0xFF) << 16 | (data[2] & 0xFF) << 8 | (data[3] & 0xFF),
            (data[4] & 0xFF) << 24 | (data[5] & 0xFF) << 16 | (data[6] & 0xFF) << 8 | (data[7] & 0xFF)
         );
   }
   @Override
   public byte[] getBytes() {
      byte[] res = new byte[8];

      res[0] = (byte) ((lat >>> 24) & 0xFF);
      res[1] = (byte) ((lat >>> 16) & 0xFF);
      res[2] = (byte) ((lat >>>  8) & 0xFF);
      res[3] = (byte) ((lat >>>  0) & 0xFF);
      res[4] = (byte) ((lon >>> 24) & 0xFF);
      res[5] = (byte) ((lon >>> 16) & 0xFF);
      res[6] = (byte) ((lon >>>  8) & 0xFF);
      res[7] = (byte) ((lon >>>  0) & 0xFF);

      return res;
   }

   @Override
   public int getDatasetLength() {
      return 8;
   }

   /* (non-Javadoc)
    * @see org.ralnoro.osm.planet.impl.AbstractNode#equals(java.lang.Object)
    */
   @Override
   public boolean equals(Object o) {
      if (o instanceof IntNode) {
         IntNode n = (IntNode) o;
         if ((lat == n.lat) && (lon == n.lon)) {
            return true;
         }
         return false;
      }
      return super.equals(o);
   }


   @Override
   public int compareTo(Node n) {
      if (n instanceof IntNode) {
         IntNode in = (IntNode) n;
         return (lat < in.lat) ? -1 : (lat > in.lat) ? 1 :
            (lon < in.lon) ? -1 : (lon > in.lon) ? 1 : 0;
      }

      return super.compareTo(n);
   }
}
