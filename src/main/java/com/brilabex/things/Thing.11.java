package com.brilabex.things;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.collections.EntityReferenceCollection;
import com.brilabex.entities.interfaces.IAlertProvider;
import com.brilabex.entities.interfaces.IBindingProvider;
import com.brilabex.entities.interfaces.IEventMetadataProvider;
import com.brilabex.entities.interfaces.IEventProvider;
import com.brilabex.entities.interfaces.IPropertyProvider;
import com.brilabex.entities.interfaces.IServiceProvider;
import com.brilabex.entities.utils.NetworkUtilities;
import com.brilabex.entities.utils.ThingUtilities;
import com.brilabex.implementation.ThingShapeImplementation;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.annotations.BrilabexEventDefinition;
import com.brilabex.metadata.annotations.BrilabexEventDefinitions;
import com.brilabex.metadata.annotations.BrilabexHandlerDefinition;
import com.brilabex.metadata.annotations.BrilabexHandlerDefinitions;
import com.brilabex.metadata.annotations.BrilabexPropertyDefinition;
import com.brilabex.metadata.annotations.BrilabexPropertyDefinitions;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.streams.StreamThing;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.things.alerts.AlertConfigurationCollection;
import com.brilabex.things.bindings.collections.LocalPropertyBindingCollection;
import com.brilabex.things.bindings.collections.RemoteEventBindingCollection;
import com.brilabex.things.bindings.collections.RemotePropertyBindingCollection;
import com.brilabex.things.bindings.collections.RemoteServiceBindingCollection;
import com.brilabex.things.properties.ThingProperty;
import com.brilabex.thingshape.ThingShapeInstance;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.TagCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.ImagePrimitive;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.types.primitives.TagCollectionPrimitive;
import com.brilabex.types.primitives.structs.Location;
import com.brilabex.types.primitives.structs.VTQ;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Built-in metadata properties are read-only and not persisted. Their values are taken from the
 * entity itself, as SetTags and AddTags do for "tags".
 */
@BrilabexPropertyDefinitions(properties = { 
		@BrilabexPropertyDefinition(name = "name", description = "Thing name",     		baseType = "STRING", 		category = "Metadata", isLocalOnly=true, aspects={"isPersistent:false","isReadOnly:true","isBuiltIn:true"}),
		@BrilabexPropertyDefinition(name = "description", description = "Thing description",     baseType = "STRING", 		category = "Metadata", isLocalOnly=true, aspects={"isPersistent:false","isReadOnly:true","isBuiltIn:true"}),
		@BrilabexPropertyDefinition(name = "thingTemplate", description = "Thing Template",     baseType = "THINGTEMPLATENAME", 		category = "Metadata", isLocalOnly=true, aspects={"isPersistent:false","isReadOnly:true","isBuiltIn:true"}),
		@BrilabexPropertyDefinition(name = "tags", description = "Thing Tags",            baseType = "TAGS", 		category = "Metadata", isLocalOnly=true, aspects={"isPersistent:false","isReadOnly:true","tagType:ModelTags","isBuiltIn:true"})
})
@BrilabexEventDefinitions(events = { 
		@BrilabexEventDefinition(name = "DataChange", description = "Data change event", dataShape="DataChangeEvent",category = "Data", isInvocable = false, isPropertyEvent=true, isLocalOnly=true),
		@BrilabexEventDefinition(name = "AnyDataChange", description = "Data change event for any property", dataShape="AnyDataChangeEvent", category = "Data", isInvocable = false, isPropertyEvent=false, isLocalOnly=true),
		@BrilabexEventDefinition(name = "ThingStart", description = "Thing start event", dataShape="ThingStartEvent", category = "Lifecycle", isInvocable = false, isPropertyEvent=false, isLocalOnly=true),
		@BrilabexEventDefinition(name = "Alert", description = "Alert event", dataShape="AlertEvent", category = "Alerts", isInvocable = false, isPropertyEvent=true, isLocalOnly=true),
		@BrilabexEventDefinition(name = "AlertReset", description = "Alert reset event", dataShape="AlertEvent", category = "Alerts", isInvocable = false, isPropertyEvent=true, isLocalOnly=true),
		@BrilabexEventDefinition(name = "AlertAck", description = "Alert acknowledge event", dataShape="AlertEvent", category = "Alerts", isInvocable = false, isPropertyEvent=true, isLocalOnly=true)
})
@BrilabexHandlerDefinitions(handlers = {
		@BrilabexHandlerDefinition(name="Script", description="Script handler",  isUserDefinable=true, className = "com.brilabex.dsl.DSLServiceHandler"),
		@BrilabexHandlerDefinition(name="Reflection", description="Reflection handler", isUserDefinable=false, className = "com.brilabex.handlers.ReflectionServiceHandler")
})
public class Thing extends RootEntity implements IServiceProvider, IPropertyProvider, IEventProvider, IEventMetadataProvider, IBindingProvider, IAlertProvider {

