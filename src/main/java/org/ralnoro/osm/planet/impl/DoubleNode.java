/*
 * Node that keeps full double-precision latitude and longitude and stores itself as 16 bytes: the
 * raw IEEE 754 bits of lat, then of lon, each big-endian. Hashing splits each coordinate's 64 bits
 * into halves: the low halves are mixed with the seed first, and the high halves are added before
 * a final step. createFromBytes does not read the instance's own fields, so any instance, such as
 * ZERO_ELEMENT, can decode records.
 */
package org.ralnoro.osm.planet.impl;

import org.ralnoro.osm.planet.Node;
import org.ralnoro.osm.util.MultiHashable;
import org.ralnoro.osm.util.Storable;

public class DoubleNode extends AbstractNode implements
      MultiHashable, Comparable<Node>, Storable<DoubleNode> {

   public static final DoubleNode ZERO_ELEMENT = new DoubleNode(0, 0);

   public final double lat;
   public final double lon;

   /**
    * This private m hides the inherited one, so hashCode(int) here writes only to this field.
    */
   private final MixVals m = new MixVals();

   public DoubleNode(String latStr, String lonStr) {
      // Double.parseDouble throws NumberFormatException for text that is not a number, so a bad
      // attribute value makes construction fail.
      lat = Double.parseDouble(latStr);
      lon = Double.parseDouble(lonStr);
   }

   private DoubleNode(double lat, double lon) {
      this.lat = lat;
      this.lon = lon;
   }

   /* (non-Javadoc)
    * @see org.ralnoro.osm.planet.Node#getLat()
    */
   @Override
   public double getLat() {
      return lat;
   }

   /* (non-Javadoc)
    * @see org.ralnoro.osm.planet.Node#getLon()
    */
   @Override
   public double getLon() {
      return lon;
   }

   @Override
   public final int hashCode(int truncate) {
      long lonBits = Double.doubleToLongBits(lon);
      long latBits = Double.doubleToLongBits(lat);
      // Only the low 32 bits of each coordinate go in with the seed; the high halves are added
      // after mix, so both halves reach the result.
      m.a = (int) (lonBits & 0x00000000ffffffffL);
      m.b = (int) (latBits & 0x00000000ffffffffL);
      m.c = truncate;
      m.mix();
      m.a += (int) (latBits >> 32 & 0x00000000ffffffffL);
      m.b += (int) (lonBits >> 32 & 0x00000000ffffffffL);
      m.fin();
      return m.c;
   }

   @Override
   public DoubleNode createFromBytes(byte[] data) {
      // Reads bytes 0 to 7 as lat and bytes 8 to 15 as lon, the reverse of getBytes; data must
      // hold at least 16 bytes.
      return new DoubleNode(
            Double.longBitsToDouble((data[0] & 0xFFL) << 56 | (data[1] & 0xFFL) << 48 | (data[2] & 0xFFL) << 40 | (data[3] & 0xFFL) << 32 |
                  (data[4] & 0xFFL) << 24 | (data[5] & 0xFFL) << 16 | (data[6] & 0xFFL) << 8 | (data[7] & 0xFFL)),
                  Double.longBitsToDouble((data[8] & 0xFFL) << 56 | (data[9] & 0xFFL) << 48 | (data[10] & 0xFFL) << 40 |
                        (data[11] & 0xFFL) << 32 | (data[12] & 0xFFL) << 24 | (data[13] & 0xFFL) << 16 | (data[14] & 0xFFL) << 8 | (data[15] & 0xFFL))
         );
   }
   @Override
   public byte[] getBytes() {
      // doubleToLongBits maps every NaN to one canonical bit pattern, so any NaN produces the same
      // encoding.
      long lat = Double.doubleToLongBits(this.lat);
      long lon = Double.doubleToLongBits(this.lon);
      byte[] res = new byte[16];

      res[0] = (byte) ((lat >>> 56) & 0xFF);
      res[1] = (byte) ((lat >>> 48) & 0xFF);
      res[2] = (byte) ((lat >>> 40) & 0xFF);
      res[3] = (byte) ((lat >>> 32) & 0xFF);
      res[4] = (byte) ((lat >>> 24) & 0xFF);
      res[5] = (byte) ((lat >>> 16) & 0xFF);
      res[6] = (byte) ((lat >>>  8) & 0xFF);
      res[7] = (byte) ((lat >>>  0) & 0xFF);
      res[8] = (byte) ((lon >>> 56) & 0xFF);
      res[9] = (byte) ((lon >>> 48) & 0xFF);
      res[10] = (byte) ((lon >>> 40) & 0xFF);
      res[11] = (byte) ((lon >>> 32) & 0xFF);
      res[12] = (byte) ((lon >>> 24) & 0xFF);
      res[13] = (byte) ((lon >>> 16) & 0xFF);
      res[14] = (byte) ((lon >>>  8) & 0xFF);
      res[15] = (byte) ((lon >>>  0) & 0xFF);

      return res;
   }

   @Override
   public int getDatasetLength() {
      return 16;
   }
}
