/*
 * Maps dynamic entity types onto database tables and turns entity reads and writes into batches of
 * per-table operations. Mapping methods create column, element, owned and single mappings and
 * register class mappings in a shared registry; introspection collects their columns and can
 * create missing tables or reconcile the columns of existing ones. For loading, readEntities
 * attaches a setter per mapped field and groups column readers into one ReadOperation per table,
 * and collectResults runs them. For saving, the dirty field states of an entity are walked, values
 * are queued into insert, update or delete operations chosen by field status, and each operation's
 * row count is summed. Nested elements and owned collections recurse through mapFieldMapping and
 * addFieldValues with their own batches, which are then appended to the caller's batch.
 */
package com.framework.entity.persistence;

import app.annotation.NonNull;

import com.ralmelix.exception.FormattedException;
import com.ralmelix.util.MiscUtils;
import com.ralmelix.livemark.home.admin.AbstractDataManager;
import com.b.component.ManagedComponent;
import com.jalnedor.common.Foundation;
import com.store.entity.DynamicType;
import com.store.entity.Entity;
import com.store.entity.EntityList;
import com.app.entity.persistence.mapping.AbstractFieldMapping;
import com.app.entity.persistence.mapping.ColumnMapping;
import com.app.entity.persistence.mapping.ElementMapping;
import com.app.entity.persistence.mapping.EntityMapping;
import com.app.entity.persistence.mapping.FieldMapping;
import com.app.entity.persistence.mapping.MappingFactory;
import com.app.entity.persistence.mapping.MappingRegistry;
import com.app.entity.persistence.mapping.ObjectMapping;
import com.app.entity.persistence.mapping.OwnedMapping;
import com.app.entity.persistence.mapping.SingleMapping;
import com.app.entity.persistence.mapping.ValueConverter;
import com.b.store.h2.DataStore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

/**
 * Acts as the MappingFactory for its own entities; field mappings are looked up in the registry
 * that introspection fills, so a class must be introspected before it is loaded or saved.
 */
public class PersistenceMapper extends ManagedComponent implements MappingFactory {

   protected static final Logger log = Foundation.LOG;
   /**
    * Shared state: introspection writes class mappings here, while reads, writes and property
    * lookups read them back.
    */
   private final MappingRegistry mappings = new MappingRegistry();

   /**
    * Uses no length limit (-1); indexing follows the field's isSyncable flag, through
    * mapFieldWithLimit.
    */
   public ColumnMapping mapField(DynamicType.Field field, DataStore.Table table) {
      return mapFieldWithLimit(field, table, -1);
   }

   public ColumnMapping mapFieldWithLimit(DynamicType.Field field, @NonNull DataStore.Table table, int maxLength) {
      return mapFieldWithLimitAndFlag(field, table, maxLength, field.isSyncable());
   }

   public ColumnMapping mapFieldWithFlag(DynamicType.Field field, @NonNull DataStore.Table table,
                                         boolean indexed) {
      return mapFieldWithLimitAndFlag(field, table, -1, indexed);
   }

   public ColumnMapping mapRestrictedField(DynamicType.Field field, @NonNull DataStore.Table table,
                                           boolean indexed) {
      // Passes column type -8 directly instead of asking the database for an SQL type, with no
      // length limit; columns of that type are skipped by addRestriction,
      // WriteOperation.applyValue and DeleteOperation.applyValue.
      return mapFieldRange(field, table, -8, -1, indexed, ValueConverter.IDENTITY);
   }

   public ColumnMapping mapFieldWithLimitAndFlag(@NonNull DynamicType.Field field,
                                                 @NonNull DataStore.Table table, int maxLength, boolean indexed) {
      // Every shorter overload ends here or in mapFieldRange; this one fixes the converter to
      // IDENTITY, so stored values are not transformed.
      return mapFieldWithPolicy(field, table, maxLength, indexed, ValueConverter.IDENTITY);
   }

   public ColumnMapping mapFieldWithPolicy(@NonNull DynamicType.Field field, @NonNull DataStore.Table table,
                                           int maxLength, boolean indexed, ValueConverter convertor) {
      // The column's SQL type comes from the table's database, based on the field's Java type.
      return mapFieldRange(field, table, table.getDatabase().sqlTypeOf(field.getType()), maxLength, indexed, convertor);
   }

   public ColumnMapping mapFieldRange(@NonNull DynamicType.Field mappedField, @NonNull DataStore.Table table,
                                      int columnType, int maxLength, boolean indexed, ValueConverter convertor) {
      // The column takes the field's name, before the database formats it.
      String columnName = mappedField.getName();
      return mapFieldByName(mappedField, table, columnType, maxLength, indexed, convertor, columnName);
   }

   public ColumnMapping mapFieldByName(@NonNull DynamicType.Field mappedField, @NonNull DataStore.Table table,
                                       int columnType, int maxLength, boolean indexed,
                                       ValueConverter convertor, @NonNull String columnName) {

      // Names are formatted by the database before the column is added, so the caller's name may
      // differ from the stored column name.
      String formattedName = table.getDatabase().formatColumnName(columnName);
      // Adding the column changes the table; the field's default value becomes the column default,
      // and the new column plus the converter are kept in the returned mapping.
      DataStore.Table.Column c = table.addColumn(formattedName, columnType, mappedField.getDefault(),
                                       maxLength, indexed);
      return new ColumnMapping<>(mappedField, c, convertor);
   }

