/*
 * Validates and maintains thing-shape metadata: it checks member names for conflicts and allowed
 * characters, stamps a source reference onto each definition, finds the packages, templates and
 * things that implement a shape, and collects the entities a shape depends on. Lookups of
 * implementors scan each manager's full entity collection and match by shape name.
 * queryImplementingThings builds on getImplementingThings: it turns each implementing thing into a
 * row, then filters, limits and sorts the rows. getThingShapeDependencies delegates per-field
 * lookups to addDataShapeDependencies. validateNamesInShape calls validateName, which reads
 * PROHIBITED_CHARACTERS; the class keeps no other state.
 */
package com.brilabex.entities.utils;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.utils.XMLChar;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.datashape.DataShape;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.collections.EntityReferenceCollection;
import com.brilabex.entities.collections.EntityReferenceTypeMap;
import com.brilabex.implementation.ThingShapeImplementation;
import com.brilabex.metadata.EventDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.PropertyDefinition;
import com.brilabex.metadata.ServiceDefinition;
import com.brilabex.metadata.ThingShapeDefinition;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.security.permissions.PermissionTypes;
import com.brilabex.subscriptions.Subscription;
import com.brilabex.system.entities.BrilaBexEntityManager;
import com.brilabex.system.managers.DataShapeManager;
import com.brilabex.system.managers.MashupManager;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.system.managers.ThingPackageManager;
import com.brilabex.system.managers.ThingShapeManager;
import com.brilabex.system.managers.ThingTemplateManager;
import com.brilabex.thingpackages.ThingPackage;
import com.brilabex.things.Thing;
import com.brilabex.thingshape.ThingShape;
import com.brilabex.thingshape.ThingShapeInstance;
import com.brilabex.thingtemplates.ThingTemplate;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.TagCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.data.filters.AndFilterCollection;
import com.brilabex.types.data.filters.IFilter;
import com.brilabex.types.data.filters.LikeFilter;
import com.brilabex.types.data.queries.Query;
import com.brilabex.types.data.sorters.GenericSorter;
import com.brilabex.types.data.sorters.ISort;
import com.brilabex.types.data.sorters.SortCollection;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.types.primitives.TagCollectionPrimitive;
import com.brilabex.ux.mashups.Mashup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

public class ThingShapeUtilities {
	/**
	 * validateName rejects a name that holds any of these anywhere, on top of its whitespace and
	 * XML-name checks; for example "temp.value" fails on '.'.
	 */
	public static final char[] PROHIBITED_CHARACTERS = {'.', '&' , ':' , '\\', '/'};
	
	//
	// Validation
	//
	
	public static void validateNamesInShape(String entityName, RelationshipTypes.BrilabexRelationshipTypes type, ArrayList<ThingShapeDefinition> shapesToValidate) throws Exception {
		// One set is shared across every shape and all three member kinds, so a property "status"
		// in one shape and an event "status" in another still conflict. The check is
		// case-sensitive: "Status" and "status" pass.
		HashSet<String> names = new HashSet<String>();
		
		for(ThingShapeDefinition thingShape : shapesToValidate) {
			// Check the property names
			for(String name : thingShape.getPropertyDefinitions().keySet()) {
				// The name is validated before the duplicate check, so a name that is both invalid
				// and repeated raises the InvalidRequestException from validateName rather than
				// the conflict message.
				ThingShapeUtilities.validateName(name);
				if(names.contains(name)) {
					throw new Exception("A Name Conflict Has Been Detected With Property " + name + " in " + type.name() + " " + entityName);
				}
				names.add(name);
			}
			
			// Check the service names
			for(String name : thingShape.getServiceDefinitions().keySet()) {
				ThingShapeUtilities.validateName(name);
				if(names.contains(name)) {
					throw new Exception("A Name Conflict Has Been Detected With Service " + name + " in " + type.name() + " " + entityName);
				}
				names.add(name);
			}
			
			// Check the event names
			for(String name : thingShape.getEventDefinitions().keySet()) {
				ThingShapeUtilities.validateName(name);
				if(names.contains(name)) {
					throw new Exception("A Name Conflict Has Been Detected With Event " + name + " in " + type.name() + " " + entityName);
				}
				names.add(name);
			}
		}
	}
	
