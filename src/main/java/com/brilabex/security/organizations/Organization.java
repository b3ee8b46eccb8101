/*
 * Models an organization as a tree of named organizational units joined by (source, target)
 * connections, where a connection with an empty source marks the root. The connection list and the
 * name-keyed unit collection are the stored state. Two maps index the connections by target and by
 * source; they are built lazily and cached, so every edit of the list clears them first and the
 * next read rebuilds them. After adding, moving or deleting a unit, each unit's vector of
 * qualified ancestor names is recomputed and the whole organization is written to storage. Service
 * methods cover tree queries, unit editing and membership, and the entity round-trips through XML
 * and JSON.
 */
package com.brilabex.security.organizations;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.ScriptFriendlyArrayList;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.contentmanagement.ImportedEntityCollection;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.ServiceProviderEntity;
import com.brilabex.entities.collections.EntityReferenceTypeMap;
import com.brilabex.entities.utils.EntitySerializationUtilities;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.persistence.neo4j.factories.entities.OrganizationFactory;
import com.brilabex.persistence.neo4j.utils.NodeUtilities;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.security.groups.Group;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.StringPrimitive;

import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Organization extends ServiceProviderEntity {

	    /**
	     * Default level limit for GetSubOrganizationConnections and IsInSubOrganization; it bounds
	     * how deep addSubOrganization recurses.
	     */
	    public static final int MAX_DEPTH = 256;
	    
	    /**
	     * Units keyed by their plain (unqualified) name, as used by put(name, ...) and get(name)
	     * below.
	     */
	    protected OrganizationalUnitCollection _organizationalUnits = new OrganizationalUnitCollection();
	    /**
	     * Each connection links a parent name (source) to a child name (target). The root's
	     * connection has an empty source.
	     */
	    protected OUConnectionCollection _connections = new OUConnectionCollection();
	    /**
	     * Cache of connections grouped by target name, built from _connections on first use. Null
	     * means stale and is rebuilt by getToOUConnectionMap. The code treats element 0 of each
	     * group as the unit's parent connection.
	     */
	    protected OUConnectionMap _toOUConnectionMap = null;
	    /**
	     * Cache of connections grouped by source name. getSubOrganization looks the root
	     * connection up under the empty key, so a walk from "" starts at the top of the tree.
	     */
	    protected OUConnectionMap _fromOUConnectionMap = null;
	    protected OrganizationalUnitVectorMap _ouMap = new OrganizationalUnitVectorMap();
	    /**
	     * Empty means no mobile mashup is set; setMobileMashup turns null into "" so this is never
	     * null through that setter.
	     */
	    protected String _mobileMashup = "";
	    protected String _loginPrompt = "";
	    /**
	     * Starts as an empty array rather than null, so serialization has a value even when no
	     * image was loaded.
	     */
	    protected byte[] _loginImage = new byte[0];
	    protected String _loginStyleName = "";
	    protected String _loginButtonStyleName = "";

	    /**
	     * Runs the base entity initialization first, then builds the ancestor vector of every unit
	     * from the connection maps.
	     */
	    @Override
	    public void initializeEntity() throws Exception {
	        super.initializeEntity();
	        
	        initializeOrganization();
	    }

	    /**
	     * Recomputes the vector of every unit from the target map. Callers that changed
	     * _connections must clear the cached maps before calling, or the vectors are built from
	     * stale parent links.
	     */
	    public void initializeOrganization() {
	        for (OrganizationalUnit ou : this._organizationalUnits.values()) {
	            assignOrganizationalUnitVector(ou);
	        }
	    }

	    /**
	     * Three passes over the connections. The first requires exactly one connection with an
	     * empty source, the root. The second requires each target to appear only once, so each
	     * unit has one parent. The third requires each non-empty source to be some target.
	     * Example: (""→A), (A→B), (C→D) passes the first two passes and fails the third, because C
	     * is never a target.
	     */
	    @Override
	    public void validateConfiguration(ImportedEntityCollection importedEntities)
	            throws Exception {
	        HashSet<String> tos = new HashSet<String>();
	        
	        boolean hadRoot = false;
	        for (OUConnection connection : this._connections) {
	            if (StringUtilities.isNullOrEmpty(connection.getFrom())) {
	                if (hadRoot) {
	                    throw new Exception("More than one Organizational Unit referenced as the root in Organization " + getName());
	                }
	                
	                hadRoot = true;
	            }
	        }
	        
	        if (!hadRoot) {
	            throw new Exception("No Organizational Unit referenced as the root in Organization " + getName());
	        }
	        
	        for (OUConnection connection : this._connections) {
	            if (tos.contains(connection.getTo())) {
	                throw new Exception("Organizational Unit referenced more than once in Organization " + getName() + " : " + connection.getTo());
	            }
	            tos.add(connection.getTo());
	        }
	        for (OUConnection connection : this._connections) {
	            if (StringUtilities.isNonEmpty(connection.getFrom()) && 
	            		(!tos.contains(connection.getFrom()))) {
	                throw new Exception("Invalid Entity Referenced As Source in Organization " + getName() + " : " + connection.getFrom());
	            }
	        }
	    }
	    
	    /**
	     * Runs the same root, single-parent and known-source checks as validateConfiguration,
	     * throwing on the first rule broken.
	     */
	    protected void validateConnections(OUConnectionCollection connections) throws Exception {
	        HashSet<String> tos = new HashSet<String>();
	        
	        boolean hadRoot = false;
	        for (OUConnection connection : this._connections) {
	            if (StringUtilities.isNullOrEmpty(connection.getFrom())) {
	                if (hadRoot) {
	                    throw new Exception("More than one Organizational Unit referenced as the root in Organization " + getName());
	                }
	                
	                hadRoot = true;
	            }
	        }
	        
	        if (!hadRoot) {
	            throw new Exception("No Organizational Unit referenced as the root in Organization " + getName());
	        }
	        
	        for (OUConnection connection : this._connections) {
	            if (tos.contains(connection.getTo())) {
	                throw new Exception("Organizational Unit referenced more than once in Organization " + getName() + " : " + connection.getTo());
	            }
	            tos.add(connection.getTo());
	        }
	        for (OUConnection connection : this._connections) {
	            if (StringUtilities.isNonEmpty(connection.getFrom()) && 
	            		(!tos.contains(connection.getFrom()))) {
	                throw new Exception("Invalid Entity Referenced As Source in Organization " + getName() + " : " + connection.getFrom());
	            }
	        }
	    }

	    public String getLoginPrompt() {
	        return this._loginPrompt;
	    }
	    public void setLoginPrompt(String value) {
	        this._loginPrompt = value;
	    }
	    
	    public String getLoginStyleName() {
	        return this._loginStyleName;
	    }
	    public void setLoginStyleName(String value) {
	        this._loginStyleName = value;
	    }
	    
	    public String getLoginButtonStyleName() {
	        return this._loginButtonStyleName;
	    }
	    public void setLoginButtonStyleName(String value) {
	        this._loginButtonStyleName = value;
	    }
	    
	    public byte[] getLoginImage() {
	        return this._loginImage;
	    }
	    public void setLoginImage(byte[] value) {
	        this._loginImage = value;
	    }
	    
	    public OrganizationalUnitCollection getOrganizationalUnits() {
	        return this._organizationalUnits;
	    }
	    public void setOrganizationalUnits(OrganizationalUnitCollection organizationalUnits) {
	        this._organizationalUnits = organizationalUnits;
	    }
	    /**
	     * Returns null when no unit has this plain name.
	     */
	    public OrganizationalUnit getOrganizationalUnit(String name) {
	        return getOrganizationalUnits().get(name);
	    }
	    /**
	     * Parent name taken from the first connection whose target is name. Returns null for a
	     * name no connection targets, and the empty string for the root.
	     */
	    public String getFrom(String name) {
	        OUConnectionCollection connections = getToOUConnectionMap().get(name);
	        if (connections == null) {
	            return null;
	        }
	        return connections.get(0).getFrom();
	    }
	    /**
	     * Builds the list of qualified names from the unit up to the root by following getFrom.
	     * Example with organization Org and connections (""→R), (R→S), (S→T): for T it yields
	     * Org:T, Org:S, Org:R. The loop stops when getFrom(R) returns the root's empty source. It
	     * relies on the parent chain ending at the root; MoveOrganizationalUnit refuses moves that
	     * would close a loop.
	     */
	    public void assignOrganizationalUnitVector(OrganizationalUnit ou) {
	        OrganizationalUnitVector vector = new OrganizationalUnitVector();
	        
	        String to = ou.getName();
	        String from = getFrom(to);
	        
	        // The unit's own qualified name always comes first, so a root unit's vector has one
	        // entry.
	        vector.add(getName() + ":" + to);
	        while (StringUtilities.isNonEmpty(from))
	        {
	            vector.add(getName() + ":" + from);
	            to = from;
	            from = getFrom(to);
	        }
	        ou.setOrganizationalUnitVector(vector);
	    }
	    
	    /**
	     * Returns null for an unknown name, and also when the unit's vector has not been assigned
	     * yet.
	     */
	    public OrganizationalUnitVector getOrganizationalUnitVector(String name) {
	        OrganizationalUnit ou = getOrganizationalUnit(name);
	        if (ou != null) {
	            return ou.getOrganizationalUnitVector();
	        }
	        return null;
	    }
	    
	    /**
	     * Built once from _connections and reused until clearOUConnectionMaps resets it.
	     */
	    public OUConnectionMap getFromOUConnectionMap() {
	        if (this._fromOUConnectionMap == null) {
	            this._fromOUConnectionMap = this._connections.getFromConnectionMap();
	        }
	        return this._fromOUConnectionMap;
	    }
	    /**
	     * Built once from _connections and reused until clearOUConnectionMaps resets it. Most
	     * parent lookups in this class go through this map.
	     */
	    public OUConnectionMap getToOUConnectionMap() {
	        if (this._toOUConnectionMap == null) {
	            this._toOUConnectionMap = this._connections.getToConnectionMap();
	        }
	        return this._toOUConnectionMap;
	    }
	    
	    /**
	     * Returns the live list held by the entity, so changes through it bypass the map reset
	     * done by the editing methods.
	     */
	    public OUConnectionCollection getConnections() {
	        return this._connections;
	    }
	    
	    /**
	     * Resetting both caches forces the next getter call to rebuild them from the current
	     * connection list.
	     */
	    protected void clearOUConnectionMaps() {
	        this._toOUConnectionMap = null;
	        this._fromOUConnectionMap = null;
	    }
	    /**
	     * Replaces the list without touching the cached maps; fromXML and fromJSON call it on a
	     * new entity whose maps are still unbuilt.
	     */
	    public void setConnections(OUConnectionCollection connections) {
	        this._connections = connections;
	    }
	    
	    /**
	     * Checks each unit's own member list for the principal and adds a qualified reference such
	     * as Org:Sales, typed as an organizational unit, for each match. When at least one unit
	     * matched, a reference to the organization itself is added too. The result is empty when
	     * the principal is in no unit.
	     */
	    public EntityReferenceTypeMap getOrganizationalUnitsForPrincipal(EntityReference principal) {
	        EntityReferenceTypeMap members = new EntityReferenceTypeMap();
	        for (OrganizationalUnit unit : getOrganizationalUnits().values()) {
	        	if (unit.getMembers().containsMember(principal)) {
	        		members.addMember(new EntityReference(createOUName(unit.getName()), RelationshipTypes.BrilabexRelationshipTypes.OrganizationalUnit));
	        	}
	        }
	        if (members.size() > 0) {
	        	members.addMember(new EntityReference(this));
	        }
	        return members;
	    }
	    
	    /**
	     * Same "organization:unit" format used for the entries of the unit vectors, e.g. Org and
	     * Sales give Org:Sales.
	     */
	    public String createOUName(String name) {
	    	return getName() + ":" + name;
	    }
	    
	    /**
	     * Merges the member references of all units into one map.
	     */
	    public EntityReferenceTypeMap getAllMembers() {
	    	EntityReferenceTypeMap members = new EntityReferenceTypeMap();
	    	for (OrganizationalUnit unit : getOrganizationalUnits().values()) {
	    		members.addMembers(unit.getMembers().getEntityCollection());
	    	}
	    	return members;
	    }
	    
	    /**
	     * True when the principal is a direct member of at least one unit, because only then is
	     * the lookup result non-empty.
	     */
	    public boolean isMember(EntityReference entityRef) {
	    	return (!getOrganizationalUnitsForPrincipal(entityRef).isEmpty());
	    }
	    
	    /**
	     * Adds the users reachable from the group into the map passed in and returns that same
	     * map. Nested groups are followed recursively; references of any other type are skipped.
	     */
	    protected EntityReferenceTypeMap getUsersForGroupInOU(EntityReferenceTypeMap members, Group myGroup) {
	        EntityReferenceTypeMap erm = myGroup.getMembers();
	        for (EntityReference er: erm.getEntityCollection()) {
	            RelationshipTypes.BrilabexRelationshipTypes type = er.getType();
	            if (type.equals(RelationshipTypes.BrilabexRelationshipTypes.Group)) {
	                Group childGroup = (Group)er.getReference();
	                getUsersForGroupInOU(members,childGroup);
	            }
	            else if (type.equals(RelationshipTypes.BrilabexRelationshipTypes.User)) {
	                members.addMember(er);
	            }
	        }
	        
	        return members;
	    }
	    
	    /**
	     * With no maxDepth, returns every connection in list order. With maxDepth, walks down from
	     * the root's empty key: 1 returns only the root connection, 2 adds the root's children,
	     * and 0 returns an empty table.
	     */
	    @BrilabexServiceDefinition(name="GetOrganizationConnections", description="Return a list of all the connections in this organization", category="OrgUnits")
	    @BrilabexServiceResult(name="result", description="Organization connections", baseType="INFOTABLE", aspects = {"dataShape:OrganizationConnection"})
	    public InfoTable GetOrganizationConnections(@BrilabexServiceParameter(name = "maxDepth", description = "Maximum depth to search", baseType = "NUMBER") Double maxDepth) throws Exception {
	        InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("OrganizationConnection");
	        if (maxDepth == null) {
	            OUConnectionCollection connections = getConnections();
	            for (OUConnection connection : connections) {
	            	it.addRow(connection.toValueCollection());
	            }
	        }
	        else {
	            OUConnectionCollection connections = getSubOrganization("",maxDepth.intValue());
	            for (OUConnection connection : connections) {
	            	it.addRow(connection.toValueCollection());
	            }
	        }
	        return it;
	    }
	    
	    /**
	     * Depth 1 from the given name returns only its direct child connections. An unknown name
	     * or a leaf gives an empty table, and an empty name gives the root connection.
	     */
	    @BrilabexServiceDefinition(name="GetChildConnections", description="Return a list of all the child connections in this organization for a specific node", category="OrgUnits")
	    @BrilabexServiceResult(name="result", description="Organization connections", baseType="INFOTABLE", aspects = {"dataShape:OrganizationConnection"})
	    public InfoTable GetChildConnections(@BrilabexServiceParameter(name = "name", description = "Name of node for whom to return children", baseType = "STRING") String name) throws Exception {
	        InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("OrganizationConnection");
	        OUConnectionCollection connections = getSubOrganization(name,1);
	        for (OUConnection connection : connections) {
	        	it.addRow(connection.toValueCollection());
	        }
	        return it;
	    }
	    
	    /**
	     * Rows are the connections whose target is name, in a valid tree at most one. An unknown
	     * name gives an empty table rather than an error.
	     */
	    @BrilabexServiceDefinition(name="GetParentConnections", description="Return a list of all the parent connections in this organization for a specific node", category="OrgUnits")
	    @BrilabexServiceResult(name="result", description="Organization connections", baseType="INFOTABLE", aspects = {"dataShape:OrganizationConnection"})
	    public InfoTable GetParentConnections(@BrilabexServiceParameter(name = "name", description = "Name of node for whom to return children", baseType = "STRING") String name) throws Exception {
	        InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("OrganizationConnection");
	        OUConnectionCollection connections = getToOUConnectionMap().get(name);
	        if (connections != null) {
	        	for (OUConnection connection : connections) {
	        		it.addRow(connection.toValueCollection());
	        	}
	        }
	        return it;
	    }
	    
	    /**
	     * Reports a missing or empty mashup as an empty string.
	     */
	    @BrilabexServiceDefinition(name="GetMobileMashup", description="Get mobile mashup", category="Mashups")
	    @BrilabexServiceResult(name="MobileMashup", description="Mobile mashup", baseType="MASHUPNAME")
	    public String GetMobileMashup() {
	        String mobileMashup = getMobileMashup();
	        if (StringUtilities.isNullOrEmpty(mobileMashup)) {
	            return "";
	        }
	        return mobileMashup;
	    }
	    
	    /**
	     * Updates the field, then writes only this property to the stored node rather than
	     * persisting the whole organization. An empty name removes the property instead; a failure
	     * during removal is swallowed, so clearing does not fail the call.
	     */
	    @BrilabexServiceDefinition(name="SetMobileMashup", description="Set mobile mashup", category="Mashups")
	    public void SetMobileMashup(@BrilabexServiceParameter(name = "name", description = "Mobile mashup name", baseType = "MASHUPNAME") String name) throws Exception {
	        setMobileMashup(name);
	        if (StringUtilities.isNullOrEmpty(name)) {
	            try {
	                NodeUtilities.removePropertyFromID(getID(), "mobileMashup");
	            }
	            catch (Exception eRemove) {
	            }
	        }
	        else {
	            NodeUtilities.setPropertyFromID(getID(), "mobileMashup", getMobileMashup());
	        }
	    }
	    
	    public String getMobileMashup() {
	        return this._mobileMashup;
	    }
	    /**
	     * Null is stored as the empty string, so the getter and serializers never see null.
	     */
	    public void setMobileMashup(String name) throws Exception {
	    	if (name == null) name = "";
	        this._mobileMashup = name;
	    }
	    
	    /**
	     * Ancestor names from the nearest parent up to the root, not including the root's empty
	     * source. With (""→R), (R→S), (S→T), getParents("T") gives S, R. Unknown or root names
	     * give an empty list.
	     */
	    public ScriptFriendlyArrayList<String> getParents(String name) throws Exception {
	        ScriptFriendlyArrayList<String> parents = new ScriptFriendlyArrayList<String>();
	        OUConnectionCollection connections = getToOUConnectionMap().get(name);
	        if (connections == null) {
	            return parents;
	        }
	        addParents(parents, connections);
	        
	        return parents;
	    }
	    /**
	     * Appends each non-empty source, then recurses on that source's own connections, so
	     * ancestors are added nearest first.
	     */
	    public void addParents(ScriptFriendlyArrayList<String> parents, OUConnectionCollection connections) throws Exception {
	        for (OUConnection connection : connections) {
	            if (StringUtilities.isNonEmpty(connection.getFrom())) {
	                parents.add(connection.getFrom());
	                OUConnectionCollection moreConnections = getToOUConnectionMap().get(connection.getFrom());
	                if (moreConnections != null) {
	                    addParents(parents, moreConnections);
	                }
	            }
	        }
	    }
	    
	    /**
	     * Rejects a name that is already a unit. A non-empty parentName must already be a target
	     * in the tree, so the new unit always hangs under a connected unit. An empty parentName
	     * adds a connection with an empty source, the root form.
	     */
	    @BrilabexServiceDefinition(name="AddOrganizationalUnit", description="Add an organizational unit", category="OrgUnits")
	    public void AddOrganizationalUnit(@BrilabexServiceParameter(name = "parentName", description = "Name of parent organizational unit", baseType = "STRING") String parentName,
	    		@BrilabexServiceParameter(name = "name", description = "Name of organizational unit to add", baseType = "STRING") String name) throws Exception {
	        if (getOrganizationalUnit(name) != null) {
	            throw new Exception("Organizational Unit [" + name + "] already exists");
	        }
	        if (StringUtilities.isNonEmpty(parentName) && 
	        		(!getToOUConnectionMap().containsKey(parentName))) {
	            throw new Exception("Parent [" + parentName + "] does not exist in this organization");
	        }
	
	        // The maps are cleared inside the lock before the list changes, so
	        // initializeOrganization rebuilds them from the new list. Persisting happens after the
	        // lock is released.
	        synchronized (this) {
	            clearOUConnectionMaps();
	            
	            this._connections.add(new OUConnection(parentName,name));
	            OrganizationalUnit ouNew = new OrganizationalUnit();
	            ouNew.setName(name);
	            this._organizationalUnits.put(name, ouNew);
	            initializeOrganization();
	        }
	        persistOrganization();
	    }
	    
	    @BrilabexServiceDefinition(name="MoveOrganizationalUnit", description="Move an organizational unit", category="OrgUnits")
	    public void MoveOrganizationalUnit(@BrilabexServiceParameter(name = "parentName", description = "Name of parent organizational unit", baseType = "STRING") String parentName,
	    		@BrilabexServiceParameter(name = "name", description = "Name of organizational unit to add", baseType = "STRING") String name) throws Exception {
	        // The unit to move must exist, and the new parent must be connected in the tree,
	        // checked as in AddOrganizationalUnit.
	        if (getOrganizationalUnit(name) == null) {
	            throw new Exception("Organizational Unit [" + name + "] does not exist in this organization");
	        }
	        if (StringUtilities.isNonEmpty(parentName) && 
	        		(!getToOUConnectionMap().containsKey(parentName))) {
	            throw new Exception("Parent [" + parentName + "] does not exist in this organization");
	        }
	        // Refuses a new parent that is the unit itself or has the unit among its ancestors,
	        // which would close a loop. Example: with (""→R), (R→S), (S→T), moving R under T fails
	        // because getParents("T") contains R.
	        if (StringUtilities.isNonEmpty(parentName) && 
	        		(parentName.equals(name) || getParents(parentName).contains(name))) {
	            throw new Exception("Organizational Unit [" + name + "] cannot be moved under itself or its own descendant [" + parentName + "]");
	        }
	
	        // Only the source of the unit's connection changes, so its whole subtree moves with
	        // it. The first connection targeting the unit is rewritten and the loop stops.
	        synchronized (this) {
	            clearOUConnectionMaps();
	             
	             for (OUConnection connection : this._connections) {
	            	 if (connection.getTo().equals(name)) {
	                      connection.setFrom(parentName);
	                      break;
	                  }
	             }
	             
	            initializeOrganization();
	        }
	        persistOrganization();
	    }
	
	    @BrilabexServiceDefinition(name="DeleteOrganizationalUnit", description="Delete a specific organizational unit from the organization", category="OrgUnits")
	    public void DeleteOrganizationalUnit(@BrilabexServiceParameter(name = "name", description = "Name of the organizational unit to remove", baseType = "STRING") String name,
	    		@BrilabexServiceParameter(name = "deleteChildren", description = "Delete children also", baseType = "BOOLEAN", aspects = {"defaultValue:false"}) Boolean deleteChildren) throws Exception {
	    	// Null and empty names are refused before any lookup.
	    	if (StringUtilities.isNullOrEmpty(name)) {
	            throw new Exception("No Organizational Unit Specified");
	        }
	    	
	        // The parent and the subtree are read before the maps are cleared, because both
	        // lookups use the cached maps.
	        String parent = this.getParent(name);
	        OUConnectionCollection suborganization = getSubOrganization(name, 50);
	
	        synchronized (this) {
	            clearOUConnectionMaps();
	            // suborganization is a separate collection, so removing from _connections here
	            // does not disturb this loop. Without deleteChildren, each direct child connection is
	            // pointed at the deleted unit's parent. deleteChildren is unboxed, so it must be
	            // non-null.
	            for (OUConnection connection : suborganization) {
	            	if (deleteChildren) {
	            		this._connections.remove(connection);
	            		this._organizationalUnits.remove(connection.getTo());
	            	}
	            	else if (name.equals(connection.getFrom())) {
	            		connection.setFrom(parent);
	            	}
	            }
	            
	            // The deleted unit's own connection is found by scanning the list; with
	            // deleteChildren its descendants are already gone at this point.
	            OUConnection connectionToRemove = null;
	            for (OUConnection connection : this._connections) {
	                if (connection.getTo().equals(name)) {
	                    connectionToRemove = connection;
	                    break;
	                }
	            }
	            if (connectionToRemove != null) {
	                this._connections.remove(connectionToRemove);
	            }
	            // Removing a name that is not in the collection leaves it unchanged, and
	            // initializeOrganization then reassigns the vectors of the remaining units.
	            this._organizationalUnits.remove(name);
	            initializeOrganization();
	        }
	        persistOrganization();
	    }
	    
	    /**
	     * Writes the whole organization through the storage factory; every structural and
	     * membership edit calls this after changing memory.
	     */
	    protected void persistOrganization() throws Exception {
	        OrganizationFactory factory = new OrganizationFactory();
	        factory.toStorage(this);
	    }
	    
	    /**
	     * Names of the direct children only, in the order the source map holds them; unknown names
	     * and leaves give an empty list.
	     */
	    public ScriptFriendlyArrayList<String> getChildren(String name) throws Exception {
	        ScriptFriendlyArrayList<String> children = new ScriptFriendlyArrayList<String>();
	        OUConnectionCollection suborganization = getSubOrganization(name, 1);
	        for (OUConnection connection : suborganization) {
	            children.add(connection.getTo());
	        }
	        return children;
	    }
	    
	    /**
	     * Same result as getFrom, with explicit checks for a missing key or an empty group.
	     * Returns null when there is no parent connection and the empty string for the root.
	     */
	    public String getParent(String name) throws Exception {
	    	OUConnectionMap toMap = getToOUConnectionMap();
	    	if (toMap.containsKey(name)) {
	    		OUConnectionCollection connections = toMap.get(name);
	    		if (connections.size() > 0) {
	    			return connections.get(0).getFrom();
	    		}
	    		else {
	    			return null;
	    		}
	    	}
	    	else {
	    		return null;
	    	}
	    }
	    
	    /**
	     * The first row is a synthetic connection from "" to start, added even when start is not
	     * in the organization. The walk then uses maxDepth - 1 so the start row counts as one
	     * level. Example: maxDepth 2 gives the start row plus start's direct children. A null
	     * maxDepth becomes MAX_DEPTH.
	     */
	    @BrilabexServiceDefinition(name="GetSubOrganizationConnections", description="Return a list of all the connections in this suborganization", category="OrgUnits")
	    @BrilabexServiceResult(name="result", description="SubOrganization connections", baseType="INFOTABLE", aspects = {"dataShape:OrganizationConnection"})
	    public InfoTable GetSubOrganizationConnections(@BrilabexServiceParameter(name = "start", description = "Starting organizational unit name", baseType = "STRING") String start, 
	    		@BrilabexServiceParameter(name = "maxDepth", description = "Maximum depth to search", baseType = "NUMBER") Double maxDepth) throws Exception {
	        InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("OrganizationConnection");
	        if (maxDepth == null) {
	            maxDepth = new Double(MAX_DEPTH);
	        }
	        ValueCollection values = new ValueCollection();
	        values.put("from", new StringPrimitive(""));
	        values.put("to", new StringPrimitive(start));
	        values.put("connectionType", new StringPrimitive(""));
	        it.addRow(values);
	        
	        OUConnectionCollection suborganization = getSubOrganization(start, maxDepth.intValue() - 1);
	        for (OUConnection connection : suborganization) {
	        	it.addRow(connection.toValueCollection());
	        }
	        return it;
	    }
	    
	    /**
	     * Null is treated as the empty key, which starts the walk at the root connection. A name
	     * with no outgoing connections gives an empty collection. The result is a new collection
	     * holding the existing connection objects.
	     */
	    public OUConnectionCollection getSubOrganization(String name, int maxDepth) throws Exception {
	        if (name == null) name = "";
	        OUConnectionCollection suborganization = new OUConnectionCollection();
	        OUConnectionMap fromMap = getFromOUConnectionMap();
	        if (fromMap.containsKey(name)) {
	            OUConnectionCollection startingOrganization = fromMap.get(name);
	            addSubOrganization(startingOrganization,0,maxDepth,suborganization);
	        }
	        return suborganization;
	    }
	    /**
	     * Depth is raised before the check, so level n is collected only while n is at most
	     * maxDepth. All connections of a level are added before descending into each child in
	     * turn. Example: R with children S and U, where S has child T, at maxDepth 2 yields R→S,
	     * R→U, S→T.
	     */
	    public void addSubOrganization(OUConnectionCollection from, int depth, int maxDepth, OUConnectionCollection suborganization) {
	        depth++;
	        if (depth > maxDepth)  {
	            return;
	        }
	        for (OUConnection connection : from) {
	            suborganization.add(connection);
	        }
	        for (OUConnection connection : from) {
	            OUConnectionMap fromMap = getFromOUConnectionMap();
	            if (fromMap.containsKey(connection.getTo())) {
	                addSubOrganization(fromMap.get(connection.getTo()),depth,maxDepth,suborganization);
	            }
	        }
	    }
	    
	    /**
	     * Compares the source of the first connection targeting name with parentName; for the root
	     * that source is the empty string. An unknown name gives false.
	     */
	    @BrilabexServiceDefinition(name="IsParent", description="Check if the parent of a given organizational unit in the organization matches a specific name", category="OrgUnits")
	    @BrilabexServiceResult(name="result", description="Parent name", baseType="STRING")
	    public Boolean IsParent(@BrilabexServiceParameter(name = "name", description = "Name to search for", baseType = "STRING") String name, 
	    		@BrilabexServiceParameter(name = "parentName", description = "Parent name to compare to", baseType = "STRING") String parentName) throws Exception {
	    	OUConnectionMap toMap = getToOUConnectionMap();
	    	if (toMap.containsKey(name)) {
	    		OUConnectionCollection connections = toMap.get(name);
	    		if (connections.size() > 0) {
	    			return connections.get(0).getFrom().equals(parentName);
	    		}
	    		else {
	    			return false;
	    		}
	    	}
	    	else {
	    		return false;
	    	}
	    }
	    
	    /**
	     * Same lookup as getParent, offered as a service: null when no connection targets name,
	     * the empty string for the root.
	     */
	    @BrilabexServiceDefinition(name="GetParentName", description="Get parent of a given organizational unit", category="OrgUnits")
	    @BrilabexServiceResult(name="result", description="Parent name", baseType="STRING")
	    public String GetParentName(@BrilabexServiceParameter(name = "name", description = "Name to search for", baseType = "STRING") String name) throws Exception {
	    	OUConnectionMap toMap = getToOUConnectionMap();
	    	if (toMap.containsKey(name)) {
	    		OUConnectionCollection connections = toMap.get(name);
	    		if (connections.size() > 0) {
	    			return connections.get(0).getFrom();
	    		}
	    		else {
	    			return null;
	    		}
	    	}
	    	else {
	    		return null;
	    	}
	    }
	    
	    /**
	     * Searches only one level below start, so grandchildren give false.
	     */
	    @BrilabexServiceDefinition(name="IsChild", description="Checks to see if a thing exists as a child of the starting thing", category="OrgUnits")
	    @BrilabexServiceResult(name="result", description="True if found, false if not", baseType="BOOLEAN")
	    public Boolean IsChild(@BrilabexServiceParameter(name = "start", description = "Starting name", baseType = "STRING") String start, 
	    		@BrilabexServiceParameter(name = "name", description = "Name to search for", baseType = "STRING") String name) throws Exception {
	    	
	    	return getSubOrganization(start, 1).getToConnectionMap().containsKey(name);
	    }
	    
	    /**
	     * Searches every level below start up to MAX_DEPTH. Only targets are checked, so start
	     * itself counts only if it also appears below itself.
	     */
	    @BrilabexServiceDefinition(name="IsInSubOrganization", description="Checks to see if a organizational unit exists in this suborganization", category="OrgUnits")
	    @BrilabexServiceResult(name="result", description="True if found, false if not", baseType="BOOLEAN")
	    public Boolean IsInSubOrganization(@BrilabexServiceParameter(name = "start", description = "Starting name", baseType = "STRING") String start, 
	    		@BrilabexServiceParameter(name = "name", description = "Name to search for", baseType = "STRING") String name) throws Exception {
	    	return this.getSubOrganization(start, MAX_DEPTH).getToConnectionMap().containsKey(name);
	    }
	    
	    /**
	     * True for any unit with a connection targeting it, the root included.
	     */
	    @BrilabexServiceDefinition(name="IsInOrganization", description="Checks to see if a organizational unit exists in this organization", category="OrgUnits")
	    @BrilabexServiceResult(name="result", description="True if found, false if not", baseType="BOOLEAN")
	    public Boolean IsInOrganization(@BrilabexServiceParameter(name = "name", description = "Name to search for", baseType = "STRING") String name) throws Exception {
	        return getToOUConnectionMap().containsKey(name);
	    }
	    
	    @BrilabexServiceDefinition(name="AssignMembers", description="Assign a list of users/groups to this organization unit", category="Members")
	    public void AssignMembers(@BrilabexServiceParameter(name = "name", description = "Organizational Unit name", baseType = "STRING") String name,
	    		@BrilabexServiceParameter(name = "members", description = "Members", baseType = "INFOTABLE", aspects = {"dataShape:Principal"}) InfoTable members) throws Exception {
	        
	        // An unknown unit name is reported as a not-found request error before anything
	        // changes.
	        OrganizationalUnit ou = getOrganizationalUnit(name);
	        if (ou == null) {
	            throw new InvalidRequestException("Organization " + getName() + " does not contain an Organizational Unit named ["+ name + "]",RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
	        }
	        
	        // Membership changes are written to storage after the unit is updated, also when a row
	        // fails part way, so storage keeps the rows assigned before it.
	        try {
	            ou.AssignMembers(members);
	        }
	        finally {
	            persistOrganization();
	        }
	    }
	    
	    @BrilabexServiceDefinition(name="AddMember", description="Add a user/group to this organization", category="Members")
	    public void AddMember(@BrilabexServiceParameter(name = "name", description = "Organizational Unit name", baseType = "STRING") String name,
	    		@BrilabexServiceParameter(name = "member", description = "Member", baseType = "STRING") String member,
	    		@BrilabexServiceParameter(name = "type", description = "Member type", baseType = "STRING") String type) throws Exception {
	        
	        // Persisted only when the unit's AddMember returns normally; an exception from it
	        // skips persisting.
	        OrganizationalUnit ou = getOrganizationalUnit(name);
	        if (ou == null) {
	            throw new InvalidRequestException("Organization " + getName() + " does not contain an Organizational Unit named ["+ name + "]",RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
	        }
	        
	        ou.AddMember(member,type);
	        persistOrganization();
	    }
	    
	    @BrilabexServiceDefinition(name="DeleteMember", description="Remove a user/organization from this organization", category="Members")
	    public void DeleteMember(@BrilabexServiceParameter(name = "name", description = "Organizational Unit name", baseType = "STRING") String name,
	    		@BrilabexServiceParameter(name = "member", description = "Member", baseType = "STRING") String member,
	    		@BrilabexServiceParameter(name = "type", description = "Member type", baseType = "STRING") String type) throws Exception {
	    	
	    	// Persisted only when the unit's DeleteMember returns normally.
	    	OrganizationalUnit ou = getOrganizationalUnit(name);
	        if (ou == null) {
	            throw new InvalidRequestException("Organization " + getName() + " does not contain an Organizational Unit named ["+ name + "]",RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
	        }
	        
	        ou.DeleteMember(member, type);
	        persistOrganization();
	    }
	    
	    @BrilabexServiceDefinition(name="GetMembers", description="Get a list of members in this organization", category="Members")
	    @BrilabexServiceResult(name="result", description="Organizational Unit Members", baseType="INFOTABLE", aspects = {"dataShape:EntityReferenceWithDescription"})
	    public InfoTable GetMembers(@BrilabexServiceParameter(name = "name", description = "Organizational Unit name", baseType = "STRING") String name) throws Exception {
	    	// Read-only lookup; nothing is persisted.
	    	OrganizationalUnit ou = getOrganizationalUnit(name);
	    	if (ou == null) {
	    		throw new InvalidRequestException("Organization " + getName() + " does not contain an Organizational Unit named ["+ name + "]",RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
	    	}
	    	
	    	return ou.GetMembers();
	    }
	    
	    @BrilabexServiceDefinition(name="GetMember", description="Get members by name in this organization", category="Members")
	    @BrilabexServiceResult(name="result", description="Organizational Unit Member", baseType="INFOTABLE", aspects = {"dataShape:EntityReferenceWithDescription"})
	    public InfoTable GetMember(@BrilabexServiceParameter(name = "name", description = "Organizational Unit name", baseType = "STRING") String name,
	    		@BrilabexServiceParameter(name = "member", description = "Member name", baseType = "STRING") String member) throws Exception {
	        
	    	OrganizationalUnit ou = getOrganizationalUnit(name);
	    	if (ou == null) {
	    		throw new InvalidRequestException("Organization " + getName() + " does not contain an Organizational Unit named ["+ name + "]",RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
	    	}
	    	
	    	return ou.GetMember(member);
	    }
	    
	    @BrilabexServiceDefinition(name="QueryMembers", description="Query a list of members in this organizational unit", category="Members")
	    @BrilabexServiceResult(name="result", description="Organization Members", baseType="INFOTABLE", aspects = {"dataShape:EntityReferenceWithDescription"})
	    public InfoTable QueryMembers(@BrilabexServiceParameter(name = "name", description = "Organizational Unit name", baseType = "STRING") String name,
	    		@BrilabexServiceParameter(name = "types", description = "Entity types", baseType = "JSON") JSONObject types,
	    		@BrilabexServiceParameter(name = "filter", description = "Term filter", baseType = "STRING") String filter,
	    		@BrilabexServiceParameter(name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects = { "defaultValue:500" }) Double maxItems) throws Exception {
	        
	    	// Filtering and the item limit are left to the unit's QueryMembers.
	    	OrganizationalUnit ou = getOrganizationalUnit(name);
	    	if (ou == null) {
	    		throw new InvalidRequestException("Organization " + getName() + " does not contain an Organizational Unit named ["+ name + "]",RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
	    	}
	    	
	    	return ou.QueryMembers(types, filter, maxItems);
	    }

	    @Override
	    public RelationshipTypes.BrilabexRelationshipTypes getEntityType()
	    {
	        return RelationshipTypes.BrilabexRelationshipTypes.Organization;
	    }
	    
	    /**
	     * Reads the base entity fields, then login settings and the mashup from attributes, then
	     * connections and units from child elements named after relationship types. A missing
	     * child element leaves the empty default collection. Unit vectors are not computed here;
	     * initializeOrganization does that.
	     */
	    public static Organization fromXML(Element element) throws Exception
	    {
	        Organization entity = new Organization();
	        
	        entity.readRootEntityFromXML(element);
	        
	        // Element.getAttribute returns an empty string for a missing attribute, so these
	        // fields end up empty rather than null.
	        entity.setLoginPrompt(element.getAttribute("loginPrompt"));
	        entity.setLoginStyleName(element.getAttribute("loginStyle"));
	        entity.setLoginButtonStyleName(element.getAttribute("loginButtonStyle"));
	        entity.setLoginImage(EntitySerializationUtilities.readImageFromXML(element, "loginImage"));
	        
	        entity.setMobileMashup(element.getAttribute("mobileMashup"));
	        
	        Element eConnections = XMLUtilities.getChildElementByTagName(element,RelationshipTypes.BrilabexRelationshipTypes.Connections.name());
	        if (eConnections != null) {
	            OUConnectionCollection connections = OUConnectionCollection.fromXML(eConnections);
	            entity.setConnections(connections);
	        }
	        
	        Element eOrgUnits = XMLUtilities.getChildElementByTagName(element,RelationshipTypes.BrilabexRelationshipTypes.OrganizationalUnits.name());
	        if (eOrgUnits != null) {
	        	OrganizationalUnitCollection ouCollection = OrganizationalUnitCollection.fromXML(eOrgUnits);
	        	entity.setOrganizationalUnits(ouCollection);
	        }
	        
	        return entity;
	    }
	    
	    /**
	     * Writes the same attribute and child element names that fromXML reads, so the two
	     * round-trip.
	     */
	    @Override
	    public Element toXML(Document doc, String name) throws Exception
	    {
	        Element element = doc.createElement(name);
	        
	        writeRootEntityToXML(element);
	        
	        element.setAttribute("loginPrompt", getLoginPrompt());
	        element.setAttribute("loginStyle", getLoginStyleName());
	        element.setAttribute("loginButtonStyle", getLoginButtonStyleName());
	        
	        EntitySerializationUtilities.writeImageToXML(element, "loginImage", getLoginImage());
	        
	        element.setAttribute("mobileMashup", getMobileMashup());
	        
	        Element eConnections = getConnections().toXML(doc,RelationshipTypes.BrilabexRelationshipTypes.Connections.name());
	        element.appendChild(eConnections);
	        
	        Element eOrgUnits = getOrganizationalUnits().toXML(doc,RelationshipTypes.BrilabexRelationshipTypes.OrganizationalUnits.name());
	        element.appendChild(eOrgUnits);
	        
	        return element;
	    }
	    
	    /**
	     * optString supplies "" for missing keys, matching the empty defaults of the fields.
	     * Missing connections or organizationalUnits keys leave the default empty collections.
	     */
	    public static Organization fromJSON(JSONObject jsonObject) throws Exception
	    {
	        Organization entity = new Organization();
	        
	        entity.readRootEntityFromJSON(jsonObject);
	        
	        entity.setMobileMashup(jsonObject.optString("mobileMashup",""));
	        
	        entity.setLoginPrompt(jsonObject.optString("loginPrompt",""));
	        entity.setLoginStyleName(jsonObject.optString("loginStyle",""));
	        entity.setLoginButtonStyleName(jsonObject.optString("loginButtonStyle",""));
	        
	        entity.setLoginImage(EntitySerializationUtilities.readImageFromJSON(jsonObject, "loginImage"));
	        
	        JSONArray jsonConnections = jsonObject.optJSONArray("connections");
	        if (jsonConnections != null) {
	            OUConnectionCollection connections = OUConnectionCollection.fromJSON(jsonConnections);
	            entity.setConnections(connections);
	        }
	        
	        JSONObject jsonOrgUnits = jsonObject.optJSONObject("organizationalUnits");
	        if (jsonOrgUnits != null) {
	        	OrganizationalUnitCollection ouCollection = OrganizationalUnitCollection.fromJSON(jsonOrgUnits);
	        	entity.setOrganizationalUnits(ouCollection);
	        }
	        
	        return entity;
	    }
	    
	    /**
	     * Uses the same keys fromJSON reads, so the two round-trip.
	     */
	    @Override
	    public JSONObject toJSON() throws Exception 
	    {
	        JSONObject jsonObject = JSONUtilities.createJSON();
	        
	        writeRootEntityToJSON(jsonObject);
	        
	        jsonObject.put("loginPrompt",getLoginPrompt());
	        jsonObject.put("loginStyle",getLoginStyleName());
	        jsonObject.put("loginButtonStyle",getLoginButtonStyleName());
	        
	        EntitySerializationUtilities.writeImageToJSON(jsonObject, "loginImage", this.getLoginImage());
	        
	        jsonObject.put("mobileMashup",getMobileMashup());
	        
	        JSONArray jsonConnections = getConnections().toJSON();
	        jsonObject.put("connections",jsonConnections);
	        
	        JSONObject jsonCollection = getOrganizationalUnits().toJSON();
	        jsonObject.put("organizationalUnits",jsonCollection);
	        
	        return jsonObject;
	    }
	    
	    /**
	     * Adds the unit by name and a root connection with an empty source to it. Unit vectors are
	     * not recomputed here.
	     */
	    public void setRootOrgUnit(OrganizationalUnit ou) {
	    	this._organizationalUnits.put(ou.getName(), ou);
	    	// The maps are cleared before the connection is added, so the next lookup rebuilds
	    	// them and sees the new root.
	    	synchronized(this) {
	    		clearOUConnectionMaps();
	    		this._connections.add(new OUConnection("", ou.getName()));
	    	}
	    }
}
