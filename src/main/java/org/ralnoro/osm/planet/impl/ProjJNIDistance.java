/*
 * Holds a single sample routine for the Projections binding. It resolves WGS84 ellipsoid info for
 * source and target, passes two fixed points with zero heights to transform, and prints the
 * coordinates and arguments afterwards.
 */
package org.ralnoro.osm.planet.impl;

import org.rennetor.Projections;

public class ProjJNIDistance {

   /** Runs a sample WGS84 transformation of two points through proj4 and prints the results. */
   static void lib() {
      double[] lats = new double[] {49.9917, 50.0049};
      double[] lons = new double[] {8.41321, 8.42182};
      
      double[] heights = new double[] {0, 0};
      
      String src = "ellps=WGS84";
      Projections p = new Projections();
      src = p.getEllipsInfo(src);
      System.out.println(src);
      String dst = "ellps=WGS84";
      dst = p.getEllipsInfo(dst);

      // count is lats.length, 2, which matches the length of all three arrays.
      long count = lats.length;
      int error = 0;
      p.transform(lats, lons, heights, src, dst, count, error);
      
      for (int i = 0; i < lats.length; i++) {
         System.out.println("crd " + error + ": " + lats[i] + " / " + lons[i] + " / " + heights[i]);
      }
      System.out.println("str1 : '" + src + "'");
      System.out.println("str2 : '" + dst + "'");
      System.out.println("l    : " + count);
      System.out.println("i    : " + error);
   }
}
