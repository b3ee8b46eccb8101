package com.brilabex.extensibility.manifest;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.extensibility.ExtensionPackageConstants;
import com.brilabex.extensibility.resources.FileResource;
import com.brilabex.extensibility.resources.FileResourceType;
import com.brilabex.extensibility.resources.JarResourceCollection;
import com.brilabex.extensibility.resources.UIResourceCollection;
import com.brilabex.extensibility.resources.UIResourceRegistrationContent;
import com.brilabex.extensibility.resources.WebAppResourceCollection;
import com.brilabex.extensibility.utils.UIResourceUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.relationships.RelationshipTypes;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.slf4j.Logger;

/**
 * The extension package manifest maintains the details of every
 * resource within an extension package, including details of each
 * brilabex entity associated with the package.
 */
public class ExtensionPackageManifest {

	/**
	 * Defines the valid options when mass registering Associated Entities
	 */
	public enum RegistrationOptions {
		/**
		 * Register all Associated Entities
		 */
		Register,

		/**
		 * Unregister all Associated Entities
		 */
		Unregister,
	}

	/**
	 * Application logger for this class.
	 */
	protected static Logger _logger = LogUtilities.getInstance().getApplicationLogger(ExtensionPackageManifest.class);

	/**
	 * Instantiates a new extension package manifest.
	 */
	public ExtensionPackageManifest() {
	}

	/**
	 * Instantiates a new extension package manifest.
	 *
	 * @param name the name
	 * @param version the version
	 * @param vendor the vendor
	 * @param dependsOn the depends on
	 * @param minimumPlatformVersion the minimum platform version
	 * @param jarResources the jar resources
	 * @param uiResources the ui resources
	 * @param webappResources the webapp resources
	 * @param associatedEntities the associated entities
	 */
	public ExtensionPackageManifest(String name, String version, String vendor, String dependsOn, String minimumPlatformVersion, JarResourceCollection jarResources, UIResourceCollection uiResources, WebAppResourceCollection webappResources, AssociatedEntityCollection associatedEntities) {
		// Null collection arguments become empty collections through the setters. Null strings are
		// stored as given.
		this.setName(name);
		this.setVersion(version);
		this.setVendor(vendor);
		this.setDependsOn(dependsOn);
		this.setMinimumPlatformVersion(minimumPlatformVersion);
		this.setJarResources(jarResources);
		this.setUIResources(uiResources);
		this.setWebAppResources(webappResources);
		this.setAssociatedEntities(associatedEntities);
	}

	/**
	 * Gets the install location.
	 *
	 * @return the install location
	 */
	public String getInstallLocation() {
		// The install folder is the package name under the package root. For example, root "/ext"
		// and name "Foo" give "/ext/Foo". A null name would produce a folder literally named
		// "null".
		String root = ExtensionPackageConstants.getExtensionPackageRootLocation();
		String installLocation = root + File.separator + this.getRelativeInstallLocation();
		return installLocation;
	}

	/**
	 * Gets the relative install location.
	 *
	 * @return the relative install location
	 */
	public String getRelativeInstallLocation() {
		return this.getName();
	}

	/**
	 * Gets the common file install location.
	 *
	 * @param relativeFileDir the relative file dir
	 * @return the common file install location
	 */
	public String getCommonFileInstallLocation(String relativeFileDir) {
		// For example, install "/ext/Foo" and "lib" give "/ext/Foo/lib/common". deploy reads the
		// package-level files from here.
		String commonLocation = this.getInstallLocation() + File.separator + relativeFileDir + File.separator + "common";
		return commonLocation;
	}

	/**
	 * Gets the package ui resource deployment root location.
	 *
	 * @return the package ui resource deployment root location
	 */
	public String getPackageUIResourceDeploymentRootLocation() {
		String location = ExtensionPackageConstants.getUIResourceDeploymentRootLocation() + File.separator + this.getRelativeInstallLocation();
		return location;
	}

	/**
	 * Gets the relative ui resource deployment location.
	 *
	 * @return the relative ui resource deployment location
	 */
	public String getRelativeUIResourceDeploymentLocation() {
		// Always uses "/" whatever the platform, because this is a relative registration path and
		// not a file path. For example, name "Foo" gives "extensions/Foo/ui".
		String location = "extensions/" + this.getRelativeInstallLocation() + "/" + "ui";
		return location;
	}

