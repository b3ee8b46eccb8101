package com.brilabex.entities.utils;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.collections.EntityReferenceCollection;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.PropertyDefinition;
import com.brilabex.metadata.ThingShapeDefinition;
import com.brilabex.security.permissions.PermissionTypes;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.system.managers.ThingTemplateManager;
import com.brilabex.things.Thing;
import com.brilabex.thingtemplates.ThingTemplate;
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

/**
 * Static helpers for thing templates: find the things bound to a template, directly or through
 * derived templates, query them into an InfoTable, copy one template's definition onto another,
 * and create a thing from a template.
 */
public class ThingTemplateUtilities {

	/***************************************************************
	 * Get all things implementing this thing template. This retrieves the entire
	 * hierarchy of things that would implement this thing template if it was a base
	 * type.
	 * 
	 * @param template - ThingTemplate to search for
	 * @throws Exception
	 ***************************************************************/
	public static EntityReferenceCollection getAllImplementingThings(ThingTemplate template) throws Exception {
		EntityReferenceCollection things = new EntityReferenceCollection();

		// get all derived templates from this template
		EntityReferenceCollection templates = new EntityReferenceCollection();
		// The starting template goes in first so that things bound directly to it are found, not
		// only things of derived templates.
		templates.addMember(new EntityReference(template));
		templates.addMembers(getDerivedThingTemplates(template));

		// find all things that have these templates
		for (RootEntity entity : ThingManager.getInstance().getEntityCollection().values()) {
			// The cast assumes the thing manager's collection holds only Thing entities.
			Thing thing = (Thing) entity;

			// Every thing is checked against every template in the hierarchy, so the cost grows as
			// things times templates.
			for (EntityReference thingTemplateReference : templates) {
				if (thing.getThingTemplateName().equals(thingTemplateReference.getName())) {
					things.addMember(thing);
					// A thing names one template, so the first match is enough and the thing is
					// added once.
					break;
				}
			}
		}
		return things;
	}

	/***************************************************************
	 * Get all things directly implementing this thing template. This retrieves only
	 * things that have this thing template in their thing template property.
	 * 
	 * @param template - ThingTemplate to search for
	 * @throws Exception
	 ***************************************************************/
	public static EntityReferenceCollection getDirectlyImplementingThings(ThingTemplate template) throws Exception {
		EntityReferenceCollection things = new EntityReferenceCollection();

		// find all things that have these templates
		for (RootEntity entity : ThingManager.getInstance().getEntityCollection().values()) {
			Thing thing = (Thing) entity;
			// Only an exact name match counts here, so things of derived templates are left out.
			if (thing.getThingTemplateName().equals(template.getName())) {
				things.addMember(thing);
			}
		}
		return things;
	}

	/***************************************************************
	 * Get all derived thing templates from this thing template
	 * 
	 * @param template - Template to query derivations of
	 ***************************************************************/
	public static EntityReferenceCollection getDerivedThingTemplates(ThingTemplate template) {
		EntityReferenceCollection templates = new EntityReferenceCollection();
		loadDerivedThingTemplates(templates, template);
		return templates;
	}

	/***************************************************************
	 * Load derived templates
	 * 
	 * @param templates    - Collection of templates to manipulate
	 * @param baseTemplate - Template to query derivations of
	 ***************************************************************/
	public static void loadDerivedThingTemplates(EntityReferenceCollection templates, ThingTemplate baseTemplate) {
		// Depth-first: each match is added and then its own derivations are scanned. Every level
		// rescans the whole template collection. The base-template chain must not loop back on
		// itself, or the recursion never ends.
		for (RootEntity entity : ThingTemplateManager.getInstance().getEntityCollection().values()) {
			ThingTemplate thingTemplate = (ThingTemplate) entity;
			if (baseTemplate.getName().equals(thingTemplate.getBaseThingTemplateName())) {
				templates.addMember(new EntityReference(thingTemplate));
				loadDerivedThingTemplates(templates, thingTemplate);
			}
		}
	}

