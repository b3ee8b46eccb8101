/*
 * A thing whose data-table services mostly forward to a remote implementation. Each such service
 * fetches its own instance service definition by name, builds a ValueCollection of parameters and
 * calls executeRemoteService with the flag true. The data shape named in the single-row Settings
 * configuration table is checked in validateConfiguration and resolved into _dataShape during
 * initializeEntity. That resolved definition drives the services that run locally: field listing,
 * building empty or prefilled value tables, and converting values to field types before
 * AddDataTableEntry and UpdateDataTableEntry send them. The feed methods reuse
 * GetDataTableEntries, so feed reads take the same remote path.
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
import com.brilabex.things.events.EntryChangeEventHelper;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.IFeed;
import com.brilabex.types.InfoTable;
import com.brilabex.types.TagCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.GUIDPrimitive;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.JSONPrimitive;
import com.brilabex.types.primitives.LocationPrimitive;
import com.brilabex.types.primitives.NumberPrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.types.primitives.TagCollectionPrimitive;
import com.brilabex.types.primitives.structs.Location;
import com.brilabex.webservices.context.ThreadLocalContext;

import org.json.JSONObject;

/**
 * The annotations declare the DataTable shape and map the entry query, delete and list services.
 * They also define the Settings configuration table, which has one row and one field, dataShape,
 * holding a data shape name.
 */
@BrilabexImplementedShapeDefinitions(shapes =

		{@BrilabexImplementedShapeDefinition(name = "DataTable")})

@BrilabexServiceMappings(mappings = {

		@BrilabexServiceMapping(
				name = "DataTableEntries",
				description = "Mapped services for data table entries",
				queryService = "GetDataTableEntry",
				deleteService = "DeleteDataTableEntry",
				listService = "GetDataTableEntries")
		})

@BrilabexConfigurationTableDefinitions(tables = {@BrilabexConfigurationTableDefinition(

		name = "Settings",

		description = "Data Shape Configuration",

		isMultiRow = false,

		ordinal = 0,

		dataShape = @BrilabexDataShapeDefinition(

				fields = {@BrilabexFieldDefinition(name = "dataShape", description = "Data shape",
						baseType = "DATASHAPENAME", aspects = "friendlyName:Data Shape", ordinal = 0)}))})

public class RemoteDataTable extends RemoteThing implements IData, IFeed, IDynamicServiceShape {

	// Null until resolveDataShapes runs. After that it holds either an empty definition, when the
	// configured shape is missing, or the result of clone() on the shape's definition rather than
	// the manager's object itself.
	private DataShapeDefinition _dataShape;

	/**
	 * Validate the configuration of a thing.
	 *
	 * @throws Exception
	 */
	@Override
	public void validateConfiguration(
			final ImportedEntityCollection importedEntityCollections) throws Exception {

		// Runs the inherited checks first, so a failure there stops validation before the data
		// shape is examined.
		super.validateConfiguration(importedEntityCollections);

		// Validate a datashape is specified
		final String dataShapeName =
				(String) this.getConfigurationData().getValue("Settings", "dataShape");

		// Null means the dataShape field in the Settings row was never set; this check does not
		// look at the value itself.
		if (dataShapeName == null) {

			// A plain Exception with no status code, unlike the not-found case below, which
			// carries STATUS_NOT_FOUND.
			throw new Exception("Invalid Stream Configuration in [" + this.getName()
					+ "] : A DataShape Must Be Configured");

		}

		// Validate Data Shape Exists
		DataShape dataShape = DataShapeManager.getInstance().getEntityDirect(dataShapeName);

		// Registered shapes are checked first, then the shapes in the same import batch. A table
		// imported together with its shape therefore passes even though the manager does not yet
		// know that shape.
		if (dataShape == null) {

			// The batch is looked up by the DataShapes relationship type and then by shape name.
			dataShape = (DataShape) importedEntityCollections
					.get(RelationshipTypes.BrilabexRelationshipTypes.DataShapes).get(dataShapeName);

			if (dataShape == null) {

				// Only reached when the name matches neither a registered shape nor an imported
				// one.
				throw new InvalidRequestException(
						"Invalid Stream Configuration in [" + this.getName()
								+ "] : DataShape [" + dataShapeName + "] was not found",
						RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);

			}

		}

	}

	@Override
	public void initializeEntity() throws Exception {
		// Base initialization must finish before the shape is resolved, because resolveDataShapes
		// reads configuration data through the base class.
		super.initializeEntity();

		// Without this call _dataShape stays null and every field-based service here would fail on
		// getDataShape().
		this.resolveDataShapes();

	}