	/**
	 * Gets the ui resource deployment location.
	 *
	 * @return the ui resource deployment location
	 */
	public String getUIResourceDeploymentLocation() {
		// For example, UI root "/ui" and name "Foo" give "/ui/Foo/ui/common". undeploy deletes
		// everything under "/ui/Foo", which includes this folder.
		String location = this.getPackageUIResourceDeploymentRootLocation() + File.separator + "ui" + File.separator + "common";
		return location;
	}

	/**
	 * Retrieves the list of Jar source files that are associated with this
	 * package (globals, and those in entities).
	 *
	 * @return the jar resource manifest
	 */
	public List<String> getJarResourceManifest() {
		List<String> jarManifest = new ArrayList<>();

		// Populate global package Jar resources.
		JarResourceCollection globalJars = this.getJarResources();
		// Package jars are listed first and entity jars after them. Duplicates are not removed.
		for (FileResource jar : globalJars.getFileResources()) {
			jarManifest.add(jar.getFile());
		}

		// Populate Jar resources from all associated entities.
		jarManifest.addAll(this.getAssociatedEntities().getJarManifest());

		return jarManifest;
	}

	/**
	 * Execute the deployment of all extended resources. Deployment does not
	 * manage the transfer of any extension projects at this level. The project
	 * files should already be available within the working services root
	 * location.
	 *
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public void deploy() throws IOException {

		// Deploy the common Jars.
		if (this.getJarResources().getFileResources().size() > 0) {
			String from = this.getCommonFileInstallLocation("lib");
			String to = ExtensionPackageConstants.getJarResourceDeploymentLocation();
			if (_logger.isDebugEnabled()) {
				_logger.debug("Deploying common ExtensionPackage JAR file resources [package: {}]", this.getName());
			}
			this.getJarResources().deploy(from, to);
		}

		// Deploy the common UI resources.
		if (this.getUIResources().getFileResources().size() > 0) {
			String from = this.getCommonFileInstallLocation("ui");
			String to = this.getUIResourceDeploymentLocation();
			if (_logger.isDebugEnabled()) {
				_logger.debug("Deploying common ExtensionPackage UI file resources [package: {}]", this.getName());
			}
			this.getUIResources().deploy(from, to);
		}

		// Deploy the common WebApp resources.
		if (this.getWebAppResources().getFileResources().size() > 0) {
			String from = this.getCommonFileInstallLocation("webapp");
			String to = ExtensionPackageConstants.getWebRootLocation();
			if (_logger.isDebugEnabled()) {
				_logger.debug("Deploying common WebApp file resources [package: {}]", this.getName());
			}
			this.getWebAppResources().deploy(from, to);
		}

		// Deploy all associated entities.
		this.getAssociatedEntities().deploy();
	}

	/**
	 * Execute the undeployment of all extended resources. Deployment does not
	 * manage the removal of any extension projects at this level. The project
	 * files should remain untouched within the working services root location.
	 *
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public void undeploy() throws IOException {

		// Undeploy Jars resources.
		if (this.getJarResources().getFileResources().size() > 0) {
			String from = ExtensionPackageConstants.getJarResourceDeploymentLocation();
			this.getJarResources().undeploy(from);
		}

		// Undeploy the UI resources.
		if (this.getUIResources().getFileResources().size() > 0) {
			String from = this.getUIResourceDeploymentLocation();
			this.getUIResources().undeploy(from);
		}

		// Undeploy the WebApp resources
		if (this.getWebAppResources().getFileResources().size() > 0) {
			String from = ExtensionPackageConstants.getWebRootLocation();
			this.getWebAppResources().undeploy(from);
		}

		// Undeploy all associated entities.
		this.getAssociatedEntities().undeploy();

		// Remove the package UI deployment directory.
		File rootPackageUIDeployment = new File(this.getPackageUIResourceDeploymentRootLocation());
		// This runs after every other undeploy step, so an IOException earlier leaves the
		// directory in place. Commons IO returns quietly when the directory does not exist, so a
		// package with no UI files does not fail here.
		FileUtils.deleteDirectory(rootPackageUIDeployment);
	}

	/**
	 * Does this package have Jar resources
	 *
	 * @return true if it does
	 */
	public boolean hasJarResources() {
		boolean hasResources = false;
		// This is true when only an entity carries jars. deploy and undeploy look only at the
		// package-level jar collection.
		if ((this.getJarResources().getFileResources().size() > 0) || (this.getAssociatedEntities().hasJarResources())) {
			hasResources = true;
		}

		return hasResources;
	}