	//
	// Source Assignment
	//
	
	public static void assignSource(ThingShapeInstance metadata, EntityReference source) {
		// Overwrites the source name and type on every service, property, event and subscription
		// in the instance, replacing any source they carried before.
		for(ServiceDefinition definition : metadata.getServiceDefinitions().values())
		{
			definition.setSourceName(source.getName());
			definition.setSourceType(source.getType());
		}		
		for(PropertyDefinition definition : metadata.getPropertyDefinitions().values())
		{
			definition.setSourceName(source.getName());
			definition.setSourceType(source.getType());
		}		
		for(EventDefinition definition : metadata.getEventDefinitions().values())
		{
			definition.setSourceName(source.getName());
			definition.setSourceType(source.getType());
		}		
		for(Subscription definition : metadata.getSubscriptions().values())
		{
			definition.setSourceName(source.getName());
			definition.setSourceType(source.getType());
		}		
	}
	
	//
	// Reference management
	//

	public static EntityReferenceCollection getImplementingThingPackages(EntityReference shapeReference) {
		// The cast assumes the manager's collection holds only ThingPackage instances. A package
		// is included when implementsShape accepts the shape's name.
		EntityReferenceCollection entities = new EntityReferenceCollection();
		Collection<RootEntity> values = ThingPackageManager.getInstance().getEntityCollection().values();
		for(java.util.Iterator<RootEntity> it = values.iterator(); it.hasNext(); ) {
			ThingPackage thingPackage = (ThingPackage)it.next();
			if(thingPackage.implementsShape(shapeReference.getName())) {
				entities.addMember(thingPackage);
			}
		}
		return entities;
	}	
	
	public static EntityReferenceCollection getImplementingThingTemplates(EntityReference shapeReference) {
		EntityReferenceCollection entities = new EntityReferenceCollection();
		Collection<RootEntity> values = ThingTemplateManager.getInstance().getEntityCollection().values();
		// Same scan as for packages, run over the template manager's collection.
		for(java.util.Iterator<RootEntity> it = values.iterator(); it.hasNext(); ) {
			ThingTemplate thingTemplate = (ThingTemplate)it.next();
			if(thingTemplate.implementsShape(shapeReference.getName())) {
				entities.addMember(thingTemplate);
			}
		}
		return entities;
	}	

	public static EntityReferenceCollection getImplementingThings(EntityReference shapeReference) {
		EntityReferenceCollection entities = new EntityReferenceCollection();
		Collection<RootEntity> values = ThingManager.getInstance().getEntityCollection().values();
		// Same scan over all things; queryImplementingThings relies on this method for its
		// candidate list.
		for(java.util.Iterator<RootEntity> it = values.iterator(); it.hasNext(); ) {
			Thing thing = (Thing)it.next();
			if(thing.implementsShape(shapeReference.getName())) {
				entities.addMember(thing);
			}
		}
		return entities;
	}	
	
	public static EntityReferenceCollection getImplementingThings(ThingShape thingShape) {
		return getImplementingThings(new EntityReference(thingShape));
	}
	
