package com.brilabex.security.directoryservices;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.entities.ExtensibleRootEntity;
import com.brilabex.exceptions.NotImplementedException;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinition;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinitions;
import com.brilabex.metadata.annotations.BrilabexDataShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexFieldDefinition;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.security.users.User;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A source that validates user credentials. The class named by className does the validation.
 * Whether the service is used, and in which order among the others (lowest priority first), are
 * settings in its configuration table, so they travel with the configuration data.
 */
@BrilabexConfigurationTableDefinitions(
	tables = {
		@BrilabexConfigurationTableDefinition(
			name = DirectoryService.SETTINGS_TABLE,
			description = "Directory service settings",
			isMultiRow = false,
			ordinal = 0,
			dataShape = @BrilabexDataShapeDefinition(
				fields = {
					@BrilabexFieldDefinition(name = DirectoryService.ENABLED, description = "Use this directory service to validate credentials", baseType = "BOOLEAN", ordinal = 0, aspects = { "defaultValue:false" }),
					@BrilabexFieldDefinition(name = DirectoryService.PRIORITY, description = "Order in which enabled directory services are asked, lowest first", baseType = "INTEGER", ordinal = 1, aspects = { "defaultValue:1" })
				}
			)
		)
	}
)
public class DirectoryService extends ExtensibleRootEntity {
	// These names tie the annotation, the getters and the stored settings together; renaming one
	// stops saved settings from being found.
	public static final String SETTINGS_TABLE = "DirectoryServiceSettings";
	public static final String ENABLED = "enabled";
	public static final String PRIORITY = "priority";

	protected String _className = "";

	public DirectoryService() {
		super();
	}

	@Override
	public void initializeEntity() throws Exception {
		// Brings the configuration tables in line with the class annotation before the base
		// initialization runs.
		updateConfigurationTableStructure();
		super.initializeEntity();
	}

	public String getClassName() {
		return _className;
	}

	public void setClassName(String value) {
		_className = value;
	}

	public boolean isEnabled() {
		// Falls back to false, matching the field's declared default, so a service with no setting
		// stays unused.
		return getBooleanConfigurationSettingWithDefault(SETTINGS_TABLE, ENABLED, false);
	}

	public int getPriority() {
		// Falls back to 1, matching the annotation's default; services with lower values are asked
		// first.
		return getIntegerConfigurationSettingWithDefault(SETTINGS_TABLE, PRIORITY, 1);
	}

	/**
	 * Returns normally when the password is valid for the user and throws otherwise. This base class
	 * validates nothing.
	 */
	public void ValidateCredentials(User user, String password) throws Exception {
		throw new NotImplementedException();
	}

	/**
	 * Same as ValidateCredentials(user, password) for services that need the request; the
	 * NotImplementedException makes the caller use the other form.
	 */
	public void ValidateCredentials(User user, String password, HttpServletRequest request) throws Exception {
		throw new NotImplementedException();
	}

	@Override
	public RelationshipTypes.BrilabexRelationshipTypes getEntityType() {
		return RelationshipTypes.BrilabexRelationshipTypes.DirectoryService;
	}

	public static DirectoryService fromXML(Element XMLNode) throws Exception {
		DirectoryService entity = new DirectoryService();
		entity.readRootEntityFromXML(XMLNode);
		entity.setClassName(XMLNode.getAttribute("className"));
		entity.readFileResourceCollectionsFromXML(XMLNode);
		return entity;
	}

	@Override
	public Element toXML(Document doc, String sNodeName) throws Exception {
		Element XMLNode = doc.createElement(sNodeName);
		writeRootEntityToXML(XMLNode);
		// Only the root fields and className are written here; enabled and priority are kept in
		// the configuration tables.
		XMLNode.setAttribute("className", getClassName());
		return XMLNode;
	}

	public static DirectoryService fromJSON(JSONObject jsonSource) throws Exception {
		DirectoryService entity = new DirectoryService();
		entity.readRootEntityFromJSON(jsonSource);
		// getString throws a JSONException when className is absent.
		entity.setClassName(jsonSource.getString("className"));
		return entity;
	}

	@Override
	public JSONObject toJSON() throws Exception {
		JSONObject jsonDst = JSONUtilities.createJSON();
		writeRootEntityToJSON(jsonDst);
		jsonDst.put("className", getClassName());
		return jsonDst;
	}
}
