/*
 * Maps an Organization to and from a graph node, building on the shared root-entity steps of
 * RootEntityFactory. fromStorage creates the object, sets its ID and reads the common fields. It
 * then reads the login and mobile settings, the organizational units and connections stored as
 * JSON strings, and finally the permissions. toStorage finds or creates the node, writes the
 * common fields first and then the same organization properties under the same keys that
 * fromStorage reads.
 */
package com.brilabex.persistence.neo4j.factories.entities;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.persistence.neo4j.utils.NodeUtilities;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.security.organizations.OUConnectionCollection;
import com.brilabex.security.organizations.Organization;
import com.brilabex.security.organizations.OrganizationalUnitCollection;

import org.neo4j.graphdb.Node;

public class OrganizationFactory extends RootEntityFactory<Organization>
{
    @Override
    public Organization fromStorage(String id) throws Exception
    {
        
        Organization organization = new Organization();
        Node node = NodeUtilities.getNodeFromID(id);
        
        organization.setID(id);
        super.readRootEntityFromNeo(node, organization);
        // Each login string falls back to "" when the property was never written, so a node
        // without these keys still loads.
        organization.setMobileMashup((String) node.getProperty("mobileMashup", ""));
        organization.setLoginPrompt((String) node.getProperty("loginPrompt", ""));
        organization.setLoginStyleName((String) node.getProperty("loginStyle", ""));
        organization.setLoginButtonStyleName((String) node.getProperty("loginButtonStyle", ""));
        
        // An absent image yields an empty array rather than null.
        byte[] image = (byte[]) node.getProperty("loginImage", new byte[0]);
        organization.setLoginImage(image);
        
        try
        {
        	// Units and connections share one try block. getProperty without a default throws when
        	// the key is missing, and a failure while loading units skips the connections as well,
        	// leaving both as the new Organization holds them.
        	OrganizationalUnitCollection ouCollection  = OrganizationalUnitCollection.fromJSON(JSONUtilities.readJSON((String) node.getProperty("organizationalUnits")));
        	organization.setOrganizationalUnits(ouCollection);
        	
        	OUConnectionCollection connections = OUConnectionCollection.fromJSON(JSONUtilities.readJSONArray((String)node.getProperty("connections")));
        	organization.setConnections(connections);
        	
        }
        catch(Exception eLoad)
        {
        	System.out.println("no load" + eLoad.getMessage());
        }
        
        // Permissions are read last, after the root fields and organization properties are in
        // place.
        this.readPermissionsFromNeo(node, organization);
        
        return organization;
    }
    
    @Override
    public String toStorage(Organization entity) throws Exception
    {
        Node node = NodeUtilities.getNodeFromID(entity.getID());

        if (node == null)
        {
            node = createEntityNode(entity, RelationshipTypes.BrilabexRelationshipTypes.Organization);
        }
        
        super.writeRootEntityToNeo(node, entity);

        node.setProperty("loginPrompt", entity.getLoginPrompt());
        node.setProperty("loginStyle", entity.getLoginStyleName());
        node.setProperty("loginButtonStyle", entity.getLoginButtonStyleName());
        node.setProperty("loginImage", entity.getLoginImage());
        node.setProperty("mobileMashup", entity.getMobileMashup());
        // Connections are stored as a JSON array string and units as a JSON object string,
        // matching readJSONArray and readJSON in fromStorage.
        node.setProperty("connections", JSONUtilities.writeJSONArray(entity.getConnections().toJSON()));
        
        node.setProperty("organizationalUnits", JSONUtilities.writeJSON(entity.getOrganizationalUnits().toJSON()));
          
        return entity.getID();
    }
    
}
