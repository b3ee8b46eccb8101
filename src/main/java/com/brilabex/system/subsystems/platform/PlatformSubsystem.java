/*
 * Serves platform statistics, type and aspect catalogs, export file listings, and extension
 * package lookups and deletion as annotated services. The constructor publishes the newest
 * instance through a static field so other code can reach it with getSubsystemInstance.
 * initializeSubsystem records the start time and builds the version and schema strings.
 * getPropertyValue, the metrics table and GetPlatformStats all read those values, so they should
 * run only after initialization. Extension, style, state and entity data comes from the singleton
 * managers at call time and is not cached here.
 */
package com.brilabex.system.subsystems.platform;

import com.brilabex.common.VersionInfo;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.utils.BrilabexMetric;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.collections.RootEntityCollection;
import com.brilabex.entities.utils.ThingShapeUtilities;
import com.brilabex.entities.utils.UserUtilities;
import com.brilabex.extensibility.ExtensionPackage;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.system.ApplicationContext;
import com.brilabex.system.entities.BrilaBexEntityManager;
import com.brilabex.system.managers.ExtensionPackageManager;
import com.brilabex.system.managers.StateDefinitionManager;
import com.brilabex.system.managers.StyleDefinitionManager;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.system.managers.ThingShapeManager;
import com.brilabex.system.subsystems.Subsystem;
import com.brilabex.system.subsystems.eventprocessing.EventProcessingSubsystem;
import com.brilabex.system.subsystems.streamprocessing.StreamProcessingSubsystem;
import com.brilabex.system.subsystems.users.UserManagementSubsystem;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.TagCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.constants.Aspects;
import com.brilabex.types.data.filters.LikeFilter;
import com.brilabex.types.data.sorters.GenericSorter;
import com.brilabex.types.data.sorters.SortCollection;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.NumberPrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.ux.states.StateDefinition;
import com.brilabex.ux.styles.StyleDefinition;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;

public class PlatformSubsystem extends Subsystem {

  /**
   * Name of the subsystem, kept as a public constant so other code can refer to it.
   */
  public static final String SUBSYSTEM_NAME = "PlatformSubsystem";

  // Property names
  public static final String PROPERTY_EVENTQUEUESIZE = "eventQueueSize";
  public static final String PROPERTY_STREAMQUEUESIZE = "streamQueueSize";
  public static final String PROPERTY_MEMORYINUSE = "memoryInUse";
  public static final String PROPERTY_TOTALMEMORYALLOCATED = "totalMemoryAllocated";
  public static final String PROPERTY_SYSTEMSTARTTIME = "systemStartTime";
  public static final String PROPERTY_SYSTEMRUNTIMESINCELASTSTART = "systemRunTime";
  public static final String PROPERTY_THINGWORXSOFTWAREVERSION = "brilabexSoftwareVersion";
  public static final String PROPERTY_THINGWORXSCHEMAVERSION = "brilabexSchemaVersion";
  public static final String PROPERTY_NAMEDUSERCOUNT = "namedUserCount";

  /**
   * Sets which statistics GetPlatformStats puts in its single row; each name must be one that
   * getPropertyValue recognizes, or its value is null.
   */
  String[] PropertyNames = new String[]{PROPERTY_EVENTQUEUESIZE, PROPERTY_STREAMQUEUESIZE,
      PROPERTY_MEMORYINUSE, PROPERTY_TOTALMEMORYALLOCATED, PROPERTY_SYSTEMSTARTTIME,
      PROPERTY_SYSTEMRUNTIMESINCELASTSTART, PROPERTY_THINGWORXSOFTWAREVERSION,
      PROPERTY_THINGWORXSCHEMAVERSION, PROPERTY_NAMEDUSERCOUNT};

