/*
 * Defines a style definition entity whose content GenericContentEntity reads from XML or JSON.
 * Each static factory creates an empty instance, fills it through the base reader and returns it.
 * getEntityType reports the type as StyleDefinition.
 */
package com.brilabex.ux.styles;

import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.ux.GenericContentEntity;

import org.json.JSONObject;
import org.w3c.dom.Element;

/**
 * A named style definition for mashups, held as one JSON content object.
 */
public class StyleDefinition extends GenericContentEntity {

    @Override
    public BrilabexRelationshipTypes getEntityType() {
        return BrilabexRelationshipTypes.StyleDefinition;
    }

    /**
     * Any exception from reading the element propagates, so no partly read entity is returned.
     */
    public static StyleDefinition fromXML(Element element) throws Exception {
        StyleDefinition entity = new StyleDefinition();
        entity.readContentEntityFromXML(element);
        return entity;
    }

    public static StyleDefinition fromJSON(JSONObject jsonObject) throws Exception {
        StyleDefinition entity = new StyleDefinition();
        entity.readContentEntityFromJSON(jsonObject);
        return entity;
    }
}
