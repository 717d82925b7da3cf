/*
 * An IOException subtype that can be raised with or without a detail message.
 */
package LZMA;

import java.io.IOException;

public class LzmaException extends IOException {

	private static final long serialVersionUID = 1L;

	public LzmaException() {
	}

	public LzmaException(String msg) {
		super(msg);
	}
}