  /**
   * A characteristic value accepted by GetBaseTypes that selects the list of result base types.
   */
  public static final String CHARACTERISTIC_RETURNTYPES = "ReturnTypes";
  /**
   * A characteristic value accepted by GetAspects that selects root entity aspects and ignores the
   * base type argument.
   */
  public static final String CHARACTERISTIC_ROOTENTITIES = "RootEntities";

  /**
   * Data shape that GetPlatformStats fills and GetPlatformStatsList describes field by field.
   */
  public static final String DATASHAPE_STATS_WITH_DATATYPES = "SystemStatisticsByDataType";
  /**
   * Set by every constructor call, so it holds the most recently built instance and stays null
   * until one is built.
   */
  public static PlatformSubsystem _currentInstance;
  /**
   * Epoch milliseconds set in initializeSubsystem; it stays 0 until then, so earlier run time
   * readings are measured from the epoch.
   */
  private long _startTime = 0;
  /**
   * Version and schema strings, both null until initializeSubsystem runs, and returned as they are
   * by getPropertyValue.
   */
  private StringPrimitive _version;
  private StringPrimitive _schema;

  // These are thing shapes that have internal ThingTemplates for them, so things implementing
  // them are not counted as things as they will always be present
  public static HashSet<String> internalThingShapes = new HashSet<String>();

  static {
    // Shape names are looked up by exact name in GetThingCount; every entry here lowers the
    // reported thing count by that shape's implementers.
    internalThingShapes.add("DataTable");
    internalThingShapes.add("Stream");
    internalThingShapes.add("Blog");
    internalThingShapes.add("Wiki");
  }

  public PlatformSubsystem() {
    // Any later instance replaces this one as the value returned by getSubsystemInstance.
    PlatformSubsystem._currentInstance = this;
  }

  public static PlatformSubsystem getSubsystemInstance() {
    return _currentInstance;
  }

  @Override
  public void initializeSubsystem() throws Exception {
    // The base class is initialized before this subsystem's own state is set.
    super.initializeSubsystem();

    // The run time and start time statistics are measured from this moment.
    this._startTime = System.currentTimeMillis();

    StringBuilder sb = new StringBuilder(Integer.toString(5));
    sb.append(".");
    sb.append(Integer.toString(0));
    sb.append(".");
    sb.append(Integer.toString(0));
    sb.append(".");
    sb.append(Integer.toString(396));

    this._version = new StringPrimitive(sb.toString());
    // The schema string holds only the integer, with no dots.
    this._schema = new StringPrimitive(Integer.toString(701));
  }

  @Override
  public void startSubsystem() throws Exception {
  }

  @Override
  public void stopSubsystem() throws Exception {
  }

  /**
   * Builds a two-column table of name and description with one row per entry; an empty list gives
   * a table with both fields and no rows.
   */
  protected InfoTable createBaseTypeInfoTableFromList(ArrayList<String> list) {
    InfoTable infoTable = new InfoTable();

    // Set the data shape
    FieldDefinition fd = new FieldDefinition("name", BaseTypes.STRING);
    infoTable.addField(fd);
    fd = new FieldDefinition("description", BaseTypes.STRING);
    infoTable.addField(fd);

    // Build and populate each row
    for (String baseType : list) {
      ValueCollection values = new ValueCollection();
      values.put("name", new StringPrimitive(baseType));
      // The description is the fixed prefix followed by the name, so "STRING" becomes "Built In
      // Base Type: STRING".
      values.put("description", new StringPrimitive("Built In Base Type: " + baseType));
      infoTable.addRow(values);
    }

    // Rows are sorted by name in ascending order, so the caller's list order has no effect on the
    // output.
    SortCollection sorters = new SortCollection();
    sorters.addSort(new GenericSorter("name", true));
    infoTable.sortRows(sorters);
    return infoTable;
  }

