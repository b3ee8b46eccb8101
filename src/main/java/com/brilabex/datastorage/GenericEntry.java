/*
 * Holds the common stored-entry fields: identifier, source entity reference, location, tags,
 * timestamp and container id. It moves them between JSON, XML, a value collection and a one-row
 * info table. assignValues fills an entry at creation, defaulting the timestamp to now and
 * resolving the source through assignSource when no valid source type is given. overwriteValues
 * changes only the fields that are supplied. Subclasses call readGenericEntryFromJSON and the
 * write methods before handling their own fields. Getters and writers that use the source entity,
 * timestamp or location need those set first.
 */
package com.brilabex.datastorage;

import com.brilabex.common.utils.CollectionUtilities;
import com.brilabex.common.utils.DateUtilities;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.interfaces.ITaggableObject;
import com.brilabex.entities.utils.ContributionUtilities;
import com.brilabex.persistence.neo4j.utils.NodeUtilities;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.TagCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.types.primitives.LocationPrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.types.primitives.TagCollectionPrimitive;
import com.brilabex.types.primitives.structs.Location;
import com.brilabex.webservices.context.ThreadLocalContext;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class GenericEntry implements ITaggableObject {
    public final static String TYPE_GENERIC_ENTRY   ="GenericEntry";
    public String _id;
    public EntityReference _sourceEntity;
    /**
     * Location and tags start as new objects, while the source entity and timestamp stay null
     * until set.
     */
    public Location _location = new Location();
    public TagCollection _tags = new TagCollection();
    public DateTime _timestamp;
    /**
     * Null by default; readGenericEntryFromJSON sets it to "" when the JSON has no containerID.
     */
    public String _containerID = null;

    public GenericEntry()  {  }

    /**
     * Needs a source entity; with none set this throws a NullPointerException, as does
     * getSourceType.
     */
    public String getSource()   {   return(_sourceEntity.getName());    }
    public EntityReference getSourceEntity()            { return(_sourceEntity);            }
    public void setSourceEntity(EntityReference value)  { _sourceEntity = value;            }

    public String getContainerID()                      { return(_containerID); }
    public void setContainerID(String value)            { _containerID = value;                 }

    public String getID()                               { return(_id);                          }
    public void setID(String value)                     { _id = value;                          }

    public BrilabexRelationshipTypes getSourceType()   { return(_sourceEntity.getType());      }
    public BrilabexRelationshipTypes getEntryType()   { return(BrilabexRelationshipTypes.Unknown);      }

    public Location getLocation()                       { return(_location);                    }
    public void setLocation(Location value)             { _location = value;                    }

    @Override
    public TagCollection getTags()                      { return(_tags); }
    @Override
    public void setTags(TagCollection value)            { _tags = value; }

    public DateTime getTimestamp()                      { return(_timestamp);                   }
    public void setTimestamp(DateTime value)            { _timestamp = value;                   }

    /**
     * The "type" column comes from the stored node found by this entry's ID, not from
     * getEntryType.
     */
    public ValueCollection toValueCollection()   {
        ValueCollection entryValues = new ValueCollection();
        entryValues.put("timestamp",new DatetimePrimitive(getTimestamp()));
        entryValues.put("id",new StringPrimitive(getID()));
        entryValues.put("tags",new TagCollectionPrimitive(getTags()));
        entryValues.put("type",new StringPrimitive(NodeUtilities.getNodeTypeAsString(NodeUtilities.getNodeFromID(getID()))));
        entryValues.put("location",new LocationPrimitive(getLocation()));
        entryValues.put("source",new StringPrimitive(getSource()));
        entryValues.put("sourceType",new StringPrimitive(getSourceType().name()));
        return(entryValues);
    }

    /**
     * Returns null instead of throwing when the GenericEntry data shape can't be loaded or the row
     * can't be added.
     */
    public InfoTable toInfoTable()  {
        try {
            InfoTable dt = InfoTableInstanceFactory.createInfoTableFromDataShape(TYPE_GENERIC_ENTRY);
            dt.addRow(toValueCollection());
            return(dt);
        }
        catch (Exception ex)    {   return(null);   }
    }

    public void assignValues(String source, String sourceType, Location location, DateTime timestamp, TagCollection tags) throws Exception {
        // A null timestamp means the current time.
        if(timestamp==null) setTimestamp(DateTime.now());
        else   setTimestamp(timestamp);

        if(tags!=null)  setTags(tags);

        BrilabexRelationshipTypes actualSourceType = null;
        if(sourceType!=null)	{
            // valueOf throws on a name that matches no constant, which is swallowed and leaves
            // actualSourceType null.
            try	{	actualSourceType = BrilabexRelationshipTypes.valueOf(sourceType);	}catch(Exception eParse)	{	}
        }
        // The source is taken as given only when it is non-empty and has a valid type. Otherwise
        // assignSource looks it up, using the current user's name when the source is empty.
        if(StringUtilities.isNonEmpty(source) && actualSourceType!=null)	{
            setSourceEntity(new EntityReference(source,actualSourceType));
        }
        else	{	assignSource(source); }

        if(location!=null)  setLocation(location);
    }

    public void overwriteValues(String source, String sourceType, Location location, DateTime timestamp, TagCollection tags) throws Exception {
        if(timestamp!=null) setTimestamp(timestamp);
        // Unlike assignValues, a null timestamp keeps the existing one here, and an empty tag
        // collection is ignored.
        if(CollectionUtilities.isNonEmpty(tags))  setTags(tags);

        BrilabexRelationshipTypes actualSourceType = null;
        if(sourceType!=null)	{
            try	{	actualSourceType = BrilabexRelationshipTypes.valueOf(sourceType);	}catch(Exception eParse)	{	}
        }
        // There is no lookup fallback: an empty source or an invalid type leaves the current
        // source entity unchanged.
        if(StringUtilities.isNonEmpty(source) && actualSourceType!=null)	{
            setSourceEntity(new EntityReference(source,actualSourceType));
        }

        if(location!=null)  setLocation(location);
    }

    /**
     * Finds the source by name through ContributionUtilities, using the security context's name
     * when none is given. If nothing is found, the reference keeps the original source argument
     * with type Unknown, so an empty source stays empty rather than taking the context name.
     * Returns the found entity or null.
     */
    public RootEntity assignSource(String source) throws Exception {
        String effectiveSource = source;
        if(StringUtilities.isNullOrEmpty(effectiveSource))   {
            effectiveSource = ThreadLocalContext.getSecurityContext().getName();
        }
        RootEntity sourceEntity = ContributionUtilities.findSource(effectiveSource);
        if(sourceEntity!=null)  {
            setSourceEntity(new EntityReference(sourceEntity));
        }
        else    {
            setSourceEntity(new EntityReference(source,BrilabexRelationshipTypes.Unknown));
        }
        return(sourceEntity);
    }

    public void readGenericEntryFromJSON(JSONObject jsonObject)  throws Exception {
        // getLong throws when "timestamp" is missing; the value is epoch milliseconds, matching
        // writeGenericEntryToJSON.
        setTimestamp(new DateTime(jsonObject.getLong("timestamp")));
        setContainerID(jsonObject.optString("containerID",""));
        String source = jsonObject.optString("source","");
        // A missing sourceType becomes Unknown, and so does an empty or unmatched name.
        String sourceTypeName = jsonObject.optString("sourceType",BrilabexRelationshipTypes.Unknown.name());
        BrilabexRelationshipTypes sourceType = BrilabexRelationshipTypes.Unknown;
        if(StringUtilities.isNonEmpty(sourceTypeName))  {
            try	{	sourceType = BrilabexRelationshipTypes.valueOf(sourceTypeName);	}
            catch(Exception eParse)	{
                sourceType = BrilabexRelationshipTypes.Unknown;
            }
        }
        setTags(TagCollection.fromJSON(jsonObject.optJSONArray("tags")));
        setSourceEntity(new EntityReference(source,sourceType));
        // optString gives "" when location is absent.
        setLocation(Location.fromString(jsonObject.optString("location")));
    }

    public void writeGenericEntryToJSON(JSONObject jsonObject)  throws Exception {
        // Written as epoch milliseconds here, but as text formatted by DateUtilities in XML.
        jsonObject.put("timestamp",getTimestamp().getMillis());
        jsonObject.put("source",getSource());
        jsonObject.put("sourceType",getSourceType().name());
        jsonObject.put("id",getID());
        jsonObject.put("location",getLocation().toString());
        jsonObject.put("tags",getTags().toJSON());
        jsonObject.put("containerID",getContainerID());
    }

    public void writeGenericEntryToXML(Element element)   {
        element.setAttribute("timestamp",DateUtilities.formatDateTime(getTimestamp()));
        element.setAttribute("source",getSource());
        element.setAttribute("sourceType",getSourceType().name());
        element.setAttribute("id",getID());
        element.setAttribute("location",getLocation().toString());
        element.setAttribute("containerID",getContainerID());
    }

    public JSONObject toJSON()  throws Exception    {
        JSONObject jsonObject = JSONUtilities.createJSON();
        writeGenericEntryToJSON(jsonObject);
        return(jsonObject);
    }

    public Element toXML(Document doc, String name)   throws Exception {
        Element element = doc.createElement(name);
        writeGenericEntryToXML(element);
        return(element);
    }

    /**
     * Builds a plain GenericEntry; DataTableEntry has its own fromJSON that also reads its values
     * and key.
     */
    public static GenericEntry fromJSON(JSONObject jsonObject)   throws Exception    {
        GenericEntry entry = new GenericEntry();
        entry.readGenericEntryFromJSON(jsonObject);
        return(entry);
    }
}
