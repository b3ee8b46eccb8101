/*
 * Keeps a time-ordered stream of entries whose data values follow one configured data shape, and
 * publishes services that add, update, delete, list, query and purge those entries. All storage
 * and lookup goes through a per-instance StreamEngine. The lifecycle order matters:
 * validateConfiguration checks that the shape named in the Settings table exists, initializeEntity
 * resolves it into _dataShape, and initializeThing hands that shape to the engine. Most writes
 * build a StreamEntry and queue it with the engine; addStreamEntryImmediately writes it straight
 * through instead. Purges run in a StreamPurgeProcessor, and a one-permit semaphore is exposed so
 * callers can keep two purges from overlapping.
 */
package com.brilabex.streams;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.contentmanagement.ImportedEntityCollection;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.datashape.DataShape;
import com.brilabex.datastorage.DataThing;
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
import com.brilabex.persistence.neo4j.factories.data.StreamEngine;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.system.managers.DataShapeManager;
import com.brilabex.system.subsystems.streamprocessing.queuing.StreamPurgeProcessor;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.IFeed;
import com.brilabex.types.InfoTable;
import com.brilabex.types.TagCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.data.queries.Query;
import com.brilabex.types.primitives.GUIDPrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.types.primitives.structs.Location;
import com.brilabex.types.primitives.structs.Timespan;

import java.util.concurrent.Semaphore;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.slf4j.Logger;

/**
 * The annotations declare that this thing implements the Stream shape and map the StreamEntries
 * query, delete and list operations to GetStreamEntry, DeleteStreamEntry and
 * GetStreamEntriesWithData. StreamEntryCount maps only a list service, GetStreamEntryCount. They
 * also define a single-row Settings table whose dataShape field holds the shape name that every
 * shape lookup in this class reads.
 */
@BrilabexImplementedShapeDefinitions
(
	shapes = {	@BrilabexImplementedShapeDefinition(name = "Stream") }
)

@BrilabexServiceMappings
(
	mappings =
	{
		@BrilabexServiceMapping(name = "StreamEntries", description = "Mapped services for stream entries", queryService = "GetStreamEntry", deleteService = "DeleteStreamEntry", listService = "GetStreamEntriesWithData") ,
		@BrilabexServiceMapping(name = "StreamEntryCount", description = "Mapped service for stream entry count", queryService = "", deleteService = "", listService = "GetStreamEntryCount") 
	}
)

@BrilabexConfigurationTableDefinitions
(
	tables =
	{
		@BrilabexConfigurationTableDefinition(name = "Settings", description = "Data Shape Configuration", isMultiRow = false, ordinal = 0,
			dataShape =
				@BrilabexDataShapeDefinition
				(
					fields =
					{
						@BrilabexFieldDefinition(name = "dataShape", description = "Data shape", baseType = "DATASHAPENAME", aspects = {"friendlyName:Data Shape"}, ordinal = 0),
					}
				)
		)
	}
)
public class StreamThing extends DataThing implements IData, IFeed, IDynamicServiceShape {
	
	// This logger is shared by all instances, and resolveDataShapes reports a missing data shape
	// through it.
	protected static Logger _logger = LogUtilities.getInstance().getApplicationLogger(StreamThing.class);
	
	// The semaphore has one permit and is used only through tryAcquire, so a second caller gets
	// false at once rather than blocking. Every successful acquire must be paired with exactly one
	// release, because an extra release would add a second permit and let two purges hold it
	// together.
	private final Semaphore _purgeSemaphore = new Semaphore(1);
	public static final int PURGE_BLOCK_SIZE = 5000;
	
	// This field is null until resolveDataShapes runs and an empty definition if the configured
	// shape was not found. Every service that reads fields depends on it, so none of them should
	// be called before initializeEntity.
	private DataShapeDefinition _dataShape;
	// The engine is created with the instance but only becomes usable once initializeThing has
	// called initializeEntity on it. It is released in dispose.
	private StreamEngine _engine = new StreamEngine();

	public StreamThing() {
		super();
	}

