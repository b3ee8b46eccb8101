/*
 * Records, per entity ID, the references of the entities that use it, and turns that record into
 * either connection-table rows or a readable message. addDependencies keeps only the first map
 * seen for each ID. toInfoTable and generateInUseExceptionMessage both walk the same map,
 * resolving each key to a name through NodeUtilities and emitting one edge per dependency or one
 * bracketed group per entry.
 */
package com.brilabex.extensibility.collections;

import com.brilabex.connections.Connection;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.collections.EntityReferenceTypeMap;
import com.brilabex.persistence.neo4j.utils.NodeUtilities;
import com.brilabex.types.InfoTable;

import java.util.HashMap;
import java.util.Map;

public class ExtensionsInUseCollection {
    /**
     * Keyed by entity ID, with the references that use that entity as values; the getter returns
     * this live map, so callers can change it directly.
     */
    private HashMap<String, EntityReferenceTypeMap> inUseDependencies;

    public ExtensionsInUseCollection() {
        this.inUseDependencies =  new HashMap<>();
    }

    public HashMap<String, EntityReferenceTypeMap> getInUseDependencies() {
        return inUseDependencies;
    }

    public int size() {
        return inUseDependencies.size();
    }

    public void addDependencies(RootEntity entity, EntityReferenceTypeMap dependencies) {
        //if no entity, no work to do
        if(entity == null){
            return;
        }
        //If the entity id is in the map, skip it
        else if(inUseDependencies.containsKey(entity.getID())){
            return;
        }
        inUseDependencies.put(entity.getID(), dependencies);
    }

    public InfoTable toInfoTable() throws Exception {
        String connectionType = "USED_BY";
        InfoTable result = InfoTableInstanceFactory.createInfoTableFromDataShape("NetworkConnection");
        // Emits one row per (used entity, dependency) pair, and an entry with no dependencies adds
        // no row; for example, A used by X and Y gives two USED_BY rows, A to X and A to Y.
        for(Map.Entry<String,EntityReferenceTypeMap> entry : this.inUseDependencies.entrySet()){
            String from = NodeUtilities.getNameFromID(entry.getKey());
            for (EntityReference dependency: entry.getValue().getEntityCollection()){
                Connection dependencyConnection = new Connection(from, dependency.getName(), connectionType);
                result.addRow(dependencyConnection.toValueCollection());
            }
        }
        return result;
    }

    public String generateInUseExceptionMessage(){
        StringBuilder buffer = new StringBuilder();
        for(Map.Entry<String,EntityReferenceTypeMap> usedEntity : getInUseDependencies().entrySet())
        {
            String nodeName = NodeUtilities.getNameFromID(usedEntity.getKey());
            // For example, A used by X and Y yields "[entity: A, used-by: X Y ]", with a trailing
            // space before the bracket; groups are joined with no separator and follow HashMap
            // iteration order.
            buffer.append("[entity: ").append(nodeName).append(", used-by: ");
            for (EntityReference dependency: usedEntity.getValue().getEntityCollection()){
                buffer.append(dependency.getName()).append(" ");
            }
            buffer.append("]");
        }
        return buffer.toString();
    }
}