	// Does not throw when the shape is missing. It logs the problem and leaves the thing disabled,
	// so initialization can still complete.
	protected void resolveDataShapes() throws Exception {

		// Validate Data Shape Exists
		final String dataShapeName =
				(String) this.getConfigurationData().getValue("Settings", "dataShape");

		// Only the manager is consulted here; the imported-collection fallback used in
		// validateConfiguration does not apply at initialization.
		final DataShape assignedDataShape =
				DataShapeManager.getInstance().getEntityDirect(dataShapeName);

		// Missing shape path: log the error, install an empty definition so getDataShape() is
		// non-null, and disable the thing. Field services then see zero fields, and CreateValues
		// returns a table with no columns.
		if (assignedDataShape == null) {

			LogUtilities.logInstanceError(this.getName(), this._logger,
					"Invalid DataShape [" + dataShapeName + "] assigned to stream " + this.getName());

			// An empty definition instead of null keeps the loops over getFields() in this class
			// working, with no iterations.
			this._dataShape = new DataShapeDefinition();
			// Disabling marks the table unusable until the shape is fixed and the entity is
			// initialized again.
			this.setEnabled(false);

		} else {

			// Uses clone() on the manager's definition, so the field holds the cloned object
			// rather than the shared one.
			this._dataShape = assignedDataShape.getDataShape().clone();

		}

	}

	@Override
	public DataShapeDefinition getDataShape() {
		// Returns the definition captured at initialization, not one re-read from configuration.
		return this._dataShape;
	}

	@Override
	public String getDataShapeName() {
		// Reads the configuration on each call, so this name can differ from the shape held in
		// _dataShape if the setting changed after initialization.
		return (String) this.getConfigurationData().getValue("Settings", "dataShape");
	}

	@BrilabexServiceDefinition(name = "GetFieldNames",
			description = "Retrieve a list of field names for the data shape associated with this stream",
			category = "Fields")

	@BrilabexServiceResult(name = "result", description = "Field names", baseType = "INFOTABLE",
			aspects = {"dataShape:EntityList"})
	public InfoTable GetFieldNames() throws Exception {
		// Works locally from the resolved shape; no remote call is made.
		return this.getDataShape().getFields().getNamesAsInfoTable();
	}

	@BrilabexServiceDefinition(name = "GetFieldNamesByType",
			description = "Retrieve a list of field names for the data shape associated with this stream, of a specific type",
			category = "Fields")

	@BrilabexServiceResult(name = "result", description = "Field names", baseType = "INFOTABLE",
			aspects = {"dataShape:EntityList"})
	public InfoTable GetFieldNamesByType(

			@BrilabexServiceParameter(name = "type", description = "Base type name",
					baseType = "BASETYPENAME") String type)

					throws Exception {

		// The result uses the EntityList shape; each matching field becomes one row with name and
		// description columns.
		InfoTable dt = InfoTableInstanceFactory.createInfoTableFromDataShape("EntityList");

		for (FieldDefinition fieldDefinition : this.getDataShape().getFields().values()) {

			// Compares the enum constant name ignoring case, so "number" or "NUMBER" both match a
			// NUMBER field. A null type never matches and yields an empty table.
			if (fieldDefinition.getBaseType().name().equalsIgnoreCase(type)) {

				ValueCollection values = new ValueCollection();

				values.put("name", new StringPrimitive(fieldDefinition.getName()));
				values.put("description", new StringPrimitive(fieldDefinition.getDescription()));

				dt.addRow(values);
			}
		}

		return dt;
	}

	@BrilabexServiceDefinition(name = "Reindex",
			description = "Reindex the custom indexes on the data table", category = "Indexing")

	public void Reindex() throws Exception {

		// Execute a remote service to reindex the data table
		ServiceDefinition def = this.getInstanceServiceDefinition("Reindex");
		// Reindex takes no parameters, so an empty collection is sent.
		ValueCollection params = new ValueCollection();

		// Every remote call in this class passes true as the third argument.
		this.executeRemoteService(def, params, true);
	}

	@BrilabexServiceDefinition(name = "AddOrUpdateDataTableEntry",
			description = "Add a new data table entry, or if it exists, update an existing entry",
			category = "DataTableEntries")

