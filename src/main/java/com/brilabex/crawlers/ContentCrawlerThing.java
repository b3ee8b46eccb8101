/*
 * Pulls rows from a configured service on a source thing and rewrites them as entries of this data
 * table. Three configuration tables supply the source thing, the content and detail service names,
 * and the field and tag mappings. initializeCrawler reads that configuration into the protected
 * fields, checks that the named services exist and captures the content service's output data
 * shape; enrichMetadata then copies that shape onto the two proxy services. CrawlEntries uses the
 * same fields: it purges the table, fetches all content through GetExternalContent and turns each
 * row into an entry with createMappedValues and createMappedTags.
 */
package com.brilabex.crawlers;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.MetadataUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.contentmanagement.ImportedEntityCollection;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.datatables.DataTableEntry;
import com.brilabex.datatables.DataTableThing;
import com.brilabex.entities.collections.EntityReferenceTypeMap;
import com.brilabex.entities.utils.ThingUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.ServiceDefinition;
import com.brilabex.metadata.ThingShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinition;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinitions;
import com.brilabex.metadata.annotations.BrilabexDataShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexFieldDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.system.managers.DataShapeManager;
import com.brilabex.things.Thing;
import com.brilabex.types.InfoTable;
import com.brilabex.types.TagCollection;
import com.brilabex.types.TagLink;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.types.primitives.structs.Location;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import org.joda.time.DateTime;
import org.slf4j.Logger;

/**
 * Declares three configuration tables. SourceData holds a single row with the source thing and
 * service names, while TagMappings and FieldMappings hold any number of rows. The mapping column
 * names are string literals here, so any code that reads these columns must use the same
 * spellings.
 */
@BrilabexConfigurationTableDefinitions(

  tables = {
    @BrilabexConfigurationTableDefinition(
      name = ContentCrawlerThing.SOURCE_DATA_TABLE,
      description = "Source Data Settings",
      isMultiRow = false,
      ordinal = 0,

      dataShape
      = @BrilabexDataShapeDefinition(

        fields = {
          @BrilabexFieldDefinition(
            name = ContentCrawlerThing.SOURCE_THING_FIELD,
            description = "Source thing",
            baseType = "THINGNAME",
            aspects = "friendlyName:Source Thing Name",
            ordinal = 1
          ),
          @BrilabexFieldDefinition(
            name = ContentCrawlerThing.CONTENT_SERVICE_FIELD,
            description = "Service name to load external content",
            baseType = "STRING",
            aspects = "friendlyName:Content Service Name",
            ordinal = 2
          ),
          @BrilabexFieldDefinition(
            name = ContentCrawlerThing.DETAIL_SERVICE_FIELD,
            description = "Service name to load external content detail",
            baseType = "STRING",
            aspects = "friendlyName:Detail Service Name",
            ordinal = 3
          ),
        }

      )
    ),

    @BrilabexConfigurationTableDefinition(
      name = ContentCrawlerThing.TAG_MAPPINGS_TABLE,
      description = "Field to Tag Mappings",
      isMultiRow = true,
      ordinal = 1,
      dataShape
      = @BrilabexDataShapeDefinition(

        fields = {
          @BrilabexFieldDefinition(
            name = "sourceFieldName",
            description = "Source field name",
            baseType = "STRING",
            aspects = "friendlyName:Source Field Name",
            ordinal = 0
          ),
          @BrilabexFieldDefinition(
            name = "vocabularyName",
            description = "Vocabulary name",
            baseType = "STRING",
            aspects = "friendlyName:Vocabulary Name",
            ordinal = 1
          )
        }
      )
    ),

    @BrilabexConfigurationTableDefinition(
      name = ContentCrawlerThing.FIELD_MAPPINGS_TABLE,
      description = "Field to Field Mappings",
      isMultiRow = true,
      ordinal = 2,
      dataShape
      = @BrilabexDataShapeDefinition(

        fields = {
          @BrilabexFieldDefinition(
            name = "sourceFieldName",
            description = "Source field name",
            baseType = "STRING",
            aspects = "friendlyName:Source Field Name",
            ordinal = 0
          ),
          @BrilabexFieldDefinition(
            name = "destinationFieldName",
            description = "Destination field name",
            baseType = "STRING",
            aspects = "friendlyName:Destination Field Name",
            ordinal = 1
          )
        }
      )
    )
  }
)
public class ContentCrawlerThing extends DataTableThing {

