/*
 * A list of associated entities that forwards deployment, undeployment, UI registration and JAR
 * manifest work to each member in list order, and offers lookups by name and relationship type.
 * Every addExtensionEntity overload builds an AssociatedEntity and goes through the protected
 * single-argument version, which appends without any duplicate check. exists can be called first
 * to avoid repeated names. toJSON and fromJSON convert the list to and from a JSON array of entity
 * objects.
 */
package com.brilabex.extensibility.manifest;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.extensibility.resources.FileResourceType;
import com.brilabex.extensibility.resources.JarResourceCollection;
import com.brilabex.extensibility.resources.UIResourceCollection;
import com.brilabex.extensibility.resources.UIResourceRegistrationContent;
import com.brilabex.extensibility.utils.UIResourceUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.relationships.RelationshipTypes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;

public class AssociatedEntityCollection extends ArrayList<AssociatedEntity> {
	public static final String CollectionName = "AssociatedEntities";

	/**
	 * Compares names case-sensitively and scans the whole list even after a match, while getByName
	 * ignores case, so "Foo" and "foo" differ here but match there.
	 */
	public boolean exists(AssociatedEntity entity) {
		boolean exists = false;
		for (AssociatedEntity ee : this) {
			if (ee.getName().equals(entity.getName())) {
				exists = true;
			}
		}
		return exists;
	}
	
	/**
	 * Stops at the first entity whose deploy throws, leaving earlier entities deployed and later
	 * ones untouched.
	 */
	public void deploy() throws IOException {
		for (AssociatedEntity ee : this) {
			ee.deploy();
		}
	}
	
	/**
	 * Runs in the same order and stops at the first failure, just as deploy does.
	 */
	public void undeploy() throws IOException {
		for (AssociatedEntity ee : this) {
			ee.undeploy();
		}
	}
	
    public UIResourceRegistrationContent generateRegistrationEntries(FileResourceType type,UIResourceUtilities.UITarget uiTarget,String relativeRootPath) 
    																 throws IOException {
    	// Starts from empty content and merges in each entity's content, so an empty list yields
    	// empty registration content.
    	UIResourceRegistrationContent registrationContent = new UIResourceRegistrationContent();
    	for (AssociatedEntity ee : this) {
    		UIResourceRegistrationContent content = ee.generateRegistrationEntries(type, uiTarget, relativeRootPath);
    		registrationContent.addContent(content);
    	}
    	return registrationContent;
    }

    public List<String> getJarManifest() {
    	List<String> jarManifest = new ArrayList<>();
		for (AssociatedEntity ee : this) {
			List<String> jars = ee.getJarManifest();
			// Concatenates the per-entity lists without removing duplicates, so a JAR file name
			// used by two entities appears twice.
			jarManifest.addAll(jars);
		}
    	return jarManifest;
    }
	
	public boolean hasJarResources() {
		boolean hasResources = false;
		for (AssociatedEntity ee : this) {
			// Returns true as soon as one entity has at least one JAR file resource, and false for
			// an empty list.
			if (ee.getJarResources().getFileResources().size() > 0) {
				hasResources = true;
				break;
			}
		}
		return hasResources;
	}

	public boolean hasUIResources() {
		boolean hasResources = false;
		for (AssociatedEntity ee : this) {
			if (ee.getUIResources().getFileResources().size() > 0) {
				hasResources = true;
				break;
			}
		}
		return hasResources;
	}
	
	/**
	 * True exactly when the list is non-empty, whatever the entities' types or resources.
	 */
	public boolean hasExtensions() {
		boolean hasExtensions = false;
		if (this.size() > 0) {
			hasExtensions = true;
		}
		return hasExtensions;
	}

	public boolean hasTypedExtensions(RelationshipTypes.BrilabexRelationshipTypes entityType) {
		boolean hasExtensions = false;
		for (AssociatedEntity ee : this) {
			if (ee.getType().equals(entityType)) {
				hasExtensions = true;
				break;
			}
		}
		return hasExtensions;
	}