	@BrilabexServiceResult(name = "id", description = "Newly created ID", baseType = "STRING")
	public String AddOrUpdateDataTableEntry(

			@BrilabexServiceParameter(name = "tags", description = "Tags", baseType = "TAGS",
					aspects = {"tagType:DataTags"}) TagCollection tags,

			@BrilabexServiceParameter(name = "location", description = "Location of the entry (optional)",
					baseType = "LOCATION") Location location,

			@BrilabexServiceParameter(name = "source", description = "Source of the entry (optional)",
					baseType = "STRING") String source,

			@BrilabexServiceParameter(name = "sourceType", description = "Source type (optional)",
					baseType = "STRING") String sourceType,

			@BrilabexServiceParameter(name = "values", description = "Data values", baseType = "INFOTABLE",
					aspects = {"isEntityDataShape:true"}) InfoTable values)

					throws Exception {

		// Exactly one row is required; zero or two or more rows throw before any remote call is
		// made.
		if (values.getRowCount() != 1) {
			throw new Exception(
					"Invalid Number of values provided to AddOrUpdateDataTableEntry in " + this.getName());
		}

		// Execute a remote service to add the values
		ServiceDefinition def = this.getInstanceServiceDefinition("AddOrUpdateDataTableEntry");
		ValueCollection params = new ValueCollection();

		// Location and tags are sent only when given, so the remote side sees them as absent
		// rather than null.
		if (location != null) {
			params.put("location", new LocationPrimitive(location));
		}
		if (tags != null) {
			params.put("tags", new TagCollectionPrimitive(tags));
		}
		// Source is always sent, even when null or empty; unlike AddDataTableEntry, it is not
		// defaulted to the current user.
		params.put("source", new StringPrimitive(source));
		// A null or empty sourceType is left out of the parameters.
		if (StringUtilities.isNonEmpty(sourceType)) {
			params.put("sourceType", new StringPrimitive(sourceType));
		}

		// The caller's table is forwarded as is, without the per-field type conversion that
		// AddDataTableEntry performs.
		params.put("values", new InfoTablePrimitive(values));

		// The remote result's return value is cast to String and returned as the entry id.
		return (String) this.executeRemoteService(def, params, true).getReturnValue();

	}

	@BrilabexServiceDefinition(name = "AddOrUpdateDataTableEntries",
			description = "Add or udpate multiple data table entries", category = "DataTableEntries")

	public void AddOrUpdateDataTableEntries(

			@BrilabexServiceParameter(name = "tags", description = "Tags", baseType = "TAGS",
					aspects = {"tagType:DataTags"}) TagCollection tags,

			@BrilabexServiceParameter(name = "location", description = "Location of the entry (optional)",
					baseType = "LOCATION") Location location,

			@BrilabexServiceParameter(name = "source", description = "Source of the entry (optional)",
					baseType = "STRING") String source,

			@BrilabexServiceParameter(name = "sourceType", description = "Source type (optional)",
					baseType = "STRING") String sourceType,

			@BrilabexServiceParameter(name = "values", description = "Data values", baseType = "INFOTABLE",
					aspects = {"isEntityDataShape:true"}) InfoTable values)

					throws Exception {

		// Each row becomes its own one-row table and its own remote call. With 3 rows there are 3
		// calls, and a failure on row 2 leaves row 1 already written. The same tags, location and
		// source apply to every row.
		for (ValueCollection dataValues : values.getRows()) {
			this.AddOrUpdateDataTableEntry(tags, location, source, sourceType,
					dataValues.toInfoTable());
		}
	}

	@BrilabexServiceDefinition(name = "AssignDataTableEntries",
			description = "Update existing data table entries", category = "DataTableEntries")

	public void AssignDataTableEntries(

			@BrilabexServiceParameter(name = "tags", description = "Tags", baseType = "TAGS",
					aspects = {"tagType:DataTags"}) TagCollection tags,

			@BrilabexServiceParameter(name = "location", description = "Location of the entry (optional)",
					baseType = "LOCATION") Location location,

			@BrilabexServiceParameter(name = "source", description = "Source of the entry (optional)",
					baseType = "STRING") String source,

			@BrilabexServiceParameter(name = "sourceType", description = "Source type (optional)",
					baseType = "STRING") String sourceType,

			@BrilabexServiceParameter(name = "values", description = "Data values", baseType = "INFOTABLE",
					aspects = {"isEntityDataShape:true"}) InfoTable values)

