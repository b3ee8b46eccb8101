/*
 * Keeps a table of entries whose columns come from a configured data shape and stores them through
 * a DataTableEngine, addressing each entry by a key derived from its values. The "Settings"
 * configuration row names the shape, and the multi-row "Indexes" table lists custom indexes as
 * semicolon-separated field names. validateConfiguration checks that configuration,
 * initializeEntity resolves the shape into _dataShape and builds _customIndexes from it, and
 * initializeThing passes both to the engine, so the engine receives whatever those fields hold at
 * that moment. The add, update, assign and delete services all pass through a few shared helpers
 * that convert input rows to the shape's types, derive the key and fire entry change events. The
 * read services delegate to the engine's key lookup, find, query and search calls.
 */
package com.brilabex.datatables;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.contentmanagement.ImportedEntityCollection;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.datashape.DataShape;
import com.brilabex.datastorage.DataThingWithEvents;
import com.brilabex.datastorage.IDataEngine;
import com.brilabex.entities.collections.EntityReferenceTypeMap;
import com.brilabex.interfaces.IData;
import com.brilabex.interfaces.IDynamicServiceShape;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinition;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinitions;
import com.brilabex.metadata.annotations.BrilabexDataShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexFieldDefinition;
import com.brilabex.metadata.annotations.BrilabexImplementedShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexImplementedShapeDefinitions;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceMapping;
import com.brilabex.metadata.annotations.BrilabexServiceMappings;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.metadata.collections.FieldDefinitionCollection;
import com.brilabex.persistence.neo4j.factories.data.DataTableEngine;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.system.managers.DataShapeManager;
import com.brilabex.things.events.EntryChangeEventHelper;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.ConfigurationTable;
import com.brilabex.types.IFeed;
import com.brilabex.types.InfoTable;
import com.brilabex.types.TagCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.data.queries.Query;
import com.brilabex.types.data.sorters.GenericSorter;
import com.brilabex.types.data.sorters.SortCollection;
import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.types.primitives.GUIDPrimitive;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.LocationPrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.types.primitives.TagCollectionPrimitive;
import com.brilabex.types.primitives.structs.Location;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.slf4j.Logger;

/**
 * Defines an entity that Enables maintaining a table of values described by a Data Shape
 */
@BrilabexImplementedShapeDefinitions(
		shapes = { 
				@BrilabexImplementedShapeDefinition(name="DataTable")
        	}
)

@BrilabexServiceMappings(
		mappings = {
				@BrilabexServiceMapping(
						name="DataTableEntries", 
						description="Mapped services for data table entries", 
						queryService="GetDataTableEntry", 
						deleteService="DeleteDataTableEntry", 
						listService="GetDataTableEntries")
		}
)
@BrilabexConfigurationTableDefinitions(tables = { 
		@BrilabexConfigurationTableDefinition(
				name="Settings",
				description="Data Shape Configuration", 
				isMultiRow=false, 
				ordinal=0,
				dataShape = @BrilabexDataShapeDefinition(
						fields = {
								@BrilabexFieldDefinition(
										name="dataShape", 
										description="Data shape", 
										baseType="DATASHAPENAME", 
										aspects="friendlyName:Data Shape", 
										ordinal=0
										)
						}
						)
				),
		@BrilabexConfigurationTableDefinition(
				name="Indexes",
				description="Index Settings", 
				isMultiRow=true, 
				ordinal=1,
				dataShape = @BrilabexDataShapeDefinition(
						fields = {
								@BrilabexFieldDefinition(
										name="name", 
										description="Index name", 
										baseType="STRING", 
										aspects="friendlyName:Index Name", 
										ordinal=0
										),
								@BrilabexFieldDefinition(
										name="fieldNames", 
										description="Index fields", 
										baseType="STRING", 
										aspects="friendlyName:Index Field Names", 
										ordinal=1
										)
						}
						)
				)
		}
	)
public class DataTableThing extends DataThingWithEvents implements IData, IFeed, IDynamicServiceShape{
	// Null until resolveDataShapes runs, and never null after it, because an unresolvable shape is
	// replaced with an empty DataShapeDefinition.
	protected DataShapeDefinition _dataShape;
	// Index definitions keyed by the "name" column of each Indexes row, filled by
	// initializeIndexes; nothing in this class clears it, so a later call adds to what is already
	// present.
	DataTableIndexDefinitionCollection _customIndexes = new DataTableIndexDefinitionCollection();

	// Column name under which GetDataTableEntryByKey returns an entry's key and from which
	// DeleteDataTableEntries reads it back, so both places must agree on it.
	public final static String KEY_FIELD = "key";
	public final static String CONTENT_FIELD = "content";
	
	// Created with the instance but usable only after initializeThing calls initializeEntity on it
	// with name, ID, indexes and shape; dispose releases it.
	protected DataTableEngine _engine = new DataTableEngine();
	protected static Logger _logger = LogUtilities.getInstance().getApplicationLogger(DataTableThing.class);

