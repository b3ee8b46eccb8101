package com.brilabex.common.utils;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.metadata.ConfigurationTableDefinition;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinition;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinitions;
import com.brilabex.metadata.annotations.BrilabexDataShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexFieldDefinition;
import com.brilabex.metadata.annotations.BrilabexSharedConfigurationTableDefinitions;
import com.brilabex.metadata.collections.ConfigurationTableDefinitionCollection;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.ConfigurationTable;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.AspectCollection;
import com.brilabex.types.collections.ConfigurationTableCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.IPrimitiveType;

import java.util.ArrayList;

import org.json.JSONObject;
import org.w3c.dom.Document;

/**
 * Utility methods for working with configuration tables
 * <p>
 */
public class ConfigurationTableUtilities {

	/**
	 * Populates the tables from the configuration table definitions declared on a class
	 */
	public static boolean populateConfigurationTableStructure(ConfigurationTableCollection tables, Class clazz) throws Exception {
		// Returns true when tables were added, removed or changed and so need persisting.
		return populateConfigurationTableStructure(tables, loadConfigurationTableDefinitions(clazz));
	}

	/**
	 * Populates the tables from the shared configuration table definitions declared on a class
	 */
	public static boolean populateSharedConfigurationTableStructure(ConfigurationTableCollection tables, Class clazz) throws Exception {
		return populateConfigurationTableStructure(tables, loadSharedConfigurationTableDefinitions(clazz));
	}

	/**
	 * Builds the configuration tables of a class and returns them as JSON
	 */
	public JSONObject generateJSONContent(Class clazz) throws Exception {
		ConfigurationTableCollection tables = new ConfigurationTableCollection();
		populateConfigurationTableStructure(tables, clazz);

		return tables.toJSON();
	}

	/**
	 * Builds the configuration tables of a class and returns them as an XML document
	 */
	public Document generateXMLContent(Class clazz) throws Exception {
		ConfigurationTableCollection tables = new ConfigurationTableCollection();
		populateConfigurationTableStructure(tables, clazz);

		Document doc = XMLUtilities.createDocument();
		doc.appendChild(tables.toXML(doc, RelationshipTypes.BrilabexRelationshipTypes.ConfigurationTables.name()));

		return doc;
	}

	/**
	 * Populate the structure of a configuration table using a set of table definitions
	 * @param tables The table collection to update
	 * @param definitions The collection of table definitions
	 * @return true if the tables have been modified, false otherwise
	 * @throws Exception
	 */
	public static boolean populateConfigurationTableStructure(ConfigurationTableCollection tables, ConfigurationTableDefinitionCollection definitions) throws Exception {
		// Three passes in this order: create tables that have a definition but no table, drop
		// tables with no definition, then align the rest. After the first two passes every
		// definition has a table, so existingTable below is never null.
		boolean needPersistence = false;
		// Loop through data defitions and look for any table definitions that have been added
		// or deleted
		for (ConfigurationTableDefinition definition : definitions.values()) {
			// Existing tables are matched by name and keep their rows; only missing names are
			// built fresh from the data shape.
			if (tables.getConfigurationTable(definition.getName()) == null) {
				ConfigurationTable configTable = ConfigurationTable.createFromDataShape(definition.getName(), definition.getDataShape(), definition.isMultiRow(), definition.getOrdinal());
				tables.put(configTable.getName(), configTable);
				needPersistence = true;
			}
		}
		// Names are collected first and removed after the loop, so the collection is not modified
		// while it is being iterated.
		ArrayList<String> tablesToRemove = new ArrayList<>();
		for (ConfigurationTable table : tables.values()) {
			if (definitions.get(table.getName()) == null) {
				tablesToRemove.add(table.getName());
			}
		}
		for (String tableToRemove : tablesToRemove) {
			tables.remove(tableToRemove);
			needPersistence = true;
		}

		// Now we know both have the same number of tables, ensure that the description and data shapes are the same.
		for (ConfigurationTableDefinition definition : definitions.values()) {
			ConfigurationTable existingTable = tables.getConfigurationTable(definition.getName());
			if (reconfigureConfigurationTable(existingTable, definition.getDataShape())) {
				needPersistence = true;
			}
			// Update the ordinal if it has changed
			if (definition.getOrdinal() != existingTable.getOrdinal()) {
				existingTable.setOrdinal(definition.getOrdinal());
				needPersistence = true;
			}
			if (!definition.getDescription().equals(existingTable.getDescription())) {
				existingTable.setDescription(definition.getDescription());
				needPersistence = true;
			}
		}

		return needPersistence;
	}

	/**
	 * Ensures a single-row table has a row, then aligns it with the data shape
	 *
	 * @param table
	 * @param dataShape
	 * @return true if the table has been modified, false otherwise
	 * @throws Exception
	 */
	public static boolean reconfigureConfigurationTable(ConfigurationTable table, DataShapeDefinition dataShape) throws Exception {
		// A single-row table gets one empty row, so the row pass in reconfigureInfoTable fills it
		// with defaults.
		if (table.isMultiRow() == false && table.getRowCount() <= 0) {
			table.addRow(new ValueCollection());
		}
		return reconfigureInfoTable(table, dataShape);
	}

