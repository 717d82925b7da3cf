/*
 * Opens a file as an InputStream, wrapping it in a decompressor chosen by the lower-cased
 * extension (gz, zip, bz2, lzma) and returning the plain file stream for any other extension.
 */
package org.ralnoro.osm.util;

import LZMA.LzmaInputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

import org.apache.tools.bzip2.CBZip2InputStream;

public class IOTools {

    public static InputStream createSimpleStdIS(File file) throws IOException {
        // The extension is everything after the last dot, so "a.osm.gz" gives "gz".
        String ext = file.getName().substring(file.getName().lastIndexOf('.') + 1).toLowerCase();
        FileInputStream fis = new FileInputStream(file);
        try {
            if(ext.equals("gz"))
                return new GZIPInputStream(fis);
            else if(ext.equals("zip")) {
                ZipInputStream zis = new ZipInputStream(fis);
                zis.getNextEntry(); // position stream at the first entry
                return zis;
            } else if(ext.equals("bz2")) {
                // The two magic letters 'B' and 'Z' are read and checked here, so the bzip2 stream
                // receives the data after them.
                if(fis.read() != 'B' || fis.read() != 'Z')
                    throw new IOException("invalid header of bzip2-compressed file");
		
                return new CBZip2InputStream(fis);
            } else if(ext.equals("lzma")) {
                return new LzmaInputStream(fis);
		} else
			return fis;
		} catch(IOException e) {
			// If a wrapper fails while opening, the file stream is closed before rethrowing, since
			// the caller never receives it.
			fis.close();
			throw e;
		}
	}
	
}
