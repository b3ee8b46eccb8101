/*
 * Maps a Subsystem to a graph node and back. fromStorage reads the root fields, the class name,
 * flags, dependency, friendly name, configuration tables and permissions into a plain Subsystem.
 * It then passes that object to SubsystemUtilities.createSubsystemInstance and returns the result.
 * toStorage writes the root fields, the same properties and the configuration tables.
 */
package com.brilabex.persistence.neo4j.factories.entities;

import com.brilabex.entities.utils.SubsystemUtilities;
import com.brilabex.persistence.neo4j.utils.NodeUtilities;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.system.subsystems.Subsystem;

import org.neo4j.graphdb.Node;

public class SubsystemFactory extends RootEntityFactory<Subsystem> {

    @Override
    public Subsystem fromStorage(String id) throws Exception {
        Subsystem subsystem = new Subsystem();
        Node node = NodeUtilities.getNodeFromID(id);

        subsystem.setID(id);
        super.readRootEntityFromNeo(node, subsystem);

        // className has no default and is required. The rest fall back when absent: enabled and
        // autoStart to false, and dependsOn to "".
        subsystem.setClassName((String) node.getProperty("className"));
        subsystem.setEnabled((Boolean) node.getProperty("enabled", false));
        subsystem.setAutoStart((Boolean) node.getProperty("autoStart", false));
        subsystem.setDependsOn((String) node.getProperty("dependsOn", ""));
        // The fallback uses the name already read by readRootEntityFromNeo, so that call has to
        // come first.
        subsystem.setFriendlyName((String) node.getProperty("friendlyName", subsystem.getName()));

        this.readConfigurationDataFromNeo(node, subsystem);
        this.readPermissionsFromNeo(node, subsystem);

        // The object returned comes from createSubsystemInstance and need not be the one built
        // above.
        return SubsystemUtilities.createSubsystemInstance(subsystem);
    }

    @Override
    public String toStorage(Subsystem entity) throws Exception {
        Node node = NodeUtilities.getNodeFromID(entity.getID());

        if (node == null) {
            node = createEntityNode(entity, RelationshipTypes.BrilabexRelationshipTypes.Subsystem);
        }

        super.writeRootEntityToNeo(node, entity);

        node.setProperty("className", entity.getClassName());
        node.setProperty("enabled", entity.isEnabled());
        node.setProperty("autoStart", entity.isAutoStart());
        node.setProperty("dependsOn", entity.getDependsOn());
        node.setProperty("friendlyName", entity.getFriendlyName());

        this.writeConfigurationDataToNeo(node, entity);

        return entity.getID();
    }
}
