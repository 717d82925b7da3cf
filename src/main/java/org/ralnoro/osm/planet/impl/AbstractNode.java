/*
 * Common base for the node types: equality, ordering and both string forms are derived from getLat
 * and getLon, while subclasses supply the coordinates and a seeded hash. hashCode() delegates to
 * hashCode(0). valueOf parses the toString format back into an IntNode, so toString and valueOf
 * must change together.
 */
package org.ralnoro.osm.planet.impl;

import org.ralnoro.osm.planet.Node;

public abstract class AbstractNode implements Node {

   /**
    * Scratch values that subclass hashCode(int) methods write into before calling mix, and then
    * read the result back from.
    */
   protected final MixVals m = new MixVals();

   /* (non-Javadoc)
    * @see org.ralnoro.osm.planet.Node#getLat()
    */
   @Override
   public abstract double getLat();

   /* (non-Javadoc)
    * @see org.ralnoro.osm.planet.Node#getLon()
    */
   @Override
   public abstract double getLon();

   @Override
   public abstract int hashCode(int truncate);

   /* (non-Javadoc)
    * @see org.ralnoro.osm.planet.Node#hashCode()
    */
   @Override
   public int hashCode() {
      return hashCode(0);
   }

   /* (non-Javadoc)
    * @see org.ralnoro.osm.planet.Node#equals(java.lang.Object)
    */
   @Override
   public boolean equals(Object o) {
      // Any two Node implementations with the same coordinates, compared as doubles, are equal; a
      // non-Node falls through to identity.
      if (o instanceof Node) {
         if (compareTo((Node) o) == 0) {
            return true;
         }
         return false;
      }
      return super.equals(o);
   }

   @Override
   public int compareTo(Node n) {
      // Double.compare orders -0.0 below 0.0 and treats NaN as equal to itself, unlike ==.
      int d = Double.compare(getLat(), n.getLat());
      if (d != 0) {
         return d;
      }
      return Double.compare(getLon(), n.getLon());
   }

   /**@param val {@code "lat: latitude / lon: longitude"} */
   public static final Node valueOf(String val) {
      // For "lat: 49.9917 / lon: 8.41321", index 5 skips "lat: ", slash - 1 drops the space before
      // the slash, and slash + 7 skips "/ lon: ".
      int slash;
      return new IntNode(
            Double.parseDouble(val.substring(5, (slash = val.indexOf('/')) - 1)),
            Double.parseDouble(val.substring(slash + 7, val.length()))
         );
   }
   
   
   /**@return {@code "latitude longitude"} */
   public final String toPlainString() {
      return getLat() + " " + getLon();
   }

   /**@return {@code "lat: latitude / lon: longitude"} */
   public final String toString() {
      return "lat: " + getLat() + " / lon: " + getLon();
   }
}
