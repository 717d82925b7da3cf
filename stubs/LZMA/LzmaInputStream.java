// Replaces the outside LZMA decoder library, of which only LzmaException is in this project:
// it hands the decoding of .lzma files on to org.tukaani.xz.LZMAInputStream.
package LZMA;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.tukaani.xz.LZMAInputStream;

public class LzmaInputStream extends FilterInputStream {

	public LzmaInputStream(InputStream in) throws IOException {
		super(new LZMAInputStream(in));
	}
}