					throws Exception {

		// The purge runs before any add, so the table ends up holding only the supplied rows. If
		// an add fails partway, the rows already sent stay and the rest are missing.
		this.PurgeDataTableEntries();

		// Rows go through AddOrUpdateDataTableEntry, so each row is sent without type conversion.
		for (ValueCollection dataValues : values.getRows()) {
			this.AddOrUpdateDataTableEntry(tags, location, source, sourceType,
					dataValues.toInfoTable());
		}
	}

	@BrilabexServiceDefinition(name = "AddDataTableEntry",
			description = "Add a new data table entry", category = "DataTableEntries")

	@BrilabexServiceResult(name = "id", description = "Newly created id", baseType = "STRING")
	public String AddDataTableEntry(

			@BrilabexServiceParameter(name = "tags", description = "Tags", baseType = "TAGS",
					aspects = {"tagType:DataTags"}) TagCollection tags,

			@BrilabexServiceParameter(name = "location", description = "Location of the entry (optional)",
					baseType = "LOCATION") Location location,

			@BrilabexServiceParameter(name = "source", description = "Source of the entry (optional)",
					baseType = "STRING") String source,

			@BrilabexServiceParameter(name = "sourceType", description = "Source type (optional)",
					baseType = "STRING") String sourceType,

			@BrilabexServiceParameter(name = "values", description = "Data values", baseType = "INFOTABLE",
					aspects = {"isEntityDataShape:true"}) InfoTable values)

					throws Exception {

		// The same single-row rule as the other entry services; the check runs before any
		// conversion or remote call.
		if (values.getRowCount() != 1) {
			throw new Exception(
					"Invalid Number of values provided to AddDataTableEntry in " + this.getName());
		}

		// Get our values and convert to proper types
		final ValueCollection cleansedValues = new ValueCollection();
		// Only the first and only row is read, as the check above guarantees.
		final ValueCollection firstRow = values.getFirstRow();

		// The loop walks the shape's fields, not the input columns. Input columns that the shape
		// lacks are dropped, and shape fields the input lacks are skipped, except GUID fields.
		for (final FieldDefinition field : this.getDataShape().getFields().values()) {

			if (firstRow.containsKey(field.getName())) {

				final IPrimitiveType existingValue = firstRow.get(field.getName());

				// A value whose base type differs from its field is converted. For example, a
				// STRING "42" in a NUMBER field is passed to ConvertToPrimitive with NUMBER;
				// matching types are kept unchanged.
				if (existingValue.getBaseType() != field.getBaseType()) {

					cleansedValues.put(field.getName(), BaseTypes.ConvertToPrimitive(
							existingValue.getValue(), field.getBaseType()));
				} else {
					cleansedValues.put(field.getName(), existingValue);
				}

			} else {

				// A missing GUID field gets a freshly generated GUID. Missing fields of any other
				// type are simply left out of the row.
				if (field.getBaseType() == BaseTypes.GUID) {
					cleansedValues.put(field.getName(), GUIDPrimitive.getNewGUID());
				}
			}
		}

		// If our source isn't set, assume the user
		if (StringUtilities.isNullOrEmpty(source)) {
			// An unset source defaults to the name from the current thread's security context.
			source = ThreadLocalContext.getSecurityContext().getName();
		}

		// The source name is looked up as an entity to find its type.
		final RootEntity sourceEntity = ContributionUtilities.findSource(source);

		// The caller's sourceType is always replaced: by the found entity's type string, or by
		// null when no entity matches.
		if (sourceEntity != null) {
			sourceType = sourceEntity.getEntityTypeAsString();
		} else {
			sourceType = null;
		}

		// Execute a remote service to add the values
		ServiceDefinition def = this.getInstanceServiceDefinition("AddDataTableEntry");
		ValueCollection params = new ValueCollection();

		if (location != null) {
			params.put("location", new LocationPrimitive(location));
		}
		if (tags != null) {
			params.put("tags", new TagCollectionPrimitive(tags));
		}
		params.put("source", new StringPrimitive(source));
		// Sent only when the lookup above found an entity with a non-empty type string.
		if (StringUtilities.isNonEmpty(sourceType)) {
			params.put("sourceType", new StringPrimitive(sourceType));
		}

		// The values sent are the converted values, as a one-row table of the data shape.
		final InfoTable cleansedTable =
				InfoTableInstanceFactory.createInfoTableFromDataShape(this.getDataShape());
		// The converted values are placed into a fresh table built from the resolved shape, so the
		// columns follow the shape rather than the caller's table.
		cleansedTable.addRow(cleansedValues);
		params.put("values", new InfoTablePrimitive(cleansedTable));

		return (String) this.executeRemoteService(def, params, true).getReturnValue();

	}

