package com.brilabex.types;

import com.brilabex.common.utils.EnhancedDataInputStream;
import com.brilabex.common.utils.EnhancedDataOutputStream;
import com.brilabex.common.utils.FastByteArrayInputStream;
import com.brilabex.common.utils.FastByteArrayOutputStream;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.collections.ValueCollectionList;
import com.brilabex.types.data.filters.AndFilterCollection;
import com.brilabex.types.data.filters.IFilter;
import com.brilabex.types.data.filters.RangeFilter;
import com.brilabex.types.data.sorters.GenericSorter;
import com.brilabex.types.data.sorters.ISort;
import com.brilabex.types.data.sorters.SortCollection;
import com.brilabex.types.data.util.DataShapeSerializer;
import com.brilabex.types.data.util.ValueCollectionSerializer;
import com.brilabex.types.primitives.IPrimitiveType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * InfoTable is the base data structure for all operations. It allows data to be
 * returned from any operation in a standard way and to easily
 * convert/manipulate/persist that data. It follows a similar design to standard
 * data tables. One must define the data shape (the field types) and then can
 * add rows of actual instances with those field values. This also provides some
 * basic operations on that data allowing you to add rows, delete rows, update
 * rows and filter the data set. All of that data can also be output as XML. All
 * InfoTables can be serialized and de-serialized using the toJSON and
 * fromJSON().
 */
public class InfoTable implements Cloneable {

  public static final String ROWS_ELEMENT_NAME = "Rows";

  protected ValueCollectionList _rows = new ValueCollectionList();
  protected DataShapeDefinition _dataShape = new DataShapeDefinition();

  /**
   * Create a new empty InfoTable with no fields or values
   */
  public InfoTable() {

  }

  /**
   * Create a new InfoTable with the given fields and no values
   * 
   * @param fields
   *          A series of fields (i.e. column definitions) for this info table
   */
  public InfoTable(DataShapeDefinition fields) {
    // The given shape object itself is stored, so later addField calls also change the caller's
    // instance.
    this._dataShape = fields;
  }

  /**
   * Get all of the field (column) definitions
   * 
   * @return a data shape containing all of the field definitions
   */
  public DataShapeDefinition getDataShape() {
    return _dataShape;
  }

  /**
   * Replace the item's current list of columns with the columns listed here
   * 
   * @param fields
   *          The replacement field definitions
   */
  public void setDataShape(DataShapeDefinition fields) {
    this._dataShape = fields;
  }

  /**
   * Get the number of field (column) definitions
   * 
   * @return the number of field definitions
   */
  public int getFieldCount() {
    return this._dataShape.getFields().size();
  }

  /**
   * Get the list of value collections that comprise the data for this info
   * table
   * 
   * @return the list of value collections
   */
  public ValueCollectionList getRows() {
    return _rows;
  }

  /**
   * Replace the current list of rows with this new list
   * 
   * @param rows
   *          The new list of rows for the info table
   */
  public void setRows(ValueCollectionList rows) {
    this._rows = rows;
    // The row cursor is reset so currentRow and nextRow work on the new list. The list is stored
    // as given, not copied.
    moveToFirst();
  }

  /**
   * Replace the row at a given index with new values
   * 
   * @param index
   *          The index of the row to replace
   * @param row
   *          The value collection to store at the given index
   */
  public void setRow(int index, ValueCollection row) {
    // An index outside 0 to size - 1 is silently ignored.
    if ((index < _rows.size()) && (index >= 0)) {
      _rows.set(index, row);
    }
  }

  /**
   * Determine if the info table has any fields defined
   * 
   * @return whether there are any fields defined
   * <ul>
   *   <li>if the info table has one or more fields -- this function returns false</li>
   *   <li>if the info table has no fields -- this function returns true</li>
   * </ul>
   */
  public boolean isEmpty() {
    // This counts fields, not rows. A table with a shape but no rows is not empty, and rows
    // without a shape still count as empty.
    return (this._dataShape.getFields().size() == 0);
  }