	/**
	 * Does this package have UI resources
	 *
	 * @return true if it does
	 */
	public boolean hasUIResources() {
		boolean hasResources = false;
		if ((this.getUIResources().getFileResources().size() > 0) || (this.getAssociatedEntities().hasUIResources())) {
			hasResources = true;
		}

		return hasResources;
	}

	/**
	 * Retrieves the UI script resource content for default UI resources and
	 * entity resources.
	 *
	 * @param target the UI target being retrieved
	 * @return UIScriptResource package and entity content
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public UIResourceRegistrationContent getUIScriptResourceContent(UIResourceUtilities.UITarget target) throws IOException {

		UIResourceRegistrationContent content = new UIResourceRegistrationContent();

		// Adding "/common" mirrors getUIResourceDeploymentLocation, which ends in ui/common. Keep
		// the two in step so registered paths point at the deployed files. Entity paths are built
		// from the ui root without "/common".
		String packageRelativePath = this.getRelativeUIResourceDeploymentLocation() + "/" + "common";
		String entityRelativeRootPath = this.getRelativeUIResourceDeploymentLocation();

		// Retrieve the UI registration content for the default resources.
		UIResourceRegistrationContent packageContent = this.getUIResources().generateRegistrationContent(FileResourceType.JS, target, packageRelativePath);

		// Retrieve the UI registration content for all entity resources.
		UIResourceRegistrationContent entityContent = this.getAssociatedEntities().generateRegistrationEntries(FileResourceType.JS, target, entityRelativeRootPath);

		// Encapsulate and return the content.
		content.addContent(packageContent);
		content.addContent(entityContent);

		return content;
	}

	/**
	 * Retrieves the UI style resource content for default UI resources and
	 * entity resources.
	 *
	 * @param target the UI target being retrieved
	 * @return UIStyleResource package and entity content
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public UIResourceRegistrationContent getUIStyleResourceContent(UIResourceUtilities.UITarget target) throws IOException {
		UIResourceRegistrationContent content = new UIResourceRegistrationContent();

		String packageRelativePath = this.getRelativeUIResourceDeploymentLocation() + "/" + "common";
		String entityRelativeRootPath = this.getRelativeUIResourceDeploymentLocation();

		// Retrieve the UI registration content for the default resources.
		UIResourceRegistrationContent packageContent = this.getUIResources().generateRegistrationContent(FileResourceType.CSS, target, packageRelativePath);

		// Retrieve the UI registration content for all entity resources.
		UIResourceRegistrationContent entityContent = this.getAssociatedEntities().generateRegistrationEntries(FileResourceType.CSS, target, entityRelativeRootPath);

		// Encapsulate and return the content.
		content.addContent(packageContent);
		content.addContent(entityContent);

		return content;
	}

	/**
	 * Assemble an entity collection of entities that are no longer contained within the current manifest when compared
	 * to the supplied manifest.
	 *
	 * @param otherManifest Manifest to compare.
	 * @return The collection of entities from otherManifest that are no longer existing in the current manifest.
	 */
	public AssociatedEntityCollection findRemovedEntities(ExtensionPackageManifest otherManifest) {
		// The check is one-way: it returns entities in otherManifest that this manifest lacks.
		// Entities that were added here are not reported. Matching follows the collection's exists
		// rule, and an empty otherManifest gives an empty result.
		AssociatedEntityCollection removedEntities = new AssociatedEntityCollection();

		for (AssociatedEntity otherEntity : otherManifest.getAssociatedEntities()) {
			if (!this.getAssociatedEntities().exists(otherEntity)) {
				removedEntities.add(otherEntity);
			}
		}

		return removedEntities;
	}

	/**
	 * Does this manifest have any extensions
	 *
	 * @return true, if this manifest has any associated entities
	 */
	public boolean hasExtensions() {
		boolean hasExtensions = false;
		if (this.getAssociatedEntities().size() > 0) {
			hasExtensions = true;
		}

		return hasExtensions;
	}