	/**
	 * Aligns the fields and row values of a table with the data shape
	 *
	 * @param table
	 * @param dataShape
	 * @return true if the table has been modified, false otherwise
	 * @throws Exception
	 */
	public static boolean reconfigureInfoTable(InfoTable table, DataShapeDefinition dataShape) throws Exception {
		// Look for missing fields not currently defined
		boolean needPersistence = false;
		try {
			// First pass: add clones of the fields the table's shape lacks.
			for (FieldDefinition field : dataShape.getFields().values()) {
				FieldDefinition localField = table.getDataShape().getFieldDefinition(field.getName());
				if (localField == null) {
					table.getDataShape().addFieldDefinition(field.clone());
					needPersistence = true;
				}
			}

			// Second pass, per row and field. A missing value gets the field default, or the base
			// type default if the field is not nullable; a nullable field with no default stays
			// absent. A value of another type is converted, falling back to defaults if conversion
			// throws.
			for (ValueCollection row : table.getRows()) {
				for (FieldDefinition field : dataShape.getFields().values()) {
					IPrimitiveType oldValue = row.get(field.getName());
					if (oldValue == null) {
						table.getDataShape().addFieldDefinition(field);

						// Just populate using the default value or the field default value
						IPrimitiveType defaultValue = field.getDefaultValue();
						if (defaultValue != null) {
							row.put(field.getName(), defaultValue);
						} else if (!field.isNullable()) {
							row.put(field.getName(), BaseTypes.GetDefault(field.getBaseType()));
						}
						needPersistence = true;
					} else {
						// Compares against the base type of the type's default primitive rather
						// than against field.getBaseType() directly.
						if (oldValue.getBaseType() != BaseTypes.GetDefault(field.getBaseType()).getBaseType()) {
							// Attempt to preserve the data if we can
							try {
							IPrimitiveType convertedValue = BaseTypes.ConvertToPrimitive(oldValue.getValue(), field.getBaseType());
							if (convertedValue != null) {
								row.put(field.getName(), convertedValue);
							} else if (!field.isNullable()) {
								row.put(field.getName(), BaseTypes.GetDefault(field.getBaseType()));
							}
							} catch (Exception ex) {
								IPrimitiveType defaultValue = field.getDefaultValue();
								if (defaultValue != null) {
									row.put(field.getName(), defaultValue);
								} else if (!field.isNullable()) {
									row.put(field.getName(), BaseTypes.GetDefault(field.getBaseType()));
								}
							}
							needPersistence = true;
						}
					}
				}
			}

			// Now look for all fields that needs to be removed.
			ArrayList<String> fieldsToRemove = new ArrayList<>();
			// Third pass: fields missing from the new shape are queued for removal; the others
			// take the new base type, aspects and ordinal.
			for (FieldDefinition localFieldDefinition : table.getDataShape().getFields().values()) {
				String localFieldName = localFieldDefinition.getName();
				FieldDefinition newFieldDefinition = dataShape.getFieldDefinition(localFieldName);
				if (newFieldDefinition == null) {
					fieldsToRemove.add(localFieldName);
					continue;
				}

				if (localFieldDefinition.getBaseType() != newFieldDefinition.getBaseType()) {
					// Update the base type of this field
					localFieldDefinition.setBaseType(newFieldDefinition.getBaseType());
					needPersistence = true;
				}
				if (localFieldDefinition.aspectsMatch(newFieldDefinition.getAspects()) == false) {
					localFieldDefinition.setAspects(newFieldDefinition.getAspects());
					needPersistence = true;
				}
				// If the fields ordinal doesn't match then just correct it
				if (!localFieldDefinition.getOrdinal().equals(newFieldDefinition.getOrdinal())) {
					localFieldDefinition.setOrdinal(newFieldDefinition.getOrdinal());
					needPersistence = true;
				}
			}
			// Drops the field from every row. Per-row removal errors are ignored so one row cannot
			// stop the rest.
			for (String fieldName : fieldsToRemove) {
				table.getDataShape().getFields().remove(fieldName);
				needPersistence = true;
				for (ValueCollection row : table.getRows()) {
					try {
						row.remove(fieldName);
					} catch (Exception eRemove) {
						// Just ignore any errors which happen on a row delete
					}
				}
			}

			// Update the data shape
			table.setDataShape(dataShape);
		} catch (Exception err) {
			throw err;
		}
		return needPersistence;
	}