  public static final String FIELD_MAPPINGS_TABLE = "FieldMappings";

  public static final String TAG_MAPPINGS_TABLE = "TagMappings";

  public static final String SOURCE_DATA_TABLE = "SourceData";

  // Column names within the SourceData table; validateConfiguration, initializeCrawler and
  // getDependencies read values through these constants.
  public static final String SOURCE_THING_FIELD = "sourceThingName";

  public static final String CONTENT_SERVICE_FIELD = "contentServiceName";

  public static final String DETAIL_SERVICE_FIELD = "detailServiceName";

  // Each of these two names must match a name in a service annotation below, because
  // enrichMetadata finds the services to reshape by name.
  public static final String GET_EXTERNAL_CONTENT_SERVICE = "GetExternalContent";

  public static final String GET_EXTERNAL_CONTENT_DETAIL_SERVICE = "GetExternalContentDetail";

  // Lookup set used by enrichMetadata to pick the service definitions whose output data shape is
  // replaced.
  public final static HashSet<String> CONTENT_SERVICES =
    new HashSet<>(
      Arrays.asList(
        new String[] {
          GET_EXTERNAL_CONTENT_SERVICE, GET_EXTERNAL_CONTENT_DETAIL_SERVICE
        })
    );

  protected static Logger _logger = LogUtilities.getInstance().getApplicationLogger(ContentCrawlerThing.class);

  // Starts as an empty shape and is replaced by the content service's output shape in
  // initializeCrawler; enrichMetadata publishes a clone of whatever value it holds when it runs.
  protected DataShapeDefinition _serviceDataShape = new DataShapeDefinition();

  // Stays null until validateConfiguration or initializeCrawler sets it, and every service below
  // dereferences it, so calling them before initialization fails.
  protected Thing _sourceThing = null;

  // The detail service name may stay empty; GetExternalContentDetail treats an empty name as "no
  // detail service".
  protected String _contentService = "";

  protected String _detailService = "";

  protected ContentCrawlerTagMappings _tagMappings = new ContentCrawlerTagMappings();

  protected ContentCrawlerFieldMappings _fieldMappings = new ContentCrawlerFieldMappings();

