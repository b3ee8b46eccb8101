/*
 * Keeps property definitions under their names, converts them to and from XML and JSON, and builds
 * three data shapes from them. Each PropertyDefinition is used as a FieldDefinition, so
 * toDataShape copies the properties straight in as fields. toVTQDataShape and toVTQADataShape
 * instead wrap each property in an INFOTABLE field whose local shape has time, quality and value
 * columns, and the VTQA form adds two alert flags. The first two shapes number their fields
 * alphabetically by name, and the VTQA shape sets no ordinals. The readers and writers delegate
 * each entry to PropertyDefinition, and the export writers call each property's export form.
 */
package com.brilabex.metadata.collections;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.PropertyDefinition;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.collections.AspectCollection;
import com.brilabex.types.collections.NamedObjectCollection;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Collection of property definitions.
 */
public class PropertyDefinitionCollection extends NamedObjectCollection<PropertyDefinition> {

    /**
     * Clones the PropertyDefinitionCollection as an InfoTable shape
     * 
     * @return DataShapeDefinition
     */
    public DataShapeDefinition toDataShape() {
        // make an infoTableDS out of one of these
        DataShapeDefinition ds = new DataShapeDefinition();
        // Names are gathered separately so that ordinals follow alphabetical order rather than the
        // iteration order of values().
        ArrayList<String> fieldNames = new ArrayList<>();
        for (FieldDefinition field : values()) {
            fieldNames.add(field.getName());
            // Each property is cloned as a field, so the shape does not hold the same instances as
            // this collection.
            ds.addFieldDefinition(field.clone());
        }
        // The natural String order compares character codes, so "Zeta" sorts before "alpha".
        Collections.sort(fieldNames);

        int ordinal = 0;
        for (ordinal = 0; ordinal < fieldNames.size(); ordinal++) {
            // Each ordinal is the name's index in the sorted list, so "temp", "alarm", "speed"
            // become alarm 0, speed 1, temp 2. The lookup by name expects the shape to hold each
            // clone under its property name.
            ds.getFieldDefinition(fieldNames.get(ordinal)).setOrdinal(ordinal);
        }
        return ds;
    }

    /**
     * Gets the PropertyCollection as an InfoTable VTQ format shape
     * 
     * @return DataShapeDefinition
     */
    public DataShapeDefinition toVTQDataShape() {
        // make an infoTableDS out of one of these
        DataShapeDefinition ds = new DataShapeDefinition();

        ArrayList<String> fieldNames = new ArrayList<>();
        for (FieldDefinition field : values()) {
            fieldNames.add(field.getName());

            // The outer field keeps the property's name and description but becomes INFOTABLE, so
            // each cell of a table built from this shape holds a nested table for that property.
            FieldDefinition fieldDefinition = new FieldDefinition(field.getName(), field.getDescription());
            fieldDefinition.setBaseType(BaseTypes.INFOTABLE);
            DataShapeDefinition vtqShape = new DataShapeDefinition();
            // The nested shape has three columns: time as DATETIME, quality as STRING, and value
            // with the property's own base type.
            FieldDefinition timeField = new FieldDefinition("time", "", BaseTypes.DATETIME);
            vtqShape.addFieldDefinition(timeField);

            FieldDefinition qualityField = new FieldDefinition("quality", "", BaseTypes.STRING);
            vtqShape.addFieldDefinition(qualityField);

            FieldDefinition valueField = new FieldDefinition("value", "", field.getBaseType());

            // For an INFOTABLE property only its dataShape aspect is copied onto value, so the
            // nested value knows its row shape. Other aspects are not copied, and for other base
            // types no aspects are set on value.
            if (field.getBaseType() == BaseTypes.INFOTABLE && field.getAspects().containsKey("dataShape")) {
                // Make a collection with correct dataShape name aspect
                AspectCollection dsAspect = new AspectCollection();
                dsAspect.put("dataShape", field.getAspects().getAspect("dataShape"));
                valueField.setAspects(dsAspect);
            }
            vtqShape.addFieldDefinition(valueField);

            fieldDefinition.setLocalDataShape(vtqShape);
            ds.addFieldDefinition(fieldDefinition);
        }

        // Same alphabetical numbering as toDataShape, applied to the wrapper fields.
        Collections.sort(fieldNames);

        int ordinal = 0;
        for (ordinal = 0; ordinal < fieldNames.size(); ordinal++) {
            ds.getFieldDefinition(fieldNames.get(ordinal)).setOrdinal(ordinal);
        }

        return ds;
    }

