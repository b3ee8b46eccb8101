/*
 * Extends CollaborationEntry with a sticky flag and a last-updated time, and adds both to the
 * value collection, a one-row InfoTable, JSON and XML. fromJSON reads the shared fields through
 * the parent helper and then these two. toJSON writes them back as a boolean and epoch
 * milliseconds. persistLastUpdated writes only the time to storage by ID.
 */
package com.brilabex.collaboration.blogs;

import com.brilabex.collaboration.CollaborationEntry;
import com.brilabex.common.utils.DateUtilities;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.persistence.neo4j.utils.NodeUtilities;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.DatetimePrimitive;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class BlogEntry extends CollaborationEntry {

    public BlogEntry() {
        super();
    }


    public boolean isSticky(){return _sticky;}
    public void setSticky(boolean value){_sticky = value;}

    public DateTime getLastUpdated(){return _lastUpdated;}
    public void setLastUpdated(DateTime value){_lastUpdated = value;}

    /**
     * Stores the time as epoch milliseconds, the same form toJSON writes and fromJSON reads.
     */
    public void persistLastUpdated() {
        NodeUtilities.setPropertyFromID(this.getID(), "lastUpdated", this.getLastUpdated().getMillis());
    }

    @Override
    public  ValueCollection toValueCollection(){
        ValueCollection values = super.toValueCollection();
        values.put("isSticky", new BooleanPrimitive(this.isSticky()));
        values.put("lastUpdated", new DatetimePrimitive(this.getLastUpdated()));
        return values;
    }

    @Override
    public InfoTable toInfoTable() {
        // Any failure while creating the table or adding the row returns null instead of throwing,
        // so callers must check for null.
        InfoTable it = null;
        try {
            it = InfoTableInstanceFactory.createInfoTableFromType(RelationshipTypes.BrilabexRelationshipTypes.BlogEntry);
            it.addRow(this.toValueCollection());
        } catch(Exception ex) {
            return null;
        }
        return it;
    }

    @Override
    public RelationshipTypes.BrilabexRelationshipTypes getEntryType() {
        return RelationshipTypes.BrilabexRelationshipTypes.BlogEntry;
    }

    public static BlogEntry fromJSON(JSONObject jsonObject) throws Exception {
        BlogEntry entry = new BlogEntry();
        entry.readCollaborationEntryFromJSON(jsonObject);
        entry.setSticky(jsonObject.optBoolean("isSticky", false));
        // A missing lastUpdated falls back to the entry's timestamp, read after the shared fields
        // are loaded. For example, with no key and a timestamp of 1000 ms, lastUpdated becomes
        // 1000 ms.
        entry.setLastUpdated(new DateTime(jsonObject.optLong("lastUpdated", entry.getTimestamp().getMillis())));
        return entry;
    }

    @Override
    public JSONObject toJSON() throws Exception {
        JSONObject jsonObject = JSONUtilities.createJSON();
        writeCollaborationEntryToJSON(jsonObject);
        jsonObject.put("isSticky", this.isSticky());
        jsonObject.put("lastUpdated", this.getLastUpdated().getMillis());
        return jsonObject;
    }

    @Override
    public Element toXML(Document doc, String name) {
        Element element = doc.createElement(name);
        writeCollaborationEntryToXML(element);
        element.setAttribute("isSticky", Boolean.toString(this.isSticky()));
        // XML writes DateUtilities.formatDate text rather than milliseconds, so the XML and JSON
        // outputs write the time differently.
        element.setAttribute("lastUpdated", DateUtilities.formatDate(this.getLastUpdated()));
        return element;
    }

    protected Boolean _sticky = false;
    /**
     * Defaults to the moment the object is constructed.
     */
    protected DateTime _lastUpdated = new DateTime();

}