	/***************************************************************
	 * Perform a raw query on all things implementing or derived from a given thing
	 * template
	 * 
	 * @param template          - template to search for
	 * @param nMaxItems         - maximum number of things found before returning
	 * @param tagsToCompare     - tags to filter items for
	 * @param nameMask          - mask string for the find
	 * @param query             - query to use for filtration
	 * @param withData          - all resulting fields with the properties from the
	 *                          bound template
	 * @param withPermissions   - add the current users permissions for the things
	 *                          in the resulting infotable
	 * @throws Exception
	 ***************************************************************/
	public static InfoTable rawQueryImplementingThings(ThingTemplate template, int nMaxItems,
			TagCollection tagsToCompare, String nameMask, Query query, boolean withData, boolean withPermissions)
			throws Exception {
		IFilter filters = null;
		ISort sorters = null;
		InfoTable thingEntries;
		// The read, update and delete values written further down are meant for the permissions
		// shape.
		if (withPermissions)
			thingEntries = InfoTableInstanceFactory.createInfoTableFromDataShape("RootEntityListWithPermissions");
		else
			thingEntries = InfoTableInstanceFactory.createInfoTableFromDataShape("RootEntityList");

		// get the net shape so we can add additional fields
		ThingShapeDefinition netPropertyShape = template.getEffectivePropertyDefinitions();

		// A property is added as a column only if no column has that name yet, so a property named
		// like a base column such as "name" keeps the base column's type.
		if (withData) {
			for (PropertyDefinition prop : netPropertyShape.getPropertyDefinitions().values()) {
				if (!thingEntries.getDataShape().getFields().containsKey(prop.getName())) {
					thingEntries.getDataShape()
							.addFieldDefinition(new FieldDefinition(prop.getName(), prop.getBaseType()));
				}
			}
		}

		// Apply the query's filters and sorters if one was provided
		if (query != null) {
			// The query is parsed after the property columns are added, so its filters and sorters
			// can refer to property fields.
			query.parseQuery(thingEntries);
			filters = query.getFilters();
			sorters = query.getSorters();
		}

		// The name mask is ANDed with any query filter. The combined collection is built after
		// parseQuery, so it is resolved against the data shape here.
		if (StringUtilities.isNonEmpty(nameMask)) {
			AndFilterCollection filtersWithNameMask = new AndFilterCollection();

			if (filters != null) {
				filtersWithNameMask.addFilter(filters);
			}

			filtersWithNameMask.addFilter(new LikeFilter("name", nameMask, true, true, false));

			filters = filtersWithNameMask;
			filters.resolveFields(thingEntries.getDataShape());
		}

		ThingManager manager = ThingManager.getInstance();
		int nItemCount = 0;

		try {
			// find all things that have these templates
			EntityReferenceCollection things = ThingTemplateUtilities.getAllImplementingThings(template);
			for (EntityReference thingReference : things) {
				Thing thing = (Thing) thingReference.getReference();
				// Missing references, invisible things and things whose tags do not match are
				// skipped before any row is built.
				if ((thing != null) && (thing.isVisible()) && (thing.getTags().matches(tagsToCompare))) {
					ValueCollection thingEntryValues = new ValueCollection();

					// copy the thing attributes over
					thingEntryValues.put("name", new StringPrimitive(thing.getName()));
					thingEntryValues.put("description", new StringPrimitive(thing.getDescription()));
					thingEntryValues.put("isSystemObject", new BooleanPrimitive(thing.isSystemObject()));
					thingEntryValues.put("tags", new TagCollectionPrimitive(thing.getTags()));

					if (withData) {
						ValueCollection values = thing.getPropertyValues();
						for (String name : netPropertyShape.getPropertyDefinitions().keySet()) {
							try {
								// If a property has no value, the clone throws and that column is
								// left empty in the row, rather than failing the whole query.
								thingEntryValues.put(name, values.get(name).clone());
							} catch (Exception ex) {
							}
						}
					}

					if (withPermissions) {
						// Each check throws when the permission is denied, so its flag stays
						// false.
						boolean bRead = false;
						try {
							manager.checkReadPermission(thing, false);
							bRead = true;
						} catch (Exception eAuthorization) {
						}

						boolean bUpdate = false;
						try {
							manager.checkUpdatePermission(thing, false);
							bUpdate = true;
						} catch (Exception eAuthorization) {
						}

						boolean bDelete = false;
						try {
							manager.checkDeletePermission(thing, false);
							bDelete = true;
						} catch (Exception eAuthorization) {
						}

						// Column names are the lowercased enum names, for example Read gives
						// "read".
						thingEntryValues.put(PermissionTypes.Read.name().toLowerCase(), new BooleanPrimitive(bRead));
						thingEntryValues.put(PermissionTypes.Update.name().toLowerCase(), new BooleanPrimitive(bUpdate));
						thingEntryValues.put(PermissionTypes.Delete.name().toLowerCase(), new BooleanPrimitive(bDelete));
					}

					if (filters != null) {
						if (filters.evaluateFilter(thingEntryValues)) {
							thingEntries.addRow(thingEntryValues);
							// The limit counts rows that pass the filter. Because the count is
							// incremented before it is compared, a limit of 0 or less still
							// returns one row; for example, limit 0 gives count 1, which is at
							// least 0, so the loop stops.
							if (++nItemCount >= nMaxItems)
								break;
						}
					} else {
						// if no filters, add them in
						thingEntries.addRow(thingEntryValues);
						if (++nItemCount >= nMaxItems)
							break;
					}
				}
			}
		} catch (Exception ex) {
			throw new Exception("Unable to query implementing things : " + ex.getMessage());
		}

		// Sorting runs after the limit is applied. With a limit, the kept rows are the first ones
		// found in hierarchy order, not the first ones by name.
		if (sorters == null) {
			SortCollection sorts = new SortCollection();
			// Without a query sorter, rows sort by name in ascending order.
			sorts.addSort(new GenericSorter("name", true, false));
			thingEntries.sortRows(sorts);
		} else {
			thingEntries.sortRows(sorters);
		}

		return thingEntries;
	}

