/*
 * Stores an entity's field values in a map keyed by the fields of a DynamicType looked up from the
 * runtime class, and tracks a status for each field in a FieldStates object. A Key mirrors the
 * values of the descriptor's key fields. storeValue writes the key slot and pushes key values down
 * into embedded entities. setKey goes the other way, filling the synced fields from a Key and
 * marking them NEW. setValue marks a field dirty only when its value really changes, then goes
 * through storeValue. Cloning copies the key, deep-copies the values and rebuilds the field states
 * so that they point at the clone.
 */
package com.store.entity;

import app.annotation.NonNull;
import com.ralmelix.exception.FormattedException;
import com.ralmelix.util.MiscUtils;
import com.store.entity.DynamicType.Field;
import com.store.entity.DynamicType.Field.FieldState;
import com.store.entity.DynamicType.Field.FieldStatus;
import com.store.entity.DynamicType.FieldSet;
import com.store.entity.DynamicType.NestedField;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

public abstract class Entity<T extends Entity> implements Cloneable {
	
	/**
	 * getClass() returns the concrete subclass, so each entity type resolves its own descriptor;
	 * field initializers run in textual order, so this must stay above key, whose initializer uses
	 * it.
	 */
	protected DynamicType descriptor = DynamicType.forClass(getClass());
	/**
	 * A null entry is never returned as such: getValue replaces it with the field's default.
	 */
	protected Map<DynamicType.Field, Object> values = new HashMap<DynamicType.Field, Object>();
	protected FieldStates fieldStates;
	
	private Key key = descriptor.createState();

	/**
	 * Subclasses declare their fields by hiding this static method and adding them to the
	 * FieldSet, as EntityList does with ELEMENT.
	 */
	public static void getFields(FieldSet fields) { }
	
	public Key getKey() { return key; }
	
	protected Entity() {
		// fieldStates must exist before initFields runs, because initFields looks up a state for
		// every field.
		fieldStates = new FieldStates(this);
		initFields();
	}

	protected Entity(Key key) {
		this();
		// initFields leaves synced fields reset and the others hollow; this overrides all of them
		// to UNDEFINED, and setKey then marks only the filled key fields NEW.
		getFieldStates().setAllStates(FieldStatus.UNDEFINED);
		setKey(key);
	}

	public synchronized T setKey(@NonNull Key key) {
		assert !key.isEmpty() : "Key cannot be empty";  
		// The key is rebuilt from the current field values before any of its slots are overwritten
		// below.
		refresh();

		try {
			Field[] fields = descriptor.getSyncedFields();
			// Key values are matched to synced fields by position: a Key of ("a", 7) fills the
			// first two synced fields and leaves the rest untouched.
			for (int i = 0; i < key.size(); i++) {
				Field field = fields[i];
				// storeValue also writes the key slot for a key field and copies the value into
				// embedded entities.
				storeValue(field, key.get(i));
				getFieldStates().getState(field).setStatus(FieldStatus.NEW);
			}
		}
		catch (NoSuchElementException e) {
			throw new FormattedException("Key " + key + " has not enough values to fill key fields " + descriptor.getSyncedFields());
		}
		return (T) this;
	}

	public synchronized void refresh() {
		// rebuild key from current field values
		descriptor.fillKey(key);
		
		// Each field the descriptor iterates over is cast to an Entity and refreshed in turn, so
		// key rebuilding reaches nested entities recursively.
		for (Iterator it = descriptor.iterator(); it.hasNext(); ) {
			Entity nested = (Entity) getValue((Field) it.next());
			nested.refresh();
		}
	}
	
	public T withKey(Key key) {
		// Working on a deep copy leaves this entity and its nested values unchanged.
		Entity copy = copy();
		copy.setKey(key);
		return (T) copy;
	}
	
