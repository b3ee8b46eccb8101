/*
 * Entity that ties a Java class name to the internal shape, implemented thing shapes and handler
 * definitions read by reflection from that class's annotations, and exposes the handler
 * definitions as services. assignShape rebuilds those three fields from className during both
 * pre-initialization and initialization. createThingInstance uses the same class to make a Thing.
 * Reading from XML or JSON restores the root entity data and className, and XML also restores file
 * resource collections. The shape-derived fields are not read back and are rebuilt by assignShape,
 * while toXML and toJSON write them out.
 */
package com.brilabex.thingpackages;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.ExtensibleRootEntity;
import com.brilabex.entities.annotations.AnnotationParser;
import com.brilabex.entities.collections.EntityReferenceCollection;
import com.brilabex.entities.interfaces.IEventMetadataProvider;
import com.brilabex.handlers.HandlerDefinition;
import com.brilabex.handlers.collections.HandlerDefinitionCollection;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.EventDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceMapping;
import com.brilabex.metadata.annotations.BrilabexServiceMappings;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.things.Thing;
import com.brilabex.thingshape.ThingShapeInstance;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.StringPrimitive;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Both mappings query with GetHandlerDefinition and list with GetHandlerDefinitions, and an empty
 * delete service is given for each.
 */
@BrilabexServiceMappings(
		mappings = {
				@BrilabexServiceMapping(name = "HandlerDefinitions", description = "Handler definitions", queryService = "GetHandlerDefinition", deleteService = "", listService = "GetHandlerDefinitions"),
				@BrilabexServiceMapping(name = "AvailableHandlerDefinitions", description = "All available handler definitions", queryService = "GetHandlerDefinition", deleteService = "", listService = "GetHandlerDefinitions")
		}
)
public class ThingPackage extends ExtensibleRootEntity implements IEventMetadataProvider {
	protected static Logger _logger = LogUtilities.getInstance().getApplicationLogger(ThingPackage.class);
	public ThingPackage() { }
	
	// Starts empty, so Class.forName fails until a class name is set, and assignShape then only
	// logs an error.
	protected String _className = "";
	protected HandlerDefinitionCollection _handlerDefinitionCollection = new HandlerDefinitionCollection();
	protected EntityReferenceCollection _implementedThingShapes = new EntityReferenceCollection();
	
	// An empty default keeps getThingShape non-null before assignShape has run or when it fails.
	protected ThingShapeInstance _thingPackageShape = new ThingShapeInstance();

	@Override
	public void preInitializeEntity() throws Exception {
		super.preInitializeEntity();
		// The shape is assigned in both phases, and each call rebuilds all three fields from the
		// current class name.
		assignShape();
	}

	@Override
	public void initializeEntity() throws Exception {
		super.initializeEntity();
		assignShape();
	}

	public void assignShape() throws ClassNotFoundException, Exception {
		// The three assignments run in order, so a failure in a later one leaves the earlier ones
		// already replaced. Throwable also catches linkage errors raised while loading the class.
		try {
			_thingPackageShape = new ThingShapeInstance(AnnotationParser.createInternalShape(Class.forName(getClassName())));
			_implementedThingShapes = AnnotationParser.getImplementedShapes(Class.forName(getClassName()));
			_handlerDefinitionCollection = AnnotationParser.getHandlerDefinitions(Class.forName(getClassName()));
		}
		catch(Throwable eInitialize) {
			_logger.error("Unable to initialize shape for ThingPackage [" + getName() + "]");
		}
	}
	// This works on the shape that assignShape built, so it only has handlers to set up after a
	// successful assignShape. Any failure is logged and not rethrown.
	public void initializeThingPackage() throws Exception {
		try {
			getThingShape().initializeHandlers(this, this, Class.forName(getClassName()), new EntityReference(this));
		}
		catch(Throwable eInitialize) {
			_logger.error("Unable to initialize handlers for ThingPackage [" + getName() + "]");
		}
	}
	
	@Override
	public void cleanupRuntimeMemory() {
		getThingShape().cleanupRuntimeMemory();
	}
	
	public boolean implementsShape(String name) {
		// The match is on the name together with the ThingShape relationship type, so a reference
		// of another type with the same name does not count.
		return _implementedThingShapes.containsMember(name, RelationshipTypes.BrilabexRelationshipTypes.ThingShape);
	}

	public EntityReferenceCollection getImplementedThingShapes() {
		return _implementedThingShapes;
	}
	
	public void setImplementedThingShapes(EntityReferenceCollection value) {
		this._implementedThingShapes = value;
	}
	
	public EventDefinition getInstanceEventDefinition(String name) {
		return getThingShape().getEventDefinition(name);
	}
	
	public EventDefinition getEffectiveEventDefinition(String eventName) {
		// A thing package has no other source of events here, so the effective definition is
		// simply the one on its own shape.
		return this.getInstanceEventDefinition(eventName);
	}

	public String getClassName() {
		return _className;
	}
	public void setClassName(String value) {
		_className = value;
	}
	
	public HandlerDefinitionCollection getHandlerDefinitions() {
		return _handlerDefinitionCollection;
	}
	
	public ThingShapeInstance getThingShape() {
		return _thingPackageShape;
	}
	
	@BrilabexServiceDefinition(
			name = "GetHandlerDefinitions",
			description = "Get package-specific handlers for this package",
			category = "Handlers")
	@BrilabexServiceResult(
			name = "Result",
			description = "Handler definitions",
			baseType = "INFOTABLE", aspects = { "dataShape:HandlerDefinition" })
	public InfoTable GetHandlerDefinitions() throws Exception {
		return this.getHandlerDefinitions().toInfoTable();
	}
	
