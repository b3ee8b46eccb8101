package com.brilabex.networks;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.ScriptFriendlyArrayList;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.connections.Connection;
import com.brilabex.connections.ConnectionCollection;
import com.brilabex.connections.ConnectionMap;
import com.brilabex.contentmanagement.ImportedEntityCollection;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.entities.ServiceProviderEntity;
import com.brilabex.entities.utils.ThingUtilities;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.persistence.neo4j.factories.entities.NetworkFactory;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.things.Thing;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.StringPrimitive;

import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A Network is a virtual construct for representing the graph of a specific set
 * of interconnected Things.
 */
public class Network extends ServiceProviderEntity {

	/**
	 * Default depth for IsInSubNetwork and AreConnected. GetSubNetworkConnections uses the same
	 * value when maxDepth is not given.
	 */
	public static final int MAX_DEPTH = 256;

	protected ConnectionCollection _connections = new ConnectionCollection();

	// Cache maps
	protected ConnectionMap _toConnectionMap = null;
	/**
	 * Both maps are caches derived from _connections, and null means not built yet. They must be
	 * reset through clearConnectionMaps whenever _connections changes.
	 */
	protected ConnectionMap _fromConnectionMap = null;

	/**
	 * Initialize method called on first creation of an entity.
	 */
	// IMPLEMENTATION NOTE: Call super.initializeEntity() first
	@Override
	public void initializeEntity() throws Exception {
		super.initializeEntity();
	}

	/**
	 * Validate the connections against existing and imported Things
	 */
	@Override
	public void validateConfiguration(ImportedEntityCollection importedEntities) throws Exception {
		// Validate the Networks
		HashSet<String> tos = new HashSet<String>();
		// All targets are collected first, so the source check below accepts a from that appears
		// as a target anywhere in the list, whatever the order.
		for (Connection connection : this._connections) {
			tos.add(connection.getTo());
		}
		// Check the source list
		for (Connection connection : this._connections) {
			if (StringUtilities.isNonEmpty(connection.getFrom())) {
				// A source must itself be the target of some connection, so every parent is a node
				// of this network.
				if (!tos.contains(connection.getFrom())) {
					throw new Exception("Invalid Entity Referenced As Source in Network " + getName() + " : "
							+ connection.getFrom());
				}
			}
		}
		ThingManager thingManager = ThingManager.getInstance();
		// Verify that the Things refer to valid Things
		for (Connection connection : this._connections) {
			if (StringUtilities.isNonEmpty(connection.getFrom())) {
				// A Thing counts as present if it already exists or is part of the same import.
				// This lets a network be imported together with the Things it references.
				if (thingManager.getEntityDirect(connection.getFrom()) == null && importedEntities
						.get(BrilabexRelationshipTypes.Things).get(connection.getFrom()) == null) {
					throw new Exception(
							"Invalid Thing Referenced in Network " + getName() + " : From " + connection.getFrom());
				}
			}
			if (thingManager.getEntityDirect(connection.getTo()) == null && importedEntities
					.get(BrilabexRelationshipTypes.Things).get(connection.getTo()) == null) {
				throw new Exception("Invalid Thing Referenced in Network " + getName() + " : To " + connection.getTo());
			}
		}
	}

	/**
	 * Validate a set of connections
	 */
	protected void validateConnections(ConnectionCollection connections) throws Exception {
		// Validate the Networks
		HashSet<String> tos = new HashSet<String>();
		for (Connection connection : connections) {
			tos.add(connection.getTo());
		}
		// Check the source list
		for (Connection connection : connections) {
			if (StringUtilities.isNonEmpty(connection.getFrom())) {
				if (!tos.contains(connection.getFrom())) {
					throw new Exception("Invalid Entity Referenced As Source in Network " + getName() + " : "
							+ connection.getFrom());
				}
			}
		}
		ThingManager thingManager = ThingManager.getInstance();
		// Verify that the Things refer to valid Things
		for (Connection connection : connections) {
			if (StringUtilities.isNonEmpty(connection.getFrom())) {
				// Unlike validateConfiguration, imported entities are not consulted here, so every
				// referenced Thing must already exist.
				if (thingManager.getEntityDirect(connection.getFrom()) == null) {
					throw new Exception(
							"Invalid Thing Referenced in Network " + getName() + " : From " + connection.getFrom());
				}
			}
			if (thingManager.getEntityDirect(connection.getTo()) == null) {
				throw new Exception("Invalid Thing Referenced in Network " + getName() + " : To " + connection.getTo());
			}
		}
	}