   public ElementMapping mapReference(DynamicType.NestedField ref, DataStore.Table table) {
      DynamicType.Field mappedField = ref.getElement();
      AbstractFieldMapping t;
      // An element whose type is an Entity gets a single mapping from the registry and no column;
      // any other element type becomes a plain column in the given table.
      if (Entity.class.isAssignableFrom(mappedField.getType())) {
         t = mappings.createSingleMapping(mappedField);
      } else {
         t = mapField(mappedField, table);
      }
      return new ElementMapping(ref, t);
   }

   /**
    * Dispatches on the mapping kind to build a setter for reading, adding any needed read
    * operations to batch; element mappings recurse back here for their inner mapping.
    */
   public DynamicType.Setter mapFieldMapping(ReadBatch batch, DynamicType descriptor, FieldMapping f,
                                             DataStore.ValueSource source, DynamicType.Field parentField) {
      DynamicType.Setter s;
      if (f instanceof ElementMapping) {
         s = mapObjectField(batch, (ElementMapping)f, source, parentField, descriptor);
      } else if (f instanceof OwnedMapping) {
         s = mapCollectionField(batch, descriptor, (OwnedMapping)f, source);
      } else if (f instanceof ColumnMapping) {
         s = mapColumnField(batch, (ColumnMapping)f, source, descriptor);
      } else {
         // Unknown mapping kinds fail at once on the read path.
         throw new MappingException("Unsupported field mapping type: " + f.getClass().getName());
      }

      return s;
   }

   public WriteBatch addFieldValues(WriteBatch batch, Entity entity,
                                    FieldMapping f, Object value, DataStore.ValueSource source,
                                    DynamicType.Field.FieldState fieldState) {
      // Mirrors mapFieldMapping for writing; value is only used by owned and column mappings,
      // while element mappings read the collection straight from the entity.
      if (f instanceof ElementMapping) {
         addCollectionValues(batch, entity, (ElementMapping)f, source, fieldState);
      } else if (f instanceof OwnedMapping) {
         addCollectionEntries(batch, (OwnedMapping)f, (Entity)value, source, fieldState);
      } else if (f instanceof ColumnMapping) {
         addColumnValue(batch, (ColumnMapping)f, value, source, fieldState, entity.getDescriptor());
      } else {
         // With assertions disabled an unknown mapping kind is ignored and the batch comes back
         // unchanged.
         assert false: "Unsupported field mapping type: " + f.getClass().getName();
      }

      return batch;
   }

   private DynamicType.Setter mapObjectField(ReadBatch batch, ElementMapping mapping,
                                             DataStore.ValueSource source, DynamicType.Field parentField, DynamicType descriptor) {
      FieldMapping valueTypeMapping = mapping.getElement();
      // Element mappings are assumed to wrap a NestedField; the cast fails for any other property.
      DynamicType.NestedField f = (DynamicType.NestedField)mapping.getProperty();
      DynamicType.Setter newEntitySetter = descriptor.createEmbeddedSetter(f);
      // Nested reads collect in their own batch; the nested setter is attached to the embedded
      // setter and the nested operations are appended to the caller's batch afterwards.
      ReadBatch cascading = new ReadBatch();

      // The inner mapping is resolved against the descriptor of the nested field's type, not the
      // outer entity.
      DynamicType nested = DynamicType.forClass(f.getType());
      DynamicType.Setter mapped = mapFieldMapping(cascading, nested, valueTypeMapping, source, parentField);
      newEntitySetter.addImplied(mapped);
      batch.addAll(cascading);
      return newEntitySetter;
   }

   private void addCollectionValues(WriteBatch batch, Entity entity, ElementMapping mapping,
                                    DataStore.ValueSource source, DynamicType.Field.FieldState fieldState) {
      FieldMapping f = mapping.getElement();

      // The element property's value must be an EntityList, because the change lists below come
      // from that type.
      EntityList<Entity> collection = (EntityList)entity.getValue((DynamicType.NestedField)mapping.getProperty());
      // The collection's overall status picks which items are written; each item goes through
      // addFieldValues with a fresh batch and its own state, and that batch is appended to the
      // caller's batch.
      switch (fieldState.getStatus()) {
         case MODIFIED:
            // For a modified collection, deletions are queued first, then insertions, then
            // in-place changes, so delete operations come earlier in the batch.
            for (Object deleted : collection.getRemovedItems()) {
               batch.addAll(addFieldValues(new WriteBatch(), entity, f, deleted,
                       source, new DynamicType.Field.FieldState(DynamicType.Field.FieldStatus.DELETED)));
            }

            for (Object inserted : collection.getAddedItems()) {
               batch.addAll(addFieldValues(new WriteBatch(), entity, f, inserted,
                       source, new DynamicType.Field.FieldState(DynamicType.Field.FieldStatus.NEW)));
            }

            // Modified entries are indexes; each is cast to Integer and the current item at that
            // index is written with MODIFIED status.
            for (Object modified : collection.getModifiedIndexes()) {
               batch.addAll(addFieldValues(new WriteBatch(), entity, f, collection.get((Integer)modified),
                       source, new DynamicType.Field.FieldState(DynamicType.Field.FieldStatus.MODIFIED)));
            }
            break;
         case NEW:
            // A new collection inserts every item it holds, not only its added items.
            for (Object item : collection) {
               batch.addAll(addFieldValues(new WriteBatch(), entity, f, item,
                       source, new DynamicType.Field.FieldState(DynamicType.Field.FieldStatus.NEW)));
            }
            break;
         case DELETED:
            // A deleted collection deletes only the items listed as removed.
            for (Object deleted : collection.getRemovedItems()) {
               batch.addAll(addFieldValues(new WriteBatch(), entity, f, deleted,
                       source, new DynamicType.Field.FieldState(DynamicType.Field.FieldStatus.DELETED)));
            }
            break;
         default:
            // Any other status is only logged; the two calls below still run.
            log.error("Unsupported state persistence for collection " + mapping.getProperty().getName() + ": " + fieldState);
            break;
      }

      // Runs after every item has been queued, so the removed, added and modified lists are read
      // before applyStates is called.
      collection.applyStates((Map) null);
      fieldState.markApplied();
   }