	/**
	 * Does this manifest have extensions of the type defined by the input filter
	 *
	 * @param entityType The type of extended entity being looked for
	 * @return true, if this manfiest has an extension of the type provided
	 */
	public boolean hasTypedExtensions(RelationshipTypes.BrilabexRelationshipTypes entityType) {
		boolean hasExtensions = false;
		// Stops at the first match. An entity whose type is null would throw here, because equals
		// is called on the entity's type.
		for (AssociatedEntity ee : this.getAssociatedEntities()) {
			if (ee.getType().equals(entityType)) {
				hasExtensions = true;
				break;
			}
		}
		return hasExtensions;
	}

	/**
	 * Gets the typed extensions.
	 *
	 * @param entityType the entity type
	 * @return the typed extensions
	 */
	public AssociatedEntityCollection getTypedExtensions(RelationshipTypes.BrilabexRelationshipTypes entityType) {
		AssociatedEntityCollection typedExtensionCollection = new AssociatedEntityCollection();
		// The result is a new collection in iteration order. An unknown type gives an empty
		// collection, never null.
		for (AssociatedEntity ee : this.getAssociatedEntities()) {
			if (ee.getType().equals(entityType)) {
				typedExtensionCollection.add(ee);
			}
		}
		return typedExtensionCollection;
	}

	/**
	 * Returns the default JSONObject serializable representation of this Object.
	 *
	 * @return the json object
	 * @throws Exception the exception
	 */
	public JSONObject toJSON() throws Exception {
		// These keys must stay identical to the ones read in fromJSON, or a round trip drops data.
		// The four collection keys are capitalized and the scalar keys are not.
		JSONObject jsonObject = JSONUtilities.createJSON();
		jsonObject.put("name", this.getName());
		jsonObject.put("version", this.getVersion());
		jsonObject.put("vendor", this.getVendor());
		jsonObject.put("minimumPlatformVersion", this.getMinimumPlatformVersion());
		jsonObject.put("dependsOn", this.getDependsOn());
		jsonObject.put("JarResources", this.getJarResources().toJSON());
		jsonObject.put("UIResources", this.getUIResources().toJSON());
		jsonObject.put("WebAppResources", this.getWebAppResources().toJSON());
		jsonObject.put("AssociatedEntities", this.getAssociatedEntities().toJSON());
		return jsonObject;
	}

	/**
	 * Creates a new Extension Package Manifest object.
	 *
	 * @param jsonObject the json object
	 * @return a new instance of an ExtensionPackageManifest from the
	 * serialized Object provided.
	 * @throws Exception the exception
	 */
	public static ExtensionPackageManifest fromJSON(JSONObject jsonObject) throws Exception {

		// Only name and dependsOn are optional. A missing name becomes "" and a missing dependsOn
		// becomes "". A missing version, vendor or minimumPlatformVersion makes getString throw,
		// so the whole load fails. A missing resource array only yields null here, and the setter
		// turns a null collection into an empty one.
		ExtensionPackageManifest entity = new ExtensionPackageManifest();
		entity.setName(jsonObject.optString("name"));
		entity.setVersion(jsonObject.getString("version"));
		entity.setVendor(jsonObject.getString("vendor"));
		entity.setMinimumPlatformVersion(jsonObject.getString("minimumPlatformVersion"));
		entity.setDependsOn(jsonObject.optString("dependsOn", ""));

		// Load Jar resources.
		JarResourceCollection jarResources = JarResourceCollection.fromJSON(jsonObject.optJSONArray("JarResources"));
		entity.setJarResources(jarResources);

		// Load UI resources.
		UIResourceCollection uiResources = UIResourceCollection.fromJSON(jsonObject.optJSONArray("UIResources"));
		entity.setUIResources(uiResources);

		// Load WebApp resources.
		WebAppResourceCollection webAppResources = WebAppResourceCollection.fromJSON(jsonObject.optJSONArray("WebAppResources"));
		entity.setWebAppResources(webAppResources);

		// Load associated entities.
		AssociatedEntityCollection associatedEntities = AssociatedEntityCollection.fromJSON(jsonObject.optJSONArray("AssociatedEntities"));
		entity.setAssociatedEntities(associatedEntities);

		return entity;
	}

	/**
	 * Delete the contents of this manifest.
	 */
	public void clear() {
		// This empties the existing collections instead of replacing them, so the non-null rule
		// still holds after clearing. Name, version, vendor and the other scalar fields are left
		// unchanged.
		this.getJarResources().getFileResources().clear();
		this.getUIResources().getFileResources().clear();
		this.getWebAppResources().getFileResources().clear();
		this.getAssociatedEntities().clear();
	}