	/**
	 * Return the from mapped connections
	 */
	public ConnectionMap getFromConnectionMap() {
		// The map is built on first use and kept until clearConnectionMaps runs. A change to
		// _connections that skips that call leaves lookups working on the old connections.
		if (this._fromConnectionMap == null) {
			this._fromConnectionMap = this._connections.getFromConnectionMap();
		}
		return this._fromConnectionMap;
	}

	/**
	 * Return the to mapped connections
	 */
	public ConnectionMap getToConnectionMap() {
		if (this._toConnectionMap == null) {
			this._toConnectionMap = this._connections.getToConnectionMap();
		}
		return this._toConnectionMap;
	}

	/**
	 * The network connections property
	 */
	public ConnectionCollection getConnections() {
		return this._connections;
	}

	/**
	 * Clear the connection maps
	 */
	protected void clearConnectionMaps() {
		this._toConnectionMap = null;
		this._fromConnectionMap = null;
	}

	public void setConnections(ConnectionCollection connections) {
		// This does not clear the cached maps. Callers that replace the connections of a live
		// network must call clearConnectionMaps first, as SetConnections does. fromXML and
		// fromJSON use it on a new entity whose maps have not been built yet.
		this._connections = connections;
	}

	/**
	 * Return a list of all the connections in this network
	 */
	@BrilabexServiceDefinition(name = "GetNetworkConnections", description = "Return a list of all the connections in this network", category = "Connections")
	@BrilabexServiceResult(name = "result", description = "Network connections", baseType = "INFOTABLE", aspects = {
			"dataShape:NetworkConnection" })
	public InfoTable GetNetworkConnections(@BrilabexServiceParameter(name = "maxDepth", description = "Maximum depth to search", baseType = "NUMBER") Double maxDepth)
			throws Exception {

		InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("NetworkConnection");

		// Without maxDepth every stored connection is returned, including any not reachable from
		// the top. With maxDepth the walk starts at the top-level connections.
		if (maxDepth == null) {
			for (Connection connection : getConnections()) {
				it.addRow(connection.toValueCollection());
			}
		} else {
			for (Connection connection : this.getSubNetwork("", maxDepth.intValue())) {
				it.addRow(connection.toValueCollection());
			}
		}
		return it;
	}

	/**
	 * Return a list of all the connections in this network along with their
	 * template name
	 */
	@BrilabexServiceDefinition(name = "GetNetworkConnectionsWithTemplate", description = "Return a list of all the connections in this network along with their implemented template name", category = "Connections")
	@BrilabexServiceResult(name = "result", description = "Network connections with template", baseType = "INFOTABLE", aspects = {
			"dataShape:NetworkConnectionWithTemplate" })
	public InfoTable GetNetworkConnectionsWithTemplate(@BrilabexServiceParameter(name = "maxDepth", description = "Maximum depth to search", baseType = "NUMBER") Double maxDepth)
			throws Exception {

		InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("NetworkConnectionWithTemplate");

		if (maxDepth == null) {
			for (Connection connection : getConnections()) {
				ValueCollection values = connection.toValueCollection();
				Thing thing = ThingUtilities.findThingDirect(connection.getTo());
				// Connections whose target Thing cannot be found are left out of the result.
				if (thing != null) {
					values.put("thingTemplate", new StringPrimitive(thing.getThingTemplateName()));
					values.put("avatar", new StringPrimitive(thing.GetAvatarURL()));
					it.addRow(values);
				}
			}
		} else {
			for (Connection connection : this.getSubNetwork("", maxDepth.intValue())) {
				ValueCollection values = connection.toValueCollection();
				Thing thing = ThingUtilities.findThingDirect(connection.getTo());
				if (thing != null) {
					values.put("thingTemplate", new StringPrimitive(thing.getThingTemplateName()));
					values.put("avatar", new StringPrimitive(thing.GetAvatarURL()));
					it.addRow(values);
				}
			}
		}
		return it;
	}

