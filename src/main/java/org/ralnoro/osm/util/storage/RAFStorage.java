/*
 * Stores each element as a fixed-size record in a random-access file, with record id at byte
 * offset id times the zero element's dataset length. Only an empty file opens read-write; a
 * non-empty one opens read-only, and storeElement then skips store. lastPos tracks the file
 * pointer so sequential reads and writes skip the seek.
 */
package org.ralnoro.osm.util.storage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import org.ralnoro.osm.util.Storable;

public class RAFStorage<E extends Storable<E>> extends AbstractStorage<E> {
	
	private final File file;
	
	private final RandomAccessFile raf;
	
	private final byte[] buf;
	
	private long lastPos = 0L;
	
	public RAFStorage(File file, E zeroElement) throws IOException {
		super(zeroElement, (file.length() == 0));
		
		assert zeroElement != null;
		
		this.file = file;
		raf = new RandomAccessFile(file, (writeable ? "rw" : "r"));
		
		buf = new byte[zeroElement.getDatasetLength()];
	}
	
	@Override public InputStream getData() throws IOException {
		// A stream of its own, so reading or closing it leaves raf and lastPos as they are.
		return new FileInputStream(file);
	}
	
	@Override public long getSize() {
		return (long)buf.length*(maxId+1);
	}

	@Override protected E read(int id) throws IOException {
		long seekTo = (long)buf.length*id;
		if (seekTo != lastPos) raf.seek(seekTo);
		int n = raf.read(buf, 0, buf.length);
		// At end of file read returns -1, so max keeps lastPos at seekTo, where the pointer
		// stayed.
		lastPos = seekTo+Math.max(n, 0);
		// A record past the file's end was never written.
		return n < buf.length ? null : zeroElement.createFromBytes(buf);
	}
	
	@Override protected void store(int id, E elem) throws IOException {
		long seekTo = (long)buf.length*id;
		if (seekTo != lastPos) raf.seek(seekTo);
		raf.write(elem.getBytes(), 0, buf.length);
		lastPos = seekTo+buf.length;
	}

	@Override public void close() throws IOException {
		raf.close();
	}
}
