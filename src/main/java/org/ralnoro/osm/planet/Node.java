package org.ralnoro.osm.planet;

import org.ralnoro.osm.util.MultiHashable;

public interface Node extends MultiHashable, Comparable<Node> {
   double getLat();
   double getLon();
   
   int hashCode();
   /**
    * Like hashCode(), but truncate is fed into the mix, so each value gives a different hash of
    * the same node.
    */
   int hashCode(int truncate);
   
   boolean equals(Object o);
   
   /**@return {@code "lat: latitude / lon: longitude"} */
   String toString();
   
   /**@return {@code "latitude longitude"} */
   String toPlainString();
   
   /**The points are sorted primarily by increasing latitude, secondarily by increasing longitude. */
   int compareTo(Node o);
}