	/**
	 * Return a network beneath a specific thing
	 */
	@BrilabexServiceDefinition(name = "GetChildConnections", description = "Return a list of all the child connections in this network for a specific node", category = "Connections")
	@BrilabexServiceResult(name = "result", description = "Network connections", baseType = "INFOTABLE", aspects = {
			"dataShape:NetworkConnection" })
	public InfoTable GetChildConnections(@BrilabexServiceParameter(name = "name", description = "Name of node for whom to return children", baseType = "STRING") String name)
			throws Exception {

		InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("NetworkConnection");

		// Depth 1 returns only the direct children of name.
		for (Connection connection : this.getSubNetwork(name, 1)) {
			it.addRow(connection.toValueCollection());
		}
		return it;
	}

	/**
	 * Add a new connection
	 */
	@BrilabexServiceDefinition(name = "AddConnection", description = "Add a connection", category = "Connections")
	public void AddConnection(@BrilabexServiceParameter(name = "from", description = "Name of parent thing", baseType = "STRING") String from,
			@BrilabexServiceParameter(name = "to", description = "Name of thing to add", baseType = "STRING") String to,
			@BrilabexServiceParameter(name = "connectionType", description = "Connection type", baseType = "STRING") String connectionType)
			throws Exception {

		// Validate that the Child exists
		ThingManager thingManager = ThingManager.getInstance();
		if (thingManager.getEntityDirect(to) == null) {
			throw new Exception("Child [" + to + "] is not a valid Thing");
		}
		// Validate that the parent exists (empty is ok)
		if (StringUtilities.isNonEmpty(from)) {
			// A parent is accepted only if it is already the target of some connection here. An
			// empty from adds a top-level entry.
			if (!getToConnectionMap().containsKey(from)) {
				throw new Exception("Parent [" + from + "] does not exist in this network");
			}
		}
		// Validate the connection type
		if (StringUtilities.isNullOrEmpty(connectionType)) {
			throw new Exception("Invalid connection type");
		}

		// Check for existance of the connect exactly
		for (Connection connection : this.getSubNetwork(from, 1)) {
			// Match if target matches
			if (connection.getTo().equals(to)) {
				// Duplicates are only checked among the direct children of from, so the same Thing
				// can still be added under a different parent.
				throw new Exception("Child [" + to + "] already exists with Parent [" + from + "]");
			}
		}
		// Now add the new one
		synchronized (this) {
			// Clear cached connection maps
			clearConnectionMaps();

			// The maps are cleared under the same lock as the change, so the next getter rebuilds
			// them from the updated list. Validation and persisting happen outside the lock.
			this._connections.add(new Connection(from, to, connectionType));
		}
		// Persist the change
		persistNetwork();
	}

	/**
	 * Assign all connections
	 */
	@BrilabexServiceDefinition(name = "SetConnections", description = "Assign all connections", category = "Connections")
	public void SetConnections(@BrilabexServiceParameter(name = "connections", description = "Connections", baseType = "INFOTABLE", aspects = {
			"dataShape:NetworkConnection" }) InfoTable connections) throws Exception {
		// Sets all the connections in the Network
		ConnectionCollection connectionCollection = new ConnectionCollection();

		// Convert each value collection
		for (ValueCollection row : connections.getRows()) {
			// Every row is converted and the whole set is validated before anything is replaced,
			// so a failing row leaves the current connections unchanged.
			Connection connection = Connection.fromValueCollection(row);
			connectionCollection.add(connection);
		}

		// Validate the full tree
		this.validateConnections(connectionCollection);

		// Set it now
		synchronized (this) {
			// Clear cached connection maps
			clearConnectionMaps();

			// Set it
			this.setConnections(connectionCollection);
		}

		// Persist the change
		persistNetwork();
	}

	/**
	 * Delete a connection
	 */
	@BrilabexServiceDefinition(name = "DeleteConnection", description = "Delete a connection", category = "Connections")
	public void DeleteConnection(@BrilabexServiceParameter(name = "to", description = "Name of thing to add", baseType = "STRING") String to,
			@BrilabexServiceParameter(name = "from", description = "Name of parent thing", baseType = "STRING") String from)
			throws Exception {
		// Only the first connection from that parent to that target is removed.
		Connection matchedConnection = null;
		// Check for existance of the connect exactly
		for (Connection connection : this.getSubNetwork(from, 1)) {
			// Match if target matches
			if (connection.getTo().equals(to)) {
				matchedConnection = connection;
				break;
			}
		}
		if (matchedConnection == null) {
			throw new Exception("Child [" + to + "] does not exist with Parent [" + from + "]");
		}

		// Now delete it
		synchronized (this) {
			// Clear cached connection maps
			clearConnectionMaps();

			// Remove the connection
			this._connections.remove(matchedConnection);
		}

		// Persist the change
		persistNetwork();
	}