	public boolean isChanged(Field field) { 
		// Unlike FieldStates.getState, this creates no state, so the field must already have an
		// entry, as initFields provides for declared fields.
		return fieldStates.getStateMap().get(field).isChanged(); 
	}

	/**
	 * Resets the field states of the given state map, including those of nested lists.
	 */
	public void applyStates(Map<Field, FieldState> stateMap) {
		// A null map is a no-op. Nested lists have their own states applied first, which for an
		// EntityList also clears its added, removed and modified tracking.
		if (stateMap != null) {
			for (Map.Entry<Field, FieldState> entry : stateMap.entrySet()) {
				Object value = getValue(entry.getKey());
				if (value instanceof EntityList) {
					EntityList list = (EntityList) value;
					list.applyStates(list.getFieldStates().getStateMap());
				}
				entry.getValue().reset();
			}
		}
	}
	
	public void copyEntity(Entity dump) {
		// The base entity always throws; only overriding subclasses such as EntityList support
		// this.
		throw new FormattedException("should not be called");
	}

	

	/**
	 * Exposes the status of each field of this entity
	 */
	public FieldStates getFieldStates() {
		return fieldStates;
	}

	/**
	 * Retrieves the value of a field from the snapshot.
	 */

	public synchronized <F> F getValue(Field<F> field) { 
		F value = (F) values.get(field);
		// A stored null and an unset field look the same to callers, since both yield
		// field.getDefault().
		if (value == null)
			value = field.getDefault();
		return value;
	}
	
	/**
	 * Copies the given value into the field. This method ensures whatever is the
	 * actual value is not in conflict with the intended value (may be an older reference)
	 * and, if this not the same, updates that instead.
	 */
	public synchronized <F> F setValue(Field<F> field, F value) {
		Object existingValue = values.get(field);
		
		// Any real change counts, including a null replacing a non-null value; an equal value
		// leaves both the map and the state untouched and returns the current value.
		if ((value != null && !value.equals(existingValue)) || (value == null && existingValue != null) || isLocked(field)) {
			// some value is written; set the respective field state
			fieldStates.markDirty(field);
			// A nested entity is updated in place by copying the new entity's fields into the
			// stored instance, so references to that instance elsewhere see the new values.
			if (value instanceof Entity) {
				Entity newValueEntity = (Entity) value;
				((Entity) existingValue).copyFrom(newValueEntity);
				value = (F) existingValue;
			}
			// storeValue returns the value previously mapped, which becomes this method's result.
			existingValue = storeValue(field, value);
		}

		return (F) existingValue;
	}

	private <T> boolean isLocked(Field<T> field) {
		// Returns false for every field, so only a changed value triggers the write above.
		return false;
	}

	public <D extends Entity> void copyFrom(@NonNull D template) {
		// Goes through setValue, so only fields whose values differ from the template are marked
		// dirty.
		for (Field field : getDescriptor().getAllFields()) {
			copyField(template, field);
		}
	}

	protected <D extends Entity> void copyField(D template, Field field) {
		setValue(field, template.getValue(field));
	}

