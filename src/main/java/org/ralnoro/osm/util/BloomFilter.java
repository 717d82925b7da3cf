/*
 * Keeps a fixed-size bit array as a Bloom filter: each key sets k bits, found either by mixing an
 * int hash code with RabinHash.hashRabin under each function index or from a MultiHashable's own
 * i-th hashes, and a lookup is true only when all k bits are set. Static helpers size the array
 * and estimate the false-positive rate from key count n and bit count m. toString and the String
 * constructor round-trip k, m and the bits.
 */
package org.ralnoro.osm.util;

public class BloomFilter implements Cloneable {
	public static int calcSizeAndKeys(final long elements, final double fpp, final long[] result) {
		double mLowest = Double.MAX_VALUE;
		int kOpt = 1;  
		
		// Tries every k from 1 to 100 and keeps the one needing the fewest bits; for 1000 elements
		// at fpp 0.01 that is k 7 with about 9590 bits.
		for(int k = 1; k <= 100; ++k) {
			double mThis = (-k * elements) / Math.log(1-Math.pow(fpp, 1d/k));
			if (mThis < mLowest) { mLowest = mThis; kOpt = k; }
		}
		
		// More bits than Integer.MAX_VALUE times 8 cannot fit in an int-indexed byte array, so -1
		// is written instead.
		result[0] = (long)(mLowest > (((long)Integer.MAX_VALUE) << 3) ? -1 : mLowest);
		return kOpt;
	}
	
	public static int calcOptimalNumFunctions(final long n, final long m) {
		// Rounds m ln 2 / n, so m 9600 and n 1000 give 6.65, which becomes 7.
		return (int)Math.round((m * Math.log(2)) / n);
	}
	
	public static double calcKeysAndFPRate(final long n, final long m, final int[] result) {
		return calcFPRate(n, m, result[0] = calcOptimalNumFunctions(n, m));
	}
	
	public static double calcFPRate(final long n, final long m, final int k) {
		return Math.pow(1-Math.pow(1-1d/m, n*k), k);
	}
	
	public static double calcFPRateApprox(final long n, final long m, final int k) {
		return Math.pow(1-Math.exp(((-k) * ((double)n)) / m), k);
	}
	
	private final byte[] keys;
	private final  int k;
	private final  long m;
	
	private long n = 0;
	
	private BloomFilter(final int k, final byte[] keys, final long m) { this.k = k; this.keys = keys; this.m = m; } 
	
	public BloomFilter(final long m, final int k) {
		// One byte per 8 slots plus one spare, so m 16 gives 3 bytes; slot i is bit i & 7 of byte
		// i >>> 3.
		keys = new byte[(int)(1+(m >> 3))];
		this.m = m;
		this.k = k;
		for(int i = 0; i < keys.length; ++i) keys[i] = 0;
	}
	
	public BloomFilter(final long m, final long n) { this(m, calcOptimalNumFunctions(n, m)); }
	
	public BloomFilter(final String filter) {
		final int index1 = filter.indexOf(":");
		final int index2 = filter.indexOf(":", index1+1);
		k = Integer.parseInt(filter.substring(0, index1));
		m = Long.parseLong(filter.substring(index1+1, index2));
		keys = new byte[(int)(1L + (m >> 3))];
		
		// Each character after the second colon is '0' or '1' for one bit, lowest bit first in
		// each byte, as toString writes them; n stays 0 because the count is not in the string.
		for(int i = index2+1, j = 0; i < filter.length(); ++i, ++j) keys[j >>> 3] |= ((filter.charAt(i) - 48) << (j & 0x7));
	}

	/**
	 * Get FP rate for the current number of inserted keys.
	 */
	public double getFPRate() {
            return calcFPRate(n, m, k);
	}
	
	/**
	 * Get an approximation of the FP rate for the current number of inserted keys.
	 */
	public double getFPRateApprox() {
	    return calcFPRateApprox(n, m, k);	
	}
	
	public int getArraySize() { return keys.length; }
	
	public long getNumSlots() { return m; }
	
	public void clear() {
		for(int i = 0; i < keys.length; ++i) keys[i] = 0;
		n = 0;
	}
	
	public int getNumHashFunctions() { return k; }

	public long getNumKeysInserted() { return n; }
	
	private static int hash(final int fnum, final int original) {
		return RabinHash.hashRabin(original, fnum);
	}
	
	/**
	 * Widening to long before abs keeps Integer.MIN_VALUE positive, so the index lands in [0, m).
	 */
	private int indexFor(final int hash) { return (int)(Math.abs((long) hash) % m); }
	
	public boolean hasKey(final Object obj) { return hasKey(obj.hashCode()); }
	
	public boolean hasKey(final int hashCode) {
		for(int i = 0; i < k; ++i) {
			final int idx = indexFor(hash(i, hashCode));
			// One clear bit proves the key was never put; all bits set can still be a false
			// positive.
			if((keys[idx >>> 3] & (0x1 << (idx & 0x7))) == 0) return false;
		}
		return true;
	}
	
	public boolean hasKey(final MultiHashable obj) {
		for(int i = 0; i < k; ++i) {
			// Uses the object's own k hashes, not hash(), so a key must be looked up through the
			// same overload it was put with or the bit positions differ.
			final int idx = indexFor(obj.hashCode(i));
			if((keys[idx >>> 3] & (0x1 << (idx & 0x7))) == 0) return false;
		}	
		return true;
	}
	
	public void put(final Object obj) { put(obj.hashCode()); }
	
	public void put(final int hashCode) {
		for(int i = 0; i < k; ++i) {
			final int idx = indexFor(hash(i, hashCode));
			keys[idx >>> 3] |= (0x1 << (idx & 0x7));
		}
		// Counts every call, so putting one key twice adds two.
		++n;
	}
	
	public void put(final MultiHashable obj) {
		for(int i = 0; i < k; ++i) {
			final int idx = indexFor(obj.hashCode(i));
			keys[idx >>> 3] |= (0x1 << (idx & 0x7));
		}
		++n;
	}
	
	/**
	 * Inserts the given object and reports whether it was
	 * already contained before the insertion.
	 * 
	 * @param obj
	 * @return true if all bits were already set
	 */
	public boolean putHas(final MultiHashable obj) {
		boolean result = true;
		for(int i = 0; i < k; ++i) {
			final int idx = indexFor(obj.hashCode(i));
			final int byteIdx = idx >>> 3;
			final int bitIdx = idx & 0x7;
			if((keys[byteIdx] & (0x1 << bitIdx)) == 0) {
				result = false;
				keys[byteIdx] |= (0x1 << bitIdx);
			}
		}
		// Counts the key only when at least one bit was newly set.
		if(!result) ++n;
		return result;
	}
	
	@Override
	public String toString() {
            final StringBuffer sb = new StringBuffer(16+(keys.length << 3));
            sb.append(k).append(':').append(m).append(':');
            // Writes keys.length * 8 bits, including those past m.
            for(int i = 0; i < keys.length; ++i) for(int j = 0; j < 8; ++j) 
                    sb.append((char)(((keys[i] >>> j) & 0x1) + 48));
            return sb.toString();
	}

	@Override
	public Object clone() {
		final byte[] keys = new byte[this.keys.length];
		System.arraycopy(this.keys, 0, keys, 0, keys.length);
		// The copy gets its own bit array and the same count of inserted keys.
		final BloomFilter copy = new BloomFilter(k, keys, m);
		copy.n = n;
		return copy;
	}
}