	// This check throws, while resolveDataShapes only logs and disables, so a bad shape name is
	// rejected at save or import time instead of surfacing later.
	@Override
	public void validateConfiguration(ImportedEntityCollection importedEntityCollections) throws Exception {
		super.validateConfiguration(importedEntityCollections);

		// An unset name fails with a plain Exception. A name that is set but not found fails with
		// a NOT_FOUND InvalidRequestException.
		String dataShapeName = (String)  getConfigurationData().getValue("Settings","dataShape");
		if(dataShapeName == null) {
			throw new Exception("Invalid Stream Configuration in [" + getName() + "] : A DataShape Must Be Configured");
		}
		DataShape dataShape = DataShapeManager.getInstance().getEntityDirect(dataShapeName);
		if(dataShape == null) {
			
			// The lookup falls back to the shapes in the same import, so a stream imported
			// together with its data shape passes validation before the shape is registered with
			// the manager.
			dataShape = (DataShape)importedEntityCollections.get(RelationshipTypes.BrilabexRelationshipTypes.DataShapes).get(dataShapeName);
			if(dataShape == null) {
				throw new InvalidRequestException("Invalid Stream Configuration in [" + getName()
					+ "] : DataShape [" + dataShapeName + "] was not found", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
			}
		}
	}
	
	@Override
	public void initializeEntity() throws Exception {
		super.initializeEntity();
		// This must run after the base initialization, because it reads the configuration table
		// that the base class provides.
		resolveDataShapes();
	}

	@Override
	public void initializeThing() throws Exception {
		super.initializeThing();
		// The engine receives whatever getDataShape returns at this moment, so resolveDataShapes
		// must already have run. With an unresolved shape the engine gets an empty definition.
		_engine.initializeEngine(getName(), getID(), getDataShape());
	}

	// Resolution failure is not fatal. It logs an error, installs an empty definition so that
	// field loops see no fields, and disables the thing. The stored value is what clone() returns,
	// not the manager's own definition object.
	protected void resolveDataShapes() throws Exception {
		String dataShapeName = (String)  getConfigurationData().getValue("Settings","dataShape");
		DataShape assignedDataShape = DataShapeManager.getInstance().getEntityDirect(dataShapeName);
		if(assignedDataShape == null) {
			LogUtilities.logInstanceError(getName(), _logger, "Invalid DataShape [" + dataShapeName + "] assigned to stream " + getName());
			_dataShape = new DataShapeDefinition();
			setEnabled(false);
		}
		else {
			_dataShape = assignedDataShape.getDataShape().clone();
		}
	}

	
	@Override
	public void dispose() throws Exception {
		// The base dispose runs before the engine is released.
		super.dispose();
		_engine.dispose();
	}

	@Override
	public String getDataShapeName() {
		// This returns the configured name and not the resolved shape, so it stays non-empty even
		// when resolution failed and getDataShape holds an empty definition.
		return (String)getConfigurationData().getValue("Settings","dataShape");
	}
	
	@Override
	public DataShapeDefinition getDataShape() {
		return _dataShape;
	}
	
	public StreamEngine getEngine() {
		return _engine;
	}

	@BrilabexServiceDefinition
	(
	    name = "DeleteStreamEntry",
	    description = "Delete a specific stream entry given a stream entry ID",
	    category = "StreamEntries"
	)
	public void DeleteStreamEntry
		(
			@BrilabexServiceParameter(name = "streamEntryId", description = "Stream entry ID", baseType = "STRING") String streamEntryId
		) throws Exception {
		
		// An unknown ID returns silently, so a repeated delete is a no-op. GetStreamEntry and
		// UpdateStreamEntry answer NOT_FOUND in the same case.
		StreamEntry streamEntry = _engine.getStreamEntryByID(streamEntryId);
		if(streamEntry == null) {
			return;
		}
		
		_engine.deleteStreamEntryInternal(streamEntry);
		
	}

	@BrilabexServiceDefinition
	(
	    name = "GetStreamEntry",
	    description = "Retrieve a specific stream entry given a stream entry ID",
	    category = "StreamEntries"
	)
	@BrilabexServiceResult
	(
	    name = "result", 
	    description = "Stream entry", 
	    baseType = "INFOTABLE",
		aspects = { "isEntityDataShape:true", "isStreamEntry:true" }
	)
	public InfoTable GetStreamEntry
		(
			@BrilabexServiceParameter(name = "streamEntryId", description = "Stream entry ID", baseType = "STRING") String streamEntryId
		) throws Exception {
		
		// A null ID is rejected as BAD_REQUEST before any table is built or the engine is asked.
		if(streamEntryId == null)
			throw new InvalidRequestException("No Stream Entry ID Was Provided", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
		
		// The result table starts from the generic StreamEntry type shape, and the loop then
		// appends this stream's own fields. The single row can therefore carry both the entry
		// metadata and its data values.
		InfoTable streamEntries = InfoTableInstanceFactory.createInfoTableFromTypeWithClone(RelationshipTypes.BrilabexRelationshipTypes.StreamEntry);
		for(FieldDefinition f : getDataShape().getFields().values()) {
			streamEntries.getDataShape().addFieldDefinition(f);
		}

		StreamEntry streamEntry = _engine.getStreamEntryByID(streamEntryId);
		if(streamEntry == null)
			throw new InvalidRequestException("Stream Entry " + streamEntryId + " Does Not Exist", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		// At most one row is ever added, because the ID identifies one entry.
		streamEntries.addRow(streamEntry.toTypedValueCollection());
		return streamEntries;		
	}
	
	@BrilabexServiceDefinition
	(
	    name = "GetStreamEntryCount",
	    description = "Retrieve a count of stream entries",
	    category = "StreamEntries"
	)
	@BrilabexServiceResult
	(
	    name = "result", 
	    description = "Stream entry count", 
	    baseType = "NUMBER"
	)
	public Double GetStreamEntryCount() throws Exception {
		// The count is returned as a Double to match the service's NUMBER base type.
		return _engine.getStreamEntryCount();
	}
		
	@BrilabexServiceDefinition
	(
	    name = "GetFieldNames",
	    description = "Retrieve a list of field names for the data shape associated with this stream",
	    category = "Fields"
	)
	@BrilabexServiceResult
	(
	    name = "result", 
	    description = "Field names", 
	    baseType = "INFOTABLE",
	    aspects= { "dataShape:EntityList" }
	)
	public InfoTable GetFieldNames() throws Exception {
		return getDataShape().getFields().getNamesAsInfoTable();
	}
	
	@BrilabexServiceDefinition
	(
	    name = "GetFieldNamesByType",
	    description = "Retrieve a list of field names for the data shape associated with this stream, of a specific type",
	    category = "Fields"
	)
	@BrilabexServiceResult
	(
	    name = "result", 
	    description = "Field names", 
	    baseType = "INFOTABLE",
	    aspects= { "dataShape:EntityList" }
	)
	
	public InfoTable GetFieldNamesByType
		(
			@BrilabexServiceParameter(name = "type", description = "Base type name", baseType = "BASETYPENAME") String type
		) throws Exception {
		
		// A field matches when its base type's enum name equals the argument ignoring case. For
		// example, "string" matches a field whose base type name() is STRING. A null type matches
		// nothing, because equalsIgnoreCase(null) is false, so an empty table comes back.
		InfoTable dt = InfoTableInstanceFactory.createInfoTableFromDataShape("EntityList");
		for(FieldDefinition fieldDefinition : getDataShape().getFields().values()) {
			if(fieldDefinition.getBaseType().name().equalsIgnoreCase(type)) {
				ValueCollection values = new ValueCollection();
				// Each row fills the name and description columns of the EntityList shape.
				values.put("name", new StringPrimitive(fieldDefinition.getName()));
				values.put("description", new StringPrimitive(fieldDefinition.getDescription()));
				dt.addRow(values);
			}
		}
		
		return dt;
	}
	
	@BrilabexServiceDefinition
	(
	    name = "DumpBuckets",
	    description = "Dump buckets",
	    category = "Diagnostics"
	)
	@BrilabexServiceResult
	(
	    name = "Buckets", 
	    description = "Buckets", 
	    baseType = "INFOTABLE",
	    aspects= { "dataShape:TimeIndexBucket" }
	)
	public InfoTable DumpBuckets() throws Exception {
		// This is a diagnostic dump of the time buckets held by the engine's index.
		return _engine.getIndex().dumpBuckets();
	}
	
	@BrilabexServiceDefinition
	(
	    name = "AddStreamEntries",
	    description = "Add multiple stream entries",
	    category = "StreamEntries"
	)
	public void AddStreamEntries
		(
			@BrilabexServiceParameter(name = "values", description = "Stream entry values", baseType = "INFOTABLE", aspects = { "dataShape:StreamEntryWithValues" }) InfoTable values
		) throws Exception {
		
		// A null table is a no-op. Each row is unpacked and handed to AddStreamEntry, so every
		// row's "values" table must hold exactly one row. If a row fails, the exception stops the
		// loop, but the rows before it have already been queued.
		if(values != null) {
			for(ValueCollection row : values.getRows()) {
				DateTime timestamp = (DateTime)row.getValue("timestamp");
				Location location = (Location)row.getValue("location");
				String source = (String)row.getValue("source");
				String sourceType = (String)row.getValue("sourceType");
				TagCollection tags = (TagCollection)row.getValue("tags");
				InfoTable data = (InfoTable)row.getValue("values");
				
				AddStreamEntry(timestamp,location,source,sourceType,tags,data);
			}
		}
	}
	
	@BrilabexServiceDefinition
	(
	    name = "AddStreamEntry",
	    description = "Add a new stream entry",
	    category = "StreamEntries"
	)
	public void AddStreamEntry
		(
			@BrilabexServiceParameter(name = "timestamp", description = "Event time (optional)", baseType = "DATETIME") DateTime timestamp,
			@BrilabexServiceParameter(name = "location", description = "Location of the entry (optional)", baseType = "LOCATION") Location location,
			@BrilabexServiceParameter(name = "source", description = "Source of the event", baseType = "STRING") String source,
			@BrilabexServiceParameter(name = "sourceType", description = "Source type (User,Thing)", baseType = "STRING") String sourceType,
			@BrilabexServiceParameter(name = "tags", description = "Tags (optional)", baseType = "TAGS", aspects = { "tagType:DataTags" }) TagCollection tags,
			@BrilabexServiceParameter(name = "values", description = "Data values", baseType = "INFOTABLE", aspects = { "isEntityDataShape:true" }) InfoTable values
		) throws Exception {
		
		// The values table must be non-null and hold exactly one row. A null table fails here on
		// the method call itself.
		if(values.getRowCount().intValue() != 1) {
			throw new Exception("Invalid number of values provided to AddStreamEntry in " + getName());
		}

		ValueCollection valueCollection = new ValueCollection();
		ValueCollection firstRow = values.getFirstRow();

		// The loop runs over the stream's fields, not the row's keys, so columns that are not in
		// the shape are dropped, and each kept value is converted to its field's base type. A
		// missing GUID field gets a new GUID, and any other missing field is left out. For
		// example, with shape {id: GUID, temp: NUMBER} and row {temp: "21", extra: 5}, temp is
		// converted as NUMBER, id gets a fresh GUID, and extra is discarded.
		for(FieldDefinition field : getDataShape().getFields().values()) {
			if(firstRow.containsKey(field.getName())) {
				valueCollection.put(field.getName(), BaseTypes.ConvertToPrimitive(firstRow.get(field.getName()).getValue(), field.getBaseType()));
			}
			else if(field.getBaseType() == BaseTypes.GUID) {
				valueCollection.put(field.getName(), GUIDPrimitive.getNewGUID());
			}
		}
		
		addStreamEntry(timestamp, location, source, sourceType, tags, valueCollection);
	}		

	// This stamps the entry with this thing's ID as its container and queues it with the engine.
	// Unlike AddStreamEntry, it applies no shape filtering or conversion, so direct callers must
	// pass values that already fit the shape.
	public void addStreamEntry
		(
			DateTime timestamp,
 			Location location,
			String source,
			String sourceType,
			TagCollection tags,
			ValueCollection values
		) throws Exception {
		
		StreamEntry streamEntry = new StreamEntry();
		streamEntry.assignValues(source, sourceType, location, timestamp, tags);
		streamEntry.setContainerID(getID());
		streamEntry.setValues(values);
		_engine.queueEntry(streamEntry);
	}

	@BrilabexServiceDefinition
	(
	    name = "UpdateStreamEntry",
	    description = "Update an existing stream entry",
	    category = "StreamEntries"
	)
	public void UpdateStreamEntry
		(
			@BrilabexServiceParameter(name = "streamEntryId", description = "Stream entry ID", baseType = "STRING") String streamEntryId,
			@BrilabexServiceParameter(name = "location", description = "Location of the entry (optional)", baseType = "LOCATION") Location location,
			@BrilabexServiceParameter(name = "source", description = "Source of the event", baseType = "STRING") String source,
			@BrilabexServiceParameter(name = "tags", description = "Tags (optional)", baseType = "TAGS", aspects = { "tagType:DataTags" }) TagCollection tags,
			@BrilabexServiceParameter(name = "values", description = "Data values", baseType = "INFOTABLE", aspects = { "isEntityDataShape:true" }) InfoTable values   
		) throws Exception {
		
		// An unknown ID fails with NOT_FOUND before any field of the entry is touched.
		StreamEntry streamEntry = _engine.getStreamEntryByID(streamEntryId);
		if(streamEntry == null) {
			throw new InvalidRequestException("Stream Entry " + streamEntryId + " Does Not Exist", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}
		
		// The source is assigned whether or not it is null, while location and tags below are
		// replaced only when supplied. The timestamp and sourceType cannot be changed through this
		// service.
		streamEntry.assignSource(source);
		if(location != null)
			streamEntry.setLocation(location);
		
		if(tags != null)
			streamEntry.setTags(tags);
		
		// A null values table keeps the existing data. A non-null table must hold exactly one row,
		// and it replaces the whole value collection with only the fields it contains. Unlike an
		// add, no GUIDs are generated for missing GUID fields.
		if(values != null) {
			if(values.getRowCount().intValue() != 1) {
				throw new Exception("Invalid number of values provided to UpdateStreamEntry in " + getName());
			}
			
			ValueCollection valueCollection = new ValueCollection();
			ValueCollection firstRow = values.getRow(0);
			for(FieldDefinition field : getDataShape().getFields().values()) {
				if(firstRow.containsKey(field.getName())) {
					valueCollection.put(field.getName(), BaseTypes.ConvertToPrimitive(firstRow.get(field.getName()).getValue(), field.getBaseType()));
				}
			}	
			
			streamEntry.setValues(valueCollection);
			
		}

		// The same entry object is queued again with the engine so that the changes are stored.
		_engine.queueEntry(streamEntry);
	}		
	
	@BrilabexServiceDefinition
	(
	    name = "CreateValues",
	    description = "Create an empty info table of the correct datashape for this stream",
	    category = "Values"
	)
	@BrilabexServiceResult
	(
	    name = "Values", 
	    description = "Created Infotable",
	    baseType = "INFOTABLE",
		aspects = { "isEntityDataShape:true" }
	)
	public InfoTable CreateValues() throws Exception {
		// This returns an empty table with the stream's shape, which callers can fill with the
		// single row that AddStreamEntry requires.
		return InfoTableInstanceFactory.createInfoTableFromDataShape(getDataShape());
	}	

	@BrilabexServiceDefinition
	(
	    name = "CreateValuesWithData",
	    description = "Create an info table of the correct datashape for this stream and include data values",
	    category = "Values"
	)
	@BrilabexServiceResult
	(
	    name = "Values", 
	    description = "Created Infotable",
	    baseType = "INFOTABLE",
		aspects = { "isEntityDataShape:true" }
	)
	public InfoTable CreateValuesWithData
		(
			@BrilabexServiceParameter(name = "values", description = "Data values (JSON Object)", baseType = "JSON") JSONObject values
		) throws Exception {
		
		// The JSON object must be non-null. Only keys that name a field in the shape are kept, and
		// each is converted to that field's base type; for example, {"temp": 21, "x": 1} yields a
		// row with only temp. Exactly one row is always added, even an empty one when no key
		// matches.
		InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape(getDataShape());
		
		ValueCollection valueCollection = new ValueCollection();
		for(FieldDefinition field : getDataShape().getFields().values()) {
			if(values.has(field.getName())) {
				valueCollection.put(field.getName(), BaseTypes.ConvertToPrimitive(values.get(field.getName()), field.getBaseType()));
			}
		}

		it.addRow(valueCollection);
		return it;
	}	
	
	public boolean acquirePurgeSemaphore() {
		// This does not block. A caller that gets true owns the purge permit and must call
		// releasePurgeSemaphore when it is done.
		return _purgeSemaphore.tryAcquire();
	}

	public void releasePurgeSemaphore() {
		_purgeSemaphore.release();
	}

	@BrilabexServiceDefinition
	(
	    name = "PurgeStreamEntries",
	    description = "Purge stream entries for a specified date range",
	    category = "Maintenance"
	)
	public void PurgeStreamEntries
		(
			@BrilabexServiceParameter(name = "startDate", description = "Start time", baseType = "DATETIME") DateTime startDate,
			@BrilabexServiceParameter(name = "endDate", description = "End time", baseType = "DATETIME") DateTime endDate,
			@BrilabexServiceParameter(name = "immediate", description = "Delete immediately", baseType = "BOOLEAN", aspects = { "defaultValue:false" }) Boolean immediate
		) throws Exception {
		
		// The purge runs in a standalone processor, on its own thread unless immediate
		StreamPurgeProcessor streamPurgeProcessor = null;

		try {
			// Default range: a missing start becomes epoch millisecond 0, and a missing end
			// becomes one day before now, so a call with no dates leaves the last day of entries
			// in place.
			if(startDate == null)
				startDate = new DateTime(0L);
			
			if(endDate == null)
				endDate = new DateTime().minusDays(1);
			
			streamPurgeProcessor = new StreamPurgeProcessor(this,startDate,endDate);
			
			// immediate is unboxed here, so a null value fails unless the caller supplies the
			// declared default. When true, the purge runs on the calling thread. Otherwise it runs
			// on a new thread, this method returns before the purge finishes, and that thread's
			// failures never reach the caller.
			if(immediate) {
				streamPurgeProcessor.runImmediate();
			}
			else {
				Thread purgeThread = new Thread(streamPurgeProcessor);
				purgeThread.start();				
			}
		}
		catch(Exception ex) {
			// Exceptions are rethrown unchanged, so a failure while building the processor or
			// during an immediate run reaches the caller.
			throw ex;
		}
	}
	
	@BrilabexServiceDefinition
	(
	    name = "GetStreamEntries",
	    description = "Get all stream entries (without data)",
	    category = "Queries"
	)
	@BrilabexServiceResult
	(
	    name = "result",
	    description = "Table entries",
	    baseType = "INFOTABLE",
		aspects = { "isStreamEntry:true" }
	)
	public InfoTable GetStreamEntries
		(
			@BrilabexServiceParameter(name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects = { "defaultValue:500" }) Double maxItems,
			@BrilabexServiceParameter(name = "oldestFirst", description = "Search/sort from oldest to newest", baseType = "BOOLEAN") Boolean oldestFirst
		) throws Exception {
		
		// The defaults are 500 items and newest first, the same defaults the other list and query
		// services use.
		if(maxItems == null)
			maxItems = new Double(500);

		if(oldestFirst == null)
			oldestFirst = Boolean.FALSE;
		
		// This returns entry metadata only; GetStreamEntriesWithData and GetStreamData call other
		// engine methods with the same arguments.
		return _engine.getEntries(maxItems, oldestFirst);
	}
	
	@BrilabexServiceDefinition
	(
	    name = "GetStreamEntriesWithData",
	    description = "Get all stream entries (with data)",
	    category = "Queries"
	)
	@BrilabexServiceResult
	(
	    name = "result",
	    description = "Table entries",
		baseType = "INFOTABLE",
		aspects = { "isEntityDataShape:true", "isStreamEntry:true" }
	)
	public InfoTable GetStreamEntriesWithData
		(
			@BrilabexServiceParameter(name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects = { "defaultValue:500" }) Double maxItems,
			@BrilabexServiceParameter(name = "oldestFirst", description = "Search/sort from oldest to newest", baseType = "BOOLEAN") Boolean oldestFirst
		) throws Exception {
		
		if(maxItems == null)
			maxItems = new Double(500);

		if(oldestFirst == null)
			oldestFirst = Boolean.FALSE;
		
		// This is also the list service behind the StreamEntries mapping declared on the class.
		return _engine.getEntriesWithData(maxItems, oldestFirst);
	}    

	@BrilabexServiceDefinition
	(
	    name = "GetStreamData",
	    description = "Get all stream data (no entry detail)",
	    category = "Queries"
	)
	@BrilabexServiceResult
	(
	    name = "result", 
	    description = "Table entries", 
	    baseType = "INFOTABLE",
		aspects = { "isEntityDataShape:true" }
	)
	public InfoTable GetStreamData
		(
			@BrilabexServiceParameter(name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects = { "defaultValue:500" }) Double maxItems,
			@BrilabexServiceParameter(name = "oldestFirst", description = "Search/sort from oldest to newest", baseType = "BOOLEAN") Boolean oldestFirst
		) throws Exception {
		
		if(maxItems == null)
			maxItems = new Double(500);

		if(oldestFirst == null)
			oldestFirst = Boolean.FALSE;
		
		// The same defaults apply here; only the engine method differs from the two list services
		// above.
		return _engine.getData(maxItems, oldestFirst);
	}    

	@BrilabexServiceDefinition
	(
	    name = "QueryStreamEntriesWithData",
	    description = "Query stream entries (with data), along with filter and sort criteria",
	    category = "Queries"
	)
	@BrilabexServiceResult
	(
	    name = "result", 
	    description = "Table entries", 
	    baseType = "INFOTABLE",
		aspects = { "isEntityDataShape:true", "isStreamEntry:true" }
	)
	public InfoTable QueryStreamEntriesWithData
		(
			@BrilabexServiceParameter(name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects = { "defaultValue:500" }) Double maxItems,
			@BrilabexServiceParameter(name = "source", description = "Source of this entry (optional)", baseType = "STRING") String source,
			@BrilabexServiceParameter(name = "tags", description = "Tags", baseType = "TAGS", aspects = { "tagType:DataTags" }) TagCollection tags,			
			@BrilabexServiceParameter(name = "sourceTags", description = "Source Tags", baseType = "TAGS", aspects = { "tagType:ModelTags" }) TagCollection sourceTags,
			@BrilabexServiceParameter(name = "startDate", description = "Start time", baseType = "DATETIME")  DateTime startDate,
			@BrilabexServiceParameter(name = "endDate", description = "End time", baseType = "DATETIME") DateTime endDate,
			@BrilabexServiceParameter(name = "oldestFirst", description = "Search/sort from oldest to newest", baseType = "BOOLEAN") Boolean oldestFirst,
			@BrilabexServiceParameter(name = "query", description = "Query definition", baseType = "QUERY") JSONObject query
		 ) throws Exception {
		
		if(maxItems == null)
			maxItems = new Double(500);

		if(oldestFirst == null)
			oldestFirst = false;
		
		// Start and end are passed as given, including null, and the engine decides how an open
		// end is treated.
		Timespan timespan = new Timespan(startDate,endDate,"");
		
		Query rawQuery = null;
		// Without a query definition, a null filter is passed and only the timespan, source and
		// tag criteria apply.
		if(query!=null)
			rawQuery = new Query(query);

		// The three query services differ only in the last two flags: false/false here, true/false
		// in QueryStreamData, and false/true in QueryStreamEntries.
		return _engine.queryEntries(timespan,source,tags,sourceTags,rawQuery,maxItems,oldestFirst,false,false);
	}	

	@BrilabexServiceDefinition
	(
	    name = "QueryStreamData",
	    description = "Query stream data (no stream entry details), along with filter and sort criteria",
	    category = "Queries"
	)
	@BrilabexServiceResult
	(
	    name = "result", 
	    description = "Table entries", 
	    baseType = "INFOTABLE",
		aspects = { "isEntityDataShape:true" }
	)
	public InfoTable QueryStreamData
		(
			@BrilabexServiceParameter(name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects = { "defaultValue:500" }) Double maxItems,
			@BrilabexServiceParameter(name = "source", description = "Source of this entry (optional)", baseType = "STRING") String source,
			@BrilabexServiceParameter(name = "tags", description = "Tags", baseType = "TAGS", aspects = { "tagType:DataTags" }) TagCollection tags,			
			@BrilabexServiceParameter(name = "sourceTags", description = "Source Tags", baseType = "TAGS", aspects = { "tagType:ModelTags" }) TagCollection sourceTags,
			@BrilabexServiceParameter(name = "startDate", description = "Start time", baseType = "DATETIME")  DateTime startDate,
			@BrilabexServiceParameter(name = "endDate", description = "End time", baseType = "DATETIME") DateTime endDate,
			@BrilabexServiceParameter(name = "oldestFirst", description = "Search/sort from oldest to newest", baseType = "BOOLEAN") Boolean oldestFirst,
			@BrilabexServiceParameter(name = "query", description = "Query definition", baseType = "QUERY") JSONObject query
		 ) throws Exception {
		
		if(maxItems == null)
			maxItems = new Double(500);

		if(oldestFirst == null)
			oldestFirst = false;
		
		Timespan timespan = new Timespan(startDate,endDate,"");
		
		Query rawQuery = null;
		if(query!=null)
			rawQuery = new Query(query);

		// The flags are true/false, the pairing used for the data-only result.
		return _engine.queryEntries(timespan,source,tags,sourceTags,rawQuery,maxItems,oldestFirst,true,false);
	}	

	@BrilabexServiceDefinition
	(
	    name = "QueryStreamEntries",
	    description = "Query stream entries (without data), along with filter and sort criteria",
	    category = "Queries"
	)
	@BrilabexServiceResult
	(
	    name = "result", 
	    description = "Table entries", 
	    baseType = "INFOTABLE",
		aspects = { "isStreamEntry:true" }
	)
	public InfoTable QueryStreamEntries
		(
			@BrilabexServiceParameter(name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects = { "defaultValue:500" }) Double maxItems,
			@BrilabexServiceParameter(name = "source", description = "Source of this entry (optional)", baseType = "STRING") String source,
			@BrilabexServiceParameter(name = "tags", description = "Tags", baseType = "TAGS", aspects = { "tagType:DataTags" }) TagCollection tags,			
			@BrilabexServiceParameter(name = "sourceTags", description = "Source Tags", baseType = "TAGS", aspects = { "tagType:ModelTags" }) TagCollection sourceTags,
			@BrilabexServiceParameter(name = "startDate", description = "Start time", baseType = "DATETIME")  DateTime startDate,
			@BrilabexServiceParameter(name = "endDate", description = "End time", baseType = "DATETIME") DateTime endDate,
			@BrilabexServiceParameter(name = "oldestFirst", description = "Search/sort from oldest to newest", baseType = "BOOLEAN") Boolean oldestFirst,
			@BrilabexServiceParameter(name = "query", description = "Query definition", baseType = "QUERY") JSONObject query
		 ) throws Exception {
		
		if(maxItems == null)
			maxItems = new Double(500);

		if(oldestFirst == null)
			oldestFirst = false;
		
		Timespan timespan = new Timespan(startDate,endDate,"");
		
		Query rawQuery = null;
		if(query!=null)
			rawQuery = new Query(query);

		// The flags are false/true, the pairing used for entries without data.
		return _engine.queryEntries(timespan,source,tags,sourceTags,rawQuery,maxItems,oldestFirst,false,true);
	}	

	@Override
	public InfoTable getFeedEntries(String identifier, int numEntries) throws Exception {
		// The feed identifier is not used. The feed always returns the newest numEntries entries
		// with data, with the int count widened to a Double.
		return _engine.getEntriesWithData(new Double(numEntries), false);
	}

	@Override
	public String getItemEntityName() {
		return RelationshipTypes.BrilabexRelationshipTypes.StreamEntry.name();
	}

	@Override
	public String getItemCollectionName() {
		return RelationshipTypes.BrilabexRelationshipTypes.StreamEntries.name();
	}
	
	@Override
	public EntityReferenceTypeMap getDependencies() {
		// The data shape is looked up again by its configured name and not taken from _dataShape,
		// so the dependency is the manager's entity rather than this stream's clone.
		EntityReferenceTypeMap dependencies = super.getDependencies();
		
		String dataShapeName = (String)  getConfigurationData().getValue("Settings","dataShape");
		dependencies.addMember(DataShapeManager.getInstance().getEntityDirect(dataShapeName));
		return dependencies;
	}

	@Override
	public RelationshipTypes.BrilabexRelationshipTypes getDataType() {
		// Both this and getItemEntityType report fixed relationship types, so every stream
		// instance reports the same types.
		return RelationshipTypes.BrilabexRelationshipTypes.Stream;
	}

	@Override
	public RelationshipTypes.BrilabexRelationshipTypes getItemEntityType() {
		return RelationshipTypes.BrilabexRelationshipTypes.StreamEntry;
	}
	
	// This applies the same field filtering and conversion as AddStreamEntry, but it generates no
	// GUIDs for missing GUID fields. It calls writeEntry instead of queueEntry. The values
	// collection must be non-null.
	public void addStreamEntryImmediately
		(
			DateTime timestamp,
			Location location,
			String source,
			String sourceType,
 			TagCollection tags,
			ValueCollection values
		)
	throws Exception {
		
		StreamEntry streamEntry = new StreamEntry();
		
		streamEntry.assignValues(source,sourceType,location,timestamp,tags);
		streamEntry.setContainerID(getID());
		ValueCollection valueCollection = new ValueCollection();
		for(FieldDefinition field : getDataShape().getFields().values()) {
			if(values.containsKey(field.getName())) {
				valueCollection.put(field.getName(), BaseTypes.ConvertToPrimitive(values.get(field.getName()).getValue(), field.getBaseType()));
			}
		}
		streamEntry.setValues(valueCollection);
		
		// Writing directly skips the engine's queue, which queueEntry in addStreamEntry goes
		// through.
		_engine.writeEntry(streamEntry);		
	}
}
