package org.ralnoro.osm.util;

/**
 * Lets an object supply several hash codes; BloomFilter asks for indices 0 to k-1.
 */
public interface MultiHashable {
	
	/**
	 * Returns the i-th hash code of this object.
	 * 
	 * @param i index of the hash function
	 * @return
	 */
	public int hashCode(int i);
}