	/**
	 * Remove a specific thing and it's associated connections from this
	 * Network
	 */
	@BrilabexServiceDefinition(name = "RemoveFromNetwork", description = "Remove a specific thing from the network", category = "Connections")
	public void RemoveFromNetwork(@BrilabexServiceParameter(name = "name", description = "Name of the thing to remove", baseType = "STRING") String name)
			throws Exception {

		if (StringUtilities.isNullOrEmpty(name)) {
			throw new Exception("No Thing Specified");
		}

		// We need to get the list of this and it's parents and children and
		// remove them all
		ConnectionCollection parents = this.getToConnectionMap().get(name);
		// Only descendants within 50 levels are removed, and deeper connections stay in the
		// network.
		ConnectionCollection subnetwork = getSubNetwork(name, 50);

		// Now remove all parent of this thing so we don't hav breaks in the
		// tree
		synchronized (this) {
			// Clear cached connection maps
			clearConnectionMaps();

			// Now remove
			for (Connection connection : subnetwork) {
				this._connections.remove(connection);
			}
			// Remove parents if there were any
			if (parents != null) {
				// Removing every connection into name detaches it from all its parents. parents is
				// null when name was never a target.
				for (Connection connection : parents) {
					this._connections.remove(connection);
				}
			}
		}

		// Persist the change
		persistNetwork();
	}

	/**
	 * Persist this network
	 */
	protected void persistNetwork() throws Exception {
		// Persist
		NetworkFactory factory = new NetworkFactory();
		factory.toStorage(this);
	}

	/**
	 * Return a network beneath a specific thing along with the template data
	 * for that thing
	 */
	@BrilabexServiceDefinition(name = "GetChildConnectionsWithTemplate", description = "Return a list of all the child connections in this network for a specific node along with their implemented template name", category = "Connections")
	@BrilabexServiceResult(name = "result", description = "Network connections", baseType = "INFOTABLE", aspects = {
			"dataShape:NetworkConnectionWithTemplate" })
	public InfoTable GetChildConnectionsWithTemplate(@BrilabexServiceParameter(name = "name", description = "Name of node for whom to return children", baseType = "STRING") String name)
			throws Exception {

		InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("NetworkConnectionWithTemplate");

		// Manually walk the children
		for (Connection connection : this.getSubNetwork(name, 1)) {
			// Convert to values collection and add template
			ValueCollection values = connection.toValueCollection();
			Thing thing = ThingUtilities.findThingDirect(connection.getTo());
			if (thing != null) {
				values.put("thingTemplate", new StringPrimitive(thing.getThingTemplateName()));
				it.addRow(values);
			}
		}
		return it;
	}

	/**
	 * Return a network beneath a specific thing for those things that implement
	 * a shape
	 */
	@BrilabexServiceDefinition(name = "GetChildConnectionsForShape", description = "Return a list of all the child connections in this network for a specific node that implement a given shape", category = "Connections")
	@BrilabexServiceResult(name = "result", description = "Network connections", baseType = "INFOTABLE", aspects = {
			"dataShape:NetworkConnection" })
	public InfoTable GetChildConnectionsForShape(@BrilabexServiceParameter(name = "name", description = "Name of node for whom to return children", baseType = "STRING") String name,
			@BrilabexServiceParameter(name = "thingShapeName", description = "Name of Thing Shape", baseType = "STRING") String thingShapeName)
			throws Exception {

		InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("NetworkConnection");

		// Manually walk the children
		for (Connection connection : this.getSubNetwork(name, 1)) {
			String thingName = connection.getTo();
			Thing thing = ThingUtilities.findThingDirect(thingName);
			// If this thing implements the shape then add it to our list
			if (thing != null && thing.implementsShape(thingShapeName)) {
				it.addRow(connection.toValueCollection());
			}
		}
		return it;
	}

