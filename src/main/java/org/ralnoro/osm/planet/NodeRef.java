package org.ralnoro.osm.planet;

/**Pairs a node with an id that can be modified. */
public class NodeRef<E extends Node> implements Comparable<NodeRef<?>> {
   private int id;
   private final E node;
   public NodeRef(E node, int id) {
      this.node = node;
      this.id = id;
   }
   
   public int getId() {
      return id;
   }
   public void setId(int id) {
      this.id = id;
   }
   public E getNode() {
      return node;
   }
   
   @Override
   public int compareTo(NodeRef<?> o) {
      // Orders by id; correct only while the difference of the two ids fits in an int.
      return id - o.id;
   }
}