	public <T> T storeValue(@NonNull Field<T> field, Object value) {
		Class<T> definitionType = field.getType();
		// ELEMENT is the one field accepted without being among the descriptor's fields, and only
		// on an EntityList.
		if (field.getName().equals(EntityList.ELEMENT.getName())) {
			assert this instanceof EntityList;
		}
		else {
			assert Arrays.asList(descriptor.getAllFields()).contains(field) : 
					"\"" + field + "\" is not a known field for " + this + ". Check that is is declared in its getField() static method.";
		}
		assert value == null || (value != null && definitionType.isAssignableFrom(value.getClass())) 
				: "Expected an instance of " + definitionType + " for field \"" + field.getName() + "\" but got " 
				+ value.getClass().getName() + " (" + value + ")";

		// A null never overwrites a stored value: if the state reports a stored value, the current
		// one is returned unchanged; otherwise the field default is written.
		if (value == null) {
			if (getFieldStates().getState(field).isValueStored())
				return (T) values.get(field);
			value = field.getDefault();
		}
		// A non-negative index is the field's slot in the Key; other fields skip the key and
		// embedded updates.
		int index = descriptor.indexOf(field);
		if (index >= 0) {
			// refresh nested key fields with values
			key.set(index, value);
			for (Iterator it = descriptor.iterator(); it.hasNext(); ) {
				// Every embedded entity must declare a field with the same name. Going through its
				// storeValue repeats this propagation at each nesting level.
				Entity embedded = (Entity) getValue((Field) it.next());
				Field embeddedKeyField = embedded.getDescriptor().getField(field.getName());
				assert embeddedKeyField != null : "Embedded " + embedded.getDescriptor() 
				+ " is supposed to have same '" + field.getName() + "' key field as its owner "
				+ descriptor.getName();
				embedded.storeValue(embeddedKeyField, value);
			}
		}
		// Returns the previous mapped value, or null if the field had none.
		return (T) values.put(field, value);
	}

	public <D extends T> void copyAllFrom(D template) {
		// Unlike copyFrom, this writes with storeValue and leaves every field state as it was.
		copyFieldsFrom(template, getDescriptor().getAllFields());
	}

	public <D extends T> void copyFieldsFrom(D template, Field[] fields) {
		for (Field field : fields) {
			storeValue(field, template.getValue(field));
		}
	}

	public Map<Field, Object> snapshot() {
		// Only the map is new; the values are the same objects the entity holds.
		return new HashMap<Field, Object>(values);
	}

	void initFields() {
		// clear all fields in snapshot
		values.clear();

		// initialize transient fields and sync status markers
		for (Field field : descriptor.getAllFields()) {
			// After this put, getValue returns the default, so a NestedField's default must be an
			// EntityList for the cast below.
			values.put(field, field.getDefault());

			FieldState fieldState = fieldStates.getState(field);
			if (field.isSyncable()) {
				// sync fields should have their status reset
				fieldState.reset();
			} 
			else {
				// other transient fields are marked as hollow
				markFieldHollow(field);
			}
			if (field instanceof NestedField) {
				((EntityList) getValue(field)).initFields();
			}
		}
	}

	public DynamicType getDescriptor() { return descriptor; }

	/**
	 * Creates a new value object with identical field set and field values but decoupled field status!
	 */
	@Override
	protected synchronized T clone() throws CloneNotSupportedException {
		// super.clone copies references only; each of the following lines replaces one that would
		// otherwise be shared.
		Entity clone = (Entity) super.clone();
		// Key and values are copied so the clone shares no mutable state with this entity. The
		// copied field states keep only their status and key flag, and are repointed to the clone.
		clone.key = new Key(key);
		clone.values = copyMap(values);
		clone.fieldStates = fieldStates.clone();
		clone.fieldStates.owner = clone;
		assert clone.getFieldStates().owner == clone : "Owner should have changed";
		return (T) clone;
	}

	private <K, V> Map copyMap(Map<K, V> source) {
		// Keys are shared and values go through copyValue; the result is always a HashMap,
		// whatever the source map type.
		Map updateCopy = new HashMap();
		for (Map.Entry<K, V> entry : source.entrySet()) {
			Object copiedValue = copyValue(entry.getValue());
			updateCopy.put(entry.getKey(), copiedValue);
		}
		return updateCopy;
	}

	private <V> Collection<V> copyCollection(Collection<V> collection) {
		// The copy is always an ArrayList, so a Set becomes a list and may then hold duplicates.
		Collection<V> updateCopy = new ArrayList<V>();
		for (V o : collection) {
			updateCopy.add(copyValue(o));
		}
		return updateCopy;
	}