  /**
   * Builds name and baseType rows from the given map, and also appends the aspects for one base
   * type when baseType is not null.
   */
  protected InfoTable createAspectInfoTableFromList(HashMap<String, BaseTypes> list, String baseType) {
    InfoTable infoTable = new InfoTable();

    // Set the data shape
    FieldDefinition fd = new FieldDefinition("name", BaseTypes.STRING);
    infoTable.addField(fd);
    fd = new FieldDefinition("baseType", BaseTypes.STRING);
    infoTable.addField(fd);

    // Build and populate each row
    for (String aspectName : list.keySet()) {
      ValueCollection values = new ValueCollection();
      values.put("name", new StringPrimitive(aspectName));
      // Each aspect's own base type enum name goes in the second column.
      values.put("baseType", new StringPrimitive(list.get(aspectName).name()));
      infoTable.addRow(values);
    }

    // Check to see if we want to add the aspects for a given base type
    if (baseType != null) {
      // The name must match a BaseTypes constant exactly; otherwise valueOf throws before any
      // base-type rows are added.
      BaseTypes actualBaseType = BaseTypes.valueOf(baseType);

      HashMap<String, BaseTypes> aspectCollection = Aspects.ASPECTS_BY_BASETYPE.get(actualBaseType);
      // These rows are added alongside the general ones and not merged, so an aspect name found in
      // both maps shows up twice.
      for (String aspectName : aspectCollection.keySet()) {
        ValueCollection values = new ValueCollection();
        values.put("name", new StringPrimitive(aspectName));
        values.put("baseType", new StringPrimitive(aspectCollection.get(aspectName).name()));
        infoTable.addRow(values);
      }
    }

    // The sort runs after both groups of rows are in, so general and base-type aspects end up
    // interleaved by name.
    SortCollection sorters = new SortCollection();
    sorters.addSort(new GenericSorter("name", true));
    infoTable.sortRows(sorters);
    return infoTable;
  }

  /**
   * Lists the export directory files whose names end in type plus ".xml", and returns name, size
   * and last modified date with the suffix removed.
   */
  public InfoTable getExportListing(String type) throws Exception {
    InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("ExportFile");

    File fileDirectory = new File(ApplicationContext.getInstance().getExportDirectory() + "/");
    // The pattern "*" + type + ".xml" is checked against each file's full name before the name is
    // trimmed.
    LikeFilter nameFilter = new LikeFilter("name", "*" + type + ".xml", true, true, false);
    // The filter resolves its field against the ExportFile shape so that it can read the "name"
    // value of each row.
    nameFilter.resolveFields(it.getDataShape());

    File[] filesAndDirs = fileDirectory.listFiles();
    // listFiles returns null when the export path is missing or is not a directory, and then the
    // result is an empty table.
    if (filesAndDirs != null) {
      List<File> filesDirs = Arrays.asList(filesAndDirs);
      for (File file : filesDirs) {
        // Subdirectories are skipped, so only plain files can become rows.
        if (file.isFile()) {
          ValueCollection values = new ValueCollection();
          values.put("name", new StringPrimitive(file.getName()));
          values.put("size", new NumberPrimitive(file.length()));
          values.put("lastModifiedDate", new DatetimePrimitive(file.lastModified()));
          // The full name is put first so the filter sees the ".xml" suffix; files that do not
          // match are dropped before any trimming.
          if (!nameFilter.evaluateFilter(values))
            continue;
          // Removes type.length() + 4 characters, which is the type and ".xml"; for
          // "PlantEntities.xml" with type "Entities", 17 - 12 leaves "Plant".
          String trimmedName = file.getName().substring(0, file.getName().length() - (type.length() + 4));
          values.put("name", new StringPrimitive(trimmedName));
          it.addRow(values);
        }
      }
    }
    return it;
  }

  public long get_startTime() {
    return this._startTime;
  }