	protected static Logger _logger = LogUtilities.getInstance().getApplicationLogger(Thing.class);

	@BrilabexServiceDefinition ( isLocalOnly = true, name="GetPublished", description="Get published thing for federation", category="Federation")
	@BrilabexServiceResult ( name="result", description="Publishing status for this thing", baseType="BOOLEAN" )
	public Boolean GetPublished() throws Exception {
		return isPublished();
	}

	@Override
	@BrilabexServiceDefinition ( isLocalOnly = true, name="SetTags", description="Overwrite/set the tags for an entity", category="Metadata" )
	public void SetTags( @BrilabexServiceParameter( name="tags", description="Tags for an entity", baseType="TAGS",aspects={"tagType:ModelTags"} ) TagCollection tags ) throws Exception {
		super.SetTags(tags);
		// The built-in read-only "tags" property is refreshed after the base call, so it mirrors
		// the tag set just written.
		this.internalGetProperty("tags").setVTQ(new VTQ(new TagCollectionPrimitive(this.getTags())));
	}

	@Override
	@BrilabexServiceDefinition ( isLocalOnly = true, name="AddTags", description="Append additional tags to an entity", category="Metadata" )
	public void AddTags( @BrilabexServiceParameter( name="tags", description="Tags for an entity", baseType="TAGS",aspects={"tagType:ModelTags"} ) TagCollection tags ) throws Exception {
		super.AddTags(tags);
		// Same refresh as SetTags, so the "tags" property also reflects appended tags.
		this.internalGetProperty("tags").setVTQ(new VTQ(new TagCollectionPrimitive(this.getTags())));
	}

	@BrilabexServiceDefinition ( name="GetThingRelationships", description="Return a list of all the things referenced by this thing", category="Relationships")
	@BrilabexServiceResult(name="result", description="Thing connections", baseType="INFOTABLE", aspects={"dataShape:ThingRelationship"})
	public InfoTable GetThingRelationships(
			@BrilabexServiceParameter(name="maxDepth", description="Maximum depth to search", baseType="INTEGER") Integer maxDepth) throws Exception  {
		// A null or zero depth falls back to 10. A negative depth is not corrected, but the direct
		// links of this thing are still listed, because the check before each descent only limits
		// going deeper.
		if (maxDepth == null || maxDepth == 0) maxDepth = 10;
		InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("ThingRelationship");
		ValueCollection values = new ValueCollection();
		// The first row stands for this thing itself. It has an empty "from" and "name" so it can
		// be told apart from the link rows added below.
		values.put("from", new StringPrimitive(""));
		values.put("to", new StringPrimitive(this.getName()));
		values.put("name", new StringPrimitive(""));	
		values.put("thingTemplate", new StringPrimitive(this.getThingTemplateName()));
		values.put("avatar", new StringPrimitive(this.GetAvatarURL()));
		it.addRow(values);
		
		ThingManager thingManager = ThingManager.getInstance();
		
		this.loadThingRelationships(thingManager,this,0,maxDepth,it);
		
		return it;
	}

	// Follows every THINGNAME-typed property to the thing it names and adds one row per link. No
	// visited set is kept, so a thing reached by several paths, or through a cycle, gives a row
	// each time. Only maxDepth ends the walk. For example, with maxDepth 2, links of this thing
	// and links of its children are listed, but nothing deeper.
	protected void loadThingRelationships(ThingManager thingManager,Thing thing,int depth,int maxDepth,InfoTable it) {

		for(ThingProperty property: thing.getProperties().values()){
			if(property.getPropertyDefinition().getBaseType() == BaseTypes.THINGNAME){
				String thingName = property.getValue().getStringValue();
				Thing childThing = thingManager.getEntity(thingName);
				// A property naming a thing that cannot be found adds no row, and the walk does
				// not go past it.
				if(childThing != null){
					ValueCollection values = new ValueCollection();
					values.put("from", new StringPrimitive(thing.getName()));
					values.put("to", new StringPrimitive(childThing.getName()));
					values.put("name", new StringPrimitive(property.getPropertyDefinition().getName()));	
					values.put("thingTemplate", new StringPrimitive(childThing.getThingTemplateName()));
					values.put("avatar", new StringPrimitive(childThing.GetAvatarURL()));
					it.addRow(values);

					// stop descending once the requested depth is reached
					if (depth + 1 < maxDepth) {
						loadThingRelationships(thingManager,childThing,depth + 1,maxDepth,it);
					}
				}
			}
		}
	}

