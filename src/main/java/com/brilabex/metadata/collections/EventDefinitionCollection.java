/*
 * Keeps event definitions under their names and converts the whole set to and from XML and JSON.
 * The two readers build a new collection and hand each entry to EventDefinition to parse. The
 * writers walk the stored values and ask each definition to render itself. The collection holds no
 * state beyond its entries, so these methods need no call order.
 */
package com.brilabex.metadata.collections;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.metadata.EventDefinition;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.types.collections.NamedObjectCollection;

import java.util.ArrayList;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Collection of event definitions.
 */
public class EventDefinitionCollection extends NamedObjectCollection<EventDefinition> {

    /**
     * Deserializes an EventDefinitionCollection from XML.
     * 
     * @param element
     * @return EventDefinitionCollection
     * @throws Exception
     */
    public static EventDefinitionCollection fromXML(Element element) throws Exception {
        EventDefinitionCollection collection = new EventDefinitionCollection();

        // Only direct children carrying the event-definition tag are read and other children are
        // skipped, so a parent with none gives an empty collection.
        ArrayList<Element> nlElements = XMLUtilities.getChildElementsByTagName(element,
                BrilabexRelationshipTypes.EventDefinition.name());

        for (int i = 0; i < nlElements.size(); i++) {
            Element eType = nlElements.get(i);
            EventDefinition eventDefinition = EventDefinition.fromXML(eType);
            // The key is the name the parsed definition reports, not its position, so two children
            // sharing a name map to the same key.
            collection.put(eventDefinition.getName(), eventDefinition);
        }

        return collection;
    }

    /**
     * Serializes an EventDefinitionCollection to XML.
     * 
     * @param doc
     * @param name
     * @return Element
     * @throws Exception
     */
    public Element toXML(Document doc, String name) throws Exception {
        // The wrapper takes the caller's name, while each child gets the event-definition tag that
        // fromXML looks for. Child order follows the iteration order of values().
        Element eCollection = doc.createElement(name);

        for (EventDefinition eventDefinition : values()) {
            eCollection.appendChild(eventDefinition
                    .toXML(doc, BrilabexRelationshipTypes.EventDefinition.name()));
        }

        return eCollection;
    }

    /**
     * Serializes an EventDefinitionCollection for Export.
     * 
     * @param doc
     * @param name
     * @return Element
     * @throws Exception
     */
    public Element toXMLExport(Document doc, String name) throws Exception {
        Element eCollection = doc.createElement(name);

        for (EventDefinition eventDefinition : values()) {
            // Each entry is written through its toXML, so this element has the same child layout
            // as toXML's.
            eCollection.appendChild(eventDefinition.toXML(doc,
                    BrilabexRelationshipTypes.EventDefinition.name()));
        }

        return eCollection;
    }

    /**
     * Deserializes this collection from JSON. Expected structure:
     * { "eventName" : {EventDef} }
     * 
     * @param object
     * @return EventDefinitionCollection
     * @throws Exception
     */
    public static EventDefinitionCollection fromJSON(Object object) throws Exception {
        // An argument that is not a JSONObject fails here with ClassCastException.
        JSONObject jsonObject = (JSONObject) object;

        EventDefinitionCollection collection = new EventDefinitionCollection();

        // org.json returns null instead of an empty array for an object with no keys, so the check
        // below turns {} into an empty collection.
        String[] keyNames = JSONObject.getNames(jsonObject);
        if (keyNames != null) {
            for (String key : keyNames) {

                // Each value must itself be a JSON object, or getJSONObject throws.
                EventDefinition eventDefinition =
                        EventDefinition.fromJSON(jsonObject.getJSONObject(key));
                // The outer key only locates the value, and the entry is stored under the
                // definition's own name. A key "a" whose definition is named "b" ends up as "b".
                collection.put(eventDefinition.getName(), eventDefinition);
            }
        }

        return collection;
    }

    /**
     * Serializes an EventDefinitionCollection in JSON.
     * 
     * @return JSONObject
     * @throws Exception
     */
    public JSONObject toJSON() throws Exception {
        JSONObject jsonObject = JSONUtilities.createJSON();

        for (EventDefinition eventDefinition : values()) {
            jsonObject.put(eventDefinition.getName(), eventDefinition.toJSON());
        }

        return jsonObject;
    }

    /**
     * Serializes an EventDefinitionCollection for Export.
     * 
     * @return JSONObject
     * @throws Exception
     */
    public JSONObject toJSONExport() throws Exception {
        JSONObject jsonObject = JSONUtilities.createJSON();

        for (EventDefinition eventDefinition : values()) {
            // Each definition is written with its plain toJSON.
            jsonObject.put(eventDefinition.getName(), eventDefinition.toJSON());
        }

        return jsonObject;
    }
}
