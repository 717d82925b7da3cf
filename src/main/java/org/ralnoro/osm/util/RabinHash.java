package org.ralnoro.osm.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URL;

/**
 * Provides several static methods to hash a variety of objects
 * using a fingerprint method proposed by M. O. Rabin.<br/><br/>
 * 
 * Also, this class provides a hashCode() method which calculates a Rabin hash
 * of the object's serialized form. Classes extending RabinHash can therefore
 * usually be better hashed in a collection using default implementations
 * such as provided by HashSet.
 */

public abstract class RabinHash implements Serializable {

	/**
	 * X_P_DEGREE is the top bit of a 32-bit word, 1 << 31.
	 */
	private static final int P_DEGREE = 32, READ_BUFFER_SIZE = 2048, X_P_DEGREE = 1 << (P_DEGREE-1);

	/**
	 * A Polynomial with low weight for a given degree.
	 */
	private static final int POLYNOMIAL = 455;
	
	private static final int[] table32 = new int[256], 
			             		table40 = new int[256], 
			             		table48 = new int[256], 
			             		table56 = new int[256];
	
	static {
            // mods[i] is the reduced value of the bit i places past the top: each step shifts left
            // and folds POLYNOMIAL back in when the top bit falls off.
            int[] mods = new int[P_DEGREE];
            mods[0] = POLYNOMIAL;
            for(int i = 1; i < P_DEGREE; ++i) {
                mods[i] = mods[i-1] << 1;
                if((mods[i-1] & X_P_DEGREE) != 0) 
                        mods[i] ^= POLYNOMIAL;
            }
	
            // Each table maps one byte of the word, at offsets 0, 8, 16 and 24 past the top, to
            // its reduced value, so four lookups reduce a whole word.
            for (int i = 0; i < table32.length; ++i) {
                for(int j = 0, c = i; j < Byte.SIZE && c != 0; c >>>= 1, ++j) {
                    if ((c & 1) != 0) {
                        table32[i] ^= mods[j];
                        table40[i] ^= mods[j+8];
                        table48[i] ^= mods[j+16];
                        table56[i] ^= mods[j+24];
                    }
                }
            }
	
            // mods never used again, release for garbage collection.
            mods = null;
	}

	/**
	 * Rabin hash of the serialized form of this object,
	 * falling back to the default hash code if serialization fails.
	 */
	@Override
	public int hashCode() {
		// Objects whose serialization fails fall back to identity hashing.
		try {
			return hashRabin(this);
		} catch(IOException e) {
			return super.hashCode();
		}
	}

	/**
	 * ws seeds the hash so a stream can be hashed chunk by chunk; the len % 4 leading bytes are
	 * shifted in one by one, reducing the byte that falls off the top, so the rest comes in whole
	 * words, e.g. len 10 takes 2 bytes then two words, and any split of a stream hashes alike.
	 */
	private static int hashRabin(byte[] arr, int s, int len, int ws) {
            int w = ws;
            int m = len % 4;
            for (int i = s; i < s + m; ++i)
                w = (w << 8) ^ table32[w >>> 24] ^ (arr[i] & 0xFF);
            for (int i = s + m; i < len + s; i += 4) {
                // arr[i] needs no mask because its sign bits are shifted out.
                w = table32[w&0xFF] ^ table40[(w>>>8)&0xFF] ^ table48[(w>>>16)&0xFF] ^ table56[w>>>24] ^ (arr[i] << 24) ^ ((arr[i+1] & 0xFF) << 16) ^ ((arr[i+2] & 0xFF) << 8) ^ (arr[i+3]&0xFF);
            }
            return w;
	}
	
	/**
	 * Hashes an array of characters.
	 */
	public static int hashRabin(char[] arr) {
            int w = 0;
            int start = 0;
            // An odd length puts the first char into w so the loop reads pairs.
            if(arr.length % 2 == 1) {
                w = arr[0] & 0xFFFF;
                start = 1;
            }
            for(int i = start; i < arr.length; i += 2) {
                w = table32[w&0xFF] ^ table40[(w>>>8)&0xFF] ^ table48[(w>>>16)&0xFF] ^ table56[w >>> 24] ^ ((arr[i] & 0xFFFF) << 16) ^ (arr[i+1] & 0xFFFF);
            }
            return w;
	}
	