	protected <V> V copyValue(V value) {
		Object copiedValue = value;
		// The Entity check comes first, so an entity that is also a collection is copied with its
		// own copy(); values of any other type are shared by reference.
		if (value instanceof Entity) {
			Entity valueEntity = (Entity) value;
			copiedValue = valueEntity.copy();
		}
		else if (value instanceof Map) {
			copiedValue = copyMap((Map) value);
		}
		else if (value instanceof Collection) {
			copiedValue = copyCollection((Collection) value);
		}
		return (V) copiedValue;
	}

	/**
	 * Marks all fields of this entity as hollow.
	 */
	public void markHollow() {
		// Through setStates, embedded entities receive the same status recursively; nested lists
		// only change their own state for HOLLOW.
		getFieldStates().setAllStates(FieldStatus.HOLLOW);
	}

	public void markFieldHollow(Field field) {
		// Synced fields are left as they are; only non-synced fields can be made hollow this way.
		if (!field.isSyncable())
			fieldStates.getState(field).setStatus(FieldStatus.HOLLOW);
	}

	/**
	 * Creates a new value object with identical field set and a copy of
	 * the field values.
	 */
	public synchronized T copy() {
		try {
			// clone is deep, so the copy can be changed without affecting this entity.
			return clone();
		}
		catch (CloneNotSupportedException e) {
			throw new FormattedException("Could not clone user data object " + this, e);
		}
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		Entity that = (Entity) o;
		if (!descriptor.equals(that.descriptor)) return false;
		if (!getValues().equals(that.getValues())) return false;

		return true;
	}

	protected Map getValues() {
		return values;
	}

	@Override
	public int hashCode() {
		Map values = getValues();
		int result = values.hashCode();
		result = 31 * result + descriptor.hashCode();
		result += 31 * result + values.hashCode();
		return result;
	}

	protected <T> T getValueOrDefault(Field<T> field, Object value) {
		// getValue already substitutes the field default, so the given value is used only when
		// that default is null too.
		Object current = getValue(field);
		if (current == null)
			current = value;
		return (T) current;
	}
	
	/**
	 * Counts fields whose state carries the key flag, not the descriptor's key slots.
	 */
	public boolean hasNoKeyFields() { return fieldStates.keyFields().length == 0; }
	
	/**
	 * Attempts to find evidence that this entity has changes
	 */
	public boolean hasChanges() {
		// True as soon as one state reports a change; an entity without states has none.
		for (FieldState fstate : fieldStates.getStateMap().values()) {
			if (fstate.isChanged()) return true;
		}
		return false;
	}

	@Override
	public String toString() {
		// Produces, for example, Item { id=7, label*=x, <descriptor> }, where * marks a changed
		// field.
		String separator = "";
		StringBuilder result = new StringBuilder(descriptor.getName());
		result.append(" { ");
		for (Field field : descriptor.getAllFields()) {
			result.append(separator).append(field.getName());
			if (getFieldStates().getState(field).isChanged()) 
				result.append('*');
			result.append('=').append(this.getValue(field));
			separator = ", ";
		}
		result.append(", ").append(descriptor).append(" }");
		return result.toString();
	}


	/**
	 * Holds one FieldState per field in insertion order. The owner supplies the descriptor and the
	 * nested values that setStates updates.
	 */
	public static class FieldStates implements Cloneable {

		private Map<DynamicType.Field, FieldState> stateMap = new LinkedHashMap<DynamicType.Field, FieldState>();
		private Entity owner;
		private Iterator<Map.Entry<DynamicType.Field, FieldState>> changedIterator;
		private Iterator<Map.Entry<DynamicType.Field, FieldState>> dirtyIterator;
		private Iterator<DynamicType.Field> undefinedIterator;

		public FieldStates(Entity owner) {
			this.owner = owner;
		}

		public Map<DynamicType.Field, FieldState> getStateMap() {
			return stateMap;
		}

