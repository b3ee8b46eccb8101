/*
 * Represents a stream whose entries are kept on a remote system. Most stream services pack their
 * arguments into a ValueCollection and forward it to the instance service of the same name through
 * executeRemoteService. The data shape named in the Settings configuration table is checked in
 * validateConfiguration. It is then resolved into the private _dataShape field by
 * initializeEntity. GetFieldNames, GetFieldNamesByType, CreateValues, CreateValuesWithData,
 * AddStreamEntry and UpdateStreamEntry all read that field, so they depend on initialization
 * having run. The read services send defaults of 500 items and newest-first order when those
 * arguments are null. The IFeed and IData overrides expose the same entries and shape to generic
 * callers.
 */
package com.brilabex.things.connected;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.contentmanagement.ImportedEntityCollection;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.datashape.DataShape;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.collections.EntityReferenceTypeMap;
import com.brilabex.entities.utils.ContributionUtilities;
import com.brilabex.interfaces.IData;
import com.brilabex.interfaces.IDynamicServiceShape;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.ServiceDefinition;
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
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.system.managers.DataShapeManager;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.IFeed;
import com.brilabex.types.InfoTable;
import com.brilabex.types.TagCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.types.primitives.GUIDPrimitive;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.JSONPrimitive;
import com.brilabex.types.primitives.LocationPrimitive;
import com.brilabex.types.primitives.NumberPrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.types.primitives.TagCollectionPrimitive;
import com.brilabex.types.primitives.structs.Location;
import com.brilabex.webservices.context.ThreadLocalContext;

import org.joda.time.DateTime;
import org.json.JSONObject;

/**
 * The class annotations declare the Stream shape and map the StreamEntries and StreamEntryCount
 * collections onto the query, delete and list services below; StreamEntryCount has only a list
 * service. They also define two single-row configuration tables: Settings, whose dataShape field
 * every method here reads, and StreamProcessorSettings, which holds buffering limits with the
 * defaults listed in its aspects. None of the StreamProcessorSettings fields are read by the code
 * in this class.
 */
@BrilabexImplementedShapeDefinitions(shapes =
{ @BrilabexImplementedShapeDefinition(name = "Stream") })
@BrilabexServiceMappings(mappings =
{ @BrilabexServiceMapping(name = "StreamEntries", description = "Mapped services for stream entries", queryService = "GetStreamEntry", deleteService = "DeleteStreamEntry",
        listService = "GetStreamEntriesWithData"),
@BrilabexServiceMapping(name = "StreamEntryCount", description = "Mapped service for stream entry count", queryService = "", deleteService = "", listService = "GetStreamEntryCount") })
@BrilabexConfigurationTableDefinitions(tables =
{ @BrilabexConfigurationTableDefinition(name = "Settings", description = "Data Shape Configuration", isMultiRow = false, ordinal = 0, dataShape = @BrilabexDataShapeDefinition(fields =
{ @BrilabexFieldDefinition(name = "dataShape", description = "Data shape", baseType = "DATASHAPENAME", aspects =
{ "friendlyName:Data Shape" }, ordinal = 0) })),
@BrilabexConfigurationTableDefinition(name = "StreamProcessorSettings", description = "Stream Settings", isMultiRow = false, dataShape = @BrilabexDataShapeDefinition(fields =
{
        @BrilabexFieldDefinition(name = "maximumWaitTime", description = "Maximum wait time before flushing stream buffer in milliseconds", baseType = "NUMBER", aspects =
        { "defaultValue:2000", "friendlyName:Max Wait Time Before Flushing Stream Buffer (millisec)" }, ordinal = 0),
        @BrilabexFieldDefinition(name = "sizeThreshold", description = "Maximum number of items to accumulate before flushing stream buffer", baseType = "NUMBER", aspects =
        { "defaultValue:500", "friendlyName:Max no. of Items Before Flushing Stream Buffer" }, ordinal = 1),
        @BrilabexFieldDefinition(name = "maximumBlockSize", description = "Maximum number of stream writes to process in one block", baseType = "NUMBER", aspects =
        { "defaultValue:2500", "friendlyName:Max no. of Stream Writes in Process Block" }, ordinal = 2),
        @BrilabexFieldDefinition(name = "scanRate", description = "Rate at which to check the buffer status in milliseconds", baseType = "NUMBER", aspects =
        { "defaultValue:5", "friendlyName:Buffer Status Scan Rate (millisec)" }, ordinal = 3),
        @BrilabexFieldDefinition(name = "maximumQueueSize", description = "Maximum number of stream entries to queue (will be rejected after that)", baseType = "NUMBER", aspects =
        { "defaultValue:250000", "friendlyName:Max Queue Size" }, ordinal = 0)
}))

})
public class RemoteStream extends RemoteThing implements IData, IFeed, IDynamicServiceShape
{

