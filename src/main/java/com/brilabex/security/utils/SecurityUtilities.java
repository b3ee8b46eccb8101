/*
 * Validates permission principals and runs the authorization checks that come before a service,
 * event or property is used. The static sets fix which principal types each permission kind may
 * name: users and groups for run-time and design-time permissions, organizations and
 * organizational units for visibility. The collection validators walk every permission and throw
 * on the first invalid principal. The check methods resolve or inspect the definition, reject what
 * is unknown or disallowed, and then call checkRunTimeAuthorization only when the provider
 * implements IRunTimeSecurableEntity; other providers pass without a permission check.
 */
package com.brilabex.security.utils;

import com.brilabex.common.RESTAPIConstants.StatusCode;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.entities.interfaces.IEventProvider;
import com.brilabex.entities.interfaces.IPropertyProvider;
import com.brilabex.entities.interfaces.IServiceProvider;
import com.brilabex.metadata.EventDefinition;
import com.brilabex.metadata.PropertyDefinition;
import com.brilabex.metadata.ServiceDefinition;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.security.organizations.Organization;
import com.brilabex.security.permissions.AssignedPermissionCollection;
import com.brilabex.security.permissions.AssignedPermissionMap;
import com.brilabex.security.permissions.DesignTimePermissionCollection;
import com.brilabex.security.permissions.IRunTimeSecurableEntity;
import com.brilabex.security.permissions.Permission;
import com.brilabex.security.permissions.PermissionTypes;
import com.brilabex.security.permissions.RunTimePermissionCollection;
import com.brilabex.security.permissions.VisibilityPermissionCollection;

import java.util.HashSet;

public class SecurityUtilities {


	/**
	 * Filled in the static block below and passed to validateEntityReference to limit which
	 * principal types a permission may name.
	 */
	public static HashSet<BrilabexRelationshipTypes> RUNTIME_PERMISSION_ENTITY_TYPES = new HashSet<BrilabexRelationshipTypes>();

	public static HashSet<BrilabexRelationshipTypes> DESIGNTIME_PERMISSION_ENTITY_TYPES = new HashSet<BrilabexRelationshipTypes>();

	public static HashSet<BrilabexRelationshipTypes> VISIBILITY_PERMISSION_ENTITY_TYPES = new HashSet<BrilabexRelationshipTypes>();

	static {
		RUNTIME_PERMISSION_ENTITY_TYPES.add(BrilabexRelationshipTypes.User);
		RUNTIME_PERMISSION_ENTITY_TYPES.add(BrilabexRelationshipTypes.Group);

		DESIGNTIME_PERMISSION_ENTITY_TYPES.add(BrilabexRelationshipTypes.User);
		DESIGNTIME_PERMISSION_ENTITY_TYPES.add(BrilabexRelationshipTypes.Group);

		VISIBILITY_PERMISSION_ENTITY_TYPES.add(BrilabexRelationshipTypes.Organization);
		VISIBILITY_PERMISSION_ENTITY_TYPES.add(BrilabexRelationshipTypes.OrganizationalUnit);

	}
	
	
	public static void validateRunTimePermission(Permission permission) throws Exception {
		permission.getPrincipal().validateEntityReference(RUNTIME_PERMISSION_ENTITY_TYPES);
	}

	public static void validateDesignTimePermission(Permission permission) throws Exception {
		permission.getPrincipal().validateEntityReference(DESIGNTIME_PERMISSION_ENTITY_TYPES);

	}

	/**
	 * After the generic type check, an organizational unit principal must also resolve to an
	 * existing organization that contains the named unit; otherwise a not-found request error is
	 * thrown.
	 */
	public static void validateVisibilityPermission(Permission permission) throws Exception  {
		permission.getPrincipal().validateEntityReference(VISIBILITY_PERMISSION_ENTITY_TYPES);

		//if this is an OU, we need to validate sub name

		if (permission.getPrincipal().getType() == BrilabexRelationshipTypes.OrganizationalUnit) {
			// The reference is cast to Organization, so a unit principal points at its parent
			// organization and gives the unit as its sub-entity name.
			Organization organization = (Organization) permission.getPrincipal().getReference();
			if (organization == null) {
				throw new InvalidRequestException("Organization [" + permission.getPrincipal().getEntityName() + "] Does Not Exist", StatusCode.STATUS_NOT_FOUND);
			}

			String orgUnit = permission.getPrincipal().getSubEntityName();
			if (organization.getOrganizationalUnit(orgUnit) == null) {
				throw new InvalidRequestException("Organization [" + permission.getPrincipal().getEntityName() + "] Does Not Contain an Organizational Unit Named [" + orgUnit + "]", StatusCode.STATUS_NOT_FOUND);
			}
		}

	}

	/**
	 * Run-time permissions nest one level deeper than the others: per resource, then per
	 * permission type, then each permission. Validation stops at the first exception.
	 */
	public static void validateRunTimePermissions(RunTimePermissionCollection permissions) throws Exception {

		for (AssignedPermissionMap permissionMap : permissions.getResourcePermissionCollection().values()) {

			for (AssignedPermissionCollection permissionCollection : permissionMap.getPermissions().values()) {

				for (Permission permission : permissionCollection.values()) {
					SecurityUtilities.validateRunTimePermission(permission);
				}
			}
		}

	}