	@BrilabexServiceDefinition(name = "UpdateDataTableEntry",
			description = "Update an existing data table entry", category = "DataTableEntries")

	public void UpdateDataTableEntry(

			@BrilabexServiceParameter(name = "tags", description = "Tags", baseType = "TAGS",
					aspects = {"tagType:DataTags"}) TagCollection tags,

			@BrilabexServiceParameter(name = "location", description = "Location of the entry (optional)",
					baseType = "LOCATION") Location location,

			@BrilabexServiceParameter(name = "source", description = "Source of the entry (optional)",
					baseType = "STRING") String source,

			@BrilabexServiceParameter(name = "values", description = "Data values", baseType = "INFOTABLE",
					aspects = {"isEntityDataShape:true"}) InfoTable values)

					throws Exception {

		// The same single-row rule, checked before any conversion.
		if (values.getRowCount() != 1) {
			throw new Exception(
					"Invalid Number of values provided to UpdateDataTableEntry in " + this.getName());
		}

		// Get our values and convert to proper types
		final ValueCollection cleansedValues = new ValueCollection();
		final ValueCollection firstRow = values.getFirstRow();

		// The same field-by-field conversion as AddDataTableEntry: input columns the shape lacks
		// are dropped, and mismatched types are converted.
		for (final FieldDefinition field : this.getDataShape().getFields().values()) {

			if (firstRow.containsKey(field.getName())) {

				final IPrimitiveType existingValue = firstRow.get(field.getName());

				if (existingValue.getBaseType() != field.getBaseType()) {

					cleansedValues.put(field.getName(), BaseTypes.ConvertToPrimitive(
							existingValue.getValue(), field.getBaseType()));
				} else {
					cleansedValues.put(field.getName(), existingValue);
				}

			} else {

				// As in add, a GUID field missing from the input is filled with a newly generated
				// GUID before the update is sent.
				if (field.getBaseType() == BaseTypes.GUID) {
					cleansedValues.put(field.getName(), GUIDPrimitive.getNewGUID());
				}
			}
		}

		// Execute a remote service to update the values
		ServiceDefinition def = this.getInstanceServiceDefinition("UpdateDataTableEntry");
		ValueCollection params = new ValueCollection();

		if (location != null) {
			params.put("location", new LocationPrimitive(location));
		}
		if (tags != null) {
			params.put("tags", new TagCollectionPrimitive(tags));
		}
		// Source is sent as given, with no default from the security context, and this service
		// sends no sourceType parameter at all.
		params.put("source", new StringPrimitive(source));

		final InfoTable cleansedTable =
				InfoTableInstanceFactory.createInfoTableFromDataShape(this.getDataShape());
		// The remote update receives a one-row table built from the shape, holding the converted
		// values.
		cleansedTable.addRow(cleansedValues);
		params.put("values", new InfoTablePrimitive(cleansedTable));

		this.executeRemoteService(def, params, true);
	}

	@BrilabexServiceDefinition(name = "DeleteDataTableEntry",
			description = "Delete an existing data table entry", category = "DataTableEntries")

	public void DeleteDataTableEntry(

			@BrilabexServiceParameter(name = "values", description = "Data values", baseType = "INFOTABLE",
					aspects = {"isEntityDataShape:true"}) InfoTable values)

					throws Exception {

		// The single-row rule; the row is forwarded unchanged to identify the entry to delete.
		if (values.getRowCount() != 1) {
			throw new Exception(
					"Invalid Number of values provided to DeleteDataTableEntry in " + this.getName());
		}
		// Execute a remote service to delete the data table entry
		ServiceDefinition def = this.getInstanceServiceDefinition("DeleteDataTableEntry");
		ValueCollection params = new ValueCollection();

		// When present, the table is sent whole, without conversion.
		if (values != null) {
			params.put("values", new InfoTablePrimitive(values));
		}

		this.executeRemoteService(def, params, true);

	}

	@BrilabexServiceDefinition(name = "DeleteDataTableEntryByKey",
			description = "Delete an existing data table entry using its key value",
			category = "DataTableEntries")

	public void DeleteDataTableEntryByKey(

			@BrilabexServiceParameter(name = "key", description = "Key Value",
					baseType = "STRING") String key)

