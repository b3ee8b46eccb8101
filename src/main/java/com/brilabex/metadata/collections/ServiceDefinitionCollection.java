/*
 * Keeps service definitions under their names and converts the whole set to and from XML and JSON.
 * The readers build a new collection and let ServiceDefinition parse each child element or JSON
 * value. The writers walk values() and ask each definition to render itself. The collection has no
 * state beyond its entries, so the methods can be called in any order.
 */
package com.brilabex.metadata.collections;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.metadata.ServiceDefinition;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.types.collections.NamedObjectCollection;

import java.util.ArrayList;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Collection of service definitions.
 */
public class ServiceDefinitionCollection extends NamedObjectCollection<ServiceDefinition> {

    /**
     * Deserializes a ServiceDefinitionCollection from XML.
     * 
     * @param element
     * @return ServiceDefinitionCollection
     * @throws Exception
     */
    public static ServiceDefinitionCollection fromXML(Element element) throws Exception {
        ServiceDefinitionCollection collection = new ServiceDefinitionCollection();

        // Only direct children with the service-definition tag are read, so a parent with none
        // gives an empty collection.
        ArrayList<Element> nlElements = XMLUtilities.getChildElementsByTagName(element,
                BrilabexRelationshipTypes.ServiceDefinition.name());

        for (int i = 0; i < nlElements.size(); i++) {
            Element eType = nlElements.get(i);
            ServiceDefinition serviceDefinition = ServiceDefinition.fromXML(eType);
            // The key is the parsed definition's own name, so children sharing a name map to the
            // same key.
            collection.put(serviceDefinition.getName(), serviceDefinition);
        }

        return collection;
    }

    /**
     * Serializes a ServiceDefinitionCollection to XML.
     * 
     * @param doc
     * @param name
     * @return Element
     * @throws Exception
     */
    public Element toXML(Document doc, String name) throws Exception {
        // The wrapper takes the caller's name, and each child gets the service-definition tag that
        // fromXML looks for. Child order follows values().
        Element eCollection = doc.createElement(name);

        for (ServiceDefinition serviceDefinition : values()) {
            eCollection.appendChild(serviceDefinition.toXML(doc,
                    BrilabexRelationshipTypes.ServiceDefinition.name()));
        }

        return eCollection;
    }

    /**
     * Serializes a ServiceDefinitionCollection for Export.
     * 
     * @param doc
     * @param name
     * @return Element
     * @throws Exception
     */
    public Element toXMLExport(Document doc, String name) throws Exception {
        Element eCollection = doc.createElement(name);

        for (ServiceDefinition serviceDefinition : values()) {
            // Each definition is written through its toXML, so this element has the same child
            // layout as toXML's.
            eCollection.appendChild(serviceDefinition.toXML(doc,
                    BrilabexRelationshipTypes.ServiceDefinition.name()));
        }

        return eCollection;
    }

    /**
     * Deserializes a ServiceDefinitionCollection from JSON.
     * 
     * @param object
     * @return ServiceDefinitionCollection
     * @throws Exception
     */
    public static ServiceDefinitionCollection fromJSON(Object object) throws Exception {
        // An argument that is not a JSONObject fails here with ClassCastException.
        JSONObject jsonObject = (JSONObject) object;

        ServiceDefinitionCollection collection = new ServiceDefinitionCollection();

        // org.json returns null for an object with no keys, so {} gives an empty collection.
        String[] keyNames = JSONObject.getNames(jsonObject);
        if (keyNames != null) {
            for (String key : keyNames) {

                ServiceDefinition serviceDefinition =
                        ServiceDefinition.fromJSON(jsonObject.getJSONObject(key));
                // The outer key only locates the value, and the entry is stored under the
                // definition's own name.
                collection.put(serviceDefinition.getName(), serviceDefinition);
            }
        }

        return collection;
    }

    /**
     * Serializes a ServiceDefinitionCollection to JSON.
     * 
     * @return JSONObject
     * @throws Exception
     */
    public JSONObject toJSON() throws Exception {
        JSONObject jsonObject = JSONUtilities.createJSON();

        for (ServiceDefinition serviceDefinition : values()) {
            jsonObject.put(serviceDefinition.getName(), serviceDefinition.toJSON());
        }

        return jsonObject;
    }

    /**
     * Serializes a ServiceDefinitionCollection for Export.
     * 
     * @return JSONObject
     * @throws Exception
     */
    public JSONObject toJSONExport() throws Exception {
        JSONObject jsonObject = JSONUtilities.createJSON();

        for (ServiceDefinition serviceDefinition : values()) {
            // Each definition is written with its plain toJSON.
            jsonObject.put(serviceDefinition.getName(), serviceDefinition.toJSON());
        }

        return jsonObject;
    }
}
