/*
 * Keeps items in a string-keyed map along with the collection's own name and description, and
 * offers sorted views of them. getNames sorts the keys, while getOrderedList and
 * getNamesAsInfoTable read each value's own name and description. Those two value-based views cast
 * every stored value to INamedObject, so they need all values to implement it, or a
 * ClassCastException is thrown.
 */
package com.brilabex.types.collections;

import com.brilabex.metadata.FieldDefinition;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.INamedObject;
import com.brilabex.types.InfoTable;
import com.brilabex.types.data.sorters.GenericSorter;
import com.brilabex.types.data.sorters.SortCollection;
import com.brilabex.types.primitives.StringPrimitive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class NamedObjectCollection<T> extends HashMap<String, T> {
  protected String _name;
  protected String _description;

  public NamedObjectCollection() {
    _name = "";
    _description = "";
  }

  public NamedObjectCollection(String name, String description) {
    _name = name;
    _description = description;
  }

  /**
   * Gets the name value for this NamedObjectCollection.
   * 
   * @return name
   */
  public String getName() {
    return _name;
  }

  /**
   * Sets the name value for this NamedObjectCollection.
   * 
   * @param value
   */
  public void setName(String value) {
    _name = value;
  }

  /**
   * Gets the description value for this NamedObjectCollection.
   * 
   * @return description
   */
  public String getDescription() {
    return _description;
  }

  /**
   * Sets the description value for this NamedObjectCollection.
   * 
   * @param value
   */
  public void setDescription(String value) {
    _description = value;
  }

  /**
   * Only the map keys are checked, not the items' own names, because put accepts any key.
   */
  public boolean containsEntity(String name) {
    return this.containsKey(name);
  }

  public ArrayList<String> getNames() {
    ArrayList<String> alNames = new ArrayList<String>();
    for (String s : this.keySet()) {
      alNames.add(s);
    }

    // This uses natural String order, which is case-sensitive, unlike getOrderedList, which
    // ignores case.
    Collections.sort(alNames);
    return alNames;
  }

  public InfoTable getNamesAsInfoTable() {
    return getNamesAsInfoTable(Integer.MAX_VALUE);
  }

  /**
   * The limit is applied while walking the map, before sorting, so a truncated table keeps
   * whichever items the HashMap yields first rather than the first names alphabetically. For
   * example, with items c, a and b and maxItems 2, it may keep c and b. Because the check follows
   * the add, a maxItems of 0 or less still yields one row when the map is not empty.
   */
  public InfoTable getNamesAsInfoTable(int maxItems) {
    InfoTable dt = new InfoTable();
    dt.getDataShape().addFieldDefinition(new FieldDefinition("name", BaseTypes.STRING));
    dt.getDataShape().addFieldDefinition(new FieldDefinition("description", BaseTypes.STRING));
    int nItems = 0;
    for (T item : this.values()) {
      ValueCollection values = new ValueCollection();
      values.put("name", new StringPrimitive(((INamedObject) item).getName()));
      values.put("description", new StringPrimitive(((INamedObject) item).getDescription()));
      dt.addRow(values);
      ++nItems;
      if (nItems >= maxItems) {
        break;
      }
    }
    SortCollection sorters = new SortCollection();
    // Once every row has been added, this reorders the rows by the name column.
    sorters.addSort(new GenericSorter("name", true, false));
    dt.sortRows(sorters);
    return dt;
  }
  
  public ArrayList<T> getOrderedList(){
    int nItems = this.size();
    ArrayList<T> alFields = new ArrayList<T>(nItems);
    for (T t : this.values()) {
      alFields.add(t);
    }
    Comparator<T> comparator = new Comparator<T>() {
      @Override
      public int compare(T entry1, T entry2) {
        // Names that differ only in case compare equal, and Collections.sort is stable, so such
        // items keep their map iteration order relative to each other.
        return ((INamedObject)entry1).getName().compareToIgnoreCase(((INamedObject)entry2).getName());
      }
    };
    Collections.sort(alFields, comparator);
    return alFields;
  }
}