	/**
	 * Returns one row per visible, tag-matching implementor that passes the filters, up to
	 * nMaxItems. The count is checked only after a row is added, so an nMaxItems of 0 or less
	 * still returns one row when any thing matches.
	 */
	public static InfoTable queryImplementingThings(ThingShape thingShape, int nMaxItems, TagCollection tagsToCompare, String nameMask, Query query, boolean withData, boolean withPermissions) throws Exception {
		IFilter filters = null;
		ISort sorters = null;
		
		// Create an infotable to contain the entries
		InfoTable thingEntries;
		if(withPermissions) {
			// The permissions variant of the data shape gets the read, update and delete flag
			// columns added further down.
			thingEntries = InfoTableInstanceFactory.createInfoTableFromDataShape("RootEntityListWithPermissions");
		} else {
			thingEntries = InfoTableInstanceFactory.createInfoTableFromDataShape("RootEntityList");
		}		
		
		// Gather the property definitions of this thing shape
		if (withData){
			// Adds a column for each property of the shape's instance shape unless the base data
			// shape already has a field of that name. A property named "description" keeps the
			// existing column, and its value later replaces the thing's description in the row.
			for(PropertyDefinition prop : thingShape.getInstanceShape().getPropertyDefinitions().values()){
				if(!thingEntries.getDataShape().getFields().containsKey(prop.getName())){
					thingEntries.getDataShape().addFieldDefinition(new FieldDefinition(prop.getName(),prop.getBaseType()));
				}
			}
		}
		
		// Parse the query as needed
		if(null != query) {
			// Parsing happens after the property columns are added, so the query can refer to them
			// as well as to the base fields.
			query.parseQuery(thingEntries);
			filters = query.getFilters();
			sorters = query.getSorters();
		}
		
		// Add in the name mask
		if(StringUtilities.isNonEmpty(nameMask)) {
			// The name mask is ANDed with any query filter. For example, a query filter plus a
			// mask yields a collection holding both, and a row must satisfy each.
			AndFilterCollection filtersWithNameMask = new AndFilterCollection();
			if(null != filters) {
				filtersWithNameMask.addFilter(filters);
			}
			filtersWithNameMask.addFilter(new LikeFilter("name",nameMask,true,true,false));
			filters = filtersWithNameMask;
			filters.resolveFields(thingEntries.getDataShape());
		}

		int nItemCount = 0;
		// Any exception raised while collecting or building rows is rethrown as a plain Exception
		// that carries only the original message.
		try {
			// Add entries for all things using this thing shape
			EntityReferenceCollection implementors = getImplementingThings(new EntityReference(thingShape));

			ThingManager thingManager = ThingManager.getInstance();
			for(EntityReference implementor : implementors) {

				// Determine whether the Thing should be included in the list
				Thing thing = (Thing)implementor.getReference();
				// Null references, invisible things and things whose tags don't match
				// tagsToCompare are skipped before any row work is done, and they don't count
				// toward nMaxItems.
				if((null == thing) || !thing.isVisible() || !thing.getTags().matches(tagsToCompare)) {
					continue;
				}

				// Assemble the values
				ValueCollection thingEntryValues = new ValueCollection();
				thingEntryValues.put("name", new StringPrimitive(thing.getName()));
				thingEntryValues.put("description", new StringPrimitive(thing.getDescription()));
				thingEntryValues.put("isSystemObject", new BooleanPrimitive(thing.isSystemObject()));
				thingEntryValues.put("tags", new TagCollectionPrimitive(thing.getTags()));
				if(withData) {
					ValueCollection values = thing.getPropertyValues();
					for(String name : thingShape.getInstanceShape().getPropertyDefinitions().keySet()) {
						try {
							// Values are cloned into the row. Any failure here, for example a
							// property with no value, is swallowed and leaves that column unset
							// for this thing.
							thingEntryValues.put(name, values.get(name).clone());
						} catch(Exception eIgnore) {
							//Do Nothing
						}
					}
				}

				// Add in the permission flags
				if(withPermissions) {
					// Each check signals denial by throwing, so a flag becomes true only when its
					// check returns normally.
					boolean bRead = false;
					try {
						thingManager.checkReadPermission(thing, false);
						bRead = true;
					} catch (Exception eAuthorization) {
						//Do Nothing
					}
					boolean bUpdate = false;
					try {
						thingManager.checkUpdatePermission(thing, false);
						bUpdate = true;
					} catch (Exception eAuthorization) {
						//Do Nothing
					}
					boolean bDelete = false;
					try {
						thingManager.checkDeletePermission(thing, false);
						bDelete = true;
					} catch (Exception eAuthorization) {
						//Do Nothing
					}
					
					// Column names are the lowercased enum names, so the flags land in "read",
					// "update" and "delete".
					thingEntryValues.put(PermissionTypes.Read.name().toLowerCase(), new BooleanPrimitive(bRead));
					thingEntryValues.put(PermissionTypes.Update.name().toLowerCase(), new BooleanPrimitive(bUpdate));
					thingEntryValues.put(PermissionTypes.Delete.name().toLowerCase(), new BooleanPrimitive(bDelete));
				}

				// Add the thing to the list (if the query allows it), stopping once the limit is hit
				if(null != filters) {
					if(filters.evaluateFilter(thingEntryValues)) {
						thingEntries.addRow(thingEntryValues);
						if(++nItemCount >= nMaxItems) {
							break;
						}
					}
				} else {
					thingEntries.addRow(thingEntryValues);
					if(++nItemCount >= nMaxItems) {
						break;
					}
				}
			}
		} catch(Exception ex) {
			throw new Exception("Unable to query implementing things : " + ex.getMessage());
		}

		// Sort the infotable
		if(null == sorters) {
			SortCollection sorts = new SortCollection();
			sorts.addSort(new GenericSorter("name",true,false));
			thingEntries.sortRows(sorts);
		} else {
			thingEntries.sortRows(sorters);
		}
		return thingEntries;
	}	

	
	//
	// Dependency Management
	//
	