	@BrilabexServiceDefinition ( isLocalOnly = true, name="GetNetworks", description="Get the networks associated with a thing", category="Networks" )
	@BrilabexServiceResult ( name="networks", description="Networks", baseType="INFOTABLE", aspects={"dataShape:EntityList"} )
	public InfoTable GetNetworks() throws Exception {
		InfoTable result = InfoTableInstanceFactory.createInfoTableFromDataShape("EntityList");
		EntityReferenceCollection networks = NetworkUtilities.getNetworks(this.getName());

		for(EntityReference networkReference: networks) {
			ValueCollection values = new ValueCollection();
			values.put("name", new StringPrimitive(networkReference.getName()));
			values.put("description", new StringPrimitive(networkReference.getDescription()));
			result.addRow(values);
		}

		return result;
	}

	@BrilabexServiceDefinition ( isLocalOnly = true, name="IsInNetwork", description="Check to see if a thing is in a specific network", category="Networks" )
	@BrilabexServiceResult ( name="result", description="Result", baseType="BOOLEAN" )
	public Boolean IsInNetwork( @BrilabexServiceParameter( name="network", description="Network name", baseType="STRING") String network) throws Exception 
	{
		return NetworkUtilities.isInNetwork(this.getName(), network);
	}

	@BrilabexServiceDefinition ( isLocalOnly = true, name="HavePropertiesChangedSince", description="Has any property changed since a given time", category="Properties" )
	@BrilabexServiceResult ( name="result", description="Result", baseType="BOOLEAN" )
	public Boolean HavePropertiesChangedSince( @BrilabexServiceParameter( name="timestamp", description="Timestamp to compare",baseType="DATETIME") DateTime timestamp) throws Exception 
	{
		for(ThingProperty property: this.getProperties().values()) 
		{
			// Only a time strictly after the given timestamp counts, so a property written exactly
			// at that time does not. A thing with no properties returns false.
			if (property.getTime().isAfter(timestamp)) return true;
		}

		return false;
	}

	@BrilabexServiceDefinition ( isLocalOnly = true, name="WritePropertiesToStream", description="Store properties of this thing to a stream", category="Data" )
	public void WritePropertiesToStream( @BrilabexServiceParameter( name="name", description="Stream name", baseType="THINGNAME", aspects={"thingTemplate:Stream"} ) String name,
			@BrilabexServiceParameter( name="tags", description="Tags", baseType="TAGS",aspects={"tagType:DataTags"} ) TagCollection tags) throws Exception 
	{
		try {
			Thing thing = ThingUtilities.findThing(name);
			if (thing == null) throw new Exception("Stream [" + name + "] does not exist");
			if (!(thing instanceof StreamThing)) throw new Exception("Thing [" + name + "] is not a stream");

			StreamThing stream = (StreamThing)thing;
			DataShapeDefinition dataShape = stream.getDataShape();

			ValueCollection values = new ValueCollection();
			// Only stream fields that match a property name on this thing are filled. Fields with
			// no matching property are left out of the entry, and properties the stream does not
			// define are ignored.
			for(FieldDefinition field: dataShape.getFields().values()){
				ThingProperty prop = this.internalGetProperty(field.getName());
				if (prop != null) values.put(field.getName(),prop.getValue());
			}

			// The entry is stamped with the current time and an empty location, and this thing's
			// name is recorded as its source.
			stream.addStreamEntry(DateTime.now(), new Location(), this.getName(), null,tags, values);

		} catch(Exception ex) {
			Thing._logger.error("queryStreamEntries: " + ex.getMessage());
			throw ex;
		}
	}

	@BrilabexServiceDefinition ( isLocalOnly = true, name="GetThingSummaryInformation", description="Get thing summary information", category="Metadata" )
	@BrilabexServiceResult ( name="Summary", description="Thing summary information", baseType="INFOTABLE", aspects={"dataShape:Thing"} )
	public InfoTable GetThingSummaryInformation() throws Exception{
		return this.toInfoTable();
	}


