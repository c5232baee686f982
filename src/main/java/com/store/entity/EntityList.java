/*
 * Implements java.util.List on top of the inherited entity machinery, declaring a single ELEMENT
 * field and registering itself with TypeRegistry for serialization. Reads from an Unmarshaller
 * fill items directly, bypassing the change tracking, while additions and removals through the
 * List methods are recorded. addAll and copyFrom turn a removed and an added entity with equal
 * keys back into a replacement at one index. Cloning deep-copies the elements with fresh, empty
 * tracking, and applyStates or initFields clear all tracking. The bulk and positional-view methods
 * that throw UnsupportedOperationException are not supported.
 */
package com.store.entity;

import app.annotation.NonNull;
import com.ralmelix.serial.Marshaller;
import com.ralmelix.serial.TypeRegistry;
import com.ralmelix.serial.Unmarshaller;
import com.store.entity.DynamicType.Field;
import com.store.entity.DynamicType.FieldSet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

/**
 * A list entity that keeps its elements in items and tracks changes beside them. Elements added
 * through add(int, T) go into addedItems unless they cancel a pending entry in removedItems.
 * Removed elements go into removedItems unless they cancel a pending entry in addedItems.
 * Replacing an element is tracked only as its index in modifiedIndexes.
 */
public class EntityList<T> extends DynamicObject<EntityList> implements java.util.List<T> {
	
	/**
	 * Registered with TypeRegistry in the static block when the class is initialized.
	 */
	static final int TYPE_ID = 29;
	static {
		TypeRegistry.register(TYPE_ID, EntityList.class);
	}
	
	
	private static final Field.ValueSource defaultValues = new Field.DefaultValues(null);
	/**
	 * Typed Object with a null default; Entity.storeValue accepts this field by name only on an
	 * EntityList.
	 */
	public static final Field ELEMENT = new Field("{element}", Object.class, defaultValues);
	public static void getFields(FieldSet fields) {
		fields.add(ELEMENT);
	}

	/**
	 * Package-private so Entity.FieldStates.setStates can walk the elements directly.
	 */
	List<T> items = new ArrayList<T>();
	private Collection<T> addedItems = new ArrayList<T>();
	private Collection<T> removedItems = new ArrayList<T>();
	
	/**
	 * Indexes are not shifted when elements are inserted or removed later.
	 */
	private Set<Integer> modifiedIndexes = new HashSet<Integer>();
	
	public EntityList() {}
	
	
	public EntityList(Collection<T> items) {
		// Every element is recorded as added, and equal-key entities are then reconciled.
		addAll(items);
	}

	@Override
	public void readFrom(Unmarshaller in) throws IOException {
		for (Object item : in.readCollection()) {
			// Null entries are dropped, and loaded elements are not tracked as added.
			if (item != null) items.add((T) item);
		}
	}

	@Override
	public void writeTo(Marshaller output) throws IOException {
		output.writeCollection(Arrays.asList(toArray()));
	}

	@Override
	public synchronized int size() { return items.size(); }
	
	/**
	 * Throws IndexOutOfBoundsException on an empty list.
	 */
	public synchronized T first() { return items.get(0); }

	@Override
	public synchronized boolean add(T e) { add(size(), e); return true; }

	@Override
	public synchronized boolean remove(Object o) {
		int index = indexOf(o);
		return index >= 0 && remove(index) != null;
	}

	@Override
	public synchronized int indexOf(Object o) { return items.indexOf(o); }

	@Override
	public synchronized T remove(int index) {
		T old = items.remove(index);
		// A null element is removed from items but not tracked, and null is returned.
		if (old != null && !recordChange(old)) 
			old = null;
		return old;
	}

	private boolean recordChange(T item) {
		// Removing an element that was added since tracking was cleared just drops the pending
		// addition: adding and then removing x leaves both collections empty.
		if (addedItems.remove(item)) 
			return true;  // cancelled add action
		
		return removedItems.add(item);
	}

	@Override
	public boolean containsAll(Collection<?> c) { throw new UnsupportedOperationException("Not implemented"); }

	@Override
	public synchronized boolean addAll(Collection<? extends T> c) {
		boolean modified = false;
		for (T item : c) {
			// modified ends true for any non-empty input, since add always returns true.
			modified = add(item) || modified;
		}
		reconcileReplacements();
		return modified;
	}

	private void reconcileReplacements() {
		// Pairs removed and added entities with equal keys, for example after removing key (5) and
		// then adding a new entity with key (5) at index 2: both drop out of tracking and index 2
		// is recorded as modified. Each removed entity is paired with at most one added one.
		for (Iterator<T> itRemoved = removedItems.iterator(); itRemoved.hasNext(); ) {
			T itemRemoved = itRemoved.next();
			if (!(itemRemoved instanceof Entity))
				continue;
			Entity removedOv = (Entity) itemRemoved;
			for (Iterator<T> itAdd = addedItems.iterator(); itAdd.hasNext(); ) {
				T itemAdded = itAdd.next();
				if (!(itemAdded instanceof Entity))
					continue;
				Entity addedOv = (Entity) itemAdded;
				if (removedOv.getKey().equals(addedOv.getKey())) {
					itRemoved.remove();
					itAdd.remove();
					set(indexOf(itemAdded), itemAdded);
					break;
				}
			}
		}
	}