	public static void validateDesignTimePermissions(DesignTimePermissionCollection permissions) throws Exception {

		for (AssignedPermissionCollection permissionCollection : permissions.getPermissions().values()) {

			for (Permission permission : permissionCollection.values()) {
				SecurityUtilities.validateDesignTimePermission(permission);
			}
		}

	}

	public static void validateVisibilityPermissions(VisibilityPermissionCollection permissions) throws Exception {
		for (AssignedPermissionCollection permissionCollection : permissions.getPermissions().values()) {

			for (Permission permission : permissionCollection.values()) {
				SecurityUtilities.validateVisibilityPermission(permission);
			}
		}
	}
	
	
	
	/**
	 * Checks run in order. Open services return at once and skip even the administrator rule.
	 * Admin-only services need an administrative or superuser context. Then the ServiceInvoke
	 * run-time check applies, keyed by service name, with allowSystemUser passed through
	 * unchanged.
	 */
	public static void checkServiceInvokeAuthorization(IServiceProvider serviceProvider, ServiceDefinition serviceDefinition, SecurityContext context, boolean allowSystemUser) throws Exception {

		if (serviceDefinition.isOpen()) {
			return;
		}

		// Superuser contexts count as administrators for this rule, so only a context that is
		// neither is refused with forbidden.
		if (serviceDefinition.isAdminService() && !context.isAdministrativeAccount() && !context.isSuperUserContext()) {
			throw new InvalidRequestException("Entity [" + serviceProvider.getName() + "] service [" + serviceDefinition.getName() + "] requires Administrator privileges", StatusCode.STATUS_FORBIDDEN);
		}

		if (serviceProvider instanceof IRunTimeSecurableEntity) {
			((IRunTimeSecurableEntity) serviceProvider).checkRunTimeAuthorization(PermissionTypes.ServiceInvoke, serviceDefinition.getName(), context, allowSystemUser);
		}
	}

	/**
	 * Returns the event definition once authorized. allowSystemUser is passed as the negation of
	 * isTopLevel, so a top-level call passes false and a nested call passes true.
	 */
	public static EventDefinition checkEventInvokeAuthorization(IEventProvider eventProvider, String eventName, SecurityContext context, boolean isTopLevel) throws Exception {


		EventDefinition eventDefinition = eventProvider.getInstanceEventDefinition(eventName);

		// Unknown events fail with not-found, and events not marked invocable fail with forbidden,
		// both before any permission check.
		if (eventDefinition == null) {
			throw new InvalidRequestException("Entity [" + eventProvider.getName() + "] does not implement event [" + eventName + "]", StatusCode.STATUS_NOT_FOUND);
		}

		//check if we can invoke this thing externally
		if (eventDefinition.isInvocable() == false) {
			//this event cannot be invoked externally
			throw new InvalidRequestException("Entity [" + eventProvider.getName() + "] event [" + eventName + "] cannot be invoked externally", StatusCode.STATUS_FORBIDDEN);
		}


		//check if this requires security check
		if (eventProvider instanceof IRunTimeSecurableEntity) {

			((IRunTimeSecurableEntity) eventProvider).checkRunTimeAuthorization(PermissionTypes.EventInvoke, eventName, context, !isTopLevel);
		}

		//return the definition
		return eventDefinition;


	}

	/**
	 * Resolves the property definition first so that unknown properties fail with not-found. It
	 * then applies the PropertyRead run-time check keyed by property name, inverting isTopLevel
	 * into allowSystemUser as the event check does.
	 */
	public static PropertyDefinition checkPropertyReadAuthorization(IPropertyProvider propertyProvider, String propertyName, SecurityContext context, boolean isTopLevel) throws Exception {

		//get the property Definition
		PropertyDefinition propertyDefinition = propertyProvider.getInstancePropertyDefinition(propertyName);

		//does this property exist
		if (propertyDefinition == null) {
			throw new InvalidRequestException("Entity [" + propertyProvider.getName() + "] does not have property [" + propertyName + "]", StatusCode.STATUS_NOT_FOUND);
		}


		//check if this requires security
		if (propertyProvider instanceof IRunTimeSecurableEntity) {

			((IRunTimeSecurableEntity) propertyProvider).checkRunTimeAuthorization(PermissionTypes.PropertyRead, propertyName, context, !isTopLevel);
		}


		//return the definition
		return propertyDefinition;


	}

	/**
	 * Follows the same flow as the read check, but under PropertyWrite, so write access is granted
	 * separately from read access.
	 */
	public static PropertyDefinition checkPropertyWriteAuthorization(IPropertyProvider propertyProvider, String propertyName, SecurityContext context, boolean isTopLevel) throws Exception {

		//get the property Definition
		PropertyDefinition propertyDefinition = propertyProvider.getInstancePropertyDefinition(propertyName);

		//does this property exist
		if (propertyDefinition == null) {
			throw new InvalidRequestException("Entity [" + propertyProvider.getName() + "] does not have property [" + propertyName + "]", StatusCode.STATUS_NOT_FOUND);
		}

		//check if this requires security
		if (propertyProvider instanceof IRunTimeSecurableEntity) {

			((IRunTimeSecurableEntity) propertyProvider).checkRunTimeAuthorization(PermissionTypes.PropertyWrite, propertyName, context, !isTopLevel);
		}

		//return the definition
		return propertyDefinition;


	}
}