    /**
     * Gets the PropertyDefinitionCollection as an InfoTable VTQA format shape
     * 
     * @return DataShapeDefinition
     */
    public DataShapeDefinition toVTQADataShape() {
        // make an infoTableDS out of one of these
        DataShapeDefinition ds = new DataShapeDefinition();

        for (FieldDefinition field : values()) {
            FieldDefinition fieldDefinition = new FieldDefinition(field.getName(), field.getDescription());
            fieldDefinition.setBaseType(BaseTypes.INFOTABLE);
            try {
                // The outer field is marked single-row. Any exception from parsing the aspect
                // string is caught, so the shape is still built.
                fieldDefinition.setAspects(AspectCollection.fromString("isMultiRow: false"));
            } catch ( Exception err ) {}
            
            DataShapeDefinition vtqaShape = new DataShapeDefinition();
            FieldDefinition timeField = new FieldDefinition("time", "", BaseTypes.DATETIME);
            vtqaShape.addFieldDefinition(timeField);
            
            FieldDefinition qualityField = new FieldDefinition("quality", "", BaseTypes.STRING);
            vtqaShape.addFieldDefinition(qualityField);
            
            FieldDefinition valueField = new FieldDefinition("value", "", field.getBaseType());
            
            // Same dataShape-only aspect copy as in toVTQDataShape.
            if (field.getBaseType() == BaseTypes.INFOTABLE && field.getAspects().containsKey("dataShape")) {
                //Make a collection with correct dataShape name aspect
                AspectCollection dsAspect = new AspectCollection();
                dsAspect.put("dataShape", field.getAspects().getAspect("dataShape"));
                valueField.setAspects(dsAspect);
            }
            
            vtqaShape.addFieldDefinition(valueField);
            
            // Two BOOLEAN columns follow value, which gives five columns: time, quality, value,
            // alert, unack.
            FieldDefinition alertField = new FieldDefinition("alert", "Are there active alerts", BaseTypes.BOOLEAN);            
            vtqaShape.addFieldDefinition(alertField);
            
            FieldDefinition unackField = new FieldDefinition("unack", "Are there unacknowledged alerts", BaseTypes.BOOLEAN);
            vtqaShape.addFieldDefinition(unackField);
            
            fieldDefinition.setLocalDataShape(vtqaShape);
            // No ordinals are set in this method, unlike the two shapes above.
            ds.addFieldDefinition(fieldDefinition);
        }

        return ds;
    }

    /**
     * Prints a simple description of each definition in the collection.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (PropertyDefinition propertyDefinition : values()) {
            // Each entry adds " name -> BASETYPE" with a leading space, for example " temp ->
            // STRING". An empty collection gives "".
            sb.append(" ");
            sb.append(propertyDefinition.getName());
            sb.append(" -> ");
            sb.append(propertyDefinition.getBaseType().name());
        }
        return sb.toString();
    }

    /**
     * Deserializes a PropertyDefinitionCollection from XML.
     * 
     * @param element
     * @return PropertyDefinitionCollection
     * @throws Exception
     */
    public static PropertyDefinitionCollection fromXML(Element element) throws Exception {
        PropertyDefinitionCollection collection = new PropertyDefinitionCollection();

        // Only direct children with the property-definition tag are read, and each is stored under
        // its own parsed name.
        ArrayList<Element> nlElements = XMLUtilities.getChildElementsByTagName(element,
                BrilabexRelationshipTypes.PropertyDefinition.name());

        for (int i = 0; i < nlElements.size(); i++) {
            Element eType = nlElements.get(i);
            PropertyDefinition propertyDefinition = PropertyDefinition.fromXML(eType);
            collection.put(propertyDefinition.getName(), propertyDefinition);
        }

        return collection;
    }

    /**
     * Serializes a PropertyDefinitionCollection to XML.
     * 
     * @param doc
     * @param name
     * @return Element
     * @throws Exception
     */
    public Element toXML(Document doc, String name) throws Exception {
        Element eCollection = doc.createElement(name);

        for (PropertyDefinition propertyDefinition : values()) {
            eCollection.appendChild(propertyDefinition.toXML(doc,
                    BrilabexRelationshipTypes.PropertyDefinition.name()));
        }

        return eCollection;
    }

    /**
     * Serializes a PropertyDefinitionCollection for Export.
     * 
     * @param doc
     * @param name
     * @return Element
     * @throws Exception
     */
    public Element toXMLExport(Document doc, String name) throws Exception {
        Element eCollection = doc.createElement(name);

        for (PropertyDefinition propertyDefinition : values()) {
            // Each property is written through its export form rather than its toXML.
            eCollection.appendChild(propertyDefinition.toXMLExport(doc,
                    BrilabexRelationshipTypes.PropertyDefinition.name()));
        }

        return eCollection;
    }

    /**
     * Deserializes a PropertyDefinitionCollection from JSON.
     * 
     * @param object
     * @return PropertyDefinitionCollection
     * @throws Exception
     */
    public static PropertyDefinitionCollection fromJSON(Object object) throws Exception {
        JSONObject jsonObject = (JSONObject) object;

        PropertyDefinitionCollection collection = new PropertyDefinitionCollection();

        // org.json returns null for an object with no keys, so {} gives an empty collection. A
        // value that is not a JSON object makes getJSONObject throw.
        String[] keyNames = JSONObject.getNames(jsonObject);
        if (keyNames != null) {
            for (String key : keyNames) {

                PropertyDefinition propertyDefinition =
                        PropertyDefinition.fromJSON(jsonObject.getJSONObject(key));
                // The entry is stored under the property's own name, not the outer JSON key.
                collection.put(propertyDefinition.getName(), propertyDefinition);
            }
        }
        return collection;
    }

    /**
     * Serializes a PropertyDefinitionCollection to JSON.
     * 
     * @return JSONObject
     * @throws Exception
     */
    public JSONObject toJSON() throws Exception {
        JSONObject jsonObject = JSONUtilities.createJSON();

        for (PropertyDefinition propertyDefinition : values()) {
            jsonObject.put(propertyDefinition.getName(), propertyDefinition.toJSON());
        }

        return jsonObject;
    }

    /**
     * Serializes a PropertyDefinitionCollection for Export.
     * 
     * @return JSONObject
     * @throws Exception
     */
    public JSONObject toJSONExport() throws Exception {
        JSONObject jsonObject = JSONUtilities.createJSON();

        for (PropertyDefinition propertyDefinition : values()) {
            // Each property is written through its export form.
            jsonObject.put(propertyDefinition.getName(), propertyDefinition.toJSONExport());
        }

        return jsonObject;
    }

}