	public AssociatedEntity getByName(String name)
	{
		AssociatedEntity extensionEntity = null;
		for (AssociatedEntity ee : this) {
			// Case-insensitive and returns the first match; it returns null when nothing matches,
			// including when name is null, since equalsIgnoreCase(null) is false.
			if (ee.getName().equalsIgnoreCase(name)) {
				extensionEntity = ee;
				break;
			}
		}
		return extensionEntity;
	}
	
	public void addExtensionEntity(String name,RelationshipTypes.BrilabexRelationshipTypes entityType) {
		// The resource collections become empty ones through the AssociatedEntity setters, but the
		// relative location is stored as null rather than the default "".
		AssociatedEntity ee = new AssociatedEntity(name,entityType,null,null,null);
    	this.addExtensionEntity(ee);
	}

	public void addExtensionEntity(String name,
								   RelationshipTypes.BrilabexRelationshipTypes entityType,
								   String relativeInstallLocation,
								   JarResourceCollection jarResources) {
		AssociatedEntity ee = new AssociatedEntity(name,entityType,relativeInstallLocation,jarResources,null);
    	this.addExtensionEntity(ee);
	}

	public void addExtensionEntity(String name,
			   					   RelationshipTypes.BrilabexRelationshipTypes entityType,
			   					   String relativeInstallLocation,
								   UIResourceCollection uiResources) {
		AssociatedEntity ee = new AssociatedEntity(name,entityType,relativeInstallLocation,null,uiResources);
    	this.addExtensionEntity(ee);	
    }

	public void addExtensionEntity(String name,
			   					   RelationshipTypes.BrilabexRelationshipTypes entityType,
			   					   String relativeInstallLocation,
								   JarResourceCollection jarResources,
			   					   UIResourceCollection uiResources) {
			
		AssociatedEntity ee = new AssociatedEntity(name,entityType,relativeInstallLocation,jarResources,uiResources);
    	this.addExtensionEntity(ee);
	}

	/**
	 * Subclasses can override this one method to change how every overload adds an entity.
	 */
	protected void addExtensionEntity(AssociatedEntity ee) {
		this.add(ee);
	}
	
	public List<AssociatedEntity> getTypedExtensionList(RelationshipTypes.BrilabexRelationshipTypes entityType) {
		List<AssociatedEntity> typedExtensionList = new ArrayList<AssociatedEntity>();
		for (AssociatedEntity ee : this) {
			// Builds a new list of the matching entities, so changes to that list do not affect
			// this collection, though the entity objects themselves are shared.
			if (ee.getType().equals(entityType)) {
				typedExtensionList.add(ee);
			}
		}
		return typedExtensionList;
	}
	
    public JSONArray toJSON() throws Exception {
    	JSONArray jsonArray = JSONUtilities.createJSONArray();
    	for (AssociatedEntity entity : this) {
    		jsonArray.put(entity.toJSON());
    	}
    	return jsonArray;
    }

    public static AssociatedEntityCollection fromJSON(JSONArray jsonCollection) throws Exception {
    	AssociatedEntityCollection collection = new AssociatedEntityCollection();
    	// A null array yields an empty collection; each element must be a JSON object, and an
    	// element missing "name" makes the whole call throw.
    	if (jsonCollection != null) {
	        int nResources = jsonCollection.length();
	    	for ( int i = 0 ; i < nResources ; i++ ) {
	    		JSONObject jsonEntity = jsonCollection.getJSONObject(i);
	    		AssociatedEntity entity = AssociatedEntity.fromJSON(jsonEntity);
	    		// Entities are appended directly and do not go through addExtensionEntity, so
	    		// overrides of it are not used here.
	    		collection.add(entity);
	    	}
    	}
    	return collection;
    }

    protected static Logger _logger = LogUtilities.getInstance().getApplicationLogger(AssociatedEntityCollection.class);
}
