/*
 * Builds nodes of one concrete type from coordinate strings, and supplies that type's zero node.
 */
package org.ralnoro.osm.planet;

public interface NodeFactory<E extends Node> {
   E createNode(String latStr, String lonStr);
   E getZeroNode();
}