	public static EntityReferenceTypeMap getThingShapeDependencies(ThingShapeImplementation thingShape) {
		// Collects each entity the shape's definitions refer to: data shapes, thing shapes,
		// templates, things and mashups, grouped by type in the map.
		EntityReferenceTypeMap dependencies = new EntityReferenceTypeMap();

		// Add dependencies from properties
		for(PropertyDefinition propertyDefinition : thingShape.getPropertyDefinitions().values()) {
			// Each property is passed through the same field analysis as service parameters and
			// results.
			addDataShapeDependencies(dependencies,propertyDefinition);
		}
		
		// Add dependencies from services
		for(ServiceDefinition serviceDefinition : thingShape.getServiceDefinitions().values()) {
			// A service may have no result type, so the result is checked only when one is set.
			if(null != serviceDefinition.getResultType()) {
				addDataShapeDependencies(dependencies,serviceDefinition.getResultType());
			}
			for(FieldDefinition parameterDefinition : serviceDefinition.getParameters().values()) {
				addDataShapeDependencies(dependencies,parameterDefinition);
			}
		}
		
		// Add dependencies from events
		for(EventDefinition eventDefinition : thingShape.getEventDefinitions().values()) {
			// The event's data shape is looked up by name, and a name that no longer resolves adds
			// nothing.
			if(StringUtilities.isNonEmpty(eventDefinition.getDataShapeName())) {
				DataShape eventDataShape = DataShapeManager.getInstance().getEntityDirect(eventDefinition.getDataShapeName());
				if(null != eventDataShape) {
					dependencies.addMember(eventDataShape);
				}
			}
		}
		
		// Add in Things contained in the subscriptions (if any)
		for(Subscription subscription : thingShape.getSubscriptions().values()) {
			// A subscription source is treated as a thing name; sources that name no existing
			// thing are ignored.
			if(StringUtilities.isNonEmpty(subscription.getSource())) {
				String thingName = subscription.getSource();
				Thing thing = ThingUtilities.findThingDirect(thingName);
				if(null != thing) {
					dependencies.addMember(thing);
				}
			}
		}
		
		return dependencies;
	}

