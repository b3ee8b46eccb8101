/*
 * A reference to an entity installed with an extension package, carrying a relative install
 * location plus its JAR and UI file resources. The path methods build on each other:
 * getInstallLocation joins the package root and the relative location, and getFileInstallLocation
 * adds a resource subfolder and the entity name. deploy and undeploy copy between those paths and
 * either the shared JAR location or a per-entity UI location. toJSON and fromJSON carry the same
 * five fields.
 */
package com.brilabex.extensibility.manifest;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.entities.EntityReference;
import com.brilabex.extensibility.ExtensionPackageConstants;
import com.brilabex.extensibility.resources.FileResource;
import com.brilabex.extensibility.resources.FileResourceType;
import com.brilabex.extensibility.resources.JarResourceCollection;
import com.brilabex.extensibility.resources.UIResourceCollection;
import com.brilabex.extensibility.resources.UIResourceRegistrationContent;
import com.brilabex.extensibility.utils.UIResourceUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.relationships.RelationshipTypes;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.slf4j.Logger;

public class AssociatedEntity extends EntityReference {

    public AssociatedEntity() {
    }

    /**
     * Null resource collections are replaced by empty ones in the setters, so deploy and the
     * manifest methods can call getFileResources without null checks.
     */
    public AssociatedEntity(String name,
    						RelationshipTypes.BrilabexRelationshipTypes type,
    						String relativeInstallLocation,
    						JarResourceCollection jarResources,
    						UIResourceCollection uiResources) {
    	super(name, type);
    	setRelativeInstallLocation(relativeInstallLocation);
    	setJarResources(jarResources);
    	setUIResources(uiResources);
    }
    
    public String getInstallLocation() {
    	String installLocation = ExtensionPackageConstants.getExtensionPackageRootLocation();
    	String relativeInstallLocation = this.getRelativeInstallLocation();
    	// A null or empty relative location leaves the package root unchanged, so no trailing
    	// separator is added; for example, root R with "ext1" gives R/ext1, and with "" gives R.
    	if (!StringUtilities.isNullOrEmpty(relativeInstallLocation)) {
    		installLocation += File.separator + relativeInstallLocation;
    	}
    	return installLocation;
    }

    public String getFileInstallLocation(String relativeFileDir) {
    	// For example, an install location of R/ext1, relativeFileDir "lib" and name "Foo" give
    	// R/ext1/lib/Foo.
    	String commonLocation = getInstallLocation() + File.separator + relativeFileDir + File.separator + getName();
    	return commonLocation;
    }

    public String getUIResourceDeploymentLocation() {
    	// Built as UI deployment root, relative location, "ui" and name; unlike
    	// getInstallLocation, the relative location is inserted as is, with no empty check.
    	String location = ExtensionPackageConstants.getUIResourceDeploymentRootLocation()+ 
    		   File.separator + getRelativeInstallLocation()  + File.separator + 
    		   "ui" + File.separator + getName();
    	return location;
    }
 
    public void deploy() throws IOException {
    	// Each resource kind is deployed only when it has files, so an entity with no JARs touches
    	// neither the lib folder nor the JAR target.
    	if ( this.getJarResources().getFileResources().size() > 0 ) {
      		String from = this.getFileInstallLocation("lib");
    		// JARs from every entity go to one shared location, while UI files go to a folder
    		// specific to this entity.
    		String to   = ExtensionPackageConstants.getJarResourceDeploymentLocation();
    		if (_logger.isDebugEnabled()) {
    			_logger.debug("Deploying associated Extension Entity JAR file resources [entity: {}]", this.getName());
    		}
    		this.getJarResources().deploy(from,to);
    	}
    	if ( this.getUIResources().getFileResources().size() > 0 ) {
    		String from = this.getFileInstallLocation("ui");
    		String to   = getUIResourceDeploymentLocation();
    		if (_logger.isDebugEnabled()) {
    			_logger.debug("Deploying associated Extension Entity UI file resources [entity: {}]", this.getName());
    		}
    		this.getUIResources().deploy(from, to);
    	}
    }