	@BrilabexServiceDefinition(
			name = "GetHandlerDefinition",
			description = "Get a handler definition by name for this thing package",
			category = "Handlers")
	@BrilabexServiceResult(
			name = "Result",
			description = "Handler definitions",
			baseType = "INFOTABLE", aspects = { "dataShape:HandlerDefinition" })
	public InfoTable GetHandlerDefinition(
			@BrilabexServiceParameter(name="name", description="Handler name", baseType="STRING") String name
		) throws Exception {
		HandlerDefinition handler = this.getHandlerDefinition(name);
		// The table is built from the HandlerDefinition data shape before the lookup result is
		// checked.
		InfoTable dt = InfoTableInstanceFactory.createInfoTableFromDataShape(RelationshipTypes.BrilabexRelationshipTypes.HandlerDefinition.name());
		if(handler != null) {
			dt.addRow(handler.toValueCollection());
			return dt;
		}
		// An unknown name, for example "x", ends in an InvalidRequestException with NOT_FOUND
		// status rather than an empty table.
		throw new InvalidRequestException("Handler " + name + " does not exist in thing package " + this.getName(), RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
	}

	public HandlerDefinition getHandlerDefinition(String handlerName) throws Exception {
		return getHandlerDefinitions().get(handlerName);
	}

	@SuppressWarnings("rawtypes")
	public Thing createThingInstance() throws Exception {
		Thing thing = null;
		
		try	{
			// newInstance needs an accessible no-argument constructor. A missing class, a failing
			// constructor or a class that is not a Thing (a ClassCastException) all fall through
			// to a plain Thing.
			Class c = Class.forName(_className);
			thing = (Thing)c.newInstance();
		}
		catch(Throwable eCreate) {
			thing = new Thing();
		}
		return thing;
	}

	@Override
	public ValueCollection toValueCollection() {
		ValueCollection values = super.toValueCollection();
		// The class name and the handler table are added on top of the fields from the base
		// entity.
		values.put("className", new StringPrimitive(getClassName()));
		values.put("handlers", new InfoTablePrimitive(getHandlerDefinitions().toInfoTable()));
		return values;
	}

	@Override		
	public InfoTable toInfoTable() {
		// Any exception produces a null result, so callers must handle null rather than expect an
		// exception.
		try {
			InfoTable it = InfoTableInstanceFactory.createInfoTableFromType(RelationshipTypes.BrilabexRelationshipTypes.ThingPackage);
			it.addRow(this.toValueCollection());
			return it;
		}
		catch(Exception ex) {
			return null;
		}
	}
	
	
	@Override
	public RelationshipTypes.BrilabexRelationshipTypes getEntityType() {
		return RelationshipTypes.BrilabexRelationshipTypes.ThingPackage;
	}
	
	public static ThingPackage fromXML(Element element) throws Exception {
		ThingPackage entity = new ThingPackage();
		entity.readRootEntityFromXML(element);
		// A DOM getAttribute call gives an empty string for a missing attribute, which then leads
		// to the logged shape failure described above.
		String className = element.getAttribute("className");
		entity.setClassName(className);
		entity.readFileResourceCollectionsFromXML(element);
		return entity;
	}
	
	@Override
	public Element toXML(Document doc, String name) throws Exception {
		Element element = doc.createElement(name);
		writeRootEntityToXML(element);
		element.setAttribute("className", getClassName());

		Element eHandlers = getHandlerDefinitions().toXML(doc, RelationshipTypes.BrilabexRelationshipTypes.HandlerDefinitions.name());
		element.appendChild(eHandlers);
		
		Element eImplementedShapes = doc.createElement(RelationshipTypes.BrilabexRelationshipTypes.ImplementedShapes.name());
		element.appendChild(eImplementedShapes);
		
		// Each implemented shape becomes its own child inside a single wrapper element.
		for(EntityReference implementedShape : this.getImplementedThingShapes()) {
			Element eImplementedShape = implementedShape.toXML(doc, RelationshipTypes.BrilabexRelationshipTypes.ImplementedShape.name());
			eImplementedShapes.appendChild(eImplementedShape);
		}
		return element;
	}
	
	public static ThingPackage fromJSON(JSONObject jsonObject) throws Exception {
		ThingPackage entity = new ThingPackage();
		entity.readRootEntityFromJSON(jsonObject);
		// org.json's getString throws when "className" is absent, so JSON input, unlike XML, must
		// carry the key.
		String className = jsonObject.getString("className");
		entity.setClassName(className);
		return entity;
	}
	
	@Override
	public JSONObject toJSON() throws Exception {
		JSONObject jsonObject = JSONUtilities.createJSON();
		writeRootEntityToJSON(jsonObject);
		jsonObject.put("className", getClassName());
		
		JSONObject jsonHandlers = getHandlerDefinitions().toJSON();
		jsonObject.put("handlerDefinitions", jsonHandlers);
		
		JSONObject jsonImplementedShapes = JSONUtilities.createJSON();
		for(EntityReference implementedShape : this.getImplementedThingShapes()) {
			JSONObject jsonImplementedShape = implementedShape.toJSON();
			// Entries are keyed by shape name, so if two references share a name only the later
			// one is kept.
			jsonImplementedShapes.put(implementedShape.getName(), jsonImplementedShape);
		}
		jsonObject.put("implementedShapes", jsonImplementedShapes);
		return jsonObject;
	}

	
}
