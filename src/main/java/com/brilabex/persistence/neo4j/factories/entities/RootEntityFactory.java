/*
 * Shared base for the node factories, holding the per-field steps that copy common root-entity
 * data between an entity and a graph node. That data covers name, owner, version, tags,
 * documentation, aspects, home mashup and more. Subclasses call readRootEntityFromNeo and
 * writeRootEntityToNeo from their own fromStorage and toStorage and then handle their
 * type-specific properties; the base fromStorage and toStorage only return null. Every instance
 * shares one static database handle fetched by the first constructor. Name and tag indexes are
 * kept beside the node, so deleteFromStorage clears them before removing the node itself.
 */
package com.brilabex.persistence.neo4j.factories.entities;

import com.brilabex.common.NamedValueCollection;
import com.brilabex.common.interfaces.IConfigurableObject;
import com.brilabex.common.utils.CollectionUtilities;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.interfaces.IAvatar;
import com.brilabex.entities.interfaces.ITaggableObject;
import com.brilabex.logging.LogUtilities;
import com.brilabex.logging.collections.ConfigurationChangeCollection;
import com.brilabex.persistence.neo4j.utils.IndexUtilities;
import com.brilabex.persistence.neo4j.utils.NodeUtilities;
import com.brilabex.persistence.neo4j.utils.TagUtilities;
import com.brilabex.system.GraphDatabaseServiceManager;
import com.brilabex.things.Thing;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.IAspectContainer;
import com.brilabex.types.INamedObject;
import com.brilabex.types.TagCollection;
import com.brilabex.types.collections.AspectCollection;
import com.brilabex.types.collections.ConfigurationTableCollection;
import com.brilabex.types.constants.Aspects;

import org.joda.time.DateTime;
import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.Node;
import org.slf4j.Logger;

public abstract class RootEntityFactory<T> extends BasePersistenceFactory<T>
{
    /**
     * Static, so it is fetched once from GraphDatabaseServiceManager and then reused by every
     * subclass instance.
     */
    protected static GraphDatabaseService neo = null;
    protected static Logger _logger = LogUtilities.getInstance().getApplicationLogger(RootEntityFactory.class);

    public RootEntityFactory()
    {
        if (neo == null)
        {
            neo = GraphDatabaseServiceManager.getInstance().getGraphDatabaseService();
        }
    }

    @Override
	public GraphDatabaseService getDatabaseReference()
    {
    	return neo;
    }

    @Override
	public void deleteFromStorage(T entity) throws Exception {
        // The casts require T to be a RootEntity, or a ClassCastException follows. The index
        // entries are removed while the node still exists, because the removal helpers are handed
        // the node.
        Node node = NodeUtilities.getNodeFromID(((RootEntity)entity).getID());
        this.deleteNameFromNeo(node, (RootEntity) entity);
        this.deleteModelTagsFromNeo(node, (RootEntity) entity);
        deleteNode(node);
    }

    @Override
	public T fromStorage(String id) throws Exception {
        return null;
    }

    @Override
	public String toStorage(T entity) throws Exception {
        return null;
    }

    /**
     * Tags are replaced only when stored, and the version step can write to the node when no date
     * exists yet. Owner and permissions come from BasePersistenceFactory; subclasses call
     * readPermissionsFromNeo themselves after this method.
     */
    public void readRootEntityFromNeo(Node node, RootEntity entity) throws Exception
    {
        this.readNameFromNeo(node, entity);
        this.readOwnerFromNeo(node, entity);
        this.readVersionFromNeo(node, entity);
        this.readTagsFromNeo(node, entity);
        this.readDocumentationFromNeo(node, entity);
        this.readAspectsFromNeo(node, entity);
        this.readHomeMashupFromNeo(node, entity);
    }

    /**
     * The version step runs first, so every save stamps lastModifiedDate with the current time.
     * The name is always indexed here, pending configuration changes are merged, and permissions
     * are written as part of this method, so subclasses do not call writePermissionsToNeo again.
     */
    public void writeRootEntityToNeo(Node node, RootEntity entity) throws Exception
    {
        this.writeVersionToNeo(node, entity);
        this.writeNameToNeo(node, entity, true);
        this.writeOwnerToNeo(node, entity);
        this.writeDocumentationToNeo(node, entity);
        this.writeAspectsToNeo(node, entity);
        this.writeHomeMashupToNeo(node, entity);
        this.writeConfigurationChangesToNeo(node, entity);
        this.writeAvatarToNeo(node, entity);
        this.writeModelTagsToNeo(node,entity);
        this.writePermissionsToNeo(node, entity);
    }

