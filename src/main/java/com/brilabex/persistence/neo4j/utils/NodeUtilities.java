/*
 * Helpers over the embedded Neo4j graph that turn node ids, kept as decimal strings, into nodes
 * and read or write their properties: type codes, names, descriptions, tags, modification times,
 * parent and container links, and aspects. Most lookups go through getNodeFromID, which gets the
 * database lazily through getGraphDatabaseService. Name, description and type readers build on one
 * another to supply fallbacks. Parent walks combine getNodeType and getParentNode, and descriptor
 * builders join a node's own values with those of its container node.
 */
package com.brilabex.persistence.neo4j.utils;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.entities.EntityDescriptor;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.system.GraphDatabaseServiceManager;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.TagCollection;
import com.brilabex.types.collections.AspectCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.constants.Aspects;
import com.brilabex.types.primitives.StringPrimitive;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;
import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.NotFoundException;

public class NodeUtilities {

	/**
	 * Cached database handle; once set it is never fetched again from GraphDatabaseServiceManager.
	 */
	protected static GraphDatabaseService neo = null;

	public static GraphDatabaseService getGraphDatabaseService() {
		// Lazy lookup: the first call asks the manager, and every later call reuses the cached
		// handle.
		if (neo == null) {
			neo = GraphDatabaseServiceManager.getInstance()
					.getGraphDatabaseService();
		}

		return neo;
	}

	public static String getRootID() {
		return getIDFromNode(getRootNode());
	}

	public static org.neo4j.graphdb.Node getRootNode() {
		return getGraphDatabaseService().getReferenceNode();
	}

	public static org.neo4j.graphdb.Node createNode() {
		return getGraphDatabaseService().createNode();
	}

	public static String getNameFromID(String id) {
		if (id != null) {
			org.neo4j.graphdb.Node node = getNodeFromID(id);
			if (node != null) {
				return getNodeName(node);
			}
			return null;
		}
		return null;
	}

	public static String getDescriptionFromID(String id) {
		if (id != null) {
			org.neo4j.graphdb.Node node = getNodeFromID(id);
			if (node != null) {
				return getNodeDescription(node);
			}
			return null;
		}
		return null;
	}

	public static String getTypeFromID(String id) {
		if (id != null) {
			org.neo4j.graphdb.Node node = getNodeFromID(id);
			if (node != null) {
				return getNodeTypeAsString(node);
			}
			return null;
		}
		return null;
	}

	/**
	 * Parses the decimal id, so a non-numeric id throws NumberFormatException. An id with no node
	 * surfaces as the store's NotFoundException rather than null, which is the case nodeExists
	 * catches.
	 */
	public static org.neo4j.graphdb.Node getNodeFromID(String id) {
		if (id != null) {
			return getGraphDatabaseService().getNodeById(Long.parseLong(id));
		}
		return null;
	}

	public static boolean nodeExists(String id) {
		if (id != null) {
			try {
				// getNodeById reports a missing node by throwing NotFoundException, so the catch
				// is what turns an absent id into false. A malformed id still throws
				// NumberFormatException.
				return getGraphDatabaseService().getNodeById(Long.parseLong(id)) != null;
			} catch (NotFoundException ex) {
				return false;
			}
		}
		return false;
	}

	public static void setPropertyFromID(String id, String propertyName,
			Object value) {
		org.neo4j.graphdb.Node node = getNodeFromID(id);
		if (node != null) {
			node.setProperty(propertyName, value);
		}
	}
	
	public static void setJSONPropertyFromID(String id, String propertyName,
			JSONObject value) {
		org.neo4j.graphdb.Node node = getNodeFromID(id);
		if (node != null) {
			// JSON values are stored as serialized strings because node properties hold only
			// primitives, strings and arrays of them.
			node.setProperty(propertyName, JSONUtilities.writeJSON(value));
		}
	}
	
	public static void setJSONArrayPropertyFromID(String id, String propertyName,
			JSONArray value) {
		org.neo4j.graphdb.Node node = getNodeFromID(id);
		if (node != null) {
			node.setProperty(propertyName, JSONUtilities.writeJSONArray(value));
		}
	}