   public DynamicType.Setter mapColumnField(ReadBatch batch, ColumnMapping mapping,
                                            DataStore.ValueSource source, DynamicType descriptor) {
      // All column readers ask for a HOLLOW read operation; ReadOperation.matches accepts HOLLOW
      // for any column, so columns of one table share a single operation and one fetch.
      ReadOperation op = batch.getOperation(mapping.getColumn(), source,
                                               descriptor, DynamicType.Field.FieldStatus.HOLLOW);
      DynamicType.ReadSetter s = descriptor.createReader(mapping);
      // The reader is registered as a dependency; ReadOperation.load passes dependencies to
      // fetchRows.
      op.addDependency(s);
      return s;
   }

   public void addColumnValue(WriteBatch batch, ColumnMapping mapping, Object currentValue,
                              DataStore.ValueSource source, DynamicType.Field.FieldState fieldState, DynamicType descriptor) {
      DataStore.Table.Column column = mapping.getColumn();
      // The field status picks the kind of write operation; an existing operation for the same
      // table and status is reused, so several columns of one row go into one statement.
      WriteOperation op = batch.getOperation(column, source, descriptor, fieldState.getStatus());
      // The converter turns the entity value into its stored form before it is queued.
      op.applyValue(fieldState, column, mapping.getConverter().toDatabase(currentValue), mapping);
   }

   public DynamicType.Setter mapCollectionField(ReadBatch batch, DynamicType entity, OwnedMapping mapping,
                                                DataStore.ValueSource source) {
      DynamicType.Field list = mapping.getProperty();
      // The setter for the owned property is filled by reading the owned type's fields from the
      // same source.
      DynamicType.Setter result = entity.createValueSetter(list);

      DynamicType valueType = DynamicType.forClass(list.getType());
      // Every field of the owned type is read, not only dirty ones.
      Iterator<DynamicType.Field> fields = MiscUtils.arrayIterator(valueType.getAllFields());
      readEntities(batch, valueType, fields, source, result);
      return result;
   }

   public void addCollectionEntries(WriteBatch batch, OwnedMapping mapping, Entity item,
                                    DataStore.ValueSource source, DynamicType.Field.FieldState fieldState) {
      Set<Map.Entry<DynamicType.Field, DynamicType.Field.FieldState>> allFieldEntries =
              item.getFieldStates().getStateMap().entrySet();

      // Only dirty field states of the owned item are written; clean fields are left out.
      Map<DynamicType.Field, DynamicType.Field.FieldState> presetFields = new HashMap<DynamicType.Field, DynamicType.Field.FieldState>();
      for (Map.Entry<DynamicType.Field, DynamicType.Field.FieldState> entry : allFieldEntries) {
         if (entry.getValue().isDirty()) {
            presetFields.put(entry.getKey(), entry.getValue());
         }
      }

      // buildRestriction adds more entries to presetFields and may switch the source, so it must
      // run before the iterator below is taken from the same map.
      DataStore.ValueSource restriction = buildRestriction(mapping, fieldState.getStatus(), presetFields, source);

      WriteBatch collectionBatch = addEntityOperations(item, presetFields.entrySet().iterator(), restriction, mapping, batch);
      // Assumes the batch holds at least one operation; the owner's field state is attached to the
      // last one added, so it is marked applied once that operation changes a row.
      collectionBatch.get(collectionBatch.size() - 1).fieldStates.add(fieldState);
   }

   /**
    * Adds a state carrying the owner's status for each of the owned mapping's fields that
    * qualifies, so those fields are written even when not dirty; returns the source to write
    * against.
    */
   private DataStore.ValueSource buildRestriction(OwnedMapping mapping,
                                                  DynamicType.Field.FieldStatus status, Map<DynamicType.Field, DynamicType.Field.FieldState> presetFields, DataStore.ValueSource source) {
      DataStore.Table commonTable = findCommonTable(mapping);
      DataStore.ValueSource currentSource = source;
      for (FieldMapping mappedField : mapping.getFieldMappings()) {
         DataStore.Table t = findCommonTable(mappedField);
         // A field qualifies when it is a nullable column, when the owned mapping is a
         // SingleMapping (then every field qualifies), or when its table equals the owned
         // mapping's common table.
         if (mappedField instanceof ColumnMapping && ((ColumnMapping)mappedField).getColumn().isNullable() || mapping instanceof SingleMapping || t == commonTable) {
            DynamicType.Field field = mappedField.getProperty();
            DynamicType.Field.FieldState state = field.createState();
            state.setStatus(status);
            presetFields.put(field, state);
            // A qualifying field on another table switches the source to that table's database
            // value source; when several do, the last one wins.
            if (t != commonTable) {
               currentSource = t.getDatabase().getValueSource();
            }
         }

      }
      return currentSource;
   }