	/**
	 * Gets the key field for a table, defined as the field marked as the primary key.
	 * @param table
	 * @return the name of the primary key field
	 * @throws Exception
	 */
	public static String getKeyField(ConfigurationTable table) throws Exception {
		// Only multi-row tables have a key. A single-row table throws a plain Exception; a table
		// with no primary key throws InvalidRequestException with a not found status.
		if (!table.isMultiRow()) {
			throw new Exception(table.getName() + " is not a multi-row table");
		}
		String primaryKeyField = null;
		// If several fields are marked as primary key, the last one iterated wins.
		for (FieldDefinition field : table.getDataShape().getFields().values()) {
			if (field.isPrimaryKey()) {
				primaryKeyField = field.getName();
			}
		}
		if (primaryKeyField == null) {
			throw new InvalidRequestException(table.getName() + " does not have a primary key field assigned", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}
		return primaryKeyField;
	}

	/**
	 * Linear scan returning the index of the first row whose key value equals key, or -1 when none
	 * does.
	 */
	public static int findConfigurationTableRow(ConfigurationTable table, String key) throws Exception {
		String primaryKeyField = getKeyField(table);
		int rowNo = 0;

		int nRows = table.getRowCount();
		for (rowNo = 0; rowNo < nRows; ++rowNo) {
			ValueCollection row = table.getRow(rowNo);
			// Search on the field marked as the primary key
			String value = row.getStringValue(primaryKeyField);
			if (value.equals(key)) {
				return rowNo;
			}
		}

		// Not found
		return -1;
	}

	/**
	 * Loads definitions from a class and stuffs them into a collection of ConfigurationTableDefinitions
	 *
	 * @param entityClass
	 * @return the collection of table definitions
	 * @throws Exception
	 */
	public static ConfigurationTableDefinitionCollection loadConfigurationTableDefinitions(Class entityClass) throws Exception {
		ConfigurationTableDefinitionCollection definitions = new ConfigurationTableDefinitionCollection();

		// Walks from the class up through its superclasses. Definitions are stored by name and
		// superclasses are visited later, so a superclass definition replaces a subclass one of
		// the same name.
		for (Class c = entityClass; c != null; c = c.getSuperclass()) {
			BrilabexConfigurationTableDefinitions tableDefinitions = (BrilabexConfigurationTableDefinitions) c
					.getAnnotation(BrilabexConfigurationTableDefinitions.class);
			if (tableDefinitions != null) {
				// Handle each dataShape
				for (BrilabexConfigurationTableDefinition table : tableDefinitions.tables()) {
					ConfigurationTableDefinition tableDefinition = loadTableDefinition(table);
					definitions.put(tableDefinition.getName(), tableDefinition);
				}
			}
		}
		return definitions;
	}

	/**
	 * Loads shared definitions from a class and stuffs them into a collection of ConfigurationTableDefinitions
	 *
	 * @param entityClass
	 * @return the collection of table definitions
	 * @throws Exception
	 */
	public static ConfigurationTableDefinitionCollection loadSharedConfigurationTableDefinitions(Class entityClass) throws Exception {
		ConfigurationTableDefinitionCollection definitions = new ConfigurationTableDefinitionCollection();

		// Same walk and override order as loadConfigurationTableDefinitions, reading the shared
		// annotation instead.
		for (Class c = entityClass; c != null; c = c.getSuperclass()) {
			BrilabexSharedConfigurationTableDefinitions tableDefinitions = (BrilabexSharedConfigurationTableDefinitions) c
					.getAnnotation(BrilabexSharedConfigurationTableDefinitions.class);
			if (tableDefinitions != null) {
				// Handle each dataShape
				for (BrilabexConfigurationTableDefinition table : tableDefinitions.tables()) {
					ConfigurationTableDefinition tableDefinition = loadTableDefinition(table);
					definitions.put(tableDefinition.getName(), tableDefinition);
				}
			}
		}
		return definitions;
	}

	/**
	 * Loads a configuration table definition from a
	 * BrilabexConfigurationTableDefinition annotation
	 *
	 * @param table
	 *            the annotation to read
	 * @return ConfigurationTableDefinition with the values from the annotation
	 * @throws Exception
	 */
	protected static ConfigurationTableDefinition loadTableDefinition(BrilabexConfigurationTableDefinition table) throws Exception {
		ConfigurationTableDefinition tableDefinition = new ConfigurationTableDefinition();
		tableDefinition.setName(table.name());
		tableDefinition.setDescription(table.description());
		tableDefinition.setCategory(table.category());
		tableDefinition.setMultiRow(table.isMultiRow());
		tableDefinition.setOrdinal(table.ordinal());

		BrilabexDataShapeDefinition dataShape = table.dataShape();
		DataShapeDefinition tableShape = new DataShapeDefinition();
		for (BrilabexFieldDefinition field : dataShape.fields()) {
			// baseType must be the exact name of a BaseTypes constant, or valueOf throws
			// IllegalArgumentException.
			FieldDefinition f = new FieldDefinition(field.name(), field.description(), BaseTypes.valueOf(field.baseType()));
			f.setOrdinal(field.ordinal());
			f.setAspects(AspectCollection.fromArray(field.aspects(), f.getBaseType()));
			tableShape.addFieldDefinition(f);
		}
		tableDefinition.setDataShape(tableShape);

		return tableDefinition;
	}

}