  /**
   * Matches the name against the property constants without regard to case and returns the live
   * value; an unrecognized name returns null.
   */
  public IPrimitiveType getPropertyValue(String strName) throws Exception {

    if (strName.equalsIgnoreCase(PROPERTY_EVENTQUEUESIZE))
      return getEventQueueSize();
    if (strName.equalsIgnoreCase(PROPERTY_STREAMQUEUESIZE))
      return getStreamQueueSize();
    if (strName.equalsIgnoreCase(PROPERTY_MEMORYINUSE))
      return getMemoryInUse();
    if (strName.equalsIgnoreCase(PROPERTY_TOTALMEMORYALLOCATED))
      return getTotalMemoryAllocated();
    if (strName.equalsIgnoreCase(PROPERTY_SYSTEMSTARTTIME))
      return getSystemStartTime();
    if (strName.equalsIgnoreCase(PROPERTY_SYSTEMRUNTIMESINCELASTSTART))
      return getSystemRunTime();
    if (strName.equalsIgnoreCase(PROPERTY_THINGWORXSOFTWAREVERSION))
      return this._version;
    if (strName.equalsIgnoreCase(PROPERTY_THINGWORXSCHEMAVERSION))
      return this._schema;
    if (strName.equalsIgnoreCase(PROPERTY_NAMEDUSERCOUNT))
      return UserManagementSubsystem.getSubsystemInstance().getNamedUserCount();

    return null;
  }

  public NumberPrimitive getEventQueueSize() {
    // Reads the event router's current queue length each time, so the value is a snapshot.
    return new NumberPrimitive(EventProcessingSubsystem.getSubsystemInstance().getEventRouter().getQueueSize());
  }

  public NumberPrimitive getStreamQueueSize() {
    return new NumberPrimitive(StreamProcessingSubsystem.getSubsystemInstance().getStreamEntryProcessor()
        .getQueueSize());
  }

  public NumberPrimitive getMemoryInUse() {
    // Used heap is the JVM's current total minus its free memory; 512 MB total with 200 MB free
    // gives 312 MB.
    return new NumberPrimitive(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());
  }

  public NumberPrimitive getTotalMemoryAllocated() {
    // This is the heap the JVM holds right now, which can be less than its maximum.
    return new NumberPrimitive(Runtime.getRuntime().totalMemory());
  }

  public DatetimePrimitive getSystemStartTime() {
    return new DatetimePrimitive(this.get_startTime());
  }

  public StringPrimitive getSystemRunTime() {
    // Elapsed milliseconds since initializeSubsystem recorded the start time.
    Long lg = System.currentTimeMillis() - this.get_startTime();
    Double db = new Double(lg.toString());
    // Divides by 3,600,000 ms per hour, then intValue truncates; 5,400,000 ms is 1.5, reported as
    // "1 hours".
    db = db / (1000 * 60 * 60);
    Integer I = new Integer(db.intValue());

    StringBuilder sblong = new StringBuilder(I.toString());
    sblong.append(" hours");
    return new StringPrimitive(sblong.toString());
  }

  @Override
  protected InfoTable getSubsystemPerformanceMetrics() throws Exception {
    // Builds rows in the BrilabexMetric shape, four queue and memory values plus the thing count,
    // read fresh on each call.
    InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("BrilabexMetric");

    it.addRow(BrilabexMetric.create(PROPERTY_EVENTQUEUESIZE, "Event queue size", getEventQueueSize()));
    it.addRow(BrilabexMetric.create(PROPERTY_STREAMQUEUESIZE, "Stream queue size", getStreamQueueSize()));
    it.addRow(BrilabexMetric.create(PROPERTY_MEMORYINUSE, "Memory in use (bytes)", getMemoryInUse()));
    it.addRow(BrilabexMetric.create(PROPERTY_TOTALMEMORYALLOCATED, "Total memory allocated (bytes)",
        getTotalMemoryAllocated()));

    // The thing count already excludes things implementing the internal shapes.
    it.addRow(BrilabexMetric.create("thingCount", "Thing count", GetThingCount().intValue()));

    return it;
  }