	/**
	 * Return a network beneath a specific thing for those things that implement
	 * a template
	 */
	@BrilabexServiceDefinition(name = "GetChildConnectionsForTemplate", description = "Return a list of all the child connections in this network for a specific node that implement a given template", category = "Connections")
	@BrilabexServiceResult(name = "result", description = "Network connections", baseType = "INFOTABLE", aspects = {
			"dataShape:NetworkConnection" })
	public InfoTable GetChildConnectionsForTemplate(
			@BrilabexServiceParameter(name = "name", description = "Name of node for whom to return children", baseType = "STRING") String name,
			@BrilabexServiceParameter(name = "thingTemplateName", description = "Name of Thing Shape", baseType = "STRING") String thingTemplateName)
			throws Exception {

		InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("NetworkConnection");

		// Manually walk the children
		for (Connection connection : this.getSubNetwork(name, 1)) {
			String thingName = connection.getTo();
			Thing thing = ThingUtilities.findThingDirect(thingName);
			// If this thing matches the template name then add it to our list
			if (thing != null && thing.getThingTemplateName().equalsIgnoreCase(thingTemplateName)) {
				it.addRow(connection.toValueCollection());
			}
		}
		return it;
	}

	/**
	 * Return a script friendly list of the children of a specific node in the
	 * network
	 */
	public ScriptFriendlyArrayList<String> GetChildren(String name) throws Exception {
		ScriptFriendlyArrayList<String> children = new ScriptFriendlyArrayList<String>();
		// Manually walk the children
		for (Connection connection : this.getSubNetwork(name, 1)) {
			String thingName = connection.getTo();
			children.add(thingName);
		}
		return children;
	}

	/**
	 * Return a script friendly collection of the children of a specific node in
	 * the network with a specific shape
	 */
	public ScriptFriendlyArrayList<String> GetChildrenForShape(String name, String thingShapeName) throws Exception {
		ScriptFriendlyArrayList<String> children = new ScriptFriendlyArrayList<String>();
		// Manually walk the children
		for (Connection connection : this.getSubNetwork(name, 1)) {
			String thingName = connection.getTo();
			Thing thing = ThingUtilities.findThingDirect(thingName);
			// If this thing implements the shape then add it to our list
			if (thing != null && thing.implementsShape(thingShapeName)) {
				children.add(thingName);
			}
		}
		return children;
	}

	/**
	 * Return a script friendly collection of the children of a specific node in
	 * the network with a specific template
	 */
	public ScriptFriendlyArrayList<String> GetChildrenForTemplate(String name, String thingTemplateName)
			throws Exception {
		ScriptFriendlyArrayList<String> children = new ScriptFriendlyArrayList<String>();
		// Manually walk the children
		for (Connection connection : this.getSubNetwork(name, 1)) {
			String thingName = connection.getTo();
			Thing thing = ThingUtilities.findThingDirect(thingName);
			// If this thing matches the template name then add it to our list
			if (thing != null && thing.getThingTemplateName().equalsIgnoreCase(thingTemplateName)) {
				children.add(thingName);
			}
		}
		return children;
	}

	/**
	 * Return the name of the parent of a specific node in the network
	 */
	public String GetParent(String name) throws Exception {
		// Find all connections that have the item as the to
		ConnectionMap toMap = getToConnectionMap();
		if (toMap.containsKey(name)) {
			ConnectionCollection connections = toMap.get(name);
			if (connections.size() > 0) {
				// When a Thing has several incoming connections, only the first one's from is
				// returned. The result is null only when name is not the target of any connection.
				return connections.get(0).getFrom();
			}
			return null;
		} else {
			return null;
		}
	}

	/**
	 * Get a network of this starting point in the network
	 */
	@BrilabexServiceDefinition(name = "GetSubNetworkConnections", description = "Return a list of all the connections in this subnetwork", category = "Connections")
	@BrilabexServiceResult(name = "result", description = "SubNetwork connections", baseType = "INFOTABLE", aspects = {
			"dataShape:NetworkConnection" })
	public InfoTable GetSubNetworkConnections(@BrilabexServiceParameter(name = "start", description = "Starting thing name", baseType = "STRING") String start,
			@BrilabexServiceParameter(name = "maxDepth", description = "Maximum depth to search", baseType = "NUMBER") Double maxDepth)
			throws Exception {

		InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("NetworkConnection");

		if (maxDepth == null) {
			maxDepth = (double) MAX_DEPTH;
		}
		// Add the starting thing first
		ValueCollection values = new ValueCollection();
		values.put("from", new StringPrimitive(""));
		values.put("to", new StringPrimitive(start));
		values.put("connectionType", new StringPrimitive(""));
		it.addRow(values);

		// Add network
		for (Connection connection : getSubNetwork(start, maxDepth.intValue() - 1)) {
			it.addRow(connection.toValueCollection());
		}
		return it;
	}

