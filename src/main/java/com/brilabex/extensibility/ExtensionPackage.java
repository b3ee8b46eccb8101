package com.brilabex.extensibility;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.entities.EntityDescriptor;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.ExtensibleRootEntity;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.collections.EntityReferenceTypeMap;
import com.brilabex.entities.interfaces.IServiceProvider;
import com.brilabex.entities.utils.EntityUtilities;
import com.brilabex.extensibility.collections.ExtensionsInUseCollection;
import com.brilabex.extensibility.manifest.AssociatedEntity;
import com.brilabex.extensibility.manifest.AssociatedEntityCollection;
import com.brilabex.extensibility.manifest.ExtensionPackageManifest;
import com.brilabex.extensibility.resources.UIResourceRegistrationContent;
import com.brilabex.extensibility.utils.UIResourceUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.system.entities.BrilaBexEntityManager;
import com.brilabex.system.managers.BaseManager;
import com.brilabex.system.managers.ExtensionPackageManager;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.StringPrimitive;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Entity for an installed extension package. Deploy, undeploy and resource lookups go through the
 * manifest. The entity itself holds the package metadata that is written to XML and JSON.
 */
public class ExtensionPackage extends ExtensibleRootEntity implements IServiceProvider
{
	protected static Logger _logger = LogUtilities.getInstance().getApplicationLogger(ExtensionPackage.class);
	
	/// <summary>
	/// Initializes the entity and marks it as an extension object.
	/// </summary>
	@Override
	public void initializeEntity() throws Exception
	{
		super.initializeEntity();
		// Runs after the base initialization, so the extension flag is set on a fully initialized
		// entity.
		this.setExtensionObject(true);
	}	
	
	/** {@link ExtensionPackageManifest} header data associated with this package */
	protected ExtensionPackageManifest _manifest = new ExtensionPackageManifest();
	
	/**
	 * Get the {@link ExtensionPackageManifest} associated with the package
	 * @return	{@link ExtensionPackageManifest} instance
	 */
	public ExtensionPackageManifest getManifest()
	{
		return _manifest;
	}
	
	public void setManifest(ExtensionPackageManifest value)
	{
		_manifest = value;
	}
	
	/** 
	 * Create a new manifest for the package. This process is managed using the 
	 * properties set on the ExtensionPackage entity itself
	 */
	public void initializeNewManifest()
	{
		// Takes a snapshot of the entity's current properties. Later changes to name, version,
		// vendor or resources do not reach the manifest unless this is called again.
		ExtensionPackageManifest manifest = new ExtensionPackageManifest(this.getName(),this.getPackageVersion(),this.getVendor(),
				this.getDependsOn(),this.getMinimumBrilabexVersion(), this.getJarResources(),this.getUIResources(),
				this.getWebAppResources(),null);
		this.setManifest(manifest);
	}
	
	/** Version label for this package */
	protected String _packageVersion = "";	
	public void setPackageVersion(String value)
	{
		_packageVersion = value;
	}
	
	/**
	 * Return the value for package {@link ExtensionPackage._packageVersion}
	 * 
	 * @return	Value for {@link ExtensionPackage._packageVersion}
	 */
	public String getPackageVersion()
	{
		return _packageVersion;
	}
	/**
	 * Install Location for this package.
	 * 
	 * @return	Absolute location the directory will be deployed to
	 */
	public String getInstallLocation()
	{
		String root = ExtensionPackageConstants.getExtensionPackageRootLocation();
		// The root comes from the application context and the folder is the package name. With
		// root "R" and name "Pkg", this gives "R/Pkg" on Unix.
		String installLocation = root + File.separator + getRelativeInstallLocation();
		return installLocation;
	}
	
	/**
	 * Relative install location for this package.
	 * 
	 * @return	Relative location of the directory that will be deployed
	 */
	public String getRelativeInstallLocation()
	{
		// The entity name is the folder name, so renaming the package changes where it is
		// installed.
		return this.getName();
	}
	