  /**
   * Add a new field definition to this table
   * 
   * @param field
   *          The new field definition
   * @return The new number of fields
   */
  public int addField(FieldDefinition field) {
    this._dataShape.addFieldDefinition(field);
    return _dataShape.getFields().size();
  }

  /**
   * Add a new row to this table
   * 
   * @param row
   *          The new row
   * @return The new number of rows in the info table
   */
  public int addRow(ValueCollection row) {
    _rows.add(row);
    return _rows.size();
  }

  /**
   * Append all of the rows from an existing table to this one
   * 
   * @param table
   *          The table to pull rows from
   * @param clone
   *          Whether or not to clone each row as we read it
   * @return The new total number of rows
   */
  public int addRowsFrom(InfoTable table, Boolean clone) {
    for (ValueCollection row : table.getRows()) {
      // A null Boolean throws NullPointerException on unboxing. Without cloning, both tables share
      // the same row objects.
      if (clone) {
        _rows.add(row.clone());
      } else {
        _rows.add(row);
      }

    }

    return _rows.size();
  }

  /**
   * Convert a JSONObject to a Field (column) definition and add that to this
   * info table
   * 
   * @param jsonObject
   *          The field as a JSONObject
   * @throws Exception
   */
  public void AddField(JSONObject jsonObject) throws Exception {
    FieldDefinition field = new FieldDefinition();

    try {
      field = FieldDefinition.fromJSON(jsonObject);
    } catch (Exception e) {
      // Only the cause's message is carried over. The FieldDefinition created above is always
      // replaced on success.
      throw new Exception("Unable To Convert To Field Definition: " + e.getMessage());
    }

    this._dataShape.addFieldDefinition(field);
  }

  /**
   * Convert a JSONObject to a ValueCollection (row) and add that to this info
   * table
   * 
   * @param jsonObject
   *          The row as a JSONObject
   * @throws Exception
   */
  public void AddRow(JSONObject jsonObject) throws Exception {
    ValueCollection row = new ValueCollection();

    try {
      row = ValueCollection.fromJSONTypedWithoutDefaults(jsonObject, this.getDataShape());
    } catch (Exception e) {
      throw new Exception("Unable To Convert To Value Collection: " + e.getMessage());
    }

    this._rows.add(row);
  }

  /**
   * Remove a row from the table
   * 
   * @param row the index of the row to remove
   * @throws Exception
   */
  public void removeRow(int row) throws Exception {
    this._rows.remove(row);
  }

  /**
   * Remove a row from the table
   * 
   * @param row the index of the row to remove
   * @throws Exception
   */
  public void RemoveRow(Integer row) throws Exception {
    // The Integer is unboxed to call removeRow(int), so this removes by index, never by object. A
    // null argument throws NullPointerException.
    this.removeRow(row);
  }

  /**
   * Remove all of the rows from the table
   *
   * @throws Exception
   */
  public void RemoveAllRows() throws Exception {
    removeAllRows();
  }

  /**
   * Remove all of the rows from the table
   */
  public void removeAllRows() {
    // A new list replaces the old one, so a list obtained earlier from getRows keeps its rows.
    this._rows = new ValueCollectionList();
  }

  /**
   * Remove a field from the table
   * 
   * @param field the name of the field (column) to remove
   * @throws Exception
   */
  public void RemoveField(String field) throws Exception {
    // Only the data shape changes. Existing rows keep any values stored under this field name.
    this.getDataShape().getFields().remove(field);
  }

  /**
   * Find a single row matching the values found in the given JSONObject and
   * return that row
   * 
   * @param jsonObject
   *          Values to find in the table
   * @return The row that matched
   * @throws Exception
   */
  public ValueCollection Find(JSONObject jsonObject) throws Exception {
    ValueCollection values = new ValueCollection();

    // The catch also wraps failures from find itself, which are reported with the same conversion
    // message. Only the cause's message is kept.
    try {
      values = ValueCollection.fromJSONTypedWithoutDefaults(jsonObject,
          this.getDataShape());
      return find(values);
    } catch (Exception e) {
      throw new Exception("Unable To Convert To Value Collection: " + e.getMessage());
    }

  }

