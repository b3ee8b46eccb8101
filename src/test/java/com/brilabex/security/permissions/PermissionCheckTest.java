/*
 * Checks permission evaluation without the server: run-time property permissions,
 * organization-based visibility, and the lookups that sort permission names into kinds. Security
 * contexts are built by hand, and the checked entity is a Group with a fixed owner that passes
 * checks without any grant. Run-time checks return false when nothing is granted and throw when a
 * matching deny applies.
 */
package com.brilabex.security.permissions;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brilabex.entities.EntityReference;
import com.brilabex.entities.collections.EntityReferenceCollection;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.security.groups.Group;

import org.junit.jupiter.api.Test;

class PermissionCheckTest {

	/**
	 * Builds a user context whose group and unit collections are empty and whose organizations are
	 * the given names, so membership comes only from organizations.
	 */
	private static SecurityContext user(String name, String... organizations) {
		SecurityContext context = new SecurityContext(name, BrilabexRelationshipTypes.User);
		context.groups = new EntityReferenceCollection();
		context.organizationalUnits = new EntityReferenceCollection();
		context.organizations = new EntityReferenceCollection();
		for (String organization : organizations)
			context.organizations.add(new EntityReference(organization, BrilabexRelationshipTypes.Organization));
		return context;
	}

	/**
	 * A Group serves only as an entity with an owner, which the owner checks below depend on.
	 */
	private static Group ownedEntity() throws Exception {
		Group entity = new Group();
		entity.setOwner(new EntityReference("Owner", BrilabexRelationshipTypes.User));
		return entity;
	}

	@Test
	void propertyWriteIsRefusedUntilGrantedAndADenyWins() throws Exception {
		Group entity = ownedEntity();
		SecurityContext alice = user("Alice");
		RunTimePermissionCollection permissions = new RunTimePermissionCollection();

		// Nothing granted yet: a user other than the owner is refused, while the owner passes.
		assertFalse(permissions.checkPermissions(entity, PermissionTypes.PropertyWrite, "Temperature", alice, false));
		assertTrue(permissions.checkPermissions(entity, PermissionTypes.PropertyWrite, "Temperature", user("Owner"), false));

		permissions.addPermission(PermissionTypes.PropertyWrite, "Temperature", new Permission(new EntityReference("Alice", BrilabexRelationshipTypes.User), true));
		assertTrue(permissions.checkPermissions(entity, PermissionTypes.PropertyWrite, "Temperature", alice, false));
		// A grant covers only its own permission type, property name and principal: reading,
		// another property and another user each stay refused.
		assertFalse(permissions.checkPermissions(entity, PermissionTypes.PropertyRead, "Temperature", alice, false));
		assertFalse(permissions.checkPermissions(entity, PermissionTypes.PropertyWrite, "Pressure", alice, false));
		assertFalse(permissions.checkPermissions(entity, PermissionTypes.PropertyWrite, "Temperature", user("Bob"), false));

		// "*" grants every property, but a deny on the property itself is not overridden by it.
		permissions.addPermission(PermissionTypes.PropertyWrite, "*", new Permission(new EntityReference("Alice", BrilabexRelationshipTypes.User), true));
		// Pressure has no entry of its own, so the wildcard grant decides.
		assertTrue(permissions.checkPermissions(entity, PermissionTypes.PropertyWrite, "Pressure", alice, false));
		permissions.addPermission(PermissionTypes.PropertyWrite, "Temperature", new Permission(new EntityReference("Alice", BrilabexRelationshipTypes.User), false));
		// The property now has both an allow and a deny for the same user; the deny makes the
		// check throw instead of returning false.
		assertThrows(Exception.class, () -> permissions.checkPermissions(entity, PermissionTypes.PropertyWrite, "Temperature", alice, false));
	}

	@Test
	void visibilityFollowsOrganizationMembership() throws Exception {
		Group entity = ownedEntity();
		VisibilityPermissionCollection permissions = new VisibilityPermissionCollection();
		// Visibility is granted to an organization, not to a user.
		permissions.addPermission(PermissionTypes.Visibility, new Permission(new EntityReference("Sales", BrilabexRelationshipTypes.Organization), true));

		assertTrue(permissions.checkPermissions(entity, PermissionTypes.Visibility, user("Alice", "Sales"), false));
		assertFalse(permissions.checkPermissions(entity, PermissionTypes.Visibility, user("Bob", "Engineering"), false));
		// The owner passes without belonging to any organization.
		assertTrue(permissions.checkPermissions(entity, PermissionTypes.Visibility, user("Owner"), false));
	}

	@Test
	void permissionTypeLookupsSortTheKinds() {
		assertTrue(PermissionTypes.isRunTimePermission("PropertyWrite"));
		// Read is not a run-time permission; an unknown name is not one either and maps to no enum
		// value.
		assertFalse(PermissionTypes.isRunTimePermission("Read"));
		assertFalse(PermissionTypes.isRunTimePermission("NoSuchPermission"));
		assertNull(PermissionTypes.fromString("NoSuchPermission"));
		// These two lookups are given the value of code(), while isRunTimePermission is given the
		// name.
		assertTrue(PermissionTypes.isDesignTimePermission(PermissionTypes.Update.code()));
		assertFalse(PermissionTypes.isDesignTimePermission(PermissionTypes.Visibility.code()));
		assertTrue(PermissionTypes.isVisibilityPermission(PermissionTypes.Visibility.code()));
	}
}
