/*
 * Keeps elements by non-negative int id on top of the subclass's read and store, with maxId as the
 * highest id ever stored. An element equal to zeroElement is never written: storeElement records
 * its id in zeroElements and readElement answers it from there. A missing record, a zero record
 * read back, or an id past maxId yields null. Iteration visits ids 0 to maxId in order through
 * readElement.
 */
package org.ralnoro.osm.util.storage;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;

import org.ralnoro.osm.util.Storable;
import org.ralnoro.osm.util.Storage;

public abstract class AbstractStorage<E extends Storable<E>>
implements Storage<E>, Iterable<Storage.Entry<E>> {
	
	protected class Entry implements Storage.Entry<E> {
		
		private int id;
		private E elem;
		
		private Entry(int id, E elem) {
			assert id >= 0; assert elem != null;
			this.id = id;
			this.elem = elem;
		}
		
		@Override public int getId() { return id; }
		@Override public E getElement() { return elem; }
	}
	
	protected class EntryIterator implements Iterator<Storage.Entry<E>> {
		
		/**
		 * Starts at -1 because next pre-increments, and hasNext reads maxId live, so ids stored
		 * during iteration extend the walk.
		 */
		private int id = -1;
		
		@Override public boolean hasNext() {
			return (id < maxId);
		}

		@Override public Storage.Entry<E> next() {
			try {
				E node = readElement(++id);
				return new Entry(id, node);
				
			} catch (IOException e) { throw new UnsupportedOperationException(); }
		}

		/**
		 * Acts on the id last returned by next. A zero id in the set is dropped from it, so later
		 * reads fall through to read. Otherwise the record is overwritten with zeroElement through
		 * store directly, which leaves maxId and zeroElements as they are.
		 */
		@Override public void remove() {
			if (zeroElements.contains(id)) {
				zeroElements.remove(id);
			} else {
				try { store(id, zeroElement); } catch (IOException e) {
					throw new UnsupportedOperationException();
				}
			}
		}
		
	}
	
	protected final HashSet<Integer> zeroElements = new HashSet<>();
	
	protected final E zeroElement;
	
	protected final boolean writeable;
	
	protected int maxId = -1;
	
	protected AbstractStorage(E zeroElement, boolean writeable) {
		this.zeroElement = zeroElement;
		this.writeable = writeable;
	}
	
	@Override public final int getMaxId() {
		return maxId;
	}
	
	@Override public Iterator<Storage.Entry<E>> iterator() {
		return new EntryIterator();
	}
	
	protected abstract E read(int id) throws IOException;
	
	protected abstract void store(int id, E elem) throws IOException;
	
	
	@Override public final E readElement(int id) throws IOException {
		assert id >= 0;
		
		if (id > maxId) return null;
		if (zeroElements.contains(id)) return zeroElement;
		// Any other zero element read back is a record that was never stored.
		E elem = read(id);
		return zeroElement.equals(elem) ? null : elem;
	}
	
	@Override public final void storeElement(int id, E elem) throws IOException {
		assert id >= 0;
		
		// Zero elements never reach store. Other elements take the id out of the zero set, which
		// holds no id above maxId; when not writeable, they are not passed on, but maxId still grows.
		if (zeroElement.equals(elem)) zeroElements.add(id);
		else {
			if (id <= maxId) zeroElements.remove(id);
			if (writeable) store(id, elem);
		}
			
		if (id > maxId) maxId = id;
	}

}