	/**
	 * Return a list of all the connections in this subnetwork along with their
	 * template name
	 */
	@BrilabexServiceDefinition(name = "GetSubNetworkConnectionsWithTemplate", description = "Return a list of all the connections in this subnetwork with their implemented template name", category = "Connections")
	@BrilabexServiceResult(name = "result", description = "SubNetwork connections with template", baseType = "INFOTABLE", aspects = {
			"dataShape:NetworkConnectionWithTemplate" })
	public InfoTable GetSubNetworkConnectionsWithTemplate(@BrilabexServiceParameter(name = "start", description = "Starting thing name", baseType = "STRING") String start,
			@BrilabexServiceParameter(name = "maxDepth", description = "Maximum depth to search", baseType = "NUMBER") Double maxDepth)
			throws Exception {

		InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("NetworkConnectionWithTemplate");

		if (maxDepth == null) {
			maxDepth = (double) MAX_DEPTH;
		}
		// Add the first one
		ValueCollection values = new ValueCollection();
		values.put("from", new StringPrimitive(""));
		values.put("to", new StringPrimitive(start));
		values.put("connectionType", new StringPrimitive(""));

		// The starting row gets a template only when start is non-empty. An empty start means the
		// top of the network, which has no Thing of its own.
		if (start != null && start.length() > 0) {
			Thing thing = ThingUtilities.findThingDirect(start);
			values.put("thingTemplate", new StringPrimitive(thing.getThingTemplateName()));
		}
		it.addRow(values);

		// Add network
		for (Connection connection : this.getSubNetwork(start, maxDepth.intValue() - 1)) {
			values = connection.toValueCollection();
			Thing thing = ThingUtilities.findThingDirect(connection.getTo());
			if (thing != null) {
				values.put("thingTemplate", new StringPrimitive(thing.getThingTemplateName()));

				it.addRow(values);
			}
		}
		return it;
	}

	/**
	 * Return a sub-network for a given thing
	 */
	public ConnectionCollection getSubNetwork(String name, int maxDepth) throws Exception {
		// Network is built down, based on having a single thing as the parent.
		if (name == null) {
			// A null name is looked up as the empty string, which is the from key of top-level
			// connections.
			name = "";
		}
		ConnectionCollection subnetwork = new ConnectionCollection();
		// Find all connections that have the item as the from
		ConnectionMap fromMap = getFromConnectionMap();
		// A name with no outgoing connections, or one not in the network, gives an empty
		// collection rather than an error.
		if (fromMap.containsKey(name)) {
			ConnectionCollection startingNetwork = fromMap.get(name);
			addSubNetwork(startingNetwork, 0, maxDepth, subnetwork);
		}
		return subnetwork;
	}

	/**
	 * Depth limiting adds
	 */
	public void addSubNetwork(ConnectionCollection from, int depth, int maxDepth, ConnectionCollection subnetwork) {
		// Calculate new depth
		depth++;
		// depth is increased before this check, so maxDepth 1 returns only the direct children of
		// the start, and 0 or less returns nothing. For a chain A->B->C->D walked from A with
		// maxDepth 2, the result is A->B and B->C.
		if (depth > maxDepth) {
			return;
		}
		// Add all
		for (Connection connection : from) {
			// A whole level is added before any of its children are walked, so each parent's
			// connections come before its descendants in the result.
			subnetwork.add(connection);
		}
		// For all the scans of the 'to's add
		for (Connection connection : from) {
			// Add all to
			ConnectionMap fromMap = getFromConnectionMap();
			if (fromMap.containsKey(connection.getTo())) {
				// Each child's own outgoing connections are walked one level deeper. The depth
				// check above is the only thing that ends this recursion, so maxDepth bounds how
				// deep the calls nest.
				addSubNetwork(fromMap.get(connection.getTo()), depth, maxDepth, subnetwork);
			}
		}
	}

