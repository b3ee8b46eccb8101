/*
 * Keeps field definitions under their names and converts them to and from XML and JSON, to a data
 * shape, and to lists sorted by ordinal. The readers build a new collection and delegate each
 * entry to FieldDefinition. The writers and converters walk values() and ask each field to render
 * or clone itself. The export writers differ from the plain ones only in calling each field's
 * export form. clone and toDataShape work on clones of each field rather than on the stored
 * instances.
 */
package com.brilabex.metadata.collections;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.types.collections.NamedObjectCollection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Collection of field definitions.
 */
public class FieldDefinitionCollection extends NamedObjectCollection<FieldDefinition> {

    /**
     * Deserializes a FieldDefinitionCollection from XML.
     * 
     * @param element
     * @return FieldDefinitionCollection
     * @throws Exception
     */
    public static FieldDefinitionCollection fromXML(Element element) throws Exception {
        FieldDefinitionCollection collection = new FieldDefinitionCollection();

        // Only direct children with the field-definition tag are read, so a parent with none gives
        // an empty collection.
        ArrayList<Element> nlElements = XMLUtilities.getChildElementsByTagName(element,
                BrilabexRelationshipTypes.FieldDefinition.name());

        for (int i = 0; i < nlElements.size(); i++) {
            Element eType = nlElements.get(i);
            FieldDefinition fieldDefinition = FieldDefinition.fromXML(eType);
            // The key is the parsed field's own name, so children sharing a name map to the same
            // key.
            collection.put(fieldDefinition.getName(), fieldDefinition);
        }

        return collection;
    }

    /**
     * Serializes a FieldDefinitionCollection to XML.
     * 
     * @param doc
     * @param name
     * @return Element
     * @throws Exception
     */
    public Element toXML(Document doc, String name) throws Exception {
        // The wrapper takes the caller's name, and each child gets the field-definition tag that
        // fromXML expects. Child order follows values().
        Element eCollection = doc.createElement(name);

        for (FieldDefinition fieldDefinition : values()) {
            eCollection.appendChild(fieldDefinition
                    .toXML(doc, BrilabexRelationshipTypes.FieldDefinition.name()));
        }

        return eCollection;
    }

    /**
     * Serializes a FieldDefinitionCollection for Export.
     * 
     * @param doc
     * @param name
     * @return Element
     * @throws Exception
     */
    public Element toXMLExport(Document doc, String name) throws Exception {
        Element eCollection = doc.createElement(name);

        for (FieldDefinition fieldDefinition : values()) {
            // Unlike toXML, each field is written through its export form.
            eCollection.appendChild(fieldDefinition.toXMLExport(doc,
                    BrilabexRelationshipTypes.FieldDefinition.name()));
        }

        return eCollection;
    }

    /**
     * Deserializes a FieldDefinitionCollection from JSON.
     * 
     * @param object
     * @return FieldDefinitionCollection
     * @throws Exception
     */
    public static FieldDefinitionCollection fromJSON(Object object) throws Exception {
        // An argument that is not a JSONObject fails here with ClassCastException.
        JSONObject jsonObject = (JSONObject) object;

        FieldDefinitionCollection collection = new FieldDefinitionCollection();

        // org.json returns null for an object with no keys, so the null check turns {} into an
        // empty collection.
        String[] keyNames = JSONObject.getNames(jsonObject);
        if (keyNames != null) {
            for (String key : keyNames) {

                FieldDefinition fieldDefinition =
                        FieldDefinition.fromJSON(jsonObject.getJSONObject(key));
                // The entry is stored under the field's own name, not the outer JSON key, so the
                // two need not match.
                collection.put(fieldDefinition.getName(), fieldDefinition);
            }
        }

        return collection;
    }

    /**
     * Serializes a FieldDefinitionCollection to JSON.
     * 
     * @return JSONObject
     * @throws Exception
     */
    public JSONObject toJSON() throws Exception {
        JSONObject jsonObject = JSONUtilities.createJSON();

        for (FieldDefinition fieldDefinition : values()) {
            jsonObject.put(fieldDefinition.getName(), fieldDefinition.toJSON());
        }

        return jsonObject;
    }

    /**
     * Serializes a FieldDefinitionCollection for Export.
     * 
     * @return JSONObject
     * @throws Exception
     */
    public JSONObject toJSONExport() throws Exception {
        JSONObject jsonObject = JSONUtilities.createJSON();

        for (FieldDefinition fieldDefinition : values()) {
            // Each field is written in its export form.
            jsonObject.put(fieldDefinition.getName(), fieldDefinition.toJSONExport());
        }

        return jsonObject;
    }

    /**
     * @param name
     * @return FieldDefinition
     */
    public FieldDefinition getFieldDefinition(String name) {
        return get(name);
    }

    /**
     * Adds a field definition.
     * 
     * @param field
     */
    public void addFieldDefinition(FieldDefinition field) {
        // The key is the field's own name, so adding a field whose name is already present uses
        // the existing key.
        this.put(field.getName(), field);
    }

    /**
     * @return DataShapeDefinition
     */
    public DataShapeDefinition toDataShape() {
        DataShapeDefinition dataShape = new DataShapeDefinition();

        for (FieldDefinition fieldDefinition : values()) {
            // Each field is cloned before it is added, so the shape does not hold the same
            // instances as this collection.
            FieldDefinition newDefinition = fieldDefinition.clone();
            dataShape.addFieldDefinition(newDefinition);
        }

        return dataShape;
    }

    /**
     * @return ArrayList<FieldDefinition>
     */
    public ArrayList<FieldDefinition> getOrderedFields() {
        return getOrderedList();
    }

    /**
     * @return ArrayList<FieldDefinition>
     */
    public ArrayList<FieldDefinition> getOrderedFieldsByOrdinal() {
        return getOrderedListByOrdinal();
    }

    /**
     * @return ArrayList<FieldDefinition>
     */
    public ArrayList<FieldDefinition> getOrderedListByOrdinal() {
        int nItems = size();
        // The values are copied into a separate list sized to the collection, so sorting leaves
        // the collection itself untouched.
        ArrayList<FieldDefinition> alFields = new ArrayList<>(nItems);
        for (FieldDefinition t : values()) {
            alFields.add(t);
        }

        Comparator<FieldDefinition> comparator = new Comparator<FieldDefinition>() {

            @Override
            public int compare(FieldDefinition entry1, FieldDefinition entry2) {
                // Ordinals are compared with their own compareTo, so every field needs a non-null
                // ordinal or the sort throws NullPointerException.
                return entry1.getOrdinal().compareTo(entry2.getOrdinal());
            }
        };

        // Collections.sort is stable. Ordinals 2, 0, 1 come back in the order 0, 1, 2, and fields
        // with equal ordinals keep their values() order.
        Collections.sort(alFields, comparator);
        return alFields;
    }

    /**
     * Clones the field definition collection.
     */
    @Override
    public FieldDefinitionCollection clone() {
        FieldDefinitionCollection newFields = new FieldDefinitionCollection();

        // Name and description are copied along with the fields, so the clone also matches as a
        // named collection.
        newFields.setName(getName());
        newFields.setDescription(getDescription());
        for (FieldDefinition fieldDefinition : values()) {
            FieldDefinition newDefinition = fieldDefinition.clone();
            // Each clone is stored under the clone's name.
            newFields.put(newDefinition.getName(), newDefinition);
        }

        return newFields;
    }

}