    // Working definition of the stream's fields. It stays null until resolveDataShapes runs, since
    // this is the only place it is assigned. After that it is either the assigned shape's clone()
    // result or an empty definition.
    private DataShapeDefinition _dataShape;

    @Override
    public void validateConfiguration(ImportedEntityCollection importedEntityCollections) throws Exception
    {
        // Runs the parent's checks first, so a configuration the parent rejects fails before the
        // data shape is examined.
        super.validateConfiguration(importedEntityCollections);

        // The configuration value is cast straight to String; null means no data shape was chosen,
        // and this is the only case rejected with a plain Exception.
        String dataShapeName = (String) this.getConfigurationData().getValue("Settings", "dataShape");
        if (dataShapeName == null)
        {
            throw new Exception("Invalid Stream Configuration in [" + this.getName() + "] : A DataShape Must Be Configured");
        }

        // Looks in the registered data shapes first and only then, in the branch below, in the
        // imported collection. A shape that arrives in the same import as this stream is still
        // accepted even though it is not yet registered.
        DataShape dataShape = DataShapeManager.getInstance().getEntityDirect(dataShapeName);
        if (dataShape == null)
        {
            dataShape = (DataShape) importedEntityCollections.get(RelationshipTypes.BrilabexRelationshipTypes.DataShapes).get(dataShapeName);
            if (dataShape == null)
            {
                // Reaching here means neither the manager nor the import batch had the name; the
                // error carries a not-found status so REST callers see a 404-style response rather
                // than a generic failure.
                throw new InvalidRequestException("Invalid Stream Configuration in [" + this.getName() + "] : DataShape [" + dataShapeName + "] was not found",
                        RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
            }
        }
    }

    @Override
    public void initializeEntity() throws Exception
    {
        // The parent is initialized before the data shape is resolved, so resolveDataShapes can
        // rely on the configuration data the parent set up.
        super.initializeEntity();

        // get the referenced datashapes
        this.resolveDataShapes();
    }

    // Turns the configured shape name into the _dataShape field. Unlike validateConfiguration it
    // never throws for a missing shape; it logs and degrades instead.
    protected void resolveDataShapes() throws Exception
    {
        // look up the assigned datashapes

        String dataShapeName = (String) this.getConfigurationData().getValue("Settings", "dataShape");
        // Only the manager is consulted here. A shape that was accepted from an import batch
        // during validation must be registered by the time initialization runs, or the fallback
        // below is taken.
        DataShape assignedDataShape = DataShapeManager.getInstance().getEntityDirect(dataShapeName);

        if (assignedDataShape == null)
        {
            // Failure is reported through the instance log, not an exception, so initialization of
            // the entity still completes.
            LogUtilities.logInstanceError(this.getName(), _logger, "Invalid DataShape [" + dataShapeName + "] assigned to stream " + this.getName());
            // An empty definition keeps getDataShape non-null, so the field-walking services
            // iterate over zero fields instead of failing. Disabling the entity marks the stream
            // as unusable until it is reconfigured.
            _dataShape = new DataShapeDefinition();
            this.setEnabled(false);
        }
        else
        {
            // Stores the object returned by clone() rather than the definition the manager holds.
            // Anything done to _dataShape is therefore done to that returned object.
            _dataShape = assignedDataShape.getDataShape().clone();
        }
    }

    @BrilabexServiceDefinition(name = "AddStreamEntries", description = "Add multiple stream entries", category = "StreamEntries")
    public void AddStreamEntries(@BrilabexServiceParameter(name = "values", description = "Stream entry values", baseType = "INFOTABLE", aspects =
    { "dataShape:StreamEntryWithValues" }) InfoTable values) throws Exception
    {
        // A null table makes the service a no-op: no remote call is issued and no error is raised.
        if (values != null)
        {
            // Looks up this instance's definition of AddStreamEntries, so the remote side receives
            // the service by that same name.
            ServiceDefinition def = getInstanceServiceDefinition("AddStreamEntries");
            ValueCollection params = new ValueCollection();
            params.put("values", new InfoTablePrimitive(values));
            // The whole table is passed through unchanged; unlike AddStreamEntry, no per-field
            // base-type conversion or GUID generation happens for bulk entries.
            this.executeRemoteService(def, params, true);
        }
    }

    @BrilabexServiceDefinition(name = "AddStreamEntry", description = "Add a new stream entry", category = "StreamEntries")
    public void AddStreamEntry(@BrilabexServiceParameter(name = "timestamp", description = "Event time (optional)", baseType = "DATETIME") DateTime timestamp,
            @BrilabexServiceParameter(name = "location", description = "Location of the entry (optional)", baseType = "LOCATION") Location location,
            @BrilabexServiceParameter(name = "source", description = "Source (thing name, person name)", baseType = "STRING") String source,
            @BrilabexServiceParameter(name = "sourceType", description = "Source type (optional)", baseType = "STRING") String sourceType,
            @BrilabexServiceParameter(name = "tags", description = "Tags (optional)", baseType = "TAGS", aspects =
            { "tagType:DataTags" }) TagCollection tags,
            @BrilabexServiceParameter(name = "values", description = "Data values", baseType = "INFOTABLE", aspects =
            { "isEntityDataShape:true" }) InfoTable values) throws Exception
    {
        // make sure we have an infotable with just one values
        if (values.getRowCount() != 1)
        {
            // Exactly one row is accepted. An empty table, or one with two or more rows, is
            // rejected before anything is converted or sent.
            throw new Exception("Invalid number of values provided to AddStreamEntry in " + this.getName());
        }

        // convert all values to the correct BaseTypes
        ValueCollection firstRow = values.getFirstRow();

        // walk through the fields
        for (FieldDefinition field : this.getDataShape().getFields().values())
        {
            // if the value exists
            if (firstRow.containsKey(field.getName()))
            {
                // if the value is being provided we assume it was set deliberately.
                firstRow.put(field.getName(), BaseTypes.ConvertToPrimitive(firstRow.get(field.getName()).getValue(), field.getBaseType()));
            }
            else
            {
                // A field missing from the row is left missing unless it is a GUID field, which
                // gets a freshly generated value. For example, with fields id (GUID) and temp
                // (NUMBER) and a row holding only temp "21.5", temp is replaced by
                // ConvertToPrimitive's NUMBER result and id receives a new GUID. Row keys that are
                // not fields of the shape are not visited by this loop.
                if (field.getBaseType() == BaseTypes.GUID)
                {
                    firstRow.put(field.getName(), GUIDPrimitive.getNewGUID());
                }
            }
        }

        // add the entry
        this.addStreamEntry(timestamp, location, source, sourceType, tags, values);
    }

    // Lower-case Java entry point that sends an entry as given. It skips the single-row check and
    // base-type conversion done by the AddStreamEntry service, so callers passing raw tables must
    // prepare them themselves.
    public void addStreamEntry(DateTime timestamp, Location location, String source, String sourceType, TagCollection tags, InfoTable values) throws Exception
    {
        // default the source to the current user
        if (StringUtilities.isNullOrEmpty(source))
        {
            // An empty or null source falls back to the name from the current thread's security
            // context, so every entry is attributed to someone.
            source = ThreadLocalContext.getSecurityContext().getName();
        }

        // Resolves the source name to a platform entity to work out its type.
        RootEntity sourceEntity = ContributionUtilities.findSource(source);
        if (sourceEntity != null)
        {
            // The sourceType argument is always overwritten. It becomes the found entity's type
            // string, or null when no entity matches. For example, a source naming an existing
            // thing yields that thing's type string, while a free-text source such as a person's
            // name yields null.
            sourceType = sourceEntity.getEntityTypeAsString();
        }
        else
        {
            sourceType = null;
        }

        // The definition is fetched only after the source has been settled, so a failing lookup of
        // the source entity aborts before any remote work starts.
        ServiceDefinition def = getInstanceServiceDefinition("AddStreamEntry");
        ValueCollection params = new ValueCollection();
        // Timestamp, location and tags are optional and are sent only when present, leaving the
        // remote service to apply its own defaults for absent keys.
        if (timestamp != null)
        {
            params.put("timestamp", new DatetimePrimitive(timestamp));
        }

        if (location != null)
        {
            params.put("location", new LocationPrimitive(location));
        }

        if (tags != null)
        {
            params.put("tags", new TagCollectionPrimitive(tags));
        }

        // Source is sent unconditionally; after the defaulting above it holds either the caller's
        // value or the security-context name.
        params.put("source", new StringPrimitive(source));

        // A null or empty sourceType, which is what an unresolved source produces, is omitted
        // rather than sent as an empty string.
        if (StringUtilities.isNonEmpty(sourceType))
        {
            params.put("sourceType", new StringPrimitive(sourceType));
        }

        // Values are wrapped without a null check here, unlike the optional parameters above.
        params.put("values", new InfoTablePrimitive(values));
        this.executeRemoteService(def, params, true);
    }

    @BrilabexServiceDefinition(name = "DeleteStreamEntry", description = "Delete a specific stream entry given a stream entry ID", category = "StreamEntries")
    public void DeleteStreamEntry(@BrilabexServiceParameter(name = "streamEntryId", description = "Stream entry ID", baseType = "STRING") String streamEntryId)
            throws Exception
    {
        ServiceDefinition def = getInstanceServiceDefinition("DeleteStreamEntry");
        ValueCollection params = new ValueCollection();

        // A null ID is simply left out of the parameters; the remote call is still made and its
        // handling of the missing key decides the outcome.
        if (streamEntryId != null)
        {
            params.put("streamEntryId", new StringPrimitive(streamEntryId));
        }

        this.executeRemoteService(def, params, true);
    }

    @BrilabexServiceDefinition(name = "GetStreamEntry", description = "Retrieve a specific stream entry given a stream entry ID", category = "StreamEntries")
    @BrilabexServiceResult(name = "result", description = "Stream entry", baseType = "INFOTABLE", aspects =
    { "isEntityDataShape:true", "isStreamEntry:true" })
    public InfoTable GetStreamEntry(@BrilabexServiceParameter(name = "streamEntryId", description = "Stream entry ID", baseType = "STRING") String streamEntryId)
            throws Exception
    {
        // A null ID is rejected locally with a bad-request status, so no remote call is made for
        // it.
        if (streamEntryId == null)
        {
            throw new InvalidRequestException("No Stream Entry ID Was Provided", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
        }

        ServiceDefinition def = getInstanceServiceDefinition("GetStreamEntry");
        ValueCollection params = new ValueCollection();

        if (streamEntryId != null)
        {
            params.put("streamEntryId", new StringPrimitive(streamEntryId));
        }

        // The remote service's InfoTable is returned as-is; its columns come from the remote side,
        // not from _dataShape.
        return this.executeRemoteService(def, params, true);
    }

    @BrilabexServiceDefinition(name = "GetStreamEntryCount", description = "Retrieve a count of stream entries", category = "StreamEntries")
    @BrilabexServiceResult(name = "result", description = "Stream entry count", baseType = "NUMBER")
    public Double GetStreamEntryCount() throws Exception
    {
        ServiceDefinition def = getInstanceServiceDefinition("GetStreamEntryCount");
        ValueCollection params = new ValueCollection();
        // The remote result is unwrapped: the value in the "result" column of the returned table's
        // row is read and cast to Double. A result typed as anything else would raise a
        // ClassCastException here.
        return (Double) this.executeRemoteService(def, params, true).getRowValue("result").getValue();
    }

    @BrilabexServiceDefinition(name = "GetFieldNames", description = "Retrieve a list of field names for the data shape associated with this stream", category = "Fields")
    @BrilabexServiceResult(name = "result", description = "Field names", baseType = "INFOTABLE", aspects =
    { "dataShape:EntityList" })
    public InfoTable GetFieldNames() throws Exception
    {
        // Answered locally from _dataShape without a remote call. Before initialization, or when
        // resolution failed, the list reflects the null or empty definition.
        return this.getDataShape().getFields().getNamesAsInfoTable();
    }

    @BrilabexServiceDefinition(name = "GetFieldNamesByType", description = "Retrieve a list of field names for the data shape associated with this stream, of a specific type", category = "Fields")
    @BrilabexServiceResult(name = "result", description = "Field names", baseType = "INFOTABLE", aspects =
    { "dataShape:EntityList" })
    public InfoTable GetFieldNamesByType(@BrilabexServiceParameter(name = "type", description = "Base type name", baseType = "BASETYPENAME") String type) throws Exception
    {
        // The result uses the EntityList shape, whose name and description columns are filled in
        // for each match below.
        InfoTable dt = InfoTableInstanceFactory.createInfoTableFromDataShape("EntityList");
        for (FieldDefinition fieldDefinition : this.getDataShape().getFields().values())
        {
            // Matching is case-insensitive on the enum constant's name, so "number" and "NUMBER"
            // both select NUMBER fields. A null type matches nothing, because
            // String.equalsIgnoreCase returns false for null, and the result is an empty table.
            if (fieldDefinition.getBaseType().name().equalsIgnoreCase(type))
            {
                ValueCollection values = new ValueCollection();
                values.put("name", new StringPrimitive(fieldDefinition.getName()));
                values.put("description", new StringPrimitive(fieldDefinition.getDescription()));
                dt.addRow(values);
            }
        }
        return dt;
    }

    @BrilabexServiceDefinition(name = "UpdateStreamEntry", description = "Update an existing stream entry", category = "StreamEntries")
    public void UpdateStreamEntry(@BrilabexServiceParameter(name = "streamEntryId", description = "Stream entry ID", baseType = "STRING") String streamEntryId,
            @BrilabexServiceParameter(name = "location", description = "Location of the entry (optional)", baseType = "LOCATION") Location location,
            @BrilabexServiceParameter(name = "source", description = "Source of the event", baseType = "STRING") String source,
            @BrilabexServiceParameter(name = "tags", description = "Tags (optional)", baseType = "TAGS", aspects =
            { "tagType:DataTags" }) TagCollection tags,
            @BrilabexServiceParameter(name = "values", description = "Data values", baseType = "INFOTABLE", aspects =
            { "isEntityDataShape:true" }) InfoTable values) throws Exception
    {
        // Values are optional for an update; when given they must still be a single-row table,
        // checked below.
        if (values != null)
        {
            // make sure we have an infotable with just one values
            if (values.getRowCount() != 1)
            {
                // Zero or several rows abort the update before any remote call is made.
                throw new Exception("Invalid number of values provided to UpdateStreamEntry in " + this.getName());
            }

            // convert all values to the correct BaseTypes
            ValueCollection valueCollection = new ValueCollection();
            ValueCollection firstRow = values.getFirstRow();

            // walk through the fields
            for (FieldDefinition field : this.getDataShape().getFields().values())
            {
                // if the value exists
                if (firstRow.containsKey(field.getName()))
                {
                    // if the value is being provided we assume it was set deliberately.
                    valueCollection.put(field.getName(), BaseTypes.ConvertToPrimitive(firstRow.get(field.getName()).getValue(), field.getBaseType()));
                }
                else
                {
                    if (field.getBaseType() == BaseTypes.GUID)
                    {
                        valueCollection.put(field.getName(), GUIDPrimitive.getNewGUID());
                    }
                }
            }
        }

        // Each argument is sent only when non-null, so a caller can update just the location,
        // tags, source or values of an entry and leave the rest out of the request.
        ServiceDefinition def = getInstanceServiceDefinition("UpdateStreamEntry");
        ValueCollection params = new ValueCollection();

        if (streamEntryId != null)
        {
            params.put("streamEntryId", new StringPrimitive(streamEntryId));
        }

        if (location != null)
        {
            params.put("location", new LocationPrimitive(location));
        }

        if (tags != null)
        {
            params.put("tags", new TagCollectionPrimitive(tags));
        }

        if (source != null)
        {
            params.put("source", new StringPrimitive(source));
        }

        if (values != null)
        {
            params.put("values", new InfoTablePrimitive(values));
        }

        this.executeRemoteService(def, params, true);
    }

    @BrilabexServiceDefinition(name = "CreateValues", description = "Create an empty info table of the correct datashape for this stream", category = "Values")
    @BrilabexServiceResult(name = "Values", description = "Created Infotable", baseType = "INFOTABLE", aspects =
    { "isEntityDataShape:true" })
    public InfoTable CreateValues() throws Exception
    {
        // Builds an empty table locally from _dataShape, giving callers the right columns to fill
        // before calling AddStreamEntry.
        return InfoTableInstanceFactory.createInfoTableFromDataShape(this.getDataShape());
    }

    @BrilabexServiceDefinition(name = "CreateValuesWithData", description = "Create an info table of the correct datashape for this stream and include data values", category = "Values")
    @BrilabexServiceResult(name = "Values", description = "Created Infotable", baseType = "INFOTABLE", aspects =
    { "isEntityDataShape:true" })
    public InfoTable CreateValuesWithData(@BrilabexServiceParameter(name = "values", description = "Data values (JSON Object)", baseType = "JSON") JSONObject values)
            throws Exception
    {
        // Builds a one-row table locally. The row is added even when the JSON contains none of the
        // shape's fields.
        InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape(this.getDataShape());
        ValueCollection valueCollection = new ValueCollection();

        // walk through the fields
        for (FieldDefinition field : this.getDataShape().getFields().values())
        {
            // if the value exists
            if (values.has(field.getName()))
            {
                // Each JSON value is coerced to the field's base type. Fields absent from the JSON
                // are left out of the row, and JSON keys that are not fields of the shape are
                // ignored. For example, {"temp": 5, "extra": 1} against fields temp (NUMBER) and
                // unit (STRING) yields one row holding only temp.
                valueCollection.put(field.getName(), BaseTypes.ConvertToPrimitive(values.get(field.getName()), field.getBaseType()));
            }
        }

        it.addRow(valueCollection);
        return it;
    }

    @BrilabexServiceDefinition(name = "PurgeStreamEntries", description = "Purge stream entries for a specified date range", category = "Maintenance")
    public void PurgeStreamEntries(@BrilabexServiceParameter(name = "startDate", description = "Start time", baseType = "DATETIME") DateTime startDate,
            @BrilabexServiceParameter(name = "endDate", description = "End time", baseType = "DATETIME") DateTime endDate,
            @BrilabexServiceParameter(name = "immediate", description = "Delete immediately", baseType = "BOOLEAN", aspects =
            { "defaultValue:false" }) Boolean immediate) throws Exception
    {
        ServiceDefinition def = getInstanceServiceDefinition("PurgeStreamEntries");
        ValueCollection params = new ValueCollection();

        // Either bound of the date range may be omitted; only the bounds given are sent.
        if (startDate != null)
        {
            params.put("startDate", new DatetimePrimitive(startDate));
        }

        if (endDate != null)
        {
            params.put("endDate", new DatetimePrimitive(endDate));
        }

        // A null flag becomes false, matching the defaultValue aspect, so the remote service
        // always receives an explicit immediate value.
        if (immediate == null)
        {
            immediate = false;
        }
        params.put("immediate", new BooleanPrimitive(immediate));

        this.executeRemoteService(def, params, true);
    }

    @BrilabexServiceDefinition(name = "GetStreamEntries", description = "Get all stream entries (without data)", category = "Queries")
    @BrilabexServiceResult(name = "result", description = "Table entries", baseType = "INFOTABLE", aspects =
    { "isStreamEntry:true" })
    public InfoTable GetStreamEntries(
            @BrilabexServiceParameter(name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects =
    { "defaultValue:500" }) Double maxItems, @BrilabexServiceParameter(name = "oldestFirst", description = "Search/sort from oldest to newest", baseType = "BOOLEAN") Boolean oldestFirst)
            throws Exception
    {
        // A null maxItems becomes 500 and a null oldestFirst becomes false, matching the annotated
        // defaults; both are always sent, so the remote side never has to supply them.
        if (maxItems == null)
        {
            maxItems = new Double(500);
        }

        if (oldestFirst == null)
        {
            oldestFirst = Boolean.FALSE;
        }

        ServiceDefinition def = getInstanceServiceDefinition("GetStreamEntries");
        ValueCollection params = new ValueCollection();

        params.put("maxItems", new NumberPrimitive(maxItems));
        params.put("oldestFirst", new BooleanPrimitive(oldestFirst));
        // Returns the remote table of entries without data; its layout is decided remotely.
        return this.executeRemoteService(def, params, true);
    }

    @BrilabexServiceDefinition(name = "GetStreamEntriesWithData", description = "Get all stream entries (with data)", category = "Queries")
    @BrilabexServiceResult(name = "result", description = "Table entries", baseType = "INFOTABLE", aspects =
    { "isEntityDataShape:true", "isStreamEntry:true" })
    public InfoTable GetStreamEntriesWithData(
            @BrilabexServiceParameter(name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects =
    { "defaultValue:500" }) Double maxItems, @BrilabexServiceParameter(name = "oldestFirst", description = "Search/sort from oldest to newest", baseType = "BOOLEAN") Boolean oldestFirst)
            throws Exception
    {
        // Same defaults as GetStreamEntries: 500 items, newest first. This is also the path
        // getFeedEntries uses.
        if (maxItems == null)
        {
            maxItems = new Double(500);
        }

        if (oldestFirst == null)
        {
            oldestFirst = Boolean.FALSE;
        }

        ServiceDefinition def = getInstanceServiceDefinition("GetStreamEntriesWithData");
        ValueCollection params = new ValueCollection();
        params.put("maxItems", new NumberPrimitive(maxItems));
        params.put("oldestFirst", new BooleanPrimitive(oldestFirst));
        return this.executeRemoteService(def, params, true);
    }

    @BrilabexServiceDefinition(name = "GetStreamData", description = "Get all stream data (no entry detail)", category = "Queries")
    @BrilabexServiceResult(name = "result", description = "Table entries", baseType = "INFOTABLE", aspects =
    { "dataShape:StreamData", "isEntityDataShape:true" })
    public InfoTable GetStreamData(
            @BrilabexServiceParameter(name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects =
    { "defaultValue:500" }) Double maxItems, @BrilabexServiceParameter(name = "oldestFirst", description = "Search/sort from oldest to newest", baseType = "BOOLEAN") Boolean oldestFirst)
            throws Exception
    {
        // Null arguments are defaulted here rather than left out, so the remote service always
        // gets a concrete limit and order.
        if (maxItems == null)
        {
            maxItems = new Double(500);
        }

        if (oldestFirst == null)
        {
            oldestFirst = Boolean.FALSE;
        }

        ServiceDefinition def = getInstanceServiceDefinition("GetStreamData");
        ValueCollection params = new ValueCollection();
        params.put("maxItems", new NumberPrimitive(maxItems));
        params.put("oldestFirst", new BooleanPrimitive(oldestFirst));
        return this.executeRemoteService(def, params, true);
    }

    @BrilabexServiceDefinition(name = "QueryStreamEntriesWithData", description = "Query stream entries (with data), along with filter and sort criteria", category = "Queries")
    @BrilabexServiceResult(name = "result", description = "Table entries", baseType = "INFOTABLE", aspects =
    { "isEntityDataShape:true", "isStreamEntry:true" })
    public InfoTable QueryStreamEntriesWithData(
            @BrilabexServiceParameter(name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects =
    { "defaultValue:500" }) Double maxItems, @BrilabexServiceParameter(name = "source", description = "Source of this entry (optional)", baseType = "STRING") String source,
            @BrilabexServiceParameter(name = "tags", description = "Tags", baseType = "TAGS", aspects =
            { "tagType:DataTags" }) TagCollection tags,
            @BrilabexServiceParameter(name = "sourceTags", description = "Source Tags", baseType = "TAGS", aspects =
            { "tagType:ModelTags" }) TagCollection sourceTags,
            @BrilabexServiceParameter(name = "startDate", description = "Start time", baseType = "DATETIME") DateTime startDate,
            @BrilabexServiceParameter(name = "endDate", description = "End time", baseType = "DATETIME") DateTime endDate,
            @BrilabexServiceParameter(name = "oldestFirst", description = "Search/sort from oldest to newest", baseType = "BOOLEAN") Boolean oldestFirst,
            @BrilabexServiceParameter(name = "query", description = "Query definition", baseType = "QUERY") JSONObject query) throws Exception
    {
        // The limit and order defaults are applied before the filters below, and both are sent on
        // every call.
        if (maxItems == null)
        {
            maxItems = new Double(500);
        }

        if (oldestFirst == null)
        {
            oldestFirst = false;
        }

        ServiceDefinition def = getInstanceServiceDefinition("QueryStreamEntriesWithData");
        ValueCollection params = new ValueCollection();

        // Each filter is independent and added only when non-null. A call with no filters sends
        // just maxItems and oldestFirst, which the remote side receives as an unfiltered request
        // limited in size.
        if (startDate != null)
        {
            params.put("startDate", new DatetimePrimitive(startDate));
        }

        if (endDate != null)
        {
            params.put("endDate", new DatetimePrimitive(endDate));
        }

        if (source != null)
        {
            params.put("source", new StringPrimitive(source));
        }

        if (tags != null)
        {
            params.put("tags", new TagCollectionPrimitive(tags));
        }

        if (sourceTags != null)
        {
            params.put("sourceTags", new TagCollectionPrimitive(sourceTags));
        }

        if (query != null)
        {
            // The query definition is wrapped as a JSON primitive and forwarded unchanged; it is
            // not validated against _dataShape here.
            params.put("query", new JSONPrimitive(query));
        }

        params.put("maxItems", new NumberPrimitive(maxItems));
        params.put("oldestFirst", new BooleanPrimitive(oldestFirst));

        return this.executeRemoteService(def, params, true);
    }

    @BrilabexServiceDefinition(name = "QueryStreamData", description = "Query stream data (no stream entry details), along with filter and sort criteria", category = "Queries")
    @BrilabexServiceResult(name = "result", description = "Table entries", baseType = "INFOTABLE", aspects =
    { "dataShape:StreamData", "isEntityDataShape:true" })
    public InfoTable QueryStreamData(
            @BrilabexServiceParameter(name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects =
    { "defaultValue:500" }) Double maxItems, @BrilabexServiceParameter(name = "source", description = "Source of this entry (optional)", baseType = "STRING") String source,
            @BrilabexServiceParameter(name = "tags", description = "Tags", baseType = "TAGS", aspects =
            { "tagType:DataTags" }) TagCollection tags,
            @BrilabexServiceParameter(name = "sourceTags", description = "Source Tags", baseType = "TAGS", aspects =
            { "tagType:ModelTags" }) TagCollection sourceTags,
            @BrilabexServiceParameter(name = "startDate", description = "Start time", baseType = "DATETIME") DateTime startDate,
            @BrilabexServiceParameter(name = "endDate", description = "End time", baseType = "DATETIME") DateTime endDate,
            @BrilabexServiceParameter(name = "oldestFirst", description = "Search/sort from oldest to newest", baseType = "BOOLEAN") Boolean oldestFirst,
            @BrilabexServiceParameter(name = "query", description = "Query definition", baseType = "QUERY") JSONObject query) throws Exception
    {
        // As in QueryStreamEntriesWithData, null limit and order become 500 and false before the
        // request is built.
        if (maxItems == null)
        {
            maxItems = new Double(500);
        }

        if (oldestFirst == null)
        {
            oldestFirst = false;
        }

        ServiceDefinition def = getInstanceServiceDefinition("QueryStreamData");
        ValueCollection params = new ValueCollection();

        // Optional filters follow the same rule as the other query services: present values are
        // sent, null ones are left out.
        if (startDate != null)
        {
            params.put("startDate", new DatetimePrimitive(startDate));
        }

        if (endDate != null)
        {
            params.put("endDate", new DatetimePrimitive(endDate));
        }

        if (source != null)
        {
            params.put("source", new StringPrimitive(source));
        }

        if (tags != null)
        {
            params.put("tags", new TagCollectionPrimitive(tags));
        }

        if (sourceTags != null)
        {
            params.put("sourceTags", new TagCollectionPrimitive(sourceTags));
        }

        if (query != null)
        {
            params.put("query", new JSONPrimitive(query));
        }

        params.put("maxItems", new NumberPrimitive(maxItems));
        params.put("oldestFirst", new BooleanPrimitive(oldestFirst));

        // Returns stream data without entry details, as produced by the remote QueryStreamData
        // service.
        return this.executeRemoteService(def, params, true);
    }

    @BrilabexServiceDefinition(name = "QueryStreamEntries", description = "Query stream entries (without data), along with filter and sort criteria", category = "Queries")
    @BrilabexServiceResult(name = "result", description = "Table entries", baseType = "INFOTABLE", aspects =
    { "isStreamEntry:true" })
    public InfoTable QueryStreamEntries(
            @BrilabexServiceParameter(name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects =
    { "defaultValue:500" }) Double maxItems, @BrilabexServiceParameter(name = "source", description = "Source of this entry (optional)", baseType = "STRING") String source,
            @BrilabexServiceParameter(name = "tags", description = "Tags", baseType = "TAGS", aspects =
            { "tagType:DataTags" }) TagCollection tags,
            @BrilabexServiceParameter(name = "sourceTags", description = "Source Tags", baseType = "TAGS", aspects =
            { "tagType:ModelTags" }) TagCollection sourceTags,
            @BrilabexServiceParameter(name = "startDate", description = "Start time", baseType = "DATETIME") DateTime startDate,
            @BrilabexServiceParameter(name = "endDate", description = "End time", baseType = "DATETIME") DateTime endDate,
            @BrilabexServiceParameter(name = "oldestFirst", description = "Search/sort from oldest to newest", baseType = "BOOLEAN") Boolean oldestFirst,
            @BrilabexServiceParameter(name = "query", description = "Query definition", baseType = "QUERY") JSONObject query) throws Exception
    {
        // Defaults for the entry-only query match those of the other query services, so all three
        // return comparable pages for the same arguments.
        if (maxItems == null)
        {
            maxItems = new Double(500);
        }

        if (oldestFirst == null)
        {
            oldestFirst = false;
        }

        // Only the service name differs from the other two query methods; the parameter set built
        // below is the same.
        ServiceDefinition def = getInstanceServiceDefinition("QueryStreamEntries");
        ValueCollection params = new ValueCollection();

        if (startDate != null)
        {
            params.put("startDate", new DatetimePrimitive(startDate));
        }

        if (endDate != null)
        {
            params.put("endDate", new DatetimePrimitive(endDate));
        }

        if (source != null)
        {
            params.put("source", new StringPrimitive(source));
        }

        if (tags != null)
        {
            params.put("tags", new TagCollectionPrimitive(tags));
        }

        if (sourceTags != null)
        {
            params.put("sourceTags", new TagCollectionPrimitive(sourceTags));
        }

        if (query != null)
        {
            params.put("query", new JSONPrimitive(query));
        }

        params.put("maxItems", new NumberPrimitive(maxItems));
        params.put("oldestFirst", new BooleanPrimitive(oldestFirst));

        return this.executeRemoteService(def, params, true);
    }

    @Override
    public InfoTable getFeedEntries(String identifier, int numEntries) throws Exception
    {
        // The feed identifier is not used. numEntries becomes maxItems, so 20 requests at most
        // 20.0 entries with data, newest first, because oldestFirst is passed as false.
        return this.GetStreamEntriesWithData(new Double(numEntries), false);
    }

    @Override
    public String getItemEntityName()
    {
        // Reports the StreamEntry relationship type's name as the type of a single feed item.
        return RelationshipTypes.BrilabexRelationshipTypes.StreamEntry.name();
    }

    @Override
    public String getItemCollectionName()
    {
        // Reports the StreamEntries relationship type's name as the collection that holds the feed
        // items.
        return RelationshipTypes.BrilabexRelationshipTypes.StreamEntries.name();
    }

    @Override
    public EntityReferenceTypeMap getDependencies()
    {
        // Extends the parent's dependency map with the configured data shape.
        EntityReferenceTypeMap dependencies = super.getDependencies();
        String dataShapeName = (String) this.getConfigurationData().getValue("Settings", "dataShape");
        // The shape is looked up by name in the manager at call time, not taken from _dataShape,
        // so it follows the current configuration.
        dependencies.addMember(DataShapeManager.getInstance().getEntityDirect(dataShapeName));
        return dependencies;
    }

    @Override
    public String getDataShapeName()
    {
        // Reads the name straight from configuration. After a failed resolution it still returns
        // the configured name even though getDataShape holds an empty definition.
        return (String) this.getConfigurationData().getValue("Settings", "dataShape");
    }

    @Override
    public DataShapeDefinition getDataShape()
    {
        // Returns the field itself: null before initializeEntity, empty after a failed lookup,
        // otherwise the object returned by clone().
        return _dataShape;
    }
}