  @BrilabexServiceDefinition(name = "GetThingCount", description = "Return a count of things", category = "Entities")
  @BrilabexServiceResult(name = "result", description = "Count of things", baseType = "INTEGER")
  public Integer GetThingCount() throws Exception {
    // Starts from the size of the whole thing collection and subtracts the implementers of each
    // internal shape.
    RootEntityCollection things = ThingManager.getInstance().getEntityCollection();
    // Things implementing one of the internal thing shapes are not counted as things
    int nThings = things.size();

    for (String template : internalThingShapes)
    {
    	// Each shape is fetched by exact name, and its implementing things are counted and
    	// subtracted from the running total.
    	int count = ThingShapeUtilities.getImplementingThings(ThingShapeManager.getInstance()
    	    .getEntityDirect(template)).size();
    	nThings = nThings - count;
    }

    return nThings;
     
  }

  @BrilabexServiceDefinition(name = "GetEntityExportListing", description = "Return a list of entity exports", category = "Exports")
  @BrilabexServiceResult(name = "result", description = "List of entity exports", baseType = "INFOTABLE", aspects = {"dataShape:ExportFile"})
  public InfoTable GetEntityExportListing() throws Exception {
    // Lists files matching "*Entities.xml", with "Entities.xml" removed from each name.
    return getExportListing("Entities");
  }

  @BrilabexServiceDefinition(name = "GetDataExportListing", description = "Return a list of data exports", category = "Exports")
  @BrilabexServiceResult(name = "result", description = "List of data exports", baseType = "INFOTABLE", aspects = {"dataShape:ExportFile"})
  public InfoTable GetDataExportListing() throws Exception {
    // Lists files matching "*Data.xml", with "Data.xml" removed from each name.
    return getExportListing("Data");
  }

  @BrilabexServiceDefinition(name = "GetBrilabexVersion", description = "Return the current software version", category = "SystemInfo")
  @BrilabexServiceResult(name = "result", description = "Software version", baseType = "STRING")
  public String GetBrilabexVersion() throws Exception {
    // Reads the version from VersionInfo, not from the string built in initializeSubsystem.
    return VersionInfo.toString(true);
  }

  @BrilabexServiceDefinition(name = "GetPlatformStatsList", description = "Return a list of available statistics for the server", category = "Statistics")
  @BrilabexServiceResult(name = "result", description = "List of available statistics", baseType = "INFOTABLE", aspects = {"dataShape:PropertyDefinition"})
  public InfoTable GetPlatformStatsList() throws Exception {

    // Builds one PropertyDefinition row for each field of the statistics data shape, so the list
    // follows that shape and not PropertyNames.
    InfoTable result = InfoTableInstanceFactory.createInfoTableFromDataShape("PropertyDefinition");
    InfoTable dataShape = InfoTableInstanceFactory.createInfoTableFromDataShape(DATASHAPE_STATS_WITH_DATATYPES);
    for (String pName : dataShape.getDataShape().getFields().getNames()) {
      ValueCollection values = new ValueCollection();
      values.put("name", new StringPrimitive(pName));
      FieldDefinition pd = dataShape.getDataShape().getFieldDefinition(pName);
      values.put("description", new StringPrimitive(pd.getDescription()));
      values.put("baseType", new StringPrimitive(pd.getBaseType().name()));
      // The persistence and read-only flags come from the field's aspects, and tags are always an
      // empty string.
      values.put("isPersistent", new BooleanPrimitive(pd.getAspects().getBooleanAspect("isPersistent")));
      values.put("isReadOnly", new BooleanPrimitive(pd.getAspects().getBooleanAspect("isReadOnly")));
      values.put("tags", new StringPrimitive(""));

      result.addRow(values);
    }
    return result;
  }

