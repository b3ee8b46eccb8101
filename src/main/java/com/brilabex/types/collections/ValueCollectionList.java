/*
 * Holds an ordered list of rows with a cursor, and reads and writes the rows as typed XML or JSON.
 * The cursor starts at -1, so currentRow and nextRow return null until moveToFirst sets it to 0.
 * Reading delegates each row element or array entry to ValueCollection, and writing delegates each
 * row back to it.
 */
package com.brilabex.types.collections;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.types.InfoTable;
import com.brilabex.types.primitives.IPrimitiveType;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/*
 * <P>ValueCollection List class.</p>
 *
 * A ValueCollectionList is list of ValueCollections 
 *
 */
public class ValueCollectionList extends ArrayList<ValueCollection> {

	public static final String ROW_ELEMENT_NAME = "Row";

	/**
	 * A value of -1 means there is no current row; only moveToFirst and nextRow change it.
	 */
	protected int _currentRow = -1;

	public int getLength() {
		return this.size();
	} 

	public int getRowCount() {
		return this.size();
	} 
	
	public ValueCollection currentRow() {
		if (_currentRow < 0 || _currentRow >= this.size())
			return null;
		return this.get(_currentRow);
	}
	
	/**
	 * With 3 rows, moveToFirst and then repeated calls give row 1, then row 2, then null, with the
	 * cursor left at 2. Called before moveToFirst, this always returns null.
	 */
	public ValueCollection nextRow() {
		if (_currentRow < 0 || _currentRow >= this.size())
			return null;
		if (_currentRow + 1 >= this.size())
			return null;
		_currentRow += 1;
		return this.get(_currentRow);
	}

	public ValueCollection getRow(int index) {
		// Only the upper bound yields null; a negative index reaches ArrayList.get and throws.
		if (index < this.size())
			return this.get(index);
		return null;
	}
	
	public ValueCollection getLastRow() {
		if (this.size() > 0)
			return this.get(this.size()-1);
		return null;
	}
	
	/**
	 * Only the first row is consulted.
	 */
	public IPrimitiveType getRowValue(String name) {
		ValueCollection values = getFirstRow();
		if(values!=null)
			return values.get(name);
		return null;
	}

	public ValueCollection getFirstRow() {
		if (this.size() > 0)
			return this.get(0);
		return null;
	}
	
	public void moveToFirst() {
		if (this.size() > 0)
			_currentRow = 0;
		else _currentRow = -1;
	}
	
	public ValueCollection find(ValueCollection values) {
		for(ValueCollection row : this) {
			// The search pattern drives the match, so a row may carry extra fields. The first hit
			// wins, and an empty pattern matches the first row.
			if(values.matches(row))
				return row;
		}
		return null;
	}
	
	public static ValueCollectionList fromXMLTyped(Element element, DataShapeDefinition td) throws Exception {
		ValueCollectionList rows = new ValueCollectionList();
		// Only elements named Row are read, which is the name toXMLTyped writes.
		ArrayList<Element> nlElements = XMLUtilities.getChildElementsByTagName(element, ROW_ELEMENT_NAME);
		for (int i = 0; i < nlElements.size(); i++) {
			Element eValues = nlElements.get(i);
			ValueCollection values = ValueCollection.fromXMLTyped(eValues, td);
			rows.add(values);
		}
		return rows;
	}
	
	public static ValueCollectionList fromJSONTyped(JSONArray jsonArray, DataShapeDefinition td) throws Exception {
		ValueCollectionList rows = new ValueCollectionList();
		int rowNo=0;
		int nRows = jsonArray.length();
		while (rowNo<nRows) {
			// org.json throws here if an entry is not an object, which aborts the whole list.
			JSONObject jsonRow = jsonArray.getJSONObject(rowNo);
			ValueCollection values = ValueCollection.fromJSONTyped(jsonRow, td);
			rows.add(values);
			rowNo+=1;
		} 
		return rows;
	}
	
	public InfoTable convertToTypedInfoTable(DataShapeDefinition td) {
		InfoTable it = new InfoTable(td);
		it.setRows(this);
		return it;
	}

	public Element toXMLTyped(Document doc, DataShapeDefinition td, String name) throws Exception {
		Element eRows = doc.createElement(name);
		for (ValueCollection values : this) {
			// Every row uses the same element name so that fromXMLTyped can read the rows back.
			Element eRow = values.toXMLTyped(doc, td, ROW_ELEMENT_NAME);
			eRows.appendChild(eRow);
		}
		return eRows;
	}
	
	public JSONArray toJSONTyped(DataShapeDefinition td) throws Exception {
		JSONArray rows = JSONUtilities.createJSONArray();
		for (ValueCollection values : this) {
			JSONObject row = values.toJSONTyped(td);
			rows.put(row);
		}
		return rows;
	}
}
