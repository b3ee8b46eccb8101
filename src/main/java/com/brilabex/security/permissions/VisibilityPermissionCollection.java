/*
 * Holds visibility permissions, grouped by permission type, whose principals are organizations or
 * organizational units, and decides whether a security context may see a securable entity.
 * checkPermissions grants access to superuser contexts, owners and administrators first. Otherwise
 * it scans the permissions of the requested type for an organization the context belongs to, or
 * for a unit vector that contains one of the context's units. The XML and JSON converters visit
 * only the types in PermissionTypes.VISIBILITY_PERMISSIONS.
 */
package com.brilabex.security.permissions;

import com.brilabex.common.RESTAPIConstants.StatusCode;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.entities.EntityReference;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.security.organizations.Organization;
import com.brilabex.security.organizations.OrganizationalUnit;
import com.brilabex.security.organizations.OrganizationalUnitVector;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class VisibilityPermissionCollection extends AssignedPermissionMap {

	/**
	 * Narrows the parameter to visibility collections and delegates the merge to the inherited map
	 * logic.
	 */
	public void mergePermissions(VisibilityPermissionCollection permissions) {
		super.mergePermissions(permissions);
	}

	@Override
	public boolean checkPermissions(ISecurable entity, PermissionTypes permissionType, SecurityContext context, boolean allowSystemUser) throws Exception {

		// A null context is rejected as a bad request before any grant rule runs.
		if (context == null) {
			throw new InvalidRequestException("No Security Context Was Available",
											  StatusCode.STATUS_BAD_REQUEST);
		}

		if (context.isSuperUserContext()) {
			//if the application itself is executing id instead of a proper user then just return true
			return true;
		}

		//the owner of the object can always see it
		if (entity.isOwner(context)) {
			return true;
		}
		//administrators can view everything
		if (context.isAdministrativeAccount()) {
			return true;
		}

		// Only permissions stored under the requested type are consulted; if there are none, the
		// loop is skipped and the method returns false.
		AssignedPermissionCollection permissions = _permissions.get(permissionType);

		if (permissions != null) {
			for (Permission permission : permissions.values()) {
				//if the user is a member of the permitted organization, then we authorize
				if (permission.getPrincipal().getType() == BrilabexRelationshipTypes.Organization) {
					if (context.organizations.containsMember(permission.getPrincipal())) {
						return true;
					}
				} else if (permission.getPrincipal().getType() == BrilabexRelationshipTypes.OrganizationalUnit) {
					//members of this organizational unit are allowed to see it

					OrganizationalUnitVector ouVector = getOrganizationalUnitVector(permission.getPrincipal());
					// A null vector means the organization or its unit could not be resolved; that
					// permission then grants nothing, and the scan goes on instead of failing.
					if (ouVector != null) {
						for (EntityReference principal : context.organizationalUnits) {

							// Matching is by unit name: the context passes if the name of any of
							// its units is in the permitted unit's vector.
							if (ouVector.contains(principal.getName())) {
								return true;
							}
						}
					}
				}

			}
		}
		//otherwise the user isnt allowed to see the object
		return false;
	}

	/**
	 * Resolves an organizational unit principal to its unit vector: the reference is cast to
	 * Organization, and the sub-entity name selects the unit. Returns null when either lookup
	 * finds nothing; a reference of another type would throw ClassCastException.
	 */
	protected OrganizationalUnitVector getOrganizationalUnitVector(EntityReference entity) {
		Organization org = (Organization) entity.getReference();

		if (org != null) {

			OrganizationalUnit ou = org.getOrganizationalUnit(entity.getSubEntityName());
			if (ou != null) {
				return ou.getOrganizationalUnitVector();
			}
		}

		return null;
	}

	public static VisibilityPermissionCollection fromXML(Element element) throws Exception {

		VisibilityPermissionCollection permissions = new VisibilityPermissionCollection();

		// Only visibility permission types are read, so elements for any other type in the XML are
		// ignored.
		for (PermissionTypes permissionType : PermissionTypes.VISIBILITY_PERMISSIONS) {


			// getElementsByTagName matches descendants at any depth, so a type element may occur
			// several times, and all occurrences are added under the same type.
			NodeList nlPermissions = element.getElementsByTagName(permissionType.name());
			for (int i = 0; i < nlPermissions.getLength(); i++) {
				Element ePermissions = (Element) nlPermissions.item(i);

				// Each Principal element below the type element becomes one permission added under
				// that type.
				NodeList nlPrincipals = ePermissions.getElementsByTagName(BrilabexRelationshipTypes.Principal.name());
				for (int j = 0; j < nlPrincipals.getLength(); j++) {
					Element ePrincipal = (Element) nlPrincipals.item(j);
					Permission permission = Permission.fromXML(ePrincipal);
					permissions.addPermission(permissionType, permission);
				}
			}

		}


		return permissions;
	}

	public Element toXML(Document doc, String name) throws Exception {


		Element eRoot = doc.createElement(name);

		for (PermissionTypes permissionType : PermissionTypes.VISIBILITY_PERMISSIONS) {

			// The type element is appended even when the type has no permissions, so the output
			// has one child for each visibility type.
			Element ePermissions = doc.createElement(permissionType.name());
			AssignedPermissionCollection permissions = getAssignedPermissionCollection(permissionType);
			if (permissions != null) {
				for (Permission permission : permissions.values()) {

					Element ePermission = permission.toXML(doc, BrilabexRelationshipTypes.Principal.name());
					ePermissions.appendChild(ePermission);
				}

			}

			eRoot.appendChild(ePermissions);
		}


		return eRoot;
	}


	public JSONObject toJSON() throws Exception {

		JSONObject jsonObject = JSONUtilities.createJSON();

		for (PermissionTypes permissionType : PermissionTypes.VISIBILITY_PERMISSIONS) {
			JSONArray jsonPermissions = JSONUtilities.createJSONArray();
			AssignedPermissionCollection permissions = getAssignedPermissionCollection(permissionType);
			if (permissions != null) {
				for (Permission permission : permissions.values()) {


					JSONObject jsonPermission = permission.toJSON();
					jsonPermissions.put(jsonPermission);
				}

			}
			// As in toXML, every visibility type gets a key, holding an empty array when the type
			// has no permissions.
			jsonObject.put(permissionType.name(), jsonPermissions);
		}


		return jsonObject;
	}

	public static VisibilityPermissionCollection fromJSON(JSONObject jsonObject) throws Exception {


		VisibilityPermissionCollection permissions = new VisibilityPermissionCollection();

		for (PermissionTypes permissionType : PermissionTypes.VISIBILITY_PERMISSIONS) {
			// optJSONArray yields null for a missing or non-array key, so such types are skipped;
			// an array entry that is not an object makes getJSONObject throw.
			JSONArray jsonPermissions = jsonObject.optJSONArray(permissionType.name());
			if (jsonPermissions != null) {
				int nPermissions = jsonPermissions.length();
				for (int permissionNo = 0; permissionNo < nPermissions; permissionNo++) {
					JSONObject jsonPermission = jsonPermissions.getJSONObject(permissionNo);
					Permission permission = Permission.fromJSON(jsonPermission);
					permissions.addPermission(permissionType, permission);
				}
			}
		}

		return permissions;
	}


}