	/** Minimum version of BrilaBex this package is compatible with */
	private String minimumBrilabexVersion = "";

	/**
	 * Return the value for package {@link ExtensionPackage.minimumBrilabexVersion}
	 * 
	 * @return	Value for {@link ExtensionPackage.minimumBrilabexVersion}
	 */
	public String getMinimumBrilabexVersion()
	{
		return minimumBrilabexVersion;
	}
	
	/**
	 * Set the value for package {@link ExtensionPackage.minimumBrilabexVersion}
	 * 
	 * @param minimumVersion	Value to set for {@link ExtensionPackage.minimumBrilabexVersion}
	 */
	public void setMinimumBrilabexVersion(String minimumVersion)
	{
		minimumBrilabexVersion = minimumVersion;
	}
	
	/**
	 * Indicates if this Package has Entities of a given type
	 * 
	 * @param relationshipType	Type of {@link RootEntity} being checked
	 * @return					<b>true</b> if package has entities of that type
	 */
	public boolean hasExtension(RelationshipTypes.BrilabexRelationshipTypes relationshipType)
	{
		boolean hasExtension = getManifest().hasTypedExtensions(relationshipType);
		return hasExtension;
	}
	
	/**
	 * Wrapper around {@link ExtensionPackageManifest#deploy} to deploy
	 * ExtensionPackage artifacts
	 * 				
	 * @throws IOException
	 */
	public void deploy() throws IOException
	{
		this.getManifest().deploy();
	}
	
	/**
	 * Undeploys the Extension Package Resources through the manifest.
	 * 
	 * @throws IOException
	 */
	public void undeploy() throws IOException
	{
		this.getManifest().undeploy();
	}
	
	/**
	 * Check to see if it is possible to delete an ExtensionPackage.  This may not be the case
	 * if there are other entities that depend on the ExtensionPackage. 
	 * 
	 * @throws Exception	Throw a detailed Exception if Extension Package cannot be deleted
	 */
	public void checkInUseDependencies() throws Exception
	{
		_logger.info("Preparing to uninstall ExtensionPackage [{}], checking dependent ExtensionPackages as well as Entity dependencies...",this.getName());
		
		//Get the dependent extension packages of the package being Uninstalled
		String dependencyPackage = this.getName();
		// The package name is the key used to find packages that depend on this one.
		List<String> dependentPackages = ExtensionPackageManager.getInstance().getDependentExtensionPackages(dependencyPackage);
		//If packages are still dependent on Entities in this package, throw exception
		if (dependentPackages.size() > 0)
		{
			StringBuilder buffer = new StringBuilder();
			buffer.append("Cannot delete ExtensionPackage [").append(this.getName()).append("] because the following ExtensionPackages depend on it: [");
			
			for(String s : dependentPackages)
			{
				buffer.append(s).append(", ");
			}
			//Strip off last ', '
			int length = buffer.length();
			buffer.delete(length - 2, length);
			buffer.append("]");

			throw new Exception(buffer.toString());
		}
		
		//check to see if any of the entities in the Extension are in use (by other Entity dependencies)
		List<RootEntity> allExtensionEntities = getExtensionEntities();
		ExtensionsInUseCollection extensionsInUse = getExtensionsInUseInternal(allExtensionEntities);
		if (extensionsInUse.size() > 0)
		{
			StringBuilder buffer = new StringBuilder();
			buffer.append("Cannot delete ExtensionPackage [").append(this.getName()).append("] because the following Extension Entities are still in use: ");
			buffer.append(extensionsInUse.generateInUseExceptionMessage());
			throw new Exception(buffer.toString());
		}
	}	
	
	/**
	 * Runs the same in-use check as checkInUseDependencies, but returns the result instead of
	 * throwing.
	 */
	public ExtensionsInUseCollection getAllEntitiesInUse()
	{
		//check to see if any of the entities in the Extension are in use (by other Entity dependencies)
		List<RootEntity> allExtensionEntities = getExtensionEntities();
		ExtensionsInUseCollection extensionsInUse = getExtensionsInUseInternal(allExtensionEntities);
		return extensionsInUse;		
	}
	