   public EntityMapping getClassMapping(DynamicType descriptor) {
      return mappings.getMapping(descriptor);
   }

   /**
    * Finds the one table a mapping writes to, or null. A column mapping gives its own table; an
    * entity mapping gives its fields' shared table, so fields on A and A give A, while A and B
    * give null; an element mapping gives its element's table.
    */
   private DataStore.Table findCommonTable(Object mapping) {
      DataStore.Table common;
      if (mapping instanceof ColumnMapping) {
         common = ((ColumnMapping)mapping).getTable();
      } else if (mapping instanceof EntityMapping) {
         common = null;
         FieldMapping[] fieldMappings = ((EntityMapping)mapping).getFieldMappings();

         for (FieldMapping m : fieldMappings) {
            DataStore.Table t = findCommonTable(m);
            // The first field sets the candidate; any different table after that ends the search
            // with null.
            if (common == null) {
               common = t;
            } else if (t != common) {
               common = null;
               break;
            }
         }
      } else if (mapping instanceof ElementMapping) {
         common = findCommonTable(((ElementMapping)mapping).getElement());
      } else {
         common = null;
      }

      return common;
   }

   /**
    * Builds one read batch for the entity, runs it and returns the loaded entities; example is
    * handed to each row's producer.
    */
   public <X extends Entity> Collection<X> loadEntities(X example, Iterator<DynamicType.Field> fields,
                                                        DataStore.ValueSource source, @NonNull DynamicType entity) {
      ReadBatch batch = new ReadBatch();
      // The default setter is the root; restriction constants and field setters are attached to it
      // by readEntities.
      DynamicType.Setter setter = entity.createDefaultSetter();
      readEntities(batch, entity, fields, source, setter);
      return collectResults(batch, setter, example);
   }

   /**
    * Returns the total number of rows changed by all queued writes.
    */
   public int saveEntities(Entity bean, Iterator<Map.Entry<DynamicType.Field, DynamicType.Field.FieldState>> fieldStates,
                           DataStore.ValueSource source) {
      int result;
      // An empty iterator writes nothing, returns 0 and logs a warning.
      if (fieldStates.hasNext()) {
         WriteBatch batch = addEntityOperations(bean, fieldStates, source, this, new WriteBatch());
         result = countWrites(batch);
      } else {
         result = 0;
         log.warn("No fields are dirty in {}", bean);
      }

      return result;
   }

   @NonNull
   private <X extends Entity> Collection<X> collectResults(ReadBatch batch, DynamicType.Setter setter, X example) {
      Collection<X> result = new ArrayList<X>();
      // Operations run in batch order and their results are concatenated; an entity loaded by
      // several operations appears once per operation.
      for (ReadOperation op : batch) {
         result.addAll(op.load(setter, example));
      }
      return result;
   }

   private int countWrites(WriteBatch batch) {
      int result = 0;
      for (WriteOperation operation : batch) {
         // Each execute also marks the operation's field states applied when it changed at least
         // one row.
         result += operation.execute();
      }
      return result;
   }

   public DataStore.ValueSource restrictByField(DataStore.ValueSource source, DynamicType.Field f, Object value,
                                                DynamicType descriptor) {
      FieldMapping mapping = findFieldMapping(descriptor, f);
      // With assertions disabled a missing mapping is passed on as null and fails in
      // restrictByColumn.
      assert mapping != null: "Could not find mapping of " + descriptor.getName() + "." + f.getName();
      return restrictByColumn(source, f, value, descriptor, mapping);
   }

   /**
    * Only a column mapping can restrict a source; its column and value are added as a condition.
    */
   public static DataStore.ValueSource restrictByColumn(DataStore.ValueSource source, DynamicType.Field field, Object value,
                                                        DynamicType descriptor, @NonNull FieldMapping mapping) {
      assert mapping instanceof ColumnMapping :
              "Should have found column-mapping for " + field + " of " + descriptor;

      return addRestriction(source, ((ColumnMapping)mapping).getColumn(), value);
   }

   /**
    * Returns a source that also requires c to equal value, or the same source when that condition
    * is already present. Example: source holds c=5; value 5 returns source unchanged; value 6
    * throws. Columns of type -8 leave the source unchanged.
    */
   public static DataStore.ValueSource addRestriction(@NonNull DataStore.ValueSource source, DataStore.Table.Column c, Object value) {
      DataStore.ValueSource result;
      if (c.getType() != -8) {
         Object alreadySet = source.getValue(c);
         if (alreadySet != null) {
            // value must be non-null here, because equals is called on it.
            if (value.equals(alreadySet)) {
               result = source;
            } else {
               throw new MappingException("Attempted to add redundant restriction " + c.getColumnName() + "=" + value + " to existing " + source);
            }
         } else {
            DataStore database = c.getTable().getDatabase();

            DataStore.ColumnValue anchor = database.createValue(c, value);
            // An empty source is replaced by the single column value; otherwise the new value is
            // merged with the existing rows.
            result = source.getColumnList().isEmpty() ? anchor : database.mergeRows(source, anchor);
         }
      } else {
         result = source;
      }

      return result;
   }