					throws Exception {

		// Execute a remote service to delete the data table entry
		ServiceDefinition def = this.getInstanceServiceDefinition("DeleteDataTableEntryByKey");
		ValueCollection params = new ValueCollection();

		// The key is passed through as a string; no local lookup or validation is done.
		params.put("key", new StringPrimitive(key));

		// The remote delete runs first, so a failed delete throws before any change event is
		// raised.
		this.executeRemoteService(def, params, true);

		// Raises a Delete change event for a DataTableEntry, carrying the key, after the remote
		// call returns.
		EntryChangeEventHelper.triggerEntryChangeEvent(this,
				RelationshipTypes.BrilabexRelationshipTypes.DataTableEntry.name(), "Delete", key);
	}

	@BrilabexServiceDefinition(name = "GetDataTableEntry",
			description = "Get an existing data table entry", category = "DataTableEntries")

	@BrilabexServiceResult(
			name = "result", description = "Table entries", baseType = "INFOTABLE",
			aspects = {"isEntityDataShape:true", "isDataTableEntry:true"})
	public InfoTable GetDataTableEntry(

			@BrilabexServiceParameter(name = "values", description = "Data values", baseType = "INFOTABLE",
					aspects = {"isEntityDataShape:true"}) InfoTable values)

					throws Exception {

		// The single-row rule; that row is used as the lookup values for the remote query.
		if (values.getRowCount() != 1) {
			throw new Exception(
					"Invalid Number of values provided to GetDataTableEntry in " + this.getName());
		}
		// Execute a remote service to get the data table entry
		ServiceDefinition def = this.getInstanceServiceDefinition("GetDataTableEntry");
		ValueCollection params = new ValueCollection();

		if (values != null) {
			params.put("values", new InfoTablePrimitive(values));
		}

		// The remote result is returned directly as the entry table.
		return this.executeRemoteService(def, params, true);

	}

	@BrilabexServiceDefinition(name = "GetDataTableEntryByKey",
			description = "Get an existing data table entry using its key value", category = "DataTableEntries")

	@BrilabexServiceResult(
			name = "result", description = "Table entries", baseType = "INFOTABLE",
			aspects = {"isEntityDataShape:true", "isDataTableEntry:true"})
	public InfoTable GetDataTableEntryByKey(

			@BrilabexServiceParameter(name = "key", description = "Key Value",
					baseType = "STRING") String key)

					throws Exception {

		// Execute a remote service to get the data table entry
		ServiceDefinition def = this.getInstanceServiceDefinition("GetDataTableEntryByKey");
		ValueCollection params = new ValueCollection();

		// The key is the only parameter; the matching entry comes back in the returned table.
		params.put("key", new StringPrimitive(key));

		return this.executeRemoteService(def, params, true);
	}

	@BrilabexServiceDefinition(name = "PurgeDataTableEntries",
			description = "Remove all data table entries", category = "Maintenance")

	public void PurgeDataTableEntries() throws Exception {

		// Execute a remote service to purge the data table entries
		ServiceDefinition def = this.getInstanceServiceDefinition("PurgeDataTableEntries");
		ValueCollection params = new ValueCollection();

		// Purge sends no parameters and removes entries on the remote side only; no change event
		// is raised here.
		this.executeRemoteService(def, params, true);

	}

	@BrilabexServiceDefinition(name = "CreateValues",
			description = "Create an empty info table of the correct datashape for this data table", category = "Values")

	@BrilabexServiceResult(name = "Values", description = "Created Infotable",
			baseType = "INFOTABLE", aspects = {"isEntityDataShape:true"})
	public InfoTable CreateValues() throws Exception {

		// Returns a table with the shape's columns and no rows, built locally.
		return InfoTableInstanceFactory.createInfoTableFromDataShape(this.getDataShape());
	}

	@BrilabexServiceDefinition(name = "CreateValuesWithData",
			description = "Create an info table of the correct datashape for this stream and include data values",
			category = "Values")

	@BrilabexServiceResult(name = "Values", description = "Created Infotable",
			baseType = "INFOTABLE", aspects = {"isEntityDataShape:true"})
	public InfoTable CreateValuesWithData(

			@BrilabexServiceParameter(name = "values", description = "Data values (JSON Object)",
					baseType = "JSON") JSONObject values)

					throws Exception {
		// Exactly one row is always added, even when no JSON key matches a field; in that case the
		// row holds no values.
		final InfoTable it =
				InfoTableInstanceFactory.createInfoTableFromDataShape(this.getDataShape());
		final ValueCollection valueCollection = new ValueCollection();

		for (FieldDefinition field : this.getDataShape().getFields().values()) {
			// JSON keys that the shape lacks are ignored; only shape fields present as keys are
			// copied.
			if (values.has(field.getName())) {
				// Each JSON value is converted to the field's base type. For example, a JSON
				// number 5 for a STRING field is converted to a string primitive.
				valueCollection.put(field.getName(), BaseTypes.ConvertToPrimitive(
						values.get(field.getName()), field.getBaseType()));
			}
		}

		it.addRow(valueCollection);

		return it;
	}