	public static Object getPropertyFromID(String id, String propertyName,
			Object defaultValue) {
		org.neo4j.graphdb.Node node = getNodeFromID(id);
		if (node != null) {
			// The default is returned when the property is absent; a missing node throws inside
			// getNodeFromID instead of reaching the final return.
			return node.getProperty(propertyName, defaultValue);
		}
		return defaultValue;
	}

	public static ArrayList<String> getPropertyNamesFromID(String id) {
		ArrayList<String> propertyNames = new ArrayList<String>();
		org.neo4j.graphdb.Node node = getNodeFromID(id);
		if (node != null) {
			for (String propertyName : node.getPropertyKeys()) {
				propertyNames.add(propertyName);
			}
		}
		return propertyNames;
	}

	public static void removePropertyFromID(String id, String propertyName) {
		org.neo4j.graphdb.Node node = getNodeFromID(id);
		// The hasProperty guard makes removal of an absent property a silent no-op.
		if (node != null && node.hasProperty(propertyName)) {
			node.removeProperty(propertyName);
		}
	}

	public static Object getPropertyFromID(String id, String propertyName) {
		org.neo4j.graphdb.Node node = getNodeFromID(id);
		if (node != null) {
			// Without a default, an absent property throws NotFoundException instead of returning
			// null.
			return node.getProperty(propertyName);
		}
		return null;
	}

	public static org.neo4j.graphdb.Node getNodeFromLong(Long id) {
		if (id != null) {
			return getGraphDatabaseService().getNodeById(id);
		}
		return null;
	}

	public static Long getLongFromID(String id) {
		if (id != null) {
			return Long.parseLong(id);
		}
		return null;
	}

	/**
	 * Ids are rendered with Long.toString, so the result round-trips through getNodeFromID and
	 * getLongFromID.
	 */
	public static String getIDFromNode(org.neo4j.graphdb.Node node) {
		if (node != null) {
			return Long.toString(node.getId());
		}
		return null;
	}

	public static BrilabexRelationshipTypes getNodeType(
			org.neo4j.graphdb.Node node) {
		if (node == null) {
			return null;
		}

		// A node with no "type" property is read as code -1; the stored value is cast to Number so
		// that both short and wider integer encodings are accepted.
		Number n = (Number) node.getProperty("type", Short.valueOf((short) -1));
		if (n != null) {
			return BrilabexRelationshipTypes.fromCode(n.shortValue());
		}
		return null;
	}

	public static BrilabexRelationshipTypes getNodeTypeFromID(String id) {
		return getNodeType(getNodeFromID(id));
	}

	/**
	 * Same decoding as getNodeType but returns the raw code and requires a non-null node.
	 */
	public static short getNodeTypeCode(org.neo4j.graphdb.Node node) {
		return ((Number) node.getProperty("type", new Short((short) -1)))
				.shortValue();
	}

	public static String getNodeTypeAsString(org.neo4j.graphdb.Node node) {
		if (node == null) {
			return null;
		}
		return getNodeType(node).name();
	}

	public static String getNodeNameFromID(String id) {
		return getNodeName(getNodeFromID(id));
	}

	public static String getNodeDescriptionFromID(String id) {
		return getNodeDescription(getNodeFromID(id));
	}

	public static String getNodeName(org.neo4j.graphdb.Node node) {
		if (node == null) {
			return null;
		}
		// Falls back to the numeric id, so a node 42 with no name yields "42".
		String name = (String) node.getProperty("name", null);
		if (name == null) {
			name = Long.toString(node.getId());
		}
		return name;

	}

	public static String getNodeDescription(org.neo4j.graphdb.Node node) {
		if (node == null) {
			return null;
		}
		// Falls back through getNodeName, so a node with neither description nor name yields its
		// id string.
		String description = (String) node.getProperty("description", null);
		if (description == null) {
			description = getNodeName(node);
		}
		return description;
	}

	public static DateTime getNodeLastModified(org.neo4j.graphdb.Node node) {
		if (node == null) {
			return null;
		}
		// A node never stamped gets millisecond 0, the Unix epoch, rather than null.
		return new DateTime((Long) node
				.getProperty("lastModifiedDate", new Long(0L)));
	}

