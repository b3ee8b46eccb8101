/*
 * Defines a state definition entity whose content GenericContentEntity reads from XML or JSON.
 * Each static factory creates an empty instance, fills it through the base reader and returns it.
 * getEntityType reports the type as StateDefinition.
 */
package com.brilabex.ux.states;

import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.ux.GenericContentEntity;

import org.json.JSONObject;
import org.w3c.dom.Element;

/**
 * A named state definition for mashups, held as one JSON content object.
 */
public class StateDefinition extends GenericContentEntity {

    @Override
    public BrilabexRelationshipTypes getEntityType() {
        return BrilabexRelationshipTypes.StateDefinition;
    }

    /**
     * Any exception from reading the element propagates, so no partly read entity is returned.
     */
    public static StateDefinition fromXML(Element element) throws Exception {
        StateDefinition entity = new StateDefinition();
        entity.readContentEntityFromXML(element);
        return entity;
    }

    public static StateDefinition fromJSON(JSONObject jsonObject) throws Exception {
        StateDefinition entity = new StateDefinition();
        entity.readContentEntityFromJSON(jsonObject);
        return entity;
    }
}
