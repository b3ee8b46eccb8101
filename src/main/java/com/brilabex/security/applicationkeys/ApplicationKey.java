/*
 * Represents an application key tied to a client name, a user name and an IP whitelist, stored as
 * a service-provider entity. Each of the capitalised annotated service methods that takes a value
 * passes it to a setter and then calls persistApplicationKey. That method writes the key to
 * storage and rebuilds its dependency relationships. setIPWhitelist parses the whitelist text into
 * a permitted-address array, which validateIPAddress checks against. fromXML and fromJSON load
 * through the same setters, so the array is rebuilt whenever a key is read.
 */
package com.brilabex.security.applicationkeys;

import com.brilabex.common.utils.StringUtilities;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.collections.EntityReferenceTypeMap;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.security.users.User;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ApplicationKey extends com.brilabex.entities.ServiceProviderEntity {
	private String _keyID = "";
	private String _clientName = "";
	private String _userNameReference = "";
	/**
	 * Parsed form of _ipWhitelist, kept in step only by setIPWhitelist; an empty array means every
	 * address is accepted.
	 */
	private String[] _permittedIPAddresses = new String[0];
	private String _ipWhitelist = "";

	@BrilabexServiceDefinition(name = "SetClientName", description = "Set the client name for this application key", category = "ApplicationKeys")
	public void SetClientName(@BrilabexServiceParameter(name = "name", description = "Client name", baseType = "STRING") String name)
			throws Exception {
		setClientName(name);
		persistApplicationKey();
	}

	@BrilabexServiceDefinition(name = "GetKeyID", description = "Access the key ID", category = "ApplicationKeys")
	@BrilabexServiceResult(name = "KeyID", description = "Key ID", baseType = "STRING")
	public String GetKeyID() throws Exception {
		return getKeyID();
	}

	@BrilabexServiceDefinition(name = "SetUserName", description = "Set the associated user name for this application key", category = "ApplicationKeys")
	public void SetUserName(@BrilabexServiceParameter(name = "name", description = "User name", baseType = "USERNAME") String name)
			throws Exception {
		// When the name fails the non-empty check, the call does nothing and nothing is persisted.
		if (StringUtilities.isNonEmpty(name)) {
			com.brilabex.security.users.User user = com.brilabex.system.managers.UserManager.getInstance().getEntity(name);
			// An unknown user throws with a not-found status before any field changes.
			if (user == null)
				throw new com.brilabex.common.exceptions.InvalidRequestException(
						"User [" + name + "] does not exist",
						com.brilabex.common.RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
			setUserNameReference(name);
			persistApplicationKey();
		}
	}

	@BrilabexServiceDefinition(name = "SetIPWhitelist", description = "Set the IP whitelist for this application key", category = "ApplicationKeys")
	public void SetIPWhitelist(@BrilabexServiceParameter(name = "list", description = "IP whitelist (IP addresses ", baseType = "STRING") String name)
			throws Exception {
		setIPWhitelist(name);
		persistApplicationKey();
	}

	/**
	 * Storage is written first. The old dependency relationships are then removed before new ones
	 * are initialized, so links built from the previous state, such as a former user, do not
	 * remain beside the new ones.
	 */
	public void persistApplicationKey() throws Exception {
		com.brilabex.persistence.neo4j.factories.entities.ApplicationKeyFactory keyFactory = new com.brilabex.persistence.neo4j.factories.entities.ApplicationKeyFactory();
		keyFactory.toStorage(this);
		com.brilabex.system.entities.BrilaBexEntityManager.getInstance().removeDependencyRelationshipsForEntity(new EntityReference(this));
		com.brilabex.system.entities.BrilaBexEntityManager.getInstance().initializeDependencyRelationshipsForEntity(this);
	}

	public String getClientName() {
		return _clientName;
	}

	public void setClientName(String clientName) {
		_clientName = clientName;
	}

	public String getKeyID() {
		return _keyID;
	}

	public void setKeyID(String id) {
		_keyID = id;
	}

	public String getUserNameReference() {
		return _userNameReference;
	}

	public void setUserNameReference(String userNameReference) {
		_userNameReference = userNameReference;
	}

	public String getIPWhitelist() {
		return _ipWhitelist;
	}

	public void setIPWhitelist(String ipWhitelist) {
		_ipWhitelist = ipWhitelist;
		_permittedIPAddresses = StringUtilities.stringToList(_ipWhitelist);
		// Wildcard entries such as "10.0.0.*" are kept as their prefix up to the wildcard
		for (int address = 0; address < _permittedIPAddresses.length; address++) {
			String permittedAddress = _permittedIPAddresses[address];
			int wildcardPosition = permittedAddress.lastIndexOf('*');
			// Only a '*' at index 2 or later truncates, so "*" or "1*" stay whole. "10.0.0.*"
			// becomes "10.0.0." and is then matched as a prefix, while "10.0*" becomes "10.0",
			// which has no trailing dot and so must match exactly.
			if (wildcardPosition > 1)
				_permittedIPAddresses[address] = permittedAddress.substring(0, wildcardPosition);
		}

	}

	public boolean validateIPAddress(String ipAddress) {
		if (_permittedIPAddresses.length > 0) {
			for (String permittedAddress : _permittedIPAddresses) {
				if (permittedAddress.endsWith(".")) {
					if (ipAddress.startsWith(permittedAddress))
						return true;
				} else if (ipAddress.equals(permittedAddress))
					return true;
			}
			// The list was non-empty and no entry matched, so the address is refused.
			return false;
		}
		// With no parsed entries at all, every address is accepted.
		return true;
	}


	/**
	 * Looks the user up by name at call time and throws when it is missing, whereas
	 * getDependencies simply leaves a missing user out.
	 */
	public User getAssociatedUser() throws Exception {
		User user = com.brilabex.entities.utils.UserUtilities.findUserDirect(getUserNameReference());
		if (user == null)
			throw new Exception("Invalid User Account Assigned to Application Key");
		return user;
	}

	/**
	 * The associated user, when found, is added to the base dependencies; persistApplicationKey
	 * relies on this set when it rebuilds relationships.
	 */
	public EntityReferenceTypeMap getDependencies() {
		EntityReferenceTypeMap dependencies = super.getDependencies();
		User user = com.brilabex.entities.utils.UserUtilities.findUserDirect(getUserNameReference());
		if (user != null)
			dependencies.addMember(user);
		return dependencies;
	}

	/**
	 * Adds keyId, clientName, userNameReference and ipWhitelist to the base values; toInfoTable
	 * turns them into one row.
	 */
	public ValueCollection toValueCollection() {
		ValueCollection values = super.toValueCollection();
		values.put("keyId", new com.brilabex.types.primitives.StringPrimitive(getKeyID()));
		values.put("clientName", new com.brilabex.types.primitives.StringPrimitive(getClientName()));
		values.put("userNameReference", new com.brilabex.types.primitives.StringPrimitive(getUserNameReference()));
		values.put("ipWhitelist", new com.brilabex.types.primitives.StringPrimitive(getIPWhitelist()));
		return values;
	}

	/**
	 * As in the other entities, any failure while building the table is dropped and null is
	 * returned.
	 */
	public InfoTable toInfoTable() {
		try {
			InfoTable it = com.brilabex.data.util.InfoTableInstanceFactory
					.createInfoTableFromType(RelationshipTypes.BrilabexRelationshipTypes.ApplicationKey);
			it.addRow(toValueCollection());
			return it;
		} catch (Exception ex) {
		}
		return null;
	}

	public RelationshipTypes.BrilabexRelationshipTypes getEntityType() {
		return RelationshipTypes.BrilabexRelationshipTypes.ApplicationKey;
	}

	public static ApplicationKey fromXML(org.w3c.dom.Element element) throws Exception {
		ApplicationKey applicationKey = new ApplicationKey();
		applicationKey.readRootEntityFromXML(element);
		applicationKey.setClientName(element.getAttribute("clientName"));
		applicationKey.setKeyID(element.getAttribute("keyId"));
		applicationKey.setUserNameReference(element.getAttribute("userNameReference"));
		String ipWhitelist = element.getAttribute("ipWhitelist");
		if (ipWhitelist == null)
			ipWhitelist = "";
		// The whitelist goes through setIPWhitelist, so the permitted-address array is rebuilt
		// from the stored text rather than left empty.
		applicationKey.setIPWhitelist(ipWhitelist);
		return applicationKey;
	}

	public Element toXML(Document doc, String name) throws Exception {
		Element element = doc.createElement(name);
		writeRootEntityToXML(element);
		element.setAttribute("clientName", getClientName());
		element.setAttribute("keyId", getKeyID());
		element.setAttribute("ipWhitelist", getIPWhitelist());
		element.setAttribute("userNameReference", getUserNameReference());
		return element;
	}

	/**
	 * clientName and userNameReference use getString and throw when missing, while keyId and
	 * ipWhitelist default to empty strings.
	 */
	public static ApplicationKey fromJSON(JSONObject jsonObject) throws Exception {
		ApplicationKey applicationKey = new ApplicationKey();
		applicationKey.readRootEntityFromJSON(jsonObject);

		applicationKey.setClientName(jsonObject.getString("clientName"));
		applicationKey.setKeyID(jsonObject.optString("keyId"));
		// Loading through the setter parses the whitelist into the permitted-address array, just
		// as fromXML does.
		applicationKey.setIPWhitelist(jsonObject.optString("ipWhitelist", ""));
		applicationKey.setUserNameReference(jsonObject.getString("userNameReference"));
		return applicationKey;

	}

	public JSONObject toJSON() throws Exception {
		JSONObject jsonObject = com.brilabex.common.utils.JSONUtilities.createJSON();
		writeRootEntityToJSON(jsonObject);
		jsonObject.put("clientName", getClientName());
		jsonObject.put("keyId", getKeyID());
		jsonObject.put("userNameReference", getUserNameReference());
		jsonObject.put("ipWhitelist", getIPWhitelist());
		return jsonObject;
	}
}