	public static long getNodeLastModifiedAsLong(org.neo4j.graphdb.Node node) {
		if (node == null) {
			return 0;
		}
		return (Long) node.getProperty("lastModifiedDate", new Long(0L));
	}

	public static TagCollection getNodeTags(org.neo4j.graphdb.Node node)
			throws Exception {

		// Tags live in one property as a JSON array string; an absent or empty string produces an
		// empty collection.
		String sTags = (String) node.getProperty("tags", null);

		if (StringUtilities.isNonEmpty(sTags)) {
			return TagCollection.fromJSON(JSONUtilities.readJSONArray(sTags));
		}

		return new TagCollection();

	}

	public static void setNodeTags(org.neo4j.graphdb.Node node,
			TagCollection tags) throws Exception {

		// An empty collection removes the property instead of writing "[]", so getNodeTags returns
		// an empty collection in both cases.
		if (tags.size() > 0) {
			node.setProperty("tags",
					JSONUtilities.writeJSONArray(tags.toJSON()));
		} else {
			if (node.hasProperty("tags")) {
				node.removeProperty("tags");
			}
		}

	}

	public static void setNodeTagsByID(String id, TagCollection tags)
			throws Exception {
		Node node = getNodeFromID(id);
		if (node != null) {
			setNodeTags(node, tags);
		}
	}

	public static String getTypedParentID(String id,
			BrilabexRelationshipTypes relType) {
		Node startNode = getNodeFromID(id);
		if (startNode == null) {
			return null;
		}
		Node node = getTypedParent(startNode, relType);
		if (node != null) {
			return getIDFromNode(node);
		}
		return null;
	}

	/**
	 * Walks upward from startNode through getParentNode, returning the first node whose type
	 * equals relType. Example: with relType B and a start node of type A whose parent has type B,
	 * the first pass moves to the parent and the second returns it. The walk stops with null when
	 * a node has a null or Unknown type, when a top-level entity collection is reached, or when no
	 * parent resolves.
	 */
	public static org.neo4j.graphdb.Node getTypedParent(
			org.neo4j.graphdb.Node startNode, BrilabexRelationshipTypes relType) {

		org.neo4j.graphdb.Node node = startNode;
		BrilabexRelationshipTypes type = getNodeType(node);
		while (type != null && type != BrilabexRelationshipTypes.Unknown) {
			// Checked before the type match, so a top-level entity collection is never returned
			// even when it equals relType.
			if (type.isTopLevelEntityCollection()) {
				return null;
			}
			if (type == relType) {
				return node;
			}
			node = getParentNode(node, type);
			type = getNodeType(node);
		}
		return null;

	}

	/**
	 * Returns "" rather than null when there is no containerID or the container node is absent, so
	 * callers can wrap the result without a null check.
	 */
	public static String getContainerName(org.neo4j.graphdb.Node node) {
		String containerID = (String) node.getProperty("containerID", null);

		if (containerID != null) {
			org.neo4j.graphdb.Node containerNode = NodeUtilities
					.getNodeFromID(containerID);
			if (containerNode != null) {
				return NodeUtilities.getNodeName(containerNode);
			}
		}

		return "";
	}

	public static BrilabexRelationshipTypes getContainerType(
			org.neo4j.graphdb.Node node) {
		// Returns Unknown rather than null when no container can be resolved.
		String containerID = (String) node.getProperty("containerID", null);

		if (containerID != null) {
			org.neo4j.graphdb.Node containerNode = NodeUtilities
					.getNodeFromID(containerID);
			if (containerNode != null) {
				return NodeUtilities.getNodeType(containerNode);
			}
		}

		return BrilabexRelationshipTypes.Unknown;

	}

	public static BrilabexRelationshipTypes getContainerDataType(
			org.neo4j.graphdb.Node node) {
		// Resolves the same containerID node as getContainerType and returns its type.
		String containerID = (String) node.getProperty("containerID", null);

		if (containerID != null) {
			org.neo4j.graphdb.Node containerNode = NodeUtilities
					.getNodeFromID(containerID);
			if (containerNode != null) {
				return NodeUtilities.getNodeType(containerNode);
			}
		}

		return BrilabexRelationshipTypes.Unknown;

	}