		@NonNull
		public FieldState getState(DynamicType.Field field) {
			// A missing state is created and stored on first access; the assertion only checks
			// that the field belongs to the owner's descriptor.
			FieldState state = stateMap.get(field);
			if (state == null) {
				// this is just a sanity check - fields must have been added when initializing the owner
				assert getOwnerDescriptor().getField(field.getName()) != null : field.getName() + " is not a field of " + getOwnerDescriptor();
				state = field.createState();
				stateMap.put(field, state);
			}
			return state;
		}

		public void markDirty(DynamicType.Field ... fields) {
			// With no arguments nothing is marked.
			for (DynamicType.Field field : fields) {
				getState(field).markDirty();
			}
		}

		public void markDeleted() {
			// Only synced and nested fields become DELETED; setStates also empties each nested
			// list, recording its items as removed.
			setStates(new MiscUtils.FilteringIterator(MiscUtils.arrayIterator(getOwnerDescriptor().getAllFields())) {
				protected boolean accept(Object $) {
					DynamicType.Field field = (DynamicType.Field) $;
					return field.isSyncable() || field instanceof DynamicType.NestedField;
				}
			}, FieldStatus.DELETED);
		}

		public void setAllStates(FieldStatus status) {
			setStates(MiscUtils.arrayIterator(getOwnerDescriptor().getAllFields()), status);
		}

		public void setStates(Iterator<DynamicType.Field> fields, FieldStatus status) {
			while (fields.hasNext()) {
				DynamicType.Field field = fields.next();
				// Reads the map directly, so every field must already have a state, as initFields
				// provides.
				FieldState state = stateMap.get(field);
				assert state != null;
				state.setStatus(status);

				if (field instanceof DynamicType.NestedField) {
					EntityList value = (EntityList) owner.getValue(field);
					switch (status) {
					case DELETED:
						// clear records every removed element in the list's removedItems.
						value.clear();
						break;
					case MODIFIED: // used to mark all items as modified 
						List items = value.items;
						// Re-setting each element at its own index records it: a list of three
						// items ends with modifiedIndexes {0, 1, 2}.
						for (int i = 0; i < items.size(); i++)
							value.set(i, items.get(i));
						break;
					}
				}
				else if (field.isEmbedded()) {
					((Entity) owner.getValue(field)).getFieldStates().setAllStates(status);
				}
			}
		}

		private DynamicType getOwnerDescriptor() {
			return owner.getDescriptor();
		}

		public void reset() {
			// States that report a change keep their status; every other state becomes SYNC.
			for (Map.Entry<DynamicType.Field, FieldState> fieldStateEntry : stateMap.entrySet()) {
				FieldState state = fieldStateEntry.getValue();
				if (!state.isChanged()) 
					state.setStatus(FieldStatus.SYNC);
			}
		}

		/**
		 * Resets only the states of the given fields, as reset() does.
		 */
		public void reset(DynamicType.Field[] fields) {
			for (DynamicType.Field field : fields) {
				FieldState state = getState(field);
				if (!state.isChanged())
					state.setStatus(FieldStatus.SYNC);
			}
		}

		/**
		 * A copy of the state map holding the same states, for applyStates.
		 */
		public Map<DynamicType.Field, FieldState> snapshot() {
			// Only the map is new: resetting these states through applyStates also changes the
			// live states of this object.
			return new LinkedHashMap<DynamicType.Field, FieldState>(stateMap);
		}

		public Iterator<Map.Entry<DynamicType.Field, FieldState>> changedEntries() {
			// The filter is lazy over the live map, so the map must not change while iterating;
			// each call replaces the stored iterator.
			changedIterator = new MiscUtils.FilteringIterator<Map.Entry<DynamicType.Field, FieldState>, Map.Entry<DynamicType.Field, FieldState>>(stateMap.entrySet().iterator()) {
				protected boolean accept(Map.Entry<DynamicType.Field, FieldState> $) { return $.getValue().isChanged(); }
			};
			return changedIterator;
		}