  @Override
  public void validateConfiguration(final ImportedEntityCollection importedEntityCollections) throws Exception {

    super.validateConfiguration(importedEntityCollections);

    // An empty source thing name means the crawler calls the content services on itself.
    String sourceThingName = (String)(getConfigurationData().getValue(SOURCE_DATA_TABLE,SOURCE_THING_FIELD));

    if(StringUtilities.isNullOrEmpty(sourceThingName)) {
      _sourceThing = this;
    }
    else {

      // If the thing is not found among existing things, the lookup falls back to the things being
      // imported in the same batch. A source thing that is imported alongside the crawler
      // therefore passes validation.
      _sourceThing = ThingUtilities.findThingDirect(sourceThingName);

      if(_sourceThing == null) {

        _sourceThing = (Thing)(importedEntityCollections.get(RelationshipTypes.BrilabexRelationshipTypes.Things).get(sourceThingName));

        if(_sourceThing == null) {
          throw new InvalidRequestException("Invalid Content Crawler Configuration: Source Thing [" + sourceThingName + "] Was Not Found", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        }

      }
    }
  }

  // For each of the two content services, the loop builds a clone of the definition with a clone
  // of _serviceDataShape as its output shape and stores it under the same name. The stored
  // definition object itself is not edited. The detail service is also given the content service's
  // shape.
  @Override
  protected void enrichMetadata(ThingShapeDefinition metadata) throws Exception {

    super.enrichMetadata(metadata);

    ServiceDefinition serviceDefinition;
    String serviceName;

    for(Map.Entry<String,ServiceDefinition> entry : metadata.getServiceDefinitions().entrySet()) {

      serviceDefinition = entry.getValue();
      serviceName = serviceDefinition.getName();

      if(CONTENT_SERVICES.contains(serviceName)) {
        serviceDefinition = serviceDefinition.clone();
        serviceDefinition.setOutputDataShape(_serviceDataShape.clone());
        metadata.getServiceDefinitions().put(serviceName,serviceDefinition);
      }
    }

  }

  // The steps run in this order: load the mappings, resolve the source thing, then validate the
  // services against it. Unlike validateConfiguration, this method does not search imported
  // entities, so the source thing must already exist. A content service is required. A detail
  // service is optional, but if one is named it must exist; only its existence is checked, and its
  // data shape is not captured.
  protected void initializeCrawler() throws Exception {

    _fieldMappings.loadFromConfigurationTable(getConfigurationData().getConfigurationTable(FIELD_MAPPINGS_TABLE));
    _tagMappings.loadFromConfigurationTable(getConfigurationData().getConfigurationTable(TAG_MAPPINGS_TABLE));

    String sourceThingName = (String)(getConfigurationData().getValue(SOURCE_DATA_TABLE,SOURCE_THING_FIELD));

    if(StringUtilities.isNullOrEmpty(sourceThingName)) {
      _sourceThing = this;
    }
    else {
      _sourceThing = ThingUtilities.findThingDirect(sourceThingName);

      if(_sourceThing == null) {
        throw new InvalidRequestException("Invalid Content Crawler Configuration: Source Thing [" + sourceThingName + "] Was Not Found", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
      }
    }

    _contentService = (String)(getConfigurationData().getValue(SOURCE_DATA_TABLE,CONTENT_SERVICE_FIELD));
    _detailService = (String)(getConfigurationData().getValue(SOURCE_DATA_TABLE,DETAIL_SERVICE_FIELD));

    if(StringUtilities.isNullOrEmpty(_contentService)) {
      throw new Exception("Invalid Content Crawler Configuration: A Content Service Must Be Configured");
    }

    ServiceDefinition serviceDefinition = _sourceThing.getInstanceServiceDefinition(_contentService);

    if(serviceDefinition == null) {
      throw new Exception("Invalid Content Crawler Configuration: Invalid Content Service [" + _contentService + "]");
    }

    // The crawler's output shape comes from the content service's definition, which is what
    // enrichMetadata later advertises.
    _serviceDataShape = MetadataUtilities.getDataShapeDefinition(
      DataShapeManager.getInstance(), serviceDefinition
    );

    if(StringUtilities.isNonEmpty(_detailService)) {
      ServiceDefinition detailServiceDefinition = _sourceThing.getInstanceServiceDefinition(_detailService);

      if(detailServiceDefinition == null) {
        throw new Exception("Invalid Content Crawler Configuration: Invalid Detail Service [" + _detailService + "]");
      }
    }
  }

  @Override
  public void initializeEntity() throws Exception {

    // Failures are caught here so that entity initialization finishes. The same checks run again
    // in initializeThing, where their exception does propagate.
    super.initializeEntity();

    try {
      initializeCrawler();
    }
    catch (Exception ex) {
      // ignored here; initializeThing runs the crawler initialization again
    }
  }

  @Override
  public void initializeThing() throws Exception {
    super.initializeThing();

    initializeCrawler();
  }

  @BrilabexServiceDefinition (
    name = GET_EXTERNAL_CONTENT_SERVICE,
    description = "Retrieve all external content",
    category = "Crawl"
  )
  @BrilabexServiceResult (
    name = "result",
    description = "Table entries",
    baseType = "INFOTABLE",
    aspects = "dataShape:Undefined"
  )
  public InfoTable GetExternalContent() throws Exception {
    // The content service is called with an empty parameter collection, so it must need no inputs.
    return _sourceThing.processServiceRequest(_contentService,new ValueCollection());
  }

  @BrilabexServiceDefinition (
    name = GET_EXTERNAL_CONTENT_DETAIL_SERVICE,
    description = "Retrieve a specific external content item by key",
    category = "Crawl"
  )
  @BrilabexServiceResult (
    name = "result",
    description = "Table entries",
    baseType = "INFOTABLE",
    aspects = "dataShape:Undefined"
  )
  public InfoTable GetExternalContentDetail(
    @BrilabexServiceParameter(
      name = "key",
      description = "Content key",
      baseType = "STRING"
    ) String key
  ) throws Exception {

    // When no detail service is configured or the key is null or empty, the method returns an
    // empty table with the "Undefined" shape instead of raising an error. Otherwise the key is
    // passed under the parameter name "key", so the detail service must accept a parameter with
    // exactly that name.
    if(StringUtilities.isNonEmpty(_detailService) && StringUtilities.isNonEmpty(key)) {

      ValueCollection params = new ValueCollection();
      params.put("key", new StringPrimitive(key));

      return _sourceThing.processServiceRequest(_detailService, params);
    }

    return InfoTableInstanceFactory.createInfoTableFromDataShape("Undefined");
  }

  @BrilabexServiceDefinition (
    name = "CrawlEntries",
    description = "Crawl and update the entries",
    category = "Crawl"
  )
  public void CrawlEntries() throws Exception {

    // Each crawl rebuilds the table completely. Existing entries are purged before the content
    // service is called, so rows that no longer appear in the source disappear.
    _engine.purgeEntries();

    DataTableEntry entry;
    ValueCollection contentEntry, mappedValues;
    TagCollection mappedTags;

    InfoTable contentEntries = GetExternalContent();

    for(ValueCollection nextRow : contentEntries.getRows()) {

      contentEntry = nextRow;

      mappedValues = createMappedValues(contentEntry);
      mappedTags = createMappedTags(contentEntry);

      entry = new DataTableEntry();
      // Every entry is stamped with this thing's name as its source, the type Thing, an empty
      // Location, the current time and the mapped tags.
      entry.assignValues(getName(), RelationshipTypes.BrilabexRelationshipTypes.Thing.name(),new Location(), new DateTime(),mappedTags);
      entry.setValues(mappedValues);
      // The entry key is derived from the mapped values according to this table's data shape, so
      // the mappings must fill the key fields.
      entry.createKeyFromValues(getDataShape());

      _engine.addTableEntry(entry);
    }

  }

  // With field mappings, each source field present in the row is copied under its destination
  // name. For example, a mapping title to name turns the row {title:"A", id:5} into {name:"A"}.
  // Without mappings, fields whose names match this table's data shape are copied unchanged. In
  // both cases absent or null source values are skipped rather than stored.
  protected ValueCollection createMappedValues(ValueCollection values) {

    ValueCollection mappedValues = new ValueCollection();

    if(_fieldMappings.size() > 0) {

      IPrimitiveType value;

      for (ContentCrawlerFieldMapping fieldMapping : _fieldMappings.values()) {
        value = values.getPrimitive(fieldMapping.sourceField);

        if (value != null) {
          mappedValues.put(fieldMapping.destinationField, value);
        }
      }

    }
    else {

      IPrimitiveType value;
      for(FieldDefinition field : getDataShape().getFields().values()) {
        value = values.getPrimitive(field.getName());
        if(value != null) {
          mappedValues.put(field.getName(), value);
        }
      }

    }

    return mappedValues;

  }

  // Each tag mapping whose source field is present adds one tag in its vocabulary, using the
  // field's string value. For example, mapping category to Topics on a row with category "News"
  // yields the tag Topics:News. With no tag mappings the returned collection is empty.
  protected TagCollection createMappedTags(ValueCollection values) {

    TagCollection mappedTags = new TagCollection();

    IPrimitiveType value;

    for(ContentCrawlerTagMapping tagMapping : _tagMappings.values()) {
      value = values.getPrimitive(tagMapping.sourceField);

      if(value != null) {
        mappedTags.add(new TagLink(tagMapping.vocabularyName, value.getStringValue()));
      }
    }

    return mappedTags;
  }

  @Override
  public EntityReferenceTypeMap getDependencies() {

    // Adds the configured source thing to the inherited dependencies when one is named. When the
    // name is empty, the crawler depends on nothing extra, because it then uses itself as the
    // source.
    EntityReferenceTypeMap dependencies = super.getDependencies();

    // if there's a source thing specified in the config...add a dependency to it

    String sourceThingName = (String)(getConfigurationData().getValue(SOURCE_DATA_TABLE, SOURCE_THING_FIELD));

    if(StringUtilities.isNonEmpty(sourceThingName)) {
      dependencies.addMember(ThingUtilities.findThingDirect(sourceThingName));
    }

    return dependencies;
  }


}
