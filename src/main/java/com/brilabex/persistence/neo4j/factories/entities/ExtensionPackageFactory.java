/*
 * Maps an ExtensionPackage to and from a graph node. Loading reads the shared root fields, then
 * the header strings, the manifest parsed from JSON, and permissions. Saving finds or creates the
 * node and writes the same values back. Deletion takes two paths: deleteFromStorage hands the
 * whole uninstall to ExtensionPackageUtilities, while deleteMetadata removes the package's
 * entities and then the node itself.
 */
package com.brilabex.persistence.neo4j.factories.entities;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.extensibility.ExtensionPackage;
import com.brilabex.extensibility.manifest.ExtensionPackageManifest;
import com.brilabex.extensibility.utils.ExtensionPackageUtilities;
import com.brilabex.persistence.neo4j.utils.NodeUtilities;
import com.brilabex.relationships.RelationshipTypes;

import org.neo4j.graphdb.Node;

/**
 * Stores a package's header fields and its manifest, as one JSON string, which lists the package's
 * entities and file resources.
 */
public class ExtensionPackageFactory extends RootEntityFactory<ExtensionPackage>
{
	@Override
	public ExtensionPackage fromStorage(String id) throws Exception
	{
		ExtensionPackage extensionPackage = new ExtensionPackage();
		Node node = NodeUtilities.getNodeFromID(id);
		extensionPackage.setID(id);
		readRootEntityFromNeo(node, extensionPackage);

		// Header properties that are missing load as empty strings instead of throwing; the key
		// "minimumBrilaBexVersion" must match the key toStorage writes.
		extensionPackage.setVendor((String) node.getProperty("vendor", ""));
		extensionPackage.setPackageVersion((String) node.getProperty("packageVersion", ""));
		extensionPackage.setMinimumBrilabexVersion((String) node.getProperty("minimumBrilaBexVersion", ""));
		extensionPackage.setDependsOn((String) node.getProperty("dependsOn", ""));
		// The manifest property has no default, so a node without it makes getProperty throw; the
		// stored JSON string is parsed back into a manifest.
		extensionPackage.setManifest(ExtensionPackageManifest.fromJSON(JSONUtilities.readJSON((String) node.getProperty("manifest"))));

		readPermissionsFromNeo(node, extensionPackage);

		return extensionPackage;
	}

	@Override
	public String toStorage(ExtensionPackage entity) throws Exception
	{
		Node node = NodeUtilities.getNodeFromID(entity.getID());
		// A null lookup means no node exists for this ID, so a new one is created; otherwise the
		// existing node is overwritten in place.
		if (node == null)
		{
			node = createEntityNode(entity, RelationshipTypes.BrilabexRelationshipTypes.ExtensionPackage);
		}

		writeRootEntityToNeo(node, entity);

		node.setProperty("vendor", entity.getVendor());
		node.setProperty("packageVersion", entity.getPackageVersion());
		node.setProperty("minimumBrilaBexVersion", entity.getMinimumBrilabexVersion());
		node.setProperty("dependsOn", entity.getDependsOn());
		// The whole manifest is written as one JSON string on each save, in the form fromStorage
		// parses.
		node.setProperty("manifest", JSONUtilities.writeJSON(entity.getManifest().toJSON()));

		return entity.getID();
	}

	/**
	 * Deleting a package uninstalls it: its files, its entities and its UI registration go with it.
	 */
	@Override
	public void deleteFromStorage(ExtensionPackage entity) throws Exception
	{
		ExtensionPackageUtilities.uninstallExtensionPackage(entity);
	}

	/**
	 * Removes the package's entities through their managers, then the package's own node.
	 */
	public void deleteMetadata(ExtensionPackage entity) throws Exception
	{
		// Entities are removed first; super.deleteFromStorage then runs the base removal directly
		// and skips this class's uninstalling override.
		ExtensionPackageUtilities.deleteExtensionsMetadata(entity);
		super.deleteFromStorage(entity);
	}
}