	public DataTableThing() {
		super();
	}

	@Override
	public void validateConfiguration(ImportedEntityCollection importedEntityCollections) throws Exception {
		super.validateConfiguration(importedEntityCollections);
		// Checks run in order and the first failure throws: a shape name is set, the shape exists,
		// it has a primary key, and every index field exists in it.
		String dataShapeName = (String)getConfigurationData().getValue("Settings", "dataShape");
		
		if(dataShapeName == null) {
			throw new Exception("Invalid DataTable Configuration in [" + getName() + "] : A DataShape Must Be Configured");
		}
		
		// The manager is searched first, then the entities being imported with this one, so a
		// table and its shape can be validated in the same import.
		DataShape dataShape = DataShapeManager.getInstance().getEntityDirect(dataShapeName);
		if(dataShape == null) {
			dataShape = (DataShape)importedEntityCollections.get(RelationshipTypes.BrilabexRelationshipTypes.DataShapes).get(dataShapeName);
			if(dataShape == null) {
				throw new InvalidRequestException("Invalid Data Table Configuration in [" + getName() + "] : DataShape [" + dataShapeName + "] was not found", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
			}
		}
		
		// Every entry is addressed by a key generated from the shape (see
		// addOrUpdateDataTableEntry), so a shape without a primary key is rejected at
		// configuration time instead of at the first write.
		if(!dataShape.hasPrimaryKey()) {
			throw new InvalidRequestException("Invalid Data Table Configuration in [" + getName() + "] : DataShape [" + dataShapeName + "] does not have a primary key", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}
		
		ConfigurationTable indexTable = getConfigurationData().getConfigurationTable("Indexes");
		// Indexes are optional at validation, so a missing table skips the field checks.
		if(indexTable != null) {
			for(ValueCollection indexes : indexTable.getRows()) {
				String name = indexes.getStringValue("name");
				String fieldNames = indexes.getStringValue("fieldNames");

				// String.split drops trailing empty strings, so "a;b;" yields "a" and "b"; "a; b"
				// yields "a" and " b", and the trim below turns the second into "b".
				String[] fieldList = fieldNames.split(";");
				for(String fieldName : fieldList) {
					fieldName = fieldName.trim();
					FieldDefinition fieldDefinition = dataShape.getFieldDefinition(fieldName);
					if(fieldDefinition == null) {
						throw new Exception("Invalid Field Name [" + fieldName + "] in index [" + name + "] in data table  in [" + getName() + "]");
					}
				}
			}
		}
	}
	
	@Override
	public void initializeEntity() throws Exception {
		// resolveDataShapes must run before initializeIndexes, because index fields are looked up
		// through getDataShape and would all fail against a null or empty shape.
		super.initializeEntity();
		resolveDataShapes();
		try {
			initializeIndexes();
		}
		catch(Exception ex) {
			_logger.error(ex.getMessage());
		}
	}
	
	@Override
	public void initializeThing() throws Exception {
		super.initializeThing();
		// Hands the resolved shape and the collected indexes to the engine, which is why entity
		// initialization has to fill them first.
		_engine.initializeEngine(this.getName(), this.getID(), getCustomIndexes(), getDataShape());
	}
	
	public DataTableIndexDefinitionCollection getCustomIndexes() {
		return _customIndexes;
	}

	public void initializeIndexes() throws Exception {
		// Expects the Indexes configuration table to exist; unlike validateConfiguration, there is
		// no null check here.
		ConfigurationTable indexTable = getConfigurationData().getConfigurationTable("Indexes");
		for(ValueCollection indexes : indexTable.getRows()) {
			String name = indexes.getStringValue("name");
			String fieldNames = indexes.getStringValue("fieldNames");

			// Same splitting and trimming as in validateConfiguration, so fields are added to the
			// index in the order listed, e.g. "site; line" gives [site, line].
			String[] fieldList = fieldNames.split(";");
			FieldDefinitionCollection fieldDefinitions = new FieldDefinitionCollection();
			
			for(String fieldName : fieldList) {
				fieldName = fieldName.trim();
				FieldDefinition fieldDefinition = this.getDataShape().getFieldDefinition(fieldName);
				// Throws on the first unknown field; that row's index is not stored, but indexes
				// from earlier rows already are.
				if(fieldDefinition == null) {
					throw new Exception("Invalid Field Name [" + fieldName + "] in index [" + name + "] in data table " + this.getName());
				}
				
				fieldDefinitions.addFieldDefinition(fieldDefinition);
			}
			
			// The index is stored only after all of its fields resolve, so a partly valid row
			// never produces an index.
			DataTableIndexDefinition index = new DataTableIndexDefinition();
			index.setName(name);
			index.setFields(fieldDefinitions);
			_customIndexes.put(name, index);
		}
	}
	
	@Override
	public String getDataShapeName() {
		// Returns the raw configured value, which is null when no shape is configured.
		return(String)getConfigurationData().getValue("Settings", "dataShape");
	}
	
	protected void resolveDataShapes() throws Exception {
    	// Resolves only through DataShapeManager; the import collection used during validation is
    	// not consulted here.
    	String dataShapeName = (String)getConfigurationData().getValue("Settings", "dataShape");
		DataShape dataShapeEntity = DataShapeManager.getInstance().getEntityDirect(dataShapeName);
		_dataShape = dataShapeEntity != null ? dataShapeEntity.getDataShape() : null;
        
        // The empty fallback keeps getDataShape non-null, so field loops elsewhere simply find no
        // fields instead of failing on null.
        if(_dataShape == null) {
        	_logger.error("Data Table Thing: " + getName() + " had an invalid data shape [" + dataShapeName + "] assigned");
        	_dataShape = new DataShapeDefinition();
        }		
	}

	// Returns the same engine instance as getDataEngine, typed as DataTableEntry storage rather
	// than the generic IDataEngine.
	public DataTableEngine getEngine() {
		return _engine;
	}
	
	public IDataEngine getDataEngine() {
		return _engine;
	}
	
	@Override
	public void dispose() throws Exception {
		// The superclass is disposed before the engine.
		super.dispose();
		_engine.dispose();
	}

	@Override
	public DataShapeDefinition getDataShape() {
		return _dataShape;
	}

	@BrilabexServiceDefinition(
            name="GetFieldNames", 
            description="Retrieve a list of field names for the data shape associated with this stream", 
            category="Fields"
            )  
    @BrilabexServiceResult(name="result", description="Field names", baseType="INFOTABLE",aspects={"dataShape:EntityList"}) 
	public InfoTable GetFieldNames() throws Exception {
		// Names come from the resolved shape, so a table whose shape failed to resolve returns an
		// empty list.
		return this.getDataShape().getFields().getNamesAsInfoTable();
	}
	
	@BrilabexServiceDefinition(
            name="GetFieldNamesByType", 
            description="Retrieve a list of field names for the data shape associated with this stream, of a specific type", 
            category="Fields"
            )  
    @BrilabexServiceResult(name="result", description="Field names", baseType="INFOTABLE",aspects={"dataShape:EntityList"}) 
	public InfoTable GetFieldNamesByType(
			@BrilabexServiceParameter(name="type", description="Base type name", baseType="BASETYPENAME") String type 
			) throws Exception {
		InfoTable dt = InfoTableInstanceFactory.createInfoTableFromDataShape("EntityList");
		for(FieldDefinition fieldDefinition : this.getDataShape().getFields().values()) {
			// Compares against the enum constant name ignoring case, so "string" matches STRING;
			// an unknown or null type matches nothing and yields an empty table.
			if(fieldDefinition.getBaseType().name().equalsIgnoreCase(type)) {
				ValueCollection values = new ValueCollection();
				values.put("name", new StringPrimitive(fieldDefinition.getName()));
				values.put("description", new StringPrimitive(fieldDefinition.getDescription()));
				dt.addRow(values);
			}
		}
		return dt;
	}

	@BrilabexServiceDefinition(
            name="Reindex", 
            description="Reindex the custom indexes on the data table", 
            category="Indexing"
            )  
	public void Reindex() throws Exception {
		// Rebuilding the indexes is left entirely to the engine; this class only forwards the
		// call.
		_engine.reindex();
	}
	
	@BrilabexServiceDefinition(
            name="AddOrUpdateDataTableEntry", 
            description="Add a new data table entry, or if it exists, update an existing entry", 
            category="DataTableEntries"
            )  
    @BrilabexServiceResult(name="id", description="Newly created ID", baseType="STRING") 
	public String AddOrUpdateDataTableEntry(
			@BrilabexServiceParameter(name="tags", description="Tags", baseType="TAGS", aspects={"tagType:DataTags"}) TagCollection tags,
			@BrilabexServiceParameter(name="location", description="Location of the entry (optional)", baseType="LOCATION") Location location, 
			@BrilabexServiceParameter(name="source", description="Source of the entry (optional)", baseType="STRING") String source,
			@BrilabexServiceParameter(name="sourceType", description="Source type (optional)", baseType="STRING") String sourceType,
			@BrilabexServiceParameter(name="values", description="Data values", baseType="INFOTABLE", aspects={"isEntityDataShape:true"}) InfoTable values 
			) throws Exception {
		// Exactly one row is accepted; zero or several rows are rejected before anything is
		// written.
		if(1 != values.getRowCount().intValue()) {
			throw new Exception("Invalid Number of values provided to AddOrUpdateDataTableEntry in " + getName());
		}
		// Both flags true: the entry is added when its key is new and updated when it exists.
		return addOrUpdateDataTableEntry(tags, location, source, sourceType, values.getFirstRow(), true, true);
	}
	
	@BrilabexServiceDefinition(
            name="AddOrUpdateDataTableEntries", 
            description="Add or udpate multiple data table entries", 
            category="DataTableEntries"
            )  
	public void AddOrUpdateDataTableEntries(
			@BrilabexServiceParameter(name="tags", description="Tags", baseType="TAGS", aspects={"tagType:DataTags"}) TagCollection tags,
			@BrilabexServiceParameter(name="location", description="Location of the entry (optional)", baseType="LOCATION") Location location, 
			@BrilabexServiceParameter(name="source", description="Source of the entry (optional)", baseType="STRING") String source,
			@BrilabexServiceParameter(name="sourceType", description="Source type (optional)", baseType="STRING") String sourceType,
			@BrilabexServiceParameter(name="values", description="Data values", baseType="INFOTABLE", aspects={"isEntityDataShape:true"}) InfoTable values 
			) throws Exception {
		// Rows are written one at a time with the same tags, location and source; if one fails,
		// the exception stops the loop and rows already written are not undone here.
		for(ValueCollection dataValues : values.getRows()) {
			addOrUpdateDataTableEntry(tags, location, source, sourceType, dataValues, true, true);
		}
	}
	
	/**
	 * Adds or updates a single entry from a value row, allowing both add and update
	 */
	public String addOrUpdateDataTableEntryImmediately(TagCollection tags, Location location, String source,	String sourceType, ValueCollection values) throws Exception {
		// Equivalent to AddOrUpdateDataTableEntry but takes one row directly, so no row-count
		// check applies.
		return addOrUpdateDataTableEntry( tags, location, source, sourceType, values, true, true);
	}
	
	/**
	 * Internal version of AddOrUpdateDataTableEntry
	 */
	public String addOrUpdateDataTableEntry(TagCollection tags, Location location, String source, String sourceType, ValueCollection values, boolean allowAdd, boolean allowUpdate) throws Exception {
		// Only fields defined in the shape are copied, so extra input columns are dropped; e.g.
		// shape {id GUID, name STRING, count NUMBER} with input {name, count given as STRING,
		// extra} yields name unchanged, count converted to NUMBER, a fresh GUID for id, and no
		// extra.
		ValueCollection cleansedValues = new ValueCollection();
		for (FieldDefinition field : getDataShape().getFields().values()) {
			if(values.containsKey(field.getName())) {
				IPrimitiveType existingValue = values.get(field.getName());
				// Mismatched base types are converted with BaseTypes.ConvertToPrimitive, so a
				// conversion failure surfaces here before any key or storage work.
				if(existingValue.getBaseType() != field.getBaseType()) {
					cleansedValues.put(field.getName(), BaseTypes.ConvertToPrimitive(existingValue.getValue(), field.getBaseType()));
				}
				else {
					cleansedValues.put(field.getName(), existingValue);
				}
			}
			else if(field.getBaseType() == BaseTypes.GUID) {
				cleansedValues.put(field.getName(), GUIDPrimitive.getNewGUID());
			}
		}
		
		// The key is built from the cleansed values, so converted types and generated GUIDs are
		// what determine it.
		String key = DataTableEntry.generateKey(cleansedValues, getDataShape());
		String id = null;
		if(!_engine.keyExists(key)) {
			if(!allowAdd) {
				throw new InvalidRequestException("No Entry With This Key Exists", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
			}
			
			DataTableEntry dataTableEntry = new DataTableEntry();
			// A new entry takes this call's source, type, location and tags, stamped with the
			// current time.
			dataTableEntry.assignValues(source, sourceType, location, DateTime.now(), tags);
			dataTableEntry.setValues(cleansedValues);
			dataTableEntry.setContainerID(getID());
			// The event is fired only after the engine accepts the entry, so a failed add raises
			// no Add event.
			id = _engine.addTableEntry(dataTableEntry);
			EntryChangeEventHelper.triggerEntryChangeEvent(this, BrilabexRelationshipTypes.DataTableEntry.name(), "Add", dataTableEntry.getKey());
		}
		else {			
			if(!allowUpdate) {
				throw new InvalidRequestException("Entry With This Key Already Exists", RESTAPIConstants.StatusCode.STATUS_CONFLICT);
			}
			
			DataTableEntry dataTableEntry = _engine.getDataTableEntryByKey(key);
			// On update, the stored entry's metadata is replaced by this call's arguments and a
			// new timestamp, while the cleansed values go through mergeValues with the shape.
			dataTableEntry.overwriteValues(source, sourceType, location, DateTime.now(), tags);
			dataTableEntry.mergeValues(cleansedValues, getDataShape());
			// The container ID is set again on each update, just as on add.
			dataTableEntry.setContainerID(this.getID());
			id = _engine.updateTableEntry(dataTableEntry);
			// Update events carry the entry's own key, as the Add event does.
			EntryChangeEventHelper.triggerEntryChangeEvent(this, BrilabexRelationshipTypes.DataTableEntry.name(), "Update", dataTableEntry.getKey());
		}

		return id;
	}
	
	@BrilabexServiceDefinition(
            name="AddDataTableEntry", 
            description="Add a new data table entry", 
            category="DataTableEntries"
            )  
    @BrilabexServiceResult(name="id", description="Newly created id", baseType="STRING") 
	public String AddDataTableEntry(
			@BrilabexServiceParameter(name="tags", description="Tags", baseType="TAGS", aspects={"tagType:DataTags"}) TagCollection tags,
			@BrilabexServiceParameter(name="location", description="Location of the entry (optional)", baseType="LOCATION") Location location, 
			@BrilabexServiceParameter(name="source", description="Source of the entry (optional)", baseType="STRING") String source,
			@BrilabexServiceParameter(name="sourceType", description="Source type (optional)", baseType="STRING") String sourceType,
			@BrilabexServiceParameter(name="values", description="Data values", baseType="INFOTABLE", aspects={"isEntityDataShape:true"}) InfoTable values 
			) throws Exception {
		if(1 != values.getRowCount().intValue()) {
			throw new Exception("Invalid Number of values provided to AddDataTableEntry in " + getName());
		}
		
		// Add only: an existing key fails with CONFLICT instead of being overwritten.
		return addOrUpdateDataTableEntry(tags, location, source, sourceType, values.getFirstRow(), true, false);
	}

	@BrilabexServiceDefinition(
            name="UpdateDataTableEntry", 
            description="Update an existing data table entry", 
            category="DataTableEntries"
            )  
	public void UpdateDataTableEntry(
			@BrilabexServiceParameter(name="tags", description="Tags", baseType="TAGS", aspects={"tagType:DataTags"}) TagCollection tags,
			@BrilabexServiceParameter(name="location", description="Location of the entry (optional)", baseType="LOCATION") Location location, 
			@BrilabexServiceParameter(name="source", description="Source of the entry (optional)", baseType="STRING") String source,
			@BrilabexServiceParameter(name="sourceType", description="Source type (optional)", baseType="STRING") String sourceType,
			@BrilabexServiceParameter(name="values", description="Data values", baseType="INFOTABLE", aspects={"isEntityDataShape:true"}) InfoTable values 
			) throws Exception {
		if(1 != values.getRowCount().intValue()) {
			throw new Exception("Invalid Number of values provided to UpdateDataTableEntry in " + getName());
		}
		
		// Update only: a key that does not exist fails with NOT_FOUND; the engine's id is
		// discarded because the service returns nothing.
		addOrUpdateDataTableEntry(tags, location, source, sourceType, values.getFirstRow(), false, true);
	}

	@BrilabexServiceDefinition(
            name="AssignDataTableEntries", 
            description="Update existing data table entries", 
            category="DataTableEntries"
            )  
	public void AssignDataTableEntries(
			@BrilabexServiceParameter(name="tags", description="Tags", baseType="TAGS", aspects={"tagType:DataTags"}) TagCollection tags,
			@BrilabexServiceParameter(name="location", description="Location of the entry (optional)", baseType="LOCATION") Location location, 
			@BrilabexServiceParameter(name="source", description="Source of the entry (optional)", baseType="STRING") String source,
			@BrilabexServiceParameter(name="sourceType", description="Source type (optional)", baseType="STRING") String sourceType,
			@BrilabexServiceParameter(name="values", description="Data values", baseType="INFOTABLE", aspects={"isEntityDataShape:true"}) InfoTable values 
			) throws Exception {
		
		// The purge comes first, so the table ends up holding only the given rows; two rows with
		// the same key become one entry, because after the first add the second takes the update
		// branch.
		PurgeDataTableEntries();
		
		// If a row fails, the purged entries are already gone and only rows before the failure are
		// present; the purge itself fires no entry events from this class.
		for(ValueCollection dataValues : values.getRows()) {
			addOrUpdateDataTableEntry(tags, location, source, sourceType, dataValues, true, true);
		}
	}

	@BrilabexServiceDefinition(
            name="DeleteDataTableEntry", 
            description="Delete an existing data table entry", 
            category="DataTableEntries"
            )  
	public void DeleteDataTableEntry(
			@BrilabexServiceParameter(name="values", description="Data values", baseType="INFOTABLE", aspects={"isEntityDataShape:true"}) InfoTable values 
			) throws Exception {
		if(1 != values.getRowCount().intValue()) {
			throw new Exception("Invalid Number of values provided to DeleteDataTableEntry in " + getName());
		}
		
		// Every shape field present in the row is converted, even if it already has the right
		// type; absent GUID fields are not generated here, unlike the write path.
		ValueCollection valueCollection = new ValueCollection();
		ValueCollection firstRow = values.getRow(0);
		for (FieldDefinition field : getDataShape().getFields().values()) {
			if(firstRow.containsKey(field.getName())) {
				valueCollection.put(field.getName(), BaseTypes.ConvertToPrimitive(
						firstRow.get(field.getName()).getValue(), 
						field.getBaseType()));
			}
		}
		String key;
		try {
			// Any error from key generation is reported as NOT_FOUND "Unable To Derive Primary
			// Key", hiding its original message.
			key = DataTableEntry.generateKey(valueCollection, getDataShape());
		}
		catch(Exception e) {
			throw new InvalidRequestException("Unable To Derive Primary Key", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}
		
		DeleteDataTableEntryByKey(key);
	}

	@BrilabexServiceDefinition(
            name="DeleteDataTableEntryByKey", 
            description="Delete an existing data table entry using its key value", 
            category="DataTableEntries"
            )  
	public void DeleteDataTableEntryByKey(
			@BrilabexServiceParameter(name="key", description="Key Value", baseType="STRING") String key 
			) throws Exception {
		// Checking first makes a missing key fail with NOT_FOUND instead of passing silently to
		// the engine.
		if(!_engine.keyExists(key)) {
			throw new InvalidRequestException("No Entry With This Key Exists", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}
		
		_engine.deleteTableEntry(key);
		// The Delete event is fired only after the engine delete returns.
		EntryChangeEventHelper.triggerEntryChangeEvent(this, BrilabexRelationshipTypes.DataTableEntry.name(), "Delete", key);
	}

	@BrilabexServiceDefinition(
            name="GetDataTableEntry", 
            description="Get an existing data table entry", 
            category="DataTableEntries"
            )  
    @BrilabexServiceResult(name="result", description="Table entries", baseType="INFOTABLE", aspects = {
    		"isEntityDataShape:true",
    		"isDataTableEntry:true" 
    	})
	public InfoTable GetDataTableEntry(
			@BrilabexServiceParameter(name="values", description="Data values", baseType="INFOTABLE", aspects={"isEntityDataShape:true"}) InfoTable values 
			) throws Exception {
		// The entry is never stored; it only serves to derive the key from the converted row
		// through createKeyFromValues.
		DataTableEntry dataTableEntry = new DataTableEntry();
		if(1 != values.getRowCount().intValue()) {
			throw new Exception("Invalid Number of values provided to GetDataTableEntry in " + getName());
		}
		
		ValueCollection valueCollection = new ValueCollection();
		ValueCollection firstRow = values.getRow(0);
		// Same conversion as DeleteDataTableEntry, so a lookup and a delete given the same row
		// resolve to the same key.
		for (FieldDefinition field : getDataShape().getFields().values()) {
			if(firstRow.containsKey(field.getName())) {
				valueCollection.put(field.getName(), BaseTypes.ConvertToPrimitive(
						firstRow.get(field.getName()).getValue(), 
						field.getBaseType()));
			}
		}
		
		dataTableEntry.setValues(valueCollection);
		try {
			dataTableEntry.createKeyFromValues(getDataShape());
		}
		catch(Exception e) {
			throw new InvalidRequestException("Unable To Derive Primary Key", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}
		
		// The lookup then reuses the by-key service, including its NOT_FOUND handling.
		return GetDataTableEntryByKey(dataTableEntry.getKey());
	}
	
	@BrilabexServiceDefinition(
            name="GetDataTableEntryByKey", 
            description="Get an existing data table entry using its key value", 
            category="DataTableEntries"
            )  
    @BrilabexServiceResult(name="result", description="Table entries", baseType="INFOTABLE", aspects = {
    		"isEntityDataShape:true",
    		"isDataTableEntry:true" 
    	})
	public InfoTable GetDataTableEntryByKey(
			@BrilabexServiceParameter(name="key", description="Key Value", baseType="STRING") String key 
			) throws Exception {
		DataTableEntry dataTableEntry = _engine.getDataTableEntryByKey(key);
		if(dataTableEntry == null) {
			throw new InvalidRequestException("Unable to Load Data Table Entry - Key [" + key + "] Does Not Exist", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}
		
		// Return infotable in correct format
		InfoTable dataTableEntries = InfoTableInstanceFactory.createInfoTableFromTypeWithClone(BrilabexRelationshipTypes.DataTableEntry);
		for(FieldDefinition fieldDefinition : this.getDataShape().getFields().values()) {
			dataTableEntries.addField(fieldDefinition);
		}
		
		// The single row holds the entry's stored values plus source, location, timestamp, tags
		// and key, matching those added columns.
		ValueCollection values = dataTableEntry.getValues();
		values.put("source", new StringPrimitive(dataTableEntry.getSource()));
		values.put("location", new LocationPrimitive(dataTableEntry.getLocation()));
		values.put("timestamp", new DatetimePrimitive(dataTableEntry.getTimestamp()));
		values.put("tags", new TagCollectionPrimitive(dataTableEntry.getTags()));
		values.put(KEY_FIELD, new StringPrimitive(dataTableEntry.getKey()));
		dataTableEntries.addRow(values);
		return dataTableEntries;
	}
	
	@BrilabexServiceDefinition(
            name="PurgeDataTableEntries", 
            description="Remove all data table entries", 
            category="Maintenance"
            )  
	public void PurgeDataTableEntries() throws Exception {
		// Removal is left to the engine, and no entry change events are fired here.
		_engine.purgeEntries();
	}
	
    @BrilabexServiceDefinition(
            name="CreateValues", 
            description="Create an empty info table of the correct datashape for this data table", 
            category="Values"
            )  
    @BrilabexServiceResult(name="Values", description="Created Infotable", baseType="INFOTABLE", aspects={"isEntityDataShape:true"})  
    public InfoTable CreateValues() throws Exception {
        // Produces an empty table with the shape's columns, ready to be filled and passed to the
        // write services.
        return InfoTableInstanceFactory.createInfoTableFromDataShape(getDataShape());
    }

    @BrilabexServiceDefinition(
            name="CreateValuesWithData", 
            description="Create an info table of the correct datashape for this stream and include data values", 
            category="Values"
            )  
    @BrilabexServiceResult(name="Values", description="Created Infotable", baseType="INFOTABLE", aspects={"isEntityDataShape:true"})  
    public InfoTable CreateValuesWithData(
    		@BrilabexServiceParameter(name="values", description="Data values (JSON Object)", baseType="JSON") JSONObject values  
    		) throws Exception {
    	InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape(getDataShape());
    	ValueCollection valueCollection = new ValueCollection();
		for (FieldDefinition field : getDataShape().getFields().values()) {
			// Only JSON keys that match shape fields are converted and kept; a JSON object with
			// none of them still produces one empty row.
			if(values.has(field.getName())) {
				valueCollection.put(field.getName(), BaseTypes.ConvertToPrimitive(
						values.get(field.getName()), 
						field.getBaseType()));
			}
		}
		it.addRow(valueCollection);
        return it;
    }
    
	@BrilabexServiceDefinition(
            name="GetDataTableEntries", 
            description="Retrieve all table entries up to max items number", 
            category="Queries"
            )  
    @BrilabexServiceResult(name="result", description="Table entries", baseType="INFOTABLE", aspects = {
    		"isEntityDataShape:true",
    		"isDataTableEntry:true" 
    	})
	public InfoTable GetDataTableEntries(
			@BrilabexServiceParameter(name="maxItems", description="Maximum number of items to return", baseType="NUMBER", aspects={"defaultValue:500"}) Double maxItems 
			) throws Exception {
		// A null maxItems becomes 500, matching the declared default aspect.
		if(maxItems == null) {
			maxItems = 500.0;
		}
		// No match values, tags, source or query, so the engine returns entries with no filtering,
		// up to maxItems.
		return _engine.queryEntries(null, null, null, null, maxItems);
	}
	
	@BrilabexServiceDefinition(
            name="FindDataTableEntries", 
            description="Retrieve all table entries that match the provided values", 
            category="Queries"
            )  
    @BrilabexServiceResult(name="result", description="Table entries", baseType="INFOTABLE", aspects = {
    		"isEntityDataShape:true",
    		"isDataTableEntry:true" 
    	})
	public InfoTable FindDataTableEntries(
			@BrilabexServiceParameter(name="values", description="Data values", baseType="INFOTABLE", aspects={"isEntityDataShape:true"}) InfoTable values 
			) throws Exception {
		// Exactly one row of match values is required; that row goes to the engine without the
		// type conversion used by GetDataTableEntry.
		if(1 != values.getRowCount().intValue()) {
			throw new Exception("Invalid Number of values provided to FindDataTableEntries in " + getName());
		}
		return _engine.findDataTableEntries(values.getFirstRow());
	}
	
	@BrilabexServiceDefinition(
            name="DeleteDataTableEntries", 
            description="Delete all table entries that match the provided values", 
            category="DataTableEntries"
            )  
	public void DeleteDataTableEntries(
			@BrilabexServiceParameter(name="values", description="Data values", baseType="INFOTABLE") InfoTable values 
			) throws Exception {
		// Inherits the one-row requirement from FindDataTableEntries.
		InfoTable matchingEntries = this.FindDataTableEntries(values);
		for(ValueCollection match : matchingEntries.getRows()) {
			// Relies on each match row carrying the entry key under KEY_FIELD; every delete fires
			// its own Delete event, and a failure partway leaves earlier deletions in place.
			this.DeleteDataTableEntryByKey(match.get(KEY_FIELD).getStringValue());
		}
	}

	@BrilabexServiceDefinition(
            name="QueryDataTableEntries", 
            description="Retrieve all table entries that match the query parameters", 
            category="Queries"
            )  
    @BrilabexServiceResult(name="result", description="Table entries", baseType="INFOTABLE", aspects = {
    		"isEntityDataShape:true",
    		"isDataTableEntry:true" 
    	})
	public InfoTable QueryDataTableEntries(
			@BrilabexServiceParameter(name="values", description="Data values", baseType="INFOTABLE", aspects={"isEntityDataShape:true"}) InfoTable values, 
			@BrilabexServiceParameter(name="maxItems", description="Maximum number of items to return", baseType="NUMBER", aspects={"defaultValue:500"}) Double maxItems,
			@BrilabexServiceParameter(name="tags", description="Tags (optional)", baseType="TAGS", aspects={"tagType:DataTags"}) TagCollection tags,
			@BrilabexServiceParameter(name="source", description="Source (optional)", baseType="STRING") String source,
			@BrilabexServiceParameter(name="query", description="Query definition", baseType="QUERY") JSONObject query 
			) throws Exception {
		// Every filter is optional; a null maxItems defaults to 500.
		if(maxItems == null) {
			maxItems = 500.0;
		}

		Query rawQuery = null;
		// The query JSON is parsed into a Query only when supplied, so a malformed query fails
		// before the engine is called.
		if(query != null) {
			rawQuery = new Query(query);
		}
		
		ValueCollection matchValues = null;
		// Only the first row is used as match values; unlike FindDataTableEntries, extra rows are
		// not rejected, and a null table means no value filter.
		if(values != null) {
			matchValues = values.getFirstRow();
		}
				
		return _engine.queryEntries(matchValues, tags, source, rawQuery, maxItems);
	}
	
	@BrilabexServiceDefinition(
            name="SearchDataTableEntries", 
            description="Retrieve all table entries that match the search query parameters", 
            category="Queries"
            )  
    @BrilabexServiceResult(name="result", description="Table entries", baseType="INFOTABLE", aspects = {
    		"isEntityDataShape:true",
    		"isDataTableEntry:true" 
    	})
	public InfoTable SearchDataTableEntries(
			@BrilabexServiceParameter(name="maxItems", description="Maximum number of items to return", baseType="NUMBER", aspects={"defaultValue:500"}) Double maxItems,
			@BrilabexServiceParameter(name="searchExpression", description="Search expression", baseType="STRING") String searchExpression,
			@BrilabexServiceParameter(name="tags", description="Tags (optional)", baseType="TAGS", aspects={"tagType:DataTags"}) TagCollection tags,
			@BrilabexServiceParameter(name="query", description="Query definition", baseType="QUERY") JSONObject query,
			@BrilabexServiceParameter(name="source", description="Source (optional)", baseType="STRING") String source
			) throws Exception {

		// Same 500 default as the other list services.
		if(maxItems == null) {
			maxItems = 500.0;
		}

		Query rawQuery = null;
		if(query != null) {
			rawQuery = new Query(query);
		}
		
		// The search expression and every filter are passed unchanged to the engine, with a null
		// query when none is given.
		return _engine.searchEntries(searchExpression, tags, source, rawQuery, maxItems);
	}
	
	@Override
	public EntityReferenceTypeMap getDependencies() {
		// Adds the configured data shape entity, looked up by name, to the dependencies gathered
		// by the superclass.
		EntityReferenceTypeMap dependencies = super.getDependencies();

		String dataShapeName = (String)getConfigurationData().getValue("Settings", "dataShape");
		dependencies.addMember( DataShapeManager.getInstance().getEntityDirect(dataShapeName));

		return dependencies;
	}	

	/**
	 * IFeed methods
	 */
	
	@Override
	public InfoTable getFeedEntries(String identifier, int numEntries) throws Exception {
		// The identifier argument is not used; the feed is all entries with one timestamp sorter
		// on the query, capped at numEntries.
		Query query = new Query();
		SortCollection sorts = new SortCollection();
		sorts.addSort(new GenericSorter("timestamp", false));
		query.setSorters(sorts);
		// numEntries is boxed to a Double because queryEntries takes its limit in that form.
		return _engine.queryEntries(null, null, null, query, new Double(numEntries));
	}
	
	@Override
	public BrilabexRelationshipTypes getDataType() {
		// The table reports itself as DataTable, while its items are typed as DataTableEntry and
		// their collection as DataTableEntries below.
		return BrilabexRelationshipTypes.DataTable;
	}

	@Override
	public BrilabexRelationshipTypes getItemEntityType() {
		return BrilabexRelationshipTypes.DataTableEntry;
	}

	@Override
	public String getItemEntityName() {
		return BrilabexRelationshipTypes.DataTableEntry.name();
	}
	
	@Override
	public String getItemCollectionName() {
		return BrilabexRelationshipTypes.DataTableEntries.name();
	}

}