	/**
	 * Only references from outside removedEntities count. An entity kept in the package that still
	 * uses a removed one is reported as in use.
	 */
	public ExtensionsInUseCollection getRemovedEntitiesStillInUse(List<RootEntity> removedEntities)
	{
		ExtensionsInUseCollection extensionsInUse = getExtensionsInUseInternal(removedEntities);
		return extensionsInUse;		
	}
	
	/**
	 * For each entity, collects the incoming dependencies whose source lies outside
	 * entitiesToCheck. An empty input yields an empty collection.
	 */
	protected ExtensionsInUseCollection getExtensionsInUseInternal(List<RootEntity> entitiesToCheck)
	{
		ExtensionsInUseCollection extensionsInUse = new ExtensionsInUseCollection();
		for (RootEntity entity : entitiesToCheck)
		{
			EntityReferenceTypeMap dependencies = EntityUtilities.getIncomingDependencies(entity);
			if (dependencies.size() > 0)
			{
				boolean found = false;
				EntityReferenceTypeMap inUseDependencies = new EntityReferenceTypeMap();
				for (EntityReference dependency : dependencies.getEntityCollection())
				{
					RootEntity dependentEntity = dependency.getReference();
					
					// Membership is tested with List.contains against the list passed in.
					// Dependents inside the checked set are ignored, and each outside one is
					// logged as a warning.
					if (!entitiesToCheck.contains(dependentEntity))
					{
						_logger.warn("\tExtension [{}] is used by: {}", entity.getName(), dependentEntity.getName());
						found = true;
						inUseDependencies.addMember(dependency);
					}					
					
				}
				// An entity is added only when it has at least one outside dependent, so the
				// collection never holds empty entries.
				if (found)
				{
					extensionsInUse.addDependencies(entity, inUseDependencies);
				}
			}
		}		
		return extensionsInUse;
	}
	
	/** Vendor the package is deployed by */
	private String vendor = "";
	public String getVendor()
	{
		return vendor;
	}
	public void setVendor(String value)
	{
		vendor = value;
	}
	
	/** All packages specified by this package that must be deployed */
	private String dependsOn = "";
	public String getDependsOn()
	{
		return dependsOn;
	}
	public void setDependsOn(String value)
	{
		dependsOn = value;
	}
	
	/**
	 * Get the UI script resource content for this package from its manifest.
	 * 
	 * @param target			Target UI this is file is being deployed to
	 * @return					Constructed resource file, using the specified package
	 * @throws IOException		If the manifest cannot read the file specified for this package
	 */
	public UIResourceRegistrationContent getUIScriptResourceContent(UIResourceUtilities.UITarget target) throws IOException
	{
		return this.getManifest().getUIScriptResourceContent(target);
	}
	
	/**
	 * Get the UI style resource content for this package from its manifest.
	 * 
	 * @param target			Target UI this is file is being deployed to
	 * @return					Constructed resource file, using the specified package
	 * @throws IOException		If the manifest cannot read the file specified for this package
	 */
	public UIResourceRegistrationContent getUIStyleResourceContent(UIResourceUtilities.UITarget target) throws IOException
	{	
		return this.getManifest().getUIStyleResourceContent(target);
	}
	
	/**
	 * Get a list of Entities that are contained in the Extension.
	 * 
	 * @return List of Entities that are contained in the Extension
	 */
	public List<RootEntity> getExtensionEntities()
	{
		return getReverseOrderedEntities(getManifest().getAssociatedEntities());
	}
	