	/**
	 * Return true if the parent of a given name is the parentName
	 */
	@BrilabexServiceDefinition(name = "IsParent", description = "Check if the parent of a given thing in the network matches a specific thing name", category = "Relationships")
	@BrilabexServiceResult(name = "result", description = "Parent name", baseType = "STRING")
	public Boolean IsParent(@BrilabexServiceParameter(name = "name", description = "Thing name to search for", baseType = "STRING") String name,
			@BrilabexServiceParameter(name = "parentName", description = "Parent thing name to compare to", baseType = "STRING") String parentName)
			throws Exception {
		// Find all connections that have the item as the to
		ConnectionMap toMap = getToConnectionMap();
		if (toMap.containsKey(name)) {
			ConnectionCollection connections = toMap.get(name);
			if (connections.size() > 0) {
				// Only the first incoming connection is compared, so a match on any other parent
				// returns false.
				return connections.get(0).getFrom().equals(parentName);
			}
			return false;
		} else {
			return false;
		}
	}

	/**
	 * Return the name of the parent of a given thing name
	 */
	@BrilabexServiceDefinition(name = "GetParentName", description = "Get parent of a given thing in the network", category = "Relationships")
	@BrilabexServiceResult(name = "result", description = "Parent name", baseType = "STRING")
	public String GetParentName(@BrilabexServiceParameter(name = "name", description = "Thing name to search for", baseType = "STRING") String name)
			throws Exception {

		// Find all connections that have the item as the to
		ConnectionMap toMap = getToConnectionMap();
		if (toMap.containsKey(name)) {
			ConnectionCollection connections = toMap.get(name);
			if (connections.size() > 0) {
				return connections.get(0).getFrom();
			}
			return null;
		} else {
			return null;
		}
	}

	/**
	 * Determine if a thing is a child of another thing, but not a general
	 * decendent
	 */
	@BrilabexServiceDefinition(name = "IsChild", description = "Checks to see if a thing exists as a child of the starting thing", category = "Relationships")
	@BrilabexServiceResult(name = "result", description = "True if found, false if not", baseType = "BOOLEAN")
	public Boolean IsChild(@BrilabexServiceParameter(name = "start", description = "Starting thing name", baseType = "STRING") String start,
			@BrilabexServiceParameter(name = "name", description = "Thing name to search for", baseType = "STRING") String name)
			throws Exception {
		// Depth 1 keeps this to direct children. The to map is built from that sub-network alone,
		// not from the whole network.
		return getSubNetwork(start, 1).getToConnectionMap().containsKey(name);
	}

	/**
	 * Determine if a given thing lives somewhere in this sub-network
	 */
	@BrilabexServiceDefinition(name = "IsInSubNetwork", description = "Checks to see if a thing exists in this subnetwork", category = "Relationships")
	@BrilabexServiceResult(name = "result", description = "True if found, false if not", baseType = "BOOLEAN")
	public Boolean IsInSubNetwork(@BrilabexServiceParameter(name = "start", description = "Starting thing name", baseType = "STRING") String start,
			@BrilabexServiceParameter(name = "name", description = "Thing name to search for", baseType = "STRING") String name)
			throws Exception {
		// The search stops MAX_DEPTH levels below start.
		return getSubNetwork(start, MAX_DEPTH).getToConnectionMap().containsKey(name);
	}

	/**
	 * Determine if a given thing lives somewhere in this network
	 */
	@BrilabexServiceDefinition(name = "IsInNetwork", description = "Checks to see if a thing exists in this network", category = "Relationships")
	@BrilabexServiceResult(name = "result", description = "True if found, false if not", baseType = "BOOLEAN")
	public Boolean IsInNetwork(@BrilabexServiceParameter(name = "name", description = "Thing name to search for", baseType = "STRING") String name)
			throws Exception {
		// Any Thing that is the target of a connection counts, top-level entries included.
		return getToConnectionMap().containsKey(name);
	}