	/**
	 * Hashes an array of ints.
	 */
	public static int hashRabin(int[] arr, int w) {
            // Each int is a full 32-bit word, one reduction per element; w is the seed.
            for(int i = 0; i < arr.length; ++i)
                w = table32[w&0xFF] ^ table40[(w>>>8)&0xFF] ^ table48[(w>>>16)&0xFF] ^ table56[w >>> 24] ^ (arr[i]);
            return w;
	}
	
	/**
	 * Singular version of hashRabin(int[],int).
	 */
	public static int hashRabin(int val, int w) {
            return table32[w&0xFF] ^ table40[(w>>>8)&0xFF] ^ table48[(w>>>16)&0xFF] ^ table56[w >>> 24] ^ (val);
	}
	
	/**
	 * Helper function for hashRabin.
	 */
	public static int hashRabin(int[] arr) {
		return hashRabin(arr, 0);
	}
	
	/**
	 * Hashes a Serializable object.  
	 * Note that this method will create a temporary object 
	 * for the serialized form of the object,
	 * if this is not your intention (or if you are unsure), 
	 * use <i>hashRabin(byte[]);</i>
	 * 
	 * @throws IOException Necessary for Serialization
	 */
	public static int hashRabin(Object obj) throws IOException {
		return hashRabin((Serializable)obj);
	}
	
	/**
	 * Hash a Serializable object.<br/><br/>
	 * 
	 * Note that this method will create a temporary object 
	 * for the serialized form of the object,
	 * if this is not your intention (or if you are unsure), 
	 * use <i>hashRabin(byte[]);</i>
	 * 
	 * @throws IOException Necessary for Serialization
	 */
	public static int hashRabin(Serializable obj) throws IOException {
		ByteArrayOutputStream baos = null;
		ObjectOutputStream oos = null;
		try {
			baos = new ByteArrayOutputStream();
			oos = new ObjectOutputStream(baos);
			oos.writeObject(obj);
			// The hash covers the whole serialization stream, including the class description it
			// writes.
			return hashRabin(baos.toByteArray());
		} finally {
			oos.close();
			baos.close();
			baos = null;
			oos = null;
		}
	}
	
	/**
	 * Hash a string.<br/>
	 * 
	 * @param arr String that is to be hashed.
	 */
	public static int hashRabin(String arr) { return hashRabin(arr.toCharArray()); }
	
	public static int hashRabin(byte[] arr) { return hashRabin(arr, 0, arr.length, 0); }
	
	/**
	 * Hashes the contents of a given URL using Rabin's fingerprint method  
	 * 
	 * @throws IOException If the specified url cannot be opened.
	 */
	public static int hashRabin(URL url) throws IOException {
            InputStream is = url.openStream();
            try { return hashRabin(is, new byte[READ_BUFFER_SIZE]); } finally { is.close(); }
	}
	
	/**
	 * Hashes the contents of a file.
	 *
	 * @throws FileNotFoundException, IOException If the specified file cannot be opened.
	 */
	public static int hashRabin(File f) throws FileNotFoundException, IOException {
            InputStream is = new FileInputStream(f);
            try { return hashRabin(is, new byte[READ_BUFFER_SIZE]); } finally { is.close(); }
	}
	
	/**
	 * Hashes the contents of a stream.<br/>
	 * 
	 * Will lock given buffer while reading from stream, so as to allow for several threads
	 * to hash through the same instance of buffer.
	 * 
	 * @param is The stream to be hashed.
	 * @throws IOException If reading from the stream fails.
	 */
	public static int hashRabin(InputStream is, byte[] buffer) throws IOException {
		// An empty stream hashes to 0; each chunk continues from the previous chunk's value.
		int n, hashValue = 0;
		// lock the buffer so it can be shared between threads
		synchronized(buffer) {
			while ((n = is.read(buffer)) > 0) hashValue = hashRabin(buffer, 0, n, hashValue);
		}
		
		return hashValue;
	}
}
