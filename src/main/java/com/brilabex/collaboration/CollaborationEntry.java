/*
 * Holds the shared fields of a collaboration item on top of GenericEntry: content, title, parent
 * and entry IDs, and a rating average with its count. It moves them to and from a ValueCollection,
 * an XML element and a JSON object. Each write or read method first handles the GenericEntry part,
 * then adds these fields under the same key names in every form. Subclasses reuse the write and
 * read helpers and override getEntryType to tag their kind. addRating changes the rating in memory
 * first, then pushes both numbers to storage by ID.
 */
package com.brilabex.collaboration;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.datastorage.GenericEntry;
import com.brilabex.persistence.neo4j.utils.NodeUtilities;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.IntegerPrimitive;
import com.brilabex.types.primitives.NumberPrimitive;
import com.brilabex.types.primitives.StringPrimitive;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CollaborationEntry extends GenericEntry {

    public CollaborationEntry() {
        super();
    }

    // Getters / Setters
    public String getContent() {
        return _content;
    }

    public void setContent(String value) {
        _content = value;
    }

    public String getParentID() {
        return _parentID;
    }

    public void setParentID(String value) {
        _parentID = value;
    }

    public String getEntryID() {
        return _entryID;
    }

    public void setEntryID(String value) {
        _entryID = value;
    }

    public String getTitle() {
        return _title;
    }

    public void setTitle(String value) {
        _title = value;
    }

    public Double getRatingAverage() {
        return _ratingAverage;
    }

    /**
     * A null value cannot be stored, because the field is a primitive double and unboxing it
     * throws NullPointerException; the same holds for setRatingCount.
     */
    public void setRatingAverage(Double value) {
        _ratingAverage = value;
    }

    public Integer getRatingCount() {
        return _ratingCount;
    }

    public void setRatingCount(Integer value) {
        _ratingCount = value;
    }

    @Override
    public ValueCollection toValueCollection() {
        // Starts from the GenericEntry values so the base fields are kept, then adds six fields
        // under the same keys the JSON and XML forms use.
        ValueCollection entryValues = super.toValueCollection();
        entryValues.put("content", new StringPrimitive(this.getContent()));
        entryValues.put("entryId", new StringPrimitive(this.getEntryID()));
        entryValues.put("parentId", new StringPrimitive(this.getParentID()));
        entryValues.put("title", new StringPrimitive(this.getTitle()));
        entryValues.put("ratingAverage", new NumberPrimitive(this.getRatingAverage()));
        entryValues.put("ratingCount", new IntegerPrimitive(this.getRatingCount()));
        return entryValues;
    }

    // Folds the new rating into the running average and persists both values
    public void addRating(Double value) {
        // Rebuilds the sum from the old average times the old count, adds the new value and
        // divides by the new count. For example, an average of 4.0 over 3 ratings plus a rating of
        // 5.0 gives (12.0 + 5.0) / 4 = 4.25. The count may only rise after this line, because the
        // formula reads the old count. With a count of 0 the old average is multiplied away, so
        // the first rating becomes the average.
        _ratingAverage = (_ratingAverage * _ratingCount + value) / (_ratingCount + 1);
        _ratingCount++;
        // The two properties are written one after the other under this entry's ID, using the
        // values just computed above.
        NodeUtilities.setPropertyFromID(getID(), "ratingAverage", _ratingAverage);
        NodeUtilities.setPropertyFromID(getID(), "ratingCount", _ratingCount);
    }

    // Declare which type of entry this class represents
    @Override
    public RelationshipTypes.BrilabexRelationshipTypes getEntryType() {
        return RelationshipTypes.BrilabexRelationshipTypes.CollaborationEntry;
    }

    // XML Methods
    public void writeCollaborationEntryToXML(Element element) {
        // Base attributes go first, then these; the caller of toXML chooses the element name.
        writeGenericEntryToXML(element);
        element.setAttribute("content", this.getContent());
        element.setAttribute("parentId", this.getParentID());
        element.setAttribute("entryId", this.getEntryID());
        element.setAttribute("title", this.getTitle());
        // Numbers are written as Double.toString and Integer.toString text, for example "4.25" and
        // "4".
        element.setAttribute("ratingAverage", Double.toString(this.getRatingAverage()));
        element.setAttribute("ratingCount", Integer.toString(this.getRatingCount()));
    }

    @Override
    public Element toXML(Document doc, String name) {
        Element element = doc.createElement(name);
        writeCollaborationEntryToXML(element);
        return element;
    }

    // JSON Methods
    public void writeCollaborationEntryToJSON(JSONObject jsonObject) throws Exception {
        writeGenericEntryToJSON(jsonObject);
        jsonObject.put("content", this.getContent());
        jsonObject.put("entryId", this.getEntryID());
        jsonObject.put("parentId", this.getParentID());
        jsonObject.put("title", this.getTitle());
        jsonObject.put("ratingAverage", this.getRatingAverage());
        jsonObject.put("ratingCount", this.getRatingCount());
    }

    public void readCollaborationEntryFromJSON(JSONObject jsonObject) throws Exception {
        readGenericEntryFromJSON(jsonObject);
        // content and title are required, because getString throws when the key is missing; the
        // other fields fall back to defaults.
        setContent(jsonObject.getString("content"));
        // Fall back to the alternative parent keys when the primary one is absent
        String sParent = jsonObject.optString("parentId");
        if (sParent == null || sParent.isEmpty())
            sParent = jsonObject.optString("parentWikiPageId");
        if( sParent == null || sParent.isEmpty()) {
        	sParent = jsonObject.optString("parentID");
        }
        // For example, {"parentWikiPageId":"p1"} gives the parent "p1". When none of the three
        // keys holds text, the parent is the empty string that optString returns.
        setParentID(sParent);
        setEntryID(jsonObject.optString("entryId", ""));
        setTitle(jsonObject.getString("title"));
        // Missing ratings default to 0.0 and 0, so a later addRating treats the entry as having no
        // ratings yet.
        setRatingAverage(jsonObject.optDouble("ratingAverage", 0.0));
        setRatingCount(jsonObject.optInt("ratingCount", 0));
    }

    /**
     * A static method here always builds a plain CollaborationEntry, so a subclass that needs its
     * own type defines its own fromJSON.
     */
    public static CollaborationEntry fromJSON(JSONObject jsonObject) throws Exception {
        CollaborationEntry entry = new CollaborationEntry();
        entry.readCollaborationEntryFromJSON(jsonObject);
        return entry;
    }

    @Override
    public JSONObject toJSON() throws Exception {
        JSONObject jsonObject = JSONUtilities.createJSON();
        writeCollaborationEntryToJSON(jsonObject);
        return jsonObject;
    }

    // Class Variables
    public String _content = "";
    public String _title = "";
    public String _parentID = "";
    public String _entryID = "";
    public double _ratingAverage = 0.0;
    public int _ratingCount = 0;

}