    //
    // NAME
    //
    public void writeNameToNeo(Node node, INamedObject entity, boolean withIndex) throws Exception
    {
        // readNameFromNeo reads "name" without a default, so a node missing this key fails to
        // load.
        node.setProperty("name", entity.getName());

        // The description is stored only when non-empty, and removed otherwise. readNameFromNeo
        // returns "" when the property is absent.
        if (StringUtilities.isNonEmpty(entity.getDescription()))
        {
            node.setProperty("description", entity.getDescription());
        }
        else
        {
            node.removeProperty("description");
        }

        // Write index for name and description; things also index their identifier
        NamedValueCollection nv = new NamedValueCollection();
        // Only Things add the extra identifier entry, and only when it is non-empty; for any other
        // entity nv stays empty.
        if (entity instanceof Thing)
        {
            String identifier = ((Thing)entity).getIdentifier();
            if (StringUtilities.isNonEmpty(identifier))
            {
                nv.put("identifier", identifier);
            }
        }

        // With withIndex false only the node properties change and the model index keeps its
        // earlier entries.
        if (withIndex)
        {
            // The node type passed to the index is taken from the node itself, not from the
            // entity.
            IndexUtilities.writeModelIndex(node, entity.getName(), entity.getDescription(), NodeUtilities.getNodeType(node), nv);
        }
    }

    public void readNameFromNeo(Node node, INamedObject entity) throws Exception
    {
        // Unlike the description, the name has no fallback value.
        entity.setName((String) node.getProperty("name"));
        entity.setDescription((String) node.getProperty("description", ""));
    }

    public void deleteNameFromNeo(Node node, INamedObject entity) throws Exception
    {
        // Clear any index for name and description
        IndexUtilities.removeModelIndex(node);
    }

    //
    // HOMEMASHUP
    //
    public void readHomeMashupFromNeo(Node node, RootEntity entity) throws Exception
    {
        // Defaults to "" for nodes that never stored a home mashup.
        entity.setHomeMashup((String) node.getProperty("homeMashup", ""));
    }

    public void writeHomeMashupToNeo(Node node, RootEntity entity)
    {
        node.setProperty("homeMashup", entity.getHomeMashup());
    }

    //
    // TAGS
    //
    public void writeModelTagsToNeo(Node node, ITaggableObject entity) throws Exception
    {
        TagUtilities.writeModelTags(node, entity.getTags());
    }
    
    public void readTagsFromNeo(Node node,ITaggableObject entity) throws Exception
    {
        // A null default lets the check below treat an absent key and an empty string alike.
        String sTags = (String) node.getProperty("tags", null);
        
        // When "tags" is absent or empty, setTags is not called and the entity keeps whatever tags
        // it already had.
        if (StringUtilities.isNonEmpty(sTags)) {
            
        	entity.setTags(TagCollection.fromJSON(JSONUtilities.readJSONArray(sTags)));
        }
    }

    public void deleteModelTagsFromNeo(Node node, ITaggableObject entity) throws Exception
    {
        // Clear any tags as well
        IndexUtilities.removeModelTagIndex(node);
    }

    /**
     * The data-tag variants are not used by writeRootEntityToNeo; they pair with
     * removeDataTagIndex rather than the model-tag index.
     */
    public void writeDataTagsToNeo(Node node, ITaggableObject entity) throws Exception
    {
        TagUtilities.writeDataTags(node, entity.getTags());
    }

    public void deleteDataTagsFromNeo(Node node, ITaggableObject entity) throws Exception
    {
        // Clear any tags as well
        IndexUtilities.removeDataTagIndex(node);
    }

    //
    // IMAGE
    //
    public void writeImageToNeo(Node node, String propertyName, byte[] image) throws Exception
    {
        // Stores the raw bytes under whatever key the caller gives.
        node.setProperty(propertyName, image);
    }

    //
    // AVATAR
    //
    public void writeAvatarToNeo(Node node, IAvatar entity) throws Exception
    {
        // A newly imported avatar is written when present and then cleared on the entity.
        if (entity.getImportedAvatar() != null)
        {
            node.setProperty("avatar", entity.getImportedAvatar());
        }
        // Clearing runs whether or not an avatar was written, so the imported avatar is consumed
        // by this save.
        entity.clearImportedAvatar();
    }

    //
    // ASPECTS
    //
    public void writeAspectsToNeo(Node node, IAspectContainer entity) throws Exception
    {
        // Each aspect becomes its own node property named by createQualifiedName("aspect", name);
        // readAspectsFromNeo later finds them by the "aspect" key prefix.
        for (String aspectName : entity.getAspects().keySet())
        {
            node.setProperty(Aspects.createQualifiedName("aspect", aspectName), entity.getAspects().getSerializedValue(aspectName));
        }
    }

