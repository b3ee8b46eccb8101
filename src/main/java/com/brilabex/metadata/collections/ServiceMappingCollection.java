/*
 * Keeps service mappings under their names and converts the whole set to and from XML and JSON.
 * The readers build a new collection and let ServiceMapping parse each child element or JSON
 * value. The writers walk values() and have each mapping render itself. The export writers call
 * each mapping's export form instead of the plain one. The collection holds no state beyond its
 * entries.
 */
package com.brilabex.metadata.collections;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.metadata.ServiceMapping;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.types.collections.NamedObjectCollection;

import java.util.ArrayList;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Collection of service mappings.
 */
public class ServiceMappingCollection extends NamedObjectCollection<ServiceMapping> {

    /**
     * Deserializes a ServiceMappingCollection from XML.
     * 
     * @param element
     * @return ServiceMappingCollection
     * @throws Exception
     */
    public static ServiceMappingCollection fromXML(Element element) throws Exception {
        ServiceMappingCollection collection = new ServiceMappingCollection();

        // Only direct children with the service-mapping tag are read, so a parent with none gives
        // an empty collection.
        ArrayList<Element> nlElements = XMLUtilities.getChildElementsByTagName(element,
                BrilabexRelationshipTypes.ServiceMapping.name());

        for (int i = 0; i < nlElements.size(); i++) {
            Element eType = nlElements.get(i);
            ServiceMapping serviceMapping = ServiceMapping.fromXML(eType);
            // The key is the parsed mapping's own name, so children sharing a name map to the same
            // key.
            collection.put(serviceMapping.getName(), serviceMapping);
        }

        return collection;
    }

    /**
     * Serializes a ServiceMappingCollection to XML.
     * 
     * @param doc
     * @param name
     * @return Element
     * @throws Exception
     */
    public Element toXML(Document doc, String name) throws Exception {
        // The wrapper takes the caller's name, and each child gets the service-mapping tag that
        // fromXML expects. Child order follows values().
        Element eCollection = doc.createElement(name);

        for (ServiceMapping serviceMapping : values()) {
            eCollection.appendChild(serviceMapping.toXML(doc,
                    BrilabexRelationshipTypes.ServiceMapping.name()));
        }

        return eCollection;
    }

    /**
     * Serializes a ServiceMappingCollection for Export.
     * 
     * @param doc
     * @param name
     * @return Element
     * @throws Exception
     */
    public Element toXMLExport(Document doc, String name) throws Exception {
        Element eCollection = doc.createElement(name);

        for (ServiceMapping serviceMapping : values()) {
            // Each mapping is written through its export form rather than its toXML.
            eCollection.appendChild(serviceMapping.toXMLExport(doc,
                    BrilabexRelationshipTypes.ServiceMapping.name()));
        }

        return eCollection;
    }

    /**
     * Deserializes a ServiceMappingCollection from JSON.
     * 
     * @param object
     * @return ServiceMappingCollection
     * @throws Exception
     */
    public static ServiceMappingCollection fromJSON(Object object) throws Exception {
        // An argument that is not a JSONObject fails here with ClassCastException.
        JSONObject jsonObject = (JSONObject) object;

        ServiceMappingCollection collection = new ServiceMappingCollection();

        // org.json returns null for an object with no keys, so {} gives an empty collection. A
        // value that is not an object makes getJSONObject throw.
        String[] keyNames = JSONObject.getNames(jsonObject);
        if (keyNames != null) {
            for (String key : keyNames) {

                ServiceMapping serviceMapping =
                        ServiceMapping.fromJSON(jsonObject.getJSONObject(key));
                // The entry is stored under the mapping's own name, not the outer JSON key.
                collection.put(serviceMapping.getName(), serviceMapping);
            }
        }

        return collection;
    }

    /**
     * Serializes a ServiceMappingCollection to JSON.
     * 
     * @return JSONObject
     * @throws Exception
     */
    public JSONObject toJSON() throws Exception {
        JSONObject jsonObject = JSONUtilities.createJSON();

        for (ServiceMapping serviceMapping : values()) {
            jsonObject.put(serviceMapping.getName(), serviceMapping.toJSON());
        }

        return jsonObject;
    }

    /**
     * Serializes a ServiceMappingCollection for Export.
     * 
     * @return JSONObject
     * @throws Exception
     */
    public JSONObject toJSONExport() throws Exception {
        JSONObject jsonObject = JSONUtilities.createJSON();

        for (ServiceMapping serviceMapping : values()) {
            // Each mapping is written through its export form.
            jsonObject.put(serviceMapping.getName(), serviceMapping.toJSONExport());
        }

        return jsonObject;
    }
}