	/**
	 * Resolves manifest entries to live entities, grouped by entity type, with the types in the
	 * reverse of the entity manager's ordering.
	 */
	private List<RootEntity> getReverseOrderedEntities(AssociatedEntityCollection entities)
	{
		//This list of entities will be in creation order, and we want to present them to end point in the reverse order.
		List<RootEntity> reversedEntities = new ArrayList<RootEntity>();
		BrilaBexEntityManager entityMgr = BrilaBexEntityManager.getInstance();
		ArrayList<BaseManager> orderedManagers = entityMgr.getOrderedManagers();
		// Walks the managers from last to first. Within one type, the entities keep their manifest
		// order.
		for (int x=orderedManagers.size()-1;x > -1;x--)
		{
			BaseManager manager = orderedManagers.get(x);
			// Every entity is compared against every manager, so each entry is picked up only by
			// the manager whose entity type matches. Entries whose type matches no manager are
			// left out.
			for (AssociatedEntity ee : entities)
			{
				if (manager.getEntityType() == ee.getType())
				{	
					RootEntity entity = manager.getEntity(ee.getEntityName());
					// Entities the manager cannot find are logged and skipped, so the result can
					// be shorter than the manifest.
					if (entity != null)
					{
						reversedEntities.add(entity);
					}
					else
					{
						_logger.error("Entity Manager returned NULL for ExtensionEntity [name: {}, type: {}]", ee.getName(), ee.getType());
					}
				}
			}
		}
		return reversedEntities;
	}	
	
	public List<RootEntity> getRemovedRootEntities(ExtensionPackage otherPackage)
	{
		// Removed entries are resolved and ordered the same way as getExtensionEntities.
		return getReverseOrderedEntities(getManifest().findRemovedEntities(otherPackage.getManifest()));
	}
	
	/**
	 * Builds one EntityDescriptor per live extension entity, in the same reverse order.
	 */
	public List<EntityDescriptor> getExtensionEntityDescriptors()
	{
		List<EntityDescriptor> collection = new ArrayList<EntityDescriptor>();
		List<RootEntity> entities = getExtensionEntities();
		for (RootEntity e : entities)
		{
			collection.add(new EntityDescriptor(e));
		}
		return collection;
	}
	
	@Override
	public ValueCollection toValueCollection()
	{
		ValueCollection values = super.toValueCollection();
		// These key names, including "minimumBrilaBexVersion" with a capital B, match the keys
		// used by the XML and JSON readers and writers.
		values.put("vendor", new StringPrimitive(this.getVendor()));
		values.put("packageVersion",new StringPrimitive(this.getPackageVersion()));
		values.put("minimumBrilaBexVersion",new StringPrimitive(this.getMinimumBrilabexVersion()));
		return values;
	}	
	
	@Override
	public InfoTable toInfoTable()
	{
		// Any failure while building the table is swallowed and null is returned, so callers must
		// check for null.
		try
		{
			InfoTable it = InfoTableInstanceFactory.createInfoTableFromType(RelationshipTypes.BrilabexRelationshipTypes.ExtensionPackage);
			it.addRow(this.toValueCollection());
			return it;
		}
		catch (Exception ex)
		{
			return null;
		}
	}	
	
	/**
	 * Get the Details of an Extension Package
	 * @return InfoTable of Details
	 * @throws Exception
	 */
	@BrilabexServiceDefinition( name="GetExtensionDetails", description="get a list of EntityDescriptors for Extensions associated with this Extension Package", category="Extensions")
	@BrilabexServiceResult ( name="Result", description = "Result", baseType = "INFOTABLE", aspects= { "dataShape:EntityDescriptor" })            
	public InfoTable GetExtensionDetails() throws Exception
	{
		// Created outside the try block, so a failure here propagates without the error log below.
		InfoTable result = InfoTableInstanceFactory.createInfoTableFromDataShape("EntityDescriptor");
		
		try
		{
			List<EntityDescriptor> descriptors = this.getExtensionEntityDescriptors();
			
			for (EntityDescriptor descriptor : descriptors)
			{
				result.addRow(descriptor.toValueCollection());
			}
			return result;
		}
		catch (Exception e)
		{
			// Logged here and then rethrown unchanged to the service caller.
			_logger.error("Unable to get Extension details: {}", e.getMessage(), e);
			throw e;
		}
	}	
	
