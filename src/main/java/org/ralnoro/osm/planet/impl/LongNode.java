/*
 * Node that packs both fixed-point coordinates into one long, latitude in the high half and
 * longitude in the low half, using the same 1e-7 degree units as IntNode. Parsing reuses
 * IntNode.parseIntBase10, so the same seven-fractional-digit input rule applies. The 8-byte record
 * is the long in big-endian order, and equality and ordering against another LongNode compare the
 * packed value directly.
 */
package org.ralnoro.osm.planet.impl;

import org.ralnoro.osm.planet.Node;
import org.ralnoro.osm.util.MultiHashable;
import org.ralnoro.osm.util.Storable;

public class LongNode extends AbstractNode implements
      Node, MultiHashable, Comparable<Node>, Storable<LongNode> {

   public static final LongNode ZERO_ELEMENT = new LongNode(0L);

   /** Latitude in the upper 32 bits, longitude in the lower 32 bits. */
   private final long data;

   public LongNode(String latStr, String lonStr) {
      // Each int must be masked to its unsigned 32 bits before the OR: a longitude of -1 would
      // otherwise sign-extend to all ones and overwrite the latitude half.
      data = ((IntNode.parseIntBase10(latStr) & 0xffffffffL) << 32) |
          (IntNode.parseIntBase10(lonStr) & 0xffffffffL);
   }

   private LongNode(long data) {
      this.data = data;
   }

   /* (non-Javadoc)
    * @see org.ralnoro.osm.planet.Node#getLat()
    */
   @Override
   public double getLat() {
      // The (int) cast reads the upper half as signed, so a stored 0xFFFFFFFF comes back as -1,
      // that is -1e-7 degrees.
      return (int) ((data >>> 32) & 0x00000000ffffffffL) / (double) IntNode.FACTOR;
   }

   /* (non-Javadoc)
    * @see org.ralnoro.osm.planet.Node#getLon()
    */
   @Override
   public double getLon() {
      return (int) (data & 0x00000000ffffffffL) / (double) IntNode.FACTOR;
   }

   @Override
   public int hashCode(int truncate) {
      // Same layout as IntNode: lat goes in a, lon in b, and the seed in c.
      m.a = (int) ((data >>> 32) & 0x00000000ffffffffL);
      m.b = (int) (data & 0x00000000ffffffffL);
      m.c = truncate;
      m.mix();
      return m.c;
   }

   @Override
   public int compareTo(Node n) {
      if (n instanceof LongNode) {
         long ndata = ((LongNode) n).data;
         // Compares the packed longs as signed values, so the latitude in the upper half decides
         // first.
         return (data < ndata) ? -1 :
            (data > ndata) ? 1 : 0;
      }
      return super.compareTo(n);
   }

   @Override
   public LongNode createFromBytes(byte[] data) {
      return new LongNode(
            (data[0] & 0xFFL) << 56 | (data[1] & 0xFFL) << 48 | (data[2] & 0xFFL) << 40 | (data[3] & 0xFFL) << 32 |
               (data[4] & 0xFFL) << 24 | (data[5] & 0xFFL) << 16 | (data[6] & 0xFFL) << 8 | (data[7] & 0xFFL)
         );
   }
   /* (non-Javadoc)
    * @see org.ralnoro.osm.planet.impl.AbstractNode#equals(java.lang.Object)
    */
   @Override
   public boolean equals(Object o) {
      if (o instanceof LongNode) {
         LongNode n = (LongNode) o;
         if (data == n.data) {
            return true;
         }
         return false;
      }
      return super.equals(o);
   }

   @Override
   public byte[] getBytes() {
      byte[] res = new byte[8];

      res[0] = (byte) ((data >>> 56) & 0xFF);
      res[1] = (byte) ((data >>> 48) & 0xFF);
      res[2] = (byte) ((data >>> 40) & 0xFF);
      res[3] = (byte) ((data >>> 32) & 0xFF);
      res[4] = (byte) ((data >>> 24) & 0xFF);
      res[5] = (byte) ((data >>> 16) & 0xFF);
      res[6] = (byte) ((data >>>  8) & 0xFF);
      res[7] = (byte) ((data >>>  0) & 0xFF);

      return res;
   }

   @Override
   public int getDatasetLength() {
      return 8;
   }
}
