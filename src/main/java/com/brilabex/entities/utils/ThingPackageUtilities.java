/*
 * Finds the thing templates that use a given thing package by scanning every template held by the
 * template manager and matching its package name against the reference's name.
 */
package com.brilabex.entities.utils;

import com.brilabex.entities.EntityReference;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.collections.EntityReferenceCollection;
import com.brilabex.system.managers.ThingTemplateManager;
import com.brilabex.thingtemplates.ThingTemplate;

import java.util.Collection;

public class ThingPackageUtilities 
{
    public static EntityReferenceCollection getImplementingThingTemplates(EntityReference thingPackageReference) throws Exception
    {
        EntityReferenceCollection entities = new EntityReferenceCollection();

        //Check Template
        Collection<RootEntity> thingTemplates = ThingTemplateManager.getInstance().getEntityCollection().values();

        for(RootEntity entity : thingTemplates)
        {
            ThingTemplate thingTemplate = (ThingTemplate)entity;

            // Matching is an exact, case-sensitive string comparison of the template's package
            // name with the reference's name.
            if(thingTemplate.getThingPackageName().equals(thingPackageReference.getName()))
                entities.addMember(thingTemplate);
        }
        
        return entities;
    }
}