  /**
   * Convert this info table into JSON
   * 
   * @return The info table as a JSONObject
   */
  public JSONObject ToJSON() {
    try {
      return this.toJSON();
    } catch (Exception e) {
      // Any serialization failure is swallowed and an empty JSON object is returned instead.
      return com.brilabex.common.utils.JSONUtilities.createJSON();
    }
  }

  /**
   * Filter the current table (all the fields in the current table) to find any
   * rows that match all of the incomming value list as new table
   * 
   * @param jsonObject
   *          The values to find as JSON
   * @return The new info table containing the filtered results
   * @throws Exception
   */
  public InfoTable FilterToNewTable(JSONObject jsonObject) throws Exception {
    ValueCollection values = new ValueCollection();

    try {
      values = ValueCollection.fromJSONTypedWithoutDefaults(jsonObject,
          this.getDataShape());
      AndFilterCollection filter = new AndFilterCollection();
      for (FieldDefinition field : this._dataShape.getFields().values()) {
        if (values.getPrimitive(field.getName()) != null) {
          filter.addFilter(new RangeFilter(field.getName(), RangeFilter.EQUALS, values.getValue(
              field.getName())));
        }

      }

      return filterRowsToNewTable(filter);
    } catch (Exception e) {
      throw new Exception("Unable To Convert To Value Collection: " + e.getMessage());
    }

  }

  /**
   * Filter the current table (all the fields in the current table) in place,
   * keeping only the rows that match all of the incomming value list
   * 
   * @param jsonObject
   *          The values to find as JSON
   * @throws Exception
   */
  public void Filter(JSONObject jsonObject) throws Exception {
    ValueCollection values = new ValueCollection();

    try {
      values = ValueCollection.fromJSONTypedWithoutDefaults(jsonObject,
          this.getDataShape());
      filter(values);
    } catch (Exception e) {
      throw new Exception("Unable To Convert To Value Collection: " + e.getMessage());
    }
  }

  /**
   * Delete all of the rows from this table that contain, for all of its fields,
   * the corresponding data found in the given JSON representation of a single
   * row of data. Returns the number of rows deleted
   * 
   * @param jsonObject
   *          The values to match
   * @return The number of rows deleted
   * @throws Exception
   */
  public Double Delete(JSONObject jsonObject) throws Exception {
    ValueCollection values = new ValueCollection();

    try {
      values = ValueCollection.fromJSONTypedWithoutDefaults(jsonObject,
          this.getDataShape());
      return new Double(delete(values));
    } catch (Exception e) {
      throw new Exception("Unable To Convert To Value Collection: " + e.getMessage());
    }
  }

  /**
   * Sort the rows (in place) using a key found in the JSON object. Use only if
   * you know what you are doing.
   * 
   * @param jsonObject
   * @throws Exception
   */
  public void Sort(JSONObject jsonObject) throws Exception {
    SortCollection sorts = new SortCollection();
    sorts.addSort(new GenericSorter(jsonObject.getString("name"), jsonObject
        .optBoolean("ascending", true)));
    sortRows(sorts);
  }

  /**
   * Get the total number of rows
   * 
   * @return the number of rows
   * @throws Exception
   */
  public Double RowCount() throws Exception {
    return new Double(_rows.getRowCount());
  }

  /**
   * Get the total number of rows
   * 
   * @return the number of rows
   */
  public Integer getRowCount() {
    return _rows.getRowCount();
  }

  /**
   * Get the total number of rows
   * 
   * @return the number of rows
   */
  public Integer getLength() {
    return _rows.getLength();
  }

  /**
   * Determine if the table has a field with the given name
   * 
   * @param name
   *          The name of the field to find
   * @return true if found
   */
  public Boolean hasField(String name) {
    return _dataShape.hasField(name);
  }

  /**
   * Returns the current field definition for the requested field
   * 
   * @param name the name of the field
   * @return The field
   */
  public FieldDefinition getField(String name) {
    return _dataShape.getFieldDefinition(name);
  }