   /**
    * Queues a write for each given field state of bean into batch and returns that same batch;
    * nothing is executed here.
    */
   public WriteBatch addEntityOperations(Entity bean,
                                         Iterator<Map.Entry<DynamicType.Field, DynamicType.Field.FieldState>> fieldStates,
                                         DataStore.ValueSource source, MappingFactory mappings, WriteBatch batch) {
      DynamicType descriptor = bean.getDescriptor();

      while (fieldStates.hasNext()) {
         Map.Entry<DynamicType.Field, DynamicType.Field.FieldState> ent = fieldStates.next();
         DynamicType.Field f = ent.getKey();
         Object value = bean.getValue(f);
         // Mappings come from the passed factory, which may differ from this mapper; fields it
         // cannot map are skipped without notice.
         FieldMapping m = mappings.findFieldMapping(descriptor, f);

         if (null != m) {
            addFieldValues(batch, bean, m, value, source, ent.getValue());
         }
      }
      return batch;
   }

   public void readEntities(ReadBatch batch, DynamicType entity, Iterator<DynamicType.Field> members,
                            DataStore.ValueSource source, DynamicType.Setter result) {
      // Restriction columns become constant setters first, then each member gets its own read
      // setter.
      setResultColumns(entity, source, result);
      addReadOperations(batch, entity, members, source, result);
   }

   /**
    * Adds to {@code batch} the read operations for the fields given by {@code members} of an entity of type
    * {@code entity}, and attaches a setter for each mapped field to {@code result}.
    *
    * @param batch Fetch batch that collects all the read operations.
    * @param entity Type descriptor of base entity.
    * @param members Iterator over entity field list.
    * @param source A database value source representing current select restriction.
    * @param result a target setter constructed based on {@code entity}
    */
   private void addReadOperations(ReadBatch batch, DynamicType entity, Iterator<DynamicType.Field> members,
                                  DataStore.ValueSource source, DynamicType.Setter result) {
      while (members.hasNext()) {
         DynamicType.Field member = members.next();
         FieldMapping mapping = findFieldMapping(entity, member);
         // Members without a mapping are skipped and get no setter.
         if (null != mapping) {
            DynamicType.Setter setter = mapFieldMapping(batch, entity, mapping, source, member);
            result.addImplied(setter);
         }
      }
   }

   /**
    * Each column fixed by the source's restriction is copied into the result as a constant, so the
    * loaded entity shows the value it was selected by.
    */
   private void setResultColumns(DynamicType entity, DataStore.ValueSource source, DynamicType.Setter result) {
      for (DataStore.Table.Column column : source.getColumnList()) {
         DynamicType.Field targetField = mappings.findProperty(entity, column);
         if (null != targetField) {
            Object constant = source.getValue(column);
            // The NOT_NULL marker stands for a condition, not a value, so the field is set to null
            // instead.
            if (constant == DataStore.NOT_NULL) {
               constant = null;
            }
            result.addImplied(entity.createConstantSetter(targetField, constant));
         } else {
            // A restricted column with no matching field is only logged; its value is then missing
            // from the result.
            log.warn("No field of " + entity.getName() + " mapping " + column + ", whose value will not be set on the query result");
         }

      }
   }

   @Override
   public FieldMapping findFieldMapping(DynamicType descriptor, DynamicType.Field member) {
      return mappings.findFieldMapping(descriptor, member);
   }

   /**
    * Starts with an empty column map; see introspectClassInto.
    */
   public Map<DataStore.Table, Set<DataStore.Table.Column>> introspectClass(DynamicType descriptor, EntityMapping mapping, boolean processEarly) {
      Map<DataStore.Table, Set<DataStore.Table.Column>> tables = new HashMap();
      return introspectClassInto(descriptor, mapping, processEarly, tables);
   }

   /**
    * Registers mapping for descriptor, then adds the columns of every field mapping to allColumns,
    * grouped by table, and returns that same map. With processEarly false the caller can collect
    * several classes into one map before resolving.
    */
   public Map<DataStore.Table, Set<DataStore.Table.Column>> introspectClassInto(DynamicType descriptor,
                                                                                EntityMapping mapping, boolean processEarly,
                                                                                Map<DataStore.Table, Set<DataStore.Table.Column>> allColumns) {

      try {
         EntityMapping existing = mappings.putMapping(descriptor, mapping);
         // Each descriptor may be registered once; with assertions disabled a second registration
         // is kept by the registry and the first is returned and dropped here.
         assert existing == null: "Should not have found an already existing mapping " + existing + " for " + descriptor;

         FieldMapping[] fieldMappings = mapping.getFieldMappings();
         for (FieldMapping f : fieldMappings) {
            MappingRegistry.collectColumns(allColumns, f);
         }

         if (processEarly) {
            // Resolving changes allColumns: tables that are created or fully resolved are removed,
            // so the returned map holds only leftover columns.
            this.resolveTables(allColumns);
         }

         return allColumns;
      } catch (Exception e) {
         throw new MappingException("Error when introspecting persistent class " + descriptor, e);
      }
   }