	/**
	 * Copies the template definition field by field. The base template name is copied too, so the
	 * target takes the source's place in the hierarchy.
	 */
	public static void assignThingTemplateDefinition(ThingTemplate from, ThingTemplate to) throws Exception {
		EntityUtilities.transferEntityContent(from, to);
		to.setLocalPropertyBindings(from.getLocalPropertyBindings());
		to.setRemotePropertyBindings(from.getRemotePropertyBindings());
		to.setRemoteServiceBindings(from.getRemoteServiceBindings());
		to.setRemoteEventBindings(from.getRemoteEventBindings());
		to.setAlertConfigurations(from.getAlertConfigurations());
		to.setInstanceShape(from.getInstanceShape());
		to.setImplementedThingShapes(from.getImplementedThingShapes());
		to.setDeploymentSpace(from.getDeploymentSpace());
		to.setThingPackageName(from.getThingPackageName());
		to.setBaseThingTemplateName(from.getBaseThingTemplateName());

		to.setInstanceRunTimePermissions(from.getInstanceRunTimePermissions());
		to.setInstanceDesignTimePermissions(from.getInstanceDesignTimePermissions());
		to.setInstanceVisibilityPermissions(from.getInstanceVisibilityPermissions());
		to.setSharedConfigurationData(from.getSharedConfigurationData());
	}

	public static Thing createThingFromTemplate(String thingTemplateName, String name, String description,
			boolean persistent) throws Exception {

		// An empty name is rejected here with its own message before the general name validation
		// runs.
		if (StringUtilities.isNullOrEmpty(name))
			throw new Exception("No name provided in CreateThing");

		ThingUtilities.validateEntityName(name);

		ThingManager thingManager = ThingManager.getInstance();
		Thing existingThing = thingManager.getEntity(name);
		// The name is checked for duplicates before the template is looked up, so a duplicate name
		// is reported even when the template does not exist either.
		if (existingThing != null)
			throw new InvalidRequestException("Thing [" + name + "] already exists",
					RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);

		// find the template we want to use
		ThingTemplate thingTemplate = ThingTemplateManager.getInstance().getEntity(thingTemplateName);
		if (thingTemplate == null) {
			throw new InvalidRequestException("Thing Template [" + thingTemplateName + "] does not exist",
					RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}

		Thing thing = new Thing();
		thing.setName(name);
		// A null description is stored as an empty string.
		if (description == null)
			description = "";
		thing.setDescription(description);
		thing.setThingTemplateName(thingTemplate.getName());
		thing.getAspects().setBooleanAspect("isSystemObject", false);

		// Is this needed for a thing that is not persistent?
		thing.initializeEntity();
		// createThingInstance copies the enabled flag onto the new instance, so the thing starts
		// out disabled.
		thing.setEnabled(false);
		// This replaces the bare Thing with an instance from the template's package. Name,
		// description and template carry over through assignThingDefinition.
		thing = ThingUtilities.createThingInstance(thing);

		if (persistent) {
			thingManager.createEntity(thing, "Thing " + name + " created programatically", true);
		} else {
			// A non-persistent thing is registered through createThing instead of createEntity,
			// and no change message is recorded.
			thingManager.createThing(thing, false);
		}

		// Initialization runs again because the first call was on the bare Thing, which has since
		// been replaced.
		thing.initializeEntity();
		// Finally, activate the thing
		thing.activate();
		return thing;
	}
}