  /**
   * Gets the current row.
   * 
   * @return The current row
   */
  public ValueCollection currentRow() {
    return _rows.currentRow();
  }

  /**
   * Moves to the next row and gets that row as the current row
   * 
   * @return the next row
   */
  public ValueCollection nextRow() {
    return _rows.nextRow();
  }

  /**
   * Gets a specific row without moving
   * 
   * @return The requested row
   */
  public ValueCollection getRow(int index) {
    return _rows.getRow(index);
  }

  /**
   * Gets the last row without moving to it
   * 
   * @return The last row
   */
  public ValueCollection getLastRow() {
    return _rows.getLastRow();
  }

  /**
   * Gets the value in the requested field from the current row
   * 
   * @param name the name of the field to retrieve
   * @return the value of the field requested
   */
  public IPrimitiveType getRowValue(String name) {
    return _rows.getRowValue(name);
  }

  /**
   * Get the InfoTable's return value
   * 
   * @return the return value
   */
  public Object getReturnValue() {
    ValueCollection row = this.getFirstRow();

    if (row == null) {
      return null;
    }

    if (row.isEmpty()) {
      return null;
    }

    // Get the first value
    for (Iterator<String> iterator = row.keySet().iterator(); iterator.hasNext();) {
      String key = iterator.next();
      return row.getPrimitive(key).getValue();
    }
    return null;
  }

  /**
   * Gets the first row of the info table
   * 
   * @return The first row.
   */
  public ValueCollection getFirstRow() {
    return _rows.getFirstRow();
  }

  /**
   * Switch to the first row. Subsequent accesses to the default row will return
   * this row.
   */
  public void moveToFirst() {
    _rows.moveToFirst();
  }

  /**
   * Find a single row matching the values found in the given row and return
   * that row
   * 
   * @param values A row containing the values to find
   * @return The row that matched
   */
  public ValueCollection find(ValueCollection values) {
    return _rows.find(values);
  }

  /**
   * Find a single row matching the values that match the filter provide and
   * return that row
   * 
   * @param filter The filter the row has to match
   * @return The row that matched
   */
  public ValueCollection find(IFilter filter) {
    filter.resolveFields(this.getDataShape());

    for (ValueCollection row : _rows) {
      if (filter.evaluateFilter(row)) {
        return row;
      }
    }

    return null;
  }

  /**
   * Filter the current table (all the fields in the current table) to find any
   * rows that match all of the incomming value list
   * 
   * @param values
   */
  public void filter(ValueCollection values) {
    AndFilterCollection filter = new AndFilterCollection();
    for (FieldDefinition field : this._dataShape.getFields().values()) {
      // Only fields present in both the shape and the given values become conditions. Keys outside
      // the shape are ignored.
      if (values.getPrimitive(field.getName()) != null) {
        filter.addFilter(new RangeFilter(field.getName(), RangeFilter.EQUALS, values.getValue(field.getName())));
      }

    }

    filterRows(filter);
  }

  /**
   * Delete all of the rows from this table that contain, for all of its fields,
   * the corresponding data found in the given row of data. Returns the number
   * of rows deleted
   * 
   * @param values
   * @return The number of rows deleted
   */
  public int delete(ValueCollection values) {
    AndFilterCollection filter = new AndFilterCollection();
    for (FieldDefinition field : this._dataShape.getFields().values()) {
      if (values.getPrimitive(field.getName()) != null) {
        filter.addFilter(new RangeFilter(field.getName(), RangeFilter.EQUALS, values.getValue(field.getName())));
      }

    }

    return delete(filter);
  }

  /**
   * Deletes the rows that match the given filter. Returns the number of rows
   * deleted
   * 
   * @param filter the filter
   * @return The number of rows deleted
   */
  public int delete(IFilter filter) {
    // Matches are collected first and removed afterwards. Removing from _rows inside the for-each
    // would change the list under its own iterator.
    ArrayList<ValueCollection> rowsToDelete = new ArrayList<ValueCollection>();
    filter.resolveFields(this.getDataShape());

    for (ValueCollection row : this._rows) {
      if (filter.evaluateFilter(row)) {
        rowsToDelete.add(row);
      }
    }

    for (ValueCollection r : rowsToDelete) {
      // r is a ValueCollection, so this calls the remove(Object) overload and removes by element,
      // not by index.
      _rows.remove(r);
    }

    return rowsToDelete.size();
  }