  @BrilabexServiceDefinition(name = "GetPlatformStats", description = "Return a list of values for statistics on the server", category = "Statistics")
  @BrilabexServiceResult(name = "result", description = "Statistics List", baseType = "INFOTABLE", aspects = {"dataShape:SystemStatisticsByDataType"})
  public InfoTable GetPlatformStats() throws Exception {

    // Produces exactly one row whose columns are the statistic names in PropertyNames.
    InfoTable result = InfoTableInstanceFactory.createInfoTableFromDataShape(DATASHAPE_STATS_WITH_DATATYPES);
    ValueCollection values = new ValueCollection();
    for (String pName : this.PropertyNames) {
      // An unrecognized name stores null, and the version and schema are null before
      // initialization.
      values.put(pName, this.getPropertyValue(pName));
    }
    result.addRow(values);
    return result;
  }

  @BrilabexServiceDefinition(name = "GetExtensionPackageList", description = "Return a list of Extension Packages", category = "Extensions")
  @BrilabexServiceResult(name = "result", description = "list of ExtensionPackages", baseType = "INFOTABLE", aspects = {"dataShape:ExtensionPackage"})
  public InfoTable GetExtensionPackageList() throws Exception {
    // Each registered package adds one row of its own value collection to the ExtensionPackage
    // table.
    InfoTable result = InfoTableInstanceFactory.createInfoTableFromDataShape("ExtensionPackage");
    ExtensionPackageManager manager = ExtensionPackageManager.getInstance();
    for (RootEntity entity : manager.getEntityCollection().values()) {
      // Every entity held by the extension package manager is cast to ExtensionPackage.
      ExtensionPackage extension = (ExtensionPackage) entity;
      result.addRow(extension.toValueCollection());
    }
    return result;
  }

  @BrilabexServiceDefinition(name = "GetAllStyleDefinitions", description = "Return a list of all style definitions", category = "StyleDefinitions")
  @BrilabexServiceResult(name = "result", description = "List of style definitions", baseType = "JSON")
  public JSONObject GetAllStyleDefinitions() throws Exception {
    // Keys are definition names, so two definitions with the same name leave only the one
    // processed last.
    JSONObject jsonResult = JSONUtilities.createJSON();
    for (Object entity : StyleDefinitionManager.getInstance().getEntityCollection().values()) {
      StyleDefinition styleDefinition = (StyleDefinition) entity;
      JSONObject jsonObject = (styleDefinition).toJSON();
      jsonResult.put(styleDefinition.getName(), jsonObject);
    }
    return jsonResult;
  }

  @BrilabexServiceDefinition(name = "GetAllStateDefinitions", description = "Return a list of all state definitions", category = "StateDefinitions")
  @BrilabexServiceResult(name = "result", description = "List of state definitions", baseType = "JSON")
  public JSONObject GetAllStateDefinitions() throws Exception {
    // Keys are definition names, and each value is that state definition's JSON form.
    JSONObject jsonResult = JSONUtilities.createJSON();
    for (Object entity : StateDefinitionManager.getInstance().getEntityCollection().values()) {
      StateDefinition stateDefinition = (StateDefinition) entity;
      JSONObject jsonObject = (stateDefinition).toJSON();
      jsonResult.put(stateDefinition.getName(), jsonObject);
    }
    return jsonResult;
  }

  @BrilabexServiceDefinition(name = "GetEntityCount", description = "Return a list of entity types and a count of how many are implemented", category = "Entities")
  @BrilabexServiceResult(name = "result", description = "List of entity types", baseType = "INFOTABLE", aspects = {"dataShape:EntityCount"})
  public InfoTable GetEntityCount(@BrilabexServiceParameter(name = "type", description = "Entity type (*, Things, DataShapes, etc.)", baseType = "STRING") String type, @BrilabexServiceParameter(name = "modelTags", description = "Model Tags", baseType = "TAGS", aspects = {"tagType:ModelTags"}) TagCollection modelTags) throws Exception {
    // A null, empty or wildcard type returns counts for every entity type; any other value asks
    // for that one type.
    if (StringUtilities.isNullOrEmptyOrWildcard(type)) {
      return BrilaBexEntityManager.getInstance().getAllEntityCounts(modelTags);
    } else {
      return BrilaBexEntityManager.getInstance().getEntityCount(type, modelTags);
    }
  }


