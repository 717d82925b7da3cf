/*
 * Contract for measuring the distance in meters between two nodes.
 */
package org.ralnoro.osm.planet;

public interface Distance {
   double distMeters(Node n1, Node n2);
}