  /**
   * Filter the rows by the composite filter
   * 
   * @param filters
   */
  public void filterRows(IFilter filters) {
    // The kept rows are the same objects as before, not clones. The filter is resolved against the
    // shape before it is evaluated.
    filters.resolveFields(_dataShape);

    ValueCollectionList newRows = new ValueCollectionList();
    for (ValueCollection row : _rows) {
      if (filters.evaluateFilter(row)) {
        newRows.add(row);
      }

    }
    _rows = newRows;
  }

  /**
   * Sort the rows of the table in place
   * 
   * @param fieldName the name of the field to sort by
   * @param isAscending whether to sort ascending
   * @throws Exception
   */
  public void quickSort(String fieldName, Boolean isAscending) throws Exception {
    // The sorter must resolve its fields against the current shape before comparing rows.
    ISort sorter = new GenericSorter(fieldName, isAscending);
    sorter.resolveFields(_dataShape);
    // Collections.sort is stable, so rows with equal keys keep their previous relative order.
    Collections.sort(_rows, sorter);
  }

  /**
   * Sort the rows if them in place (ascending)
   * 
   * @param fieldName the name of the field to sort by
   * @throws Exception
   */
  public void quickSort(String fieldName) throws Exception {
    quickSort(fieldName, true);
  }

  /**
   * Sort the rows in place based on the sorters provided
   * 
   * @param sorters the list of sorts
   */
  public void sortRows(ISort sorters) {
    sorters.resolveFields(_dataShape);
    Collections.sort(_rows, sorters);
  }

  /**
   * Reduce this info table to the lesser of top items or itself
   * 
   * @param maxItems
   */
  public void topN(int maxItems) {
    // The table is truncated only when maxItems is no more than the row count. For example, with
    // 10 rows topN(3) keeps rows 0 to 2, while topN(20) leaves all 10. A negative maxItems reaches
    // subList with an invalid range and throws.
    if (maxItems <= getRowCount()) {
      ValueCollectionList truncatedEntries = new ValueCollectionList();
      // subList is a view backed by _rows, so its rows are copied into a fresh list before _rows
      // is replaced.
      truncatedEntries.addAll(_rows.subList(0, maxItems));
      _rows = truncatedEntries;
    }

  }

  /**
   * Makes a clone of this info table with all the same data.
   */
  @Override
  public InfoTable clone() {
    // The shape is cloned and every row is cloned, so the copy shares no rows with this table.
    InfoTable table = this.cloneStructure();
    for (ValueCollection row : _rows) { table.addRow(row.clone()); }

    return table;
  }

  /**
   * Clone just the structure of this table without the data
   * 
   * @return The new info table with the same structure and no data
   */
  public InfoTable CloneStructure() {
    return this.cloneStructure();
  }

  /**
   * Make a single row InfoTable with the given index row of data
   * 
   * @param rowNumber the row to copy or -1 if none
   * 
   * @return a clone of the data from the given index as a single row info table
   */
  public InfoTable CopyValues(int rowNumber) {
    InfoTable table = this.cloneStructure();

    // Any index outside the row range, including -1, yields an empty table with the same shape.
    if (rowNumber >= 0 && rowNumber < this.getRowCount()) {
      table.addRow(this.getRow(rowNumber).clone());
    }

    return table;
  }

  /**
   * Clone just the structure of this table without the data
   * 
   * @return The new info table
   */
  public InfoTable cloneStructure() {
    InfoTable table = new InfoTable();
    table.setDataShape(this.getDataShape().clone());

    return table;
  }

