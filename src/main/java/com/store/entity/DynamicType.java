/*
 * Describes entity classes at runtime as ordered field lists, and builds chains of setters that
 * load row values into entity instances. forClass and create collect fields by calling each
 * class's public static getFields(FieldSet) by reflection along the Entity superclass chain. They
 * keep one descriptor per class in a static cache shared across threads, and split out the
 * syncable fields, whose count sizes keys. Setters are linked through addImplied: a parent runs
 * its implied setters in order, and a null result means the row supplied no value. Field carries a
 * name, a type and a default source, and FieldState tracks each field's load and write status.
 */
package com.store.entity;

import app.annotation.NonNull;
import com.ralmelix.exception.FormattedException;
import com.ralmelix.util.MiscUtils;
import com.framework.entity.persistence.PersistenceMapper;
import com.framework.entity.persistence.PersistenceMapper.ReadOperation;
import com.b.store.h2.Columned;
import com.b.store.h2.DataStore;
import com.app.entity.persistence.mapping.ColumnMapping;
import com.app.entity.persistence.mapping.ValueConverter;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DynamicType implements Cloneable {

    // Descriptors by Java class.
    private static Map<Class, DynamicType> typeCache = new HashMap();

    private final Class javaType;

    /**
     * All fields, in FieldSet order.
     */
    private final Field[] fields;

    /**
     * The syncable subset of fields, in the same relative order. Its positions are the slots used
     * by indexOf, createState and fillKey.
     */
    private final Field[] syncedFields;

    /**
     * Holds the last iterator handed out. Each call to iterator() replaces it.
     */
    private MiscUtils.FilteringIterator<Field, Field<? extends Entity>> iterator;

    protected DynamicType(Class javaType, FieldSet s) {
        this.javaType = javaType;
        this.fields = new Field[s.size()];
        s.toArray(fields);
        List<Field> synced = new ArrayList(0);
        for (Field p : s) {
            if (p.isSyncable()) {
                synced.add(p);
            }
        }
        syncedFields = new Field[synced.size()];
        synced.toArray(syncedFields);
    }

    // Fields of every Entity superclass come first, then those of the class itself.
    protected static FieldSet collectAllFields(Class type) {
        Class t = type.getSuperclass();
        FieldSet out = new FieldSet();
        while (Entity.class.isAssignableFrom(t)) {
            invokeGetFields(t, out);
            t = t.getSuperclass();
        }
        invokeGetFields(type, out);
        return out;
    }

    /**
     * Only the single getFields call for type, with no walk up the class chain. If type declares
     * none, the public one it inherits is used.
     */
    public static FieldSet collectFields(Class type) {
        FieldSet out = new FieldSet();
        invokeGetFields(type, out);
        return out;
    }

    /**
     * Yields only the fields whose isEmbedded is true, in getAllFields order. Each call starts a
     * fresh pass.
     */
    public Iterator<Field<? extends Entity>> iterator() {
        iterator = new MiscUtils.FilteringIterator<Field, Field<? extends Entity>>(MiscUtils.arrayIterator(getAllFields())) {
            @Override
            protected boolean accept(Field obj) {
                return obj.isEmbedded();
            }
        };
        return iterator;
    }

    /**
     * The method is static, so it is invoked with a null receiver. Both a missing method and any
     * exception thrown while running it surface as FormattedException.
     */
    private static void invokeGetFields(Class type, FieldSet set) {
        try {
            Method m = type.getMethod("getFields", FieldSet.class);
            try {
                m.invoke(null, set);
            } catch (Exception ex) {
                throw new FormattedException("Error while invoking public static getFields() on class " + type, ex);
            }
        } catch (NoSuchMethodException ex) {
            throw new FormattedException("Could not find public static method getFields() in " + type, ex);
        }
    }

    @NonNull
    public static DynamicType forClass(Class cl) {
        DynamicType entityType;
        synchronized (typeCache) {
            entityType = typeCache.get(cl);
            if (entityType == null) {
                entityType = create(cl);
            }
        }
        return entityType;
    }

    /**
     * Class.newInstance needs an accessible no-argument constructor. Any failure, including an
     * exception from the constructor itself, is rethrown as FormattedException.
     */
    public Entity createInstance() {
        Entity inst;
        try {
            inst = (Entity) getJavaType().newInstance();
        } catch (Exception ex) {
            throw new FormattedException("Could not create an instance of " + this, ex);
        }
        return inst;
    }

    /**
     * Builds a new descriptor every time and replaces any cached one for cl. Fields are collected
     * outside the lock, and only the map update is synchronized.
     */
    public static DynamicType create(Class cl) {
        DynamicType dt = new DynamicType(cl, collectAllFields(cl));
        DynamicType prev;
        synchronized (typeCache) {
            prev = typeCache.put(cl, dt);
        }
        return dt;
    }

    /**
     * Keys that are equal collapse into one entry, and an empty collection gives an empty set.
     */
    public static Set<Entity.Key> collectKeys(Collection<? extends Entity> entities) {
        Set<Entity.Key> set = new HashSet();
        for (Entity e : entities) {
            set.add(e.getKey());
        }
        return set;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public ReadSetter createReader(ColumnMapping cm) {
        return new ReadSetter(cm);
    }

    public Setter createConstantSetter(Field f, Object value) {
        return new ConstantSetter(f, value);
    }

    public Setter createSetter(Field f) {
        return new Setter(f);
    }

    public Setter createValueSetter(Field f) {
        return new ValueSetter(f);
    }

    public Setter createEmbeddedSetter(NestedField f) {
        return new EmbeddedSetter(f);
    }

    /**
     * Root setter for a row. It reuses item, or creates a new instance when item is null, then
     * runs every implied setter and stores each non-null result under that setter's field. Unlike
     * applyImplied, a null result only skips that field and does not end the loop. Its field is
     * null, so toString shows ".<init>".
     */
    public Setter createDefaultSetter() {
        return new Setter<Entity>(null) {
            @Override
            public Object apply(ReadOperation op, DataStore.RowSource indices, Entity item) {
                Entity obj = item == null ? createInstance() : item;
                obj.refresh();
                for (Setter imp : implied) {
                    Object fieldValue = imp.apply(op, indices, obj);
                    if (fieldValue != null) {
                        obj.storeValue(imp.field, fieldValue);
                    }
                }
                return obj;
            }
        };
    }

    public Field[] getAllFields() {
        return fields;
    }

    public DynamicType copy() {
        try {
            return (DynamicType) clone();
        } catch (CloneNotSupportedException ex) {
            throw new FormattedException("Could not clone " + this, ex);
        }
    }

    public String getName() {
        return javaType.getName();
    }

    public Class getJavaType() {
        return javaType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        DynamicType dyna = (DynamicType) o;
        if (!javaType.equals(dyna.javaType)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return javaType.hashCode();
    }

    @Override
    public String toString() {
        return "DynamicType {" + javaType + '}';
    }

    public Field[] getSyncedFields() {
        return syncedFields;
    }

    /**
     * Linear search by name that returns the first match, or null when no field has that name.
     */
    public Field getField(String name) {
        for (Field f : fields) {
            if (f.getName().equals(name)) {
                return f;
            }
        }
        return null;
    }

    /**
     * Compares by identity, so only the exact Field instance held in syncedFields matches. Any
     * other field, including a non-syncable one, gives -1.
     */
    int indexOf(Field f) {
        Field[] p = getSyncedFields();
        for (int i = 0; i < p.length; i++) {
            if (f == p[i]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The key has one slot per synced field.
     */
    Entity.Key createState() {
        return new Entity.Key(syncedFields.length);
    }

    /**
     * A list shorter than the synced count is rebuilt from the field defaults. Example: with
     * synced Integer and String fields, a list of size 1 becomes [0, ""]. A list that is already
     * long enough is left as it is.
     */
    void fillKey(List<Object> key) {
        if (key.size() < syncedFields.length) {
            key.clear();
            for (Field f : syncedFields) {
                key.add(f.getDefault());
            }
        }
        assert key.size() == syncedFields.length : "Should have filled a key for " + this;
    }

    /**
     * Matches only these four exact classes. Primitive classes such as int.class, and any other
     * type, throw IllegalArgumentException, so fields built without an explicit ValueSource must
     * use one of the four.
     */
    static <T> Field.ValueSource<T> defaultValuer(Class<T> cl) {
        if (cl == Integer.class) {
            return (Field.ValueSource<T>) Field.DefaultValues.INTEGER;
        }
        if (cl == Long.class) {
            return (Field.ValueSource<T>) Field.DefaultValues.LONG;
        }
        if (cl == String.class) {
            return (Field.ValueSource<T>) Field.DefaultValues.STRING;
        }
        if (cl == Boolean.class) {
            return (Field.ValueSource<T>) Field.DefaultValues.BOOLEAN;
        }
        throw new IllegalArgumentException("Cannot find a default valuer for " + cl);
    }

    /**
     * implied starts as the shared immutable empty list. The first addImplied swaps in an
     * ArrayList sized to the field count, so the empty list is never added to.
     */
    public abstract class SetterBase {

        protected List<Setter> implied = Collections.emptyList();

        public void addImplied(Setter imp) {
            if (implied.isEmpty()) {
                implied = new ArrayList(getAllFields().length);
            }
            implied.add(imp);
        }
    }

    /**
     * Runs its implied setters on the same item. When the chain ends with a non-null value, it
     * marks its own field SYNC on that item and returns the item; otherwise it returns null.
     */
    public class Setter<X extends Entity> extends SetterBase {

        protected Field field;

        public Setter(Field f) {
            field = f;
        }

        public Object apply(ReadOperation op, DataStore.RowSource indices, X item) {
            Object fieldValue = applyImplied(op, indices, item);
            if (fieldValue != null) {
                item.getFieldStates().getState(field).setSynced();
                return item;
            }
            return null;
        }

        /**
         * Returns the last implied result, or null as soon as one setter gives null. With no
         * implied setters it returns null, so a bare Setter never marks its field.
         */
        protected Object applyImplied(ReadOperation op, DataStore.RowSource indices, X item) {
            Object fieldValue = null;
            for (Setter imp : implied) {
                fieldValue = imp.apply(op, indices, item);
                if (fieldValue == null) {
                    break;
                }
            }
            return fieldValue;
        }

        public DynamicType getOwner() {
            return DynamicType.this;
        }

        @Override
        public String toString() {
            return DynamicType.this.getName() + (field == null ? ".<init>" : ".set" + field.getName()) + "() " + (implied.isEmpty() ? "" : "implying (" + implied + ")");
        }

        /**
         * Defers to the read operation's dependency set. ConstantSetter overrides this to always
         * apply.
         */
        protected boolean shouldApply(ReadOperation op) {
            return op.hasDependency(this);
        }
    }

    /**
     * Gathers one element per row into an EntityList-valued field.
     */
    public class EmbeddedSetter<X extends Entity> extends Setter<X> {

        /**
         * Bound on the first apply to the list held by that first object, and reused for every
         * later call whatever obj is passed.
         */
        private EntityList list;

        public EmbeddedSetter(NestedField nf) {
            super(nf);
        }

        // Resets the embedded list the first time this setter is used.
        public void ensureEmbedded(X obj) {
            if (list == null) {
                list = (EntityList) obj.getValue(field);
                list.resetItems();
                obj.getFieldStates().getState(field).setSynced();
            }
        }

        @Override
        public Object apply(ReadOperation op, DataStore.RowSource indices, X obj) {
            ensureEmbedded(obj);
            Object nested = applyNested(op, indices);
            if (nested != null) {
                Object copy = nested instanceof Entity ? ((Entity) nested).copy() : nested;
                list.items.add(copy);
                return list;
            }
            return null;
        }

        /**
         * Stops at the first null. With no implied setters it yields null, so nothing is appended.
         */
        private Object applyNested(ReadOperation op, DataStore.RowSource indices) {
            Object value = null;
            for (Setter st : implied) {
                value = st.apply(op, indices, list);
                if (value == null) {
                    return null;
                }
            }
            return value;
        }
    }

    /**
     * Equality and hash use the name only, so two fields with the same name but different types
     * count as equal and replace each other in a FieldSet.
     */
    public static class Field<T> {

        private final String name;

        private boolean embedded;

        private Class<T> type;

        private ValueSource<T> valuer;

        private boolean syncable;

        /**
         * Syncable fields start SYNC with the key flag set, and all others start HOLLOW.
         */
        public FieldState createState() {
            return new FieldState(isSyncable() ? FieldStatus.SYNC : FieldStatus.HOLLOW, isSyncable());
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            Field param = (Field) o;
            if (!name.equals(param.name)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            return name.hashCode();
        }

        /**
         * Not syncable and not embedded.
         */
        public Field(String name, Class type, @NonNull ValueSource<T> valuer) {
            this(name, type, valuer, false, false);
        }

        /**
         * The default source is derived from type through defaultValuer, which throws for
         * unsupported types.
         */
        public Field(String name, Class type, boolean syncable) {
            this(name, type, defaultValuer(type), syncable, false);
        }

        /**
         * An embedded field must have an Entity type. The check runs after the other assignments,
         * and a failure throws IllegalArgumentException from the constructor.
         */
        public Field(String name, Class type, @NonNull ValueSource<T> valuer, boolean syncable, boolean embedded) {
            this.name = name;
            this.type = type;
            this.valuer = valuer;
            this.syncable = syncable;
            if (embedded && !Entity.class.isAssignableFrom(type)) {
                throw new IllegalArgumentException("Embedded objects must be DynamicObjects at least");
            }
            this.embedded = embedded;
        }

        public Field(String name, Class<T> type) {
            this(name, type, defaultValuer(type));
        }

        public String getName() {
            return name;
        }

        public Class<T> getType() {
            return type;
        }

        /**
         * Asks the valuer on every call. DefaultValues hands back the same stored instance each
         * time.
         */
        public T getDefault() {
            return valuer.produce();
        }

        public boolean isSyncable() {
            return syncable;
        }

        public boolean isEmbedded() {
            return embedded;
        }

        @Override
        public String toString() {
            return name + ":" + type.getName() + "(" + valuer + ")";
        }

        public enum FieldStatus {

            UNDEFINED, NEW, HOLLOW, MODIFIED, SYNC, DELETED;
        }

        /**
         * The status and the dirty flag are tracked separately. The key flag is fixed when the
         * state is created.
         */
        public static class FieldState {

            private FieldStatus status;

            private final boolean key;

            /**
             * Set when a value is written, cleared once it is stored or reset.
             */
            private boolean dirty;

            public FieldState(FieldStatus status) {
                this(status, false);
            }

            public FieldState(FieldStatus status, boolean key) {
                setStatus(status);
                this.key = key;
            }

            public boolean isKey() {
                return key;
            }

            /**
             * NEW or MODIFIED: the value still has to be written.
             */
            public boolean isChanged() {
                return status == FieldStatus.NEW || isModified();
            }

            /**
             * A written value makes a stored field MODIFIED; NEW and DELETED stay as they are.
             */
            public void markDirty() {
                dirty = true;
                if (status != FieldStatus.NEW && status != FieldStatus.DELETED) {
                    setModified();
                }
            }

            public boolean isDirty() {
                return dirty;
            }

            /**
             * Forces SYNC from any status, NEW and DELETED included, unlike markApplied, which
             * keeps DELETED. Example: NEW, then markDirty (still NEW, dirty), then reset gives
             * SYNC with dirty cleared.
             */
            public void reset() {
                dirty = false;
                setSynced();
            }

            /**
             * A value was loaded or set.
             */
            public boolean isValueStored() {
                return dirty || isSynced() || isChanged();
            }

            /**
             * The value was written to the store. A deleted field stays DELETED.
             */
            public void markApplied() {
                dirty = false;
                if (status != FieldStatus.DELETED) {
                    setSynced();
                }
            }

            public void setModified() {
                setStatus(FieldStatus.MODIFIED);
            }

            public boolean isModified() {
                return isModified(status);
            }

            public static boolean isModified(FieldStatus status) {
                return status == FieldStatus.MODIFIED;
            }

            public boolean isHollow() {
                return status == FieldStatus.HOLLOW;
            }

            public FieldStatus getStatus() {
                return status;
            }

            public boolean isSynced() {
                return status == FieldStatus.SYNC;
            }

            public void setSynced() {
                setStatus(FieldStatus.SYNC);
            }

            @Override
            public String toString() {
                return String.valueOf(status);
            }

            public void setStatus(FieldStatus status) {
                this.status = status;
            }

            public boolean isNew() {
                return status == FieldStatus.NEW;
            }
        }

        public interface ValueSource<T> {

            T produce();
        }

        /**
         * Returns the one value given at construction. The four constants are shared by every
         * field that uses them.
         */
        public static class DefaultValues<T> extends ValueSourceBase<T> {

            public static final ValueSource<Boolean> BOOLEAN = new DefaultValues<>(false);

            public static final ValueSource<Integer> INTEGER = new DefaultValues<>(0);

            public static final ValueSource<Long> LONG = new DefaultValues<>(0L);

            public static final ValueSource<String> STRING = new DefaultValues<>("");

            private T value;

            public DefaultValues(T value) {
                this.value = value;
            }

            @Override
            public T produce() {
                return value;
            }

        }

        /**
         * toString shows the produced value, so Field.toString prints, for example,
         * "count:java.lang.Integer(0)" for an Integer field named count with the default source.
         */
        public static abstract class ValueSourceBase<T> implements ValueSource<T> {

            @Override
            public String toString() {
                return String.valueOf(produce());
            }
        }
    }

    /**
     * Keeps insertion order. Because fields compare by name, it holds at most one field per name.
     */
    public static class FieldSet extends LinkedHashSet<Field> {

        // Adding a field again replaces the earlier one of the same name and moves it to the end.
        @Override
        public synchronized boolean add(Field f) {
            remove(f);
            return super.add(f);
        }
    }

    /**
     * When shouldApply is true, it reads a value, stores it on item, marks the field SYNC and
     * returns the value. If storeValue returns null, it returns null and leaves the state alone.
     * When shouldApply is false it returns null, which ends a parent's applyImplied loop.
     */
    public abstract class FieldSetter extends Setter<Entity> {

        protected FieldSetter(@NonNull Field field) {
            super(field);
        }

        @Override
        public Object apply(ReadOperation op, DataStore.RowSource indices, Entity item) {
            Object fieldValue;
            if (shouldApply(op)) {
                fieldValue = readValue(indices);
                if (item.storeValue(field, fieldValue) == null) {
                    return null;
                }
                item.getFieldStates().getState(field).setSynced();
            } else {
                fieldValue = null;
            }
            return fieldValue;
        }

        protected abstract Object readValue(DataStore.RowSource rs);

    }

    /**
     * Follows an entity reference. It takes the current value of field from item, casts it to
     * Entity, and runs the implied setters on that nested entity. When the chain gives non-null,
     * it marks the owner's field SYNC and returns the nested entity.
     */
    public class ValueSetter extends Setter<Entity> {

        public ValueSetter(Field f) {
            super(f);
        }

        @Override
        public Object apply(ReadOperation op, DataStore.RowSource indices, Entity item) {
            Entity value = (Entity) readValue(item);
            Object fieldValue = applyImplied(op, indices, value);
            if (fieldValue != null) {
                item.getFieldStates().getState(field).setSynced();
                return value;
            }
            return null;
        }

        protected Object readValue(Entity owner) {
            return owner.getValue(field);
        }
    }

    /**
     * Takes its field, column and converter from a ColumnMapping.
     */
    public class ReadSetter extends FieldSetter implements Columned {

        private DataStore.Table.Column column;

        private ValueConverter converter;

        public ReadSetter(ColumnMapping mapping) {
            super(mapping.getProperty());
            this.column = mapping.getColumn();
            this.converter = mapping.getConverter();
        }

        @Override
        protected Object readValue(DataStore.RowSource rs) {
            try {
                Object valueAt = rs.getValue(column);
                return valueAt == null ? field.getDefault() : converter.fromDatabase(valueAt);
            } catch (DataStore.DatabaseException ex) {
                throw new PersistenceMapper.MappingException("Error while reading object value", ex);
            }
        }

        @Override
        public DataStore.Table.Column getColumn() {
            return column;
        }
    }

    /**
     * Describes a list-valued field together with a Field for its elements. The list field itself
     * is built with the three-argument constructor, so it is neither syncable nor embedded.
     */
    public static class NestedField<T> extends Field<T> {

        private Field element;

        public <E> NestedField(String name, Class<EntityList> type, @NonNull ValueSource<T> valuer, Class<E> entityType, ValueSource<E> eValuer) {
            super(name, type, valuer);
            // The element field takes its name from EntityList.ELEMENT and has its own type and
            // default source.
            final String fieldName = EntityList.ELEMENT.getName();
            element = new Field(fieldName, entityType, eValuer);
        }

        /**
         * Only reorders the arguments for the constructor, with listType going first.
         */
        public static <E> NestedField<EntityList<E>> of(String name, ValueSource<EntityList<E>> listValuer, Class<E> objectType, ValueSource<E> objectValuer, Class<EntityList> listType) {
            return new NestedField<>(name, listType, listValuer, objectType, objectValuer);
        }

        public Field getElement() {
            return element;
        }
    }

    /**
     * Supplies the same fixed value for every row, whatever the operation's dependencies.
     */
    private class ConstantSetter extends FieldSetter {

        private Object value;

        private ConstantSetter(Field f, Object value) {
            super(f);
            this.value = value;
        }

        @Override
        protected Object readValue(DataStore.RowSource rs) {
            return value;
        }

        @Override
        protected boolean shouldApply(ReadOperation op) {
            return true;
        }
    }
}