  @BrilabexServiceDefinition(name = "GetBaseTypes", description = "Return a list of valid base types", category = "BaseTypes")
  @BrilabexServiceResult(name = "result", description = "List of base types", baseType = "INFOTABLE", aspects = {"dataShape:EntityList"})
  public InfoTable GetBaseTypes(@BrilabexServiceParameter(name = "characteristic", description = "Usage type (PropertyDefinition, FieldDefinition, etc.)", baseType = "STRING") String characteristic) throws Exception {
	  
	  // characteristic must not be null because equalsIgnoreCase is called on it; matching ignores
	  // case.
	  if (characteristic.equalsIgnoreCase("*")) {
		  return createBaseTypeInfoTableFromList(BaseTypes.GetBaseTypeList());	  
	  } else if (characteristic.equalsIgnoreCase(RelationshipTypes.BrilabexRelationshipTypes.PropertyDefinitions.name())) {
		  return createBaseTypeInfoTableFromList(BaseTypes.GetPropertyDefinitionBaseTypeList());	  
	  } else if (characteristic.equalsIgnoreCase(RelationshipTypes.BrilabexRelationshipTypes.ParameterDefinitions.name())) {
		  return createBaseTypeInfoTableFromList(BaseTypes.GetParameterDefinitionBaseTypeList());	  
	  } else if (characteristic.equalsIgnoreCase(RelationshipTypes.BrilabexRelationshipTypes.FieldDefinitions.name())) {
		  return createBaseTypeInfoTableFromList(BaseTypes.GetFieldDefinitionBaseTypeList());	  
	  } else if (characteristic.equalsIgnoreCase(CHARACTERISTIC_RETURNTYPES)) {
		  return createBaseTypeInfoTableFromList(BaseTypes.GetResultTypeBaseTypeList());
	  } else {
		  // An unrecognized characteristic gives a new InfoTable with no fields and no rows.
		  return new InfoTable();
	  }
  }

  @BrilabexServiceDefinition(name = "GetAspects", description = "Return a list of valid aspects", category = "Aspects")
  @BrilabexServiceResult(name = "result", description = "List of aspects", baseType = "INFOTABLE", aspects = {"dataShape:EntityList"})
  public InfoTable GetAspects(@BrilabexServiceParameter(name = "baseType", description = "Base type (STRING, NUMBER, BOOLEAN, etc.)", baseType = "STRING") String baseType, @BrilabexServiceParameter(name = "characteristic", description = "Usage type (PropertyDefinition, FieldDefinition, etc.)", baseType = "STRING") String characteristic) throws Exception {

	  // "*" and RootEntities pass null for the base type, so the baseType argument is ignored for
	  // them.
	  if (characteristic.equalsIgnoreCase("*")) {
		  return createAspectInfoTableFromList(Aspects.ALL_ASPECTS, null);	  
	  } else if (characteristic.equalsIgnoreCase(RelationshipTypes.BrilabexRelationshipTypes.PropertyDefinitions.name())) {
		  // For these characteristics a non-null baseType adds the aspects specific to that type.
		  return createAspectInfoTableFromList(Aspects.PROPERTY_DEFINITION_ASPECTS, baseType);
	  } else if (characteristic.equalsIgnoreCase(RelationshipTypes.BrilabexRelationshipTypes.EventDefinitions.name())) {
		  return createAspectInfoTableFromList(Aspects.EVENT_DEFINITION_ASPECTS, baseType);
	  } else if (characteristic.equalsIgnoreCase(RelationshipTypes.BrilabexRelationshipTypes.ServiceDefinitions.name())) {
		  return createAspectInfoTableFromList(Aspects.SERVICE_DEFINITION_ASPECTS, baseType);
	  } else if (characteristic.equalsIgnoreCase(RelationshipTypes.BrilabexRelationshipTypes.ParameterDefinitions.name())) {
		  return createAspectInfoTableFromList(Aspects.PARAMETER_DEFINITION_ASPECTS, baseType);
	  } else if (characteristic.equalsIgnoreCase(RelationshipTypes.BrilabexRelationshipTypes.FieldDefinitions.name())) {
		  return createAspectInfoTableFromList(Aspects.FIELD_DEFINITION_ASPECTS, baseType);
	  } else if (characteristic.equalsIgnoreCase(CHARACTERISTIC_ROOTENTITIES)) {
		  return createAspectInfoTableFromList(Aspects.ROOT_ENTITY_ASPECTS, null);
	  } else {
		  // An unrecognized characteristic returns an empty table with no data shape fields.
		  return new InfoTable();
	  }
  }