	@Override
	public DateTime GetAvatarDate(){

		byte[] content = this.getAvatarContent();
		// With no own avatar, the date is taken from the template, matching the fallback in
		// GetAvatar. Otherwise the thing's last-modified date is used.
		if(content.length == 0){
			return this.getThingTemplate().GetAvatarDate();
		}
		return this.getLastModifiedDate();
	}

	@Override
	@BrilabexServiceDefinition (isLocalOnly = true,  name="GetAvatar", description="Get avatar image", category="Metadata" )
	@BrilabexServiceResult ( name="Avatar", description="Entity avatar", baseType="IMAGE" )
	public ImagePrimitive GetAvatar() {

		// The avatar comes from the first non-empty source in this order: this thing, then its
		// template, then the ThingManager default.
		byte[] content = this.getAvatarContent();
		if(content.length == 0){
			content = this.getThingTemplate().getAvatarContent();
			if(content.length == 0){
				content = ThingManager.getInstance().getAvatarContent();
			}
		}
		return new ImagePrimitive(content);
	}



	@Override
	@BrilabexServiceDefinition (isLocalOnly = true,  name="GetHomeMashup", description="Get home mashup", category="Mashups" )
	@BrilabexServiceResult ( name="HomeMashup", description="Home mashup", baseType="MASHUPNAME" )
	public String GetHomeMashup() {

		String homeMashup = this.getHomeMashup();

		// Falls back to the template's home mashup. The result is never null, only empty when
		// neither thing nor template sets one.
		if(StringUtilities.isNullOrEmpty(homeMashup)){
			homeMashup = this.getThingTemplate().getHomeMashup();

			if(StringUtilities.isNullOrEmpty(homeMashup)){
				homeMashup = "";
			}
		}

		return homeMashup;
	}

	@Override
	public ValueCollection toValueCollection(){

		ValueCollection values = super.toValueCollection();

		values.put("thingTemplate", new StringPrimitive(this.getThingTemplate().getName()));
		values.put("enabled", new BooleanPrimitive(this.isEnabled()));

		// If the implemented shapes cannot be read, the row is still returned, just without that
		// column.
		try {
			values.put("implementedShapes", new InfoTablePrimitive(this.GetImplementedShapes()));
		} catch (Exception e) {
			// do nothing
		}

		return values;
	}

	@Override
	public InfoTable toInfoTable(){

		// Returns null when the table cannot be built, so GetThingSummaryInformation may also
		// return null.
		try {
			InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("Thing");
			it.addRow(this.toValueCollection());
			return it;
		} catch (Exception ex) {}
		return null;
	}