	/**
	 * Determine if two things are directly or indirectly connected
	 */
	@BrilabexServiceDefinition(name = "AreConnected", description = "Checks to see if two things are directly or indirectly connected in this network", category = "Relationships")
	@BrilabexServiceResult(name = "result", description = "True if found, false if not", baseType = "BOOLEAN")
	public Boolean AreConnected(@BrilabexServiceParameter(name = "from", description = "Thing name to search from", baseType = "STRING") String from,
			@BrilabexServiceParameter(name = "to", description = "Thing name to search to", baseType = "STRING") String to,
			@BrilabexServiceParameter(name = "maxDepth", description = "Maximum depth to search", baseType = "NUMBER") Double maxDepth)
			throws Exception {

		// An empty target is never connected. A null or empty from starts the search at the top of
		// the network.
		if (StringUtilities.isNullOrEmpty(to)) {
			return false;
		}
		// intValue truncates a fractional depth, so 2.9 searches 2 levels.
		int depth = (maxDepth == null) ? MAX_DEPTH : maxDepth.intValue();
		return getSubNetwork(from, depth).getToConnectionMap().containsKey(to);
	}

	/**
	 * Determine if two things are directly connected by the given type
	 */
	@BrilabexServiceDefinition(name = "AreConnectedByType", description = "Checks to see if two things are directly connected in this network by a specific connection type", category = "Relationships")
	@BrilabexServiceResult(name = "result", description = "True if found, false if not", baseType = "BOOLEAN")
	public Boolean AreConnectedByType(@BrilabexServiceParameter(name = "from", description = "Thing name to search from", baseType = "STRING") String from,
			@BrilabexServiceParameter(name = "to", description = "Thing name to search to", baseType = "STRING") String to,
			@BrilabexServiceParameter(name = "connectionType", description = "Thing name to search to", baseType = "STRING") String connectionType)
			throws Exception {

		// Only direct connections count, and the connection type must match exactly, including
		// case.
		if (StringUtilities.isNullOrEmpty(to) || connectionType == null) {
			return false;
		}
		for (Connection connection : getSubNetwork(from, 1)) {
			if (to.equals(connection.getTo()) && connectionType.equals(connection.getConnectionType())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Defines the type of Entity
	 */
	@Override
	public BrilabexRelationshipTypes getEntityType() {
		return BrilabexRelationshipTypes.Network;
	}

	/**
	 * Create a Network from XML
	 */
	public static Network fromXML(Element element) throws Exception {
		// Create basic Entity
		Network entity = new Network();
		// Initialize from XML
		entity.readRootEntityFromXML(element);

		// Retrieve the Connections
		Element eConnections = XMLUtilities
				.getChildElementByTagName(element, BrilabexRelationshipTypes.Connections.name());
		// Without a Connections element the entity keeps its empty default collection.
		if (eConnections != null) {
			ConnectionCollection connections = ConnectionCollection.fromXML(eConnections);
			entity.setConnections(connections);
		}

		// Return entity now
		return entity;
	}

	/**
	 * Return an XML element for this Network
	 */
	@Override
	public Element toXML(Document doc, String name) throws Exception {
		Element element = doc.createElement(name);
		// Write out the root entity information
		writeRootEntityToXML(element);

		// Write out the connections
		Element eConnections = getConnections().toXML(doc, BrilabexRelationshipTypes.Connections.name());
		// The Connections element is always written, empty when there are no connections.
		element.appendChild(eConnections);

		return element;
	}

	/**
	 * Create a Network from JSON
	 */
	public static Network fromJSON(JSONObject jsonObject) throws Exception {
		// Create basic Entity
		Network entity = new Network();
		// Initialize from JSON
		entity.readRootEntityFromJSON(jsonObject);

		// Retrieve the Connections
		JSONArray jsonConnections = jsonObject.optJSONArray("connections");
		// The connections key is optional. Without it the entity keeps its empty default
		// collection.
		if (jsonConnections != null) {
			ConnectionCollection connections = ConnectionCollection.fromJSON(jsonConnections);
			entity.setConnections(connections);
		}

		// Return entity now
		return entity;
	}

	/**
	 * Return a JSON Representation of a network
	 */
	@Override
	public JSONObject toJSON() throws Exception {
		JSONObject jsonObject = JSONUtilities.createJSON();
		writeRootEntityToJSON(jsonObject);

		// Write out the connections
		JSONArray jsonConnections = getConnections().toJSON();
		jsonObject.put("connections", jsonConnections);

		return jsonObject;
	}

}