   /**
    * For each collected table, creates it when the database has none of that name, or lets the
    * database resolve the columns of an existing one; entries with no columns left are removed
    * through the iterator.
    */
   private void resolveTables(Map<DataStore.Table, Set<DataStore.Table.Column>> allColumns) throws DataStore.DatabaseException {
      for (Iterator iter = allColumns.entrySet().iterator(); iter.hasNext(); ) {
         Map.Entry<DataStore.Table, Set<DataStore.Table.Column>> entry = (Map.Entry<DataStore.Table,Set<DataStore.Table.Column>>)iter.next();
         DataStore.Table creating = (DataStore.Table)entry.getKey();
         String tableName = creating.getName();
         DataStore database = creating.getDatabase();
         // Lookup is by name, so the collected Table object may differ from the one already in the
         // database.
         DataStore.Table actualTable = database.findTable(tableName);

         Set<DataStore.Table.Column> target = (Set<DataStore.Table.Column>)entry.getValue();
         if (actualTable == null) {
            // A missing table receives every collected column before it is registered, and its set
            // is then cleared so the entry is dropped below.
            for (DataStore.Table.Column c : target) {
               creating.mergeColumn(c);
            }

            database.registerTable(creating);
            target.clear();
         } else {
            // For an existing table the entry stays only while mergeEntries returns a non-empty
            // set. The map's own value is replaced by that set.
            target = database.resolveTableColumns(creating, target);
            entry.setValue(target);
         }

         if (target.isEmpty()) {
            // Removing through the iterator keeps the map walk valid while entries are dropped.
            iter.remove();
         }
      }

   }

   public EntityMapping findClassMapping(DynamicType descriptor) {
      return mappings.removeMapping(descriptor);
   }

   public Map<DataStore.Table, Set<DataStore.Table.Column>> introspectEntity(Class<? extends Entity> clazz, final AbstractDataManager loader) {
      // Resolves tables at once, uses a fresh map and a NO_OP mapping action.
      return introspectEntityWithType(clazz, loader, true, new HashMap(), EntityMapping.MappingAction.NO_OP);
   }

   public Map<DataStore.Table, Set<DataStore.Table.Column>> introspectEntityInto(Class<? extends Entity> clazz,
                                                                                 AbstractDataManager loader, boolean processEarly, Map<DataStore.Table, Set<DataStore.Table.Column>> allColumns) {
      return introspectEntityWithType(clazz, loader, processEarly, allColumns, EntityMapping.MappingAction.NO_OP);
   }

   public Map<DataStore.Table, Set<DataStore.Table.Column>> introspectEntityWithType(Class<? extends Entity> clazz,
                                                                                     AbstractDataManager loader, boolean processEarly, Map<DataStore.Table, Set<DataStore.Table.Column>> allColumns,
                                                                                     EntityMapping.MappingAction mappingAction) {
      DynamicType descriptor = DynamicType.forClass(clazz);
      // A LinkedHashSet keeps the loader's order of field mappings and drops duplicates.
      LinkedHashSet<FieldMapping> allRefFields = new LinkedHashSet<FieldMapping>();
      // The loader fills the set with the field mappings of the type; the object mapping built
      // from them is then registered through introspectClassInto.
      loader.addLoaders(descriptor, allRefFields);
      ObjectMapping mapping = new ObjectMapping(descriptor, allRefFields, mappingAction);
      return introspectClassInto(descriptor, mapping, processEarly, allColumns);
   }

   public EntityMapping getClassMappingByType(Class<? extends Entity> type) {
      DynamicType descriptor = DynamicType.forClass(type);
      return findClassMapping(descriptor);
   }

   public FieldMapping createFieldMapping(DynamicType.Field memberMapping, DataStore.Table table) {
      return mappings.createMapping(memberMapping, table);
   }

   /**
    * Deletes the rows of one table that match its criteria; column values narrow the criteria
    * rather than filling a value map.
    */
   static class DeleteOperation extends PersistenceMapper.WriteOperation {

      DeleteOperation(DataStore.Table table, DataStore.ValueSource restriction) {
         super(table, restriction);
      }

      @Override
      protected int doWrite() {
         try {
            // Returns the number of rows removed; a database failure is wrapped.
            return getTable().removeRows(criteria);
         } catch (DataStore.DatabaseException e) {
            throw new PersistenceMapper.MappingException("Error while deleting from storage", e);
         }
      }

      @Override
      public void applyValue(DynamicType.Field.FieldState state, DataStore.Table.Column column, Object value, ColumnMapping mapping) {
         // Columns of type -8 never narrow the condition; every other column adds column=value to
         // the delete criteria.
         if (column.getType() != -8) {
            DataStore database = column.getTable().getDatabase();

            DataStore.ColumnValue anchor = database.createValue(column, value);
            this.setCriteria(database.mergeRows(criteria, anchor));
         }

      }

      @Override
      public boolean matches(DynamicType.Field.FieldStatus state, DataStore.Table.Column column) {
         // Only DELETED writes reuse this operation, whatever the column.
         return state == DynamicType.Field.FieldStatus.DELETED;
      }

      @Override
      public String toString() {
         return "Delete" + super.toString();
      }
   }