	@BrilabexServiceDefinition(name = "GetDataTableEntries",
			description = "Retrieve all table entries up to max items number", category = "Queries")

	@BrilabexServiceResult(
			name = "result", description = "Table entries", baseType = "INFOTABLE",
			aspects = {"isEntityDataShape:true", "isDataTableEntry:true"})
	public InfoTable GetDataTableEntries(

			@BrilabexServiceParameter(name = "maxItems",
					description = "Maximum number of items to return", baseType = "NUMBER",
					aspects = {"defaultValue:500"}) Double maxItems)

					throws Exception {

		if (maxItems == null) {
			// A null maxItems becomes 500, the same value as the defaultValue aspect declared on
			// the parameter.
			maxItems = new Double(500);
		}

		// Execute a remote service to get the data table entries
		ServiceDefinition def = this.getInstanceServiceDefinition("GetDataTableEntries");
		ValueCollection params = new ValueCollection();

		// The limit is sent as a number; it is not checked for being positive or whole.
		params.put("maxItems", new NumberPrimitive(maxItems));

		return this.executeRemoteService(def, params, true);
	}

	@BrilabexServiceDefinition(name = "FindDataTableEntries",
			description = "Retrieve all table entries that match the provided values", category = "Queries")

	@BrilabexServiceResult(
			name = "result", description = "Table entries", baseType = "INFOTABLE",
			aspects = {"isEntityDataShape:true", "isDataTableEntry:true"})
	public InfoTable FindDataTableEntries(

			@BrilabexServiceParameter(name = "values", description = "Data values", baseType = "INFOTABLE",
					aspects = {"isEntityDataShape:true"}) InfoTable values)

					throws Exception {

		// The single-row rule; the row gives the values that entries must match.
		if (values.getRowCount() != 1) {
			throw new Exception(
					"Invalid Number of values provided to FindDataTableEntries in " + this.getName());
		}
		// Execute a remote service to find the matching data table entries
		ServiceDefinition def = this.getInstanceServiceDefinition("FindDataTableEntries");
		ValueCollection params = new ValueCollection();

		if (values != null) {
			params.put("values", new InfoTablePrimitive(values));
		}

		return this.executeRemoteService(def, params, true);
	}

	// Unlike the other entry services, this one has no row-count check and no entity data shape
	// aspect on its parameter, so any table of values is accepted.
	@BrilabexServiceDefinition(name = "DeleteDataTableEntries",
			description = "Delete all table entries that match the provided values", category = "DataTableEntries")

	public void DeleteDataTableEntries(

			@BrilabexServiceParameter(name = "values", description = "Data values",
					baseType = "INFOTABLE") InfoTable values)

					throws Exception {

		// Execute a remote service to delete the matching data table entries
		ServiceDefinition def = this.getInstanceServiceDefinition("DeleteDataTableEntries");
		ValueCollection params = new ValueCollection();

		// A null table leaves the values parameter out entirely; what the remote side then deletes
		// depends on its own handling.
		if (values != null) {
			params.put("values", new InfoTablePrimitive(values));
		}

		this.executeRemoteService(def, params, true);

	}

	@BrilabexServiceDefinition(name = "QueryDataTableEntries",
			description = "Retrieve all table entries that match the query parameters", category = "Queries")

	@BrilabexServiceResult(
			name = "result", description = "Table entries", baseType = "INFOTABLE",
			aspects = {"isEntityDataShape:true", "isDataTableEntry:true"})
	public InfoTable QueryDataTableEntries(

			@BrilabexServiceParameter(name = "values", description = "Data values", baseType = "INFOTABLE",
					aspects = {"isEntityDataShape:true"}) InfoTable values,

			@BrilabexServiceParameter(name = "maxItems",
					description = "Maximum number of items to return", baseType = "NUMBER",
					aspects = {"defaultValue:500"}) Double maxItems,

			@BrilabexServiceParameter(name = "tags", description = "Tags (optional)", baseType = "TAGS",
					aspects = {"tagType:DataTags"}) TagCollection tags,

			@BrilabexServiceParameter(name = "source", description = "Source (optional)",
					baseType = "STRING") String source,

			@BrilabexServiceParameter(name = "query", description = "Query definition", baseType = "QUERY") JSONObject query)