	@Override
	public boolean addAll(int index, Collection<? extends T> c) { throw new UnsupportedOperationException("Not implemented"); }

	@Override
	public boolean removeAll(Collection<?> c) {
		boolean modified = false;
		for (Object o : c) {
			modified = remove(o) || modified;
		}
		return modified;
	}

	@Override
	public void initFields() {
		super.initFields();
		clearTracking();
	}

	private void clearTracking() {
		// The null checks cover a call that arrives before this class's field initializers have
		// run.
		if (removedItems != null)
			removedItems.clear();
		if (addedItems != null)
			addedItems.clear();
		if (modifiedIndexes != null)
			modifiedIndexes.clear();
	}
		
	/**
	 * Removes through the list iterator and records every element as a removal. Like the
	 * single-element methods, this is synchronized.
	 */
	@Override public synchronized void clear() {
		for (Iterator<T> it = iterator(); it.hasNext(); ) {
			T item = it.next();
			it.remove();
			// Removal went through the raw items iterator, so it is recorded here separately.
			recordChange(item);
		}
	}

	@Override
	public boolean retainAll(Collection<?> c) { throw new UnsupportedOperationException("Not implemented"); }

	@Override
	public synchronized boolean isEmpty() { return items.isEmpty(); }

	@Override
	public synchronized Iterator<T> iterator() { return items.iterator(); }

	@Override
	public synchronized Object[] toArray() { return items.toArray(); }

	@Override
	public synchronized <T> T[] toArray(T[] a) { return items.toArray(a); }

	@Override
	public synchronized boolean contains(Object o) { return items.contains(o); }

	public synchronized boolean hasKey(Key key) {
		// Every element is cast to Entity, so this works only on lists of entities.
		for (Entity item : (List<Entity>) (List) items) {
			if (item.getKey().equals(key)) 
				return true;
		}
		return false;
	}

	public Collection<T> getAddedItems() { 
		// Returns the live collection, which later changes to the list update.
		return addedItems;
	}
	
	public Collection<T> getRemovedItems() { 
		return removedItems;
	}

	@Override
	public synchronized void applyStates(Map<Field, DynamicType.Field.FieldState> stateMap) {
		// After the states are reset, the list counts as synchronized, so all pending tracking is
		// discarded.
		super.applyStates(stateMap);
		clearTracking();
	}
	
	void resetItems() {
		// The removals are not recorded because applyStates clears the tracking right after.
		items.clear();
		applyStates(fieldStates.getStateMap());
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		// super.equals compares descriptor and values; the elements are compared here as well.
		if (!super.equals(o)) return false;
		EntityList that = (EntityList) o;
		
		if (!items.equals(that.items)) return false;
		return true;
	}
	
	@Override
	public void copyEntity(Entity entity) {
		// The given entity must be a collection; its elements are appended and tracked as
		// additions.
		this.addAll(((Collection<T>) entity));
	}

	@Override
	protected EntityList clone() throws CloneNotSupportedException {
		EntityList clone = (EntityList) super.clone();
		// The clone starts with no pending changes, while its elements are deep-copied through
		// copyValue.
		clone.removedItems = new ArrayList();
		clone.addedItems = new ArrayList();
		clone.modifiedIndexes = new HashSet<Integer>();
		List copiedItems = new ArrayList();
		for (T t : items) {
			copiedItems.add(copyValue(t));
		}
		clone.items = copiedItems;
		return clone;
	}

	@Override
	public int hashCode() {
		int result = super.hashCode();
		result = 31 * result + items.hashCode();
		return result;
	}
	
	@Override
	public synchronized T get(int index) { return items.get(index); }
	
	@Override
	public synchronized T set(int index, T element) { 
		T old = items.set(index, element);
		// The index is recorded even if the element is unchanged, and the replaced element is not
		// added to removedItems.
		modifiedIndexes.add(index);
		return old;
	}
	
	@Override
	public synchronized void add(int index, T element) {
		items.add(index, element);
		// Re-adding an element that is pending removal cancels that removal instead of recording
		// an addition.
		if (!removedItems.remove(element))
			addedItems.add(element);
	}
	
	@Override
	public int lastIndexOf(Object o) { throw new UnsupportedOperationException("Not implemented"); }
	
	@Override
	public ListIterator<T> listIterator() { throw new UnsupportedOperationException("Not implemented"); }
	
	@Override
	public ListIterator<T> listIterator(int 
			index) { throw new UnsupportedOperationException("Not implemented"); }
	
	@Override
	public List<T> subList(int fromIndex, int toIndex) { throw new UnsupportedOperationException("Not implemented"); }
	
	@Override
	public synchronized <D extends Entity> void copyFrom(@NonNull D template) {
		// Every current element is recorded as removed and every template element as added; addAll
		// then turns equal-key pairs into modifications at their new index.
		clear();
		addAll((EntityList<T>) template);
	}
	
	/**
	 * Returns the live set.
	 */
	public Collection<Integer> getModifiedIndexes() { return modifiedIndexes; }
	
	@Override
	public String toString() {
		return items.toString();
	}
	
}
