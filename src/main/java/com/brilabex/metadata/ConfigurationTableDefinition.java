/*
 * Holds the settings for one configuration table: name, description, category, data shape, a
 * multi-row flag and an ordinal. It is filled through the full constructor or the setters, and the
 * stored data shape is turned into an empty InfoTable by toInfoTable.
 */
package com.brilabex.metadata;

import com.brilabex.types.InfoTable;

public class ConfigurationTableDefinition {

    // Properties

	private String _name;
	private String _description;
	private String _category;

	private DataShapeDefinition _dataShape;

    private boolean _isMultiRow;
	private int _ordinal;

	// Constructors
	public ConfigurationTableDefinition() {
	}

	/**
	 * Stores every argument as given, so the caller's DataShapeDefinition instance is shared with
	 * this object and not copied.
	 */
	public ConfigurationTableDefinition(String name, String description, String category, DataShapeDefinition dataShape, boolean isMultiRow, int ordinal) {
		_name = name;
		_description = description;
		_category = category;
		_dataShape = dataShape;
		_isMultiRow = isMultiRow;
		_ordinal = ordinal;
	}

	// Properties
	public String getName() {
		return _name;
	}

	public void setName(String value) {
		_name = value;
	}

	public String getDescription() {
		return _description;
	}

	public void setDescription(String value) {
		_description = value;
	}

	public String getCategory() {
		return _category;
	}

	public void setCategory(String value) {
		_category = value;
	}

	public DataShapeDefinition getDataShape() {
		return _dataShape;
	}

	public void setDataShape(DataShapeDefinition value) {
		_dataShape = value;
	}

    public boolean isMultiRow() { return _isMultiRow; }
    public void setMultiRow(boolean value) { _isMultiRow = value; }

	public int getOrdinal() {
		return _ordinal;
	}

	public void setOrdinal(int value) {
		_ordinal = value;
	}

	/**
	 * Only the data shape goes into the table, so name, description, category, multi-row flag and
	 * ordinal are not carried over; the result has that shape and no rows added here.
	 */
	public InfoTable toInfoTable() {
		InfoTable it = new InfoTable();
		it.setDataShape(this.getDataShape());
		return it;
	}
}