  /**
   * Filter the rows into a new info table (new row objects)
   * 
   * @param filters The filters to apply
   * @return The new InfoTable
   */
  public InfoTable filterRowsToNewTable(IFilter filters) {
    InfoTable table = this.cloneStructure();
    // Matching rows are cloned, so later edits to the new table do not reach this one.
    filters.resolveFields(table.getDataShape());

    for (ValueCollection row : _rows) {
      if (filters.evaluateFilter(row)) {
        table.addRow(row.clone());
      }

    }

    return table;
  }

  /**
   * Sort into a new info table
   * 
   * @param sorters The sorts to generate
   * @return The new InfoTable
   */
  public InfoTable sortRowsToNewTable(ISort sorters) {
    InfoTable newTable = this.cloneStructure();
    // Rows are cloned before sorting, so this table's rows and their order stay untouched.
    for (ValueCollection row : _rows) {
      newTable.addRow(row.clone());
    }
    sorters.resolveFields(newTable.getDataShape());
    newTable.sortRows(sorters);
    return newTable;
  }

  /**
   * Limit this info table to the N rows passed
   * 
   * @param maxItems The maximum number of rows in this info table
   * @return The new InfoTable
   */
  public InfoTable topNToNewTable(int maxItems) {
    InfoTable newTable = this.cloneStructure();

    // The count is capped at the row count. A negative maxItems skips the loop and gives an empty
    // table with the same shape.
    if (maxItems > getRowCount()) {
      maxItems = getRowCount();
    }

    for (int i = 0; i < maxItems; i++) {
      ValueCollection row = _rows.get(i);
      newTable.addRow(row.clone());
    }

    return newTable;
  }

  public byte[] toByteArray() throws Exception {
    // The buffer starts at 8 * 1024 = 8192 bytes.
    FastByteArrayOutputStream bos = new FastByteArrayOutputStream(8 * 1024);
    EnhancedDataOutputStream dos = new EnhancedDataOutputStream(bos);
    this.writeToStream(dos);
    return bos.toByteArray();
  }

  /**
   * Stream the InfoTable in binary form: the field definitions ordered by
   * ordinal, then each row preceded by a marker byte of 1, and finally a
   * marker byte of 0 ending the rows
   * 
   * @param dos
   *          The stream to write into
   * @param table
   *          The info table to stream
   * @throws Exception
   */
  public static void toBinary(EnhancedDataOutputStream dos, InfoTable table) throws Exception {
    DataShapeDefinition shape = table.getDataShape();
    // Fields are written in ordinal order, and every row's values follow that same list. The
    // reader decodes values against the field list it reads back, so both sides must use one
    // ordering.
    ArrayList<FieldDefinition> orderedFields = shape.getFields().getOrderedFieldsByOrdinal();
    DataShapeSerializer.toBinaryAsFields(dos, orderedFields);

    for (ValueCollection values : table.getRows()) {

      // Each row is preceded by a marker byte of 1, and the rows end with a single 0. A table with
      // no rows is the field block followed by one 0 byte.
      dos.writeByte(1);
      ValueCollectionSerializer.toBinary(dos, values, orderedFields);
    }

    dos.writeByte(0);
    dos.flush();
  }

  /**
   * From Binary that is formatted as the return value from toBinary()
   * 
   * @param bytes
   *          The data for that info table
   * @return The info table from the data
   * @throws Exception
   */
  public static InfoTable fromBinary(byte[] bytes) throws Exception {
    return fromBinary(new EnhancedDataInputStream(new FastByteArrayInputStream(bytes)));
  }

  /**
   * From Binary that is formatted as the return value from toBinary()
   * 
   * @param dataStream
   *          The stream with the data for that info table
   * @return The info table from the data
   * @throws Exception
   */
  public static InfoTable fromBinary(EnhancedDataInputStream dataStream) throws Exception {
    InfoTable infoTable = new InfoTable();
    ArrayList<FieldDefinition> fields = DataShapeSerializer.fromBinaryAsFields(dataStream);
    infoTable.setDataShape(DataShapeSerializer.fromFields(fields));
    byte rowMarker = dataStream.readByte();
    // Any nonzero marker is treated as another row, and only a 0 byte stops the loop. A stream
    // that ends before that 0 makes readByte throw.
    while (rowMarker != 0) {
      // Values are decoded against the field list as read from the stream, not against the rebuilt
      // shape, so the column order matches the writer's.
      ValueCollection values = ValueCollectionSerializer.fromBinary(dataStream, fields);

      infoTable.addRow(values);
      rowMarker = dataStream.readByte();
    }

    return infoTable;
  }