    public void undeploy() throws IOException {
    	if ( this.getJarResources().getFileResources().size() > 0 ) {
    		// Undeploying needs only the deployed location; the install location is not used.
    		String from = ExtensionPackageConstants.getJarResourceDeploymentLocation();
    		this.getJarResources().undeploy(from);
    	}
    	if ( this.getUIResources().getFileResources().size() > 0 ) {
    		String from = getUIResourceDeploymentLocation();
    		this.getUIResources().undeploy(from);
    	}
    }

    public UIResourceRegistrationContent generateRegistrationEntries(FileResourceType type, UIResourceUtilities.UITarget uiTarget, String relativeRootPath)
    																 throws IOException {
    	// Joins with "/" rather than File.separator, so the relative path is the same on every
    	// platform.
    	String relativePath = relativeRootPath + "/" + this.getName();
    	UIResourceRegistrationContent content = this.getUIResources().generateRegistrationContent(type,uiTarget,relativePath);
    	return content;
    }

    public List<String> getJarManifest()  {
    	List<String> jarManifest = new ArrayList<>();
    	JarResourceCollection globalJars = this.getJarResources();
    	for (FileResource jar : globalJars.getFileResources())  {
    		// Collects the file value of each JAR resource in the collection's order.
    		jarManifest.add(jar.getFile());
    	}
    	return jarManifest;
    }

    public String getRelativeInstallLocation() {
        return _relativeInstallLocation;
    }
    public void setRelativeInstallLocation(String value) {
        _relativeInstallLocation = value;
    }
    /**
     * Defaults to "", which getInstallLocation treats as no subfolder.
     */
    protected String _relativeInstallLocation = "";
    

    public JarResourceCollection getJarResources() {
        return _jarResources;
    }
    public void setJarResources(JarResourceCollection value) {
    	// Null is swapped for an empty collection, so the field is never null.
    	if (value == null) {
    		value = new JarResourceCollection();
    	}
        _jarResources = value;
    }
    protected JarResourceCollection _jarResources = new JarResourceCollection();

    public UIResourceCollection getUIResources() {
        return _uiResources;
    }
    public void setUIResources(UIResourceCollection value) {
    	if (value == null) {
    		value = new UIResourceCollection();
    	}
        _uiResources = value;
    }
    protected UIResourceCollection _uiResources = new UIResourceCollection();

    @Override
    public JSONObject toJSON() throws Exception {
    	JSONObject jsonObject = JSONUtilities.createJSON();
    	jsonObject.put("name", this.getName());
    	// Calling name() needs a non-null type, or this throws.
    	jsonObject.put("type", this.getType().name());
    	jsonObject.put("relativeInstallLocation", this.getRelativeInstallLocation());    	
    	jsonObject.put("JarResources", this.getJarResources().toJSON());
    	jsonObject.put("UIResources", this.getUIResources().toJSON());
    	return jsonObject;
    }

    public static AssociatedEntity fromJSON(JSONObject jsonObject) throws Exception {
    	AssociatedEntity entity = new  AssociatedEntity();
    	// "name" is required, because getString throws when it is absent, while the other keys
    	// fall back to defaults.
    	entity.setName(jsonObject.getString("name"));

        
        // A missing type becomes Unknown, but a value that is present and is not an enum constant
        // makes valueOf throw IllegalArgumentException.
        entity.setType(RelationshipTypes.BrilabexRelationshipTypes.valueOf(jsonObject.optString("type", RelationshipTypes.BrilabexRelationshipTypes.Unknown.name())));
    	entity.setRelativeInstallLocation(jsonObject.optString("relativeInstallLocation", ""));

        // optJSONArray gives null for a missing key; if fromJSON then returns null, the setter
        // substitutes an empty collection.
        JarResourceCollection jarResources = JarResourceCollection.fromJSON(jsonObject.optJSONArray("JarResources"));
        entity.setJarResources(jarResources);
        
        UIResourceCollection uiResources = UIResourceCollection.fromJSON(jsonObject.optJSONArray("UIResources"));
        entity.setUIResources(uiResources);
        return entity;
    }
    
    protected static Logger _logger = LogUtilities.getInstance().getApplicationLogger(AssociatedEntity.class);
}
