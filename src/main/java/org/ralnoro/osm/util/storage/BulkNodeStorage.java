package org.ralnoro.osm.util.storage;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;
import java.util.concurrent.Semaphore;

import org.ralnoro.osm.planet.Node;
import org.ralnoro.osm.planet.NodeRef;
import org.ralnoro.osm.util.Storable;
import org.ralnoro.osm.util.Storage;

/**
 * Collects nodes in a fill buffer and hands each full buffer to this thread, which writes it to
 * the wrapped storage. The thread starts in the constructor.
 */
public class BulkNodeStorage<E extends Storable<E> & Node> extends Thread implements Flushable, Closeable {
	
	private final Semaphore sem = new Semaphore(1);
	
	/** Holds a permit while store waits to be drained, so no wake-up is lost. */
	private final Semaphore full = new Semaphore(0);
	
	/** The writer's last write error, passed on by the next flush or close. */
	private IOException error;
	
	private final Storage<E> storage;
	
	private NodeRef<E>[] fill;
	private NodeRef<E>[] store;
	private int off = 0;

	public BulkNodeStorage(Storage<E> storage, int bufSize) {
		super("BulkNodeStorageThread");
		
		this.storage = storage;
		
		fill  = new NodeRef[bufSize];
		store = new NodeRef[bufSize];

		start();
	}
	
	public void storeElement(int id, E node) throws IOException {
		fill[off++] = new NodeRef<>(node, id);
		
		// Reaching bufSize triggers the buffer swap, and flush resets off to 0.
		if (off == fill.length) flush();
	}
	
	@Override public void run() {
		while (!isInterrupted()) try {
			full.acquire();
			try {
				NodeRef<E> nref;
				// Writes up to the first null slot and clears each slot after writing, so a partly
				// filled buffer ends where its data ends.
				for (int i=0; i<store.length && (nref = store[i]) != null;) {
					storage.storeElement(nref.getId(), nref.getNode());
					store[i++] = null;
				}
			} catch (IOException e) {
				error = e;
			} finally {
				sem.release();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
			break;
		}
	}
	
	@Override public void close() throws IOException {
		try {
			flush();
			// Waits until the writer has drained the last buffer before stopping it.
			try { sem.acquire(); } catch (InterruptedException e) {
				e.printStackTrace();
			}
		} finally {
			interrupt();
		}
		if (error != null) throw error;
	}

	@Override public void flush() throws IOException {
		NodeRef<E>[] n = store;
		
		// The semaphore keeps the swap from happening while the writer is still draining store.
		try { sem.acquire(); } catch (InterruptedException e) {
			e.printStackTrace();
		}
		if (error != null) { sem.release(); throw error; }

		// swap the buffers and wake the writer thread
		store = fill;
		fill = n;
		off = 0;
		
		full.release();
	}
}