  /**
   * Determine if this InfoTable is the single value representation of a given
   * type
   * 
   * @return true if it is the given type
   */
  public boolean isType(BaseTypes type) {
    // Only a table with exactly one field counts as a single-value type, so the loop below looks
    // at that one field.
    if (this.getFieldCount() == 1) {
      Iterator<FieldDefinition> iterator = this.getDataShape().getFields().values().iterator();
      FieldDefinition fd;

      while (iterator.hasNext()) {
        fd = iterator.next();
        if (fd.getBaseType() == type) { return true; }
      }
    }

    return false;
  }

  /**
   * Determine if this InfoTable is the single value representation of an XML
   * element
   * 
   * @return true if it is XML
   */
  public boolean isXML() {
    return isType(BaseTypes.XML);
  }

  /**
   * Determine if this InfoTable is the single value representation of a JSON
   * object
   * 
   * @return true if it is JSON
   */
  public boolean isJSON() {
    return isType(BaseTypes.JSON);
  }

  /**
   * If this info table is a JSON document, this converts the document to a JSON
   * object
   * 
   * @return The JSON document
   */
  public JSONObject getJSON() {
    if (this.isJSON()) {
      if (this.getRowCount() > 0) {
        Iterator<FieldDefinition> iterator = this.getDataShape().getFields().values().iterator();

        if (iterator.hasNext()) {
          FieldDefinition fieldDefinition = iterator.next();
          // The single field's value in row 0 is cast to JSONObject. A stored value of another
          // class throws ClassCastException.
          return (JSONObject) this.getRow(0).getValue(fieldDefinition.getName());
        }
      }
    }

    return null;
  }

  /**
   * If this info table is an XML document, this returns the document stored in
   * its first row
   * 
   * @return The XML document
   */
  public Document getXML() {
    if (this.isXML()) {
      if (this.getRowCount() > 0) {
        Iterator<FieldDefinition> iterator = this.getDataShape().getFields().values().iterator();

        if (iterator.hasNext()) {
          FieldDefinition fieldDefinition = iterator.next();
          // The single field's value in row 0 is cast to Document. A stored value of another class
          // throws ClassCastException.
          return (Document) this.getRow(0).getValue(fieldDefinition.getName());
        }
      }
    }

    return null;
  }

  /**
   * Read an InfoTable from a stream in the format written by toBinary()
   * 
   * @param dis
   *          The stream to read
   * @return The table created
   * @throws Exception
   */
  public static InfoTable readFromStream(EnhancedDataInputStream dis) throws Exception {
    return fromBinary(dis);
  }

  /**
   * Write this InfoTable to a stream in the format of toBinary()
   * 
   * @param dos
   *          The data stream to stream the info table into
   * @throws Exception
   */
  public void writeToStream(EnhancedDataOutputStream dos) throws Exception {
    InfoTable.toBinary(dos, this);
  }

  /**
   * A helper method to de-serialize InfoTables from XML
   * 
   * @param element The element name in the parent document
   * @return The InfoTable that was found
   * @throws Exception
   */
  public static InfoTable fromXML(Element element) throws Exception {
    InfoTable infoTable = new InfoTable();

    Element dataShapeElement = XMLUtilities.getChildElementByTagName(element,
        RelationshipTypes.BrilabexRelationshipTypes.DataShape.name());

    // A missing DataShape element leaves an empty shape, and the rows are then parsed against that
    // empty shape.
    if (dataShapeElement != null) {
      infoTable.setDataShape(DataShapeDefinition.fromXML(dataShapeElement));
    }

    Element valuesElement = XMLUtilities.getChildElementByTagName(element,
        ROWS_ELEMENT_NAME);
    ValueCollectionList rows = new ValueCollectionList();
    if (valuesElement != null) {
      rows = ValueCollectionList.fromXMLTyped(valuesElement,
          infoTable.getDataShape());
    }

    // setRows also resets the row cursor to the first row.
    infoTable.setRows(rows);

    return infoTable;
  }

