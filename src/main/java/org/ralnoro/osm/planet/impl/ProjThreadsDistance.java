/*
 * Distance implementation whose constructor launches geod child processes set up for WGS84 in
 * meters.
 */
package org.ralnoro.osm.planet.impl;

import java.io.IOException;
import java.util.ArrayList;

import org.ralnoro.osm.planet.Distance;
import org.ralnoro.osm.planet.Node;

/**Unfinished: starts one geod process per processor, but does not use them yet. */
public class ProjThreadsDistance implements Distance {

   public ProjThreadsDistance() {
      // If any start throws IOException, its stack trace is printed, the remaining starts are
      // skipped, and the object is still constructed.
      try {
         ProcessBuilder pb = new ProcessBuilder("geod", "+ellps=WGS84", "+units=m", "-I");
         ArrayList<Process> l = new ArrayList<Process>();
         for(int i = 0; i < Runtime.getRuntime().availableProcessors(); i++) {
            l.add(pb.start());
         }
      } catch (IOException e) {
         e.printStackTrace();
      }
   }
   
   @Override
   public double distMeters(Node n1, Node n2) {
      return 0;
   }

}