	/**
	 * Gets the name.
	 *
	 * @return Returns the name.
	 */
	public String getName() {
		return _name;
	}

	/**
	 * Sets the name.
	 *
	 * @param value Sets the name.
	 */
	public void setName(String value) {
		_name = value;
	}

	private String _name;

	/**
	 * Gets the version.
	 *
	 * @return Returns the version.
	 */
	public String getVersion() {
		return _version;
	}

	/**
	 * Sets the version.
	 *
	 * @param value Sets the version
	 */
	public void setVersion(String value) {
		_version = value;
	}

	private String _version;

	/**
	 * Gets the vendor.
	 *
	 * @return Returns the vendor.
	 */
	public String getVendor() {
		return _vendor;
	}

	/**
	 * Sets the vendor.
	 *
	 * @param value Sets the vendor
	 */
	public void setVendor(String value) {
		_vendor = value;
	}

	private String _vendor;

	/**
	 * Gets the depends on.
	 *
	 * @return Returns the depends on
	 */
	public String getDependsOn() {
		return _dependsOn;
	}

	/**
	 * Sets the depends on.
	 *
	 * @param value the new depends on
	 */
	public void setDependsOn(String value) {
		_dependsOn = value;
	}

	private String _dependsOn;

	/**
	 * Gets the minimum platform version.
	 *
	 * @return Returns the minimum platform version
	 */
	public String getMinimumPlatformVersion() {
		return _minimumPlatformVersion;
	}

	/**
	 * Sets the minimum platform version.
	 *
	 * @param value the new minimum platform version
	 */
	public void setMinimumPlatformVersion(String value) {
		_minimumPlatformVersion = value;
	}

	private String _minimumPlatformVersion;

	/**
	 * Gets the jar resources.
	 *
	 * @return Returns the jar resources
	 */
	public JarResourceCollection getJarResources() {
		return _jarResources;
	}

	/**
	 * Sets the jar resources.
	 *
	 * @param value the new jar resources
	 */
	public void setJarResources(JarResourceCollection value) {
		// Null is replaced with an empty collection, so the jar getter never returns null. deploy,
		// undeploy, clear and the has* checks depend on this and call into the collection without
		// null checks. The other three collection setters keep the same rule.
		if (value == null) {
			value = new JarResourceCollection();
		}

		_jarResources = value;
	}

	/**
	 * Starts empty so that a manifest from the no-argument constructor already meets the non-null
	 * rule before any setter runs.
	 */
	protected JarResourceCollection _jarResources = new JarResourceCollection();

	/**
	 * Gets the UI resources.
	 *
	 * @return Returns the UI resources
	 */
	public UIResourceCollection getUIResources() {
		return _uiResources;
	}

	/**
	 * Sets the UI resources.
	 *
	 * @param value the new UI resources
	 */
	public void setUIResources(UIResourceCollection value) {
		if (value == null) {
			value = new UIResourceCollection();
		}

		_uiResources = value;
	}

	protected UIResourceCollection _uiResources = new UIResourceCollection();

	/**
	 * Gets the web app resources.
	 *
	 * @return Returns the web app resources
	 */
	public WebAppResourceCollection getWebAppResources() {
		return _webappResources;
	}

	/**
	 * Sets the web app resources.
	 *
	 * @param value the new web app resources
	 */
	public void setWebAppResources(WebAppResourceCollection value) {
		if (value == null) {
			value = new WebAppResourceCollection();
		}

		_webappResources = value;
	}

	protected WebAppResourceCollection _webappResources = new WebAppResourceCollection();

	/**
	 * Gets the associated entities.
	 *
	 * @return Returns the associated entities.
	 */
	public AssociatedEntityCollection getAssociatedEntities() {
		return _associatedEntities;
	}

	/**
	 * Sets the associated entities.
	 *
	 * @param value Sets the associated entities
	 */
	public void setAssociatedEntities(AssociatedEntityCollection value) {
		if (value == null) {
			value = new AssociatedEntityCollection();
		}

		_associatedEntities = value;
	}

	protected AssociatedEntityCollection _associatedEntities = new AssociatedEntityCollection();
}