    public void readAspectsFromNeo(Node node, IAspectContainer entity, BaseTypes baseType) throws Exception
    {
    	// A fresh collection is set first, so after the read the entity holds only the aspects
    	// found on the node.
    	entity.setAspects(new AspectCollection());

        Iterable<String> propNames = node.getPropertyKeys();

        for (String propName : propNames)
        {
            // The match is by prefix, so any property key beginning with "aspect" is treated as an
            // aspect.
            if (propName.startsWith("aspect"))
            {
                // Element 1 of the split qualified name is the bare aspect name.
                String aspect = Aspects.splitQualifiedName(propName)[1];
                Object oValue = node.getProperty(propName);
                // Type-specific aspects are converted with the caller's baseType, all others with
                // the aspect's own registered type. The two-argument overload passes STRING.
                if (Aspects.isTypeSpecific(aspect)) {
                	entity.getAspects().put(aspect, BaseTypes.ConvertToPrimitive(oValue,baseType));
                }
                else {
                	entity.getAspects().put(aspect, BaseTypes.ConvertToPrimitive(oValue,Aspects.getAspectType(aspect)));
                }
            }

        }
    }

    public void readAspectsFromNeo(Node node, IAspectContainer entity) throws Exception {
        // Uses STRING as the base type for type-specific aspects.
        this.readAspectsFromNeo(node,entity, BaseTypes.STRING);
    }

    //
    // VERSION
    //
    public void writeVersionToNeo(Node node, RootEntity entity) throws Exception
    {
    	// The time is set on the entity as well, so the caller holds exactly the value stored, as
    	// epoch milliseconds.
    	entity.setLastModifiedDate(DateTime.now());
        node.setProperty("lastModifiedDate", entity.getLastModifiedDate().getMillis());
    }

    public void readVersionFromNeo(Node node, RootEntity entity) throws Exception
    {
        // If the value is not stored yet, create and write it now
        if (node.hasProperty("lastModifiedDate"))
        {
            // The cast to Long matches the millisecond value that writeVersionToNeo stores.
            entity.setLastModifiedDate(new DateTime((Long) node.getProperty("lastModifiedDate")));
        }
        else
        {
            // A read of a node without a date therefore writes one, so loading can modify the
            // node.
            entity.setLastModifiedDate(DateTime.now());
            node.setProperty("lastModifiedDate", entity.getLastModifiedDate().getMillis());
        }
    }


    //
    // DOCUMENTATION
    //
    public void readDocumentationFromNeo(Node node,RootEntity entity) throws Exception
    {
    	// Defaults to "" when no documentation was stored.
    	entity.setDocumentationContent((String) node.getProperty("documentationContent", ""));
    }
    
    public void writeDocumentationToNeo(Node node,RootEntity entity) throws Exception
    {
    	node.setProperty("documentationContent", entity.getDocumentationContent());
    }

    public void writeConfigurationChangesToNeo(Node node, RootEntity entity) throws Exception
    {
        // Runs only when changes are pending. It loads the saved history, merges the pending
        // changes into it and clears them on the entity, then stores the whole merged list as a
        // JSON array string.
        if ( CollectionUtilities.isNonEmpty(entity.getPendingConfigurationChanges()) ) {
            ConfigurationChangeCollection changes = entity.loadConfigurationChanges();
            changes.mergeChanges(entity.getPendingConfigurationChanges());
            entity.clearConfigurationChanges();
            node.setProperty("configurationChanges", JSONUtilities.writeJSONArray(changes.toJSON()));
        }
    }


    public void writeConfigurationDataToNeo(Node node, IConfigurableObject entity) throws Exception
    {
    	// Stored as a JSON object string that readConfigurationDataFromNeo parses back.
    	node.setProperty("configurationTables", JSONUtilities.writeJSON(entity.getConfigurationData().toJSON()));
    }
    
    public void readConfigurationDataFromNeo(Node node,IConfigurableObject entity ) throws Exception
    {
        ConfigurationTableCollection configurationData = new ConfigurationTableCollection();
        String jsonContent = (String) node.getProperty("configurationTables", null);

        // An absent property leaves the empty collection, so the entity never receives null
        // configuration data.
        if (jsonContent != null) {
        	configurationData = ConfigurationTableCollection.fromJSON(JSONUtilities.readJSON(jsonContent));
        }

        entity.setConfigurationData(configurationData);
    }

}