	/**
	 * Combines getNodeFromID with the containerID lookup; an id with no node also yields "".
	 */
	public static String getContainerNameFromID(String ID) {
		org.neo4j.graphdb.Node node = getNodeFromID(ID);

		if (node != null) {
			String containerID = (String) node.getProperty("containerID", null);

			if (containerID != null) {
				org.neo4j.graphdb.Node containerNode = NodeUtilities
						.getNodeFromID(containerID);
				if (containerNode != null) {
					return NodeUtilities.getNodeName(containerNode);
				}
			}
		}

		return "";
	}

	public static BrilabexRelationshipTypes getContainerTypeFromID(String ID) {
		org.neo4j.graphdb.Node node = getNodeFromID(ID);

		if (node != null) {
			String containerID = (String) node.getProperty("containerID", null);

			if (containerID != null) {
				org.neo4j.graphdb.Node containerNode = NodeUtilities
						.getNodeFromID(containerID);
				if (containerNode != null) {
					return NodeUtilities.getNodeType(containerNode);
				}
			}
		}

		return BrilabexRelationshipTypes.Unknown;
	}
	
	/**
	 * Takes the container's id directly instead of reading it from a child node's containerID.
	 */
	public static String getContainerNameFromContainerID(String containerID) {

		if (containerID != null) {

			org.neo4j.graphdb.Node containerNode = NodeUtilities
					.getNodeFromID(containerID);
			if (containerNode != null) {
				return NodeUtilities.getNodeName(containerNode);
			}

		}

		return "";
	}

	public static BrilabexRelationshipTypes getContainerTypeFromContainerID(String containerID) {
		if (containerID != null) {
			org.neo4j.graphdb.Node containerNode = NodeUtilities
					.getNodeFromID(containerID);
			if (containerNode != null) {
				return NodeUtilities.getNodeType(containerNode);
			}
		}

		return BrilabexRelationshipTypes.Unknown;
	}
	
	public static BrilabexRelationshipTypes getContainerDataTypeFromID(String ID) {
		org.neo4j.graphdb.Node node = getNodeFromID(ID);

		if (node != null) {
			String containerID = (String) node.getProperty("containerID", null);

			if (containerID != null) {
				org.neo4j.graphdb.Node containerNode = NodeUtilities
						.getNodeFromID(containerID);
				if (containerNode != null) {
					return NodeUtilities.getNodeType(containerNode);
				}
			}
		}

		return BrilabexRelationshipTypes.Unknown;

	}

	/**
	 * Entity types describe their container by the type's own getContainerType, both as name and
	 * as type. Other types read the node's containerID property and fall back to "" and Unknown
	 * when it cannot be resolved.
	 */
	public static EntityDescriptor getNodeDescriptor(
			org.neo4j.graphdb.Node startNode) {
		BrilabexRelationshipTypes nodeType = getNodeType(startNode);
		if (nodeType.isEntity()) {
			return new EntityDescriptor(getIDFromNode(startNode),
					getNodeName(startNode), getNodeDescription(startNode),
					nodeType, nodeType.getContainerType().name(),
					nodeType.getContainerType());
		} else {
			return new EntityDescriptor(getIDFromNode(startNode),
					getNodeName(startNode), getNodeDescription(startNode),
					nodeType, getContainerName(startNode),
					getContainerType(startNode));
		}
	}

	public static EntityDescriptor getNodeDescriptorFromID(String id) {
		return getNodeDescriptor(getNodeFromID(id));
	}

	/**
	 * Builds the same name, description, type and parent values as getNodeDescriptor, but as
	 * string primitives in a ValueCollection. For entity types parentName and parentType both hold
	 * the container type's name.
	 */
	public static ValueCollection getEntityInfo(
			org.neo4j.graphdb.Node node) {
		ValueCollection values = new ValueCollection();

		BrilabexRelationshipTypes nodeType = getNodeType(node);

		values.put("name", new StringPrimitive(getNodeName(node)));
		values.put("description",
				new StringPrimitive(getNodeDescription(node)));
		values.put("type", new StringPrimitive(nodeType.name()));

		if (nodeType.isEntity()) {
			values.put("parentName", new StringPrimitive(nodeType
					.getContainerType().name()));
			values.put("parentType", new StringPrimitive(nodeType
					.getContainerType().name()));
		} else {
			values.put("parentName", new StringPrimitive(
					getContainerName(node)));
			values.put("parentType",
					new StringPrimitive(getContainerType(node).name()));
		}

		return values;
	}