	/**
	 * Get the InUse Entities listed in the Manifest for the Extension Package
	 * @return InfoTable of Details
	 * @throws Exception
	 */
	@BrilabexServiceDefinition( name="GetExtensionsInUse", description="get a list of Entities that are currently using Extensions associated with this Extension Package", category="Extensions")
	@BrilabexServiceResult ( name="Result", description = "Result", baseType = "INFOTABLE", aspects= { "dataShape:NetworkConnection" })            
	public InfoTable GetExtensionsInUse() throws Exception
	{
		try
		{
			
			//check to see if any of the entities in the Extension are in use (by other Entity dependencies)
			List<RootEntity> allExtensionEntities = getExtensionEntities();
			// Uses the same in-use check as checkInUseDependencies, returned as a table instead of
			// an exception.
			ExtensionsInUseCollection extensionInUse = getExtensionsInUseInternal(allExtensionEntities);	
			return extensionInUse.toInfoTable();
			
		}
		catch (Exception e)
		{
			_logger.error("Unable to get Extensions that are InUse: {}", e.getMessage(), e);
			throw e;
		}
	}			

	/*
	 * Overrides of IRootEntity
	 */
	@Override
	public RelationshipTypes.BrilabexRelationshipTypes getEntityType()
	{
		return RelationshipTypes.BrilabexRelationshipTypes.ExtensionPackage;
	}
	
	public static ExtensionPackage fromXML(Element element) throws Exception
	{
		ExtensionPackage entity = new ExtensionPackage();
		entity.readRootEntityFromXML(element);		
		// DOM getAttribute returns an empty string for a missing attribute, so absent fields
		// become "" rather than null.
		entity.setVendor(element.getAttribute("vendor"));
		entity.setPackageVersion(element.getAttribute("packageVersion"));
		entity.setMinimumBrilabexVersion(element.getAttribute("minimumBrilaBexVersion"));
		entity.setDependsOn(element.getAttribute("dependsOn"));
		// File resource collections are read only on this XML path. fromJSON does not read them.
		entity.readFileResourceCollectionsFromXML(element);
		return entity;
	}	

	@Override
	public Element toXML(Document doc, String name) throws Exception
	{
		Element element = doc.createElement(name);
		this.writeRootEntityToXML(element);
	    // The attribute names must match those read in fromXML.
	    element.setAttribute("vendor",this.getVendor());
	    element.setAttribute("packageVersion", this.getPackageVersion());
	    element.setAttribute("minimumBrilaBexVersion", this.getMinimumBrilabexVersion());
	    element.setAttribute("dependsOn", this.getDependsOn());
        return element;
	}
	
	public static ExtensionPackage fromJSON(JSONObject jsonObject) throws Exception
	{
		ExtensionPackage entity = new ExtensionPackage();
		entity.readRootEntityFromJSON(jsonObject);		
		// getString throws when a key is missing, so vendor, packageVersion and
		// minimumBrilaBexVersion are required. Only dependsOn is optional and defaults to "".
		entity.setVendor(jsonObject.getString("vendor"));
		entity.setPackageVersion(jsonObject.getString("packageVersion"));
		entity.setMinimumBrilabexVersion(jsonObject.getString("minimumBrilaBexVersion"));
		entity.setDependsOn(jsonObject.optString("dependsOn",""));
		return entity;
	}
	
	@Override
	public JSONObject toJSON() throws Exception
	{
		JSONObject jsonObject = JSONUtilities.createJSON();
		this.writeRootEntityToJSON(jsonObject);
		// The keys must match those read in fromJSON.
		jsonObject.put("vendor",this.getVendor());
		jsonObject.put("packageVersion",this.getPackageVersion());
		jsonObject.put("minimumBrilaBexVersion",this.getMinimumBrilabexVersion());
		jsonObject.put("dependsOn",this.getDependsOn());
	    return jsonObject;
	}	
}
