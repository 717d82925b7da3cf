package org.ralnoro.osm.planet.impl;

/**
 * The three 32-bit values of Bob Jenkins' lookup3 hash (public domain); set a, b and c, call
 * mix() (and fin() to finish) and read c as the hash.
 */
class MixVals {

   int a, b, c;

   /** lookup3's mix: mixes a, b and c reversibly. */
   void mix() {
      a -= c;  a ^= Integer.rotateLeft(c, 4);  c += b;
      b -= a;  b ^= Integer.rotateLeft(a, 6);  a += c;
      c -= b;  c ^= Integer.rotateLeft(b, 8);  b += a;
      a -= c;  a ^= Integer.rotateLeft(c, 16); c += b;
      b -= a;  b ^= Integer.rotateLeft(a, 19); a += c;
      c -= b;  c ^= Integer.rotateLeft(b, 4);  b += a;
   }

   /** lookup3's final (a keyword in Java): the last mixing of a, b and c into c. */
   void fin() {
      c ^= b; c -= Integer.rotateLeft(b, 14);
      a ^= c; a -= Integer.rotateLeft(c, 11);
      b ^= a; b -= Integer.rotateLeft(a, 25);
      c ^= b; c -= Integer.rotateLeft(b, 16);
      a ^= c; a -= Integer.rotateLeft(c, 4);
      b ^= a; b -= Integer.rotateLeft(a, 14);
      c ^= b; c -= Integer.rotateLeft(b, 24);
   }
}