		/**
		 * @return the fields that hold no loaded or set value yet (HOLLOW or UNDEFINED).
		 */
		public Iterator<DynamicType.Field> hollowFields() {
			// Yields the fields themselves rather than map entries, in insertion order.
			return new MiscUtils.FilteringIterator<Map.Entry<DynamicType.Field, FieldState>, DynamicType.Field>(stateMap.entrySet().iterator()) {
				protected boolean accept(Map.Entry<DynamicType.Field, FieldState> $) {
					FieldStatus status = $.getValue().getStatus();
					return status == FieldStatus.HOLLOW || status == FieldStatus.UNDEFINED;
				}
				@Override
				protected DynamicType.Field transform(Map.Entry<DynamicType.Field, FieldState> $) { return $.getKey(); }
			};
		}

		public Iterator<DynamicType.Field> undefinedFields() {
			undefinedIterator = new MiscUtils.FilteringIterator<Map.Entry<DynamicType.Field, FieldState>, DynamicType.Field>(stateMap.entrySet().iterator()) {
				protected boolean accept(Map.Entry<DynamicType.Field, FieldState> $) { 
					FieldState state = $.getValue();
					// Key fields are yielded whatever their status, along with every UNDEFINED
					// field.
					return state.isKey() || state.getStatus() == FieldStatus.UNDEFINED;
				}
				@Override
				protected DynamicType.Field transform(Map.Entry<DynamicType.Field, FieldState> $) {
					return $.getKey();
				}
			};
			return undefinedIterator;
		}


		public Iterator<Map.Entry<DynamicType.Field, FieldState>> dirtyEntries() {
			dirtyIterator = new MiscUtils.FilteringIterator<Map.Entry<DynamicType.Field, FieldState>, Map.Entry<DynamicType.Field, FieldState>>(stateMap.entrySet().iterator()) {
				protected boolean accept(Map.Entry<DynamicType.Field, FieldState> $) { 
					FieldState state = $.getValue();
					// DELETED fields are included even when they report neither a change nor a
					// dirty mark.
					return state.isChanged() || state.isDirty() || state.getStatus() == FieldStatus.DELETED; 
				}
			};
			return dirtyIterator;
		}

		/**
		 * @return an array of this object's fields that are declared as key fields. 
		 */
		public DynamicType.Field[] keyFields() {
			FieldSet keyFields = new FieldSet();
			// Follows the descriptor's field order, and getState may create states for fields that
			// lack them.
			for (DynamicType.Field field : getOwnerDescriptor().getAllFields()) {
				if (getState(field).isKey()) {
					keyFields.add(field);
				}
			}
			return keyFields.toArray(new DynamicType.Field[keyFields.size()]);
		}

		@Override
		public FieldStates clone() throws CloneNotSupportedException {
			FieldStates clone = (FieldStates) super.clone();
			// Each copy keeps only the status and the key flag; owner still points at the original
			// until the caller repoints it, as Entity.clone does.
			clone.stateMap = new LinkedHashMap<DynamicType.Field, FieldState>(stateMap.size());
			for (Map.Entry<DynamicType.Field, FieldState> fieldStateEntry : stateMap.entrySet()) {
				clone.stateMap.put(fieldStateEntry.getKey(), new FieldState(fieldStateEntry.getValue().getStatus(), fieldStateEntry.getValue().isKey()));
			}
			return clone;
		}

		public String toString() {
			return stateMap.toString();
		}
	}

	/**
	 * Element-wise list equality is what EntityList uses to match entities by key. Passing a List,
	 * including another Key, picks the copy constructor over the varargs one.
	 */
	public static class Key extends ArrayList<Object>  {
		public Key() {
			this(1);
		}
		public Key(int capacity) {
			super(capacity);
		}
		public Key(List<Object> values) {
			this(values.size());
			addAll(values);
		}

		public Key(Object ... values) {
			this(values.length);
			Collections.addAll(this, values);
		}
	}

}
