package com.brilabex.security.directoryservices;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.entities.ExtensibleRootEntity;
import com.brilabex.exceptions.NotImplementedException;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.security.users.User;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A source that validates user credentials. The class named by className does the validation;
 * enabled services are asked in ascending priority.
 */
public class DirectoryService extends ExtensibleRootEntity {
	public static final boolean DEFAULT_ENABLED = false;
	public static final int DEFAULT_PRIORITY = 1;

	protected String _className = "";
	protected boolean _isEnabled = DEFAULT_ENABLED;
	protected int _priority = DEFAULT_PRIORITY;

	public DirectoryService() {
		super();
	}

	public String getClassName() {
		return _className;
	}

	public void setClassName(String value) {
		_className = value;
	}

	public boolean isEnabled() {
		return _isEnabled;
	}

	public void setEnabled(boolean value) {
		_isEnabled = value;
	}

	public int getPriority() {
		return _priority;
	}

	public void setPriority(int value) {
		_priority = value;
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

		try {
			entity.setEnabled(StringUtilities.parseBoolean(XMLNode.getAttribute("enabled")));
		} catch (Exception eParse) {
			entity.setEnabled(DEFAULT_ENABLED);
		}

		try {
			entity.setPriority(Integer.parseInt(XMLNode.getAttribute("priority")));
		} catch (Exception eParse) {
			entity.setPriority(DEFAULT_PRIORITY);
		}

		entity.readFileResourceCollectionsFromXML(XMLNode);
		return entity;
	}

	@Override
	public Element toXML(Document doc, String sNodeName) throws Exception {
		Element XMLNode = doc.createElement(sNodeName);
		writeRootEntityToXML(XMLNode);

		XMLNode.setAttribute("className", getClassName());
		XMLNode.setAttribute("enabled", Boolean.toString(isEnabled()));
		XMLNode.setAttribute("priority", Integer.toString(getPriority()));
		return XMLNode;
	}

	public static DirectoryService fromJSON(JSONObject jsonSource) throws Exception {
		DirectoryService entity = new DirectoryService();
		entity.readRootEntityFromJSON(jsonSource);

		entity.setClassName(jsonSource.getString("className"));
		entity.setEnabled(jsonSource.optBoolean("enabled", DEFAULT_ENABLED));
		entity.setPriority(jsonSource.optInt("priority", DEFAULT_PRIORITY));
		return entity;
	}

	@Override
	public JSONObject toJSON() throws Exception {
		JSONObject jsonDst = JSONUtilities.createJSON();
		writeRootEntityToJSON(jsonDst);

		jsonDst.put("className", getClassName());
		jsonDst.put("enabled", isEnabled());
		jsonDst.put("priority", getPriority());
		return jsonDst;
	}
}