	public static org.neo4j.graphdb.Node getParentNode(
			org.neo4j.graphdb.Node node, BrilabexRelationshipTypes relType) {

		// The parent id is read from parentId and then containerID; the first that yields a value
		// wins.
		String id = null;
		// Try to get the parent ID as a string first. If it was
		// saved incorrectly, and the result is a long, it will
		// throw an exception.
		try {
			id = (String) node.getProperty("parentId", null);
		} catch (Exception ex) {
			// Parent ID was saved as a long instead of a string.
			// Do the conversion.
			try {
				// A Long-typed parentId makes the String cast above throw ClassCastException; this
				// second read converts it to the decimal form getNodeFromID expects. Any other
				// stored type leaves id null and moves on to containerID.
				Long lNode = (Long) node.getProperty("parentId", null);
				if (lNode != null) {
					id = Long.toString(lNode);
				}
			} catch (Exception ex2) {
			}
		}

		// If we don't have a parent node, try to extract it from containerID
		if (id == null) {
			id = (String) node.getProperty("containerID", null);
		}

		// If the id resolves to a node, return it as the parent
		if (id != null) {
			// A malformed id (NumberFormatException) or a deleted parent (NotFoundException) is
			// reported as null instead of propagating, which lets getTypedParent end its walk
			// cleanly.
			try {
				org.neo4j.graphdb.Node nodeParent = getNodeFromID(id);
				if (nodeParent == null) {
					return null;
				}
				return nodeParent;
			} catch (Exception eBadNode) {
				return null;
			}
		}

		return null;
	}

	public static String getParentNodeFromID(String id, BrilabexRelationshipTypes relType) {
		// Chains id lookup, parent resolution and id rendering; a null id passes through as null.
		return getIDFromNode(getParentNode(getNodeFromID(id), relType));
	}

	public static AspectCollection loadAspectsFromNeo(
			org.neo4j.graphdb.Node node, BaseTypes baseType) throws Exception {

		AspectCollection aspects = new AspectCollection();

		Iterable<String> propNames = node.getPropertyKeys();

		for (String propName : propNames) {
			// Only property keys starting with "aspect" are loaded; index 1 of splitQualifiedName
			// is used as the aspect's key in the collection.
			if (propName.startsWith("aspect")) {
				String aspect = Aspects.splitQualifiedName(propName)[1];
				Object oValue = node.getProperty(propName);
				// Type-specific aspects take the owning value's baseType, and all other aspects
				// take the type that Aspects declares for them.
				if (Aspects.isTypeSpecific(aspect)) {
					aspects.put(aspect,
							BaseTypes.ConvertToPrimitive(oValue, baseType));
				} else {
					aspects.put(aspect,
							BaseTypes.ConvertToPrimitive(oValue,
									Aspects.getAspectType(aspect)));
				}
			}
		}
		return aspects;

	}

	/**
	 * Same loading as loadAspectsFromNeo after resolving the id; a null id gives an empty
	 * collection.
	 */
	public static AspectCollection loadAspectsFromNeoByID(String id,
			BaseTypes baseType) throws Exception {
		AspectCollection aspects = new AspectCollection();

		org.neo4j.graphdb.Node node = NodeUtilities.getNodeFromID(id);
		if (node != null) {
			Iterable<String> propNames = node.getPropertyKeys();

			for (String propName : propNames) {
				if (propName.startsWith("aspect")) {
					String aspect = Aspects.splitQualifiedName(propName)[1];
					Object oValue = node.getProperty(propName);
					if (Aspects.isTypeSpecific(aspect)) {
						aspects.put(aspect,
								BaseTypes.ConvertToPrimitive(oValue, baseType));
					} else {
						aspects.put(aspect,
								BaseTypes.ConvertToPrimitive(oValue,
										Aspects.getAspectType(aspect)));
					}
				}
			}
		}
		return aspects;
	}

}