	/**
	 * Runs several independent checks on one field, so a single field can add more than one
	 * entity. A THINGNAME field, for example, can add both a shape or template and its default
	 * thing.
	 */
	public static void addDataShapeDependencies(EntityReferenceTypeMap dependencies, FieldDefinition fieldDefinition) {
		String fieldDataShape = fieldDefinition.getDataShapeName();
		// The field's own data shape is resolved through the generic entity manager by type and
		// name; any other type the name might match is not consulted.
		if(null != fieldDataShape) {
			RootEntity dataShape = BrilaBexEntityManager.getInstance().getEntityByEntityTypeDirect(RelationshipTypes.BrilabexRelationshipTypes.DataShape, fieldDataShape);
			if(null != dataShape) {
				dependencies.addMember(dataShape);
			}
		}

		// For DATASHAPENAME fields, the default value holds the name of a data shape, which
		// becomes a dependency when it exists.
		if((fieldDefinition.getBaseType() == BaseTypes.DATASHAPENAME) && (null != fieldDefinition.getDefaultValue())) {
			String dataShapeName = fieldDefinition.getDefaultValue().getStringValue();
			DataShape defaultDataShape = DataShapeManager.getInstance().getEntityDirect(dataShapeName);
			if(null != defaultDataShape) {
				dependencies.addMember(defaultDataShape);
			}
		}
		
		// For THINGSHAPENAME fields, the default value likewise names a thing shape.
		if((fieldDefinition.getBaseType() == BaseTypes.THINGSHAPENAME) && (null != fieldDefinition.getDefaultValue())) {
			String thingShapeName = fieldDefinition.getDefaultValue().getStringValue();
			ThingShape defaultThingShape = ThingShapeManager.getInstance().getEntityDirect(thingShapeName);
			if(null != defaultThingShape) {
				dependencies.addMember(defaultThingShape);
			}
		}
		
		if(fieldDefinition.getBaseType() == BaseTypes.THINGNAME) {
			// The "thingShape" aspect takes precedence. "thingTemplate" is read only when that
			// aspect is absent, not when it names a shape that can't be found.
			String thingShapeName = fieldDefinition.getAspects().getStringAspect("thingShape");
			if(null != thingShapeName) {
				ThingShape thingShape = ThingShapeManager.getInstance().getEntityDirect(thingShapeName);
				if(null != thingShape) {
					dependencies.addMember(thingShape);
				}
			} else {
				String thingTemplateName = fieldDefinition.getAspects().getStringAspect("thingTemplate");
				if(null != thingTemplateName) {
					ThingTemplate thingTemplate = ThingTemplateManager.getInstance().getEntityDirect(thingTemplateName);
					if(null != thingTemplate) {
						dependencies.addMember(thingTemplate);
					}					
				}				
			}
			
			// The default thing is added independently of the shape or template aspect result.
			if(null != fieldDefinition.getDefaultValue()) {
				String thingName = fieldDefinition.getDefaultValue().getStringValue();
				Thing defaultThing = ThingUtilities.findThingDirect(thingName);
				if(null != defaultThing) {
					dependencies.addMember(defaultThing);
				}
			}
		}

		// For MASHUPNAME fields, the default value names a mashup looked up through the mashup
		// manager.
		if((fieldDefinition.getBaseType() == BaseTypes.MASHUPNAME) && (null != fieldDefinition.getDefaultValue())) {
			String mashupName = fieldDefinition.getDefaultValue().getStringValue();
			Mashup defaultMashup = MashupManager.getInstance().getEntityDirect(mashupName);
			if(null != defaultMashup) {
				dependencies.addMember(defaultMashup);
			}
		}
	}
	
	/**
	 * Validate that the name is non-empty, contains no whitespace or prohibited characters and is a valid XML name
	 * @param name of the property, service or event to be validated
	 */
	public static void validateName(String name) throws Exception {
		// The checks run in order: empty, then whitespace, then prohibited characters, then XML
		// rules. So "my name" fails with the whitespace message, and "a:b" fails on ':' even
		// though XML names allow a colon.
		if (StringUtilities.isNullOrEmpty(name)) {
			throw new InvalidRequestException("A Valid Name Must Be Provided", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
		}
		
		for(char nameChar : name.toCharArray()) {
	        if (Character.isWhitespace(nameChar)) {
	        	throw new InvalidRequestException("Whitespace is not permitted in property/service/event names", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
	        }
		}
		
		for (char invalidChar : PROHIBITED_CHARACTERS) {
			if (name.indexOf(invalidChar) >= 0) {
				throw new InvalidRequestException("Invalid Name: [" + name + "] - Prohibited Character in Name", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
			}
		}
		// This runs only after the character checks pass, for example rejecting a name that starts
		// with a digit, such as "1abc", since XML names cannot begin with one.
		if (!XMLChar.isValidName(name)) {
			throw new InvalidRequestException("Invalid Name: [" + name + "]", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
		}
	}	
}
