/*
 * Base for the node factories here. It holds the shared graph database handle and reads and writes
 * the properties common to all entries: source, source type, timestamp, container, location, type
 * code and tags. Subclasses call writeGenericEntryToNeo or readGenericEntryFromNeo first and then
 * add their own properties.
 */
package com.brilabex.persistence.neo4j.factories.data;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.datastorage.GenericEntry;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.interfaces.ITaggableObject;
import com.brilabex.logging.LogUtilities;
import com.brilabex.persistence.neo4j.utils.IndexUtilities;
import com.brilabex.persistence.neo4j.utils.TagUtilities;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.system.GraphDatabaseServiceManager;
import com.brilabex.types.TagCollection;
import com.brilabex.types.primitives.structs.Location;

import org.joda.time.DateTime;
import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.Node;
import org.slf4j.Logger;

public abstract class GenericEntryFactory<T> {

	/**
	 * Shared by all factories and set by the first constructor call; it stays null until some
	 * factory is created.
	 */
	protected static GraphDatabaseService neo = null;
	
	protected static Logger _logger = LogUtilities.getInstance().getApplicationLogger(GenericEntryFactory.class);

	public GenericEntryFactory() {
		if (neo == null) {
			neo = GraphDatabaseServiceManager.getInstance().getGraphDatabaseService();
		}
	}

	public GraphDatabaseService getDatabaseReference() {
		return neo;
	}

	public void deleteNode(Node node) {
		if (node != null) {
			node.delete();
		}
	}

	public void writeTypeToNeo(Node node, RelationshipTypes.BrilabexRelationshipTypes type)  {
		// The type is stored as its numeric code, not its name.
		node.setProperty("type", type.code() );		
	}

	public void readTagsFromNeo(Node node, ITaggableObject entity) throws Exception {

		String sTags = (String) node.getProperty("tags", null);
		
		// Tags are stored as a JSON array string; when that string is absent or empty, the
		// entity's tags are left as they were.
		if (StringUtilities.isNonEmpty(sTags)) {
			entity.setTags(TagCollection.fromJSON(JSONUtilities.readJSONArray(sTags)));
		}

	}

	public void writeDataTagsToNeo(Node node, ITaggableObject entity) throws Exception {		
		TagUtilities.writeDataTags(node, entity.getTags());		
	}

	public void deleteDataTagsFromNeo(Node node) throws Exception {		
		IndexUtilities.removeDataTagIndex(node);		
	}

	public void writeGenericEntryToNeo(Node node, GenericEntry entity)
			throws Exception {
		
		// An entry without a source is rejected before any property is written.
		if (StringUtilities.isNullOrEmpty(entity.getSource())) {
			throw new Exception("Source cannot be empty");
		}

		node.setProperty("source", entity.getSource());
		node.setProperty("sourceType", entity.getSourceType().code());
		// Stored as epoch milliseconds; readGenericEntryFromNeo turns a missing value into 0, the
		// epoch.
		node.setProperty("timestamp", entity.getTimestamp().getMillis());
		node.setProperty("containerID", entity.getContainerID());

		// The location is written only when it is set to a non-default value.
		if (entity.getLocation() != null && !entity.getLocation().isDefaultValue()) {
			node.setProperty("location", entity.getLocation().toString());
		}

		writeDataTagsToNeo(node, entity);

	}

	public void readGenericEntryFromNeo(Node node, GenericEntry entity)
			throws Exception {

		entity.setTimestamp(new DateTime((Long) node.getProperty("timestamp", 0L)));

		String source = (String) node.getProperty("source", "");
		RelationshipTypes.BrilabexRelationshipTypes sourceType = RelationshipTypes.BrilabexRelationshipTypes.Unknown;
		// A missing sourceType code maps to Unknown; a present one is narrowed to short before the
		// lookup.
		Number sourceTypeCode = (Number)  node.getProperty("sourceType",null);
		if( sourceTypeCode != null )
		{
			sourceType = RelationshipTypes.BrilabexRelationshipTypes.fromCode(sourceTypeCode.shortValue()) ;
		}
		entity.setSourceEntity(new EntityReference(source, sourceType));

		entity.setLocation(Location.fromString((String) node.getProperty("location", null )));

		entity.setContainerID((String) node.getProperty("containerID", null));

		readTagsFromNeo(node, entity);

	}

}