					throws Exception {

		// Null falls back to 500, as in GetDataTableEntries.
		if (maxItems == null) {
			maxItems = new Double(500);
		}

		// Execute a remote service to query the data table entries
		ServiceDefinition def = this.getInstanceServiceDefinition("QueryDataTableEntries");
		ValueCollection params = new ValueCollection();

		// Each optional filter is added only when non-null, so an absent filter is not sent as an
		// empty value.
		if (values != null) {
			params.put("values", new InfoTablePrimitive(values));
		}
		if (source != null) {
			params.put("source", new StringPrimitive(source));
		}
		if (tags != null) {
			params.put("tags", new TagCollectionPrimitive(tags));
		}
		if (query != null) {
			params.put("query", new JSONPrimitive(query));
		}

		// maxItems is always sent, because the default above ensures it is non-null.
		params.put("maxItems", new NumberPrimitive(maxItems));

		return this.executeRemoteService(def, params, true);
	}

	@BrilabexServiceDefinition(name = "SearchDataTableEntries",
			description = "Retrieve all table entries that match the search query parameters", category = "Queries")

	@BrilabexServiceResult(
			name = "result", description = "Table entries", baseType = "INFOTABLE",
			aspects = {"isEntityDataShape:true", "isDataTableEntry:true"})
	public InfoTable SearchDataTableEntries(

			@BrilabexServiceParameter(name = "maxItems",
					description = "Maximum number of items to return", baseType = "NUMBER",
					aspects = {"defaultValue:500"}) Double maxItems,

			@BrilabexServiceParameter(name = "searchExpression", description = "Search expression",
					baseType = "STRING") String searchExpression,

			@BrilabexServiceParameter(name = "tags", description = "Tags (optional)", baseType = "TAGS",
					aspects = {"tagType:DataTags"}) TagCollection tags,

			@BrilabexServiceParameter(name = "query", description = "Query definition",
					baseType = "QUERY") JSONObject query,

			@BrilabexServiceParameter(name = "source", description = "Source (optional)",
					baseType = "STRING") String source)

					throws Exception {

		// The same default of 500 applies here.
		if (maxItems == null) {
			maxItems = new Double(500);
		}

		// Execute a remote service to search the data table entries
		ServiceDefinition def = this.getInstanceServiceDefinition("SearchDataTableEntries");
		ValueCollection params = new ValueCollection();

		// searchExpression, source, tags and query are each sent only when given.
		if (searchExpression != null) {
			params.put("searchExpression", new StringPrimitive(searchExpression));
		}
		if (source != null) {
			params.put("source", new StringPrimitive(source));
		}
		if (tags != null) {
			params.put("tags", new TagCollectionPrimitive(tags));
		}
		if (query != null) {
			params.put("query", new JSONPrimitive(query));
		}

		// maxItems is always present in the request.
		params.put("maxItems", new NumberPrimitive(maxItems));

		return this.executeRemoteService(def, params, true);

	}

	/**
	 * Retrieve dependencies for a thing
	 */
	@Override
	public EntityReferenceTypeMap getDependencies() {
		// Common dependencies
		EntityReferenceTypeMap dependencies = super.getDependencies();

		// The shape name is read from configuration rather than from _dataShape, so it tracks the
		// current setting.
		final String dataShapeName =
				(String) this.getConfigurationData().getValue("Settings", "dataShape");

		// Add our dependencies
		dependencies.addMember(DataShapeManager.getInstance().getEntityDirect(dataShapeName));

		// Holds the inherited dependencies plus the configured data shape as looked up in the
		// manager.
		return dependencies;
	}

	@Override
	public InfoTable getFeedEntries(String identifier, int numEntries) throws Exception {

		// The identifier is ignored; numEntries becomes maxItems, so a request for 20 entries
		// calls GetDataTableEntries(20.0) remotely.
		return this.GetDataTableEntries(new Double(numEntries));
	}

	@Override
	public String getItemEntityName() {
		// Feed items are reported as the DataTableEntry relationship type, the same name used when
		// raising the delete event.
		return RelationshipTypes.BrilabexRelationshipTypes.DataTableEntry.name();
	}

	@Override
	public String getItemCollectionName() {
		// The collection name is the plural DataTableEntries relationship type.
		return RelationshipTypes.BrilabexRelationshipTypes.DataTableEntries.name();
	}

}