   public static class MappingException extends FormattedException {

      public MappingException(String message) {
         super(message);
      }

      public MappingException(String message, Throwable cause) {
         super(message, cause);
      }
   }

   /**
    * Inserts one row from its value map; criteria start as null because an insert has no
    * condition.
    */
   static class InsertOperation extends PersistenceMapper.WriteOperation {

      InsertOperation(DataStore.Table table) {
         super(table, null);
      }

      @Override
      protected int doWrite() {
         try {
            return getTable().insertRow(values);
         } catch (DataStore.DatabaseException e) {
            throw new PersistenceMapper.MappingException("Could not insert", e);
         }
      }

      @Override
      public boolean matches(DynamicType.Field.FieldStatus state, DataStore.Table.Column column) {
         // Only NEW writes reuse this operation, so all new columns of one table join one row.
         return state == DynamicType.Field.FieldStatus.NEW;
      }

      @Override
      public String toString() {
         return "Insert" + super.toString();
      }
   }

   /**
    * Holds at most one reusable operation per table and match rule; getOperation either returns
    * the first matching operation or creates and appends a new one.
    */
   public abstract class OperationBatch<T extends PersistenceMapper.Operation> extends ArrayList<T> {

      protected T findOperation(DataStore.Table table, DynamicType.Field.FieldStatus state, DataStore.Table.Column column) {
         T candidate = null;

         for (T op : this) {
            // Tables are compared by identity, so two Table objects for the same name give
            // separate operations.
            if (op.getTable() == table && op.matches(state, column)) {
               candidate = op;
               break;
            }
         }

         return candidate;
      }

      /**
       * criteria and descriptor are only used when a new operation is created; a reused operation
       * keeps the criteria it was created with.
       */
      public T getOperation(DataStore.Table.Column column, DataStore.ValueSource criteria, DynamicType descriptor, DynamicType.Field.FieldStatus state) {
         DataStore.Table table = column.getTable();
         T result = this.findOperation(table, state, column);
         if (result == null) {
            result = this.createOperation(table, criteria, descriptor, state);
            this.add(result);
         }

         return (T)result;
      }

      protected abstract T createOperation(DataStore.Table table, DataStore.ValueSource criteria, DynamicType descriptor, DynamicType.Field.FieldStatus state);
   }

   public class ReadBatch extends OperationBatch<PersistenceMapper.ReadOperation> {

      public ReadBatch() {
         super();
      }

      @Override
      protected PersistenceMapper.ReadOperation createOperation(DataStore.Table table, DataStore.ValueSource criteria, DynamicType descriptor, DynamicType.Field.FieldStatus state) {
         // The requested status is ignored; every read operation matches HOLLOW.
         return new PersistenceMapper.ReadOperation(table, criteria, descriptor);
      }
   }

   /**
    * Fetches the rows of one table for a given criteria, reading the columns of its registered
    * readers, and turns each row into an entity.
    */
   public class ReadOperation extends PersistenceMapper.Operation {

      private DynamicType entityType;
      /**
       * Readers are kept in insertion order without duplicates and passed to fetchRows.
       */
      private final Set<DynamicType.ReadSetter> dependencies = new LinkedHashSet();

      public ReadOperation(@NonNull DataStore.Table table, DataStore.ValueSource criteria, DynamicType descriptor) {
         super(table, criteria);
         this.entityType = descriptor;
      }

      public <O extends Entity> Collection<O> load(DynamicType.Setter producer, O example) {
         // Locks the owning mapper, so loads run one at a time on the same mapper instance.
         synchronized(PersistenceMapper.this) {
            List<O> result = new ArrayList<O>();

            try {
               // The class mapping's action runs before each fetch.
               this.prepareMapping();
               DataStore.RowSource rows = this.getTable().fetchRows(dependencies, this.criteria);

               while (rows.nextRow()) {
                  // The producer builds one entity per row, reading values through this operation
                  // and the row source.
                  result.add((O)producer.apply(this, rows, example));
               }

               if (DataStore.isTraceEnabled()) {
                  DataStore.trace(rows);
               }

               return result;
            } catch (Throwable e) {
               // Every error, including assertion errors from prepareMapping, is wrapped with this
               // operation's description.
               throw new PersistenceMapper.MappingException("Error while executing " + this, e);
            }
         }
      }

      private void prepareMapping() {
         EntityMapping m = PersistenceMapper.this.getClassMapping(entityType);
         // A type read before it was introspected fails here, or with assertions disabled on the
         // null mapping below.
         assert m != null: "Could not find type mapping for " + entityType;

         m.getAction().apply(this, m);
      }

      public void addDependency(DynamicType.ReadSetter restriction) {
         dependencies.add(restriction);
      }

      @Override
      public boolean matches(DynamicType.Field.FieldStatus state, DataStore.Table.Column column) {
         return state == DynamicType.Field.FieldStatus.HOLLOW;
      }

      public boolean hasDependency(DynamicType.Setter dependency) {
         return dependencies.contains(dependency);
      }

      @Override
      protected String describe() {
         return super.describe() + ", " + dependencies;
      }

      @Override
      public String toString() {
         return "Read" + super.toString();
      }

      public Set<DynamicType.ReadSetter> getDependencies() {
         return dependencies;
      }