  @BrilabexServiceDefinition(name = "GetExtensionPackageDetails", description = "Return a list of Extensions associated with the specified ExtensionPackage", category = "Extensions")
  @BrilabexServiceResult(name = "result", description = "list of ExtensionPackages", baseType = "INFOTABLE", aspects = {"dataShape:EntityDescriptor"})
  public InfoTable GetExtensionPackageDetails(@BrilabexServiceParameter(name = "packageName", description = "ExtensionPackage name", baseType = "STRING") String packageName) throws Exception {
    ExtensionPackageManager manager = ExtensionPackageManager.getInstance();
    // Looks up the package by name; an unknown name gives an empty table and not an error.
    ExtensionPackage xPackage = manager.getEntityDirect(packageName);
    InfoTable result;
    if (xPackage != null) {
      result = xPackage.GetExtensionDetails();
    }
    else {
      result = new InfoTable();
    }
    return result;
  }

  @BrilabexServiceDefinition(name = "GetExtensionsInUse", description = "Return a list of Extensions associated with the specified ExtensionPackage that are being used", category = "Extensions")
  @BrilabexServiceResult(name = "result", description = "list of Extensions being used", baseType = "INFOTABLE", aspects = {"dataShape:NetworkConnection"})
  public InfoTable GetExtensionsInUse(@BrilabexServiceParameter(name = "packageName", description = "ExtensionPackage name", baseType = "STRING") String packageName) throws Exception {
    ExtensionPackageManager manager = ExtensionPackageManager.getInstance();
    // Same lookup as the details service; a missing package returns an empty InfoTable.
    ExtensionPackage xPackage = manager.getEntityDirect(packageName);
    InfoTable result;
    if (xPackage != null) {
      result = xPackage.GetExtensionsInUse();
    }
    else {
      result = new InfoTable();
    }
    return result;
  }

  @BrilabexServiceDefinition(name = "DeleteExtensionPackage", description = "Deletes the specified ExtensionPackage and all associated Extensions if not in use", category = "Extensions")
  public void DeleteExtensionPackage(@BrilabexServiceParameter(name = "packageName", description = "ExtensionPackage name", baseType = "STRING") String packageName) throws Exception {
  	// Admin membership is checked under the caller's own context before any privilege is raised.
  	UserUtilities.validateAdminMembership();
	try {
      // The deletion itself runs under a super user context once admin membership has been checked
      ThreadLocalContext.setSecurityContext(SecurityContext.createSuperUserContext());
      ExtensionPackageManager manager = ExtensionPackageManager.getInstance();
      // The third argument is passed as false; the outcome when extensions are still in use
      // depends on the manager.
      manager.deleteEntity(packageName, "Deleting extension package", false);
    }
    finally {
      // Runs whether or not the deletion throws, so the super user context is removed from the
      // thread either way.
      ThreadLocalContext.clearSecurityContext();
    }
  }
}
