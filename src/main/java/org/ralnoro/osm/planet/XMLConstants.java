/*
 * String names of the XML elements and attributes for nodes, ways, their node references, tags and
 * relation members, as used when parsing map data.
 */
package org.ralnoro.osm.planet;

/**Tags for xml parsing. */
public class XMLConstants {

   public static final String NODE_ELEM = "node";
   public static final String NODE_ATT_ID = "id";
   public static final String NODE_ATT_LAT = "lat";
   public static final String NODE_ATT_LON = "lon";

   public static final String WAY_ELEM = "way";
   public static final String WAY_ATT_ID = "id";
   public static final String WAY_NODE_ELEM = "nd";
   public static final String WAY_NODE_ATT_ID = "ref";
   public static final String TAG_ELEM = "tag";
   
   /**
    * A tag is a k/v attribute pair; natural=coastline is the one pair that has named constants
    * here.
    */
   public static final String TAG_KEY = "k";
   public static final String TAG_KEY_NATURAL = "natural";
   public static final String TAG_VAL = "v";
   public static final String TAG_VAL_COASTLINE = "coastline";

   public static final String REL_ELEM = "relation";
   public static final String REL_ATT_ID = "id";
   public static final String REL_MEM_ELEM = "member";
   public static final String REL_MEM_ATT_TYPE = "type";
   public static final String REL_MEM_ATT_REF = "ref";
}