	// Builds an unsaved Thing from its XML element. Each missing child section leaves an empty
	// collection in place rather than null.
	public static Thing fromXML(Element element) throws Exception {

		Thing entity = new Thing();

		entity.readRootEntityFromXML(element);
		String thingTemplateName = element.getAttribute("thingTemplate");
		String thingPackageName = "";
		String identifier = element.getAttribute("identifier");
		try {
			// A published flag that is missing or cannot be parsed means not published.
			entity.setPublished(StringUtilities.parseBoolean(element.getAttribute("published")));
		} catch(Exception eParse) {
			entity.setPublished(false);
		}

		// A missing template name is stored as an empty string rather than null.
		if (StringUtilities.isNullOrEmpty(thingTemplateName)) {
			thingTemplateName = "";
			thingPackageName = element.getAttribute("thingPackage");
			if (StringUtilities.isNullOrEmpty(thingPackageName)) thingPackageName = "";
		}

		EntityReferenceCollection implementedShapes = new EntityReferenceCollection();
		Element eImplementedShapes = XMLUtilities.getChildElementByTagName(element, BrilabexRelationshipTypes.ImplementedShapes.name());
		if (eImplementedShapes != null) {
			ArrayList<Element> nlImplementedShapes = XMLUtilities.getChildElementsByTagName(eImplementedShapes, BrilabexRelationshipTypes.ImplementedShape.name());
			for (int i = 0; i < nlImplementedShapes.size(); i++) {
				Element eShape = nlImplementedShapes.get(i);
				// A shape reference with no explicit type is treated as a ThingShape.
				EntityReference implementedShape = EntityReference.fromXMLWithDefault(eShape, BrilabexRelationshipTypes.ThingShape);
				implementedShapes.addMember(implementedShape);
			}
		}

		Element elementInstanceShape = XMLUtilities.getChildElementByTagName(element, BrilabexRelationshipTypes.ThingShape.name());
		ThingShapeImplementation thingShape = new ThingShapeImplementation();
		if (elementInstanceShape != null) thingShape = ThingShapeImplementation.fromXML(elementInstanceShape);

		LocalPropertyBindingCollection localPropertyBindings = new LocalPropertyBindingCollection();
		Element eLocalPropertyBindings = XMLUtilities.getChildElementByTagName(element, BrilabexRelationshipTypes.PropertyBindings.name());
		if (eLocalPropertyBindings != null) localPropertyBindings = LocalPropertyBindingCollection.fromXML(eLocalPropertyBindings);

		RemotePropertyBindingCollection oldRemotePropertyBindings = new RemotePropertyBindingCollection();
		// Remote property bindings in the older layout sit inside the PropertyBindings element and
		// are read from it here.
		if (eLocalPropertyBindings != null) oldRemotePropertyBindings = RemotePropertyBindingCollection.fromLegacyXML(eLocalPropertyBindings);

		RemotePropertyBindingCollection remotePropertyBindings = new RemotePropertyBindingCollection();
		Element eRemotePropertyBindings = XMLUtilities.getChildElementByTagName(element, BrilabexRelationshipTypes.RemotePropertyBindings.name());
		if (eRemotePropertyBindings != null) remotePropertyBindings = RemotePropertyBindingCollection.fromXML(eRemotePropertyBindings);

		// Bindings from the older layout are merged into the newer collection, so both layouts
		// load into a single set.
		remotePropertyBindings.putAll(oldRemotePropertyBindings);

		RemoteServiceBindingCollection remoteServiceBindings = new RemoteServiceBindingCollection();
		Element eRemoteServiceBindings = XMLUtilities.getChildElementByTagName(element, BrilabexRelationshipTypes.RemoteServiceBindings.name());
		if (eRemoteServiceBindings != null) remoteServiceBindings = RemoteServiceBindingCollection.fromXML(eRemoteServiceBindings);

		RemoteEventBindingCollection remoteEventBindings = new RemoteEventBindingCollection();
		Element eRemoteEventBindings = XMLUtilities.getChildElementByTagName(element, BrilabexRelationshipTypes.RemoteEventBindings.name());
		if (eRemoteEventBindings != null) remoteEventBindings = RemoteEventBindingCollection.fromXML(eRemoteEventBindings);

		AlertConfigurationCollection alertConfigurationSettings = new AlertConfigurationCollection();
		Element eAlertConfigurationSettings = XMLUtilities.getChildElementByTagName(element, BrilabexRelationshipTypes.AlertConfigurations.name());
		if (eAlertConfigurationSettings != null) alertConfigurationSettings = AlertConfigurationCollection.fromXML(eAlertConfigurationSettings);

		entity.setLocalPropertyBindings(localPropertyBindings);
		entity.setRemotePropertyBindings(remotePropertyBindings);
		entity.setRemoteServiceBindings(remoteServiceBindings);
		entity.setRemoteEventBindings(remoteEventBindings);

		entity.setAlertConfigurations(alertConfigurationSettings);

		entity.setThingTemplateName(thingTemplateName);
		entity.setIdentifier(identifier);

		entity.setInstanceShape(new ThingShapeInstance(thingShape));
		entity.setImplementedThingShapes(implementedShapes);

		// The ID from XML is not kept. The loaded entity starts with no ID.
		entity.setID(null);

		try {
			// Unlike published, a missing or unparsable enabled flag defaults to enabled.
			entity.setEnabled(StringUtilities.parseBoolean(element.getAttribute("enabled")));
		} catch(Exception eParse) {
			entity.setEnabled(true);
		}

		Element elementProperties = XMLUtilities.getChildElementByTagName(element, BrilabexRelationshipTypes.ThingProperties.name());
		if (elementProperties != null) {
			// Initial property values are applied last, after the template name and shapes have
			// been set on the entity.
			entity.setInitialValues(elementProperties);
		}

		return entity;
	}

	@Override
	public Element toXML(Document doc, String name) throws Exception {
		return this.toXMLGeneric(doc, name, false);
	}

	@Override
	public Element toXMLExport(Document doc, String name) throws Exception {
		// Export differs from toXML in two ways: it passes true to the shared writer, and it
		// appends configuration changes to the element.
		Element element = this.toXMLGeneric(doc,name,true);
		this.writeConfigurationChangesToXML(element);
		return element;
	}
}
