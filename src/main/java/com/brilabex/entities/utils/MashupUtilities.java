/*
 * Scans every mashup held by the mashup manager and collects those whose related things, thing
 * templates or thing shapes include an entity of the given name and type.
 */
package com.brilabex.entities.utils;

import com.brilabex.entities.RootEntity;
import com.brilabex.entities.collections.EntityReferenceCollection;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.system.managers.MashupManager;
import com.brilabex.ux.mashups.Mashup;

import java.util.Collection;

public class MashupUtilities 
{
    public static EntityReferenceCollection getMashups(String name, RelationshipTypes.BrilabexRelationshipTypes type) throws Exception
    {
        EntityReferenceCollection mashups = new EntityReferenceCollection();

        Collection<RootEntity> mashupEntities = MashupManager.getInstance().getEntityCollection().values();

        // The type selects exactly one of the three relation lists, so each mashup is added at
        // most once per call.
        for(RootEntity entity : mashupEntities)
        {
            Mashup mashup = (Mashup)entity;

            // Only Thing, ThingTemplate and ThingShape are checked; any other type matches nothing
            // and returns an empty collection.
            if(type == RelationshipTypes.BrilabexRelationshipTypes.Thing && mashup.getRelatedThings().containsMember(name, type))
                mashups.addMember(mashup);
            if(type == RelationshipTypes.BrilabexRelationshipTypes.ThingTemplate && mashup.getRelatedThingTemplates().containsMember(name, type))
                mashups.addMember(mashup);
            if(type == RelationshipTypes.BrilabexRelationshipTypes.ThingShape && mashup.getRelatedThingShapes().containsMember(name, type))
                mashups.addMember(mashup);
        }
        
        return mashups;
    }
}
