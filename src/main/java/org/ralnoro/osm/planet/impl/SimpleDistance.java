/*
 * Flat-earth approximation: treats the degree offsets as planar coordinates and scales them to
 * meters.
 */
package org.ralnoro.osm.planet.impl;

import org.ralnoro.osm.planet.Distance;
import org.ralnoro.osm.planet.Node;

public class SimpleDistance implements Distance {

   private static final double EARTH_MEAN_CIRC_DEG = 111226.30555555556;// meter

   @Override
   public double distMeters(Node n1, Node n2) {
      double n1lat = n1.getLat();
      double n2lat = n2.getLat();

      // The longitude difference is scaled by the cosine of the mean latitude; at 60 degrees it is
      // halved.
      double dx = Math.cos(Math.toRadians((n1lat + n2lat) / 2)) * (n1.getLon() - n2.getLon());
      double dy = (n1lat - n2lat);
      return EARTH_MEAN_CIRC_DEG * Math.sqrt((dx * dx) + (dy * dy));
   }

}