  /**
   * A helper method to serialize InfoTables to XML
   * 
   * @param doc The owner document
   * @return The table as an XML
   * @throws Exception
   */
  public Element toXML(Document doc, String name) throws Exception {
    Element element = doc.createElement(name);

    Element dataShapeElement = this.getDataShape().toXML(doc,
        RelationshipTypes.BrilabexRelationshipTypes.DataShape.name());
    element.appendChild(dataShapeElement);

    Element valuesElement = this.getRows().toXMLTyped(doc,
        new DataShapeDefinition(), ROWS_ELEMENT_NAME);
    element.appendChild(valuesElement);

    return element;
  }

  /**
   * A helper method to de-serialize InfoTables from JSON
   * 
   * @param jsonObject The JSON object
   * @return The InfoTable that was found
   * @throws Exception
   */
  public static InfoTable fromJSON(JSONObject jsonObject) throws Exception {
    InfoTable it = new InfoTable();

    // "dataShape" is required: org.json's getJSONObject throws when the key is missing. "rows" is
    // optional and defaults to no rows.
    JSONObject jsonDataShape = jsonObject.getJSONObject("dataShape");
    it.setDataShape(DataShapeDefinition.fromJSON(jsonDataShape));

    JSONArray jsonRows = jsonObject.optJSONArray("rows");
    if (jsonRows != null) {
      it.setRows(ValueCollectionList.fromJSONTyped(jsonRows, it.getDataShape()));
    }
    return it;
  }

  /**
   * Convert this into a JSON Object
   * 
   * @return The Object as a JSON Object
   */
  public JSONObject toJSON() throws Exception {
    JSONObject json = com.brilabex.common.utils.JSONUtilities.createJSON();

    json.put("dataShape", this.getDataShape().toJSON());

    if (this.getRowCount() > 0) {
      JSONArray jsonRows = this.getRows().toJSONTyped(this.getDataShape());
      json.put("rows", jsonRows);
    } else {
      // An empty array is written so the "rows" key is always present, even with no rows.
      json.put("rows", new Object[0]);
    }
    return json;
  }

  /**
   * Convert a subset of this into a JSON Object
   * 
   * Only publish the first 3 and last 3 rows
   * 
   * @return The subset of the object as a JSON Object
   */
  public JSONObject toJSONSubset() throws Exception {
    JSONObject json = com.brilabex.common.utils.JSONUtilities.createJSON();
    json.put("dataShape", this.getDataShape().toJSON());

    int rowCount = this.getRowCount();
    if (rowCount > 0) {
      // We only want to return the first three and the last three rows from our infoTable
      JSONArray rows = com.brilabex.common.utils.JSONUtilities.createJSONArray();

      int starterRows = Math.min(rowCount, 3);
      for (int rowIndex = 0; rowIndex < starterRows; rowIndex++) {
        ValueCollection values = this.getRow(rowIndex);
        JSONObject row = values.toJSONTyped(this.getDataShape());
        rows.put(row);
      }

      // With 3 or fewer rows the head already covers every row, so no tail is added.
      if (rowCount > 3) {
        // Worked example: with 5 rows the head is rows 0, 1, 2 and endRows = min(2, 3) = 2, giving
        // rows 4 and 3. With 8 rows the tail is 7, 6, 5. The tail is written last row first, and
        // it never overlaps the head.
        int endRows = Math.min(rowCount - 3, 3);
        for (int rowIndex = rowCount - 1; rowIndex >= rowCount - endRows; rowIndex--) {
          ValueCollection values = this.getRow(rowIndex);
          JSONObject row = values.toJSONTyped(this.getDataShape());
          rows.put(row);
        }
      }

      json.put("rows", rows);
    } else {
      json.put("rows", new Object[0]);
    }
    return json;
  }

}