      public PersistenceMapper getMapper() {
         return PersistenceMapper.this;
      }
   }

   /**
    * Updates rows of one table; fields that are syncable, or nullable columns, become part of the
    * condition instead of the new values.
    */
   static class UpdateOperation extends PersistenceMapper.WriteOperation {

      UpdateOperation(DataStore.Table table, DataStore.ValueSource restriction) {
         super(table, restriction);
      }

      @Override
      public void applyValue(DynamicType.Field.FieldState state, DataStore.Table.Column column, Object value,
                             ColumnMapping mapping) {
         // Example: a nullable column value is added to the criteria through addRestriction, so a
         // conflicting value for it throws; other columns go into the value map.
         if (mapping.getProperty().isSyncable() || column.isNullable()) {
            this.setCriteria(PersistenceMapper.addRestriction(criteria, column, value));
         } else {
            super.applyValue(state, column, value, mapping);
         }

      }

      @Override
      protected int doWrite() {
         try {
            // Returns the number of rows changed; the value map is written to rows matching the
            // criteria.
            return getTable().update(values, criteria);
         } catch (DataStore.DatabaseException e) {
            throw new PersistenceMapper.MappingException("Error while updating storage", e);
         }
      }

      @Override
      public boolean matches(DynamicType.Field.FieldStatus state, DataStore.Table.Column column) {
         // Also accepts any status for nullable columns, so such columns can join an update
         // operation already queued for the table.
         return state == DynamicType.Field.FieldStatus.MODIFIED || column.isNullable();
      }

      @Override
      public String toString() {
         return "Update" + super.toString();
      }
   }

   /**
    * Creates the write operation matching a field status: insert for NEW, delete for DELETED,
    * update for every other status.
    */
   public class WriteBatch extends OperationBatch<PersistenceMapper.WriteOperation> {

      public WriteBatch() {
         super();
      }

      @Override
      protected PersistenceMapper.WriteOperation createOperation(DataStore.Table table, DataStore.ValueSource criteria, DynamicType descriptor, DynamicType.Field.FieldStatus state) {
         PersistenceMapper.WriteOperation op;
         switch(state) {
            case NEW:
               PersistenceMapper.InsertOperation insert = new PersistenceMapper.InsertOperation(table);
               // The insert keeps null criteria; the given criteria and the insert's value map are
               // passed to fillValues together with the table.
               DataStore.fillValues(criteria, insert.values, table);
               op = insert;
               break;
            case DELETED:
               op = new PersistenceMapper.DeleteOperation(table, criteria);
               break;
            default:
               op = new PersistenceMapper.UpdateOperation(table, criteria);
               break;
         }

         return op;
      }
   }

   /**
    * Base for all batch operations: one table, plus criteria that Delete and Update narrow as
    * values arrive.
    */
   public abstract static class Operation {

      private final DataStore.Table table;
      /**
       * Mutable, since applyValue in subclasses replaces it with a merged or restricted source.
       */
      protected DataStore.ValueSource criteria;

      protected Operation(DataStore.Table table, DataStore.ValueSource criteria) {
         this.table = table;
         this.criteria = criteria;
      }

      public DataStore.Table getTable() {
         return table;
      }

      public abstract boolean matches(DynamicType.Field.FieldStatus state, DataStore.Table.Column column);

      @Override
      public String toString() {
         return "Operation { " + this.describe() + " }";
      }

      protected String describe() {
         return table.getName() + ", " + criteria;
      }

      public DataStore.ValueSource getCriteria() {
         return criteria;
      }

      public void setCriteria(DataStore.ValueSource criteria) {
         this.criteria = criteria;
      }
   }

   /**
    * Collects column values for one table and the field states they came from, writes once, then
    * marks those states applied.
    */
   abstract static class WriteOperation extends PersistenceMapper.Operation {

      /**
       * One value per column; a second assignment must be equal to the first.
       */
      protected final DataStore.Table.ColumnMap values = new DataStore.Table.ColumnMap();
      protected final Collection<DynamicType.Field.FieldState> fieldStates = new ArrayList();

      protected WriteOperation(DataStore.Table table, DataStore.ValueSource restriction) {
         super(table, restriction);
      }

      public void applyValue(DynamicType.Field.FieldState state, DataStore.Table.Column column, Object value,
                             ColumnMapping mapping) {
         // Columns of type -8 are neither stored nor tracked.
         if (column.getType() != -8) {
            Object old = values.put(column, value);
            // Repeating the same value is allowed; a different non-null earlier value throws.
            if (old != null && !value.equals(old)) {
               throw new PersistenceMapper.MappingException("Two different values (" + value + " overwrites " + old + ") assigned on " + column + " during " + this);
            }

            // The state is recorded even when the value repeats, so every contributing field is
            // marked applied.
            fieldStates.add(state);
         }

      }

      public int execute() {
         int result = doWrite();
         // States are marked applied only when at least one row changed; a write that matches no
         // row leaves the fields dirty.
         if (result > 0) {
            for (DynamicType.Field.FieldState state : fieldStates) {
               state.markApplied();
            }
         }

         return result;
      }

      protected abstract int doWrite();

      @Override
      public String toString() {
         return "Write" + super.toString();
      }

      @Override
      protected String describe() {
         return super.describe() + ", " + values;
      }
   }
}
